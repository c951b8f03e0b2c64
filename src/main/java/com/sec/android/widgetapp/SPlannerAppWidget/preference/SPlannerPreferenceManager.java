/*
 * Reads calendar preference values from a content provider and caches them in static fields, so
 * widget code can read them without a query. Each fetch method builds a URI for the boolean or
 * string preference type, queries it with the preference key as the selection, and stores the
 * first column of the first row. The getters only return what the last fetch stored.
 * fetchEntirePreference refreshes most values at once and skips repeat calls made within one
 * second.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.preference;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;

public class SPlannerPreferenceManager {
    private static final String TAG = SPlannerPreferenceManager.class.getSimpleName();

    private static final String KEY_WEATHER_ON = "preferences_weather";
    private static final String KEY_HIDE_DECLINED = "preferences_hide_declined";
    private static final String KEY_HIDE_CONTACTS_EVENTS = "preferences_hide_contacts_events";
    private static final String KEY_HIDE_COMPLETED_TASK = "preferences_hide_completed_task";
    private static final String KEY_HOME_TZ_ENABLED = "preferences_home_tz_enabled";
    private static final String KEY_WEEK_START_DAY = "preferences_week_start_day";
    private static final String KEY_TODAY_TIMEZONE = "preferences_today_tz";
    private static final String KEY_NOTIFICATION_MOMENT = "preferences_notification_moment";

    /**
     * Kept in sWeekStartDay when the week start preference is empty or cannot be read.
     */
    public static final int WEEK_START_DEFAULT = -1;

    /**
     * Values of sTodayTimeZone. FIXED_TIME_ZONE is also the fallback for an empty preference, and
     * usedSystemTimezone is true only for LOCAL_TIME_ZONE.
     */
    public static final int FIXED_TIME_ZONE = 0;
    public static final int LOCAL_TIME_ZONE = 1;

    private static final String PREFERENCE_TYPE_BOOLEAN = "/PreferenceBoolean";
    private static final String PREFERENCE_TYPE_STRING = "/PreferenceString";

    /**
     * Cached values shared by every caller. They keep these defaults until the matching fetch
     * method runs, and the getters below never query on their own.
     */
    private static boolean sIsWeatherOn = false;
    private static boolean sHideDeclinedEvent = false;
    private static boolean sHideCompletedTask = false;
    private static boolean sHideContactsEvents = false;

    private static boolean sEnabledHomeTimeZone = false;

    /**
     * Wall-clock time of the last full fetch. Because it starts at 0, the first call to
     * fetchEntirePreference always queries.
     */
    private static long sFetchAllPreferenceTimeMillis = 0;

    private static int sWeekStartDay = WEEK_START_DEFAULT;
    private static int sTodayTimeZone = FIXED_TIME_ZONE;

    public static boolean weatherOn() {
        return sIsWeatherOn;
    }

    public static boolean hideDeclinedEvent() {
        return sHideDeclinedEvent;
    }

    public static boolean hideCompletedTask() {
        return sHideCompletedTask;
    }

    public static boolean hideContactsEvents() {
        return sHideContactsEvents;
    }

    public static boolean enabledHomeTimeZone() {
        return sEnabledHomeTimeZone;
    }

    public static int getWeekStartDay() {
        return sWeekStartDay;
    }

    public static int getTodayTimeZone() {
        return sTodayTimeZone;
    }

    public static boolean usedSystemTimezone() {
        return (sTodayTimeZone == LOCAL_TIME_ZONE);
    }

    /**
     * Runs under the class lock, which the query helpers also take, so two full refreshes cannot
     * interleave. Example: a last fetch at 5000 ms and a call at 5400 ms leave a 400 ms gap, so
     * the call returns early; a call at 6200 ms refreshes. If the clock has moved back so the time
     * is not after the last fetch, the refresh runs. The home time zone flag is not refreshed
     * here, only by fetchHomeTimeZoneState.
     */
    synchronized public static void fetchEntirePreference(Context context) {
        if (context == null) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();

        // Skip if all preferences were already fetched within the last second
        if ((currentTimeMillis > sFetchAllPreferenceTimeMillis) &&
            ((currentTimeMillis - sFetchAllPreferenceTimeMillis) < DateUtils.SECOND_IN_MILLIS)) {
            Log.e(TAG, "already fetched all preferences");
            return;
        }

        fetchWeatherOnState(context);
        fetchHideCompletedTasks(context);
        fetchHideContactEvents(context);
        fetchHideDeclinedEvents(context);
        fetchTodayTimeZone(context);
        fetchWeekStartDay(context);

        // The time is stamped only after all six fetches return, so a fetch that throws leaves the
        // old time and the next call tries again.
        sFetchAllPreferenceTimeMillis = currentTimeMillis;
    }

    /**
     * Any nonzero int counts as on. Zero counts as off, and the helper also returns 0 when nothing
     * could be read.
     */
    public static boolean fetchWeatherOnState(Context context) {
        String uri = buildUri(PREFERENCE_TYPE_BOOLEAN);
        int weatherOnState = queryPreferenceForIntType(context, uri, KEY_WEATHER_ON);

        sIsWeatherOn = (weatherOnState != 0);

        return sIsWeatherOn;
    }

    public static boolean fetchHideDeclinedEvents(Context context) {
        String uri = buildUri(PREFERENCE_TYPE_BOOLEAN);
        int hideDeclinedState = queryPreferenceForIntType(context, uri, KEY_HIDE_DECLINED);

        sHideDeclinedEvent = (hideDeclinedState != 0);

        return sHideDeclinedEvent;
    }

    public static boolean fetchHideCompletedTasks(Context context) {
        String uri = buildUri(PREFERENCE_TYPE_BOOLEAN);
        int hideCompletedState = queryPreferenceForIntType(context, uri, KEY_HIDE_COMPLETED_TASK);

        // By default, do not hide completed task
        sHideCompletedTask = (hideCompletedState != 0);

        return sHideCompletedTask;
    }

    public static boolean fetchHideContactEvents(Context context) {
        String uri = buildUri(PREFERENCE_TYPE_BOOLEAN);
        int hideContactEventState = queryPreferenceForIntType(context, uri, KEY_HIDE_CONTACTS_EVENTS);

        sHideContactsEvents = (hideContactEventState != 0);

        return sHideContactsEvents;
    }

    public static boolean fetchHomeTimeZoneState(Context context) {
        String uri = buildUri(PREFERENCE_TYPE_BOOLEAN);
        int homeTimeZoneEnabled = queryPreferenceForIntType(context, uri, KEY_HOME_TZ_ENABLED);

        sEnabledHomeTimeZone = (homeTimeZoneEnabled != 0);

        return sEnabledHomeTimeZone;
    }

    /**
     * An empty or missing value gives FIXED_TIME_ZONE; otherwise the string is parsed as an int,
     * so "1" gives LOCAL_TIME_ZONE. A non-numeric string throws NumberFormatException to the
     * caller.
     */
    public static int fetchTodayTimeZone(Context context) {
        String uri = buildUri(PREFERENCE_TYPE_STRING);
        String todayTimeZoneValue = queryPreferenceForStringType(context, uri, KEY_TODAY_TIMEZONE);

        if (TextUtils.isEmpty(todayTimeZoneValue)) {
            sTodayTimeZone = FIXED_TIME_ZONE;
        } else {
            sTodayTimeZone = Integer.valueOf(todayTimeZoneValue);
        }

        return sTodayTimeZone;
    }

    /**
     * Parses the same way as fetchTodayTimeZone, with WEEK_START_DEFAULT (-1) for an empty or
     * missing value.
     */
    public static int fetchWeekStartDay(Context context) {
        String uri = buildUri(PREFERENCE_TYPE_STRING);
        String weekStartDayValue = queryPreferenceForStringType(context, uri, KEY_WEEK_START_DAY);

        if (TextUtils.isEmpty(weekStartDayValue)) {
            sWeekStartDay = WEEK_START_DEFAULT;
        } else {
            sWeekStartDay = Integer.valueOf(weekStartDayValue);
        }

        return sWeekStartDay;
    }

    /**
     * Returns column 0 of the first row. A null context, a null cursor, a NullPointerException
     * from the query or an empty cursor each give an empty string, which the callers turn into
     * their defaults. The cursor is closed before each return that follows a successful query.
     */
    synchronized private static String queryPreferenceForStringType(Context context, String uri, String key) {
        if (context == null) {
            return "";
        }

        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(Uri.parse(uri), null, key, null, null);
            if (cursor == null) {
                return "";
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return "";
        }

        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            cursor.close();
            Log.e(TAG, "cursor count is 0 in querying the string type");
            return "";
        }

        String val = cursor.getString(0);
        cursor.close();

        return val;
    }

    /**
     * Int counterpart of queryPreferenceForStringType that returns 0 when nothing can be read.
     * Exceptions from the query call itself are not caught here.
     */
    synchronized private static int queryPreferenceForIntType(Context context, String uri, String key) {
        int val = 0;

        if (context == null) {
            return val;
        }

        Cursor cursor = context.getContentResolver().query(Uri.parse(uri), null, key, null, null);
        if (cursor == null) {
            return val;
        }

        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            cursor.close();
            Log.e(TAG, "cursor count is 0 in querying the int type");
            return val;
        }

        val = cursor.getInt(0);
        cursor.close();

        return val;
    }

    /**
     * Appends the type path to a fixed provider authority, so boolean and string preferences come
     * from two different URIs.
     */
    private static String buildUri(String type) {
        return "content://com.sec.android.calendar.preference"
                   + type;
    }
}
