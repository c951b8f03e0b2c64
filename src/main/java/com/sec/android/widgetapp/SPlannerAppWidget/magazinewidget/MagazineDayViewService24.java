/*
 * Supplies the rows of a magazine-style calendar widget's day list: calendar event instances for
 * one selected day, then tasks due that day, or a single "no events" row when both lists are
 * empty. The service hands each request a CalendarFactory. The factory starts a CursorLoader over
 * that day's Instances range, and each completed load calls notifyAppWidgetViewDataChanged. Each
 * onDataSetChanged then reloads events through EventLoader and tasks through an AsyncQueryHandler.
 * The selected day comes from per-widget shared preference keys suffixed with the widget id,
 * combined with the provider's mMonth. Events fill mEventsArray, and tasks are filtered by Julian
 * day into mTasksArray, so list positions hold events first and tasks after them.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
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
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MagazineDayViewService24 extends RemoteViewsService {

    private static final String TAG = "MagazineDayViewService24";
    /**
     * Static, so it is shared by every factory of this service; each CalendarFactory constructor
     * replaces it with a new EventLoader, and onDestroy clears whichever one was assigned last.
     */
    private static EventLoader mEventLoader;

    /**
     * Passed to startQuery; TaskQueryHandler.onQueryComplete does not check the token, so every
     * completed query is treated as a task result.
     */
    private static final int TASK_QUERY_TOKEN = 0;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is built for every intent, and it keeps the widget id from that intent's
        // extras.
        return new CalendarFactory(getApplicationContext(), intent);
    }    

     /**
      * Extends BroadcastReceiver only so that onReceive can replace the shared context; the loader
      * listener turns Instances changes into widget refresh requests.
      */
     public static class CalendarFactory extends BroadcastReceiver implements RemoteViewsFactory,
             Loader.OnLoadCompleteListener<Cursor> {
        /**
         * A null projection and a null sort order make the loader fetch default columns in
         * provider order; onLoadComplete never reads the cursor, it only reacts to the load
         * finishing.
         */
        private static final String[] EVENT_PROJECTION = null;

        private static final String EVENT_SORT_ORDER = null;
        private ArrayList<Event> mEventsArray = new ArrayList<Event>();
        /**
         * Milliseconds passed to setUpdateThrottle, so content changes closer together than this
         * are merged into one reload.
         */
        public final long WIDGET_UPDATE_THROTTLE = 500;
        private CursorLoader mLoader;
        private int mAppWidgetId;
        /**
         * Counts completed loads since initLoader or the last reset in getLoadingView; compared
         * with mLock to decide whether to force another load or stop.
         */
        private int mLastLock;
        /**
         * Ceiling on mLastLock, shared by all factories because it is static; getLoadingView keeps
         * forcing loads until mLastLock reaches it.
         */
        private static volatile Integer mLock = 4;
        private boolean day_selected;
        private ArrayList<Task> mTasksArray = new ArrayList<Task>();

        /**
         * Base paint flags for row titles; rows add or clear Paint.STRIKE_THRU_TEXT_FLAG on top of
         * this value.
         */
        private static final int DEFAULT_PAINT_FLAG = 1281;

       static private final String ACTION_SEC_TASK_ITEM_CHECK = "ItemChecked";

       /**
        * Static and overwritten by each constructor and by onReceive, so all factories use
        * whichever context was set last.
        */
       private static Context mContext;

        private static Cursor mCursor;

        private TaskQueryHandler mTaskHandler;

        /**
         * Holds the day being shown; setSelectedTime rewrites it from now plus the stored
         * preferences before each event load.
         */
        private Time mTime;
        private SharedPreferences pref;

        private final Handler mHandler = new Handler();

        private Resources mResources;

        /**
         * White title color for events and open tasks; mTaskDimColor is used for completed task
         * titles.
         */
        int mTitleColor;
        int mTaskDimColor;

        /**
         * Importance values that bindPriority maps to icons; any other value makes it return null.
         */
        private static final int PRIORITY_LEVEL_HIGH = 2;
        private static final int PRIORITY_LEVEL_NORMAL = 1;
        private static final int PRIORITY_LEVEL_LOW = 0;

        protected CalendarFactory(Context context, Intent intent) {
            mContext = context;
            mTime = new Time(Utils.getTimeZone(context, null));
            mResources = mContext.getResources();
            ContentResolver cr = context.getContentResolver();
            pref = CalendarUtils.getSharedPreferences(context, MagazineAppWidgetProvider.prefsName);
            mTaskHandler = new TaskQueryHandler(cr);
            mEventLoader = new EventLoader(mContext);
            // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id;
            // getSelectedDay only reads preferences for ids above zero.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            mTitleColor = mResources.getColor(android.R.color.white);
            mTaskDimColor = mResources.getColor(R.color.mg_task_dim_color);
        }

        /**
         * Leaves every field at its initializer or null, so initLoader and the row methods rely on
         * the two-argument constructor.
         */
        public CalendarFactory() {
        }

        /**
         * Resets the load counter, builds a loader over the selected day's Instances range,
         * registers it with the widget id as loader id, and starts it.
         */
        public void initLoader() {
            Uri uri = createLoaderUri();
            synchronized (mLock) {
                mLastLock = 0;
            }
            String selection = null;
            mLoader = new CursorLoader(mContext, uri, EVENT_PROJECTION, selection, null,
                    EVENT_SORT_ORDER);
            mLoader.setUpdateThrottle(WIDGET_UPDATE_THROTTLE);
            if (mLoader != null) {
                mLoader.registerListener(mAppWidgetId, this);
                mLoader.startLoading();
            }
        }

        private Uri createLoaderUri() {
            long now = System.currentTimeMillis();
            Time time = new Time(Utils.getTimeZone(mContext, null));
            time.setToNow();
            int appWidgetId = mAppWidgetId;
            // For widget 7 the key is "day_selected7"; the same suffix scheme is used by
            // setSelectedTime.
            String daySelectedPrefKey = String.format("day_selected%d", appWidgetId);
            day_selected = pref.getBoolean(daySelectedPrefKey, false);
            if (day_selected) {
                // The stored day replaces today's day of month only when the day_selected flag is
                // set; month and year always come from the provider's mMonth.
                if (getSelectedDay() != null)
                    time.monthDay = Integer.parseInt(getSelectedDay());
            }
            time.month = MagazineAppWidgetProvider.mMonth.get(Calendar.MONTH);
            time.year = MagazineAppWidgetProvider.mMonth.get(Calendar.YEAR);
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            // Midnight of the chosen day, computed with DST ignored; end is one millisecond short
            // of 24 hours later, e.g. begin 1000 gives end 86400999.
            now = time.toMillis(true);
            long begin = now;
            long end = now + DateUtils.DAY_IN_MILLIS - 1;
            // Appends "begin/end" to the Instances URI, so the loader watches instances
            // overlapping that one day.
            return Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI,
                    Long.toString(begin) + "/" + end);
        }

        // get the selected day information from shared preferences
        private String getSelectedDay() {
            String selectedDay = null;
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
            // Reads the stored day only while this factory's id is among the provider's live
            // widget ids and is above zero; otherwise returns null.
            int[] appWidgetIds = widgetManager.getAppWidgetIds(MagazineAppWidgetProvider
                    .getComponentName(mContext));
            for (int appWidgetId : appWidgetIds) {
                if (mAppWidgetId > 0 && appWidgetId == mAppWidgetId) {
                    String selectedDayPrefKey = String.format("SelectedDay%d", appWidgetId);
                    selectedDay = pref.getString(selectedDayPrefKey, null);
                }
            }
            return selectedDay;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#onCreate()
         */
        public void onCreate() {
            // Starts the change-watching loader; row data arrives later through onDataSetChanged.
            initLoader();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#onDataSetChanged()
         */
        public void onDataSetChanged() {
            // Events are reloaded first because that call sets mTime, which reloadTasks then uses
            // for its due-date range.
            reloadCurrentDayEvents();
            reloadTasks();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#onDestroy()
         */
        @Override
        public void onDestroy() {
            // Releases the shared cursor, stops the loader and clears the shared EventLoader.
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

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#getLoadingView()
         */
        public RemoteViews getLoadingView() {
            // Each loading view forces another load while fewer than mLock loads have completed;
            // once the count reaches mLock the loader is cancelled, the counter reset and the
            // provider's resize flag cleared.
            if (mLastLock < mLock) {
                mLoader.forceLoad();
            } else {
                mLoader.cancelLoad();
                mLastLock = 0;
                MagazineAppWidgetProvider.widgetResize = false; // Resize complete
            }
            return new RemoteViews(mContext.getPackageName(),
                    R.layout.appwidget_loading);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#getViewAt(int)
         */
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = null;
            // Positions outside getCount yield a null view.
            if (position < 0 || position >= getCount()) {
                return rv;
            }

            Event event = null;
            // With neither events nor tasks, getCount still reports one row, the no-events message,
            // whose tap opens the editor.
            if ((getEventCount() + getTaskCount()) < 1) {
                rv = new RemoteViews(mContext.getPackageName(), R.layout.magazine_no_events);
                Intent intent = new Intent();
                intent.putExtra("no_events", true);
                rv.setOnClickFillInIntent(R.id.no_events_row, intent);
            } else if (!isTask(position)) {
                try {
                    // If the index falls outside mEventsArray, the row stays as the bare item
                    // layout with only the sticker hidden and no click intent.
                    event = mEventsArray.get(position);
                } catch (IndexOutOfBoundsException e) {
                    event = null;
                }
                rv = new RemoteViews(mContext.getPackageName(), R.layout.magazine_day_event_item);
                rv.setViewVisibility(R.id.sticker, View.GONE);
                if (event != null) {
                    // Events always use the base flags with strike-through cleared, since only
                    // completed tasks are struck through.
                    rv.setInt(R.id.day_item_title, "setPaintFlags", getPaintFlags()
                            & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    rv.setTextViewText(R.id.day_item_title, event.title);
                    rv.setTextColor(R.id.day_item_title, mTitleColor);
                    rv.setViewVisibility(R.id.day_item_time, View.VISIBLE);
                    rv.setViewVisibility(R.id.task_check, View.GONE);
                    rv.setViewVisibility(R.id.priority, View.GONE);
                    
                    if (event.allDay) {
                        rv.setTextViewText(R.id.day_item_time, getText(R.string.all_day_event));
                    } else {
                        long startMillis = event.startMillis;
                        long endMillis = event.endMillis;
                        String tz = Utils.getTimeZone(mContext, null);
                        // An empty time zone string is passed on as null.
                        tz = TextUtils.isEmpty(tz) ? null : tz;
                        CharSequence timeText = Utils.formatDateTimeString(mContext, false,
                                startMillis, endMillis, false, tz);
                        rv.setTextViewText(R.id.day_item_time, timeText);
                    }
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                            event.id);
                    // The fill-in intent is merged into the list's click template; the
                    // EventItemClick extra marks the row as an event when the click is received.
                    Intent fillInIntent = MagazineAppWidgetProvider.getLaunchEventFillInIntent(
                            mContext, event.id, event.startMillis, event.endMillis);
                    fillInIntent.putExtra("EventItemClick", true);
                    rv.setOnClickFillInIntent(R.id.day_event_row, fillInIntent);
                }
            } else {
                rv = null;
                // Task rows follow all event rows, e.g. with 3 events position 4 maps to task
                // index 1; an out-of-range index returns null.
                int taskPosition = getTaskPosition(position);
                if (taskPosition < 0 || taskPosition >= mTasksArray.size()) {
                    return rv;
                }
                Task task = mTasksArray.get(taskPosition);
                rv = new RemoteViews(mContext.getPackageName(), R.layout.magazine_day_event_item);

                if (task != null) {
                    rv.setTextViewText(R.id.day_item_title, task.subject);

                    rv.setViewVisibility(R.id.day_item_icon, View.GONE);
                    rv.setViewVisibility(R.id.day_item_time, View.GONE);
                    rv.setViewVisibility(R.id.sticker, View.GONE);

                    SimpleDateFormat dateFormat = null;
                    
                    if (Utils.isChinese()) {
                        // The date order letters choose the pattern, e.g. "ymd" becomes "YMD" and
                        // gives "yyyy/MM/dd, EEE"; any order other than YMD or DMY uses month
                        // first.
                        String formatString = new String(Utils.getDateFormatOrder()).toUpperCase();
                        String datePattern;

                        if (formatString.equalsIgnoreCase("YMD")) {
                            datePattern = "yyyy/MM/dd, EEE";
                        } else if (formatString.equalsIgnoreCase("DMY")) {
                            datePattern = "dd/MM/yyyy, EEE";
                        } else {
                            datePattern = "MM/dd/yyyy, EEE";
                        }

                        if (DateFormat.is24HourFormat(mContext)) {
                            dateFormat = new SimpleDateFormat(datePattern + " HH:mm");
                        } else {
                            dateFormat = new SimpleDateFormat(datePattern + " HH:mm aa");
                        }
                    } else {
                        if (DateFormat.is24HourFormat(mContext)) {
                            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
                        } else {
                            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm aa");
                        }
                    }
                    String dateTime = dateFormat.format(task.dueDate);
                    rv.setViewVisibility(R.id.repeat, View.GONE);
                    rv.setViewVisibility(R.id.task_check, View.VISIBLE);
                    // A transparent background leaves only the check icon visible.
                    rv.setInt(R.id.task_check, "setBackgroundColor", android.graphics.Color.TRANSPARENT);
                    // Completed tasks show the checked icon, the dim color and strike-through;
                    // open tasks show the unchecked icon, white and no strike-through.
                    if (task.complete) {
                        rv.setInt(R.id.task_check, "setImageResource", R.drawable.event_list_check_on);
                        rv.setTextColor(R.id.day_item_title, mTaskDimColor);
                        rv.setInt(R.id.day_item_title, "setPaintFlags", getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        rv.setInt(R.id.task_check, "setImageResource", R.drawable.event_list_check_off);
                        rv.setTextColor(R.id.day_item_title, mTitleColor);
                        rv.setInt(R.id.day_item_title, "setPaintFlags", getPaintFlags()
                                & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    // The check tap carries the task id and its current state, so the receiver can
                    // toggle it; getTaskItemPendingIntentTemplate sends such clicks to the
                    // provider.
                    Intent checkIntent = new Intent();
                    checkIntent.putExtra("TaskChecked", true);
                    checkIntent.putExtra("id", task.id);
                    checkIntent.putExtra("isChecked", task.complete);
                    rv.setOnClickFillInIntent(R.id.task_check, checkIntent);
                    Intent fillInIntent = MagazineAppWidgetProvider.getLaunchTaskFillInIntent(
                            mContext, task.id, task.dueDate);
                    fillInIntent.putExtra("TaskItemClick", true);
                    rv.setOnClickFillInIntent(R.id.day_event_row, fillInIntent);
                }

            }
            return rv;
        }

        // function to decode a bitmap from a file and cache it in the hashmap
        private Bitmap doDecoding(String path) {
            BufferedInputStream buf;
            Bitmap bMap = null;
            if (CalendarUtils.sBitmapCache.get(path) != null) {
                bMap = CalendarUtils.sBitmapCache.get(path);
            } else {
                try {
                    FileInputStream in = new FileInputStream(path);
                    buf = new BufferedInputStream(in);
                    byte[] bMapArray = new byte[buf.available()];
                    buf.read(bMapArray);
                    bMap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                    CalendarUtils.sBitmapCache.put(path, bMap);
                    if (in != null) {
                        in.close();
                    }
                    if (buf != null) {
                        buf.close();
                    }
                } catch (Exception e) {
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

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#getViewTypeCount()
         */
        public int getViewTypeCount() {
            // Two row layouts exist: the event or task item and the no-events message.
            return 2;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#hasStableIds()
         */
        public boolean hasStableIds() {
            // Ids come from getItemId, which uses the event or task id for each row.
            return true;
        }

        /**
         * High and low importance show their own icon, normal keeps the space hidden with
         * INVISIBLE, and any other value returns null instead of the views.
         */
        public RemoteViews bindPriority(RemoteViews rv, int importance) {
            switch (importance) {
            case PRIORITY_LEVEL_HIGH:
                rv.setViewVisibility(R.id.priority, View.VISIBLE);
                rv.setInt(R.id.priority, "setBackgroundResource", R.drawable.list_icon_priority);
                break;

            case PRIORITY_LEVEL_NORMAL:
                rv.setViewVisibility(R.id.priority, View.INVISIBLE);
                break;

            case PRIORITY_LEVEL_LOW:
                rv.setViewVisibility(R.id.priority, View.VISIBLE);
                rv.setInt(R.id.priority, "setBackgroundResource", R.drawable.list_icon_priority_low);
                break;
            default:
                rv = null;
                break;
            }
            return rv;
        }

        // update the visibility of the text view
        static void updateTextView(RemoteViews views, int id, int visibility, String string) {
            views.setViewVisibility(id, visibility);
            if (visibility == View.VISIBLE) {
                views.setTextViewText(id, string);
            }
        }

        /**
         * Request code 0 and no flags, so every caller gets the same broadcast template for this
         * action. The widget provider receives the task check click.
         */
        static PendingIntent getTaskItemPendingIntentTemplate(Context context) {
            Intent clickIntent = new Intent(context, MagazineAppWidgetProvider.class);
            clickIntent.setAction(MagazineAppWidgetProvider.ACTION_SEC_LIST_ITEM_CLICK);
            return PendingIntent.getBroadcast(context, 0,
                    clickIntent, 0);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.RemoteViewsService.RemoteViewsFactory#getCount()
         */
        public int getCount() {
            // At least one row is always reported so the no-events message can show, e.g. 0 and 0
            // give 1, while 2 events and 3 tasks give 5.
            return (getEventCount() + getTaskCount()) >= 1 ? (getEventCount() + getTaskCount())
                    : 1;
        }

        public long getItemId(int position) {
            // Returns 0 unless position is an event or a task row.
            if (position < 0 || position >= mEventsArray.size() + mTasksArray.size()) {
                return 0;
            }
            return !isTask(position) ? mEventsArray.get(position).id
                    : mTasksArray.get(getTaskPosition(position)).id;
        }

        /**
         * Positions at or past the event count are tasks, e.g. with 2 events positions 0 and 1 are
         * events and 2 onward are tasks.
         */
        public boolean isTask(int position) {
            return position >= getEventCount();
        }

        private int getTaskPosition(int position) {
            return isTask(position) ? position - getEventCount() : -1;
        }

        private int getEventPosition(int position) {
            return isTask(position) ? -1 : position - getTaskCount();
        }

        // function to do asynchronous task reload

        public void reloadTasks() {
            // Queries synced tasks due between midnight of mTime and 24 hours later, ordered by
            // due date and then by descending importance; the result arrives in TaskQueryHandler.
            Uri tasksUri = Utils.SYNCHED_TASKS_CONTENT_URI;
            Time t = new Time();
            t.set(mTime);
            t.hour = 0;
            t.minute = 0;
            t.second = 0;
            long startMillis = t.normalize(true);
            long endMillis = startMillis + DateUtils.DAY_IN_MILLIS;
            String dueDateSelection = Utils.getTaskSelection(mContext, startMillis, endMillis);

            // Query for tasks
            mTaskHandler.startQuery(TASK_QUERY_TOKEN, null, tasksUri, null, dueDateSelection, null,
                    " utc_due_date ASC, importance DESC");
        }

        // function that starts the event loader's background thread and does asynchronous
        // data query

        public void reloadCurrentDayEvents() {
            // Makes sure the loader thread runs, fixes mTime to the selected day, and loads one
            // day of events for its Julian day; the Runnable sorts the result and stores it.
            mEventLoader.startBackgroundThread();
            setSelectedTime();
            final long millis = mTime.normalize(true);
            int currentViewJulianDay = Utils.getJulianDay(millis, mTime.gmtoff);
            final ArrayList<Event> events = new ArrayList<Event>();
            mEventLoader.loadEventsInBackground(1, events, currentViewJulianDay, new Runnable() {

                @Override
                public void run() {
                    if (mContext != null) {
                        // Recomputes the Julian day from the same millis, using mTime's offset at
                        // the time the callback runs.
                        int currentViewJulianDay = Utils.getJulianDay(millis, mTime.gmtoff);
                        Utils.arrangeEventList(events, currentViewJulianDay);
                        setCurrentDayEvents(events);
                    }
                }
            }, null);
        }

        /**
         * Starts from now, then applies the stored day, the provider's month and year, and finally
         * any stored per-widget month and year, which override the provider's; stored values are
         * strings parsed as integers.
         */
        private void setSelectedTime() {
            mTime.setToNow();
            int appWidgetId = mAppWidgetId;
            String daySelectedPrefKey = String.format("day_selected%d", appWidgetId);
            String selectedDayPrefKey = String.format("SelectedDay%d", appWidgetId);
            String selectedMonthPrefKey = String.format("SelectedMonth%d", appWidgetId);
            String selectedYearPrefKey = String.format("SelectedYear%d", appWidgetId);
            // The stored day below is applied whenever it exists, whatever this flag holds.
            day_selected = pref.getBoolean(daySelectedPrefKey, false);

            if (pref.getString(selectedDayPrefKey, null) != null) {
                mTime.monthDay = Integer.parseInt(pref.getString(selectedDayPrefKey, null));
            }
            mTime.month = MagazineAppWidgetProvider.mMonth.get(Calendar.MONTH);
            mTime.year = MagazineAppWidgetProvider.mMonth.get(Calendar.YEAR);

            if (pref.getString(selectedMonthPrefKey, null) != null) {
                mTime.month = Integer.parseInt(pref.getString(selectedMonthPrefKey, null));
            }
            if (pref.getString(selectedYearPrefKey, null) != null) {
                mTime.year = Integer.parseInt(pref.getString(selectedYearPrefKey, null));
            }
        }

        /**
         * Keeps only the buffered tasks whose due date falls on the selected Julian day, both
         * sides computed with mTime's GMT offset, then swaps the filtered list in.
         */
        public void setTaskData() {
            long selectedJulianDay = Utils.getJulianDay(getSelectedMillis(), mTime.gmtoff);
            long gmtoff = mTime.gmtoff;
            ArrayList<Task> taskArray = new ArrayList<Task>();

            for (int i = 0; i < mTempTasksArray.size(); i++) {
                long taskDueDate = Utils.getJulianDay(mTempTasksArray.get(i).dueDate, gmtoff);
                if (selectedJulianDay == taskDueDate) {
                    taskArray.add(mTempTasksArray.get(i));
                }
            }
            mTasksArray = taskArray;
        }

        // get the selected time in millis
        private long getSelectedMillis() {
            // Rereads the preferences, then truncates the selected day to midnight.
            setSelectedTime();
            Time t = new Time();
            t.set(mTime);
            t.second = 0;
            t.minute = 0;
            t.hour = 0;
            return t.normalize(true);
        }

        /**
         * mTasksArray is rebuilt here, from whatever mTempTasksArray holds when the event load
         * finishes, and again when a task query completes later.
         */
        private void setCurrentDayEvents(ArrayList<Event> events) {
            // Clears the old list, then adopts the loaded list, and refilters tasks against the
            // buffered query result.
            mEventsArray.clear();
            mEventsArray = events;
            setTaskData();
        }

        /**
         * Every task from the latest query, before filtering by day; both setCurrentDayEvents and
         * task query completion filter from it.
         */
        private final ArrayList<Task> mTempTasksArray = new ArrayList<Task>();

        /**
         * Parses the cursor into Task objects and replaces the buffer with them; nothing changes
         * while mContext is null.
         */
        private void setTasks(Cursor tasksCursor) {
            if (mContext != null) {
                ArrayList<Task> tasks = new ArrayList<Task>();
                TaskHandler.constructTask(mContext, tasksCursor, tasks);
                mTempTasksArray.clear();
                for (int i = 0; i < tasks.size(); i++) {
                    mTempTasksArray.add(tasks.get(i));
                }
            }
        }

        // Function to get the total size of events
        private int getEventCount() {

            return mEventsArray.size();
        }

        // Function to get the total size of tasks
        private int getTaskCount() {

            return mTasksArray.size();
        }
        
        /**
         * Loads past the mLock ceiling only close their cursor; otherwise the widget list is told
         * to refresh, which triggers onDataSetChanged, and the counter grows.
         */
        public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
            synchronized (mLock) {
                if (mLastLock > mLock) {
                    cursor.close();
                } else {
                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
                    
                    // An id of -1 refreshes every widget of this provider instead of a single one.
                    if (mAppWidgetId == -1) {
                        int[] appWidgetIds = widgetManager
                                .getAppWidgetIds(MagazineAppWidgetProvider.getComponentName(mContext));
                        widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                                R.id.day_events_list_2x4);
                    } else {
                        widgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId,
                                R.id.day_events_list_2x4);
                    }
                    mLastLock++;
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the context shared by all factories with the one given to the receiver.
            mContext = context;
        }
        
        /**
         * Runs task queries off the caller's thread and delivers results on the thread that
         * created the handler.
         */
        private class TaskQueryHandler extends AsyncQueryHandler {

            public TaskQueryHandler(ContentResolver cr) {
                super(cr);
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor c) {
                // A null cursor keeps the previous task lists; otherwise the buffer is refilled,
                // filtered by day, and the cursor closed.
                if (c != null) {
                    setTasks(c);
                    setTaskData();
                    if (c != null) {
                       c.close();
                    }
                }
            }
        }
    }
}
