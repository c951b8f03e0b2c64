package com.sec.android.widgetapp.SPlannerAppWidget.monthwidget;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.View;

import com.android.calendar.secfeature.SECCalendarFeatures;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SPlannerSurfaceWidget;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

/**
 * Shared base for month grids of the surface widget. Its constructor sets what the subclass's
 * init() reads at once, and calls nothing that a subclass overrides.
 */
public abstract class BaseMonthView extends View {
    protected SPlannerSurfaceWidget mParentSurfaceWidget;
    protected EventLoader mEventLoader;
    protected Time mViewCalendar;
    protected int mFirstJulianDay;
    /** 0: the selection is hidden, 1: the selected day is ringed. */
    protected int mSelectionMode;
    protected SECCalendarFeatures mSECFeatures;
    protected boolean mIsTabletConfig;
    protected Typeface tfLight;
    protected Typeface tfRegular;
    protected Drawable mFocusedBackground;

    public BaseMonthView(SPlannerSurfaceWidget surfaceWidget) {
        super(surfaceWidget);
        mParentSurfaceWidget = surfaceWidget;
        mSECFeatures = SECCalendarFeatures.getInstance();
        mIsTabletConfig = Utils.getConfigBool(surfaceWidget, R.bool.tablet_config);
        tfLight = Utils.getLightTypeface();
        tfRegular = Utils.getRegularTypeface();
    }
}
