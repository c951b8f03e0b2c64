/*
 * Feeds the Agenda theme's list from one merged cursor built by two chained provider queries.
 * refresh asks Instances-by-day for events from the chosen day to the last day, and passes the
 * matching task selection along as the query cookie. When the events arrive, QueryHandler parks
 * them and starts the task query. When the tasks arrive, it wraps both cursors in an AgendaCursor
 * and swaps that in through changeCursor. getCount, getView and getEventByPosition all move that
 * one shared cursor to read a row, so a row position holds only until the next read.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Rows of the Agenda theme: the event instances and the tasks from the chosen day on, merged by
 * time through an AgendaCursor. Each row is a days_item view.
 */
public class AgendaWindowAdapter extends BaseAdapter {
    /** The last day the calendar handles (2036-12-31), where the window ends. */
    private static final int LAST_JULIAN_DAY = 2465059;
    /**
     * Tokens of the two chained queries; cancelling both drops any answer still pending from an
     * earlier refresh.
     */
    private static final int TOKEN_EVENTS = 0;
    private static final int TOKEN_TASKS = 1;

    /**
     * AgendaCursor reads the event id, title, begin and end at 0, 1, 7 and 8, and its column 1007
     * at 4.
     */
    private static final String[] EVENT_PROJECTION = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.EVENT_TIMEZONE,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END
    };
    /**
     * Positions in EVENT_PROJECTION, read off the merged cursor for event rows; they hold only
     * while the projection keeps this order.
     */
    private static final int INDEX_ALL_DAY = 2;
    private static final int INDEX_COLOR = 3;
    // Tasks are read as whole syncTasks rows, by position as AgendaCursor does.
    private static final int TASK_INDEX_COMPLETE = 13;
    private static final int TASK_INDEX_ACCOUNT_KEY = 37;

    /**
     * Filled by getEventByPosition with the shared cursor; the Context passed in is not kept.
     */
    static class DayAdapterInfo {
        AgendaCursor cursor;

        DayAdapterInfo(Context context) {
        }
    }

    /**
     * Values copied out of one row, so they stay valid after the shared cursor moves.
     */
    static class EventInfo {
        boolean isTask;
        long id;
        long begin;
        long end;
    }

    private final SPlannerAppWidgetActivity mActivity;
    private final AgendaListView mAgendaListView;
    private final QueryHandler mQueryHandler;
    private final ImageLoader mImageLoader;
    /**
     * The current merged rows, closed by changeCursor and close before being let go; null until
     * the first task answer arrives, so getCount is 0 until then.
     */
    private AgendaCursor mCursor;
    /**
     * Only read in refresh, so a change takes effect at the next refresh and not before.
     */
    private boolean mHideDeclined;
    private boolean mNotificationMoment;
    boolean mAllChecked;
    boolean mBeforeTodayChecked;
    private HashMap<Long, Boolean> mCheckIds = new HashMap<Long, Boolean>();

    public AgendaWindowAdapter(SPlannerAppWidgetActivity activity, AgendaListView listView) {
        mActivity = activity;
        mAgendaListView = listView;
        // QueryHandler's constructor reads mActivity's content resolver, so it has to be built
        // after mActivity is assigned.
        mQueryHandler = new QueryHandler();
        mImageLoader = new ImageLoader(activity);
    }

    /**
     * Re-queries the rows from goTo's day on; the events come first, the tasks are asked for when
     * they arrive, and the list changes once both are in.
     */
    public void refresh(Time goTo, boolean forced) {
        // Works on a copy, so normalizing and moving to the start of the day leave the caller's
        // Time as it was.
        Time time = new Time(goTo);
        long millis = time.normalize(true);
        // Julian day of goTo itself, used as the first day in the by-day URI.
        int startDay = Utils.getJulianDay(millis, time.gmtoff);
        Utils.setTimeToStartOfDay(time);
        // Midnight of the chosen day, the lower bound of the task selection.
        long startMillis = time.normalize(true);
        // The upper task bound is midnight after LAST_JULIAN_DAY, so tasks due at any time on that
        // last day still fall in range.
        long endMillis = Utils.setJulianDay(time, LAST_JULIAN_DAY + 1);

        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        // The URI ends in the first and last Julian day, e.g. .../2459000/2465059 when startDay is
        // 2459000.
        builder.appendPath(Integer.toString(startDay)).appendPath(Integer.toString(LAST_JULIAN_DAY));
        String selection = CalendarContract.Instances.VISIBLE + "=?";
        String[] selectionArgs = new String[] { "1" };
        if (mHideDeclined) {
            selection += " AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=?";
            // The arguments must match the placeholders in order: VISIBLE first, then the declined
            // status.
            selectionArgs = new String[] { "1", Integer.toString(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) };
        }
        // The returned selection replaces the built one, so any contact-event filter is added on
        // top of the visibility and declined clauses.
        selection = Utils.getHideContactEventSelection(mActivity, selection);

        // Both tokens are cancelled first, so a late events or tasks answer from an older refresh
        // cannot land on top of this one.
        mQueryHandler.cancelOperation(TOKEN_EVENTS);
        mQueryHandler.cancelOperation(TOKEN_TASKS);
        // The cookie carries the task selection to onQueryComplete, where it becomes the selection
        // of the task query; events come sorted by begin time.
        mQueryHandler.startQuery(TOKEN_EVENTS, Utils.getTaskSelection(startMillis, endMillis),
                builder.build(), EVENT_PROJECTION, selection, selectionArgs,
                CalendarContract.Instances.BEGIN + " ASC");
    }

    /**
     * Chains the two queries: an events answer is held in mEvents until the task answer arrives.
     */
    private class QueryHandler extends AsyncQueryHandler {
        private Cursor mEvents;

        QueryHandler() {
            super(mActivity.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (token == TOKEN_EVENTS) {
                // An events cursor whose task answer never came is closed before being replaced.
                if (mEvents != null) {
                    mEvents.close();
                }
                mEvents = cursor;
                // A null projection returns whole syncTasks rows, which the TASK_INDEX_* positions
                // rely on; tasks are sorted by due date, then higher importance first.
                startQuery(TOKEN_TASKS, null, Utils.SYNCHED_TASKS_CONTENT_URI, null, (String) cookie,
                        null, " utc_due_date ASC, importance DESC");
                return;
            }
            // A task answer: the held events and this cursor are combined into one AgendaCursor.
            AgendaCursor agenda = new AgendaCursor();
            agenda.setCalendarCursor(mEvents);
            agenda.setTaskCursor(cursor);
            // Cleared so the next events answer does not close a cursor the AgendaCursor now
            // reads.
            mEvents = null;
            // One pass from the first row records where each row comes from, after which any row
            // can be reached directly.
            agenda.moveToPosition(-1);
            while (agenda.moveToNext()) {
            }
            changeCursor(agenda);
        }
    }

    /**
     * The old cursor is closed before the new one is stored. The empty-list container is shown at
     * zero rows and hidden otherwise, and is skipped when the list view has none.
     */
    private void changeCursor(AgendaCursor cursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
        notifyDataSetChanged();
        if (mAgendaListView.mNoEventContainer != null) {
            mAgendaListView.mNoEventContainer.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the row's event or task, or null for a position outside the list; info gets the
     * cursor, left on that row.
     */
    public EventInfo getEventByPosition(int position, DayAdapterInfo info, boolean forward) {
        // moveToPosition fails for positions outside 0..count-1, and that case returns null.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return null;
        }
        // info shares the adapter's cursor, so any later read by getView or another lookup moves
        // the row it is on.
        info.cursor = mCursor;
        EventInfo event = new EventInfo();
        event.isTask = mCursor.isTask();
        event.id = mCursor.getLong(AgendaCursor.ID);
        event.begin = mCursor.getLong(AgendaCursor.BEGIN);
        event.end = mCursor.getLong(AgendaCursor.END);
        return event;
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // A fresh DayAdapterInfo per call, so callers get the EventInfo, or null, without touching
        // a caller-held info.
        return getEventByPosition(position, new DayAdapterInfo(mActivity), true);
    }

    @Override
    public long getItemId(int position) {
        EventInfo event = getEventByPosition(position, new DayAdapterInfo(mActivity), true);
        // -1 stands for a position with no row.
        return event == null ? -1 : event.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused and only its fields are reset below.
        if (v == null) {
            v = LayoutInflater.from(mActivity).inflate(R.layout.days_item, parent, false);
        }
        ImageView color = (ImageView) v.findViewById(R.id.day_item_color);
        TextView title = (TextView) v.findViewById(R.id.day_item_title);
        TextView time = (TextView) v.findViewById(R.id.day_item_time);
        CheckBox check = (CheckBox) v.findViewById(R.id.task_check);
        // When the row cannot be reached, the view is returned with whatever it showed before.
        if (!mCursor.moveToPosition(position)) {
            return v;
        }
        String text = mCursor.getString(AgendaCursor.TITLE);
        // A null or blank title shows the no-title label.
        if (text == null || text.trim().length() == 0) {
            text = mActivity.getString(R.string.no_title_label);
        }
        title.setText(text);
        long begin = mCursor.getLong(AgendaCursor.BEGIN);
        // Task rows: the colour comes from the account key column, the time line shows only the
        // begin value, and the checkbox mirrors complete==1 but cannot be toggled here.
        if (mCursor.isTask()) {
            color.setBackgroundColor(TaskAccount.getTaskColor(mActivity, mCursor.getInt(TASK_INDEX_ACCOUNT_KEY)));
            time.setText(Utils.formatDateTimeString(mActivity, true, begin, begin, false, null));
            check.setVisibility(View.VISIBLE);
            check.setChecked(mCursor.getInt(TASK_INDEX_COMPLETE) == 1);
            check.setEnabled(false);
        } else {
            color.setBackgroundColor(mCursor.getInt(INDEX_COLOR));
            // All-day instances are stored at UTC midnight, so they are formatted in UTC and
            // suffixed with the all-day label.
            if (mCursor.getInt(INDEX_ALL_DAY) != 0) {
                time.setText(Utils.formatDateTimeString(mActivity, true, begin, begin, false, Time.TIMEZONE_UTC)
                        + " " + mActivity.getString(R.string.all_day_event));
            } else {
                // Timed events show a begin–end range in the app's time zone.
                time.setText(Utils.formatDateTimeString(mActivity, false, begin,
                        mCursor.getLong(AgendaCursor.END), true, Utils.getTimeZone(mActivity, null)));
            }
            // Hidden here because recycled views may last have shown a task.
            check.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Applies at the next refresh; no requery is started.
     */
    public void setHideDeclinedEvents(boolean hideDeclined) {
        mHideDeclined = hideDeclined;
    }

    public void setNotificationMoment(boolean notificationMoment) {
        mNotificationMoment = notificationMoment;
    }

    public boolean getAllChecked() {
        return mAllChecked;
    }

    public boolean getBeforeTodayChecked() {
        return mBeforeTodayChecked;
    }

    public HashMap<Long, Boolean> getCheckIds() {
        return mCheckIds;
    }

    public void setCheckIds(HashMap<Long, Boolean> checkIds) {
        mCheckIds = checkIds;
    }

    public void stopImageLoaderThread() {
        mImageLoader.stopThread();
    }

    /**
     * Cancels pending queries before closing, so no answer arrives afterwards to install a new
     * cursor; a held mEvents cursor is not touched.
     */
    public void close() {
        mQueryHandler.cancelOperation(TOKEN_EVENTS);
        mQueryHandler.cancelOperation(TOKEN_TASKS);
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
