/*
 * Base for widget themes. It holds the owning surface widget, which also serves as the theme's
 * Context, and three typefaces read from Utils when the theme is built. initialize creates an
 * event loader for that widget and starts its background thread, so mEventLoader stays null until
 * initialize has run.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

public abstract class BaseSurfaceTheme implements WidgetTheme {
    protected final SPlannerSurfaceWidget mSurfaceWidget;
    protected EventLoader mEventLoader;
    protected Context mContext;

    protected Typeface tfLight;
    protected Typeface tfRegular;
    protected Typeface tfMedium;

    public BaseSurfaceTheme(SPlannerSurfaceWidget surfaceWidget) {
        tfLight = Utils.getLightTypeface();
        tfRegular = Utils.getRegularTypeface();
        // tfMedium holds the light-bold typeface, not a regular-weight one.
        tfMedium = Utils.getLightBoldTypeface();

        mSurfaceWidget = surfaceWidget;
        mContext = mSurfaceWidget;
    }

    @Override
    public void initialize(View topView) {
        mEventLoader = new EventLoader(mSurfaceWidget);
        mEventLoader.startBackgroundThread();
    }
}
