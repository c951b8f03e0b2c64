/*
 * Static helpers for a calendar widget. They cover Julian-day arithmetic, launching calendar
 * activities through explicit intents, building SQL selections and instance queries against
 * calendar and task providers, reordering event lists for display, colour blending, locale and
 * typeface checks, and freeing view hierarchies. One shared TimeZoneUtils instance holds the
 * calendar time-zone state, and getTimeZone, setTimeZone and formatDateRange all go through it.
 * launchEditEvent combines getTimeZone with getOffsetMilliesFromSystemTZ to place a new event in
 * the calendar's zone. Preference-dependent filters read SPlannerPreferenceManager on every call,
 * so a changed setting takes effect on the next query without any cache to clear.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.sec.android.widgetapp.SPlannerAppWidget.Feature;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    public static final String                  REFRESH_WIDGETS                 = "REFRESH_WIDGETS";
    public static final String                  PERMISSION_CHANGED              = "com.sec.android.widgetapp.SPlannerAppWidget.PERMISSION_CHANGED";
    public static final int                     MAX_YEAR                        = 2036                                                                                 ;
    public static final int                     MIN_YEAR                        = 1902                                                                                 ;
    private static final String                 TAG                             = "SPlannerAppWidget.Utils"                                                            ;
    private static final String SHARED_PREFS_NAME = "com.android.calendar_preferences";
    public interface IAccountTypeConstants {
        final public static String  ACCOUNT_NAME_MYTASK                     = "My Task";
        final public static String  ACCOUNT_NAME_MYCALENDAR                 = "My calendar";
        final static String  ACCOUNT_TYPE_GOOGLE                   = "com.google";
        final static String  ACCOUNT_TYPE_EXCHANGE                 = "com.android.exchange";
        final static String  ACCOUNT_TYPE_SHAREPOINT               = "com.android.sharepoint";
        final static String  ACCOUNT_TYPE_MY_SINGLE                = "com.seven.Z7.work";
        final static String  ACCOUNT_TYPE_SAMSUNG                  = "com.osp.app.signin";
        final static String  ICSUP_ACCOUNT_TYPE_FACEBOOK           = "com.sec.android.app.snsaccountfacebook.account_type";
        final static String  ACCOUNT_TYPE_FACEBOOK                 = "com.sec.android.app.sns3.facebook";
        public static final String ACCOUNT_KNOX_NAME_ONE_MYTASK_KNOX                = "My task (KNOX)";
        public static final String ACCOUNT_NAME_MYTASK_KNOX                 = "My Task (personal)";
        public static final String ACCOUNT_NAME_MYCALENDAR_KNOX             = "My calendar (personal)";

    }
    public static final String FACEBOOK_SCHEDULE_ID = "facebook_schedule_id";
    public static final String  DATE_FORMAT_CHANGED  = "clock.date_format_changed";
    public static final String HANDWRITING_MODE = "handwriting_mode";
    public static final long SECOND_IN_MILLIS           = 1000                      ;
    public static final long MINUTE_IN_MILLIS           = SECOND_IN_MILLIS * 60     ;
    public static final long HOUR_IN_MILLIS             = MINUTE_IN_MILLIS * 60     ;
    public static final int  EPOCH_JULIAN_DAY           = 2440588                   ;
    public static final int         MIN_JULIANDAY              = 2415751;
    public static final int         MAX_JULIANDAY              = 2465059;
    public static boolean                   AS_FLAG                      = true                      ;
    public static int               HORIZONTAL_SCROLL_THRESHOLD      = 50                        ;
    public static final String CHANGE_SHARE = "com.sec.android.intent.CHANGE_SHARE";
    public static final String CONTACT_ACCOUNT_TYPE = "contact_account_type";
    public static final String CONTACT_RAW_ID = "contact_id";
    public static final String CONTACT_DATA_ID = "contact_data_id";
    public static final String KEY_NOTIFICATION_MOMENT = "preferences_notification_moment";

    /**
     * Single time-zone helper shared by getTimeZone, setTimeZone and formatDateRange. It is keyed
     * by SHARED_PREFS_NAME, so a zone set through setTimeZone is seen by later formatting calls.
     */
    private static final CalendarUtils.TimeZoneUtils mTZUtils = new CalendarUtils.TimeZoneUtils(SHARED_PREFS_NAME);
    public static final String  APPWIDGET_DATA_TYPE                   = "vnd.android.data/update";
    /**
     * Factors used by getDisplayColorFromColor: saturation is raised by 30% and capped at 1, and
     * brightness is cut to 80%.
     */
    private static final float SATURATION_ADJUST = 1.3f;
    private static final float INTENSITY_ADJUST = 0.8f;

    public static final Uri SYNCHED_TASKS_CONTENT_URI = Uri
            .parse("content://com.android.calendar/syncTasks");

    /**
     * Matches a single tab or newline; removeSpace replaces each match with one space.
     */
    private static Pattern UNNEEDED_SPACES = Pattern.compile("[\t\n]");

    /**
     * Converts epoch millis plus a GMT offset in seconds to a Julian day.
     */
    public static int getJulianDay(long millis, long gmtoff) {
        // Compute the days in UTC (based on millis and gmtoff). Round down to
        // get the Julian day.
        long offsetMillis = gmtoff * SECOND_IN_MILLIS;
        // Java division truncates toward zero, so negative millis are first shifted down by one
        // day minus one milli to get floor behaviour. Example: millis=-1, gmtoff=0 gives
        // (-86400000)/86400000 = -1, so day 2440587; millis=0 gives day 2440588.
        long julianDay = ((millis < 0 ? millis - (DateUtils.DAY_IN_MILLIS - 1) : millis) + offsetMillis)
                / DateUtils.DAY_IN_MILLIS;
        // After rounding down, compute the julian day in UTC
        return (int) julianDay + EPOCH_JULIAN_DAY;
    }
    /**
     * Returns true at once for China builds. Otherwise it reads the first column of the first row
     * from the weather provider's settings and returns true only when that value parses to a
     * non-zero integer. A null context, a missing row, an unparsable value or a SecurityException
     * all yield false.
     */
    public static boolean getUseLocationStatus(Context context) {
        Uri ACCU_SETTING_URI = Uri.parse("content://com.sec.android.daemonapp.ap.accuweather.provider/settings");
        int result = 0;
        if(context != null) {
            if (Feature.isChinaFeature()) {
                return true;
            }
            ContentResolver cp = context.getContentResolver();
            try {
                if(cp != null){
                    Cursor cursor = cp.query(ACCU_SETTING_URI, new String[]{"SHOW_USE_LOCATION_POPUP"}, null, null, null);
                    if(cursor != null){
                        if(cursor.moveToFirst()){
                            try{
                                // A NumberFormatException leaves result at 0, so the method
                                // reports false.
                                result = Integer.parseInt(cursor.getString(0));
                            }catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                    }
                }
                return result != 0;
            }catch (SecurityException e) {

            }
        }
        return false;
    }

    /**
     * Compares only the year, month and day fields of the argument with the current time in the
     * default zone. The argument's own timezone is not converted first, so the caller must pass a
     * Time whose fields are already in the device zone.
     */
    public static boolean isToday(Time EventStartTime) {
        Time now = new Time();
        now.setToNow();
        if ((now.year == EventStartTime.year)
                && (now.month == EventStartTime.month)
                && (now.monthDay == EventStartTime.monthDay)) {
            return true;
        }
        return false;
    }

    public static String getWidgetUpdateAction(Context context) {
        return context.getPackageName() + ".APPWIDGET_UPDATE";
    }
    public static String getWidgetScheduledUpdateAction(Context context) {
        return context.getPackageName() + ".APPWIDGET_SCHEDULED_UPDATE";
    }
    /**
     * Returns the current system-zone offset minus the calendar-zone offset, in millis, with a
     * null id treated as GMT. Example: system at UTC+9 and calendar GMT gives 32400000.
     */
    public static long getOffsetMilliesFromSystemTZ(String calendarTimezoneId) {
        // difference between the current offsets of the system timezone and
        // the calendar timezone
        if (calendarTimezoneId == null) {
            calendarTimezoneId = "GMT";
        }

        TimeZone systemTimeZone = TimeZone.getDefault();
        TimeZone calendarTimezone = TimeZone.getTimeZone(calendarTimezoneId);
        return systemTimeZone.getOffset(System.currentTimeMillis())
                - calendarTimezone.getOffset(System.currentTimeMillis());
    }

    /**
     * Opens the given activity class in the caller's own package, passing the time as the
     * "beginTime" extra.
     */
    public static void startActivity(Context context, String className,
            long time) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(context, className);
        intent.putExtra("beginTime", time);
        context.startActivity(intent);
    }

    /**
     * Opens the calendar's event editor with a one-hour slot. On today it starts at the next full
     * hour; on any other day it starts at 08:00.
     */
    public static void launchEditEvent(Context context, Time time) {
        Time tempTime = new Time(Utils.getTimeZone(context, null));
        tempTime.set(time);
        // normalize(true) is called on the caller's Time and updates its fields. Both Julian days
        // use the same gmtoff, so the comparison is day-to-day in that zone.
        long millis = time.normalize(true);
        int selectedDay = Time.getJulianDay(millis, time.gmtoff);
        int todayJulian = Time.getJulianDay(System.currentTimeMillis(), time.gmtoff);
        final Time EventStartTime = new Time();
        if ((selectedDay == todayJulian)) {
            EventStartTime.setToNow();
            // Shifts the current wall-clock time by the system-to-calendar offset so that the hour
            // is counted in the calendar's zone before the increment.
            EventStartTime.set(EventStartTime.toMillis(true)
                    - getOffsetMilliesFromSystemTZ(getTimeZone(context, null)));
            // Incrementing the hour and then zeroing minutes and seconds rounds up to the next
            // full hour. Example: 14:25 becomes 15:00, with the end at 16:00; 23:40 normalizes
            // into 00:00 of the next day.
            EventStartTime.hour++;
        } else {
            EventStartTime.set(tempTime);
            EventStartTime.hour = 8;
        }
        EventStartTime.minute = 0;
        EventStartTime.second = 0;
        // The timezone is set before normalize, so startMillis is computed in the calendar's zone
        // rather than the system zone.
        EventStartTime.timezone = getTimeZone(context, null);

        long startMillis = EventStartTime.normalize(true);
        long endMillis = startMillis + Utils.HOUR_IN_MILLIS;

        Intent launchIntent = new Intent();
        launchIntent.setAction("android.intent.action.VIEW");
        launchIntent.setClassName("com.android.calendar",
                "com.android.calendar.EditEventActivity");
        // The CLEAR_TASK flag together with NEW_TASK replaces any existing calendar task stack, so
        // the editor opens as the task's only screen.
        launchIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.putExtra("beginTime", startMillis);
        launchIntent.putExtra("endTime", endMillis);
        try {
            if(context != null && launchIntent != null) {
                context.startActivity(launchIntent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Opens the calendar's combined activity in month view with the handwriting extra set to true,
     * at the given time.
     */
    public static void launchHandwritingMode(Context context, long time) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.putExtra("beginTime", time);
        launchIntent.putExtra(HANDWRITING_MODE, true);
        launchIntent.putExtra(Utils.INTENT_KEY_VIEW_TYPE, Utils.INTENT_VALUE_VIEW_TYPE_MONTH);
        try {
            context.startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Only zeroes the time fields and does not normalize, so callers must call normalize or
     * toMillis afterwards if they need derived fields.
     */
    public static void setTimeToStartOfDay(Time time) {
        time.second = 0;
        time.minute = 0;
        time.hour = 0;
    }

    /**
     * True only when the Time can be converted (toMillis does not return -1) and its Julian day
     * lies within MIN_JULIANDAY..MAX_JULIANDAY, inclusive at both ends.
     */
    public static boolean isValidRange(Time time) {
        long millis = time.toMillis(false);
        if(millis != -1) {
            if (Utils.getJulianDay(millis, time.gmtoff) >= Utils.MIN_JULIANDAY
                    && Utils.getJulianDay(millis, time.gmtoff) <= Utils.MAX_JULIANDAY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the Time to local midnight of the given Julian day and returns that instant in millis.
     */
    public static long setJulianDay(Time time, int julianDay) {
        // Don't bother with the GMT offset since we don't know the correct
        // value for the given Julian day. Just get close and then adjust
        // the day.
        long millis = (julianDay - EPOCH_JULIAN_DAY) * DateUtils.DAY_IN_MILLIS;
        // set(millis) fills the fields in the Time's own zone, which also updates gmtoff, and the
        // next step uses that gmtoff to see which local day was reached. Example: Julian day
        // 2440588 in a UTC+9 zone sets millis to 0, which is 09:00; getJulianDay(0, 32400) is
        // 2440588, so diff is 0 and the result is local midnight of that day.
        time.set(millis);
        // Figure out how close we are to the requested Julian day.
        // We can't be off by more than a day.
        int approximateDay = Utils.getJulianDay(millis, time.gmtoff);
        int diff = julianDay - approximateDay;
        // The day is adjusted through monthDay rather than millis, and normalize then carries any
        // overflow into the month and year.
        time.monthDay += diff;
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        return time.normalize(true);
    }

    /**
     * Handles two cases. If toMillis fails (-1) in any year other than 1970, the Time becomes a
     * non-all-day 08:00 and is normalized. If the result is exactly 0 and gmtoff equals the hour
     * in seconds, the Time becomes non-all-day with minute set to 30.
     */
    public static void correctGmtoffsetBug(Time time) {
        long millis = time.toMillis(false);
        if (millis == -1 && time.year != 1970) {
            time.allDay = false;
            time.hour = 8;
            time.normalize(true);
        }
        else if (millis == 0 && time.gmtoff == time.hour * 3600) {
            time.allDay = false;
            time.minute = 30;
        }
    }

    /**
     * Delegates to the shared time-zone helper so that ranges are formatted in the calendar's
     * zone.
     */
    public static String formatDateRange(Context context, long startMillis,
            long endMillis, int flags) {
        return mTZUtils.formatDateRange(context, startMillis, endMillis, flags, false);
    }

    /**
     * Builds a start-end label. Equal start and end give only the start time. The same formatted
     * date gives "time - time", prefixed once with the date when shorten is true, for example
     * "10:00 - 11:00". Different dates give "date time - date time".
     */
    public static String formatDateTimeString(Context context, boolean allday,
            long startTimeMillis, long endTimeMillis, boolean shorten,
            String tz) {
        String startTime = null;
        String endTime = null;
        String startDate = null;
        String endDate = null;

        startDate = Utils.formatDateRange(context, startTimeMillis,
                startTimeMillis, DateUtils.FORMAT_ABBREV_MONTH);
        endDate = Utils.formatDateRange(context, endTimeMillis, endTimeMillis,
                DateUtils.FORMAT_ABBREV_MONTH);
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON;
        // Adds 24-hour formatting when the device uses it; FORMAT_NO_NOON keeps 12:00 as a time
        // rather than the word for noon.
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        startTime = Utils.formatDateRange(context, startTimeMillis,
                startTimeMillis, flags);
        endTime = Utils.formatDateRange(context, endTimeMillis, endTimeMillis,
                flags);

		if (startTimeMillis != endTimeMillis) {
            if (startDate.equals(endDate)) {
                if (shorten) {
                    return startDate + " " + startTime + " - " + endTime;
                } else {
                    return startTime + " - " + endTime;
                }
            } else {
                return startDate + " " + startTime + " - " + endDate + " "
                        + endTime;
            }
        } else {
            return startTime;
        }

    }

 /**
  * Reads the notification-moment flag from the calendar app's default shared preferences through
  * its package context. It returns true when the calendar package is missing or the key is unset.
  */
 public static boolean getCalendarPreferenceNotificationMoment(Context context) {
       
        Context cal = null;
        
        try {
            cal = context.createPackageContext("com.android.calendar", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (cal == null) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(cal).getBoolean(Utils.KEY_NOTIFICATION_MOMENT, true);
    }


    public static final String INTENT_KEY_VIEW_TYPE = "VIEW";
    public static final String INTENT_KEY_DETAIL_VIEW = "DETAIL_VIEW";
    public static final String INTENT_VALUE_VIEW_TYPE_DAY = "DAY";
    public static final String INTENT_VALUE_VIEW_TYPE_MONTH = "MONTH";
    public static final String INTENT_VALUE_VIEW_TYPE_AGENDA = "AGENDA";
    public static final String INTENT_VALUE_VIEW_TYPE_TASK = "TASK";
  
    /**
     * Filters the list in place to events whose day range covers currentDay, where -1 keeps every
     * event. Kept events are reordered with all-day events first, and relative order is preserved
     * within each group. If nothing matches, the list ends up empty.
     */
    public static void arrangeEventList(ArrayList<Event> events, int currentDay) {
        boolean dirty = false;
        ArrayList<Event> alldayEvents = new ArrayList<Event>();
        ArrayList<Event> norEvents = new ArrayList<Event>();

        for (Event event : events) {
            if (currentDay == -1
                    || (event.startDay <= currentDay && event.endDay >= currentDay)) {
                if (event.allDay) { // all-day
                    alldayEvents.add(event);
                    if (!dirty) {
                        dirty = true;
                    }
                } else {
                    norEvents.add(event);
                    if (!dirty) {
                        dirty = true;
                    }
                }
            }
        }

        // The list is cleared before refilling, so callers holding the same reference see the
        // filtered result.
        events.clear();
        if (dirty) {
            events.addAll(alldayEvents);
            events.addAll(norEvents);
        }
    }

    /**
     * Filters the list in place to events overlapping firstday..lastday, where firstday -1 keeps
     * all of them. The survivors are regrouped as all-day, then the annEvents group, then
     * multi-day timed events, then zero-length timed events, then normal events. It returns how
     * many events come before the normal group; a null list returns 0.
     */
    public static int setAllDayEvents(ArrayList<Event> events, int firstday,
            int lastday, Context context) {
        boolean dirty = false;

        ArrayList<Event> longEvents = new ArrayList<Event>();
        ArrayList<Event> sameTimeEvents = new ArrayList<Event>();
        ArrayList<Event> annEvents = new ArrayList<Event>();
        ArrayList<Event> alldayEvents = new ArrayList<Event>();
        ArrayList<Event> norEvents = new ArrayList<Event>();

        if (events != null) {
            for (Event event : events) {
                if (firstday == -1
                        || (event.startDay <= lastday && event.endDay >= firstday)) {
                    // Multi-day timed events and zero-length timed events have allDay set to true
                    // on the Event object itself, so the change stays visible to callers after
                    // this method returns.
                    if (event.startDay < event.endDay
                            && event.allDay == false) { // spans several days
                        event.allDay = true;
                        longEvents.add(event);
                        if (!dirty) {
                            dirty = true;
                        }
                    } else if (event.startMillis == event.endMillis
                            && event.allDay == false) { // start time equals
                                                        // end time
                        event.allDay = true;
                        sameTimeEvents.add(event);
                        if (!dirty) {
                            dirty = true;
                        }
                    } else if (event.allDay) { // all-day
                        alldayEvents.add(event);
                        if (!dirty) {
                            dirty = true;
                        }
                    } else { // normal
                        norEvents.add(event);
                        if (!dirty) {
                            dirty = true;
                        }
                    }
                } else {
                    // An event outside the range still marks the list dirty, so the rebuild below
                    // drops it. An empty list is left untouched.
                    dirty = true;
                }
            }

            if (dirty) {
                events.clear();
                events.addAll(alldayEvents);
                events.addAll(annEvents);
                events.addAll(longEvents);
                events.addAll(sameTimeEvents);
                events.addAll(norEvents);
            }
            return alldayEvents.size() + annEvents.size() + longEvents.size()
                    + sameTimeEvents.size();
        } else {
            return 0;
        }
    }
    /**
     * Builds a task-provider WHERE clause for selected, non-deleted tasks whose due date lies in
     * [start, end). Example: 1000 and 2000 give "utc_due_date >= 1000 AND utc_due_date < 2000".
     * Completed tasks are excluded when the hide preference is set.
     */
    public static String getTaskSelection(Context context, long startTimeMillis, long endTimeMillis) {
        StringBuilder builder = new StringBuilder();
        builder.append(" selected = 1");
        builder.append(" AND groupSelected = 1");
        builder.append(" AND deleted = 0");
        builder.append(" AND utc_due_date IS NOT NULL");
        builder.append(" AND utc_due_date >= " + startTimeMillis);
        builder.append(" AND utc_due_date < " + endTimeMillis);
        if (SPlannerPreferenceManager.hideCompletedTask()) {
            builder.append(" AND complete = 0");
        }
        return builder.toString();

    }

    /**
     * Gets the locale's best pattern for year, abbreviated month and day, then reduces it to field
     * order. Example: "dd.MM.yyyy" gives {'d','M','y'}, and "MMM dd, yyyy" gives {'M','d','y'}.
     */
    public static char[] getDateFormatOrder() {
        String format = android.text.format.DateFormat.getBestDateTimePattern(
                Locale.getDefault(), "yyyyMMMdd");
        return Utils.getDateFormatOrder(format);
    }

    /**
     * Records the first occurrence of each day, month and year letter, with standalone month 'L'
     * counted as 'M'. Any other letter throws IllegalArgumentException. A field absent from the
     * pattern leaves its slot as '\0'.
     */
    private static char[] getDateFormatOrder(String pattern) {
        char[] result = new char[3];
        int index = 0;
        boolean sawDay = false;
        boolean sawMonth = false;
        boolean sawYear = false;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == 'd' || ch == 'L' || ch == 'M' || ch == 'y') {
                if (ch == 'd') {
                    if (!sawDay) {
                        result[index++] = 'd';
                        sawDay = true;
                    }
                } else if (ch == 'L' || ch == 'M') {
                    if (!sawMonth) {
                        result[index++] = 'M';
                        sawMonth = true;
                    }
                } else if (ch == 'y') {
                    if (!sawYear) {
                        result[index++] = 'y';
                        sawYear = true;
                    }
                }
            } else if ((ch >= 'a' && ch <= 'z') || ((ch >= 'A' && ch <= 'Z'))) {
                throw new IllegalArgumentException("Bad pattern character '"
                        + ch + "' in " + pattern);
            } else if (ch == '\'') {
                if (i < pattern.length() - 1
                        && pattern.charAt(i + 1) == '\'') {
                    // Escaped quote
                    i++;
                } else {
                    // Consume quoted text
                    i = pattern.indexOf('\'', i + 1);
                    if (i == -1) {
                        throw new IllegalArgumentException("Bad quoting in "
                                + pattern);
                    }
                    i++;
                }
            } else {
                // Ignore this character, probably a space or separator
            }
        }
        return result;
    }


    /**
     * When contact events are hidden, ANDs a "contact_id is null" test onto the selection.
     * Example: "a=1" becomes "(a=1 AND contact_id is null)", and an empty selection becomes just
     * the test.
     */
    public static String getHideContactEventSelection(Context context,
            String where) {
        if (SPlannerPreferenceManager.hideContactsEvents()) {
            if (TextUtils.isEmpty(where)) {
                where = CONTACT_RAW_ID + " is null";
            } else {
                where = "(" + where + " AND ";
                where += CONTACT_RAW_ID + " is null)";
            }
        }
        return where;
    }

    /**
     * Converts to HSV, scales saturation by 1.3 capped at 1.0, and scales brightness by 0.8.
     * Example: saturation 0.5 becomes 0.65, while 0.9 would be 1.17 and is capped at 1.0.
     */
    public static int getDisplayColorFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * SATURATION_ADJUST, 1.0f);
        hsv[2] = hsv[2] * INTENSITY_ADJUST;
        return Color.HSVToColor(hsv);
    }

    /**
     * Blends each channel with white at a 0x66/0xFF weight, roughly (c*0x66 + 0xFF*0x99)/256.
     * Example: black gives 0xFF989898 and white gives 0xFFFEFEFE.
     */
    public static int getDeclinedColorFromColor(int color) {
        // blends the color with a white background
        int bg_alpha = 0x66;
        int alpha = 0xFF;
        // Each masked product keeps the channel's value shifted up by 8 bits, and the final >> 8
        // brings it back. The red product can set the sign bit, but the OR with 0xFF000000
        // overrides any sign-extended bits.
        int red = ((color & 0xFF0000) * bg_alpha + 0xFF0000 * (alpha - bg_alpha)) & 0xFF000000;
        int green = ((color & 0xFF00) * bg_alpha + 0xFF00 * (alpha - bg_alpha)) & 0xFF0000;
        int blue = ((color & 0xFF) * bg_alpha + 0xFF * (alpha - bg_alpha)) & 0xFF00;
        return 0xFF000000 | ((red | green | blue) >> 8);
    }

    /**
     * Returns the user-orientation constant regardless of the context.
     */
    public static int getDefaultOrientation(Context context) {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }
    
    /**
     * A stored week start of -1 means "follow the locale". The locale's first day maps to Saturday
     * or Monday when it is one of those, and any other value falls back to Sunday.
     */
    public static int getFirstDayOfWeek(Context context) {
        int startDay = SPlannerPreferenceManager.getWeekStartDay();
        int backupStartDay;
        
        if (startDay == -1) {
            backupStartDay = Calendar.getInstance().getFirstDayOfWeek();
            if (backupStartDay == Calendar.SATURDAY) {
                startDay = Calendar.SATURDAY;
            } else if (backupStartDay == Calendar.MONDAY) {
                startDay = Calendar.MONDAY;
            } else {
                startDay = Calendar.SUNDAY;
            }
        }
        
        return startDay;
    }
    
    public static boolean getConfigBool(Context c, int key) {
        return c.getResources().getBoolean(key);
    }
    
    /**
     * Stores the zone in the shared helper, so later getTimeZone and formatDateRange calls use it.
     */
    public static void setTimeZone(Context context, String timeZone) {
        mTZUtils.setTimeZone(context, timeZone);
    }
    
    /**
     * Gets the time zone that Calendar should be displayed in.
     * 
     * @param context the calling context
     * @param callback passed on to the time zone helper
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return mTZUtils.getTimeZone(context, callback);
    }
    
    /**
     * Recursively release memory for the given view hierarchy.
     */
    public static void recursiveRecycle(View root) {
        if(root == null) {
            return;
        }
        root.setBackgroundDrawable(null);
        
        if(root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            
            int count = group.getChildCount();
            for(int i = 0; i < count; i++) {
                recursiveRecycle(group.getChildAt(i));
            }
            
            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException; its children are managed by its adapter.
            if(!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
        
        if(root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
    }
    
    /**
     * Replaces every tab or newline with a single space. Example: "a\tb\nc" becomes "a b c". The
     * input must be non-null, because the matcher is built from it directly.
     */
    public static String removeSpace(String str) {
        Matcher m = UNNEEDED_SPACES.matcher(str);
        if (m.find()) {
            return m.replaceAll(" ");
        }
        return str;
}
    
    /**
     * Each locale check compares only the default locale's language code, so the country and
     * variant are ignored.
     */
    public static boolean isKorean() {
        return Locale.getDefault().getLanguage().equals(Locale.KOREA.getLanguage());
    }
    public static boolean isChinese() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }
    public static boolean isFinnish() {
        return Locale.getDefault().getLanguage().equals("fi");
    }    
    public static boolean isFrance() {
        return Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());
    }
    public static boolean isGerman() {
        return Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage());
    }
    public static boolean isJapanese() {
        return Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage());
    }

    public static boolean isBurmese() {
        return Locale.getDefault().getLanguage().equals("my");
    }

    /**
     * Upper-cases only the first character using the default locale and leaves the rest unchanged;
     * null or empty input is returned as it is.
     */
    public static String toCapitalize(String str) {
        String result = str;
        if (!TextUtils.isEmpty(result)) {
        if (result.length() == 1) {
            result = result.toUpperCase();
        } else {
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        }
        return result;
    }

    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopMR1orLater() {
        // Strictly greater than LOLLIPOP means API 22 and above.
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isRTLLocale() {
        return View.LAYOUT_DIRECTION_RTL == TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
    }

    /**
     * Runs an instances query limited to visible calendars. It returns a cursor the caller must
     * close, or null if the query throws.
     */
    public static final Cursor instancesQuery(Uri.Builder builder, ContentResolver cr, String[] projection,
                                              String selection, String[] selectionArgs, String orderBy) {
        String WHERE_CALENDARS_SELECTED = CalendarContract.Calendars.VISIBLE + "=?";
        String[] WHERE_CALENDARS_ARGS = { "1" };
        String DEFAULT_SORT_ORDER = "begin ASC";

        String[] newSelectionArgs = WHERE_CALENDARS_ARGS;
        if (TextUtils.isEmpty(selection)) {
            selection = WHERE_CALENDARS_SELECTED;
        } else {
            // The visibility test is ANDed after the caller's clause, so its "1" argument must
            // come last. Example: "title=?" with {"x"} becomes "(title=?) AND visible=?" with
            // {"x","1"}.
            selection = "(" + selection + ") AND " + WHERE_CALENDARS_SELECTED;
            // When the caller's selection has no arguments, newSelectionArgs stays as {"1"}, which
            // binds only the appended placeholder.
            if (selectionArgs != null && selectionArgs.length > 0) {
                newSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                newSelectionArgs[newSelectionArgs.length - 1] = WHERE_CALENDARS_ARGS[0];
            }
        }

        Cursor cursor = null;
        try {
            cursor = cr.query(builder.build(), projection, selection, newSelectionArgs,
                    (orderBy == null) ? DEFAULT_SORT_ORDER : orderBy);
        } catch (Throwable exception) {
            exception.printStackTrace();
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    public static Typeface getLightTypeface() {
        return Typeface.create("sec-roboto-light", Typeface.NORMAL);
    }

    /**
     * Korean locales get the sec-roboto-regular family; every other language gets the sans-serif
     * family.
     */
    public static Typeface getRegularTypeface() {
        if (Utils.isKorean()) {
            return Typeface.create("sec-roboto-regular", Typeface.NORMAL);
        }
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getLightBoldTypeface() {
        return Typeface.create("sec-roboto-light", Typeface.BOLD);
    }

    /**
     * Looks up the calendar named legalSubstHoliday and returns true only when its first row's
     * visible column equals 1. A null cursor or no matching row gives false.
     */
    public static boolean displaySubstHolidaysCalendar(Context cont) {
        ContentResolver resolver = cont.getContentResolver();
        boolean bResult = false;
        Cursor calendarCursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.VISIBLE },
                "name='legalSubstHoliday'", null, null);
        if(calendarCursor != null) {
            try {
                if(calendarCursor.getCount() > 0 && calendarCursor.moveToFirst()) {
                    if(calendarCursor.getInt(1) == 1) {
                        bResult = true;
                    } else {
                        bResult = false;
                    }
                }
            } finally {
                calendarCursor.close();
            }
        }
        return bResult;
    }
}
