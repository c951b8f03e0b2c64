/*
 * Helpers for the calendar widget. They open the calendar's event editor at a default start,
 * convert between Julian days and times and between all-day UTC and local times, format date and
 * time strings, and sort event lists so all-day entries come first. Calendar settings are read
 * from the multi-process preferences file "preferfromCalendar", which SetPreferenceFromCalendar
 * fills. A manual sync runs in three steps: startCalendarMetafeedSync queues two queries on an
 * AccountQueryHandler, onQueryComplete passes each cursor and its Boolean cookie to
 * RefreshInBackground, and that task requests one sync per account. getTimeZone and
 * formatDateRange share the single static mTZUtils.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils.MAX_JULIANDAY;
import static com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils.MIN_JULIANDAY;

import android.accounts.Account;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.calendar.TaskContract;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class Utils {
    public static boolean DEBUG = true;
    private static final String TAG = "SPlannerAppWidget.Utils";
    public static boolean AS_FLAG = true;
    public static String sMySingle = null;
    public static Integer sTaskId = null;
    public static int HORIZONTAL_SCROLL_THRESHOLD = 50;
    /**
     * Sent as the "edit_mode" extra by launchEditEvent.
     */
    public static long EDIT_EVENT = 1;
    public final static int CALENDAR_COLOR_FACEBOOK = Color.rgb(68,125,255);

    /**
     * Shared time-zone helper built on the calendar preferences name. Every time-zone lookup and
     * date-range format in this class goes through it.
     */
    private static final CalendarUtils.TimeZoneUtils mTZUtils = new CalendarUtils.TimeZoneUtils("com.android.calendar_preferences");

    /**
     * Opens the calendar's event editor with a one-hour slot. On today the slot starts at the next
     * whole hour (14:37 gives 15:00 to 16:00). On any other day it starts at 08:00.
     */
    public static void launchEditEvent(Context context, Time selectedDay) {
        final Time newEventTime = new Time();
        newEventTime.set(selectedDay);

        Time EventStartTime = new Time();
        if (isToday(newEventTime)) {
            EventStartTime.setToNow();
            // At 23:xx this makes hour 24, and normalize rolls it over to 00:00 of the next day.
            EventStartTime.hour++;
        } else {
            EventStartTime.set(newEventTime);
            EventStartTime.hour = 8;
        }
        EventStartTime.minute = 0;
        EventStartTime.second = 0;

        // The zone must be set before normalize so the wall-clock fields are read in the
        // calendar's zone.
        EventStartTime.timezone = getTimeZone(context, null);
        final long startMillis = EventStartTime.normalize(true);
        final long endMillis = startMillis + DateUtils.HOUR_IN_MILLIS;

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName("com.android.calendar", "com.android.calendar.EditEventActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("beginTime", startMillis);
        intent.putExtra("endTime", endMillis);
        intent.putExtra("edit_mode", EDIT_EVENT);
        context.startActivity(intent);
    }

    /**
     * Only zeroes the time fields. The caller must normalize if it needs millis.
     */
    static void setTimeToStartOfDay(Time time) {
        time.second = 0;
        time.minute = 0;
        time.hour = 0;
    }

    /**
     * normalize returns -1 for a time it cannot represent. Otherwise the time's Julian day must
     * lie within MIN_JULIANDAY..MAX_JULIANDAY inclusive.
     */
    public static boolean isValidRange(Time t) {
        long tMillis = t.normalize(true);
        if (tMillis != -1 && getJulianDay(tMillis, t.gmtoff) >= MIN_JULIANDAY && getJulianDay(tMillis, t.gmtoff) <= MAX_JULIANDAY)
            return true;
        else
            return false;
    }

    /**
     * Division truncates toward zero, so a negative millis is first moved back by a day minus 1 ms
     * to get a floor. For example, millis -1 with gmtoff 0 becomes -86400000, giving
     * EPOCH_JULIAN_DAY - 1. Without this it would give EPOCH_JULIAN_DAY.
     */
    public static int getJulianDay(long millis, long gmtoff) {
        long offsetMillis = gmtoff * DateUtils.SECOND_IN_MILLIS;
        if (millis < 0)
            millis -= (DateUtils.DAY_IN_MILLIS - 1);
        return (int) ((millis + offsetMillis) / DateUtils.DAY_IN_MILLIS) + Time.EPOCH_JULIAN_DAY;
    }

    /**
     * Moves time to local midnight of the given Julian day and returns its millis. The computed
     * millis are UTC midnight, which in the local zone may fall on a neighboring day. The measured
     * difference corrects monthDay. In UTC-5, for day J, set() gives 19:00 on day J-1, so diff is
     * 1 and monthDay moves forward one day before the time is zeroed.
     */
    public static long setJulianDay(Time time, int julianDay) {
        long millis = (julianDay - Time.EPOCH_JULIAN_DAY) * DateUtils.DAY_IN_MILLIS;
        time.set(millis);
        int approximateDay = getJulianDay(millis, time.gmtoff);
        int diff = julianDay - approximateDay;
        time.monthDay += diff;
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        return time.normalize(true);
    }

    /**
     * Builds the display text for an event. All-day events show one date, or "start ~ end". Timed
     * events with equal start and end show only the start time. Timed events with different dates
     * show date and time on both sides. When both fall on the same date, an ongoing event shows
     * the date and the time range. Otherwise the tablet config shows the range, and other devices
     * show only the start time.
     */
    static String formatDateTimeString(Context context, boolean allDay, long startMillis, long endMillis, boolean ongoing, String timeZone) {
        int formatTime;
        String dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        String currentDateFormat = context.getResources().getString(R.string.ddMMM);
        final boolean defaultType = getConfigBool(context, R.bool.tablet_config);
        String viewType = context.getResources().getString(R.string.list_day_format);

        String displayTime = null;

        // The default day-first pattern switches to month-first when the system date format is
        // month-first or year-first.
        if (dateFormat != null) {
            if (dateFormat.equals("MM-dd-yyyy") || dateFormat.equals("yyyy-MM-dd"))
                currentDateFormat = context.getResources().getString(R.string.MMMdd);
        }

        if (allDay) {

            if (startMillis == endMillis)
                displayTime = TwDateFormat.format(currentDateFormat, startMillis, timeZone, viewType).toString();
            else
                displayTime = TwDateFormat.format(currentDateFormat, startMillis, timeZone, viewType).toString()
                        + " ~ " + TwDateFormat.format(currentDateFormat, endMillis, timeZone, viewType).toString();
        } else {
            String dateTimeRangeStart = TwDateFormat.format(currentDateFormat, startMillis, timeZone, viewType).toString();
            String dateTimeRangeEnd = TwDateFormat.format(currentDateFormat, endMillis, timeZone, viewType).toString();

            formatTime = DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_SHOW_TIME;
            if (DateFormat.is24HourFormat(context)) {
                formatTime |= DateUtils.FORMAT_24HOUR;
            }

            // Turns lowercase markers into spaced uppercase ones, so "3:00pm" becomes "3:00 PM".
            String timeRangeStart = TwDateUtils.formatDateTime(context, startMillis, formatTime, timeZone)
                    .replace("pm", " PM").replace("am", " AM");
            String timeRangeEnd = TwDateUtils.formatDateTime(context, endMillis, formatTime, timeZone)
                    .replace("pm", " PM").replace("am", " AM");

            if (startMillis != endMillis) {
                if (dateTimeRangeStart.equals(dateTimeRangeEnd)) {
                    if (ongoing)
                        displayTime = dateTimeRangeStart + " " + timeRangeStart + " - " + timeRangeEnd;
                    else {
                        if (defaultType)
                            displayTime = timeRangeStart + " - " + timeRangeEnd;
                        else
                            displayTime = timeRangeStart;
                    }
                } else
                    displayTime = dateTimeRangeStart + " " + timeRangeStart + " - " + dateTimeRangeEnd + " " + timeRangeEnd;
            } else
                displayTime = timeRangeStart;
        }

        return displayTime;
    }

    public static String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
        return mTZUtils.formatDateRange(context, startMillis, endMillis, flags);
    }

    /**
     * Values are stored as strings. Anything other than "true", in any case, parses to false.
     */
    public static boolean getCalendarPreferenceHideDeclined(Context context) {
        return Boolean.parseBoolean(Utils.GetPreferenceFromCalendar(context, "preferences_hide_declined", "false"));
    }

    /**
     * Reads the calendar package's own default preferences when its context can be created.
     * Otherwise it falls back to this app's defaults. The value is true when unset.
     */
    public static boolean getCalendarPreferenceNotificationMoment(Context context) {
        Context cal = null;
        try {
            cal = context.createPackageContext("com.android.calendar", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cal != null ? cal : context);
        return sharedPreferences.getBoolean("preferences_notification_moment", true);
    }

    public static int getListByTask(Context context) {
        // The stored string must be an integer, or parseInt throws NumberFormatException.
        return Integer.parseInt(Utils.GetPreferenceFromCalendar(context, "preferences_list_by", "0"));
    }

    public static boolean getCalendarPreferenceHideContactEvent(Context context) {
        return Boolean.parseBoolean(Utils.GetPreferenceFromCalendar(context, "preferences_hide_contacts_events", "false"));
    }

    /**
     * commit writes synchronously. MODE_MULTI_PROCESS lets other processes of the app see the
     * change on their next getSharedPreferences.
     */
    public static void SetPreferenceFromCalendar(Context context, String param, String val) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("preferfromCalendar", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(param, val);
        editor.commit();
    }

    /**
     * Returns val when the key is absent.
     */
    public static String GetPreferenceFromCalendar(Context context, String param, String val) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("preferfromCalendar", Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(param, val);
    }

    /**
     * Reads localTimeMillis as wall-clock fields in tz, then relabels those same fields as UTC.
     * Midnight local in UTC+9 becomes 00:00 UTC on the same date. The recycle object is
     * overwritten.
     */
    public static long convertAlldayLocalToUTC(Time recycle, long localTimeMillis, String tz) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = tz;
        recycle.set(localTimeMillis);
        recycle.timezone = Time.TIMEZONE_UTC;
        return recycle.normalize(true);
    }

    /**
     * Keeps only events whose day span covers index, or all events when index is -1. It rewrites
     * the list with all-day events first and timed events after, each group in its original order.
     * If nothing matches, the list ends up empty.
     */
    public static void arrangeEventList(ArrayList<Event> events, int index, Activity activity) {
        boolean hasAction = false;
        ArrayList<Event> alldayEvents = new ArrayList<Event>();
        ArrayList<Event> norEvents = new ArrayList<Event>();

        for (Event event : events) {
            if (index != -1) {
                if (event.startDay > index || event.endDay < index)
                    continue;
            }
            if (event.allDay) {
                alldayEvents.add(event);
                if (!hasAction)
                    hasAction = true;
            } else {
                norEvents.add(event);
                if (!hasAction)
                    hasAction = true;
            }
        }
        events.clear();
        if (hasAction) {
            events.addAll(alldayEvents);
            events.addAll(norEvents);
        }
    }

    /**
     * Keeps events overlapping the days index..lastDay, or all events when index is -1, then
     * reorders them. The order is: all-day events, then multi-day timed events, then zero-length
     * timed events, then ordinary timed ones. The second and third groups are flagged allDay here,
     * which changes the Event objects themselves.
     */
    public static int setAllDayEvents(ArrayList<Event> events, int index, int lastDay, Context context) {
        int cnt = 0;
        boolean hasAction = false;
        ArrayList<Event> breakingEvents = new ArrayList<Event>();
        ArrayList<Event> sameTimeEvents = new ArrayList<Event>();
        ArrayList<Event> filterEvents = new ArrayList<Event>();
        ArrayList<Event> alldayEvents = new ArrayList<Event>();
        ArrayList<Event> norEvents = new ArrayList<Event>();

        // A null list yields 0 and nothing else happens.
        if (events == null) {
            return cnt;
        }

        for (Event event : events) {
            if (index != -1) {
                // Setting hasAction for a dropped event makes sure the list is still rewritten, so
                // out-of-range events are removed even when none remain.
                if (event.startDay > lastDay || event.endDay < index) {
                    hasAction = true;
                    continue;
                }
            }
            // The branch order matters: only events not already all-day can be promoted, and the
            // multi-day test runs before the zero-length test.
            if (event.startDay < event.endDay && !event.allDay) {
                event.allDay = true;
                breakingEvents.add(event);
                if (!hasAction)
                    hasAction = true;
            } else if (event.startMillis == event.endMillis
                    && !event.allDay) {
                event.allDay = true;
                sameTimeEvents.add(event);
                if (!hasAction)
                    hasAction = true;
            } else if (event.allDay) {
                alldayEvents.add(event);
                if (!hasAction)
                    hasAction = true;
            } else {
                norEvents.add(event);
                if (!hasAction)
                    hasAction = true;
            }
        }
        if (hasAction) {
            events.clear();
            events.addAll(alldayEvents);
            events.addAll(filterEvents);
            events.addAll(breakingEvents);
            events.addAll(sameTimeEvents);
            events.addAll(norEvents);
        }
        // Counts the events placed ahead of ordinary timed ones. With 2 all-day events, 1
        // multi-day timed event and 3 others, it returns 3.
        cnt = alldayEvents.size() + filterEvents.size()
                + breakingEvents.size() + sameTimeEvents.size();
        return cnt;
    }

    // DB-based TASK Search Selection
    public static String getTaskSelection(long startMillis, long endMillis) {
        // Selects due dates in the half-open range [startMillis, endMillis). Only tasks that are
        // selected, whose group is selected and that are not deleted match. The result starts with
        // a space and has no leading AND.
        String dueDateSatisfied = " AND utc_due_date >= " + startMillis;
        String dueDateArrear = " AND utc_due_date < " + endMillis;
        return " selected = 1 AND groupSelected = 1 AND deleted = 0 AND utc_due_date IS NOT NULL"
                + dueDateSatisfied + dueDateArrear;
    }

    /**
     * Queues two asynchronous queries whose cookie says whether the rows are task accounts (true)
     * or calendars (false). Calendars are sorted by account name and type so repeats sit next to
     * each other. The toast appears at once, before any sync has run.
     */
    static void startCalendarMetafeedSync(Context context, AccountQueryHandler mAccountHandler) {

        mAccountHandler.startQuery(0,
                false,
                CalendarContract.Calendars.CONTENT_URI,
                new String[] {
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.ACCOUNT_TYPE
                },
                null, /* all calendars */
                null, /* no filter, no params */
                CalendarContract.Calendars.ACCOUNT_NAME + "," + CalendarContract.Calendars.ACCOUNT_TYPE);

        // This query has no sort order. Duplicate task accounts are only skipped when they come
        // back on consecutive rows.
        mAccountHandler.startQuery(0,
                true,
                TaskContract.TasksAccounts.CONTENT_URI,
                new String[] {
                        "_id",
                        "_sync_account",
                        "_sync_account_type"
                },
                null, /* all accounts */
                null, /* no filter, no params */
                null);

        String toast_refresh = context.getResources().getString(R.string.refresh);
        Toast.makeText(context, toast_refresh, Toast.LENGTH_SHORT).show();
    }

    // Due Date Tasks
    public static final Uri SYNCHED_TASKS_CONTENT_URI = Uri.parse("content://com.android.calendar/syncTasks");

    public static final Uri CONTACT_EVENTS_URI = Uri.parse("content://com.android.calendar/contact_events");
    public static final Uri MAP_URI = Uri.parse("content://com.android.calendar/maps");
    public static final Uri FACEBOOK_URI = Uri.parse("content://com.android.calendar/facebooks");
    public static final Uri EVENTS_HAVE_ATTENDEES_URI = Uri.parse("content://com.android.calendar/events_have_attendees");
    public static final Uri CONTENT_VCALENDAR_URI = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, "as_vcalendar");

    public static class AccountQueryHandler extends AsyncQueryHandler {

        public AccountQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * The cookie must be a Boolean, as startCalendarMetafeedSync passes. The background task
         * takes over the cursor and closes it. A null cursor is ignored.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                RefreshAccountInfo refreshAcctInfo = new RefreshAccountInfo();
                refreshAcctInfo.cursor = cursor;
                refreshAcctInfo.isTask = (Boolean) cookie;
                new RefreshInBackground().execute(refreshAcctInfo);
            }
        }

    }

    /**
     * Carries one query result and its task flag to the background task.
     */
    private static class RefreshAccountInfo {
        Cursor cursor;
        boolean isTask;
    }

    private static class RefreshInBackground extends
            AsyncTask<RefreshAccountInfo, Integer, Integer> {

        /**
         * Handles exactly one item and always returns null. Columns 1 and 2 are the account name
         * and type, in the order of both projections. An account is synced once for each run of
         * equal consecutive rows.
         */
        @Override
        protected Integer doInBackground(RefreshAccountInfo... allAccounts) {
            if (allAccounts.length != 1) {
                return null;
            }
            RefreshAccountInfo accountInfo = allAccounts[0];
            Cursor cursor = accountInfo.cursor;
            if (cursor == null) {
                return null;
            }

            Log.d(TAG, "Refreshing " + cursor.getCount() + " calendars");

            try {
                String previousAccount = null;
                String previousType = null;
                while (cursor.moveToNext()) {
                    String accountName = cursor.getString(1);
                    String accountType = cursor.getString(2);

                    if (TextUtils.equals(accountName, previousAccount)
                            && TextUtils.equals(accountType, previousType)) {
                        continue;
                    }
                    previousAccount = accountName;
                    previousType = accountType;

                    final Account account = new Account(accountName, accountType);

                    scheduleSync(account, false /* two-way sync */, null, accountInfo.isTask);
                }
            } finally {
                cursor.close();
            }
            return null;
        }

        /**
         * Builds a manual sync request. It adds the upload-only flag and the "feed" URL only when
         * they are given, then sends it to the "tasks" authority for tasks or the calendar
         * authority otherwise.
         */
        void scheduleSync(Account account, boolean uploadChangesOnly, String url, boolean isTask) {
            Bundle extras = new Bundle();
            if (uploadChangesOnly) {
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, uploadChangesOnly);
            }
            if (url != null) {
                extras.putString("feed", url);
            }
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            if (isTask) {
                ContentResolver.requestSync(account, "tasks", extras);
            } else {
                ContentResolver.requestSync(account, CalendarContract.Calendars.CONTENT_URI.getAuthority(),
                        extras);
            }
        }
    }

    /**
     * Lowers saturation by 0.3, with 0 as the floor. For example, 0.8 becomes 0.5 and 0.2 becomes
     * 0.
     */
    public static int getDisplayColorFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.max(hsv[1] - 0.3f, 0.0f);
        return Color.HSVToColor(hsv);
    }

    /**
     * When contact events are hidden, the contact filter is ANDed onto the selection. "visible=1"
     * becomes "(visible=1 AND Events.contact_id is null)", and a null or empty selection becomes
     * the filter alone. Otherwise the selection is returned unchanged.
     */
    public static String getHideContactEventSelection(Context context,
            String originalSelection) {
        String selection = originalSelection;
        boolean hideContactEvent = Utils
                .getCalendarPreferenceHideContactEvent(context);
        if (hideContactEvent) {
            final String CONTACT_SELECTION = "Events.contact_id is null";
            StringBuilder selectionBuilder = new StringBuilder();
            if (TextUtils.isEmpty(originalSelection)) {
                selection = CONTACT_SELECTION;
            } else {
                selection = "(" + originalSelection + " AND ";
                selectionBuilder.append(selection);
                selectionBuilder.append(CONTACT_SELECTION);
                selectionBuilder.append(")");
                selection = selectionBuilder.toString();
            }
        }
        return selection;
    }

    /**
     * Prefixed with the package name so each widget package gets its own action.
     */
    public static String getWidgetUpdateAction(Context context) {
        return context.getPackageName() + ".APPWIDGET_UPDATE";
    }

    public static String getWidgetScheduledUpdateAction(Context context) {
        return context.getPackageName() + ".APPWIDGET_SCHEDULED_UPDATE";
    }

    /**
     * Passes the callback through to the shared time-zone helper.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return mTZUtils.getTimeZone(context, callback);
    }

    /**
     * Inverse of convertAlldayLocalToUTC: reads the fields in UTC, then relabels them as tz.
     */
    public static long convertAlldayUtcToLocal(Time recycle, long utcTimeMillis,
            String tz) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTimeMillis);
        recycle.timezone = tz;
        return recycle.normalize(true);
    }

    public static int getDeclinedColorFromColor(int color) {
        // Blend the color at alpha 0x66 over a white background
        int bg = 0xFFFFFFFF;
        int a = 0x66;
        // Each channel is multiplied in place, so its product sits 8 bits above the channel. The
        // mask keeps that byte and the final shift brings it back. For black, red is 0xFF0000 *
        // 0x99 = 0x98670000, masked to 0x98000000, so the result is 0xFF989898.
        int r = ((color & 0x00FF0000) * a) + ((bg & 0x00FF0000) * (0xff - a)) & 0xFF000000;
        int g = ((color & 0x0000FF00) * a) + ((bg & 0x0000FF00) * (0xff - a)) & 0x00FF0000;
        int b = ((color & 0x000000FF) * a) + ((bg & 0x000000FF) * (0xff - a)) & 0x0000FF00;
        // The OR sets alpha to 0xFF, which also covers the sign bits carried in by the shift. The
        // input's own alpha is ignored.
        return (r | g | b) >> 8 | 0xFF000000;
    }

    /**
     * Copies every row into a MatrixCursor with each value read as a string. It rewinds first so
     * rows before the current position are included, and leaves the source past its last row
     * without closing it. A null cursor is caught and yields null.
     */
    public static MatrixCursor matrixCursorFromCursor(Cursor cursor){
        MatrixCursor newCursor = null;
        try {
            newCursor = new MatrixCursor(cursor.getColumnNames());
            
            int numColumns = cursor.getColumnCount();
            String data[] = new String[numColumns];
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                for (int i = 0; i < numColumns; i++) {
                    data[i] = cursor.getString(i);
                }
                newCursor.addRow(data);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return newCursor;
    }

    /**
     * The stored value "-1" means unset. In that case the locale's first day is used, with only
     * Saturday and Monday kept and any other day mapped to Sunday. The result is a Calendar day
     * constant.
     */
    public static int getFirstDayOfWeek(Context context) {
        int firstDay;
        String valStr = Utils.GetPreferenceFromCalendar(context, "preferences_week_start_day", "-1");
        firstDay = Integer.parseInt(valStr);
        if (firstDay == Integer.parseInt("-1")) {
            firstDay = Calendar.getInstance().getFirstDayOfWeek();
            switch (firstDay) {
                case Calendar.SATURDAY:
                    firstDay = Calendar.SATURDAY;
                    break;
                case Calendar.MONDAY:
                    firstDay = Calendar.MONDAY;
                    break;
                default:
                    firstDay = Calendar.SUNDAY;
                    break;
            }
        }
        return firstDay;
    }

    public static boolean getConfigBool(Context c, int resId) {
        return c.getResources().getBoolean(resId);
    }

    /**
     * Compares year, month and day fields as they stand, without normalizing.
     */
    static boolean isToday(Time EventStartTime) {
        Time now = new Time();
        now.setToNow();
        if (now.year == EventStartTime.year && now.month == EventStartTime.month && now.monthDay == EventStartTime.monthDay)
            return true;
        else
            return false;
    }
    
    /**
     * Indexed by day of month, so index 0 is blank and [22] is "22nd".
     */
    public final static  String englishNthDay[] = {
        "", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th",
        "10th", "11th", "12th", "13th", "14th", "15th", "16th", "17th",
         "18th", "19th", "20th", "21st", "22nd", "23rd", "24th", "25th",
         "26th", "27th", "28th", "29th", "30th", "31st"};
    
    /**
     * Takes a 0-based month and returns 0 for Sunday. For 2024-01-01, Y is 2023, M is 11 and D is
     * 28, so the sum is 28+1+77+28+5-40 = 99, and 99 % 7 = 1, a Monday. Adding 77, a multiple of
     * 7, keeps the sum positive without changing the result.
     */
    public static int calWeekValue(int y, int m, int d) {
        int weekValue;
        int month = m+1;
        final long Y, M, D ;

        // January and February count as months of the previous year
        Y = y + (month - 14) / 12 ;
        M = month + 10 - 12 *((month + 10)/13) ;
        D = (13 * M - 1)/5 ;
        weekValue = (int)((D+d+77+(5 * (Y%100))/4+Y/400-(2*Y)/100)%7) ;

        return weekValue;
    }

    /**
     * Walks the tree depth-first, dropping backgrounds and image drawables and detaching children.
     * The views are not meant to be shown again after this.
     */
    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }
        root.setBackgroundDrawable(null);
        
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                recursiveRecycle(group.getChildAt(i));
            }

            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children stay attached.
            if (!(root instanceof AdapterView<?>)) {
                group.removeAllViews();
            }
        }
        
        if (root instanceof ImageView) {
            ((ImageView)root).setImageDrawable(null);
        }
    }
}
