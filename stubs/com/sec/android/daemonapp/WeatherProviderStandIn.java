/*
 * Stand-in for the weather daemons' content providers (accuweather .../weatherinfo; Cmaweather,
 * weathernewsjp, kweather .../current_weatherinfo): one forecast row per location, the key column
 * Location (e.g. "cityId:current") beside the 26 forecast columns the widgets read (icon numbers,
 * TODAY_DATE in epoch ms, temperatures as text, TEMP_SCALE 0 = Fahrenheit, NAME). Queries run the
 * caller's projection and selection; rows come only from insert(uri, values). In-memory SQLite,
 * empty at start. Tests and examples register it under the daemon's authority, e.g.
 * Robolectric.setupContentProvider(WeatherProviderStandIn.class,
 * "com.sec.android.daemonapp.ap.accuweather.provider").
 */
package com.sec.android.daemonapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class WeatherProviderStandIn extends ContentProvider {
    private static final String[] DAYS = { "TODAY", "ONEDAY", "TWODAY", "THREEDAY", "FOURDAY",
            "FIVEDAY", "SIXDAY" };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        StringBuilder columns = new StringBuilder("Location TEXT, TODAY_DATE INTEGER, TODAY_TEMP TEXT,"
                + " TEMP_SCALE INTEGER, TODAY_WEATHER_TEXT TEXT, NAME TEXT");
        for (String day : DAYS) {
            columns.append(", ").append(day).append("_ICON_NUM INTEGER, ").append(day)
                    .append("_HIGH_TEMP TEXT, ").append(day).append("_LOW_TEMP TEXT");
        }
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE weatherinfo (" + columns + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mDb.insert(table(uri), null, values);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        String path = uri.getLastPathSegment();
        if (!"weatherinfo".equals(path) && !"current_weatherinfo".equals(path)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return "weatherinfo";
    }
}
