package com.sec.android.widgetapp.SPlannerAppWidget.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract.CalendarCache;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shared preferences helpers, the decoded sticker cache and the calendar's display time zone.
 */
public class CalendarUtils {
    private static final String TAG = "CalendarUtils";

    /**
     * Set when the calendar cache may have changed: the next getTimeZone reads it again. It starts
     * true, so the first call reads it.
     */
    public static boolean mFirstTZRequest = true;

    public static Map<String, Bitmap> sBitmapCache = new LinkedHashMap<String, Bitmap>();

    public static SharedPreferences getSharedPreferences(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public static void setSharedPreference(SharedPreferences prefs, String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void setSharedPreference(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The display zone is the calendar cache's home zone when its type is "home", else the
     * device zone. The cache's answer is kept in the preferences file, so every helper and every
     * process built on the same file agrees.
     */
    public static class TimeZoneUtils {
        private static final String KEY_HOME_TZ_ENABLED = "preferences_home_tz_enabled";
        private static final String KEY_HOME_TZ = "preferences_home_tz";
        private static final String[] PROPERTIES_PROJECTION = { CalendarCache.KEY, CalendarCache.VALUE };

        private static boolean sReadInProgress = false;
        private static final ArrayList<Runnable> sCallbacks = new ArrayList<Runnable>();

        private final String mPrefsName;

        public TimeZoneUtils(String prefsName) {
            mPrefsName = prefsName;
        }

        /**
         * Never null. On the first call, or after mFirstTZRequest is set, the calendar cache is
         * read in the background; until it answers the last kept zone is returned. Callbacks
         * given meanwhile run on the main looper once it has answered.
         */
        public String getTimeZone(Context context, Runnable callback) {
            SharedPreferences prefs = getSharedPreferences(context, mPrefsName);
            synchronized (TimeZoneUtils.class) {
                if (mFirstTZRequest) {
                    mFirstTZRequest = false;
                    sReadInProgress = true;
                    readCalendarCache(context.getContentResolver(), prefs);
                }
                if (sReadInProgress && callback != null) {
                    sCallbacks.add(callback);
                }
            }
            String deviceTz = Time.getCurrentTimezone();
            if (prefs.getBoolean(KEY_HOME_TZ_ENABLED, false)) {
                return prefs.getString(KEY_HOME_TZ, deviceTz);
            }
            return deviceTz;
        }

        /**
         * "auto" follows the device zone; any other id becomes the home zone.
         */
        public void setTimeZone(Context context, String timeZone) {
            boolean home = !CalendarCache.TIMEZONE_TYPE_AUTO.equals(timeZone);
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarCache.VALUE, home ? CalendarCache.TIMEZONE_TYPE_HOME
                    : CalendarCache.TIMEZONE_TYPE_AUTO);
            resolver.update(CalendarCache.URI, values, CalendarCache.KEY + "=?",
                    new String[] { CalendarCache.KEY_TIMEZONE_TYPE });
            if (home) {
                values.put(CalendarCache.VALUE, timeZone);
                resolver.update(CalendarCache.URI, values, CalendarCache.KEY + "=?",
                        new String[] { CalendarCache.KEY_TIMEZONE_INSTANCES });
            }
            keep(getSharedPreferences(context, mPrefsName), home, home ? timeZone : null);
        }

        /**
         * Formats in the display zone, or in UTC when the flags ask for it.
         */
        public String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
            String tz = (flags & DateUtils.FORMAT_UTC) != 0 ? Time.TIMEZONE_UTC : getTimeZone(context, null);
            Formatter formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
            return DateUtils.formatDateRange(context, formatter, startMillis, endMillis, flags, tz).toString();
        }

        public String formatDateRange(Context context, long startMillis, long endMillis, int flags,
                boolean unused) {
            return formatDateRange(context, startMillis, endMillis, flags);
        }

        private static void readCalendarCache(final ContentResolver resolver, final SharedPreferences prefs) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                public void run() {
                    boolean home = false;
                    String homeTz = null;
                    Cursor cursor = null;
                    try {
                        cursor = resolver.query(CalendarCache.URI, PROPERTIES_PROJECTION, null, null, null);
                        while (cursor != null && cursor.moveToNext()) {
                            String key = cursor.getString(0);
                            if (CalendarCache.KEY_TIMEZONE_TYPE.equals(key)) {
                                home = CalendarCache.TIMEZONE_TYPE_HOME.equals(cursor.getString(1));
                            } else if (CalendarCache.KEY_TIMEZONE_INSTANCES.equals(key)) {
                                homeTz = cursor.getString(1);
                            }
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "calendar cache not read: " + e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    final boolean useHome = home && homeTz != null;
                    final String tz = homeTz;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            keep(prefs, useHome, tz);
                            ArrayList<Runnable> callbacks;
                            synchronized (TimeZoneUtils.class) {
                                sReadInProgress = false;
                                callbacks = new ArrayList<Runnable>(sCallbacks);
                                sCallbacks.clear();
                            }
                            for (Runnable callback : callbacks) {
                                callback.run();
                            }
                        }
                    });
                }
            }, "TimeZoneRead").start();
        }

        private static void keep(SharedPreferences prefs, boolean home, String tz) {
            SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_HOME_TZ_ENABLED, home);
            if (tz != null) {
                editor.putString(KEY_HOME_TZ, tz);
            }
            editor.apply();
        }
    }
}
