/*
 * Drives a home-screen calendar widget that shows either a month grid or a single day, along with
 * per-day lists of events and tasks, for every placed instance of the widget. Each broadcast
 * reaches onReceive on a new provider object, which works out the target widget id and the
 * selected date from intent extras, per-widget shared preferences and today, then applies the
 * requested action: month or day paging, view toggle, day tap, list tap or new event. Views are
 * then rebuilt through updateViews, which binds RemoteViewsService adapters and click templates
 * whose pending intents send new broadcasts back to this provider. Per-widget state lives in
 * preferences under keys ending in the widget id, while several static fields carry state from one
 * provider object to the next. getDayEventCount queries calendar instances and tasks for the
 * selected day, so the views can switch between a list and an empty-day message.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.sec.android.widgetapp.SPlannerAppWidget.Feature;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.io.EventHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.SecDateUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MagazineAppWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "MagazineAppWidgetProvider";
    /**
     * These public action strings and the private ones below are what the widget's own buttons and
     * list templates broadcast back to this provider; onReceive compares the incoming action
     * against them to choose a branch.
     */
    public static final String ACTION_SEC_CALENDAR_ITEM_UPDATE = "CalendarItemUpdate";
    public static final String ACTION_SEC_NEXT_MONTH_UPDATE = "UpdateNextMonth";
    public static final String ACTION_SEC_PREV_MONTH_UPDATE = "UpdatePreviousMonth";
    public static final String ACTION_SEC_LIST_ITEM_CLICK = "ListItemClick";
    /**
     * Refreshed at the start of every onReceive through getMessage, which reads resources from
     * mContext.
     */
    private static CharSequence mNoEventsTextMessage;
    public static boolean item_checked = false;
    /**
     * Static so that static helpers such as registerOnClickPendingIntentListener and
     * setUpdateNameEventsView can reach a context; it is set at the start of each onReceive, so it
     * holds the context of the most recent broadcast.
     */
    private static Context mContext;
    /**
     * Name of the shared preferences file that holds all per-widget state; every key in it ends
     * with a widget id, for example SelectedDay7 for widget 7.
     */
    static String prefsName = "pref";
    /**
     * Selections for the instances query in getDayEventCount. Timed rows use dispAllday=0 and sort
     * by start day, start minute and title. All-day rows use dispAllday=1 and sort by ascending
     * start day, then descending end day, then title.
     */
    private static final String EVENTS_WHERE = "dispAllday=0";
    private static final String SORT_EVENTS_BY = "startDay,startMinute,title";
    private static final String DISPLAY_AS_ALLDAY = "dispAllday";
    private static final String SORT_ALLDAY_BY = "startDay ASC, endDay DESC, title ASC";
    private static final String ALLDAY_WHERE = DISPLAY_AS_ALLDAY + "=1";
    private static final String ACTION_SEC_EDITMODE = "com.sec.android.widgetapp.APPWIDGET_EDITMODE";
    public static boolean fetchFromPref = false;
    private static final String ACTION_SEC_TOGGLE_UPDATE = "TOGGLE_BUTTON_UPDATE";
    private static final String ACTION_SEC_TODAY_UPDATE = "UpdateTodayMonth";
    private static final String ACTION_SEC_NEW_EVENT = "ActionNewEvent";
    /**
     * Static and shared by all provider objects. onReceive resets it to the current time, then
     * moves it to the selected date, and the paging helpers step it by month or by day; months are
     * zero-based, as in Calendar.
     */
    public static Calendar mMonth = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * Holds the moment that setToday last captured as today; isCurrentDate compares against it and
     * getSelectedMillis falls back to it.
     */
    static Calendar mSelectedDate = (GregorianCalendar) mMonth.clone();
    private static final String ACTION_SEC_WIDGET_RESIZE = "com.sec.android.widgetapp.APPWIDGET_RESIZE";
    private static final String ACTION_DATE_FORMAT_CHANGED = "clock.date_format_changed";    
    private static final String ACTION_SEC_CHANGE_SHARE = "com.sec.android.intent.CHANGE_SHARE";
    private static final String ACTION_TIME_SET_CHANGE = "android.intent.action.TIME_SET";
    /**
     * Last target widget id seen by onReceive, kept static so the next broadcast can still read
     * it; it also names the widget<id> preference key from which a broadcast without an id
     * recovers a stored widget id.
     */
    public static int tempTargetWidgetId;
    /**
     * Set when a resize broadcast arrives and cleared in onDeleted and onDisabled; while it is set
     * and app_widget_enabled is false, onReceive restores the stored selected date.
     */
    public static boolean widgetResize = false;
    private static final String ACTION_APPWIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    private static final String ACTION_DATE_CHANGED = "android.intent.action.DATE_CHANGED";
    private static final String ACTION_TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
    /**
     * Set by the system update broadcast, the today button and onEnabled, and cleared by paging
     * and day taps; while set, onReceive loads today instead of a stored or passed date for most
     * actions.
     */
    private static boolean app_widget_enabled = false;
    /**
     * True after a broadcast has reset every widget to today, false after a single-widget rebuild;
     * formatMonthYear skips its first stored-date branch while it is true.
     */
    public static boolean resetAll = false;
    public static boolean isDayClicked = false;
    /**
     * Recomputed by setNextMonth and setPreviousMonth as the length of February in mMonth's year,
     * either 28 or 29.
     */
    private static int dayLimitForFebruary = 28;
    /** One observer for every provider instance, as each broadcast gets a new instance. */
    private static DateFormatObserver mDateFormatObserver;
    /**
     * Saved by onUpdate so the observer can be registered there and unregistered in onDisabled.
     */
    private static ContentResolver mContentResolver;
    public boolean next_month = false, prev_month = false, next_day = false, prev_day = false;
    public boolean current_month = false;
    public boolean day_selected = false,
    /* Update for today button */
    today_selected = false;
    /**
     * Two-digit day-of-month formatter whose output setToday parses to an int, so it must exist
     * before setToday runs; onReceive and magazineWidgetRotation create it first for that reason.
     */
    private SimpleDateFormat df;
    private int mLayout;
    /**
     * Views most recently built by updateViews, kept static so setUpdateNameEventsView can later
     * change the day header text on them.
     */
    public static RemoteViews mRemoteViews;
    /**
     * Selected date of the target widget for the current broadcast, with the month zero-based like
     * Calendar.MONTH. As instance fields they start at 0 on every new provider object and are
     * filled from preferences, intent extras or today.
     */
    private int selected_day;
    private int selected_month;
    private int selected_year;
    private Time mTime;
    /**
     * Set when the tapped day has no events and no tasks, and cleared again as soon as that choice
     * has selected the empty-day layout.
     */
    private boolean mIsDayEventsListVisible = false;

    public MagazineAppWidgetProvider() {
    }

    /**
     * Handles every broadcast sent to this provider, custom and system alike. It resolves the
     * target widget, loads the selected date, applies the action, then rebuilds one widget or all
     * of them. The closing super.onReceive dispatches the standard AppWidgetProvider callbacks
     * such as onUpdate and onEnabled, so they run on this same object after df and mTime are set.
     * The empty-day path and both non-empty day-tap paths handle their own update and return early
     * without reaching super.onReceive.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "OnReceive : Intent Action - intent.getAction()");
        int widgetSpanX = 0;
        int widgetSpanY = 0;
        // mContext must be set before getMessage, which reads resources through it.
        mContext = context;
        mNoEventsTextMessage = getMessage();
        String action = intent.getAction();

        // -1 when the broadcast carries no widget id.
        int targetWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Resize broadcasts name the widget in their own widgetId extra and carry the new span.
        // The span is saved as "x;y", for example "4;2", under widgetSize<id>, where updateViews,
        // setDayViewRemoteService and the day-tap branch read it back.
        if (action.equals(ACTION_SEC_WIDGET_RESIZE)) {
            widgetSpanX = intent.getIntExtra("widgetspanx", 0);
            widgetSpanY = intent.getIntExtra("widgetspany", 0);
            targetWidgetId = intent.getIntExtra("widgetId", -1);
            SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
            String widgetSize = String.format("widgetSize%d", targetWidgetId);
            CalendarUtils.setSharedPreference(pref, widgetSize, widgetSpanX + ";" + widgetSpanY);
            /* Setting flag to identify widget resizing is done */
            widgetResize = true;
        }

        // mTime uses the calendar time zone returned by Utils, while mMonth uses the default
        // Calendar instance; both start at the current moment.
        mTime = new Time(Utils.getTimeZone(context, null));
        mTime.setToNow();
        df = new SimpleDateFormat("dd", Locale.US);
        mMonth = (GregorianCalendar) GregorianCalendar.getInstance();

        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        // Per-widget keys, each ending in the target id. SelectedDay, SelectedMonth and
        // SelectedYear hold the chosen date as strings. day_selected and today_selected are
        // booleans recording whether the user picked a day or today, and isTogglePressed marks day
        // view. With no id the suffix is -1.
        String daySelectedKey = String.format("SelectedDay%d", targetWidgetId);
        String selectedMonthKey = String.format("SelectedMonth%d", targetWidgetId);
        String selectedYearKey = String.format("SelectedYear%d", targetWidgetId);
        String selectedDayKey = String.format("day_selected%d", targetWidgetId);
        String selectedTodayKey = String.format("today_selected%d", targetWidgetId);
        String nextMonthSelection = String.format("next_month%d", targetWidgetId);
        String prevMonthSelection = String.format("prev_month%d", targetWidgetId);
        String currentMonthSelection = String.format("curr_month%d", targetWidgetId);
        String nextDaySelection = String.format("next_day%d", targetWidgetId);
        String prevDaySelection = String.format("prev_day%d", targetWidgetId);
        String isToggleButtonPressed = String.format("isTogglePressed%d", targetWidgetId);
        // Built from the id saved by the previous broadcast, before the next line overwrites
        // tempTargetWidgetId with this broadcast's id.
        String widgetId = String.format("widget%d", tempTargetWidgetId);
        tempTargetWidgetId = targetWidgetId;

        // Date extras come from day taps; each is -1 when absent, and the month is zero-based.
        int day = intent.getIntExtra("SelectedDay", -1);
        int month = intent.getIntExtra("SelectedMonth", -1);
        int year = intent.getIntExtra("SelectedYear", -1);

        day_selected = pref.getBoolean(selectedDayKey, false);
        today_selected = pref.getBoolean(selectedTodayKey, false);

        // A real target id is remembered under the widget<id> key. A broadcast with no id,
        // arriving while app_widget_enabled is false, instead reads a previously stored id back
        // from that key and adopts it as the target.
        if (!action.equalsIgnoreCase(ACTION_APPWIDGET_UPDATE) || !action
                .equalsIgnoreCase(ACTION_TIME_SET_CHANGE)) {
            if (tempTargetWidgetId > 0) {
                CalendarUtils.setSharedPreference(pref, widgetId, "" + tempTargetWidgetId);
            } else if (!app_widget_enabled && tempTargetWidgetId < 0) {
                /* Editmode */
                if (pref.getString(widgetId, null) != null) {
                    tempTargetWidgetId = Integer.parseInt(pref.getString(widgetId, null));
                    targetWidgetId = tempTargetWidgetId;
                } else {
                    tempTargetWidgetId = -1;
                }
            }
        }

        // The system update broadcast switches the widget back to following today.
        if (action.equalsIgnoreCase(ACTION_APPWIDGET_UPDATE)) {
            app_widget_enabled = true;
        }

        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
        // For a known widget on anything but a time-set broadcast, the stored date wins when a
        // resize is pending before any update, when the user already picked a day, or when the
        // intent carries any date extra. The day-tap branch further down applies the extras
        // themselves. Missing preference values leave the fields at 0.
        if (targetWidgetId > 0 && ((widgetResize && !app_widget_enabled) || day_selected || day >= 0
                || month >= 0 || year >= 0) && !action.equalsIgnoreCase(ACTION_TIME_SET_CHANGE)) {

            if (pref.getString(daySelectedKey, null) != null) {
                selected_day = Integer.parseInt(pref.getString(daySelectedKey, null));
            }
            if (pref.getString(selectedMonthKey, null) != null) {
                selected_month = Integer.parseInt(pref.getString(selectedMonthKey, null));
            }
            if (pref.getString(selectedYearKey, null) != null) {
                selected_year = Integer.parseInt(pref.getString(selectedYearKey, null));
            }
        } else if (!action.equalsIgnoreCase(ACTION_SEC_CHANGE_SHARE) && app_widget_enabled
                || day < 0 && month < 0 && year < 0 || action
                .equalsIgnoreCase(ACTION_TIME_SET_CHANGE)) {
            setToday();
        } else {
            selected_day = intent.getIntExtra("SelectedDay", -1);
            selected_month = intent.getIntExtra("SelectedMonth", -1);
            selected_year = intent.getIntExtra("SelectedYear", -1);
        }

        // Aligns mMonth with the resolved date before any paging helper reads its month or its day
        // count.
        mMonth.set(selected_year, selected_month, selected_day);

        // The toggle flips isTogglePressed between month view and day view. The local spans become
        // 2x2 and reach updateViews as the previous spans, which setDayViewRemoteService compares
        // against the stored size.
        if (action.equals(ACTION_SEC_TOGGLE_UPDATE)) {
            widgetSpanX = 2;
            widgetSpanY = 2;
            if (pref.getBoolean(isToggleButtonPressed, false)) {
                CalendarUtils.setSharedPreference(pref, isToggleButtonPressed, false);
            } else {
                CalendarUtils.setSharedPreference(pref, isToggleButtonPressed, true);
            }
        }

        // In day view the next button moves forward one day, in month view one month. Either way
        // it sets day_selected so later reads use the stored date, clears app_widget_enabled,
        // persists the new date for the next broadcast's new object, and asks the grid and the
        // matching list to reload.
        if (action.equals(ACTION_SEC_NEXT_MONTH_UPDATE)) {
            CalendarUtils.setSharedPreference(pref, selectedDayKey, true);
            app_widget_enabled = false;
            if (pref.getBoolean(isToggleButtonPressed, false)) {
                setNextDay();
                CalendarUtils.setSharedPreference(pref, nextDaySelection, true);
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list);
            } else {
                setNextMonth();
                CalendarUtils.setSharedPreference(pref, nextMonthSelection, true);
                // The button intents built by registerOnClickPendingIntentListener carry only the
                // widget id, so this override applies only when a sender adds a SelectedDay extra.
                int select_day = intent.getIntExtra("SelectedDay", -1);
                if (select_day != -1) {
                    selected_day = select_day;
                }
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list_2x4);
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list_4x2);
            }

            CalendarUtils.setSharedPreference(pref, daySelectedKey, "" + selected_day);
            CalendarUtils.setSharedPreference(pref, selectedMonthKey, "" + selected_month);
            CalendarUtils.setSharedPreference(pref, selectedYearKey, "" + selected_year);
            mMonth.set(selected_year, selected_month, selected_day);
            widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.calendar_item);
        } else if (action.equals(ACTION_SEC_PREV_MONTH_UPDATE)) {
            CalendarUtils.setSharedPreference(pref, selectedDayKey, true);
            app_widget_enabled = false;
            if (pref.getBoolean(isToggleButtonPressed, false)) {
                setPrevDay();
                CalendarUtils.setSharedPreference(pref, prevDaySelection, true);
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list);
            } else {
                setPreviousMonth();
                CalendarUtils.setSharedPreference(pref, prevMonthSelection, true);
                int select_day = intent.getIntExtra("SelectedDay", -1);
                if (select_day != -1) {
                    selected_day = select_day;
                }
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list_2x4);
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list_4x2);
            }

            CalendarUtils.setSharedPreference(pref, daySelectedKey, "" + selected_day);
            CalendarUtils.setSharedPreference(pref, selectedMonthKey, "" + selected_month);
            CalendarUtils.setSharedPreference(pref, selectedYearKey, "" + selected_year);
            mMonth.set(selected_year, selected_month, selected_day);
            widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.calendar_item);
        } else if (action.equals(ACTION_SEC_TODAY_UPDATE)) {
            app_widget_enabled = true;
            if (!isCurrentDate()) {
                setToday();
                CalendarUtils.setSharedPreference(pref, currentMonthSelection, true);
                CalendarUtils.setSharedPreference(pref, selectedDayKey, false);
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.calendar_item);
            }
        } else if (action.equals(ACTION_SEC_NEW_EVENT)) {
            // Opens the event editor with a start time prefilled by getLaunchFillInIntent; the
            // intent carries FLAG_ACTIVITY_NEW_TASK, which is required when an activity is started
            // from a receiver context.
            context.startActivity(getLaunchFillInIntent(context, mTime));
        } else if (action.equals(ACTION_SEC_CALENDAR_ITEM_UPDATE)) {
            app_widget_enabled = false;
            isDayClicked = true;
            CalendarUtils.setSharedPreference(pref, selectedDayKey, true);
            int select_day = intent.getIntExtra("SelectedDay", -1);
            int select_month = intent.getIntExtra("SelectedMonth", -1);
            int select_year = intent.getIntExtra("SelectedYear", -1);
            // Records whether the tapped day number equals today's day number, which is read from
            // mSelectedDate through df.
            if (select_day == Integer.parseInt(df.format(mSelectedDate.getTime()))) {
                CalendarUtils.setSharedPreference(pref, selectedTodayKey, true);
            } else {
                CalendarUtils.setSharedPreference(pref, selectedTodayKey, false);
            }
            // When the tapped month differs from the month already selected and a date is held,
            // the held date is kept and stored again; otherwise the tapped date becomes the
            // selection. Example: holding 10 February (selected_month 1), a tap that reports month
            // 2 keeps 10 February.
            if (select_month != selected_month && (selected_day >= 1 || selected_month >= 1
                    || selected_year >= 1)) {
                CalendarUtils.setSharedPreference(pref, daySelectedKey, "" + selected_day);
                CalendarUtils.setSharedPreference(pref, selectedMonthKey, "" + selected_month);
                CalendarUtils.setSharedPreference(pref, selectedYearKey, "" + selected_year);
                mMonth.set(selected_year, selected_month, selected_day);
            } else {
                CalendarUtils.setSharedPreference(pref, daySelectedKey, "" + select_day);
                CalendarUtils.setSharedPreference(pref, selectedMonthKey, "" + select_month);
                CalendarUtils.setSharedPreference(pref, selectedYearKey, "" + select_year);
                mMonth.set(select_year, select_month, select_day);
            }
            int spanX = 0;
            int spanY = 0;
            // Reloaded so that the widgetSize<id> read sees the values this broadcast has just
            // written.
            pref = CalendarUtils.getSharedPreferences(context, prefsName);
            String widgetSize = String.format("widgetSize%d", targetWidgetId);
            if (pref.getString(widgetSize, null) != null) {
                String[] resizeValues = pref.getString(widgetSize, null).split(";");
                spanX = Integer.parseInt(resizeValues[0]);
                spanY = Integer.parseInt(resizeValues[1]);
            }
            // getSelectedMillis reads the date just stored, because day_selected was set true
            // above. The reply has the form "events;tasks", for example "2;0".
            String[] taskEvents = getDayEventCount(mContext, mTime, targetWidgetId).split(";");
            android.util.Log.e("uNo of events", "posiotp" + taskEvents[0] + taskEvents[1]);
            // Only a day with zero events and zero tasks takes the empty-day layout.
            if (taskEvents[0] != null && Integer.parseInt(taskEvents[0]) == 0
                    && taskEvents[1] != null && Integer.parseInt(taskEvents[1]) == 0) {
                mIsDayEventsListVisible = true;
            }

            if (mIsDayEventsListVisible) {
                /* For empty day selected layout */
                mIsDayEventsListVisible = false;
                android.util.Log.e("updating calendar item", "updating calendar item");
                widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.calendar_item);
                // Landscape uses the wide layout only when the widget spans more than two cells in
                // at least one direction, so a 2x2 widget keeps the portrait layout.
                if (context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE
                        && (spanX > 2 || spanY > 2)) {
                    mLayout = R.layout.appwidget_magazine_land;
                } else {
                    mLayout = R.layout.appwidget_magazine;
                }
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), mLayout);
                // The span picks which day panel shows. 2x2 hides both day panels and shows
                // new_event, 4x2 shows the 4x2 panel, and any other size shows the 2x4 panel.
                if (spanX == 2 && spanY == 2) {
                    remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                    remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
                } else if (spanX == 4 && spanY == 2) {
                    remoteViews.setViewVisibility(R.id.new_event, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.dayView_4x2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                    remoteViews.setViewVisibility(R.id.new_event_4x2, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.new_event, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.dayView_2x4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
                }

                remoteViews.setTextViewText(R.id.no_event_thanks_message_2x2, mNoEventsTextMessage);
                remoteViews.setTextViewText(R.id.no_event_thanks_message_2x4, mNoEventsTextMessage);
                remoteViews.setTextViewText(R.id.no_event_thanks_message_4x2, mNoEventsTextMessage);
                remoteViews.setViewVisibility(R.id.magazine_no_events_2x2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.magazine_no_events_2x4, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.magazine_no_events_4x2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.num_events, View.GONE);
                remoteViews.setViewVisibility(R.id.num_events_2x4, View.GONE);
                remoteViews.setViewVisibility(R.id.num_events_4x2, View.GONE);
                remoteViews.setViewVisibility(R.id.day_events_list_layout_2x4, View.GONE);
                remoteViews.setViewVisibility(R.id.day_events_list_layout_4x2, View.GONE);
                // A partial update merges these visibility changes into the views already on
                // screen, keeping their adapters and click intents; returning here skips the
                // rebuild further down.
                widgetMgr.partiallyUpdateAppWidget(targetWidgetId, remoteViews);
                return;
            } else {
                /* For non empty list day selected layout */
                if (isSameDayTapped(pref, select_day, select_month, select_year,
                        targetWidgetId)) {
                    if (context.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE
                            && (spanX > 2 || spanY > 2)) {
                        mLayout = R.layout.appwidget_magazine_land;
                    } else {
                        mLayout = R.layout.appwidget_magazine;
                    }
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), mLayout);
                    if (spanX == 2 && spanY == 2) {
                        remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                        remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
                    } else if (spanX == 4 && spanY == 2) {
                        remoteViews.setViewVisibility(R.id.new_event, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                        remoteViews.setViewVisibility(R.id.new_event_4x2, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
                    }
                    remoteViews.setViewVisibility(R.id.magazine_no_events_2x2, View.GONE);
                    remoteViews.setViewVisibility(R.id.magazine_no_events_2x4, View.GONE);
                    remoteViews.setViewVisibility(R.id.magazine_no_events_4x2, View.GONE);
                    remoteViews.setViewVisibility(R.id.num_events, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.num_events_2x4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.num_events_4x2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.day_events_list_layout_2x4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.day_events_list_layout_4x2, View.VISIBLE);

                    // For a repeated day the grid and both size-specific lists reload, and then
                    // the visibility changes are merged in.
                    widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.calendar_item);
                    widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId,
                            R.id.day_events_list_2x4);
                    widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId,
                            R.id.day_events_list_4x2);
                    widgetMgr.partiallyUpdateAppWidget(targetWidgetId, remoteViews);
                    return;
                } else {
                    if (context.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE
                            && (spanX > 2 || spanY > 2)) {
                        mLayout = R.layout.appwidget_magazine_land;
                    } else {
                        mLayout = R.layout.appwidget_magazine;
                    }
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), mLayout);
                    if (spanX == 2 && spanY == 2) {
                        remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                        remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
                    } else if (spanX == 4 && spanY == 2) {
                        remoteViews.setViewVisibility(R.id.new_event, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                        remoteViews.setViewVisibility(R.id.new_event_4x2, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_2x4, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                        remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
                    }
                    remoteViews.setViewVisibility(R.id.num_events, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.num_events_2x4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.num_events_4x2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.day_events_list_layout_2x4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.day_events_list_layout_4x2, View.VISIBLE);

                    // A different day replaces the widget's views with this layout and then asks
                    // the grid and all three day lists to reload for the new date.
                    widgetMgr.updateAppWidget(targetWidgetId, remoteViews);
                    widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.calendar_item);
                    widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list);
                    widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId,
                            R.id.day_events_list_2x4);
                    widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId,
                            R.id.day_events_list_4x2);
                }
            }
        } else if (action.equals(ACTION_SEC_LIST_ITEM_CLICK)) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.containsKey("TaskChecked")) {
                    Uri uri = ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI,
                            b.getLong("id"));
                    ContentValues values = new ContentValues(1);
                    // The stored flag is the inverse of isChecked: true writes complete=0 and
                    // false writes complete=1. In both cases date_completed gets the current time
                    // in milliseconds.
                    values.put("complete", b.getBoolean("isChecked") ? 0 : 1);
                    values.put("date_completed", new Date().getTime());

                    context.getContentResolver().update(uri, values, null, null);
                } else if (b.containsKey("TaskItemClick")) {
                    context.startActivity(getTaskItemFillInIntent(b));
                } else if (b.containsKey("EventItemClick")) {
                    context.startActivity(getEventItemFillInIntent(b));
                } else if (b.containsKey("no_events")) {
                    context.startActivity(getLaunchFillInIntent(context, mTime));
                }
            }
            widgetMgr.notifyAppWidgetViewDataChanged(targetWidgetId, R.id.day_events_list_4x2);
        }

        // Share changes, date format changes and provider changes rebuild every placed widget of
        // this provider, not only the target widget.
        boolean isProviderChanged = action.equalsIgnoreCase(Intent.ACTION_PROVIDER_CHANGED);
        ComponentName cn = new ComponentName(context.getPackageName(), MagazineAppWidgetProvider
                .class.getName());
        int[] widgetIds = widgetMgr.getAppWidgetIds(cn);
        if (action.equalsIgnoreCase(ACTION_SEC_CHANGE_SHARE)
                || action.equalsIgnoreCase(ACTION_DATE_FORMAT_CHANGED) || isProviderChanged) {
            for (int i = 0; i < widgetIds.length; i++) {
                int widgetIdSingle = widgetIds[i];
                widgetMgr.updateAppWidget(widgetIdSingle, updateViews(context, widgetMgr,
                        widgetIdSingle, widgetSpanX, widgetSpanY, action));
                // A provider change reloads the three day lists but not the grid; the other two
                // actions reload the grid.
                if (!isProviderChanged) {
                    widgetMgr.notifyAppWidgetViewDataChanged(widgetIdSingle, R.id.calendar_item);
                }
                if (isProviderChanged) {
                    CalendarUtils.mFirstTZRequest = true;
                    widgetMgr.notifyAppWidgetViewDataChanged(widgetIdSingle, R.id.day_events_list);
                    widgetMgr.notifyAppWidgetViewDataChanged(widgetIdSingle,
                            R.id.day_events_list_2x4);
                    widgetMgr.notifyAppWidgetViewDataChanged(widgetIdSingle,
                            R.id.day_events_list_4x2);
                }

                // The outer key variables are reused for each widget in turn, so the log below
                // shows the keys of the last widget.
                selectedDayKey = String.format("day_selected%d", widgetIds[i]);
                daySelectedKey = String.format("SelectedDay%d", widgetIds[i]);
                selectedMonthKey = String.format("SelectedMonth%d", widgetIds[i]);
                selectedYearKey = String.format("SelectedYear%d", widgetIds[i]);

                if (pref.getString(daySelectedKey, null) != null) {
                    selected_day = Integer.parseInt(pref.getString(daySelectedKey, null));
                }
                if (pref.getString(selectedMonthKey, null) != null) {
                    selected_month = Integer.parseInt(pref.getString(selectedMonthKey, null));
                }
                if (pref.getString(selectedYearKey, null) != null) {
                    selected_year = Integer.parseInt(pref.getString(selectedYearKey, null));
                }
                // Each widget's stored date is written back unchanged with day_selected set true,
                // so later reads keep using it instead of today.
                CalendarUtils.setSharedPreference(pref, selectedDayKey, true);
                CalendarUtils.setSharedPreference(pref, daySelectedKey, "" + selected_day);
                CalendarUtils.setSharedPreference(pref, selectedMonthKey, "" + selected_month);
                CalendarUtils.setSharedPreference(pref, selectedYearKey, "" + selected_year);
            }
            Log.d(TAG, "selectedDayKey = " + selectedDayKey + " daySelectedKey" +
                    "" + daySelectedKey + " selectedMonthKey" + selectedMonthKey +
                    " selectedYearKey =" + selectedYearKey);
            Log.d(TAG, "selected_day - " + selected_day + " selected_month - "
                    + selected_month + "selected_year - " + selected_year);
        } else {
            // User actions on one widget rebuild only that widget. The other cases reset every
            // widget to today through setTodayPref before rebuilding it: time, time-zone, date and
            // update broadcasts, the Utils update action, and broadcasts without a positive target
            // id.
            if (targetWidgetId > 0 && !action.equalsIgnoreCase(ACTION_TIME_SET_CHANGE) && !action
                    .equalsIgnoreCase(ACTION_TIMEZONE_CHANGED) && !action
                    .equalsIgnoreCase(ACTION_APPWIDGET_UPDATE) &&
                    !action.equalsIgnoreCase(ACTION_DATE_CHANGED)
                    && !Utils.getWidgetUpdateAction(context).equals(action)) {
                widgetMgr.updateAppWidget(targetWidgetId, updateViews(context, widgetMgr,
                        targetWidgetId, widgetSpanX, widgetSpanY, action));
                // With resetAll false, formatMonthYear may use the stored month again.
                resetAll = false;
            } else {
                for (int i = 0; i < widgetIds.length; i++) {
                    int widgetIdSingle = widgetIds[i];
                    setTodayPref(context, widgetIdSingle);
                    widgetMgr.updateAppWidget(widgetIdSingle, updateViews(context,
                            widgetMgr, widgetIdSingle, widgetSpanX, widgetSpanY, action));
                    widgetMgr.notifyAppWidgetViewDataChanged(widgetIdSingle, R.id.calendar_item);
                    resetAll = true;
                }
            }
        }
        // Forwards the broadcast to AppWidgetProvider, so onUpdate, onEnabled, onDeleted and
        // onDisabled still fire for the standard actions.
        super.onReceive(context, intent);
    }

    /**
     * Points one widget back at today. Today's date is stored, curr_month is set and day_selected
     * is cleared, so getSelectedMillis and formatMonthYear fall back to today for this widget.
     */
    private void setTodayPref(Context context, int widgetId) {
        setToday();
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        String daySelectedKey = String.format("SelectedDay%d", widgetId);
        String selectedMonthKey = String.format("SelectedMonth%d", widgetId);
        String selectedYearKey = String.format("SelectedYear%d", widgetId);
        String selectedDayKey = String.format("day_selected%d", widgetId);
        String currentMonthSelection = String.format("curr_month%d", widgetId);

        CalendarUtils.setSharedPreference(pref, daySelectedKey, "" + selected_day);
        CalendarUtils.setSharedPreference(pref, selectedMonthKey, "" + selected_month);
        CalendarUtils.setSharedPreference(pref, selectedYearKey, "" + selected_year);
        CalendarUtils.setSharedPreference(pref, currentMonthSelection, true);
        CalendarUtils.setSharedPreference(pref, selectedDayKey, false);
    }

    /**
     * Builds the activity intent for a tap on an event row from the fill-in extras id, start and
     * end, which are the same keys getLaunchEventFillInIntent writes. It names an explicit
     * activity class in the com.android.calendar package, uses the event's content URI as data,
     * and adds VIEW=MONTH.
     */
    private Intent getEventItemFillInIntent(Bundle bundle) {
        Intent fillInIntent = new Intent();
        fillInIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required because onReceive starts this activity from a receiver context;
        // CLEAR_TOP removes any activities above an existing instance of the target.
        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fillInIntent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, bundle.getLong("id"));
        fillInIntent.setData(eventUri);
        fillInIntent.putExtra("beginTime", bundle.getLong("start"));
        fillInIntent.putExtra("endTime", bundle.getLong("end"));
        fillInIntent.putExtra("VIEW", "MONTH");
        return fillInIntent;
    }

    /**
     * Task counterpart of getEventItemFillInIntent. The data is Utils.SYNCHED_TASKS_CONTENT_URI
     * plus the id, and only a start time is passed, matching the keys getLaunchTaskFillInIntent
     * writes.
     */
    private Intent getTaskItemFillInIntent(Bundle bundle) {
        Intent fillInIntent = new Intent();
        fillInIntent.setAction(Intent.ACTION_VIEW);
        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fillInIntent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        Uri eventUri = ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI, bundle.getLong
                ("id"));
        fillInIntent.setData(eventUri);
        fillInIntent.putExtra("beginTime", bundle.getLong("start"));
        fillInIntent.putExtra("VIEW", "MONTH");

        return fillInIntent;
    }

    /**
     * Builds the new-event editor intent for the date held in selected_day, selected_month and
     * selected_year. If that date is today, the event starts at the next whole hour; otherwise it
     * starts at 08:00 on that day, and its end is one hour after the start. Example: at 14:25
     * today the event runs 15:00 to 16:00; at 23:40 the hour becomes 24 and normalize rolls it to
     * 00:00 the next day.
     */
    Intent getLaunchFillInIntent(Context context, Time time) {
        Time tempTime = new Time();
        tempTime.monthDay = selected_day;
        tempTime.month = selected_month;
        tempTime.year = selected_year;

        Time EventStartTime = new Time();
        if (Utils.isToday(tempTime)) {
            EventStartTime.setToNow();
            EventStartTime.hour = EventStartTime.hour + 1;
        } else {
            EventStartTime.set(tempTime);
            EventStartTime.hour = 8;
        }
        EventStartTime.minute = 0;
        EventStartTime.second = 0;
        EventStartTime.timezone = Utils.getTimeZone(context, null);
        // normalize(true) resolves overflowing fields such as hour 24 and ignores the isDst field
        // when converting to milliseconds.
        long startMillis = EventStartTime.normalize(true);
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setClassName("com.android.calendar", "com.android.calendar" + "" +
                ".EditEventActivity");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("beginTime", startMillis);
        launchIntent.putExtra("endTime", startMillis + DateUtils.HOUR_IN_MILLIS);
        return launchIntent;
    }

    /**
     * Runs when the first widget of this provider is placed. It selects today, makes the widget
     * follow today, and forgets any remembered target id.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        setToday();
        app_widget_enabled = true;
        tempTargetWidgetId = -1;
    }

    /**
     * Runs when the last widget of this provider is removed. It clears the widget<id> entry for
     * the last target id, resets mMonth to the today snapshot, unregisters the date-format
     * observer and clears the resize flag.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        String widgetId = String.format("widget%d", tempTargetWidgetId);
        CalendarUtils.setSharedPreference(pref, widgetId, null);
        mMonth = (Calendar) mSelectedDate.clone();
        unRegisterDateFormatObserver();
        widgetResize = false;
    }

    /**
     * Saves the resolver and registers the shared date-format observer; the static null check in
     * registerDateFormatObserver stops repeated updates from adding a second observer.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        mContentResolver = context.getContentResolver();
        registerDateFormatObserver();
    }

    /**
     * Formats both dates as yyyy-MM-dd, so only year, month and day are compared and the time of
     * day never matters.
     */
    private boolean isCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(mMonth.getTime()).equals(sdf.format(mSelectedDate.getTime()));
    }

    /**
     * Captures the current moment as today in mSelectedDate, moves mMonth there, and fills the
     * selected-date fields from it. It needs df, which onReceive and magazineWidgetRotation create
     * first.
     */
    private void setToday() {
        mSelectedDate = Calendar.getInstance();
        mMonth = (Calendar) mSelectedDate.clone();
        selected_day = Integer.parseInt(df.format(mSelectedDate.getTime()));
        selected_month = mSelectedDate.get(Calendar.MONTH);
        selected_year = mSelectedDate.get(Calendar.YEAR);
    }

    /**
     * Returns the number of days in the month before mMonth, with January wrapping to December of
     * the previous year. The clone keeps mMonth's day of month, which is 1 when setPrevDay calls
     * this, so from 1 March 2023 it moves to 1 February and returns 28.
     */
    private int getPreviousMonthMaxDay() {
        GregorianCalendar preMonth = (GregorianCalendar) mMonth.clone();
        if (mMonth.get(Calendar.MONTH) == mMonth.getActualMinimum(Calendar.MONTH)) {
            preMonth.set((mMonth.get(Calendar.YEAR) - 1),
                    mMonth.getActualMaximum(Calendar
                            .MONTH),
                    1);
        } else {
            preMonth.set(Calendar.MONTH, mMonth.get(Calendar.MONTH) - 1);
        }
        return preMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Moves selected_day forward by one day. On the last day of mMonth's month the day becomes 1
     * and setNextMonth moves on, so 31 January becomes 1 February and 31 December becomes 1
     * January of the next year.
     */
    private void setNextDay() {
        if (selected_day == mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            selected_day = mMonth.getActualMinimum(Calendar.DAY_OF_MONTH);
            setNextMonth();
        } else {
            selected_day = selected_day + 1;
            mMonth.set(mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH), selected_day);
        }
    }

    /**
     * Moves selected_day back by one day. On day 1 it takes the previous month's length and lets
     * setPreviousMonth move there, so 1 March 2023 becomes 28 February and 1 January becomes 31
     * December of the previous year.
     */
    private void setPrevDay() {
        if (selected_day == mMonth.getActualMinimum(Calendar.DAY_OF_MONTH)) {
            selected_day = getPreviousMonthMaxDay();
            setPreviousMonth();
        } else {
            selected_day = selected_day - 1;
            mMonth.set(mMonth.get(Calendar.YEAR), mMonth.get(Calendar.MONTH), selected_day);
        }
    }

    /**
     * Moves to the same day in the next month. A selection on a month's last day lands on the last
     * day of the next month: 31 January 2023 gives 28 February and 30 April gives 31 May.
     * Otherwise only February clamps, so 30 January 2023 gives 28 February; December moves to
     * January of the next year.
     */
    private void setNextMonth() {
        if (mMonth.get(Calendar.MONTH) == mMonth.getActualMaximum(Calendar.MONTH)) {
            selected_year = mMonth.get(Calendar.YEAR) + 1;
            selected_month = mMonth.getActualMinimum(Calendar.MONTH);
            if (selected_day == mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                mMonth.add(Calendar.YEAR, 1);
                selected_day = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            mMonth.set(selected_year, selected_month, selected_day);
        } else {
            selected_month = mMonth.get(Calendar.MONTH) + 1;
            // February's length is taken from mMonth's year, which is also the target year here
            // because December is handled in the branch above.
            dayLimitForFebruary = new GregorianCalendar(mMonth.get(Calendar.YEAR), Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            if (selected_day == mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                mMonth.add(Calendar.MONTH, 1);
                selected_day = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            } else if (selected_month == Calendar.FEBRUARY && selected_day > dayLimitForFebruary) {
                selected_day = dayLimitForFebruary;
            }
            mMonth.set(mMonth.get(Calendar.YEAR), selected_month, selected_day);
        }
    }

    /**
     * Moves to the same day in the previous month, following the same last-day rule. 31 March 2023
     * gives 28 February, 30 April gives 31 March, 30 March 2023 is clamped to 28 February, and 31
     * January gives 31 December of the previous year.
     */
    private void setPreviousMonth() {
        if (mMonth.get(Calendar.MONTH) == mMonth.getActualMinimum(Calendar.MONTH)) {
            selected_year = mMonth.get(Calendar.YEAR) - 1;
            selected_month = mMonth.getActualMaximum(Calendar.MONTH);
            if (selected_day == mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                mMonth.add(Calendar.YEAR, -1);
                selected_day = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            mMonth.set(selected_year, mMonth.getActualMaximum(Calendar.MONTH), selected_day);
        } else {
            selected_month = mMonth.get(Calendar.MONTH) - 1;
            dayLimitForFebruary = new GregorianCalendar(mMonth.get(Calendar.YEAR), Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
            if (selected_day == mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                mMonth.add(Calendar.MONTH, -1);
                selected_day = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            } else if (selected_month == Calendar.FEBRUARY && selected_day > dayLimitForFebruary) {
                selected_day = dayLimitForFebruary;
            }

            mMonth.set(mMonth.get(Calendar.YEAR), selected_month, selected_day);
        }
    }

    /**
     * Builds the month title. The month and year come from the widget's stored selection when the
     * user picked a day and no reset or Utils update action is under way; else from any non-zero
     * stored month and year outside that update action; else from mMonth. Example: month 2 and
     * year 2024 with date format dd-MM-yyyy give "Mar 2024" in an English locale, while yyyy-MM-dd
     * gives "2024 Mar".
     */
    private String formatMonthYear(Context context, int appWidgetId, String action) {
        String s;
        int month = 0;
        int year = 0;

        if (context == null) {
            return "";
        }

        // When the action equals the update action from Utils, stored selections are ignored and
        // mMonth decides the title.
        Boolean isAutoUpdate = Utils.getWidgetUpdateAction(context).equals(action);
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        if (pref == null) {
            return "";
        }
        String daySelectedKey = String.format("day_selected%d", appWidgetId);
        String selectedMonthKey = String.format("SelectedMonth%d", appWidgetId);
        String selectedYearKey = String.format("SelectedYear%d", appWidgetId);
        Boolean isDaySelected = pref.getBoolean(daySelectedKey, false);
        if (appWidgetId > 0 && !isAutoUpdate && pref.getString(selectedMonthKey, null)
                != null && !resetAll &&
                pref.getString(selectedYearKey, null) != null && isDaySelected) {
            if (pref.getString(selectedMonthKey, null) != null) {
                month = Integer.parseInt(pref.getString(selectedMonthKey, null));
            }
            if (pref.getString(selectedYearKey, null) != null) {
                year = Integer.parseInt(pref.getString(selectedYearKey, null));
            }
        } else if (appWidgetId > 0 && !isAutoUpdate && pref.getString(selectedMonthKey,
                null) != null
                && pref.getString(selectedYearKey, null) != null &&
                Integer.parseInt(pref.getString(selectedMonthKey, null)) != 0 && Integer.parseInt(
                pref.getString(selectedYearKey, null)) != 0) {
            month = Integer.parseInt(pref.getString(selectedMonthKey, null));
            year = Integer.parseInt(pref.getString(selectedYearKey, null));
        } else {
            Log.d(TAG, "formatMonthYear: selected_day - " + selected_day + " selected_month - "
                    + selected_month + "selected_year - " + selected_year);
            // All three fields at 0 means this object has not resolved a date yet, so today is
            // loaded first.
            if (selected_day == 0 && selected_month == 0 && selected_year == 0) {
                setToday();
            }
            month = mMonth.get(Calendar.MONTH);
            year = mMonth.get(Calendar.YEAR);
        }
        String month_string = DateUtils.getMonthString(month, DateUtils.LENGTH_MEDIUM);
        String dateFormat = Settings.System.getString(context.getContentResolver(), Settings
                .System.DATE_FORMAT);
        // A missing system date format is treated as dd-MM-yyyy, which puts the month name first.
        if (dateFormat == null) {
            dateFormat = "dd-MM-yyyy";
        }

        // For Chinese and Korean, the year is written with the localized year_format pattern,
        // applied to 1 February of that year. MM-dd-yyyy and dd-MM-yyyy put the month first, and
        // any other format puts the year first.
        if (Utils.isChinese() || Utils.isKorean()) {
            Time myTime = new Time();
            String yearFormat = context.getString(R.string.year_format);
            myTime.set(1, 1, year);
            String year_string = new SimpleDateFormat(yearFormat).format(new Date(myTime.toMillis(false)));
            if (dateFormat.equals("MM-dd-yyyy") || dateFormat.equals("dd-MM-yyyy")) {
                s = month_string + " " + year_string;
            } else {
                s = year_string + " " + month_string;
            }
        } else {
            if (dateFormat.equals("MM-dd-yyyy") || dateFormat.equals("dd-MM-yyyy")) {
                s = month_string + " " + String.format("%d", year);
            } else {
                s = String.format("%d", year) + " " + month_string;
            }
        }
        return s;
    }

    /**
     * Makes a view broadcast the given action back to this provider for one widget. The widget id
     * is the request code and each button has its own action, so every button of every widget
     * keeps its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. Until mContext is
     * set, the views are returned unchanged.
     */
    private static RemoteViews registerOnClickPendingIntentListener(RemoteViews remoteViews,
                                                                    String intentAction, int id,
                                                                    int appWidgetId) {
        if (mContext != null) {
            Intent intent = new Intent(mContext, MagazineAppWidgetProvider.class);
            intent.setAction(intentAction);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(id, pendingIntent);
        }
        return remoteViews;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Runs for removed widgets. It clears the widget<id> entry for the last remembered target id,
     * resets mMonth to the today snapshot and clears the resize flag.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        String widgetId = String.format("widget%d", tempTargetWidgetId);
        CalendarUtils.setSharedPreference(pref, widgetId, null);
        mMonth = (Calendar) mSelectedDate.clone();
        widgetResize = false;
    }

    /**
     * Builds the full view tree for one widget. It picks the layout, wires the buttons, writes the
     * weekday headers and sets visibility by size. It then binds either the day-view list, or the
     * month grid together with both size-specific day lists.
     */
    private RemoteViews updateViews(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId, int spanX, int spanY, String action) {
        String isToggleButtonPressed = String.format("isTogglePressed%d", appWidgetId);
        int prevSpanX = spanX;
        int prevSpanY = spanY;
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        String widgetSize = String.format("widgetSize%d", appWidgetId);
        // A stored widgetSize<id> span overrides the span arguments, which were kept above as
        // prevSpanX and prevSpanY for setDayViewRemoteService.
        if (pref.getString(widgetSize, null) != null) {
            String[] resizeValues = pref.getString(widgetSize, null).split(";");
            spanX = Integer.parseInt(resizeValues[0]);
            spanY = Integer.parseInt(resizeValues[1]);
        }

        if (context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE
                && (spanX > 2 || spanY > 2)) {
            mLayout = R.layout.appwidget_magazine_land;
        } else {
            mLayout = R.layout.appwidget_magazine;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), mLayout);

        // setViewPadding takes pixels; in landscape the week and month row is indented by 9.
        if (context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE) {
            remoteViews.setViewPadding(R.id.week_month_layout, 9, 0, 0, 0);
        } else if (context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_PORTRAIT) {
            remoteViews.setViewPadding(R.id.week_month_layout, 0, 0, 0, 0);
        }

        // Saved statically before the adapters are bound, so setUpdateNameEventsView edits this
        // tree.
        mRemoteViews = remoteViews;

        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_NEXT_MONTH_UPDATE, R.id
                .next_btn, appWidgetId);
        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_PREV_MONTH_UPDATE, R.id
                .prev_btn, appWidgetId);
        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_TOGGLE_UPDATE, R.id
                .month_day_toggle_btn, appWidgetId);
        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_NEW_EVENT, R.id.new_event,
                appWidgetId);
        // Both new-event buttons and every empty-day message area send ACTION_SEC_NEW_EVENT, so a
        // tap on an empty day opens the editor.
        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_NEW_EVENT, R.id
                .new_event_4x2, appWidgetId);
        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_NEW_EVENT, R.id
                .magazine_no_events_2x2, appWidgetId);
        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_NEW_EVENT, R.id
                .magazine_no_events_2x4, appWidgetId);
        registerOnClickPendingIntentListener(remoteViews, ACTION_SEC_NEW_EVENT, R.id
                .magazine_no_events_4x2, appWidgetId);

        Time time = new Time(Utils.getTimeZone(context, null));
        time.setToNow();
        // diff shifts the weekday labels by the first day of the week reported by Utils;
        // setWeekDay shows how.
        int startDay = Utils.getFirstDayOfWeek(context);
        int diff = startDay - 1;
        setWeekDay(remoteViews, diff);

        remoteViews.setViewVisibility(R.id.month_view, View.VISIBLE);

        // Toggling between day and month is offered only when both spans are under 4. At 4 or more
        // in either direction the toggle is hidden and isTogglePressed is reset to false, so such
        // a widget shows the month grid.
        if (spanX > 0 && spanY > 0) {
            if (spanX < 4 && spanY < 4) {
                if (spanX == 2 && spanY == 2) {
                    remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                    remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                    remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.month_day_toggle_btn, View.VISIBLE);
                    remoteViews.setInt(R.id.month_day_toggle_btn, "setBackgroundResource",
                            R.drawable.calendar_view_selector);
                }
            } else {
                remoteViews.setViewVisibility(R.id.month_day_toggle_btn, View.INVISIBLE);
                CalendarUtils.setSharedPreference(pref, isToggleButtonPressed, false);
            }
        }

        // Same three-way size rule as the day-tap branch in onReceive. A 0x0 span, which occurs
        // when no size was ever stored and none was passed, falls into the 2x4 case.
        if (spanX == 2 && spanY == 2) {
            remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
            remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
            remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
            remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
        } else if ((spanX == 4) && (spanY == 2)) {
            remoteViews.setViewVisibility(R.id.new_event, View.GONE);
            remoteViews.setViewVisibility(R.id.dayView_4x2, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
            remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.dayView_2x4, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
            remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
        }

        // Day view hides the grid and shows a single list, fed by MagazineDayViewService, for the
        // selected day, titled by getDayTitle.
        if (pref.getBoolean(isToggleButtonPressed, false) && spanX < 4 && spanY < 4) {
            remoteViews.setViewVisibility(R.id.month_view, View.GONE);
            remoteViews.setViewVisibility(R.id.dayView, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.month_day_toggle_btn, View.VISIBLE);
            remoteViews.setInt(R.id.month_day_toggle_btn, "setBackgroundResource", R.drawable
                    .day_view_selector);
            remoteViews.setContentDescription(R.id.month_day_toggle_btn,
                    context.getResources().getString(R.string.SS_MONTH_VIEW_TTS));

            String dateFormat = Settings.System.getString(context.getContentResolver(), Settings
                    .System.DATE_FORMAT);
            if (dateFormat == null) {
                dateFormat = "dd-MM-yyyy";
            }
            // The title is left as the layout provides it for provider-changed and EDITMODE
            // broadcasts and when action is null, as it is from magazineWidgetRotation.
            if (action != null && !action.equalsIgnoreCase(Intent.ACTION_PROVIDER_CHANGED) && !action
                    .equalsIgnoreCase(ACTION_SEC_EDITMODE)) {
                remoteViews.setTextViewText(R.id.month_title, getDayTitle(dateFormat, context,
                        appWidgetId));
            }

            remoteViews = setDayViewRemoteService(context, MagazineDayViewService.class,
                    remoteViews, appWidgetManager, appWidgetId, R.id.num_events, R.id
                            .day_events_list, time, prevSpanX, prevSpanY);
        } else {
            remoteViews.setViewVisibility(R.id.dayView, View.GONE);
            remoteViews.setViewVisibility(R.id.month_view, View.VISIBLE);

            remoteViews.setInt(R.id.month_day_toggle_btn, "setBackgroundResource", R.drawable
                    .calendar_view_selector);
            remoteViews.setContentDescription(R.id.month_day_toggle_btn,
                    context.getResources().getString(R.string.TS_LIST_VIEW_BUTTON));
            // In month view, MagazineCalendarViewService feeds the grid.
            Intent updateIntent = new Intent(context, MagazineCalendarViewService.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent.filterEquals ignores extras, so the intent is copied into its own data URI to
            // make it differ per widget; without that, widgets would share one adapter connection.
            updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));

            String monthYear = formatMonthYear(context, appWidgetId, action);
            remoteViews.setTextViewText(R.id.month_title, monthYear);

            remoteViews.setRemoteAdapter(appWidgetId, R.id.calendar_item, updateIntent);

            if (action != null && action.equalsIgnoreCase(ACTION_SEC_CHANGE_SHARE)) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.calendar_item);
            }
            // Grid cells fill in this template, which has no action, so each cell's fill-in intent
            // must supply one, because onReceive reads the action without a null check.
            PendingIntent updateEventIntent = getCalendarItemPendingIntentTemplate(context,
                    appWidgetId);
            remoteViews.setPendingIntentTemplate(R.id.calendar_item, updateEventIntent);

            // Both size-specific day lists are bound in month view; the visibility set earlier
            // decides which one the user sees.
            remoteViews = setDayViewRemoteService(context, MagazineDayViewService42.class,
                    remoteViews, appWidgetManager, appWidgetId, R.id.num_events_4x2, R.id
                            .day_events_list_4x2, time, prevSpanX, prevSpanY);
            remoteViews = setDayViewRemoteService(context, MagazineDayViewService24.class,
                    remoteViews, appWidgetManager, appWidgetId, R.id.num_events_2x4, R.id
                            .day_events_list_2x4, time, prevSpanX, prevSpanY);
        }
        return remoteViews;
    }

    /**
     * Builds the day-view title from the widget's stored date and loads that date into the
     * selected-date fields as well. Example: 5 March 2024 with format dd-MM-yyyy gives "05 Mar
     * 2024" in an English locale; MM-dd-yyyy gives "Mar 05 2024", and any other format gives "2024
     * Mar 05".
     */
    private String getDayTitle(String dateFormat, Context context, int appWidgetId) {
        String dayTitle, day;
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        String selectedDayKey = String.format("SelectedDay%d", appWidgetId);
        String selectedMonthKey = String.format("SelectedMonth%d", appWidgetId);
        String selectedYearKey = String.format("SelectedYear%d", appWidgetId);

        if (pref.getString(selectedDayKey, null) != null) {
            selected_day = Integer.parseInt(pref.getString(selectedDayKey, null));
        }
        if (pref.getString(selectedMonthKey, null) != null) {
            selected_month = Integer.parseInt(pref.getString(selectedMonthKey, null));
        }
        if (pref.getString(selectedYearKey, null) != null) {
            selected_year = Integer.parseInt(pref.getString(selectedYearKey, null));
        }

        // The clone only supplies a Calendar to set; the date comes from the fields just read. The
        // "dd" pattern gives a two-digit day, and for German the day_postfix string is appended to
        // it.
        Calendar tempMonth = (Calendar) mMonth.clone();
        tempMonth.set(selected_year, selected_month, selected_day);
        day = sdf.format(tempMonth.getTime());
        String dayPostFix = context.getResources().getString(R.string.day_postfix);
        if (Utils.isGerman()) {
            day = day + dayPostFix;
        }

        String month = tempMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        int year = tempMonth.get(Calendar.YEAR);
        int monthDay = tempMonth.get(Calendar.DATE);
        // For Chinese and Korean, both the year and the day are formatted with the localized
        // patterns from resources.
        if (Utils.isChinese() || Utils.isKorean()) {
            Time time = new Time();
            String yearFormat = context.getString(R.string.year_format);
            String dayFormat = context.getString(R.string.day_format);
            time.set(monthDay, 1, year);
            String year_string = new SimpleDateFormat(yearFormat).format(tempMonth.getTime());
            day = new SimpleDateFormat(dayFormat).format(tempMonth.getTime());
            if (dateFormat.equals("MM-dd-yyyy")) {
                dayTitle = month + " " + day + " " + year_string;
            } else if (dateFormat.equals("dd-MM-yyyy")) {
                dayTitle = day + " " + month + " " + year_string;
            } else {
                dayTitle = year_string + " " + month + " " + day;
            }
        } else {
            if (dateFormat.equals("MM-dd-yyyy")) {
                dayTitle = month + " " + day + " " + String.format("%d", year);
            } else if (dateFormat.equals("dd-MM-yyyy")) {
                dayTitle = day + " " + month + " " + String.format("%d", year);
            } else {
                dayTitle = String.format("%d", year) + " " + month + " " + day;
            }
        }

        return dayTitle;
    }

    /**
     * Writes the seven weekday labels, starting from the configured first day. Label k of day0 to
     * day6 uses index (diff + k + 1) % 7: with diff 0 the labels use indexes 1 to 6 and then 0,
     * and with diff 1 they use 2 to 6, then 0 and 1.
     */
    private void setWeekDay(RemoteViews remoteViews, int diff) {
        String dayString;
        dayString = SecDateUtils.getDayOfWeekString((diff + 1) % 7, SecDateUtils.LENGTH_MEDIUM);
        remoteViews.setTextViewText(R.id.day0, dayString);
        dayString = SecDateUtils.getDayOfWeekString((diff + 2) % 7, SecDateUtils.LENGTH_MEDIUM);
        remoteViews.setTextViewText(R.id.day1, dayString);
        dayString = SecDateUtils.getDayOfWeekString((diff + 3) % 7, SecDateUtils.LENGTH_MEDIUM);
        remoteViews.setTextViewText(R.id.day2, dayString);
        dayString = SecDateUtils.getDayOfWeekString((diff + 4) % 7, SecDateUtils.LENGTH_MEDIUM);
        remoteViews.setTextViewText(R.id.day3, dayString);
        dayString = SecDateUtils.getDayOfWeekString((diff + 5) % 7, SecDateUtils.LENGTH_MEDIUM);
        remoteViews.setTextViewText(R.id.day4, dayString);
        dayString = SecDateUtils.getDayOfWeekString((diff + 6) % 7, SecDateUtils.LENGTH_MEDIUM);
        remoteViews.setTextViewText(R.id.day5, dayString);
        dayString = SecDateUtils.getDayOfWeekString((diff + 7) % 7, SecDateUtils.LENGTH_MEDIUM);
        remoteViews.setTextViewText(R.id.day6, dayString);
    }

    /**
     * Fills one day panel. It counts the selected day's events and tasks, shows either the empty
     * message or the list with its count header, binds remoteService as the adapter for
     * listViewID, and sets the click template for list items. textViewID is that panel's count
     * header.
     */
    private RemoteViews setDayViewRemoteService(Context context, Class remoteService,
                                                RemoteViews remoteViews,
                                                AppWidgetManager appWidgetManager, int appWidgetId,
                                                int textViewID, int listViewID, Time time, int
                                                        prevSpanX, int prevSpanY) {
        int events = 0, tasks = 0;
        String isToggleButtonPressed = String.format("isTogglePressed%d", appWidgetId);
        Intent updateIntent = new Intent(context, remoteService);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Same data-URI step as for the grid, so each widget and service pair gets its own
        // adapter.
        updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));

        String dayview_header = null;
        int spanX = 0;
        int spanY = 0;
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        String widgetSize = String.format("widgetSize%d", appWidgetId);
        if (pref.getString(widgetSize, null) != null) {
            String[] resizeValues = pref.getString(widgetSize, null).split(";");
            spanX = Integer.parseInt(resizeValues[0]);
            spanY = Integer.parseInt(resizeValues[1]);
        }

        // getSelectedMillis sets time to midnight of the selected date, which changes the caller's
        // Time object as well.
        String[] taskEvents = getDayEventCount(context, time, appWidgetId).split(";");
        // Zero events and zero tasks show the thanks message in all three empty areas and hide the
        // count header and the lists.
        if (taskEvents[0] != null && Integer.parseInt(taskEvents[0]) == 0 && taskEvents[1] != null
                && Integer.parseInt(taskEvents[1]) == 0) {
            remoteViews.setTextViewText(R.id.no_event_thanks_message_2x2, mNoEventsTextMessage);
            remoteViews.setTextViewText(R.id.no_event_thanks_message_2x4, mNoEventsTextMessage);
            remoteViews.setTextViewText(R.id.no_event_thanks_message_4x2, mNoEventsTextMessage);
            if (!pref.getBoolean(isToggleButtonPressed, false) && spanX == 2 && spanY
                    == 2) {
                remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.new_event, View.GONE);
            }
            if (pref.getBoolean(isToggleButtonPressed, false) && spanX == 2 && spanY == 2) {
                remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
            }

            // This block follows the toggle-dependent lines above and sets new_event again, so the
            // final state is visible for 2x2 and gone for 4x2 and every other size.
            if (spanX == 2 && spanY == 2) {
                remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
            } else if (spanX == 4 && spanY == 2) {
                remoteViews.setViewVisibility(R.id.new_event, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.dayView_4x2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_2x4, View.GONE);
                remoteViews.setViewVisibility(R.id.new_event_4x2, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.new_event, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_2x4_sep, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.dayView_2x4, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.dayView_4x2_sep, View.GONE);
                remoteViews.setViewVisibility(R.id.dayView_4x2, View.GONE);
            }

            remoteViews.setViewVisibility(R.id.dayView_layout_2x2, View.GONE);
            remoteViews.setViewVisibility(R.id.magazine_no_events_2x2, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.magazine_no_events_2x4, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.magazine_no_events_4x2, View.VISIBLE);
            remoteViews.setViewVisibility(textViewID, View.GONE);
            remoteViews.setViewVisibility(R.id.day_events_list_layout_2x4, View.GONE);
            remoteViews.setViewVisibility(R.id.day_events_list_layout_4x2, View.GONE);
        } else {
            // When there are items, 4x2 uses its own new-event button and every other size uses
            // the shared one.
            if (spanX == 4 && spanY == 2) {
                Log.e(" I am 4*2", " i am 4*2");
                remoteViews.setViewVisibility(R.id.new_event_4x2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.new_event, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.new_event, View.VISIBLE);
            }
            remoteViews.setViewVisibility(R.id.magazine_no_events_2x2, View.GONE);
            remoteViews.setViewVisibility(R.id.magazine_no_events_2x4, View.GONE);
            remoteViews.setViewVisibility(R.id.magazine_no_events_4x2, View.GONE);
            remoteViews.setViewVisibility(R.id.dayView_layout_2x2, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.day_events_list_layout_2x4, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.day_events_list_layout_4x2, View.VISIBLE);
            remoteViews.setViewVisibility(textViewID, View.VISIBLE);
        }

        String eventName = context.getResources().getString(R.string.event_name);
        String eventName_pl = context.getResources().getString(R.string.event_name_pl);
        String taskName = context.getResources().getString(R.string.task_theme);
        String taskName_pl = context.getResources().getString(R.string.task_name_pl);

        if (taskEvents[0] != null) {
            events = Integer.parseInt(taskEvents[0]);
        }
        if (taskEvents[1] != null) {
            tasks = Integer.parseInt(taskEvents[1]);
        }
        // The header uses event_name_pl and task_name_pl for counts above 1. Example: "3;1" gives
        // "3 " + event_name_pl + ",  1 " + task_theme. "0;0" gives an empty header, because the
        // second test catches it before the singular case.
        if (events < 2 && tasks > 1) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName,
                    taskEvents[1], taskName_pl);
        } else if (events == 0 && tasks == 0) {
            dayview_header = "";
        } else if (events < 2 && tasks < 2) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName,
                    taskEvents[1], taskName);
        } else if (events > 1 && tasks < 2) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName_pl,
                    taskEvents[1], taskName);
        } else if (events > 1 && tasks > 1) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName_pl,
                    taskEvents[1], taskName_pl);
        }

        remoteViews.setTextViewText(textViewID, dayview_header);
        remoteViews.setRemoteAdapter(appWidgetId, listViewID, updateIntent);

        // The list reloads only when both spans differ from the stored size; for example, a passed
        // 2x2 against a stored 4x2 matches on height, so no reload happens.
        if (prevSpanX == spanX || prevSpanY == spanY) {
            /* Do nothing */
        } else {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, listViewID);
        }

        // List rows fill in this ListItemClick template, and onReceive reads their extras.
        PendingIntent updateEventIntent = getLaunchPendingIntentTemplate(context, appWidgetId);
        remoteViews.setPendingIntentTemplate(listViewID, updateEventIntent);

        return remoteViews;
    }

    /**
     * Picks the empty-day message string by region through Feature.isUsaOrCanada; it relies on
     * mContext, which onReceive sets first.
     */
    private CharSequence getMessage() {
        CharSequence message = null;
        if (Feature.isUsaOrCanada()) {
            message = mContext.getResources().getString(R.string.no_event_thanks_message_calendar);
        } else {
            message = mContext.getResources().getString(R.string.no_event_thanks_message_magazine);
        }
        return message;
    }

    /**
     * Returns "events;tasks" for a widget's selected day, where events counts timed plus all-day
     * instances. If either query gives no usable cursor or throws, the result is "0;0", so a
     * failed query looks like an empty day.
     */
    private String getDayEventCount(Context context, Time time, int appWidgetId) {
        ContentResolver cr = context.getContentResolver();
        long currentMillis = getSelectedMillis(time, appWidgetId);
        long endMillis = currentMillis + DateUtils.DAY_IN_MILLIS;

        Cursor eventCursor = null;
        Cursor cAllday = null;
        String eventAlldayWhere, eventWhere;
        String numEvents = null;

        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        // The same Julian day is appended as both start and end, so the instances query covers
        // exactly that one day.
        int julianDay = Utils.getJulianDay(currentMillis, time.gmtoff);
        ContentUris.appendId(builder, julianDay);
        ContentUris.appendId(builder, julianDay);

        try {
            boolean hideDeclined = SPlannerPreferenceManager.hideDeclinedEvent();
            eventWhere = EVENTS_WHERE;
            eventAlldayWhere = ALLDAY_WHERE;
            // When the preference hides declined events, rows whose own attendee status is
            // declined are left out of both event counts.
            if (hideDeclined) {
                String hideString = " AND " + Events.SELF_ATTENDEE_STATUS + "!=" +
                        Attendees.ATTENDEE_STATUS_DECLINED;
                eventWhere += hideString;
                eventAlldayWhere += hideString;
            }
            eventWhere = Utils.getHideContactEventSelection(context, eventWhere);
            eventAlldayWhere = Utils.getHideContactEventSelection(context, eventAlldayWhere);
            eventCursor = Utils.instancesQuery(builder, cr, EventHandler.EVENT_PROJECTION,
                    eventWhere, null, SORT_EVENTS_BY);
            cAllday = Utils.instancesQuery(builder, cr, EventHandler.EVENT_PROJECTION,
                    eventAlldayWhere, null, SORT_ALLDAY_BY);

            if ((eventCursor != null && !eventCursor.isClosed() && cAllday != null && !cAllday
                    .isClosed())) {
                numEvents = String.format("%d", eventCursor.getCount() + cAllday.getCount());
            } else if (eventCursor != null) {
                Log.d(TAG, "eventCursor is wrong. isClose =" + eventCursor.isClosed());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Cursors are closed in finally, even when counting failed.
            if (eventCursor != null && !eventCursor.isClosed()) {
                eventCursor.close();
            }
            if (cAllday != null && !cAllday.isClosed()) {
                cAllday.close();
            }
        }

        Cursor taskCursor = null;
        String numTasks = null;
        // The task selection runs from the selected midnight to 24 hours later.
        String selection = Utils.getTaskSelection(context, currentMillis, endMillis);
        try {
            taskCursor = cr.query(Utils.SYNCHED_TASKS_CONTENT_URI, null, selection, null, null);
            if (taskCursor != null && !taskCursor.isClosed() && selection != null) {
                taskCursor.moveToFirst();
                numTasks = String.format("%d", taskCursor.getCount());
            } else if (taskCursor != null) {
                Log.d(TAG, "taskCursor is wrong. isClose =" + taskCursor.isClosed());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (taskCursor != null && !taskCursor.isClosed()) {
                taskCursor.close();
            }
        }

        if (numEvents == null || numTasks == null) {
            numEvents = "0;0";
        } else {
            numEvents = numEvents + ";" + numTasks;
        }

        return numEvents;
    }

    /**
     * Sets time to midnight of the widget's selected date and returns it in milliseconds. The
     * stored date is used only when the widget has day_selected set and has a stored month and
     * year; otherwise the date comes from mSelectedDate. Example: stored day 15, month 2 and year
     * 2024 give 15 March 2024 00:00 in the Time's zone.
     */
    private long getSelectedMillis(Time time, int appWidgetId) {
        // Preferences are read through the static mContext rather than a parameter, so onReceive
        // must have set it.
        SharedPreferences pref = CalendarUtils.getSharedPreferences(mContext, prefsName);
        String daySelectedKey = String.format("SelectedDay%d", appWidgetId);
        String selectedMonthKey = String.format("SelectedMonth%d", appWidgetId);
        String selectedYearKey = String.format("SelectedYear%d", appWidgetId);
        String selectedDayKey = String.format("day_selected%d", appWidgetId);
        Boolean isDaySelected = pref.getBoolean(selectedDayKey, false);

        if (appWidgetId > 0 && pref.getString(selectedMonthKey, null) != null
                && pref.getString(selectedYearKey, null) != null && isDaySelected) {
            if (pref.getString(selectedMonthKey, null) != null) {
                time.month = Integer.parseInt(pref.getString(selectedMonthKey, null));
            }
            if (pref.getString(selectedYearKey, null) != null) {
                time.year = Integer.parseInt(pref.getString(selectedYearKey, null));
            }
            if (pref.getString(daySelectedKey, null) != null) {
                time.monthDay = Integer.parseInt(pref.getString(daySelectedKey, null));
            }
        } else {
            time.monthDay = mSelectedDate.get(Calendar.DATE);
            time.month = mSelectedDate.get(Calendar.MONTH);
            time.year = mSelectedDate.get(Calendar.YEAR);
        }
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        return time.normalize(true);
    }

    /**
     * Rebuilds one widget for a new span. The span is stored as widgetSize<id>, and updateViews
     * runs with a null action, so the month title is still built while the day-view title is left
     * unchanged.
     */
    public boolean magazineWidgetRotation(Context context, int widgetId, int spanX, int spanY) {
        // df must exist, because updateViews can reach setToday through formatMonthYear on this
        // new object.
        if (df == null) {
            df = new SimpleDateFormat("dd", Locale.US);
        }
        if (context.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE
                && (spanX > 2 || spanY > 2)) {
            mLayout = R.layout.appwidget_magazine_land;
        } else {
            mLayout = R.layout.appwidget_magazine;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), mLayout);
        remoteViews.removeAllViews(R.id.widget_main_id);

        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
        SharedPreferences pref = CalendarUtils.getSharedPreferences(context, prefsName);
        String widgetSize = String.format("widgetSize%d", widgetId);
        CalendarUtils.setSharedPreference(pref, widgetSize, spanX + ";" + spanY);
        widgetMgr.updateAppWidget(widgetId, updateViews(context, widgetMgr, widgetId, spanX, spanY,
                null));
        return true;
    }

    /**
     * Wraps the new-event editor intent. FLAG_CANCEL_CURRENT with request code 0 replaces any
     * earlier PendingIntent, so the start time reflects the current selection.
     */
    public PendingIntent getEditEventPendingIntent(Context context, Time time) {
        Intent launchIntent = getLaunchFillInIntent(context, time);
        return PendingIntent.getActivity(context, 0, launchIntent, PendingIntent
                .FLAG_CANCEL_CURRENT);
    }

    /**
     * Fill-in extras for an event row; onReceive's list-click branch passes them to
     * getEventItemFillInIntent, which reads id, start and end.
     */
    static Intent getLaunchEventFillInIntent(Context context, long id, long start, long end) {
        Intent fillInIntent = new Intent();

        fillInIntent.putExtra("id", id);
        fillInIntent.putExtra("start", start);
        fillInIntent.putExtra("end", end);

        return fillInIntent;
    }

    /**
     * Task counterpart of getLaunchEventFillInIntent, read back by getTaskItemFillInIntent.
     */
    static Intent getLaunchTaskFillInIntent(Context context, long id, long start) {
        Intent fillInIntent = new Intent();

        fillInIntent.putExtra("id", id);
        fillInIntent.putExtra("start", start);

        return fillInIntent;
    }

    /**
     * Broadcast that makes this provider reset every widget to today and rebuild it, since
     * onReceive treats the Utils update action that way. With request code 0 and no flags, an
     * existing equal PendingIntent is returned unchanged.
     */
    public static PendingIntent getUpdateIntent(Context context) {
        Intent intent = new Intent(context, MagazineAppWidgetProvider.class);
        intent.setAction(Utils.getWidgetUpdateAction(context));
        intent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update");

        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context, MagazineAppWidgetProvider.class);
    }

    /**
     * Shared click template for one widget's day lists. The request code is the widget id, so each
     * widget keeps its own template, and the ListItemClick action keeps it distinct from the grid
     * template, which uses the same request code.
     */
    static PendingIntent getLaunchPendingIntentTemplate(Context context, int appWidgetId) {
        Intent launchIntent = new Intent(context, MagazineAppWidgetProvider.class);
        launchIntent.setAction(ACTION_SEC_LIST_ITEM_CLICK);
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, launchIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
    }

    /**
     * The request code is the widget id; having no action keeps this template distinct from the
     * list template, which shares that request code.
     */
    static PendingIntent getCalendarItemPendingIntentTemplate(Context context, int appWidgetId) {
        Intent launchIntent = new Intent(context, MagazineAppWidgetProvider.class);
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, launchIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
    }

    /**
     * Tells whether the tapped date equals the date stored by this widget's previous tap, and
     * stores the tapped date as the new previous tap. On the first tap nothing is stored, so the
     * comparison is against -1 and returns false.
     */
    private boolean isSameDayTapped(SharedPreferences pref, int selectedDay, int selectedMonth,
                                    int selectedYear, int targetWidgetId) {
        boolean isSameDayTapped;
        String prevSelectedDayKey = String.format("prevSelectedDay%d", targetWidgetId);
        String prevSelectedMonthKey = String.format("prevSelectedMonth%d", targetWidgetId);
        String prevSelectedYearKey = String.format("prevSelectedYear%d", targetWidgetId);
        int prevSelectedDay = -1;
        int prevSelectedMonth = -1;
        int prevSelectedYear = -1;

        if (pref.getString(prevSelectedDayKey, null) != null) {
            prevSelectedDay = Integer.parseInt(pref.getString(prevSelectedDayKey, null));
        }
        if (pref.getString(prevSelectedMonthKey, null) != null) {
            prevSelectedMonth = Integer.parseInt(pref.getString(prevSelectedMonthKey, null));
        }
        if (pref.getString(prevSelectedYearKey, null) != null) {
            prevSelectedYear = Integer.parseInt(pref.getString(prevSelectedYearKey, null));
        }

        if (selectedDay == prevSelectedDay && selectedMonth == prevSelectedMonth
                && selectedYear == prevSelectedYear) {
            isSameDayTapped = true;
            CalendarUtils.setSharedPreference(pref, prevSelectedDayKey, "" + prevSelectedDay);
            CalendarUtils.setSharedPreference(pref, prevSelectedMonthKey, "" + prevSelectedMonth);
            CalendarUtils.setSharedPreference(pref, prevSelectedYearKey, "" + prevSelectedYear);
        } else {
            isSameDayTapped = false;
            CalendarUtils.setSharedPreference(pref, prevSelectedDayKey, "" + selectedDay);
            CalendarUtils.setSharedPreference(pref, prevSelectedMonthKey, "" + selectedMonth);
            CalendarUtils.setSharedPreference(pref, prevSelectedYearKey, "" + selectedYear);
        }
        return isSameDayTapped;
    }

    /**
     * Sets the count header on the last built views from an "events;tasks" string. It only edits
     * the static RemoteViews, and nothing is sent to AppWidgetManager here. Unlike
     * setDayViewRemoteService, "0;0" gives the singular-name header rather than an empty one.
     */
    public static void setUpdateNameEventsView(String numberOfEventAndTask, int textViewID) {
        int events = 0, tasks = 0;
        String dayview_header;
        if (mRemoteViews == null || mContext == null || numberOfEventAndTask == null
                || numberOfEventAndTask.length() <= 0) {
            return;
        }

        dayview_header = null;
        String[] taskEvents = numberOfEventAndTask.split(";");
        String eventName = mContext.getResources().getString(R.string.event_name);
        String eventName_pl = mContext.getResources().getString(R.string.event_name_pl);
        String taskName = mContext.getResources().getString(R.string.task_theme);
        String taskName_pl = mContext.getResources().getString(R.string.task_name_pl);

        if (taskEvents[0] != null) {
            events = Integer.parseInt(taskEvents[0]);
        }
        if (taskEvents[1] != null) {
            tasks = Integer.parseInt(taskEvents[1]);
        }
        if (events < 2 && tasks > 1) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName,
                    taskEvents[1], taskName_pl);
        } else if (events < 2 && tasks < 2) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName,
                    taskEvents[1], taskName);
        } else if (events > 1 && tasks < 2) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName_pl,
                    taskEvents[1], taskName);
        } else if (events > 1 && tasks > 1) {
            dayview_header = String.format("%s %s,  %s %s", taskEvents[0], eventName_pl,
                    taskEvents[1], taskName_pl);
        }

        mRemoteViews.setTextViewText(textViewID, dayview_header);
    }

    /**
     * Registers a single observer per process on the system date_format setting, including
     * descendant URIs; it needs the resolver saved by onUpdate.
     */
    private void registerDateFormatObserver() {
        if (mContentResolver != null && mDateFormatObserver == null) {
            mDateFormatObserver = new DateFormatObserver();
            mContentResolver.registerContentObserver(Uri.parse("content://settings/system/date_format"), true, mDateFormatObserver);
        }
    }

    /**
     * Drops the observer and clears the static field, so a later onUpdate can register a new one.
     */
    private void unRegisterDateFormatObserver() {
        if (mDateFormatObserver != null) {
            mContentResolver.unregisterContentObserver(mDateFormatObserver);
            mDateFormatObserver = null;
        }
    }

    /**
     * Turns a change of the system date format into an ACTION_DATE_FORMAT_CHANGED broadcast to
     * this provider, and onReceive answers it by rebuilding every widget. The Handler is bound to
     * the looper of the thread that creates the observer, and onChange runs there.
     */
    private class DateFormatObserver extends ContentObserver {

        public DateFormatObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Before any broadcast has set mContext, a change is ignored.
            if (mContext != null) {
                Intent serviceIntent = new Intent(mContext, MagazineAppWidgetProvider.class);
                serviceIntent.setAction(ACTION_DATE_FORMAT_CHANGED);
                mContext.sendBroadcast(serviceIntent);
            }
        }
    }
}
