/*
 * Runs a month-calendar widget theme that inflates the month layout and fills in its header (month
 * and year titles, seven weekday labels, previous, next, today and new-event buttons), while two
 * MonthView pages inside a ViewSwitcher draw the grid. The host calls onFinishInflate, which runs
 * initialize once; after that, onResume, onPause and onRefresh keep the display current. onPause
 * records the date and timezone, and onResume compares them against the current values to decide
 * whether to jump to today. A runnable posted for midnight does the same jump. Month changes all
 * pass through goTo, which either reuses the visible page or fills the hidden one and flips to it.
 * mTime holds the selected date and is shared by the title, the buttons and goTo.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.monthwidget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.Feature;
import com.sec.android.widgetapp.SPlannerAppWidget.FestivalEffectManager;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SPlannerSurfaceWidget;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.PermissionHelper;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.RuntimePermissionList;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base.RuntimePermissionInfo;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.SecDateUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds on the shared month-theme base, which supplies the view fields, typefaces, mHandler,
 * mEventLoader, mStartDay and the saved pause state used here.
 */
public final class MonthTheme extends BaseMonthThemeImple {
    private static final String TAG = MonthTheme.class.getSimpleName();
    /**
     * The MonthView that was current during initialize. onThemeDestroy clears it and then drops
     * it.
     */
    private MonthView currentView;
    private ImageButton mHandWriting;
    /**
     * Weekday label colours. updateColorSet sets them from the feature-driven palette, and
     * setWeekday reads them.
     */
    private int mMonthFridayColor;
    private int mMonthSaturdayColor;
    private int mMonthSundayColor;
    private ImageButton mNewEvent;
    /**
     * Lets goTo redraw even when the target day equals mTime. mFirstTimeZoneUpdater sets it to
     * false after its first run.
     */
    private boolean mIsFirstTimeLaunch = true;
    // Schedules a jump to today at the next midnight.
    protected Runnable mTodayUpdater = new Runnable() {
        @Override
        public void run() {
            // The delay is measured from now to the next local midnight. For example, at 23:30 the
            // midnight Time becomes the next day at 00:00, and the delay is 1,800,000 ms.
            boolean isUsedSystemTimezone = SPlannerPreferenceManager.usedSystemTimezone();
            Time midnight;
            if (isUsedSystemTimezone) {
                midnight = new Time();
            } else {
                midnight = new Time(Utils.getTimeZone(mSurfaceWidget, null));
            }
            midnight.setToNow();
            long currentMillis = midnight.toMillis(true);
            midnight.hour = 0;
            midnight.minute = 0;
            midnight.second = 0;
            // Raising monthDay past the end of the month is safe, because normalize rolls it over.
            // For example, January 31 becomes February 1.
            midnight.monthDay++;
            long millisToMidnight = midnight.normalize(true) - currentMillis;
            mHandler.postDelayed(mGoToToday, millisToMidnight);
        }
    };
    /**
     * Posted by mTodayUpdater at midnight and removed in onPause, so it moves the selection to the
     * new day only while the widget is resumed.
     */
    protected Runnable mGoToToday = new Runnable() {
        @Override
        public void run() {
            boolean isUsedSystemTimezone = SPlannerPreferenceManager.usedSystemTimezone();
            Time today;
            if (isUsedSystemTimezone) {
                today = new Time();
            } else {
                today = new Time(Utils.getTimeZone(mSurfaceWidget, null));
            }
            today.setToNow();
            // The wall-clock fields come from the device zone. They are then read again in the
            // zone that Utils.getTimeZone returns, so "today" keeps the device's calendar date.
            if (isUsedSystemTimezone) {
                today.timezone = Utils.getTimeZone(mSurfaceWidget, null);
                today.normalize(true);
            }
            goTo(today, false, false);
        }
    };
    /**
     * Posted 200 ms after each resume. It compares the active timezone with the one saved in
     * onPause and jumps to today only if the two differ.
     */
    protected Runnable mCheckTimeZone = new Runnable() {
        @Override
        public void run() {
            // Marks the next timezone request as a first request again, so the lookup below starts
            // fresh.
            CalendarUtils.mFirstTZRequest = true;
            String curTZ;
            if (SPlannerPreferenceManager.usedSystemTimezone()) {
                curTZ = Time.getCurrentTimezone();
            } else {
                curTZ = Utils.getTimeZone(mSurfaceWidget, null);
            }
            if (!curTZ.equals(sCurrentTzOnPause)) {
                onGoToToday();
            }
        }
    };
    /**
     * Passed as the callback to Utils.getTimeZone in initialize. When it runs, it forces one goTo
     * to today and then ends the first-launch state.
     */
    protected Runnable mFirstTimeZoneUpdater = new Runnable() {
        @Override
        public void run() {
            onGoToToday();
            mIsFirstTimeLaunch = false;
        }
    };

