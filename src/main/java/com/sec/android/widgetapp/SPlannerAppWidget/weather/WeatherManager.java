/*
 * Keeps one shared cache of the weather for today and the next six days, read asynchronously from
 * a weather provider and looked up by date keys in the form yyyymmdd. At construction it picks a
 * provider name and gets that provider's key strings and image archive from WeatherObjectFactory.
 * Calling updateWeatherInfo starts a query, and when it completes the cursor fills the icon map,
 * the high/low map and today's temperature, text and location. Getters read these fields, so they
 * return empty or null until a query has finished. The start and stop methods send broadcasts
 * about current-location weather updates.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.sec.android.widgetapp.SPlannerAppWidget.Feature;

import java.util.Date;
import java.util.HashMap;

public class WeatherManager {
    private static final String TAG = "WeatherManager";
    private static WeatherManager sInstance = null;
    private static Object sLock = new Object();
    /**
     * Each index must match its position in WEATHER_PROJECTION: columns 0 to 6 are icons, 11 to 17
     * are highs and 18 to 24 are lows, and the day loop adds its offset to these bases.
     */
    private static final int PRJ_INDEX_TODAY_ICON = 0;
    private static final int PRJ_INDEX_TODAY_DATE = 7;
    private static final int PRJ_INDEX_TODAY_TEMP = 8;
    private static final int PRJ_INDEX_TEMP_SCALE = 9;
    private static final int PRJ_INDEX_TODAY_WEATHER_TEXT = 10;
    private static final int PRJ_INDEX_TODAY_HIGH_TEMP = 11;
    private static final int PRJ_INDEX_TODAY_LOW_TEMP = 18;
    private static final int PRJ_INDEX_LOCATION_NAME = 25;

    public static boolean isReceiverEnabled = true;
    private Context mContext;
    private WeatherQueryHandler mWeatherQueryHandler;
    private BitmapFactory.Options mOps;
    /**
     * Maps a date key to the provider's icon number for that day.
     */
    private HashMap<String, Integer> mWeatherData;
    private String mTemperature;
    private String mWeatherText;
    private String mLocationText;
    /**
     * Maps a date key to a "high/low" string with unit signs, such as "25℃/18℃".
     */
    private HashMap<String, String> mHighLowTemperatureData;
    private String mCPName = WeatherConsts.DAEMON_ACCUWEATHER;
    private AbstractWeatherKeyStrings mWeatherKeys;
    private AbstractWeatherImageArchive mWeatherImageArchive;
    public static class WeatherInfo {
        public boolean mHasIcon;
        public String mDate;
    }

    public String ACTION_WEATHER_SETTING_CHANGED;
    public String ACTION_WEATHER_DATA_UPDATED;
    public String ACTION_WEATHER_DATE_SYNC;
    public String ACTION_CURRENT_LOCATION_WEATHER_DATA;
    public String CURRENT_WEATHER_PACKAGE_NAME;
    public String CURRENT_WEATHER_CLASS_NAME;

    public static Time onPausedTime;

    private final String WEATHER_PROJECTION[] = {
            "TODAY_ICON_NUM",
            "ONEDAY_ICON_NUM",
            "TWODAY_ICON_NUM",
            "THREEDAY_ICON_NUM",
            "FOURDAY_ICON_NUM",
            "FIVEDAY_ICON_NUM",
            "SIXDAY_ICON_NUM",
            "TODAY_DATE",
            "TODAY_TEMP",
            "TEMP_SCALE",
            "TODAY_WEATHER_TEXT",
            "TODAY_HIGH_TEMP",
            "ONEDAY_HIGH_TEMP",
            "TWODAY_HIGH_TEMP",
            "THREEDAY_HIGH_TEMP",
            "FOURDAY_HIGH_TEMP",
            "FIVEDAY_HIGH_TEMP",
            "SIXDAY_HIGH_TEMP",
            "TODAY_LOW_TEMP",
            "ONEDAY_LOW_TEMP",
            "TWODAY_LOW_TEMP",
            "THREEDAY_LOW_TEMP",
            "FOURDAY_LOW_TEMP",
            "FIVEDAY_LOW_TEMP",
            "SIXDAY_LOW_TEMP",
            "NAME"};

    /**
     * AsyncQueryHandler runs the query in the background and calls onQueryComplete on the looper
     * thread that created the handler, which feeds the cursor straight into the caches.
     */
    private class WeatherQueryHandler extends AsyncQueryHandler {

        public WeatherQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            updateWeather(cursor);
        }

    }

    /**
     * The lock makes sure only one instance is ever created, and the context from the first call
     * is the one kept; contexts passed in later calls are ignored.
     */
    public static WeatherManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new WeatherManager(context);
            }
        }
        return sInstance;
    }

    private WeatherManager() {
    }

    private WeatherManager(Context context) {
        mContext = context;
        mOps = new BitmapFactory.Options();
        // A sample size of 1 decodes icons at full resolution.
        mOps.inSampleSize = 1;

        onPausedTime = new Time();

        init();
    }

    private void init() {
        mCPName = getCPName();
        mWeatherKeys = WeatherObjectFactory.createWeatherKeyStrings(mCPName);
        mWeatherImageArchive = WeatherObjectFactory.createWeatherImageArchive(mCPName);

        mWeatherData = new HashMap<String, Integer>();
        mWeatherQueryHandler = new WeatherQueryHandler(mContext.getContentResolver());
        mHighLowTemperatureData = new HashMap<String, String>();

        ACTION_WEATHER_SETTING_CHANGED = mWeatherKeys.ACTION_WEATHER_SETTING_CHANGED;
        ACTION_WEATHER_DATA_UPDATED = mWeatherKeys.ACTION_WEATHER_DATA_UPDATED;
        ACTION_WEATHER_DATE_SYNC = mWeatherKeys.ACTION_WEATHER_DATE_SYNC;
        ACTION_CURRENT_LOCATION_WEATHER_DATA = mWeatherKeys.ACTION_CURRENT_LOCATION_WEATHER_DATA;
        CURRENT_WEATHER_PACKAGE_NAME = mWeatherKeys.CURRENT_WEATHER_PACKAGE_NAME;
        CURRENT_WEATHER_CLASS_NAME = mWeatherKeys.CURRENT_WEATHER_CLASS_NAME;
    }

    /**
     * Falls back to the AccuWeather name when the feature value is null or empty, and both
     * factories use this same name.
     */
    public String getCPName() {
        String wallCpTemp = Feature.getLiveWallPaperWeatherwallCpName();
        if (wallCpTemp == null || "".equals(wallCpTemp)) {
            wallCpTemp = WeatherConsts.DAEMON_ACCUWEATHER;
        }
        return wallCpTemp;
    }

    public void startCurrentLocationWeatherDataService() {
        Log.d(TAG, "startCurrentLocationWeatherDataService");
        Intent getCurrentLocationWeatherData = new Intent(ACTION_CURRENT_LOCATION_WEATHER_DATA);
        getCurrentLocationWeatherData.putExtra("START", true);
        getCurrentLocationWeatherData.putExtra("PACKAGE", "com.android.calendar");
        getCurrentLocationWeatherData.putExtra("CP", mCPName);
        mContext.sendBroadcast(getCurrentLocationWeatherData);
    }

    public void stopCurrentLocationWeatherDataService() {
        Log.d(TAG, "stopCurrentLocationWeatherDataService");
        Log.d(TAG, "stop weather data");
        Intent getCurrentLocationWeatherData = new Intent(
                ACTION_CURRENT_LOCATION_WEATHER_DATA);
        getCurrentLocationWeatherData.putExtra("START", false);
        getCurrentLocationWeatherData.putExtra("PACKAGE", "com.android.calendar");
        getCurrentLocationWeatherData.putExtra("CP", mCPName);
        mContext.sendBroadcast(getCurrentLocationWeatherData);
    }

    /**
     * Rebuilds the handler if it is missing and returns without querying when there is no context;
     * the results arrive later through onQueryComplete, not through this call.
     */
    public void updateWeatherInfo() {
        if (mWeatherQueryHandler == null) {
            if (mContext == null) {
                return;
            }
            mWeatherQueryHandler = new WeatherQueryHandler(mContext.getContentResolver());
        }

        // Limits the rows to the current-location city ID, which is quoted inside the selection
        // string.
        String sel = String.format("Location=\"%s\"", WeatherConsts.CITYID_CURRENT_LOCATION);

        mWeatherQueryHandler.startQuery(-1, null, mWeatherKeys.WEATHER_URI, WEATHER_PROJECTION,
                sel, null, null);
    }

    /**
     * Uses only the first row of the cursor. A null or empty cursor leaves the earlier cache
     * unchanged, and a non-null cursor is closed even if reading it throws.
     */
    private void updateWeather(final Cursor cursor) {
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    Time dateKey = new Time();
                    long dateValue = cursor.getLong(PRJ_INDEX_TODAY_DATE);
                    dateKey.setToNow();
                    // set replaces the setToNow value, so the first key is the provider's "today"
                    // date given in milliseconds.
                    dateKey.set(dateValue);
                    // Only the icon map is cleared; high/low entries are overwritten key by key
                    // instead.
                    mWeatherData.clear();
                    String deg;
                    // A scale value of 0 means Fahrenheit, and any other value means Celsius.
                    if (cursor.getInt(PRJ_INDEX_TEMP_SCALE) == 0) {
                        deg = "℉";
                    } else {
                        deg = "℃";
                    }
                    try {
                        // "999" means there is no current reading, so the high and low are shown
                        // instead. A null current temperature throws here, is caught, and leaves
                        // mTemperature at its earlier value.
                        if (cursor.getString(PRJ_INDEX_TODAY_TEMP).equals("999")) {
                            mTemperature = cursor.getString(PRJ_INDEX_TODAY_HIGH_TEMP) + deg
                                    + "/" + cursor.getString(PRJ_INDEX_TODAY_LOW_TEMP) + deg;
                        } else {
                            mTemperature = cursor.getString(PRJ_INDEX_TODAY_TEMP) + deg;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Covers seven days. For example, at i = 2 it reads the icon from column 2,
                    // the high from column 13 and the low from column 20, under the key for today
                    // + 2.
                    for (int i = 0; i < 7; i++) {
                        int resId = cursor.getInt(i);
                        String key = dateKey.format("%Y%m%d");
                        mWeatherData.put(key, resId);

                        String temperature = cursor.getString(i + PRJ_INDEX_TODAY_HIGH_TEMP) + deg
                                + "/" + cursor.getString(i + PRJ_INDEX_TODAY_LOW_TEMP) + deg;
                        mHighLowTemperatureData.put(key, temperature);

                        dateKey.monthDay++;
                        // normalize rolls an overflowing day into the next month or year, for
                        // example day 32 of a 31-day month becomes day 1 of the next month.
                        dateKey.normalize(true);
                    }
                    mWeatherText = cursor.getString(PRJ_INDEX_TODAY_WEATHER_TEXT);
                    mLocationText = cursor.getString(PRJ_INDEX_LOCATION_NAME);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Produces the same key format that updateWeather stores, so callers can look up a Time
     * directly.
     */
    public static String getKeyFromTime(Time time) {
        return time.format("%Y%m%d");
    }

    public String getTemperature() {
        return TextUtils.isEmpty(mTemperature) ? "" : mTemperature;
    }

    public String getWeatherText() {
        return TextUtils.isEmpty(mWeatherText) ? "" : mWeatherText;
    }

    public String getLocationText() {
        return TextUtils.isEmpty(mLocationText) ? "" : mLocationText;
    }

    /**
     * True whenever the key has a cached entry, even when its icon number is -1.
     */
    public boolean hasWeatherImage(String key) {
        if (mWeatherData != null) {
            Integer resId = mWeatherData.get(key);
            if (resId != null)
                return true;
        }

        return false;
    }

    public boolean hasWeatherImage(Time time) {
        return hasWeatherImage(getKeyFromTime(time));
    }

    /**
     * Returns null when the key has no cached entry. For the CMA provider, today's icon number is
     * shifted before the image lookup.
     */
    public Bitmap getWeatherImage(String key) {
        Bitmap bitMap = null;

        if (mWeatherData != null) {
            Integer resId = mWeatherData.get(key);
            if (resId != null) {
                if (WeatherConsts.DAEMON_CMAWEATHER.equals(mCPName)) {
                    resId = getCMAWeatherConvertedIndex(key, resId);
                }
                bitMap = createWeatherImage(resId);

            }
        }

        return bitMap;
    }

    /**
     * Adds 100 only when the key is the device's current date and the icon is not -1. For example,
     * icon 5 becomes 105 for today, while other days keep 5.
     */
    private int getCMAWeatherConvertedIndex(String key, int resId) {
        if (resId != -1) {
            Time today = new Time();
            today.setToNow();
            String dateKey = getKeyFromTime(today);

            if (key.equals(dateKey))
                resId += 100;
        }

        return resId;
    }

    /**
     * Returns null only when the map is missing, and an empty string when the date has no entry.
     */
    public String getHighLowTemperature(String key) {
        String temperature = null;
        if (mHighLowTemperatureData == null) {
            return temperature;
        }
        temperature = mHighLowTemperatureData.get(key);
        if (temperature == null) {
            temperature = "";
        }
        return temperature;
    }

    /**
     * The archive turns the provider's icon number into a drawable resource ID, which is then
     * decoded with the shared options.
     */
    private Bitmap createWeatherImage(int resId) {
        return BitmapFactory.decodeResource(mContext.getResources(),
                getWeatherImageResourceId(resId), mOps);
    }

    private int getWeatherImageResourceId(int resId) {
        return mWeatherImageArchive.getImage(resId);
    }

    /**
     * Encodes local time as hours*100+minutes, so 05:59 gives 559 (night), 06:00 gives 600 (day)
     * and 18:31 gives 1831 (night).
     */
    public static boolean isNight() {
        int nCurTime = new Date().getHours() * 100 + new Date().getMinutes();
        if (nCurTime < 570 || nCurTime > 1830) {
            return true;
        }
        return false;
    }

}
