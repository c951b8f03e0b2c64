/*
 * Drives the Today layout of the activity widget. Every day change goes through goTo, which moves
 * mTime, updates the header and calls reloadCurrentDayEvents. That method loads the day's events
 * through EventLoader, then starts an async task query whose answer lands in setTasks, which
 * refreshes the list. The adapter, openItem and getView all treat positions below the event count
 * as events and the rest as tasks. onPause and onResume stop and restart the loader and catch a
 * date change, and onDestroy detaches listeners and nulls mEventList so that late task answers are
 * ignored.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;

import java.util.ArrayList;
import java.util.Date;

/**
 * Today theme of the activity widget ("Today", "Today_mini"): one day's events, all-day first,
 * then the tasks due that day, with previous/next day, Today and New event buttons. It opens on
 * today.
 */
public class TodayTheme implements ActivityWidgetTheme {
    private Activity mActivity;
    private ImageButton mPrevDay;
    private ImageButton mNextDay;
    private ImageButton mNewEvent;
    private Button mGoToday;
    private TextView mTodayView;
    private LinearLayout mDateContainer;
    private LinearLayout mNoEventView;
    private FrameLayout mListContainerView;
    private ListView mEventList;
    private EventAdapter mEventAdapter;

    /**
     * Its background thread is stopped in onPause and onDestroy and restarted in onResume.
     */
    private EventLoader mEventLoader;
    /**
     * Uses token 0 only, so a cancelOperation(0) drops whatever task query is pending.
     */
    private AsyncQueryHandler mTaskHandler;
    /**
     * Replaced as a whole on each load, never filled in place, so the adapter always sees one
     * complete day.
     */
    private ArrayList<Event> mEventsArray = new ArrayList<Event>();
    private ArrayList<Task> mTasksArray = new ArrayList<Task>();
    /** The shown day, at 00:00. */
    private Time mTime;
    /**
     * The yyyymmdd date at the last pause; null until the first pause, so the first resume never
     * jumps.
     */
    private String mDateOnPause;

