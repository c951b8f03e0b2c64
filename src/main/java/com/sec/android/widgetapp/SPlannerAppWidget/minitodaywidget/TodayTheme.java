/*
 * Shows one selected day of calendar events and tasks inside a widget, with controls to step a day
 * back or forward, jump to today, open the calendar and create an event. initialize binds the
 * views and listeners and starts two loads for the day held in mTime: events through mEventLoader
 * and tasks through a query on mTaskHandler. Both results meet in setCurrentDayEvents, which
 * filters the tasks to that day and feeds EventAdapter, where events are listed first and tasks
 * after them. Handler runnables move the view to today at midnight, and also after a date or time
 * zone change noticed between onPause and onResume. onThemeDestroy must call
 * releaseOnClickListener before clearViews nulls the views.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.minitodaywidget;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SPlannerSurfaceWidget;
import com.sec.android.widgetapp.SPlannerAppWidget.io.EventHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.PermissionHelper;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.RuntimePermissionList;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base.RuntimePermissionInfo;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.StickerUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the selected day in the inherited mTime and that day's data in the inherited mEventsArray,
 * mTempTasksArray and mTasksArray. EventAdapter and setCurrentDayEvents both read these fields, so
 * any change to them shows up in the list after the next notifyDataSetChanged.
 */
public class TodayTheme extends BaseMiniTodayThemeImple {
    private static final String TAG = TodayTheme.class.getSimpleName();
    /**
     * Set from outside through setNeedGoToToday. When it is true, onResume jumps to today even if
     * the saved date has not changed, and onGoToToday clears it again.
     */
    private boolean mNeedOnGoToday = false;
    /**
     * True from the start of an event load until that load's callback runs. onTasksLoaded checks
     * it, so task results that arrive mid-load are left for the event callback to merge.
     */
    private boolean mEventsLoading = false;

    /**
     * Schedules mGoToToday for the next local midnight. The delay is the gap from now to tomorrow
     * at 00:00:00: at 22:30 the fields become 00:00 of the next date, which gives 1.5 hours or
     * 5,400,000 ms.
     */
    protected Runnable mTodayUpdater = new Runnable() {
        public void run() {
            Time midnight;
            if(SPlannerPreferenceManager.usedSystemTimezone()){
                midnight = new Time();
            } else {
                 midnight = new Time(Utils.getTimeZone(mSurfaceWidget, null));
            }
            midnight.setToNow();
            long currentMillis = midnight.toMillis(true);
            midnight.hour = 0;
            midnight.minute = 0;
            midnight.second = 0;
            // Going past the month end is allowed because normalize rolls it over, so the 31st of
            // January becomes the 1st of February.
            midnight.monthDay++;
            long millisToMidnight = midnight.normalize(true) - currentMillis;
            mHandler.postDelayed(mGoToToday, millisToMidnight);
        }
    };

    /**
     * Compares the zone now in effect (the system zone or the one from Utils.getTimeZone, as the
     * preference decides) with the zone saved in onPause, and jumps to today when they differ.
     * Before that it sets CalendarUtils.mFirstTZRequest back to true.
     */
    protected Runnable mCheckTimeZone = new Runnable() {
        @Override
        public void run() {
            CalendarUtils.mFirstTZRequest = true;
            String tz ;
            if(SPlannerPreferenceManager.usedSystemTimezone()){
                 tz = Time.getCurrentTimezone();
            } else {
                 tz = Utils.getTimeZone(mSurfaceWidget, null);
            }
            if (!tz.equals(sCurrentTzOnPause)){
                onGoToToday();
            }
        }
    };

    /**
     * Posted by mTodayUpdater for midnight. It moves mTime to the current moment, redraws the
     * title and reloads both tasks and events.
     */
    protected Runnable mGoToToday = new Runnable() {
        public void run() {
            Time nextDay;
            if(SPlannerPreferenceManager.usedSystemTimezone()){
                nextDay = new Time();
            } else {
                 nextDay = new Time(Utils.getTimeZone(mSurfaceWidget, null));
            }
            nextDay.setToNow();
            // With the system zone, the current wall-clock fields are kept but relabelled with the
            // zone from Utils.getTimeZone and normalized in it. The date shown is therefore the
            // device's, while later millis and gmtoff follow the app zone.
            if(SPlannerPreferenceManager.usedSystemTimezone()){
                nextDay.timezone = Utils.getTimeZone(mSurfaceWidget, null);
                nextDay.normalize(true);
            }
            mTime = nextDay;
            updateDayTitle(mTime);
            reloadTasks();
            reloadCurrentDayEvents();
        }
    };

    public TodayTheme(SPlannerSurfaceWidget splannerSurfaceWidget) {
        super(splannerSurfaceWidget);
    }

