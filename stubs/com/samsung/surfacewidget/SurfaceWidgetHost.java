/*
 * Stand-in for the launcher that hosts surface widgets: it places instances of a SurfaceWidgetClient
 * (ids 1, 2, ...; a provider info with the theme name), asks each for its content, shows each root in
 * a window of its own, and drives resume, pause, removal and destruction. Tests and examples use it to
 * reach the views (click, touch), read the content description and draw an instance into a Bitmap.
 */
package com.samsung.surfacewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class SurfaceWidgetHost {
    private final SurfaceWidgetClient mClient;
    private final WindowManager mWindowManager;
    private final int mWidth, mHeight;
    private final List<View> mShown = new ArrayList<View>();
    private int mNextId = 1;

    /** The client must be created (Service.onCreate done); each instance gets a width x height px window. */
    public SurfaceWidgetHost(SurfaceWidgetClient client, int width, int height) {
        mClient = client;
        mWindowManager = (WindowManager) client.getSystemService(Context.WINDOW_SERVICE);
        mWidth = width;
        mHeight = height;
    }

    /** Places a new instance with the theme name (null = no provider info) and shows its content. */
    public int add(String themeName) {
        int instance = mNextId++;
        if (themeName != null) {
            mClient.mInfos.put(instance, new SurfaceWidgetProviderInfo(themeName));
        }
        mClient.onContentRequest(instance);
        View root = mClient.mRoots.get(instance);
        if (root != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(mWidth, mHeight,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
            mWindowManager.addView(root, lp);
            mShown.add(root);
        }
        return instance;
    }

    public View getRoot(int instance) {
        return mClient.mRoots.get(instance);
    }

    public void resume(int instance) {
        mClient.onResume(instance);
    }

    public void pause(int instance) {
        mClient.onPause(instance);
    }

    /** The user removes the instance from the home screen. */
    public void remove(int instance) {
        View root = mClient.mRoots.get(instance);
        mClient.onDestroy(instance, false);
        hide(root);
    }

    /** The last instance is gone: the launcher lets the widget service go. */
    public void destroy() {
        for (View root : new ArrayList<View>(mShown)) {
            hide(root);
        }
        mClient.onDestroy();
    }

    public String getContentDescription(int instance) {
        return mClient.createRenderer(mClient, mClient.getResources(), instance, mClient.createUIHandler())
                .onContentDescriptionUpdate();
    }

    /** A finger tap at (x, y) inside the view, delivered through the instance's window. */
    public void tap(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Measures and lays out the instance at its window size and draws it. */
    public Bitmap draw(int instance) {
        View root = mClient.mRoots.get(instance);
        root.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, mWidth, mHeight);
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void hide(View root) {
        if (root != null && mShown.remove(root)) {
            mWindowManager.removeView(root);
        }
    }
}
