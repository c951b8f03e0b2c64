/*
 * Stand-in for the China holiday provider, content://com.sec.android.chinaholiday/
 * holidays_with_workingday: one row per marked day with _id, title ("WorkingDay" for a working
 * day, any other title for a holiday), begin (epoch ms) and startDay (Julian day). Queries run the
 * caller's projection, selection and order; rows come only from insert(uri, values). In-memory
 * SQLite, empty at start. Tests and examples register it as the system would:
 * Robolectric.setupContentProvider(ChinaHolidayProviderStandIn.class, "com.sec.android.chinaholiday").
 */
package com.sec.android.chinaholiday;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ChinaHolidayProviderStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE holidays_with_workingday (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title TEXT, begin INTEGER, startDay INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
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
        if (!"holidays_with_workingday".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return "holidays_with_workingday";
    }
}