    public TodayTheme(Activity activity, String themeName) {
        mActivity = activity;
        // Replaces the activity's content, so each findViewById below looks inside today_theme.
        activity.setContentView(R.layout.today_theme);
        mPrevDay = (ImageButton) activity.findViewById(R.id.prev_month);
        mNextDay = (ImageButton) activity.findViewById(R.id.next_month);
        mNewEvent = (ImageButton) activity.findViewById(R.id.new_event);
        mGoToday = (Button) activity.findViewById(R.id.go_today);
        mTodayView = (TextView) activity.findViewById(R.id.dateoftoday);
        mDateContainer = (LinearLayout) activity.findViewById(R.id.date_container);
        mNoEventView = (LinearLayout) activity.findViewById(R.id.no_event_container);
        mListContainerView = (FrameLayout) activity.findViewById(R.id.event_list_container);
        mEventList = (ListView) activity.findViewById(R.id.month_event_list);

        mEventLoader = new EventLoader(activity);
        mTaskHandler = new AsyncQueryHandler(activity.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A null cursor leaves the list as it was; otherwise the rows are copied into Task
                // objects before the cursor is closed.
                if (cursor != null) {
                    setTasks(cursor);
                    cursor.close();
                }
            }
        };
        mEventAdapter = new EventAdapter();
        mEventList.setAdapter(mEventAdapter);
        mEventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });

        mPrevDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // goTo normalizes, so on the 1st this asks for day 0, which becomes the last day
                // of the previous month.
                goTo(mTime.monthDay - 1);
            }
        });
        mNextDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Likewise, day 32 of a 31-day month becomes the 1st of the next month.
                goTo(mTime.monthDay + 1);
            }
        });
        mGoToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToToday();
            }
        });
        // Shared by the New event button and the empty-list view; the editor opens at the shown
        // day.
        View.OnClickListener newEvent = new View.OnClickListener() {
            public void onClick(View v) {
                Utils.launchEditEvent(mActivity, mTime);
            }
        };
        mNewEvent.setOnClickListener(newEvent);
        mNoEventView.setOnClickListener(newEvent);
        // The date header opens the calendar's day view at the shown day, passed as beginTime in
        // milliseconds.
        mDateContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("beginTime", mTime.toMillis(true));
                intent.putExtra("VIEW", "DAY");
                mActivity.startActivity(intent);
            }
        });

        // The theme opens on today.
        goToToday();
    }

    /**
     * mTime is set to now first, because goTo builds the new day from mTime's month and year.
     */
    private void goToToday() {
        Time today = new Time();
        today.setToNow();
        mTime = today;
        goTo(today.monthDay);
    }

    /** Shows the given day of mTime's month (normalized); a day outside the calendar's range does nothing. */
    private void goTo(int monthDay) {
        // Works on a copy, so mTime changes only once the new day passes the range check.
        Time time = new Time(mTime);
        time.monthDay = monthDay;
        Utils.setTimeToStartOfDay(time);
        // An out-of-range day leaves the header, buttons and list untouched.
        if (!Utils.isValidRange(time)) {
            return;
        }
        mTime = time;
        boolean isToday = Utils.isToday(mTime);
        // The Today button is disabled while today is shown.
        mGoToday.setEnabled(!isToday);
        String date = DateUtils.formatDateTime(mActivity, mTime.toMillis(true), DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
        // Today's date gets the goto_today label in front and its own colour.
        mTodayView.setText(isToday ? mActivity.getString(R.string.goto_today) + " " + date : date);
        mTodayView.setTextColor(mActivity.getResources().getColor(
                isToday ? R.color.today_label_color : R.color.default_date_of_today));
        reloadCurrentDayEvents();
    }

    /**
     * Loads the shown day's events; when they arrive, its tasks are asked for, and the list changes
     * once those are in.
     */
    public void reloadCurrentDayEvents() {
        // mTime is at 00:00, so millis is the day's start and julianDay is the loader's key.
        final long millis = mTime.toMillis(true);
        final int julianDay = Utils.getJulianDay(millis, mTime.gmtoff);
        // A new list per call, so a load still running never writes into the list on screen.
        final ArrayList<Event> events = new ArrayList<Event>();
        mEventLoader.loadEventsInBackground(1, events, julianDay, new Runnable() {
            public void run() {
                // Orders the day's events, all-day ones first, before they replace mEventsArray.
                Utils.arrangeEventList(events, julianDay, mActivity);
                mEventsArray = events;
                // Drops a task query still pending from an earlier day, so only this day's tasks
                // are delivered.
                mTaskHandler.cancelOperation(0);
                // Tasks are selected over a window one DAY_IN_MILLIS long from the day's midnight,
                // sorted by due date, then higher importance first.
                mTaskHandler.startQuery(0, null, Utils.SYNCHED_TASKS_CONTENT_URI, TaskHandler.TASK_PROJECTION,
                        Utils.getTaskSelection(millis, millis + DateUtils.DAY_IN_MILLIS), null,
                        " utc_due_date ASC, importance DESC");
            }
        }, null);
    }

    private void setTasks(Cursor cursor) {
        // Null after onDestroy; a task answer arriving later is ignored.
        if (mEventList == null) {
            return;
        }
        ArrayList<Task> tasks = new ArrayList<Task>();
        // constructTask adds nothing for an empty cursor, so the fresh list stays empty and the
        // previous day's tasks disappear.
        TaskHandler.constructTask(mActivity, cursor, tasks);
        mTasksArray = tasks;
        mEventAdapter.notifyDataSetChanged();
        // With no events and no tasks, the empty view replaces the list.
        boolean empty = mEventAdapter.getCount() == 0;
        mNoEventView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mListContainerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void openItem(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Positions below the event count are events; the event's begin and end are passed so the
        // right instance opens.
        if (position < mEventsArray.size()) {
            Event event = mEventsArray.get(position);
            intent.setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id));
            intent.setClassName("com.android.calendar", "com.android.calendar.EventInfoActivity");
            intent.putExtra("beginTime", event.startMillis);
            intent.putExtra("endTime", event.endMillis);
        } else {
            // Tasks follow the events, e.g. with 3 events, position 4 is task 1.
            Task task = mTasksArray.get(position - mEventsArray.size());
            intent.setData(ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI, task.id));
            intent.setClassName("com.android.calendar", "com.android.calendar.task.TaskInfoActivity");
        }
        // Opened as a new task of the calendar app, clearing activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mActivity.startActivity(intent);
    }

    /**
     * Goes to today when the date changed while paused, and restarts the loader stopped in
     * onPause.
     */
    public void onResume() {
        Time now = new Time();
        now.setToNow();
        // Paused before midnight and resumed after it, the yyyymmdd strings differ and the view
        // jumps to the new today.
        if (mDateOnPause != null && !mDateOnPause.equals(now.format("%Y%m%d"))) {
            goToToday();
        }
        mEventLoader.startBackgroundThread();
    }

    public void onPause() {
        Time now = new Time();
        now.setToNow();
        // Only the calendar date is kept, which is all onResume compares.
        mDateOnPause = now.format("%Y%m%d");
        mEventLoader.stopBackgroundThread();
    }

    public void onRefresh() {
        reloadCurrentDayEvents();
    }

    /**
     * Detaches every listener set in the constructor, stops and clears the loader and cancels the
     * task query. Nulling mEventList makes a late task answer return early in setTasks.
     */
    public void onDestroy() {
        mPrevDay.setOnClickListener(null);
        mNextDay.setOnClickListener(null);
        mNewEvent.setOnClickListener(null);
        mGoToday.setOnClickListener(null);
        mNoEventView.setOnClickListener(null);
        mDateContainer.setOnClickListener(null);
        mEventList.setOnItemClickListener(null);
        mEventLoader.stopBackgroundThread();
        mEventLoader.clear();
        mTaskHandler.cancelOperation(0);
        mEventList = null;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // This theme handles no touches itself.
        return false;
    }

    /**
     * Rows are the events first, then the tasks, matching openItem's split.
     */
    private class EventAdapter extends BaseAdapter {
        public int getCount() {
            return mEventsArray.size() + mTasksArray.size();
        }

        public Object getItem(int position) {
            return position < mEventsArray.size() ? mEventsArray.get(position)
                    : mTasksArray.get(position - mEventsArray.size());
        }

        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever either list changes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; every field is reset below because a row may have shown
            // either kind of item.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(mActivity).inflate(R.layout.day_event_item, parent, false);
            ImageView color = (ImageView) v.findViewById(R.id.day_item_color);
            TextView title = (TextView) v.findViewById(R.id.day_item_title);
            TextView time = (TextView) v.findViewById(R.id.day_item_time);
            CheckBox check = (CheckBox) v.findViewById(R.id.task_check);
            ImageView priority = (ImageView) v.findViewById(R.id.priority);
            ImageView alarm = (ImageView) v.findViewById(R.id.alarm);
            // Cleared before setChecked below, so rebinding a recycled row to another task does
            // not write a completion change to the provider.
            check.setOnCheckedChangeListener(null);
            if (position < mEventsArray.size()) {
                Event event = mEventsArray.get(position);
                color.setBackgroundColor(event.color);
                title.setText(event.title);
                // Clears any strike-through left from a completed task shown earlier in this view.
                title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                time.setVisibility(View.VISIBLE);
                time.setText(event.allDay ? mActivity.getString(R.string.all_day_event)
                        : Utils.formatDateTimeString(mActivity, false, event.startMillis, event.endMillis,
                                false, Utils.getTimeZone(mActivity, null)));
                alarm.setVisibility(event.hasAlarm ? View.VISIBLE : View.GONE);
                check.setVisibility(View.GONE);
                priority.setVisibility(View.GONE);
                return v;
            }
            // Task index is offset by the event count.
            final Task task = mTasksArray.get(position - mEventsArray.size());
            color.setBackgroundColor(task.color);
            title.setText(task.subject);
            if (task.complete) {
                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                title.setPaintFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            time.setVisibility(View.GONE);
            alarm.setVisibility(task.reminderSet ? View.VISIBLE : View.GONE);
            // 0 is low and 2 high priority; medium shows no icon.
            priority.setVisibility(task.importance == 1 ? View.GONE : View.VISIBLE);
            // Importance 0 uses the low icon, anything else the normal priority icon.
            priority.setBackgroundResource(task.importance == 0 ? R.drawable.list_icon_priority_low
                    : R.drawable.list_icon_priority);
            check.setVisibility(View.VISIBLE);
            check.setChecked(task.complete);
            // Tasks of accounts that cannot be changed from here keep their box as it is.
            check.setEnabled(TaskHandler.canModify(task.accountName));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes complete as 1 or 0 and stamps date_completed with the current time in
                    // either case.
                    ContentValues values = new ContentValues(2);
                    values.put("complete", isChecked ? 1 : 0);
                    values.put("date_completed", new Date().getTime());
                    Uri uri = ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI, task.id);
                    // The list is not reloaded here, so the strike-through follows only when the
                    // row is next bound.
                    mActivity.getContentResolver().update(uri, values, null, null);
                }
            });
            return v;
        }
    }
}
