/*
 * Feeds a home-screen widget's day list with the calendar events and then the tasks due on one
 * selected day, and resets the widget's next-midnight update alarm when a broadcast arrives. The
 * service gives each list its own factory, whose CursorLoader watches the day's instances and, on
 * each delivery, asks the widget manager to refresh the list, which calls onDataSetChanged. That
 * reload works out the selected day from per-widget preferences and the provider's displayed
 * month, loads events through EventLoader and queries tasks through an AsyncQueryHandler. Raw task
 * results are kept in one list and filtered to the selected day into another. Rows list events
 * before tasks, with a single no-events row when both lists are empty.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.Loader.OnLoadCompleteListener;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MagazineDayViewService42 extends RemoteViewsService {
    private static final String TAG = "Splanner_MagazineDayViewService42";
    private static final int TASK_QUERY_TOKEN = 0;
    /**
     * Static, so all factories share one loader: each factory's constructor replaces it, and any
     * factory's onDestroy clears the shared instance.
     */
    private static EventLoader mEventLoader;

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call builds a new factory bound to the widget id carried in the intent, handing it
        // the application context rather than the service itself.
        return new CalendarFactory(this.getApplicationContext(), intent);
    }

    /**
     * Acts as the list's RemoteViewsFactory, as the listener of its own CursorLoader, and as a
     * receiver whose onReceive only reschedules the update alarm.
     */
    public static class CalendarFactory extends BroadcastReceiver implements RemoteViewsFactory, OnLoadCompleteListener<Cursor> {
        
        
        private static final String ACTION_SEC_TASK_ITEM_CHECK = "ItemChecked";
        /**
         * Minimum gap in milliseconds between two deliveries of the CursorLoader, so bursts of
         * provider changes collapse into fewer list refreshes.
         */
        public final long WIDGET_UPDATE_THROTTLE = 500;

        /**
         * Base paint flags for row titles; rows only add or remove the strike-through bit on this
         * value.
         */
        private static final int DEFAULT_PAINT_FLAG = 1281;

        private static final int PRIORITY_LEVEL_LOW = 0;
        private static final int PRIORITY_LEVEL_NORMAL = 1;
        private static final int PRIORITY_LEVEL_HIGH = 2;

        /**
         * A null projection makes the loader return every column of the instances table, and the
         * null sort order below leaves ordering to the provider.
         */
        private static final String[] EVENT_PROJECTION = null;

        private static final String EVENT_SORT_ORDER = null;

        private final Handler mHandler = new Handler();

        /**
         * Together with mLastLock this caps refreshes: mLastLock counts loader deliveries since
         * the last reset, and onLoadComplete drops deliveries once it exceeds this value.
         */
        private static volatile Integer mLock = 4;
        private int mLastLock;

        private static Cursor mCursor;
        /**
         * Events of the selected day, in the order set by Utils.arrangeEventList; they fill the
         * first rows of the list.
         */
        private ArrayList<Event> mEventsArray = new ArrayList<Event>();
        private ArrayList<Task> mTasksArray = new ArrayList<Task>();

        /**
         * Every task row from the last query, before filtering; setTaskData keeps the subset due
         * on the selected day in mTasksArray.
         */
        private final ArrayList<Task> mTempTasksArray = new ArrayList<Task>();

        /**
         * Static, so the latest constructor or onReceive call sets the context that every factory
         * instance then uses.
         */
        private static Context mContext;
        int mTaskDimColor;
        int mTitleColor;
        private Time mTime;
        private Resources mResources;

        private int mAppWidgetId;
        private CursorLoader mLoader;
        private SharedPreferences pref;
        private boolean day_selected;

        private TaskQueryHandler mTaskHandler;

        /**
         * Runs the task query off the calling thread and hands the finished cursor back through
         * onQueryComplete.
         */
        private class TaskQueryHandler extends AsyncQueryHandler {

            public TaskQueryHandler(ContentResolver cr) {
                super(cr);
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                // A null cursor leaves both task lists as they were; otherwise the raw list is
                // rebuilt, refiltered for the selected day, and the cursor is closed here because
                // it is not passed on.
                if (cursor != null) {
                    setTasks(cursor);
                    setTaskData();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

           
        }

        /**
         * The platform needs a no-argument constructor to create a BroadcastReceiver; an instance
         * made this way has no preferences, loader or handlers, and onReceive takes its context
         * from the broadcast.
         */
        public CalendarFactory() {

        }

        /**
         * Prepares everything the list needs except the loader, which onCreate starts; mTime takes
         * the widget's time zone from Utils so all later day arithmetic uses that zone.
         */
        protected CalendarFactory(Context context, Intent intent) {
            mContext = context;
            mTime = new Time(Utils.getTimeZone(mContext, null));
            mResources = mContext.getResources();
            ContentResolver resolver = mContext.getContentResolver();
            pref = CalendarUtils.getSharedPreferences(mContext, MagazineAppWidgetProvider.prefsName);
            mTaskHandler = new TaskQueryHandler(resolver);
            mEventLoader = new EventLoader(mContext);

            // Falls back to INVALID_APPWIDGET_ID when the intent carries no id; getSelectedDay
            // then never matches a widget, since it needs an id above zero.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            mTitleColor = mResources.getColor(android.R.color.white);
            mTaskDimColor = mResources.getColor(R.color.mg_task_dim_color);

        }

        /**
         * Creates and starts the CursorLoader on the selected day's instance window; its
         * deliveries arrive in onLoadComplete, which triggers the actual list reload.
         */
        public void initLoader() {
            Uri uri = createLoaderUri();
            synchronized (Integer.valueOf(mLock)) {
                // Starts a fresh delivery count so the next deliveries are allowed to refresh the
                // list.
                mLastLock = 0;
            }
            mLoader = new CursorLoader(mContext, uri, EVENT_PROJECTION, null, null, EVENT_SORT_ORDER);
            mLoader.setUpdateThrottle(WIDGET_UPDATE_THROTTLE);

            if (mLoader != null) {
                // Registers with the widget id as the loader id, so each widget's factory listens
                // to its own loader.
                mLoader.registerListener(mAppWidgetId, this);
                mLoader.startLoading();

            }

        }

        /**
         * Builds the instances URI for one whole day: the day of month comes from the widget's
         * stored selection only when its day_selected flag is set, while month and year always
         * come from the month the provider shows.
         */
        private Uri createLoaderUri() {
            long now = System.currentTimeMillis();
            Time time = new Time(Utils.getTimeZone(mContext, null));
            time.set(now);
            time.setToNow();
            String day_selectedkey = String.format("day_selected%d", mAppWidgetId);
            day_selected = pref.getBoolean(day_selectedkey, false);

            if (day_selected && getSelectedDay() != null) {
                time.monthDay = Integer.parseInt(getSelectedDay());
            }
            // Month and year are set after the day; if the stored day exceeds the shown month's
            // length, toMillis rolls the date into the next month.
            time.month = MagazineAppWidgetProvider.mMonth.get(Calendar.MONTH);
            time.year = MagazineAppWidgetProvider.mMonth.get(Calendar.YEAR);

            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            long begin = time.toMillis(true);
            // The window ends one millisecond before the next midnight: a begin of 1,000,000 gives
            // an end of 1,000,000 + 86,400,000 - 1 = 87,399,999, both appended as begin/end to the
            // instances URI.
            long end = begin + DateUtils.DAY_IN_MILLIS - 1;

            return Uri.withAppendedPath(Instances.CONTENT_URI,
                    Long.toString(begin) + "/" + end);
        }

        /**
         * Returns the stored SelectedDay string for this widget, or null when the id is not
         * positive, is not among the provider's live widgets, or has no stored value.
         */
        private String getSelectedDay() {

            String selectedDay = null;

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(MagazineAppWidgetProvider.getComponentName(mContext));

            for (int appWidgetId : appWidgetIds) {
                if (mAppWidgetId > 0) {
                    if (appWidgetId == mAppWidgetId) {
                        String key = String.format("SelectedDay%d", appWidgetId);

                        selectedDay = pref.getString(key, null);
                    }
                }

            }

            return selectedDay;
        }

        @Override
        public void onCreate() {
            // The loader is started once per factory; later refreshes reach onDataSetChanged
            // through the widget manager.
            initLoader();
        }

        @Override
        public void onDataSetChanged() {
            // Events must be reloaded first: that path calls setSelectedTime, and reloadTasks then
            // reads the updated mTime to build its query window.
            reloadCurrentDayEvents();

            reloadTasks();

        }

        @Override
        public void onDestroy() {
            // Closes the static cursor, resets the loader and clears the shared EventLoader, in
            // that order.
            if (mCursor != null) {
                mCursor.close();
            }
            if (mLoader != null) {
                mLoader.reset();
            }

            if (mEventLoader != null) {
                mEventLoader.clear();
            }
        }

        @Override
        public int getCount() {
            // Never returns less than one, so an empty day still has a row for the no-events
            // message; for example 0 events and 0 tasks give 1, while 3 events and 2 tasks give 5.
            return ((getEventCount() + getTaskCount() < 1) ? 1 : (getEventCount() + getTaskCount()));

        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = null;

            // Positions outside the count return null, which the list treats as a row to show with
            // the loading view.
            if ((position < 0) || (position >= getCount())) {
                return null;
            }

            // With nothing to show, the single row slot yields the no-events message, whose tap
            // opens the editor.
            if (getEventCount() + getTaskCount() < 1) {
                RemoteViews noEventsView = new RemoteViews(mContext.getPackageName(),
                        R.layout.magazine_no_events);
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("no_events", true);
                noEventsView.setOnClickFillInIntent(R.id.no_events_row, fillInIntent);
                return noEventsView;
            } else {
                // Positions below the event count are events and map straight to mEventsArray; the
                // rest are tasks offset by that count.
                if (!isTask(position)) {
                    Event event = null;

                    // The catch turns a stale position into a null event, which yields a bare row
                    // layout with no text or click action.
                    try {
                        event = mEventsArray.get(position);
                    } catch (IndexOutOfBoundsException ioobe) {
                        event = null;
                    }

                    rv = new RemoteViews(mContext.getPackageName(), R.layout.magazine_day_event_item);
                    rv.setViewVisibility(R.id.sticker, View.GONE);

                    if (event != null) {
                        // Clears strike-through explicitly because the same layout is used for
                        // completed tasks, which set it.
                        rv.setInt(R.id.day_item_title, "setPaintFlags", getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        rv.setTextViewText(R.id.day_item_title, event.title);
                        rv.setTextColor(R.id.day_item_title, mTitleColor);
                        rv.setViewVisibility(R.id.day_item_time, View.VISIBLE);
                        rv.setViewVisibility(R.id.task_check, View.GONE);
                        rv.setViewVisibility(R.id.priority, View.GONE);

                        // All-day events show a fixed label; timed events show their start and end
                        // formatted in the widget's time zone, or with no zone when Utils returns
                        // an empty one.
                        if (event.allDay) {
                            rv.setTextViewText(R.id.day_item_time, getText(R.string.all_day_event));

                        } else {
                            long start = event.startMillis;
                            long end = event.endMillis;
                            String tz = Utils.getTimeZone(mContext, null);
                            String displayTz = TextUtils.isEmpty(tz) ? null : tz;
                            CharSequence time = Utils.formatDateTimeString(mContext, false, start, end, false,
                                    displayTz);
                            rv.setTextViewText(R.id.day_item_time, time);
                        }

                        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, event.id);
                        // The row tap carries the event id and instance times, plus EventItemClick
                        // so the receiver of the tap can tell it from task and no-events clicks.
                        Intent fillInIntent = MagazineAppWidgetProvider.getLaunchEventFillInIntent(
                                mContext, event.id, event.startMillis, event.endMillis);
                        fillInIntent.putExtra("EventItemClick", true);

                        rv.setOnClickFillInIntent(R.id.day_event_row, fillInIntent);
                    }
                } else {
                    Task task = null;
                    int taskPosition = getTaskPosition(position);
                    // With 3 events and 2 tasks, position 4 maps to task index 1; an index outside
                    // the task list, as after the lists change between calls, returns null.
                    if (taskPosition < 0 || taskPosition >= mTasksArray.size()) {
                        return null;
                    }
                    task = mTasksArray.get(taskPosition);
                    rv = new RemoteViews(mContext.getPackageName(), R.layout.magazine_day_event_item);

                    if (task != null) {
                        rv.setTextViewText(R.id.day_item_title, task.subject);
                        rv.setViewVisibility(R.id.day_item_icon, View.GONE);
                        rv.setViewVisibility(R.id.day_item_time, View.GONE);
                        rv.setViewVisibility(R.id.sticker, View.GONE);

                        SimpleDateFormat sdf;
                        if (Utils.isChinese()) {
                            String dateFormatOrder = new String(Utils.getDateFormatOrder()).toUpperCase();
                            String datePattern;
                            if (dateFormatOrder.equalsIgnoreCase("YMD")) {
                                datePattern = "yyyy/MM/dd, EEE";
                            } else if (dateFormatOrder.equalsIgnoreCase("DMY")) {
                                datePattern = "dd/MM/yyyy, EEE";
                            } else {
                                datePattern = "MM/dd/yyyy, EEE";
                            }
                            if (DateFormat.is24HourFormat(mContext)) {
                                sdf = new SimpleDateFormat(datePattern + " HH:mm");
                            } else {
                                sdf = new SimpleDateFormat(datePattern + " HH:mm aa");
                            }
                        } else {
                            if (DateFormat.is24HourFormat(mContext)) {
                                sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
                            } else {
                                sdf = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm aa");
                            }
                        }
                        String timeString = sdf.format(task.dueDate);
                        rv.setViewVisibility(R.id.repeat, View.GONE);

                        rv.setViewVisibility(R.id.task_check, android.view.View.VISIBLE);
                        rv.setInt(R.id.task_check, "setBackgroundColor", android.graphics.Color.TRANSPARENT);
                        // Completed tasks get the checked icon, dim color and strike-through; open
                        // tasks get the unchecked icon, title color and no strike-through.
                        if (task.complete) {
                            rv.setInt(R.id.task_check, "setImageResource", R.drawable.event_list_check_on);
                            rv.setTextColor(R.id.day_item_title, mTaskDimColor);
                            rv.setInt(R.id.day_item_title, "setPaintFlags", getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            rv.setInt(R.id.task_check, "setImageResource", R.drawable.event_list_check_off);
                            rv.setTextColor(R.id.day_item_title, mTitleColor);
                            rv.setInt(R.id.day_item_title, "setPaintFlags", getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        }

                        // The checkbox carries the task id and its current state, so the handler
                        // of the tap can flip it; the rest of the row opens the task instead.
                        Intent fillInIntent = new Intent();
                        fillInIntent.putExtra("TaskChecked", true);
                        fillInIntent.putExtra("id", task.id);
                        fillInIntent.putExtra("isChecked", task.complete);
                        rv.setOnClickFillInIntent(R.id.task_check, fillInIntent);

                        Intent taskFillInIntent = MagazineAppWidgetProvider.getLaunchTaskFillInIntent(mContext,
                                task.id, task.dueDate);
                        taskFillInIntent.putExtra("TaskItemClick", true);

                        rv.setOnClickFillInIntent(R.id.day_event_row, taskFillInIntent);

                    }
                }
            }
            return rv;

        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts are used: the no-events message and the shared event and task item.
            return 2;
        }

        @Override
        public RemoteViews getLoadingView() {
            // While fewer deliveries than mLock have been counted, each loading view forces
            // another load; once the count reaches it, loading is cancelled, the count restarts at
            // zero and the provider's widgetResize flag is cleared. With mLock at 4, counts 0 to 3
            // force a load and count 4 cancels.
            if (mLastLock < mLock) {
                mLoader.forceLoad();
            } else {
                mLoader.cancelLoad();
                mLastLock = 0;
                MagazineAppWidgetProvider.widgetResize = false;
            }
            return new RemoteViews(mContext.getPackageName(), R.layout.appwidget_loading);
        }

        private Bitmap doDecoding(String filenamePath) {
            Bitmap bMap = null;
            if (CalendarUtils.sBitmapCache.get(filenamePath) != null) {
                bMap = CalendarUtils.sBitmapCache.get(filenamePath);
            } else {
                try {
                    FileInputStream fis = new FileInputStream(filenamePath);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    byte[] bMapArray = new byte[bis.available()];
                    bis.read(bMapArray);
                    bMap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                    CalendarUtils.sBitmapCache.put(filenamePath, bMap);
                    if (fis != null) {
                        fis.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception e) {
                    // no op
                }
            }
            return bMap;
        }

        private int getPaintFlags() {
            return DEFAULT_PAINT_FLAG;
        }

        private CharSequence getText(int id) {
            return mResources.getText(id);
        }

        // Shows the priority indicator matching the given importance level
        public RemoteViews bindPriority(RemoteViews rv, int priority) {
            // Normal priority uses INVISIBLE rather than GONE so the icon slot keeps its space; an
            // unknown level returns null without changing rv.
            switch (priority) {
                case PRIORITY_LEVEL_LOW:
                    rv.setViewVisibility(R.id.priority, android.view.View.VISIBLE);
                    rv.setInt(R.id.priority, "setBackgroundResource", R.drawable.list_icon_priority_low);

                    break;

                case PRIORITY_LEVEL_NORMAL:
                    rv.setViewVisibility(R.id.priority, android.view.View.INVISIBLE);
                    break;

                case PRIORITY_LEVEL_HIGH:
                    rv.setViewVisibility(R.id.priority, android.view.View.VISIBLE);
                    rv.setInt(R.id.priority, "setBackgroundResource", R.drawable.list_icon_priority);

                    break;
                default:
                    return null;
            }
            return rv;
        }

        /**
         * Request code 0 and no flags mean every call resolves to the same broadcast PendingIntent
         * to the widget provider, which receives the task check click, with its list click action.
         */
        static PendingIntent getTaskItemPendingIntentTemplate(final Context context) {

            final Intent launchIntent = new Intent(context, MagazineAppWidgetProvider.class);
            launchIntent.setAction(MagazineAppWidgetProvider.ACTION_SEC_LIST_ITEM_CLICK);

            return PendingIntent.getBroadcast(context, 0, launchIntent, 0);
        }

        /**
         * A real id is returned for every event and task row. Every other position gets 0.
         */
        @Override
        public long getItemId(int position) {
            long itemId = 0;

            // Bounds are checked against the real row count rather than getCount, so the no-events
            // row falls outside and returns 0.
            if ((position < 0) || (position >= getEventCount() + getTaskCount())) {
                return itemId;
            }

            if (!isTask(position)) {
                itemId = mEventsArray.get(position).id;
            } else {
                itemId = mTasksArray.get(getTaskPosition(position)).id;
            }

            return itemId;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the event and task records themselves, so they stay with a row when
            // positions shift.
            return true;
        }

        static void updateTextView(RemoteViews views, int viewId, int visibility, String text) {
            // Text is set only for a visible view; a hidden one keeps whatever text it had.
            views.setViewVisibility(viewId, visibility);
            if (visibility == View.VISIBLE) {
                views.setTextViewText(viewId, text);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the shared static context with the broadcast's context before scheduling.
            mContext = context;

            final long nextUpdateTimeMillis = getTriggerTime(mContext);

            final AlarmManager alarmManager = (AlarmManager) mContext
                    .getSystemService(Context.ALARM_SERVICE);
            final PendingIntent pendingUpdate = MagazineAppWidgetProvider.getUpdateIntent(mContext);

            // Cancelling first drops any alarm already set for the same PendingIntent, so only the
            // new next-midnight trigger remains; RTC alarms do not wake a sleeping device.
            alarmManager.cancel(pendingUpdate);
            alarmManager.setExact(AlarmManager.RTC, nextUpdateTimeMillis, pendingUpdate);
            if (Utils.isKitKatOrLater()) {
                Log.e(TAG, "kitkat");
            } else {
                Log.e(TAG, "kitkat else part");
            }

        }

        /**
         * Returns the earlier of the next midnight in the device's default zone and the next
         * midnight in the zone from Utils. With the device on UTC and that zone at UTC+9, at 20:00
         * UTC the device midnight is 4 hours away and the other is 19 hours away, so the device
         * one wins.
         */
        private long getTriggerTime(Context context) {
            String tz = Utils.getTimeZone(context, null);
            long now = System.currentTimeMillis();
            Time time = new Time();
            time.set(now);
            time.setToNow();

            time.monthDay += 1;
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            // Passing true to normalize makes it ignore the daylight-saving flag while folding the
            // day past month end into the next month.
            long deviceTzMillis = time.normalize(true);

            time.timezone = tz;
            time.setToNow();
            time.monthDay += 1;
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            long homeMillis = time.normalize(true);

            return Math.min(deviceTzMillis, homeMillis);

        }

        public boolean isTask(int position) {
            // Any position at or past the event count is a task, including positions beyond the
            // task list, which callers bound-check separately.
            return position >= getEventCount();
        }

        private int getTaskPosition(int position) {
            // Returns the index into the task list, or -1 for an event position: with 3 events,
            // position 3 gives 0 and position 2 gives -1.
            return isTask(position) ? (position - getEventCount()) : -1;
        }

        @SuppressWarnings("unused")
        private int getEventPosition(int position) {
            return isTask(position) ? -1 : (position - getTaskCount());
        }

        public void reloadTasks() {

            // Queries synced tasks due within one day starting at mTime's midnight; results arrive
            // later in TaskQueryHandler, so this returns before the task list changes.
            Uri tasksQueryUri = Utils.SYNCHED_TASKS_CONTENT_URI;

            Time time = new Time();
            time.set(mTime);
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            // The end is one full day after the start, with the day test itself left to
            // Utils.getTaskSelection.
            long dayStart = time.normalize(true);
            long dayEnd = dayStart + DateUtils.DAY_IN_MILLIS;

            String selection = Utils.getTaskSelection(mContext, dayStart, dayEnd);

            // Sorted by due time ascending, then by importance descending for tasks due at the
            // same time.
            mTaskHandler.startQuery(TASK_QUERY_TOKEN, null, tasksQueryUri, null, selection, null,
                    " utc_due_date ASC, importance DESC");

        }

        public void reloadCurrentDayEvents() {
            // Loads one day of events starting at the julian day of the selected time, then
            // arranges them and stores them through the callback.
            mEventLoader.startBackgroundThread();
            setSelectedTime();
            final long millis = mTime.normalize(true);
            final ArrayList<Event> events = new ArrayList<Event>();
            int currentViewJulianDay = Utils.getJulianDay(millis, mTime.gmtoff);
            // The events list is filled by the loader before the callback runs; the callback skips
            // storing when no context is set.
            mEventLoader.loadEventsInBackground(1, events, currentViewJulianDay, new Runnable() {
                public void run() {
                    if (mContext != null) {
                        // The julian day is computed again from the same millis, but with mTime's
                        // current gmtoff, since mTime may have been reset meanwhile.
                        int currentViewJulianDay = Utils.getJulianDay(millis, mTime.gmtoff);
                        Utils.arrangeEventList(events, currentViewJulianDay);
                        setCurrentDayEvents(events);
                    }
                }
            }, null);
        }

        private void setSelectedTime() {

            // Starts from now, then overrides the day from SelectedDay, month and year from the
            // provider's shown month, and finally month and year from their own stored keys. A
            // value that fails to parse throws NumberFormatException, an IllegalArgumentException,
            // which the catch swallows, leaving mTime with whatever fields were set before the
            // failure.
            try{
            mTime.setToNow();

            int appWidgetId = mAppWidgetId;

            String key = String.format("day_selected%d", appWidgetId);
            String dayKey = String.format("SelectedDay%d", appWidgetId);
            String monthKey = String.format("SelectedMonth%d", appWidgetId);
            String yearKey = String.format("SelectedYear%d", appWidgetId);

            day_selected = pref.getBoolean(key, false);

            if (pref.getString(dayKey, null) != null) {
                mTime.monthDay = Integer.parseInt(pref.getString(dayKey, null));
            }

            // Stored month values are written straight into Time.month, which is zero-based, so a
            // stored 2 means March.
            mTime.month = MagazineAppWidgetProvider.mMonth.get(Calendar.MONTH);
            mTime.year = MagazineAppWidgetProvider.mMonth.get(Calendar.YEAR);

            if (pref.getString(monthKey, null) != null) {
                mTime.month = Integer.parseInt(pref.getString(monthKey, null));
            }

            if (pref.getString(yearKey, null) != null) {
                mTime.year = Integer.parseInt(pref.getString(yearKey, null));
            }
            }
            catch(IllegalArgumentException e){

            }
        }

        public void setTaskData() {
            // Keeps from the raw task list only tasks whose due date falls on the same julian day
            // as the selected day's midnight, both measured with mTime's gmtoff.
            long selectedJulianDay = Utils.getJulianDay(getSelectedMillis(), mTime.gmtoff);

            long gmtoff = mTime.gmtoff;
            ArrayList<Task> taskArray = new ArrayList<Task>();
            for (int i = 0; i < mTempTasksArray.size(); i++) {

                long taskDueDate = Utils.getJulianDay(mTempTasksArray.get(i).dueDate, gmtoff);

                if (selectedJulianDay == taskDueDate) {
                    taskArray.add(mTempTasksArray.get(i));
                }
            }
            // A new list replaces the old one rather than being refilled, so a list already handed
            // out is never changed by this method.
            mTasksArray = taskArray;

        }

        private long getSelectedMillis() {
            // Rereads the stored selection into mTime before taking its midnight, so the filter
            // follows the latest stored day even between reloads.
            setSelectedTime();
            Time t = new Time();
            t.set(mTime);
            t.second = 0;
            t.minute = 0;
            t.hour = 0;
            return t.normalize(true);
        }

        private void setCurrentDayEvents(ArrayList<Event> events) {
            // Clears the old list before swapping in the new one, then refilters tasks so both
            // lists describe the same selected day.
            mEventsArray.clear();
            mEventsArray = events;

            setTaskData();
        }

        private void setTasks(Cursor cursor) {
            // Rebuilds the raw list in place from the cursor through TaskHandler; with no context
            // the previous raw tasks stay.
            if (mContext != null) {
                ArrayList<Task> tasks = new ArrayList<Task>();

                TaskHandler.constructTask(mContext, cursor, tasks);
                mTempTasksArray.clear();
                for (int i = 0; i < tasks.size(); i++) {
                    mTempTasksArray.add(tasks.get(i));
                }
            }

        }

        private int getEventCount() {
            return mEventsArray.size();
        }

        private int getTaskCount() {
            return mTasksArray.size();
        }

        @Override
        public void onLoadComplete(Loader<Cursor> arg0, Cursor cursor) {
            // Each delivery from the loader is turned into a data-changed notice for the list
            // view, which calls onDataSetChanged on this factory.
            synchronized (Integer.valueOf(mLock)) {
                // With mLock at 4, deliveries counted 0 through 4 refresh the list, and from the
                // sixth on the cursor is closed and ignored until the count is reset.
                if (mLastLock > mLock) {
                    cursor.close();
                    return;
                }
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
                // An id of -1 refreshes the list in every instance of the provider; any other id
                // refreshes only this widget.
                if (mAppWidgetId == -1) {
                    int[] appWidgetIds = widgetManager
                            .getAppWidgetIds(MagazineAppWidgetProvider.getComponentName(mContext));
                    widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                            R.id.day_events_list_4x2);
                } else {
                    widgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId,
                            R.id.day_events_list_4x2);
                }
                // Counted inside the same lock as the check, so the test and the increment happen
                // as one step.
                mLastLock++;
            }

        }

    }
}