    public MonthTheme(SPlannerSurfaceWidget surfaceWidget) {
        super(surfaceWidget);
    }

    /**
     * Read again from the feature check in initialize, onResume and onRefresh, so a change in the
     * weather setting takes effect at those points.
     */
    protected boolean mIsWeatherEnabled;
    public WeatherManager mWeather;

    @Override
    public void initialize(View view) {
        // The base class must run first, because the typefaces, mContext and mSurfaceWidget used
        // below come from it.
        super.initialize(view);

        mPermissionContainer = (LinearLayout) view.findViewById(R.id.permission_container);
        mMonthViewContainer = (LinearLayout) view.findViewById(R.id.month_content);
        mNextButton = (TextView) view.findViewById(R.id.permission_view_next_button);

        TextView title = (TextView) view.findViewById(R.id.month_header);
        mPrevMonth = (ImageButton) view.findViewById(R.id.prev_month);
        mNextMonth = (ImageButton) view.findViewById(R.id.next_month);
        mNewEvent = (ImageButton) view.findViewById(R.id.new_event);
        mGoToday = (Button) view.findViewById(R.id.go_today);
        mDateContainer = (LinearLayout) view.findViewById(R.id.date_container);

        mMonthTitle = (TextView) view.findViewById(R.id.month);
        mYearTitle = (TextView) view.findViewById(R.id.year);
        mDay0 = (TextView) view.findViewById(R.id.day0);
        mDay1 = (TextView) view.findViewById(R.id.day1);
        mDay2 = (TextView) view.findViewById(R.id.day2);
        mDay3 = (TextView) view.findViewById(R.id.day3);
        mDay4 = (TextView) view.findViewById(R.id.day4);
        mDay5 = (TextView) view.findViewById(R.id.day5);
        mDay6 = (TextView) view.findViewById(R.id.day6);

        mMonthSwitcher = (ViewSwitcher) view.findViewById(R.id.month_switcher);

        mPermissionViewText = (TextView) view.findViewById(R.id.permission_view_content);

        // Inserts the app-name string into the permission prompt shown when calendar permission is
        // missing.
        String permissionText = String.format(mContext.getResources().getString(R.string.widget_permission_view_content),
                                              mContext.getResources().getString(R.string.splanner_magazine_name));
        mPermissionViewText.setText(permissionText);
        // Chooses between the permission panel and the month grid before any other setup runs.
        decideVisibility();
        mIsWeatherEnabled = Feature.isWeatherEnabled(mSurfaceWidget);
        if (mIsWeatherEnabled) {
            startWeatherDaemon();
        }
        // Returning true consumes every touch on the header title, so no touches reach the views
        // beneath it.
        title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        if (mIsSupportSPenUsp && mIsTabletConfig) {
            int defaultOrientation = Utils.getDefaultOrientation(mSurfaceWidget);
            int currentOrientation = mSurfaceWidget.getResources().getConfiguration().orientation;
            mHandWriting = (ImageButton) view.findViewById(R.id.handwriting);
            View handWritingDivider = view.findViewById(R.id.handwriting_button_divider);
            mHandWriting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MonthView mv = (MonthView) mSwitcher.getCurrentView();
                    long millis = mv.getSelectedMillis();
                    Utils.launchHandwritingMode(mSurfaceWidget, millis);
                }
            });
            // The handwriting button starts hidden. It appears only on a tablet with S Pen
            // support, and only while the screen is in its default orientation.
            if (defaultOrientation == currentOrientation) {
                mHandWriting.setVisibility(View.VISIBLE);
                handWritingDivider.setVisibility(View.VISIBLE);
            }
        }

        if (isFontStyleDefault) {
            if (tfLight != null) {
                title.setTypeface(tfLight);
                mGoToday.setTypeface(tfLight);
            }
            if (tfRegular != null) {
                mDay0.setTypeface(tfRegular);
                mDay1.setTypeface(tfRegular);
                mDay2.setTypeface(tfRegular);
                mDay3.setTypeface(tfRegular);
                mDay4.setTypeface(tfRegular);
                mDay5.setTypeface(tfRegular);
                mDay6.setTypeface(tfRegular);
            }
        }
        // These two colours are overwritten by updateColorSet two lines below.
        mMonthDayColor = mSurfaceWidget.getResources().getColor(R.color.month_week_name);
        mMonthSundayColor = mSurfaceWidget.getResources().getColor(R.color.month_sunday_number);
        mMonthSaturdayColor = mSurfaceWidget.getResources().getColor(R.color.month_saturday_number);
        // Derives the weekday offset from the Calendar constant. Sunday (1) gives -1, Monday (2)
        // gives 0 and Saturday (7) gives 5. setWeekday uses this value to rotate the labels.
        int diff = mStartDay - 1 - 1;
        updateColorSet();
        setWeekday(diff);
        // Only this call passes mFirstTimeZoneUpdater. Every other timezone lookup in this class
        // passes null.
        mTime = new Time(Utils.getTimeZone(mContext, mFirstTimeZoneUpdater));
        setTitle(mTime);
        // The first eight characters of the RFC 2445 form are the date as YYYYMMDD, for example
        // 20240315. onResume compares strings in this form.
        mCurrentDateOnResume = mTime.format2445().toString().substring(0, 8);

        // Adds two pages so that goTo can fill the hidden one with another month and flip to it.
        mMonthSwitcher.removeAllViews();
        mMonthSwitcher.addView(
                new MonthView(this, mSurfaceWidget, mEventLoader, mStartDay),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mMonthSwitcher.addView(
                new MonthView(this, mSurfaceWidget, mEventLoader, mStartDay),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSwitcher = mMonthSwitcher;

        // Only the page visible at start gets the full setup and init. Later, goTo sets the start
        // day and selected time on whichever page it shows.
        currentView = (MonthView) mSwitcher.getCurrentView();
        currentView.setSelectedTime(mTime);
        currentView.setStartDay(mStartDay);
        currentView.setEventLoader(mEventLoader);
        currentView.init(mSurfaceWidget);

        // updateView re-reads the first day of the week and reloads events. The extra reload below
        // repeats it on the same page.
        updateView();
        ((MonthView)mSwitcher.getCurrentView()).reloadEvents();

        // Steps back one month from the visible page's time. A date outside Utils.isValidRange
        // shows the range toast instead of moving. If there is no switcher, the step starts from
        // now.
        mPrevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Time other = new Time();
                if (mSwitcher != null) {
                    other = ((MonthView) mSwitcher.getCurrentView()).getPrevNextTime(-1, 0);
                } else {
                    other.setToNow();
                }
                // The gmtoff correction runs before normalize, so that the validity check sees
                // corrected fields.
                Utils.correctGmtoffsetBug(other);
                other.normalize(true);
                if (!Utils.isValidRange(other)) {
                    launchOutOfBoundToast();
                } else {
                    goTo(other, true, false);
                }
            }
        });

        mNextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Time other = new Time();
                if (mSwitcher != null) {
                    other = ((MonthView) mSwitcher.getCurrentView()).getPrevNextTime(1, 0);
                } else {
                    other.setToNow();
                }
                Utils.correctGmtoffsetBug(other);
                other.normalize(true);
                if (!Utils.isValidRange(other)) {
                    launchOutOfBoundToast();
                } else {
                    goTo(other, true, false);
                }
            }
        });

        // Opens event creation for mTime, which goTo keeps in step with the selected day.
        mNewEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.launchEditEvent(mSurfaceWidget, mTime);
            }
        });

        mGoToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isUsedSystemTimezone = SPlannerPreferenceManager.usedSystemTimezone();
                Time today;
                if (isUsedSystemTimezone) {
                    today = new Time();
                } else {
                    today = new Time(Utils.getTimeZone(mContext, null));
                }
                today.setToNow();
                if (isUsedSystemTimezone) {
                    today.timezone = Utils.getTimeZone(mSurfaceWidget, null);
                    today.normalize(true);
                }
                goTo(today, false, false);
            }
        });

        // Asks the surface widget to check, and if needed request, permissions. This button sits
        // on the permission panel.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSurfaceWidget.checkPermission(true);
            }
        });

        if (Feature.isChinaFeature()) {
            FestivalEffectManager.getInstance().updateHolidayList(mContext.getContentResolver());
        }
        // onRefresh does its month work only after this flag is set.
        mInitialized = true;
    }

    /**
     * Disables the today button when the given time already falls on today. Note that
     * normalize(true) also normalizes the caller's Time.
     */
    public void updateTodayButton(Time time) {
        boolean isToday = (isToday(time.normalize(true)));
        if (mGoToday != null) {
            mGoToday.setEnabled(!isToday);
        }
    }

    /**
     * Writes the month name and year into the two title views and re-attaches the click that opens
     * the calendar's month view. The click listener is replaced on every call, so it always opens
     * the date from the latest call.
     */
    private void setTitle(Time time) {
        final Time tempTime = new Time();
        int monthTitleStyle = Typeface.NORMAL;
        int yearTitleStyle = Typeface.BOLD;
        Utils.correctGmtoffsetBug(time);
        Typeface typefaceLeft = tfLight;
        Typeface typefaceRight = tfLight;
        String yearFormat = SecDateUtils.getYearString(mContext, time.year);
        Utils.isRTLLocale();
        String systemDateFormat = new String(Utils.getDateFormatOrder());
        if (systemDateFormat == null) {
            systemDateFormat = "MDY" ;
        }
        // Keeps a copy for the click listener, because mTime, which is often passed in here, is
        // later changed in place by goTo.
        tempTime.set(time);
        // In year-first date order the views swap roles: mMonthTitle shows the year and mYearTitle
        // shows the month name, so the year reads first.
        if (systemDateFormat.equalsIgnoreCase("YMD")) {
            String monthString = SecDateUtils.getMonthString(time.month, 1, true);
            if (mYearTitle != null) {
                mYearTitle.setText(Utils.toCapitalize(monthString));
                mYearTitle.setContentDescription(DateFormat.format("MMMM", time.toMillis(true)));
            }
            if ((yearFormat != null) && (mMonthTitle != null))
            mMonthTitle.setText(yearFormat);
            typefaceLeft = tfLight;
            typefaceRight = tfLight;
            monthTitleStyle = Typeface.NORMAL;
            yearTitleStyle = Typeface.BOLD;
        } else {
            if (mMonthTitle != null) {
                String monthString = SecDateUtils.getMonthString(time.month, 1, true);
                mMonthTitle.setText(Utils.toCapitalize(monthString));
                mMonthTitle.setContentDescription(DateFormat.format("MMMM", time.toMillis(true)));
            }
            if ((yearFormat != null) && (mYearTitle != null))
                mYearTitle.setText(yearFormat);
            // In both orders, whichever view holds the month name is made bold when no default
            // font style is in use.
            monthTitleStyle = Typeface.BOLD;
            yearTitleStyle = Typeface.NORMAL;
            typefaceLeft = tfRegular;
            typefaceRight = tfLight;
        }

        if (isFontStyleDefault) {
            // Here typefaceLeft and typefaceRight act only as a null check. Both titles receive
            // tfRegular.
            if (typefaceLeft != null && typefaceRight != null) {
                if (mMonthTitle != null) {
                    mMonthTitle.setTypeface(tfRegular);
                }
                if (mYearTitle != null) {
                    mYearTitle.setTypeface(tfRegular);
                }
            }
        } else {
            if (mMonthTitle != null) {
                mMonthTitle.setTypeface(null, monthTitleStyle);
            }
            if (mYearTitle != null) {
                mYearTitle.setTypeface(null, yearTitleStyle);
            }
        }
        if (mDateContainer != null) {
            mDateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.correctGmtoffsetBug(tempTime);
                    long millis = tempTime.toMillis(false);

                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The calendar activity receives the start time and a MONTH view hint. If no
                    // such activity exists, a short toast is shown.
                    launchIntent.putExtra("beginTime", millis);
                    launchIntent.putExtra("VIEW", "MONTH");
                    if (mSurfaceWidget != null) {
                        try {
                            mSurfaceWidget.startActivity(launchIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mSurfaceWidget, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies the visible page's selected day into mTime and rewrites the header. No events are
     * loaded here.
     */
    public void reloadCurrentDayEvents() {
        if (mSwitcher != null) {
            MonthView mv = (MonthView) mSwitcher.getCurrentView();
            long millis = mv.getSelectedMillis();
            mTime.set(millis);
            setTitle(mTime);
        }
    }

    /**
     * Compares only year, month and day. The given instant is read in the widget zone, and "now"
     * is read in the system zone or the widget zone, depending on the preference.
     */
    public boolean isToday(long t) {
        Time time = new Time(Utils.getTimeZone(mSurfaceWidget, null));
        time.set(t);

        Time today;
        if (SPlannerPreferenceManager.usedSystemTimezone()) {
            today = new Time();
        } else {
            today = new Time(Utils.getTimeZone(mSurfaceWidget, null));
        }
        today.setToNow();
        return today.year == time.year &&
                today.month == time.month &&
                today.monthDay == time.monthDay;
    }

    /**
     * Builds a three-colour palette (weekday, Saturday, Sunday) and lets
     * MonthView.parseWeekdayColor spread it over the week based on a feature string.
     */
    protected void updateColorSet() {
        String weekdayFeatureString;
        int[] colorSet;
        colorSet = new int[3];
        weekdayFeatureString = "XXXXXXR";
        colorSet[0] = mSurfaceWidget.getResources().getColor(R.color.month_week_name);
        colorSet[1] = mSurfaceWidget.getResources().getColor(R.color.month_saturday_number);
        colorSet[2] = mSurfaceWidget.getResources().getColor(R.color.month_sunday_number);

        try {
            // If the feature lookup throws, the built-in default string is kept.
            weekdayFeatureString = CscFeature.getInstance().getString("CscFeature_Calendar_SetColorOfDays");
        } catch (Exception e) {
            // keep the default weekday colors
        }
        int[] dayNumberColors = MonthView.parseWeekdayColor(weekdayFeatureString, colorSet);

        // The parsed array is indexed from Monday. Indices 0, 4, 5 and 6 give the weekday, Friday,
        // Saturday and Sunday colours.
        mMonthDayColor = dayNumberColors[0];
        mMonthFridayColor = dayNumberColors[4];
        mMonthSaturdayColor = dayNumberColors[5];
        mMonthSundayColor = dayNumberColors[6];
    }

    /**
     * Fills the seven header labels starting from mStartDay and colours them. It returns without
     * changes if any label view is null, for example after clearView.
     */
    private void setWeekday(int diff) {
        int weekStringType = 2;
        if (mDay0 == null || mDay1 == null || mDay2 == null || mDay3 == null || mDay4 == null
                || mDay5 == null || mDay6 == null) {
            return;
        }
        if (Utils.isBurmese()) {
            weekStringType = 0;
        }
        // Each index stays within 1 to 7. For Monday (diff 0), mDay0 gets index 2 and mDay6 gets
        // index 1. For Saturday (diff 5), mDay0 gets 7 and mDay1 gets 1.
        String dayString = SecDateUtils.getDayOfWeekString(((diff + 1) % 7) + 1, weekStringType);
        mDay0.setText(dayString);
        dayString = SecDateUtils.getDayOfWeekString(((diff + 2) % 7) + 1, weekStringType);
        mDay1.setText(dayString);
        dayString = SecDateUtils.getDayOfWeekString(((diff + 3) % 7) + 1, weekStringType);
        mDay2.setText(dayString);
        dayString = SecDateUtils.getDayOfWeekString(((diff + 4) % 7) + 1, weekStringType);
        mDay3.setText(dayString);
        dayString = SecDateUtils.getDayOfWeekString(((diff + 5) % 7) + 1, weekStringType);
        mDay4.setText(dayString);
        dayString = SecDateUtils.getDayOfWeekString(((diff + 6) % 7) + 1, weekStringType);
        mDay5.setText(dayString);
        dayString = SecDateUtils.getDayOfWeekString(((diff + 7) % 7) + 1, weekStringType);
        mDay6.setText(dayString);

        // The colour positions follow the same rotation as the labels. With a Saturday start,
        // columns 0, 1 and 6 are Saturday, Sunday and Friday. With a Monday start, they are
        // columns 4, 5 and 6. Otherwise they are columns 5, 6 and 0.
        if (mStartDay == Calendar.SATURDAY) {
            mDay0.setTextColor(mMonthSaturdayColor);
            mDay1.setTextColor(mMonthSundayColor);
            mDay4.setTextColor(mMonthDayColor);
            mDay5.setTextColor(mMonthDayColor);
            mDay6.setTextColor(mMonthFridayColor);
        } else if (mStartDay == Calendar.MONDAY) {
            mDay0.setTextColor(mMonthDayColor);
            mDay1.setTextColor(mMonthDayColor);
            mDay4.setTextColor(mMonthFridayColor);
            mDay5.setTextColor(mMonthSaturdayColor);
            mDay6.setTextColor(mMonthSundayColor);
        } else {
            mDay0.setTextColor(mMonthSundayColor);
            mDay1.setTextColor(mMonthDayColor);
            mDay4.setTextColor(mMonthDayColor);
            mDay5.setTextColor(mMonthFridayColor);
            mDay6.setTextColor(mMonthSaturdayColor);
        }
        mDay2.setTextColor(mMonthDayColor);
        mDay3.setTextColor(mMonthDayColor);
    }

    /**
     * Gets the shared WeatherManager when first needed and starts its location weather service.
     */
    private void startWeatherDaemon() {
        if (mIsWeatherEnabled) {
            if (mWeather == null) {
                mWeather = WeatherManager.getInstance(mSurfaceWidget);
            }
            mWeather.startCurrentLocationWeatherDataService();
        }
    }

    /**
     * Shows the month grid only when every calendar-group runtime permission is granted. Otherwise
     * it shows the permission panel instead.
     */
    private void decideVisibility() {
        RuntimePermissionInfo reqRuntimePermissions = RuntimePermissionList.getInstance().getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP);
        if (PermissionHelper.hasPermissions(mContext, reqRuntimePermissions.getPermissions())) {
            mPermissionContainer.setVisibility(View.GONE);
            mMonthViewContainer.setVisibility(View.VISIBLE);
        } else {
            mPermissionContainer.setVisibility(View.VISIBLE);
            mMonthViewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume(int instance) {
        decideVisibility();
        mIsWeatherEnabled = Feature.isWeatherEnabled(mSurfaceWidget);
        if (mIsWeatherEnabled) {
            if (mWeather == null) {
                mWeather = WeatherManager.getInstance(mSurfaceWidget);
                mWeather.startCurrentLocationWeatherDataService();
            } else {
                Time now = new Time(Utils.getTimeZone(mContext, null));
                now.setToNow();
                long currentTime = now.toMillis(true);
                // Counts the calendar days since the last pause by comparing Julian days. For
                // example, a pause at 23:50 and a resume at 00:10 give a dayDiff of 1.
                int dayDiff = Time.getJulianDay(currentTime, now.gmtoff)
                        - Time.getJulianDay(
                        WeatherManager.onPausedTime.toMillis(true),
                        WeatherManager.onPausedTime.gmtoff);
                if (dayDiff > 0) {
                    mWeather.stopCurrentLocationWeatherDataService();
                    // The weather service is stopped now and restarted 50 ms later, then asked for
                    // fresh data.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWeather.startCurrentLocationWeatherDataService();
                            mWeather.updateWeatherInfo();
                        }
                    }, 50);
                }
            }
            // Runs on every resume, whether or not the service was restarted above.
            mWeather.updateWeatherInfo();
        }

        Time systemTime = new Time(Utils.getTimeZone(mContext, null));
        systemTime.setToNow();
        mCurrentDateOnResume = systemTime.format2445().toString().substring(0, 8);
        // A different YYYYMMDD from the one saved in onPause means the date changed while paused,
        // so the selection moves to today.
        if (!mCurrentDateOnResume.equals(mCurrentDateOnPause)) {
            onGoToToday();
        }
        // Runs directly to post mGoToToday for the coming midnight. onPause removes it again.
        mTodayUpdater.run();
        mHandler.postDelayed(mCheckTimeZone, 200);
        // Marks the visible page for a full redraw with the current timezone. A missing page is
        // only logged.
        final MonthView mv = (MonthView) mSwitcher.getCurrentView();
        if (mv != null) {
            mv.setRedrawScreen(true);
            mv.updateTimezone();
            mv.invalidate();
        } else {
            Log.d(TAG, "Cant get the currentView!! Fail to redraw month view");
        }
    }

    @Override
    public void onPause(int instance) {
        // Creates an event loader if none exists, so that later code using mEventLoader finds one.
        if (mEventLoader == null) {
            mEventLoader = new EventLoader(mSurfaceWidget);
        }
        if (mHandler != null) {
            // Cancels the midnight jump and its scheduler, so no jump happens while paused.
            mHandler.removeCallbacks(mGoToToday);
            mHandler.removeCallbacks(mTodayUpdater);
        }
        if (mSurfaceWidget != null) {
            if (mIsWeatherEnabled) {
                if (mWeather == null) {
                    mWeather = WeatherManager.getInstance(mSurfaceWidget);
                }
                // The pause instant is stored on WeatherManager itself. The next resume or refresh
                // reads it to tell whether a day has passed.
                WeatherManager.onPausedTime
                        .setToNow();
            }
        }
        Time systemTime = new Time(Utils.getTimeZone(mContext, null));
        systemTime.setToNow();
        // Saves the pause date (YYYYMMDD) and the active timezone. onResume and mCheckTimeZone
        // read them back.
        mCurrentDateOnPause = systemTime.format2445().toString().substring(0, 8);
        sCurrentTzOnPause = SPlannerPreferenceManager.usedSystemTimezone() ? Time.getCurrentTimezone() : Utils.getTimeZone(mSurfaceWidget, null);
    }

    @Override
    public void onRefresh() {
        decideVisibility();
        mIsWeatherEnabled = Feature.isWeatherEnabled(mSurfaceWidget);
        if (mIsWeatherEnabled) {
            // After this call mWeather is set, so the block below takes its day-change path.
            startWeatherDaemon();
        }
        if (mInitialized) {
            if (mIsWeatherEnabled) {
                if (mWeather == null) {
                    mWeather = WeatherManager.getInstance(mSurfaceWidget);
                    mWeather.startCurrentLocationWeatherDataService();
                } else {
                    Time now = new Time(Utils.getTimeZone(mContext, null));
                    now.setToNow();
                    long currentTime = now.toMillis(true);
                    int dayDiff = Time.getJulianDay(currentTime, now.gmtoff)
                            - Time.getJulianDay(
                            WeatherManager.onPausedTime.toMillis(true),
                            WeatherManager.onPausedTime.gmtoff);
                    if (dayDiff > 0) {
                        mWeather.stopCurrentLocationWeatherDataService();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mWeather.startCurrentLocationWeatherDataService();
                                mWeather.updateWeatherInfo();
                            }
                        }, 50);
                    }
                }
                mWeather.updateWeatherInfo();
            }
            // Re-reads the first day of the week in case the setting changed, then re-labels,
            // re-colours and re-titles before reloading the visible page.
            mStartDay = Utils.getFirstDayOfWeek(mSurfaceWidget);
            int diff = mStartDay - 1 - 1;
            updateColorSet();
            setWeekday(diff);
            setTitle(mTime);
            MonthView mv;
            if (mSwitcher != null) {
                mv = (MonthView) mSwitcher.getCurrentView();
                if (mv != null) {
                    mv.setStartDay(mStartDay);
                    mv.setSelectedTime(mTime);
                    mv.reloadEvents();
                }
            }
        }
    }

    /**
     * Names the layout that the host inflates before calling onFinishInflate.
     */
    @Override
    public int onContentRequest() {
        return R.layout.month_theme;
    }

    @Override
    public void onFinishInflate(int instance,
                                View view) {
        initialize(view);
    }

    @Override
    public void onThemeDestroy() {
        Log.d("SPlannerSurfaceWidget", "[MonthTheme] onDestroy");
        CalendarUtils.mFirstTZRequest = true;
        // Listeners must be released before clearView, because releaseOnClickListener dereferences
        // the views that clearView sets to null.
        releaseOnClickListener();
        // Clears both switcher pages. The current page, held separately, is cleared again below.
        int cnt = mSwitcher.getChildCount();
        for (int t = 0; t < cnt; t++) {
            ((MonthView) mSwitcher.getChildAt(t)).clear();
        }
        // Stops the loader's background thread. After this, the theme is not expected to load
        // events.
        mEventLoader.stopBackgroundThread();
        currentView.clear();
        currentView = null;
        mSwitcher = null;
        mMonthSwitcher = null;
        if (Feature.isChinaFeature()) {
            FestivalEffectManager.getInstance().clearHolidayList();
        }
        clearView();
    }

    /**
     * Detaches the header click handlers. Every view used here must still be non-null when this is
     * called.
     */
    @Override
    public void releaseOnClickListener() {
        mPrevMonth.setOnClickListener(null);
        mNextMonth.setOnClickListener(null);
        mNewEvent.setOnClickListener(null);
        mGoToday.setOnClickListener(null);
        mDateContainer.setOnClickListener(null);
    }

    /**
     * Returns false so that touches reaching the theme are never consumed at this level.
     */
    @Override
    public boolean onTouchEvent(int instance,
                                MotionEvent event) {
        return false;
    }

    /**
     * Used only from initialize. Unlike the similar block in onRefresh, it assumes a current page
     * exists.
     */
    private void updateView() {
        mStartDay = Utils.getFirstDayOfWeek(mSurfaceWidget);
        int diff = mStartDay - 1 - 1;
        updateColorSet();
        setWeekday(diff);
        setTitle(mTime);
        MonthView mv;
        mv = (MonthView) mSwitcher.getCurrentView();
        mv.setStartDay(mStartDay);
        mv.setSelectedTime(mTime);
        mv.reloadEvents();
    }

    /**
     * Moves the selection to time if it lies within Utils.isValidRange. The animate and doScroll
     * arguments are not read.
     */
    public void goTo(Time time, boolean animate, boolean doScroll) {
        if (Utils.isValidRange(time)) {
            if (mTime == null) {
                return;
            }
            // Compares days by Julian number, so changing only the time within the same day does
            // nothing once the first launch has passed.
            int targetDay = Utils.getJulianDay(time.toMillis(true), time.gmtoff);
            int currentDay = Utils.getJulianDay(mTime.toMillis(true), mTime.gmtoff);

            if ((targetDay != currentDay) || mIsFirstTimeLaunch) {
                setTitle(time);
                boolean bIsInCurrentMonth = false;

                // This must be checked against the old mTime, before mTime.set below changes it.
                if ((mTime.year == time.year) && (mTime.month == time.month)) {
                    bIsInCurrentMonth = true;
                }
                Log.d("myTest", "[MonthTheme] goTo.time : " + time.format2445());
                if (mSwitcher != null) {
                    MonthView current = (MonthView) mSwitcher.getCurrentView();
                    current.setSelectionMode(1);
                    MonthView monthView;
                    // Clearing both animations makes the page change instant.
                    mSwitcher.setInAnimation(null);
                    mSwitcher.setOutAnimation(null);
                    // Within the same month the visible page is reused. For example, moving from
                    // March 15 to March 20 reloads that page. Moving to April 2 fills the hidden
                    // page and calls showNext.
                    if ((mTime.year == time.year) && (mTime.month == time.month)) {
                        monthView = (MonthView) mSwitcher.getCurrentView();
                    } else {
                        monthView = (MonthView) mSwitcher.getNextView();
                    }

                    monthView.setSelectionMode(current.getSelectionMode());
                    monthView.setStartDay(mStartDay);
                    monthView.setSelectedTime(time);
                    // mTime now holds the new date, so the next goTo compares against it.
                    mTime.set(time);
                    monthView.reloadEvents(bIsInCurrentMonth);
                    if (!bIsInCurrentMonth) {
                        mSwitcher.showNext();
                    }
                }
            }
        }
    }

    /**
     * Drops the references to the header views. After this, setWeekday returns early and setTitle
     * skips the views that are now null.
     */
    public void clearView() {
        mDay0 = null;
        mDay1 = null;
        mDay2 = null;
        mDay3 = null;
        mDay4 = null;
        mDay5 = null;
        mDay6 = null;
        mPrevMonth = null;
        mNextMonth = null;
        mNewEvent = null;
        mGoToday = null;
        mDateContainer = null;
        mMonthTitle = null;
        mYearTitle = null;
    }

    /**
     * Shows the toast only if one exists. When the context is not an Activity, no new toast is
     * built, and sOutOfBoundToast keeps whatever value it held before.
     */
    private void launchOutOfBoundToast() {
        makeOutOfBoundToast(mSurfaceWidget);
        if (sOutOfBoundToast != null) {
            sOutOfBoundToast.show();
        }
    }

    private void makeOutOfBoundToast(Context context) {
        if (context instanceof Activity) {
            // Formats the first and last allowed Julian days in UTC with the device's date format,
            // then inserts them into the range error message.
            Time time = new Time(Time.TIMEZONE_UTC);
            Utils.setJulianDay(time, Utils.MIN_JULIANDAY);
            long startMillis = time.toMillis(true);
            Utils.setJulianDay(time, Utils.MAX_JULIANDAY);
            long endMillis = time.toMillis(true);
            java.text.DateFormat format = DateFormat.getDateFormat(context);
            Date startDate = new Date(startMillis);
            Date endDate = new Date(endMillis);
            String startDateStr = format.format(startDate);
            String endDateStr = format.format(endDate);
            String wrongRangeError =
                    String.format(context.getResources().getString(R.string.wrong_range_error),
                            startDateStr, endDateStr);
            sOutOfBoundToast = Toast.makeText(context, wrongRangeError, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Moves to today using the same timezone rules as mGoToToday. goTo does nothing if today's
     * Julian day is already selected and the first launch has passed.
     */
    @Override
    public void onGoToToday() {
        boolean isUsedSystemTimezone = SPlannerPreferenceManager.usedSystemTimezone();
        Time today;
        if (isUsedSystemTimezone) {
            today = new Time();
        } else {
            today = new Time(Utils.getTimeZone(mContext, null));
        }
        today.setToNow();
        if (isUsedSystemTimezone) {
            today.timezone = Utils.getTimeZone(mSurfaceWidget, null);
            today.normalize(true);
        }
        goTo(today, false, false);
    }

    public void goToMonth(int monthOffset, int selectedDay) {
        Time other = new Time();
        if (mSwitcher != null) {
            // Steps monthOffset months from the visible page with the given day selected.
            // Out-of-range results show the range toast instead of moving.
            other = ((MonthView) mSwitcher.getCurrentView()).getPrevNextTime(monthOffset, selectedDay);
        } else {
            other.setToNow();
        }
        other.normalize(true);
        Utils.correctGmtoffsetBug(other);
        if (!Utils.isValidRange(other)) {
            launchOutOfBoundToast();
        } else {
            goTo(other, true, false);
        }
    }

    @Override
    public void setNeedGoToToday(boolean bNeed) {
    }
}