    private ListView mEventList;
    private EventAdapter mEventAdapter;
    private ImageButton mPrevDay, mNextDay, mNewEvent;
    private Button mGoToday;
    private LinearLayout mDateContainer;
    private TextView mTodayView;

    @Override
    public void onFinishInflate(int widgetId, View todayView) {
        Log.d(TAG, "[TodayTheme] onFinishInflate");
        mInstance = widgetId;
        initialize(todayView);
    }

    @Override
    public int onContentRequest() {
        Log.d(TAG, "[TodayTheme] onContentRequest");
        return R.layout.today_theme;
    }

    @Override
    public void initialize(View todayView) {
        // The base initialize runs first. Every view this class uses is then looked up here, so
        // later methods can assume these fields are set until clearViews nulls them.
        super.initialize(todayView);

        mPermissionContainer = (LinearLayout) todayView.findViewById(R.id.permission_container);
        mMainContainer = (LinearLayout) todayView.findViewById(R.id.main_container);

        mNextButton = (TextView)todayView.findViewById(R.id.permission_view_next_button);
        mMain = (LinearLayout) todayView.findViewById(R.id.main);
        mPrevDay = (ImageButton) todayView.findViewById(R.id.prev_month);
        mNextDay = (ImageButton) todayView.findViewById(R.id.next_month);
        mNewEvent = (ImageButton) todayView.findViewById(R.id.new_event);
        mGoToday = (Button) todayView.findViewById(R.id.go_today);
        mTodayView = (TextView) todayView.findViewById(R.id.dateoftoday);
        mDateContainer = (LinearLayout) todayView.findViewById(R.id.date_container);
        mEventList = (ListView) todayView.findViewById(R.id.month_event_list);
        mNoEventView = (LinearLayout) todayView.findViewById(R.id.no_event_container);
        mListContainerView = (FrameLayout) todayView.findViewById(R.id.event_list_container);

        TextView header = (TextView) todayView.findViewById(R.id.today_header);
        mPermissionViewText = (TextView)todayView.findViewById(R.id.permission_view_content);
        // The permission message is a format string with the app name filled into it.
        String permissionText = String.format(mContext.getResources().getString(R.string.widget_permission_view_content),
                                mContext.getResources().getString(R.string.splanner_magazine_name));
        mPermissionViewText.setText(permissionText);

        // Picks between the permission prompt and the main content before any data is loaded.
        decideVisibility();

        if (isFontStyleDefault) {
            header.setTypeface(tfLight);
            mGoToday.setTypeface(tfLight);
            mTodayView.setTypeface(tfRegular);
        }

        mEventList.setCacheColorHint(Color.TRANSPARENT);
        mEventList.setFadingEdgeLength(16);
        mEventList.setFocusable(true);

        mTempTime = new Time(Utils.getTimeZone(mSurfaceWidget, null));

        // Tapping the empty-day view opens event creation for the selected day.
        mNoEventView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Utils.launchEditEvent(mSurfaceWidget, mTime);
            }
        });
        // The title shows today from the start; mTime itself is set further down.
        Time today = new Time(Utils.getTimeZone(mSurfaceWidget, null));
        today.setToNow();
        updateDayTitle(today);

        mDateContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calendar app in its day view at the selected date. If that activity is
                // missing, the exception is caught and a short toast is shown, so the click does
                // not crash the widget.
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launchIntent.putExtra("beginTime", getSelectedMillis());
                launchIntent.putExtra("VIEW", "DAY");

                try{
                    mSurfaceWidget.startActivity(launchIntent);
                }catch (ActivityNotFoundException e){
                    Toast.makeText(mSurfaceWidget,  R.string.application_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mPrevDay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                new Time(Utils.getTimeZone(mSurfaceWidget, null));
                // The selected day is normalized and its gmtoff corrected before the Julian-day
                // bound check, so the check reads valid fields. toMillis returns -1 when the
                // fields cannot be converted, and in that case the day does not move.
                Time selectedDay = getSelectedTime();
                selectedDay.normalize(true);
                Utils.correctGmtoffsetBug(selectedDay);
                long millis = selectedDay.toMillis(false);

                if (millis != -1 && Utils.getJulianDay(millis, selectedDay.gmtoff) > Utils.MIN_JULIANDAY)
                {
                    // monthDay may be left out of range here. updateDayTitle normalizes mTime, so
                    // the 1st of March minus one day becomes the 28th or 29th of February.
                    selectedDay.monthDay--;
                    mTime = selectedDay;
                    updateDayTitle(mTime);
                    reloadCurrentDayEvents();
                    reloadTasks();
                }
            }
        });

        mNextDay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                new Time(Utils.getTimeZone(mSurfaceWidget, null));
                Time selectedDay = getSelectedTime();
                selectedDay.normalize(true);
                Utils.correctGmtoffsetBug(selectedDay);
                long millis = selectedDay.toMillis(false);
                // Same as the previous-day handler, but the upper bound is Utils.MAX_JULIANDAY and
                // the day is increased by one.
                if (millis != -1 && Utils.getJulianDay(millis, selectedDay.gmtoff) < Utils.MAX_JULIANDAY)
                {
                    selectedDay.monthDay++;
                    mTime = selectedDay;
                    updateDayTitle(mTime);
                    reloadTasks();
                    reloadCurrentDayEvents();
                }
            }
        });

        mNewEvent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Utils.launchEditEvent(mSurfaceWidget, mTime);
            }
        });

        // Reloads only when the Julian day of now differs from the shown day. Because
        // updateTodayButton also disables this button on today, a tap that reaches this code while
        // today is shown changes nothing.
        mGoToday.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Time time;
                boolean useSystemTZ = SPlannerPreferenceManager.usedSystemTimezone();
                if(useSystemTZ){
                    time = new Time();
                } else {
                     time = new Time(Utils.getTimeZone(mSurfaceWidget, null));
                }
                time.setToNow();
                if(useSystemTZ){
                    time.timezone = Utils.getTimeZone(mSurfaceWidget, null);
                    time.normalize(true);
                }

                int timeJulianDay = Utils.getJulianDay(time.toMillis(true), time.gmtoff);
                int currentViewTime = Utils.getJulianDay(mTime.toMillis(true), mTime.gmtoff);

                if (timeJulianDay != currentViewTime) {
                    mTime = time;
                    updateDayTitle(mTime);

                    reloadTasks();
                    reloadCurrentDayEvents();
                }
            }

        });

        mNextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mSurfaceWidget.checkPermission(true);
            }
        }
        );

        // The selected day starts as today with the time of day zeroed. The fields stay
        // unnormalized until reloadCurrentDayEvents normalizes mTime.
        mTime = new Time(Utils.getTimeZone(mSurfaceWidget, null));
        mTime.setToNow();
        mTime.hour = 0;
        mTime.minute = 0;
        mTime.second = 0;
        reloadCurrentDayEvents();
        reloadTasks();

        mEventAdapter = new EventAdapter(mSurfaceWidget);
        mEventList.setAdapter(mEventAdapter);

        // Set last, so onRefresh does nothing until every view, listener and the adapter above
        // exist.
        mInitialized = true;

    }

    private void updateTodayButton(Time time) {
        // normalize(true) returns the millis that isToday checks. The go-today button is disabled
        // exactly while the given day is today.
        boolean isToday = isToday(time.normalize(true));
        if (mGoToday != null) {
            mGoToday.setEnabled(!isToday);
        }
    }

    private void updateDayTitle(Time time) {
        // Callers pass times with out-of-range fields, such as the monthDay changes made by the
        // day buttons. That is why normalize and correctGmtoffsetBug run before any reading.
        time.normalize(true);
        Utils.correctGmtoffsetBug(time);
        updateTodayButton(time);
        SpannableStringBuilder spb = new SpannableStringBuilder();
        if (mTodayView != null) {
            Long tTime = time.toMillis(/* ignore DST */false);
            // On today the text starts with the localized today label and uses the today colour;
            // any other day uses the default colour and has no prefix.
            if (isToday(tTime)) {
                spb = spb.append(mSurfaceWidget.getResources().getString(R.string.goto_today)).append(" ");
                mTodayView.setTextColor(mSurfaceWidget.getResources().getColor(R.color.today_label_color));
            } else {
                mTodayView.setTextColor(mSurfaceWidget.getResources().getColor(R.color.default_date_of_today));
            }
        }
        spb = spb.append(getDateFormatForTitle(time));

        int sizeDefault = mSurfaceWidget.getResources().getDimensionPixelSize(R.dimen.title_day_text);
        // On a tablet in Chinese the single text size is reduced to 90%, so a 40 px size becomes
        // 36 px. The span covers the whole title, prefix included.
        if (Utils.isChinese() && mIsTabletConfig) {
            sizeDefault = (int)(sizeDefault * 0.9);
        }
        spb.setSpan(new AbsoluteSizeSpan(sizeDefault), 0, spb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (mTodayView != null) {
            mTodayView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mTodayView.setText(spb);
        }
    }

    public void onPause(int appWidgetId) {
        // Stops both midnight callbacks and saves the current date and zone for onResume and
        // mCheckTimeZone to compare. format2445 gives text shaped like YYYYMMDDTHHMMSS, so its
        // first eight characters are the date alone.
        mHandler.removeCallbacks(mGoToToday);
        mHandler.removeCallbacks(mTodayUpdater);
        Time currentTime = new Time(Utils.getTimeZone(mContext, null));
        currentTime.setToNow();
        mCurrentDateOnPause = currentTime.format2445().toString().substring(0, 8);
        sCurrentTzOnPause = SPlannerPreferenceManager.usedSystemTimezone() ? Time.getCurrentTimezone() : Utils.getTimeZone(mSurfaceWidget, null);
    }

    private void decideVisibility() {
        // The calendar permission group also gates reloadCurrentDayEvents and reloadTasks. Without
        // it only the permission container is shown.
        RuntimePermissionInfo permissionInfo = RuntimePermissionList.getInstance().getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP);
        if(PermissionHelper.hasPermissions(mContext, permissionInfo.getPermissions()))
        {
            mPermissionContainer.setVisibility(View.GONE);
            mMainContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mPermissionContainer.setVisibility(View.VISIBLE);
            mMainContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume(int appWidgetId) {
        Log.d(TAG, "[TodayTheme] onResume!!");
        decideVisibility();

        Time currentTime = new Time(Utils.getTimeZone(mContext, null));
        currentTime.setToNow();
        mCurrentDateOnResume = currentTime.format2445().toString().substring(0, 8);
        if (mNeedOnGoToday || !(mCurrentDateOnResume.equals(mCurrentDateOnPause))) {
            onGoToToday();
        }
        mTodayUpdater.run();

        // Force a timezone check after onResume returns
        mHandler.postDelayed(mCheckTimeZone, 400);

        // A new Handler posts to the calling thread's looper and redraws the list 200 ms later.
        Handler refreshListHandler = new Handler();
        refreshListHandler.postDelayed(new Runnable() { 
            public void run() {
                if (mEventList != null) {
                    mEventList.invalidate();
                }
            } 
        }, 200);
    }

    public void onRefresh() {
        // Ignored until initialize has finished. It re-checks the permission, then after 200 ms
        // reloads both lists and redraws the title for the day that is still selected.
        if (mInitialized) {
            decideVisibility();
            Handler refreshListHandler = new Handler();
            refreshListHandler.postDelayed(new Runnable() { 
                public void run() {
                    reloadTasks();
                    reloadCurrentDayEvents();
                    updateDayTitle(mTime);
                } 
            }, 200);
        }
    }

    public void onGoToToday() {
        // Unlike initialize, this keeps the current time of day in mTime instead of midnight. That
        // is harmless because reloadTasks zeroes the hour and reloadCurrentDayEvents works by
        // Julian day.
        Log.d(TAG, "[TodayTheme] onGoToToday!!");
        mNeedOnGoToday = false;
        Time today;
        boolean useSystemTZ = SPlannerPreferenceManager.usedSystemTimezone();
        if (useSystemTZ) {
            today = new Time();
        } else {
            today = new Time(Utils.getTimeZone(mSurfaceWidget, null));
        }
        today.setToNow();
        if (useSystemTZ) {
            today.timezone = Utils.getTimeZone(mSurfaceWidget, null);
            today.normalize(true);
        }
        mTime = today;
        updateDayTitle(mTime);
        reloadTasks();
        reloadCurrentDayEvents();
    }

    public void setNeedGoToToday(boolean value){
        mNeedOnGoToday = value;
    }

    public void onThemeDestroy() {
        // Order matters: releaseOnClickListener uses the views without null checks, so it has to
        // run before clearViews sets them to null.
        releaseOnClickListener();
        // Clear timezone information
        CalendarUtils.mFirstTZRequest = true;
        if (mEventLoader != null) {
            mEventLoader.stopBackgroundThread();
            mEventLoader.clear();
        }
        // The token matches the startQuery in reloadTasks, so a pending task query is cancelled.
        mTaskHandler.cancelOperation(TASK_QUERY_TOKEN);
        if (mNoEventView != null) {
            mNoEventView.setOnClickListener(null);
            mNoEventView = null;
        }
        clearViews();
    }

    public void releaseOnClickListener() {
        // Only mNoEventView is checked for null. The other views must still be set when this runs.
        if(mNoEventView != null)
            mNoEventView.setOnClickListener(null);
        mDateContainer.setOnClickListener(null);
        mPrevDay.setOnClickListener(null);
        mNextDay.setOnClickListener(null);
        mNewEvent.setOnClickListener(null);
        mGoToday.setOnClickListener(null);
    }

    public boolean onTouchEvent(int appWidgetId, MotionEvent e) {
        // Touches are never consumed here.
        return false;
    }

    /**
     * Reloads the events for the current selected day
     */
    public void reloadCurrentDayEvents() {
        // Without the calendar permission group, or before mEventLoader exists, nothing loads and
        // the list keeps its old data.
        RuntimePermissionInfo permissionInfo = RuntimePermissionList.getInstance().getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP);
        if(!PermissionHelper.hasPermissions(mContext, permissionInfo.getPermissions()))
        {
            return;
        }
        if(mEventLoader == null)
        {
            return;
        }
        // The loader is asked for the Julian day of the selected date. normalize also fixes any
        // out-of-range fields left by the day buttons.
        final long millis = mTime.normalize(true);
        final int currentViewJulianDay = Utils.getJulianDay(millis, mTime.gmtoff);

        final ArrayList<Event> events = new ArrayList<Event>();
        mEventsLoading = true;
        mEventLoader.startBackgroundThread();
        mEventLoader.loadEventsInBackground(1, events, currentViewJulianDay,
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "[TodayTheme] reloadCurrentDayEvents.run");
                        mEventsLoading = false;
                        if (mSurfaceWidget != null) {
                            // The day is recomputed from the saved millis with mTime's gmtoff as
                            // it is at callback time. arrangeEventList gets that day together with
                            // the list the loader filled.
                            int newJulianDay = Utils.getJulianDay(millis, mTime.gmtoff);
                            Utils.arrangeEventList(events, newJulianDay);
                            setCurrentDayEvents(events);
                        }
                    }
                }
                , null);
    }

    /**
     * Tasks that answer after the events are merged as the events callback does; while the events
     * are loading, that callback merges them.
     */
    @Override
    protected void onTasksLoaded() {
        if (!mEventsLoading) {
            // Reuses the events already in mEventsArray, so newly loaded tasks show up next to
            // them.
            setCurrentDayEvents(mEventsArray);
        }
    }

    /**
     * Updates the day list with the given events and the tasks of the selected day.
     *
     * @param events events of the selected day
     */
    private void setCurrentDayEvents(ArrayList<Event> events) {
        Log.d(TAG, "[TodayTheme] setcurrentDayEvents");
        // Returns early once clearViews has nulled the views, so a load that finishes after
        // onThemeDestroy touches nothing.
        if (mNoEventView == null || mEventList == null) {
            return;
        }
        mEventsArray = events;

        // setTaskData puts the day's tasks into mTasksArray before the empty check below reads it.
        setTaskData();
        mEventAdapter.notifyDataSetChanged();

        // The empty-day view is shown when events are null, or when both events and tasks are
        // empty.
        if (mEventsArray == null || (mEventsArray.size() == 0 &&
            (mTasksArray == null || mTasksArray.size() == 0))) {
            Log.d(TAG, "[TodayTheme] Today has no event");
            mNoEventView.setVisibility(View.VISIBLE);
            mListContainerView.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "[TodayTheme] There are events today");
            mNoEventView.setVisibility(View.GONE);
            mListContainerView.setVisibility(View.VISIBLE);
            int itemId = 0;
            boolean alldayEvent = hasAlldayEvent(mEventsArray);

            // When today is shown and the first event is not all-day, the list scrolls to the
            // first event that starts after now. With events at 9:00, 13:00 and 18:00 and the
            // clock at 12:00, itemId is 1; if no event is still upcoming, itemId stays 0.
            if(isToday(mTime.normalize(true)) && !alldayEvent) {
                for (int i = 0; i < mEventsArray.size(); i++) {
                    long time = mEventsArray.get(i).startMillis;
                    if (time > System.currentTimeMillis()) {
                        itemId = i;
                        break;
                    }
                }
                // After a checkbox tap the list stays where it was if the tapped row is still
                // visible; otherwise it scrolls to that row. This branch calls relayout itself and
                // returns early.
                if (mIsRefreshFromCheckBoxTouch) {
                    mIsRefreshFromCheckBoxTouch = false;
                    if (mEventList.getFirstVisiblePosition() <= mSelectedPosition
                            && mEventList.getLastVisiblePosition() >= mSelectedPosition) {
                       mEventList.setSelection(mEventList.getFirstVisiblePosition());
                    } else {
                       mEventList.setSelection(mSelectedPosition);
                    }

                    mSurfaceWidget.relayout(mInstance);
                    return;
                } else if (itemId < mEventList.getCount()) {
                    // Scroll to the first upcoming event
                    mEventList.setSelectionFromTop(itemId, 0);
                }
            }else {
                if (mIsRefreshFromCheckBoxTouch) {
                    mIsRefreshFromCheckBoxTouch = false;
                    if (mEventList.getFirstVisiblePosition() <= mSelectedPosition
                            && mEventList.getLastVisiblePosition() >= mSelectedPosition) {
                       mEventList.setSelection(mEventList.getFirstVisiblePosition());
                    } else {
                       mEventList.setSelection(mSelectedPosition);
                    }
                } else {
                    // Any other day opens at the top of the list.
                    mEventList.setSelection(0);
                }
            }
            mSurfaceWidget.relayout(mInstance);
        }
    }

    private boolean hasAlldayEvent(ArrayList<Event> arrayList) {
        // Looks only at the first element and returns false for a null or empty list.
        boolean allday = false;
        if(arrayList != null && arrayList.size() >= 1) {
            allday = arrayList.get(0).allDay;
        }
        return allday;
    }

    /*
     * Loads tasks
     */

    public void reloadTasks() {
        RuntimePermissionInfo permissionInfo = RuntimePermissionList.getInstance().getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP);
        // Queries the tasks of the selected day from 00:00 to one DAY_IN_MILLIS (86,400,000 ms)
        // later, with the selection text built by Utils.getTaskSelection. When mTime is null it
        // falls back to now.
        if(!PermissionHelper.hasPermissions(mContext, permissionInfo.getPermissions()))
        {
            return;
        }
        Uri tasksUri = Utils.SYNCHED_TASKS_CONTENT_URI;
        Time time = new Time();
        if (mTime != null) {
            // Time.set copies mTime's zone as well, so start is the midnight of mTime in mTime's
            // zone.
            time.set(mTime);
        } else {
            time.setToNow();
        }
        time.hour = 0;
        time.minute = 0;
        time.second = 0;

        long start = time.normalize(true);
        long end = start + DateUtils.DAY_IN_MILLIS;

        String selection = Utils.getTaskSelection(mSurfaceWidget, start, end);
        if (mTaskHandler != null) {
            // The token is what onThemeDestroy cancels. Sorted by due date, then by higher
            // importance first.
            mTaskHandler.startQuery(TASK_QUERY_TOKEN, null, tasksUri, TaskHandler.TASK_PROJECTION,
                    selection, null, " utc_due_date ASC, importance DESC");
        }
    }

    public void setTaskData() {

        // Keeps only those entries of mTempTasksArray whose due date falls on the same Julian day
        // as the selected day, then hands them to the adapter as mTasksArray. mTempTasksArray must
        // not be null.
        long selectedJulianDay = Utils.getJulianDay(getSelectedMillis(), mTime.gmtoff);
        long gmtoff = mTime.gmtoff;
        ArrayList<Task> dayTasks = new ArrayList<Task>();
        int i = 0;
        for (i = 0; i < mTempTasksArray.size(); i++) {
            Time time = new Time();
            // A no-arg Time uses the default zone, so each due date is turned into a day with that
            // zone's gmtoff.
            time.set(mTempTasksArray.get(i).utcDueDate);
            time.normalize(true);
            time.set(mTempTasksArray.get(i).utcDueDate);
            long taskDueDate = Utils.getJulianDay(time.toMillis(true), time.gmtoff);

            if (selectedJulianDay == taskDueDate) {
                dayTasks.add(mTempTasksArray.get(i));
            }
        }

        mEventAdapter.setTasksArray(dayTasks);

        mEventAdapter.notifyDataSetChanged();
    }

    public void clearViews(){
        // After this, setCurrentDayEvents finds mNoEventView and mEventList null and returns, so
        // callbacks that arrive late do nothing.
        mMain = null;
        mNoEventView = null;
        mDateContainer = null;
        mListContainerView = null;
        mPrevDay = null;
        mNextDay = null;
        mNewEvent = null;
        mGoToday = null;
        mEventList = null;
    }

    /**
     * Bound to one task row. On a toggle it writes complete as 1 or 0 and date_completed as the
     * current millis to that task, then records the row position so the refresh that follows can
     * keep the scroll in setCurrentDayEvents.
     */
    public class CompleteCheckChangedListener implements CompoundButton.OnCheckedChangeListener {
        private final long mTaskId;
        private final int mPosition;

        public CompleteCheckChangedListener(long taskId, int position) {
            this.mTaskId = taskId;
            this.mPosition = position;
        }
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Plays the click sound itself only before Lollipop MR1.
            if (!Utils.isLollipopMR1orLater()){
                buttonView.playSoundEffect(SoundEffectConstants.CLICK);
            }

            if(mSurfaceWidget != null)
                mSurfaceWidget.needImmediateRefreshInObserver();

            ContentValues values = new ContentValues(1);
            values.put("complete", isChecked ? 1 : 0);
            values.put("date_completed", new Date().getTime());
            Uri uri = ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI, mTaskId);
            // ContentResolver.update runs synchronously on the calling thread.
            mContext.getContentResolver().update(uri, values, null, null);
            mIsRefreshFromCheckBoxTouch = true;
            setSelectionPosition(mPosition);
        }
    };

    private void setSelectionPosition(int position) {
        mSelectedPosition = position;
    }

    /**
     * Rows 0 to events minus one are events and the rest are tasks. With 3 events and 2 tasks,
     * getCount is 5 and position 4 maps to task index 1. Its own mContext hides the outer one and
     * holds the context given to the constructor.
     */
    private class EventAdapter extends BaseAdapter {
        private Context mContext;

        public EventAdapter(Context context) {
            mContext = context;
        }

        public void setTasksArray(ArrayList<Task> tasks) {
            // Writes the outer mTasksArray, which setCurrentDayEvents also reads for its empty
            // check.
            mTasksArray = tasks;
        }

        @Override
        public int getCount() {
            return getEventCount() + getTaskCount();
        }

        public int getEventCount() {
            return mEventsArray == null ? 0 : mEventsArray.size();
        }

        public int getTaskCount() {
            return mTasksArray == null ? 0 : mTasksArray.size();
        }

        @Override
        public Object getItem(int position) {
            return !isTask(position) ? mEventsArray.get(position) : mTasksArray.get(getTaskPosition(position));
        }

        @Override
        public long getItemId(int position) {
            return !isTask(position) ? mEventsArray.get(position).id : mTasksArray.get(getTaskPosition(position)).id;
        }

        public boolean isTask(int position) {
            return position >= getEventCount();
        }

        private int getTaskPosition(int position) {
            // Returns -1 for event rows.
            return !isTask(position) ? -1 : (position - getEventCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.day_event_item, parent, false);

                holder = new ViewHolder();

                holder.mAccountColor = (ImageView) convertView.findViewById(R.id.day_item_color);
                holder.mTime = (TextView) convertView.findViewById(R.id.day_item_time);
                holder.mTitle = (TextView) convertView.findViewById(R.id.day_item_title);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.day_item_icon);
                holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.task_check);
                holder.mStickerImage = (ImageView) convertView.findViewById(R.id.sticker);
                holder.mPriorityImage = (ImageView) convertView.findViewById(R.id.priority);
                holder.mAlarmImage = (ImageView) convertView.findViewById(R.id.alarm);
                holder.mItemLayout = (LinearLayout) convertView.findViewById(R.id.event_item);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (isFontStyleDefault) {
                holder.mTime.setTypeface(tfLight);
                holder.mTitle.setTypeface(tfLight);
            }

            if (isTask(position)) {
                bindTaskItem(holder, position);
            } else {
                bindEventItem(holder, position);
            }

            bindListener(holder, position);

            return convertView;
        }

        private void bindEventItem(ViewHolder holder, int position) {
            // Event rows hide the checkbox and priority icon and clear any strike-through left by
            // a task row. A sticker is shown only when its bitmap decodes, and declined events are
            // drawn at 40% opacity.
            final Event event = mEventsArray.get(position);

            if (event == null)
                return;

            holder.mAccountColor.setBackgroundColor(event.color);
            holder.mTime.setVisibility(View.VISIBLE);

            if (EventHandler.isFacebook(event)) {
                holder.mIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mIcon.setVisibility(View.GONE);
            }

            holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.day_event_title_color));
            holder.mTitle.setPaintFlags(holder.mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            if (event.allDay) {
                holder.mTitle.setText(event.title);
                holder.mTime.setText(R.string.all_day_event);
            } else {
                String data = null;
                String timezone = Utils.getTimeZone(mContext, null);
                // An empty zone string is passed on as null.
                data = TextUtils.isEmpty(timezone) ? null : timezone;
                holder.mTime.setText(Utils.formatDateTimeString(mSurfaceWidget, false, event.startMillis, event.endMillis, false, data));
                holder.mTitle.setText(event.title);
                holder.mTime.setVisibility(View.VISIBLE);
            }

            Bitmap bm = null;

            if (EventHandler.hasSticker(event)) {
                long stickerType = event.stickerType;
                String stickerPath = StickerUtils.getStickerImagePath(mContext, stickerType);
                bm = StickerUtils.decodeBitmap(stickerPath, 0, 0);
            }
            if (bm != null) {
                holder.mStickerImage.setImageBitmap(bm);
                holder.mStickerImage.setVisibility(View.VISIBLE);
            } else {
                holder.mStickerImage.setVisibility(View.GONE);
            }

            if (event.hasAlarm) {
                holder.mAlarmImage.setVisibility(View.VISIBLE);
            } else {
                holder.mAlarmImage.setVisibility(View.GONE);
            }

            holder.mCheckBox.setVisibility(View.GONE);
            holder.mPriorityImage.setVisibility(View.GONE);

            boolean declined = event.selfAttendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
            if (declined) {
                setOpacity(holder, 0.4f);
            } else {
                setOpacity(holder, 1f);
            }
        }


        private void bindTaskItem(ViewHolder holder, int position) {
            // Task rows hide the time and icon, strike through and dim the title of completed
            // tasks, and always reset opacity.
            final Task task = mTasksArray.get(getTaskPosition(position));

            if (task == null)
                return;

            holder.mAccountColor.setBackgroundColor(task.color);
            holder.mTitle.setText(task.subject);

            holder.mIcon.setVisibility(View.GONE);
            holder.mTime.setVisibility(View.GONE);
            bindPriority(holder, task.importance);

            if (task.reminderSet) {
                holder.mAlarmImage.setVisibility(View.VISIBLE);
            } else {
                holder.mAlarmImage.setVisibility(View.GONE);
            }

            if (task.complete) {
                holder.mCheckBox.setButtonDrawable(R.drawable.splanner_mini_list_check_select);
                holder.mTitle.setTextColor(mContext.getResources().getColorStateList(R.color.task_dim_color));
                holder.mTitle.setPaintFlags(holder.mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.mCheckBox.setButtonDrawable(R.drawable.splanner_mini_list_check_normal);
                holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.day_event_title_color));
                holder.mTitle.setPaintFlags(holder.mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            final long taskId = task.id;
            holder.mCheckBox.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked, so restoring a recycled row's state
            // does not fire that listener and write to the provider.
            holder.mCheckBox.setOnCheckedChangeListener(null);
            holder.mCheckBox.setFocusable(false);
            holder.mCheckBox.setChecked(task.complete);

            // Toggling writes the task only when canModify accepts the account. Otherwise the
            // listener stays null and the box changes on screen only.
            if (TaskHandler.canModify(task.accountName)) {
                holder.mCheckBox.setOnCheckedChangeListener(new CompleteCheckChangedListener(taskId, position));
            } else {
                holder.mCheckBox.setOnCheckedChangeListener(null);
            }

            holder.mStickerImage.setVisibility(View.GONE);
            // A recycled row may have shown a declined event at 40% opacity.
            setOpacity(holder, 1f);
        }

        private void bindPriority(ViewHolder holder, int importance) {
            // Normal importance hides the icon. A value other than the three levels leaves the
            // view as its last binding set it.
            switch (importance) {
                case PRIORITY_LEVEL_LOW:
                    holder.mPriorityImage.setVisibility(View.VISIBLE);
                    holder.mPriorityImage.setBackgroundResource(R.drawable.list_icon_priority_low);
                    break;
                case PRIORITY_LEVEL_NORMAL:
                    holder.mPriorityImage.setVisibility(View.GONE);
                    break;

                case PRIORITY_LEVEL_HIGH:
                    holder.mPriorityImage.setVisibility(View.VISIBLE);
                    holder.mPriorityImage.setBackgroundResource(R.drawable.list_icon_priority);
                    break;
            }
        }

        private void bindListener(ViewHolder holder, final int position) {
            // A new click listener is set on each bind and captures the row position. Task rows
            // open the task detail screen with the task URI after a bounds check on mTasksArray.
            // Event rows open the event detail screen with the event URI plus that occurrence's
            // start and end millis.
            holder.mItemLayout.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    if (isTask(position)) {
                        if (mTasksArray.size() > mEventAdapter.getTaskPosition(position)) {
                            final Task task = mTasksArray.get(mEventAdapter.getTaskPosition(position));    
                            if(task != null){
                                    Intent taskIntent = new Intent(Intent.ACTION_VIEW);
                                    taskIntent.setClassName("com.android.calendar", "com.android.calendar.detail.TaskInfoActivity");
                                    Uri uri = ContentUris.withAppendedId (Utils.SYNCHED_TASKS_CONTENT_URI, task.id);
                                    taskIntent.setData(uri);
                                    taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    try{
                                        mSurfaceWidget.startActivity(taskIntent);
                                    }catch (ActivityNotFoundException e){
                                        Toast.makeText(mSurfaceWidget,  R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                    }
                            }    
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        final Event event = mEventsArray.get(position);    

                        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id);
                        intent.setData(uri);
                        intent.setClassName("com.android.calendar", "com.android.calendar.detail.EventInfoActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("beginTime", event.startMillis);
                        intent.putExtra("endTime", event.endMillis);
                        try{
                            mSurfaceWidget.startActivity(intent);
                        }catch (ActivityNotFoundException e){
                            Toast.makeText(mSurfaceWidget,  R.string.application_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        void setOpacity(ViewHolder holder, float opacity) {
            // Applies one alpha to each view in the row except the row layout itself.
            holder.mCheckBox.setAlpha(opacity);
            holder.mTitle.setAlpha(opacity);
            holder.mTime.setAlpha(opacity);
            holder.mAccountColor.setAlpha(opacity);
            holder.mIcon.setAlpha(opacity);
            holder.mPriorityImage.setAlpha(opacity);
            holder.mStickerImage.setAlpha(opacity);
            holder.mAlarmImage.setAlpha(opacity);

        }

        /**
         * Holds the views looked up once per inflated row, so getView does not search the row
         * again when it is recycled.
         */
        private final class ViewHolder {
            public ImageView mAccountColor;
            public ImageView mIcon;
            public ImageView mStickerImage;
            public ImageView mAlarmImage;
            public TextView mTitle;
            public TextView mTime;

            public CheckBox mCheckBox;
            public ImageView mPriorityImage;
            public LinearLayout mItemLayout;
        }
    }
}
