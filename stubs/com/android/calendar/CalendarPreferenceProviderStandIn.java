/*
 * Stand-in for the calendar app's preference provider, authority com.sec.android.calendar.preference:
 * .../PreferenceBoolean holds switches (column 0 an int, 0 or 1), .../PreferenceString holds
 * strings (column 0). The selection of a query, update or delete is the bare preference key, not
 * SQL; an unknown key gives an empty cursor. Values are added with insert(uri, {key, value}),
 * which replaces an earlier value; the in-memory SQLite database starts empty.
 * Tests and examples register it as the system would: Robolectric.setupContentProvider(
 * CalendarPreferenceProviderStandIn.class, "com.sec.android.calendar.preference").
 */
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarPreferenceProviderStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE PreferenceBoolean (key TEXT PRIMARY KEY, value INTEGER)");
        mDb.execSQL("CREATE TABLE PreferenceString (key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String key, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mDb.insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String key, String[] selectionArgs) {
        return mDb.update(table(uri), values, "key=?", new String[] { key });
    }

    @Override
    public int delete(Uri uri, String key, String[] selectionArgs) {
        return mDb.delete(table(uri), "key=?", new String[] { key });
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!"PreferenceBoolean".equals(table) && !"PreferenceString".equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }
}
