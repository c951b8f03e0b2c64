/*
 * Reads the widget-wide settings a month theme needs once, in the constructor: the week start, the
 * tablet flag, whether the settings font style is the default, and whether the device reports the
 * S Pen feature. The protected view fields are left null here for subclasses to fill. The pause
 * timezone and the out-of-range toast are static, so every theme instance in the process shares
 * one of each.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.monthwidget;

import android.os.Handler;
import android.text.format.Time;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sec.android.widgetapp.SPlannerAppWidget.BaseSurfaceTheme;
import com.sec.android.widgetapp.SPlannerAppWidget.Feature;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SPlannerSurfaceWidget;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

/**
 * Shared base for month themes: the week start, the views of the month layout and the dates
 * stamped on pause and resume.
 */
public abstract class BaseMonthThemeImple extends BaseSurfaceTheme {
    /**
     * System feature name passed to PackageManager.hasSystemFeature in the constructor; its answer
     * is kept in mIsSupportSPenUsp.
     */
    private static final String FEATURE_SPEN_USP = "com.sec.feature.spen_usp";

    protected int mStartDay;
    protected int mMonthDayColor;
    protected Handler mHandler;
    protected boolean mIsTabletConfig;
    protected boolean mIsSupportSPenUsp;
    /**
     * Starts true and is then overwritten in the constructor: true only when
     * Feature.getSettingsFontStyle returns 0.
     */
    protected boolean isFontStyleDefault = true;
    protected boolean mInitialized;

    protected Time mTime;
    protected String mCurrentDateOnResume;
    protected String mCurrentDateOnPause;
    /**
     * Static, so it is shared by every theme instance rather than held per theme.
     */
    protected static String sCurrentTzOnPause;
    /**
     * One toast shared by all instances.
     */
    protected static Toast sOutOfBoundToast;

    protected LinearLayout mPermissionContainer;
    protected LinearLayout mMonthViewContainer;
    protected LinearLayout mDateContainer;
    protected TextView mNextButton;
    protected TextView mPermissionViewText;
    protected TextView mMonthTitle;
    protected TextView mYearTitle;
    protected TextView mDay0;
    protected TextView mDay1;
    protected TextView mDay2;
    protected TextView mDay3;
    protected TextView mDay4;
    protected TextView mDay5;
    protected TextView mDay6;
    protected ImageButton mPrevMonth;
    protected ImageButton mNextMonth;
    protected Button mGoToday;
    protected ViewSwitcher mMonthSwitcher;
    protected ViewSwitcher mSwitcher;

    public BaseMonthThemeImple(SPlannerSurfaceWidget surfaceWidget) {
        super(surfaceWidget);
        // Read before the first updateView, so the month cursor gets a valid week start.
        mStartDay = Utils.getFirstDayOfWeek(surfaceWidget);
        // The no-argument Handler binds to the constructing thread's looper, so the constructor
        // must run on a thread that has one.
        mHandler = new Handler();
        mIsTabletConfig = Utils.getConfigBool(surfaceWidget, R.bool.tablet_config);
        isFontStyleDefault = Feature.getSettingsFontStyle(surfaceWidget) == 0;
        // Asked once here; a feature that appears later is not seen until a new theme is built.
        mIsSupportSPenUsp = surfaceWidget.getPackageManager().hasSystemFeature(FEATURE_SPEN_USP);
    }
}
