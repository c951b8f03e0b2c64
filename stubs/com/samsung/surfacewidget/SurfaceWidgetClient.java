/*
 * Stand-in for the launcher surface-widget framework's client: the widget is a Service whose
 * instances the launcher (SurfaceWidgetHost) places, asks for content, resumes, pauses and destroys.
 * Each instance's layout is inflated into its own root, which the host puts in a window.
 */
package com.samsung.surfacewidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class SurfaceWidgetClient extends Service {
    /** Per instance: the root the host shows, and the provider info the launcher holds. */
    final Map<Integer, FrameLayout> mRoots = new HashMap<Integer, FrameLayout>();
    final Map<Integer, SurfaceWidgetProviderInfo> mInfos = new HashMap<Integer, SurfaceWidgetProviderInfo>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onContentRequest(int instance) {
    }

    protected void setContentView(int instance, int layoutId) {
        FrameLayout root = mRoots.get(instance);
        if (root == null) {
            root = new FrameLayout(this);
            mRoots.put(instance, root);
        }
        root.removeAllViews();
        View content = LayoutInflater.from(this).inflate(layoutId, root, false);
        root.addView(content);
        onFinishInflate(instance, content);
    }

    protected void onFinishInflate(int instance, View root) {
    }

    protected void onResume(int instance) {
    }

    protected void onPause(int instance) {
    }

    public void onDestroy(int instance, boolean isRemovedFromIdle) {
        mRoots.remove(instance);
        mInfos.remove(instance);
    }

    public SurfaceWidgetRenderer createRenderer(Context context, Resources resources, int instanceId, Handler handler) {
        return new SurfaceWidgetRenderer(context, resources, instanceId, handler);
    }

    public SurfaceWidgetProviderInfo getProviderInfo(int instance) {
        return mInfos.get(instance);
    }

    /** Measures, lays out and redraws the instance again, as after a change of its content. */
    protected void handleLayoutViewsMessage(int instance) {
        View root = mRoots.get(instance);
        if (root != null) {
            root.requestLayout();
            root.invalidate();
        }
    }

    public Handler createUIHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
