/*
 * Stand-in for the launcher surface-widget framework's renderer: the launcher asks it for the
 * content description of one widget instance.
 */
package com.samsung.surfacewidget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

public class SurfaceWidgetRenderer {
    private final Context mContext;

    protected SurfaceWidgetRenderer(Context context, Resources resources, int instanceId, Handler handler) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The instance's content description; none unless a widget gives one. */
    protected String onContentDescriptionUpdate() {
        return null;
    }
}
