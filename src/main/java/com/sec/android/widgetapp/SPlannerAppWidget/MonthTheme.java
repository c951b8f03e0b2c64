/*
 * Shows a month calendar inside an activity: it inflates the layout, wires the navigation,
 * refresh, new-event and today buttons, and keeps the title, weekday header, side month labels and
 * a two-child ViewSwitcher of MonthViews in step with the selected time mTime. Navigation goes
 * through goTo, which loads the hidden MonthView with the target time and flips to it, followed by
 * updateSideView to relabel the neighbouring-month buttons. onResume starts the event loader
 * thread, refreshes weather when a day has passed since onPause, redraws, and schedules a jump to
 * today at the next midnight. onPause stops those, and onDestroy drops listeners and nulls view
 * fields, so view-touching methods must not run after it.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils.MAX_JULIANDAY;
import static com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils.MIN_JULIANDAY;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.SecDateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MonthTheme implements ActivityWidgetTheme {

    private Button mPrevMonth;
    private Button mNextMonth;
    private ImageButton mNewEvent;
    private ImageButton mRefresh;
    private Button mGoToday;

    private LinearLayout mDateContainer;
    FrameLayout mBodyContainer;
    private TextView mMonthTitle;
    private TextView mYearTitle;
    private String mYearFormat;
    private TextView mDay0;
    private TextView mDay1;
    private TextView mDay2;
    private TextView mDay3;
    private TextView mDay4;
    private TextView mDay5;
    private TextView mDay6;
    private int mMonthDayColor;
    private int mMonthSaturdayColor;
    private int mMonthSundayColor;
    /**
     * Scratch time for updateSideView, which replaces it with fresh instances from getPrevNextTime
     * rather than reusing it.
     */
    private Time mTempTime = new Time();

    private int mStartDay;
    private ViewSwitcher mMonthSwitcher;
    /**
     * The MonthView shown at construction; after goTo flips the switcher it is no longer the
     * displayed child, so other methods read the displayed one through mSwitcher instead.
     */
    private MonthView currentView;
    private ViewSwitcher mSwitcher;

    /**
     * Static, so it is built once by makeOutOfBoundToast and then reused for every later
     * out-of-range tap, even from later instances.
     */
    private static Toast mOutOfBoundToast;
    /**
     * The selected date; goTo copies its target here, and the title, side labels, new-event launch
     * and midnight timer all read it.
     */
    private Time mTime;
    EventLoader mEventLoader;
    public WeatherManager mWeather;
    /**
     * Created in init without a looper argument, so it posts to the looper of the thread that
     * builds this theme; it runs the delayed weather restarts and the midnight runnables.
     */
    protected Handler mHandler;

    private Activity mActivity = null;
    Utils.AccountQueryHandler mAccountHandler;

    public MonthTheme(Activity context, String name) {
        mActivity = context;

        init(context);
    }

    private void init(Activity context) {
        // The layout must be set before the findViewById calls below, otherwise they return null.
        mActivity.setContentView(R.layout.month_theme_activity);
        mPrevMonth = (Button) mActivity.findViewById(R.id.prev_month);
        mNextMonth = (Button) mActivity.findViewById(R.id.next_month);
        mNewEvent = (ImageButton) mActivity.findViewById(R.id.new_event);
        mRefresh = (ImageButton) mActivity.findViewById(R.id.refresh);

        // The two image buttons only get spoken descriptions when the hovering feature is present.
        if (mActivity.getPackageManager().hasSystemFeature("com.sec.feature.hovering_ui")) {
            mNewEvent.setContentDescription(mActivity.getResources().getString(R.string.add_new));

            mRefresh.setContentDescription(mActivity.getResources().getString(R.string.accessibility_refresh_button));
        }

        mGoToday = (Button) mActivity.findViewById(R.id.go_today);

        mDateContainer = (LinearLayout) mActivity.findViewById(R.id.date_container);
        mMonthTitle = (TextView) mActivity.findViewById(R.id.month);
        mYearTitle = (TextView) mActivity.findViewById(R.id.year);
        mYearFormat = mActivity.getString(R.string.year_format);

        mDay0 = (TextView) mActivity.findViewById(R.id.day0);
        mDay1 = (TextView) mActivity.findViewById(R.id.day1);
        mDay2 = (TextView) mActivity.findViewById(R.id.day2);
        mDay3 = (TextView) mActivity.findViewById(R.id.day3);
        mDay4 = (TextView) mActivity.findViewById(R.id.day4);
        mDay5 = (TextView) mActivity.findViewById(R.id.day5);
        mDay6 = (TextView) mActivity.findViewById(R.id.day6);

        mMonthDayColor = context.getResources().getColor(R.color.month_day_number);
        mMonthSundayColor = context.getResources().getColor(R.color.month_sunday_number);
        mMonthSaturdayColor = context.getResources().getColor(R.color.month_saturday_number);

        mStartDay = Utils.getFirstDayOfWeek(mActivity);
        // Shifts the Calendar constant (Sunday is 1) so setWeekday lands on it; for Sunday
        // start_day is -1 and the first header becomes ((-1 + 1) % 7) + 1 = 1, Sunday.
        int start_day = (mStartDay - 1) - 1;

        // The colours must be resolved before setWeekday, which applies them to the header cells.
        updateColorSet();
        setWeekday(start_day);

        mTime = new Time();
        mTime.setToNow();


        setTitle(mTime);
        updateSideView(mTime);

        mEventLoader = new EventLoader(context);

        // The switcher gets two MonthViews so goTo can prepare the hidden one with the new month
        // before showing it.
        mMonthSwitcher = (ViewSwitcher) context.findViewById(R.id.month_switcher);
        mMonthSwitcher.removeAllViews();
        mMonthSwitcher.addView(new MonthView((SPlannerAppWidgetActivity) mActivity, mEventLoader,
                mStartDay),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mMonthSwitcher.addView(new MonthView((SPlannerAppWidgetActivity) mActivity, mEventLoader,
                mStartDay),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        mSwitcher = mMonthSwitcher;

        // Only the view displayed first gets init here; goTo later configures the second one with
        // start day, selection mode and time before it is shown.
        currentView = (MonthView) mSwitcher.getCurrentView();
        currentView.setSelectedTime(mTime);
        currentView.setStartDay(mStartDay);
        currentView.setEventLoader(mEventLoader);
        currentView.init((SPlannerAppWidgetActivity) context);
        updateView();

        ((MonthView) mSwitcher.getCurrentView()).reloadEvents();

        ContentResolver resolver = mActivity.getContentResolver();
        mAccountHandler = new Utils.AccountQueryHandler(resolver);

        mHandler = new Handler();

        mPrevMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The step is computed by the displayed view; a result outside Utils.isValidRange
                // shows the range toast instead of moving.
                Time newTime = ((MonthView) mSwitcher.getCurrentView()).getPrevNextTime(-1);
                if (!Utils.isValidRange(newTime)) {
                    launchOutOfBoundToast();
                } else {
                    goTo(newTime, true, false);
                    updateSideView(newTime);
                }
            }
        });

        mNextMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Time newTime = ((MonthView) mSwitcher.getCurrentView()).getPrevNextTime(1);
                if (!Utils.isValidRange(newTime)) {
                    launchOutOfBoundToast();
                } else {
                    goTo(newTime, true, false);
                    updateSideView(newTime);
                }
            }
        });

        mNewEvent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.launchEditEvent(mActivity, mTime);
            }
        });

        mRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Weather is refreshed by stopping the service and starting it again 50 ms later
                // through mHandler, then calendar sync is requested and the view redrawn.
                if (Feature.isWeatherEnabled(mActivity)) {
                    if (mWeather == null) {
                        mWeather = WeatherManager.getInstance(mActivity);
                    }
                    mWeather.stopCurrentLocationWeatherDataService();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mWeather.startCurrentLocationWeatherDataService();
                            mWeather.updateWeatherInfo();
                        }
                    }, 50);
                }

                Utils.startCalendarMetafeedSync(mActivity, mAccountHandler);
                updateView();
            }
        });

        // Jumps to the current day; goTo does nothing if mTime is already on today's Julian day.
        mGoToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Time newTime = new Time();
                newTime.setToNow();
                goTo(newTime, false, false);
                updateSideView(newTime);
            }
        });
    }

    /**
     * Fills the two title views and rebinds the title click, capturing a copy of the date so the
     * click opens the month shown at that moment.
     */
    private void setTitle(Time date) {
        Time tempTime = new Time();
        String monthFormat;

        // Vietnamese gets the full month name; every other language gets the abbreviated one.
        if (Locale.getDefault().getLanguage().equals("vi")) {
            monthFormat = "MMMM";
        } else {
            monthFormat = "MMM";
        }

        String yearString = SecDateUtils.getYearString(mActivity, date.year);
        // getDateFormatOrder returns the locale's field order as characters, compared
        // case-insensitively against year-month-day.
        String dateFormat = new String(DateFormat.getDateFormatOrder(mActivity));

        tempTime.set(date);

        int monthTitleStyle = Typeface.NORMAL;

        // In year-month-day locales the two views swap texts, so mMonthTitle shows the year and
        // mYearTitle shows the month. Either way, the month text ends up bold (Typeface.BOLD) and
        // the year regular (Typeface.NORMAL).
        if (dateFormat.equalsIgnoreCase("YMD")) {
            mYearTitle.setText(DateFormat.format(monthFormat, date.toMillis(true)));
            mMonthTitle.setText(yearString);
            monthTitleStyle = Typeface.NORMAL;

        } else {
            mMonthTitle.setText(DateFormat.format(monthFormat, date.toMillis(true)));
            mYearTitle.setText(yearString);
            monthTitleStyle = Typeface.BOLD;
        }

        mMonthTitle.setTypeface(null, monthTitleStyle);
        mYearTitle.setTypeface(null, monthTitleStyle == Typeface.NORMAL ? Typeface.BOLD : Typeface.NORMAL);

        // Each call replaces the previous listener, so the captured tempTime always matches the
        // latest title.
        mDateContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // normalize(true) returns the copied date in UTC millis, passed as beginTime so
                // the calendar app opens in month view at that date.
                long viewStartMillis = tempTime.normalize(true);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.android.calendar", "com.android.calendar" + ".AllInOneActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                intent.putExtra("beginTime", viewStartMillis);

                intent.putExtra("VIEW", "MONTH");
                mActivity.startActivity(intent);
            }
        });
    }

    @Override
    public void reloadCurrentDayEvents() {

        // Only syncs mTime with the displayed view's selected day; it does not load events itself.
        MonthView mv = (MonthView) mSwitcher.getCurrentView();
        long millis = mv.getSelectedMillis();

        mTime.set(millis);
    }

    /**
     * Reads the per-device weekday colour string and lets MonthView.parseWeekdayColor map it onto
     * weekday, Saturday and Sunday colours, passing the current values as the fallbacks in that
     * order.
     */
    protected void updateColorSet() {
        String featureMonthColorSet = null;
        String defaultMonthColorSet = "XXXXXXR";
        int[] cDefaultColor = new int[3];
        cDefaultColor[0] = mMonthDayColor;
        cDefaultColor[1] = mMonthSaturdayColor;
        cDefaultColor[2] = mMonthSundayColor;

        try {
            featureMonthColorSet = CscFeature.getInstance().getString("CscFeature_Calendar_SetColorOfDays");
        } catch (Exception e) {
            // Any exception while reading the feature falls back to the built-in colour string.
            featureMonthColorSet = defaultMonthColorSet;
        }
        int[] cResultColor = MonthView.parseWeekdayColor(featureMonthColorSet, cDefaultColor);
        // The parsed colours overwrite the fields, so each later call from updateView passes the
        // previous result as its defaults.
        mMonthDayColor = cResultColor[0];
        mMonthSaturdayColor = cResultColor[1];
        mMonthSundayColor = cResultColor[2];
    }

    /**
     * Writes seven weekday names starting at the configured first day, then colours the cells
     * where Saturday and Sunday fall.
     */
    private void setWeekday(int date) {
        String weekDay = null;

        // Each cell maps (date + k) % 7 + 1 to a Calendar weekday; with Monday first, date is 0
        // and k = 6 gives 7, Saturday, in mDay5.
        weekDay = DateUtils.getDayOfWeekString(((date + 1) % 7) + 1, DateUtils.LENGTH_MEDIUM);
        mDay0.setText(weekDay);
        weekDay = DateUtils.getDayOfWeekString(((date + 2) % 7) + 1, DateUtils.LENGTH_MEDIUM);
        mDay1.setText(weekDay);
        weekDay = DateUtils.getDayOfWeekString(((date + 3) % 7) + 1, DateUtils.LENGTH_MEDIUM);
        mDay2.setText(weekDay);
        weekDay = DateUtils.getDayOfWeekString(((date + 4) % 7) + 1, DateUtils.LENGTH_MEDIUM);
        mDay3.setText(weekDay);
        weekDay = DateUtils.getDayOfWeekString(((date + 5) % 7) + 1, DateUtils.LENGTH_MEDIUM);
        mDay4.setText(weekDay);
        weekDay = DateUtils.getDayOfWeekString(((date + 6) % 7) + 1, DateUtils.LENGTH_MEDIUM);
        mDay5.setText(weekDay);
        weekDay = DateUtils.getDayOfWeekString(((date + 7) % 7) + 1, DateUtils.LENGTH_MEDIUM);
        mDay6.setText(weekDay);

        // Only cells 0, 1, 5 and 6 are coloured here; cells 2 to 4 keep their layout colour for
        // every start day.
        if (mStartDay == Calendar.SATURDAY) {
            mDay0.setTextColor(mMonthSaturdayColor);
            mDay1.setTextColor(mMonthSundayColor);
            mDay5.setTextColor(mMonthDayColor);
            mDay6.setTextColor(mMonthDayColor);
        } else if (mStartDay == Calendar.MONDAY) {
            mDay0.setTextColor(mMonthDayColor);
            mDay1.setTextColor(mMonthDayColor);
            mDay5.setTextColor(mMonthSaturdayColor);
            mDay6.setTextColor(mMonthSundayColor);
        } else {
            mDay0.setTextColor(mMonthSundayColor);
            mDay1.setTextColor(mMonthDayColor);
            mDay5.setTextColor(mMonthDayColor);
            mDay6.setTextColor(mMonthSaturdayColor);

        }
    }

    /**
     * Starts the weather service, creating the WeatherManager on first use; unrelated to the
     * private init that builds the screen.
     */
    public void init() {
        if (Feature.isWeatherEnabled(mActivity)) {
            if (mWeather == null) {
                mWeather = WeatherManager.getInstance(mActivity);
            }
            mWeather.startCurrentLocationWeatherDataService();
        }
    }

    @Override
    public void onResume() {
        Log.d("myTest", "[MonthTheme] onResume!!");
        if (Feature.isWeatherEnabled(mActivity)) {
            if (mWeather == null) {
                mWeather = WeatherManager.getInstance(mActivity);
                mWeather.startCurrentLocationWeatherDataService();
            } else {
                Time now = new Time();
                now.setToNow();
                // Compares Julian days of now and the time recorded by onPause, so a pause from
                // 23:50 to 00:10 counts as a one-day change.
                int diff_day = Time.getJulianDay(now.toMillis(true), now.gmtoff)
                        - Time.getJulianDay(WeatherManager.onPausedTime.toMillis(true), WeatherManager.onPausedTime.gmtoff);

                // Restart the weather service when the day has changed since the pause
                if (diff_day > 0) {
                    mWeather.stopCurrentLocationWeatherDataService();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mWeather.startCurrentLocationWeatherDataService();
                            mWeather.updateWeatherInfo();
                        }
                    }, 50);
                }
            }
            // The weather display is refreshed on every resume, whether or not the service was
            // restarted.
            mWeather.updateWeatherInfo();
        }

        // The loader thread has to run before updateView, which asks the displayed view to reload
        // events.
        mEventLoader.startBackgroundThread();
        updateView();
        // Schedules the jump to today for the next midnight.
        mTodayUpdater.run();

    }

    @Override
    public void onPause() {

        // Stops the loader thread and cancels the midnight runnables so nothing redraws while
        // paused.
        mEventLoader.stopBackgroundThread();
        mHandler.removeCallbacks(mGoToToday);
        mHandler.removeCallbacks(mTodayUpdater);

        if (Feature.isWeatherEnabled(mActivity)) {
            if (mWeather == null) {
                mWeather = WeatherManager.getInstance(mActivity);
            }
            // Records the pause time that onResume compares against to decide whether to restart
            // weather.
            WeatherManager.onPausedTime.setToNow();
        }
    }

    @Override
    public void onRefresh() {
        // Guards against a null switcher or child, since onDestroy nulls mSwitcher.
        if (mSwitcher != null) {
            MonthView mv = (MonthView) mSwitcher.getCurrentView();
            if (mv != null) {
                mv.reloadEvents();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (Feature.isWeatherEnabled(mActivity)) {
            mWeather.stopCurrentLocationWeatherDataService();
        }
        // Listeners are released before clearView, because releaseOnClickListener dereferences the
        // button fields that clearView nulls.
        releaseOnClickListener();
        // clear view contents
        int cnt = mSwitcher.getChildCount();
        // Clears every MonthView child, including the one not currently shown.
        for (int t = 0; t < cnt; t++) {
            ((MonthView) mSwitcher.getChildAt(t)).clear();
        }

        if (mEventLoader != null) {
            mEventLoader.clear();
        }

        currentView.clear();
        mSwitcher = null;
        mActivity = null;
        mMonthSwitcher = null;
        currentView = null;
        mAccountHandler = null;
        clearView();
    }

    public void releaseOnClickListener() {

        mPrevMonth.setOnClickListener(null);
        mNextMonth.setOnClickListener(null);
        mNewEvent.setOnClickListener(null);
        mRefresh.setOnClickListener(null);
        mGoToday.setOnClickListener(null);
        mDateContainer.setOnClickListener(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never consumes touches.
        return false;
    }

    /**
     * Rereads the first day of the week each time so a changed setting reaches the header, colours
     * and displayed view, then reloads that view's events for mTime.
     */
    void updateView() {
        mStartDay = Utils.getFirstDayOfWeek(mActivity);
        int start_day = (mStartDay - 1) - 1;
        updateColorSet();
        setWeekday(start_day);
        setTitle(mTime);
        updateSideView(mTime);

        MonthView mv = (MonthView) mSwitcher.getCurrentView();
        mv.setStartDay(mStartDay);
        mv.setSelectedTime(mTime);
        mv.reloadEvents();
    }

    /**
     * Switches the month display to goToTime and makes it the selected time.
     */
    public void goTo(Time goToTime, boolean animate, boolean setDay) {
        if (!Utils.isValidRange(goToTime)) {
            return;
        }

        int viewDay = Utils.getJulianDay(goToTime.toMillis(true), goToTime.gmtoff);
        int currentViewDay = Utils.getJulianDay(mTime.toMillis(true), mTime.gmtoff);

        // Returns early when the target falls on the same Julian day as mTime, even if the time of
        // day differs.
        if (viewDay == currentViewDay) {
            return;
        }
        setTitle(goToTime);
        MonthView current = (MonthView) mSwitcher.getCurrentView();
        // Clearing both animations makes the flip instant.
        mSwitcher.setInAnimation(null);
        mSwitcher.setOutAnimation(null);

        MonthView next = (MonthView) mSwitcher.getNextView();
        // The hidden view inherits the displayed view's selection mode and the current start day
        // before it is shown.
        next.setSelectionMode(current.getSelectionMode());
        next.setStartDay(mStartDay);
        next.setSelectedTime(goToTime);
        // mTime is updated only after the range and same-day checks pass.
        mTime.set(goToTime);
        //reload events every time
        next.reloadEvents();
        mSwitcher.showNext();
        next.requestFocus();
    }

    /**
     * Labels the previous and next buttons with the abbreviated names of the months on each side
     * of date.
     */
    public void updateSideView(Time date) {
        // Previous month
        mTempTime.set(date);
        mTempTime = getPrevNextTime(date, -1);
        mPrevMonth.setText(DateUtils.getMonthString(mTempTime.month, DateUtils.LENGTH_MEDIUM));
        mPrevMonth.setPadding(0, 0, 0, 0);

        // Next month
        mTempTime = getPrevNextTime(date, 1);
        mNextMonth.setText(DateUtils.getMonthString(mTempTime.month, DateUtils.LENGTH_MEDIUM));
        mNextMonth.setPadding(0, 0, 0, 0);
    }

    /**
     * Returns a copy of base moved by direction months, clamping the day to the target month's
     * length.
     */
    public Time getPrevNextTime(Time base, int direction) {
        Time time = new Time(base.timezone);
        time.set(base);

        time.month += direction;
        TwDayOfMonthCursor monthCursor =
                new TwDayOfMonthCursor(time.year, time.month, 1, mStartDay);
        // Clamping prevents spill-over: from January 31 going forward, February 2023 has 28 days,
        // so the result is February 28 rather than March 3.
        time.monthDay = Math.min(time.monthDay, monthCursor.getNumberOfDaysInMonth());
        // Fall back to the last supported day when normalizing fails
        if (time.normalize(true) == -1) {
            time.set(31, 11, 2036);
            time.normalize(false);
        }
        return time;
    }

    /**
     * Drops the header, button and title references; updateView, setTitle and setWeekday would
     * fail if called afterwards.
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
        mRefresh = null;
        mGoToday = null;
        mBodyContainer = null;

        mDateContainer = null;
        mMonthTitle = null;
        mYearTitle = null;
    }

    private void launchOutOfBoundToast() {
        // The toast is built lazily on first need and kept in the static field.
        if (mOutOfBoundToast == null) {
            makeOutOfBoundToast(mActivity);
        }
        if (mOutOfBoundToast != null) {
            mOutOfBoundToast.show();
        }
        // Logged on every call, whether or not a toast was shown.
        Log.d("myTest", "launchOutOfBoundToast null!!");
    }

    private void makeOutOfBoundToast(Context context) {
        // Nothing is built for a non-Activity context, so the field stays null and no toast
        // appears.
        if (context instanceof Activity) {
            // Both range ends are formatted in UTC, so the Julian-day limits show as the same
            // calendar dates in any device time zone.
            Time time = new Time(Time.TIMEZONE_UTC);
            Utils.setJulianDay(time, MIN_JULIANDAY);
            long min = time.toMillis(true);
            Utils.setJulianDay(time, MAX_JULIANDAY);
            long max = time.toMillis(true);

            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            dateFormat.setTimeZone(TimeZone.getTimeZone(Time.TIMEZONE_UTC));
            Date minMilli = new Date(min);
            Date maxMilli = new Date(max);
            String minString = dateFormat.format(minMilli);
            String maxString = dateFormat.format(maxMilli);

            // The minimum and maximum dates fill the two placeholders of the range error string.
            String msg = String.format(context.getResources().getString(R.string.wrong_range_error), minString, maxString);
            mOutOfBoundToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * This is run from onResume and again by mGoToToday for the midnight after, and onPause
     * removes both runnables.
     */
    protected Runnable mTodayUpdater = new Runnable() {
        public void run() {
            // Computes the delay to the next local midnight: at 22:30, zeroing the time fields and
            // adding a day gives 00:00 tomorrow, 5,400,000 ms ahead.
            Time midnight = new Time(mTime.timezone);
            midnight.setToNow();
            long currentMillisSinceEpoch = midnight.toMillis(true);
            midnight.hour = 0;
            midnight.minute = 0;
            midnight.second = 0;
            // normalize handles the overflow, so the 31st plus one day rolls into the first of the
            // next month.
            midnight.monthDay++;
            long millisUntilMidnight = midnight.normalize(true) - currentMillisSinceEpoch;
            mHandler.postDelayed(mGoToToday, millisUntilMidnight);
        }
    };

    protected Runnable mGoToToday = new Runnable() {
        // Moves the display to today at midnight, then reschedules itself through mTodayUpdater,
        // making a daily chain that lasts until onPause removes the callbacks.
        public void run() {
            Time newTime = new Time();
            newTime.setToNow();
            goTo(newTime, false, false);
            updateSideView(newTime);
            mTodayUpdater.run();
        }
    };
}
