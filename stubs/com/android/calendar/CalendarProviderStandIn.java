/*
 * Stand-in for the calendar app's content provider, authority com.android.calendar: its events,
 * calendars, event instances, tasks, task accounts, stickers, quick memos and calendar cache
 * ("properties"), kept in an in-memory SQLite database that starts empty. Rows are added with
 * insert on each table's URI; queries run the caller's projection, selection, arguments and order.
 * Instances are computed from the stored events at each query, one per event (no recurrence):
 * day fields in UTC for all-day events, else in the display zone (the cache's home zone when its
 * timezoneType is "home", else the device zone). Each write notifies the table's URI and
 * .../events and broadcasts PROVIDER_CHANGED for content://com.android.calendar.
 * Tests and examples register it as the system would:
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 */
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class CalendarProviderStandIn extends ContentProvider {
    private static final Uri ROOT = Uri.parse("content://com.android.calendar");
    private static final Uri EVENTS_URI = Uri.withAppendedPath(ROOT, "events");
    private static final long DAY_MILLIS = 86400000L;
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private static final List<String> TABLES = Arrays.asList("events", "calendars", "syncTasks",
            "TasksAccounts", "stickers", "qsmemos", "properties");

    /**
     * The widgets read some task columns by position, so each named column sits where they read
     * it; depth is last. The c<N> columns only keep those positions.
     */
    private static final String[] SYNC_TASKS_COLUMNS = {
            "0 _id INTEGER PRIMARY KEY AUTOINCREMENT", "9 due_date INTEGER", "10 utc_due_date INTEGER",
            "11 importance INTEGER NOT NULL DEFAULT 1", "13 complete INTEGER NOT NULL DEFAULT 0",
            "14 date_completed INTEGER", "25 reminder_set INTEGER NOT NULL DEFAULT 0",
            "30 parentId INTEGER NOT NULL DEFAULT 0", "31 subject TEXT",
            "37 accountKey INTEGER NOT NULL DEFAULT 0", "38 accountName TEXT",
            "40 selected INTEGER NOT NULL DEFAULT 1", "41 groupSelected INTEGER NOT NULL DEFAULT 1",
            "42 groupId TEXT NOT NULL DEFAULT ''", "43 previousId INTEGER NOT NULL DEFAULT 0",
            "44 group_order INTEGER NOT NULL DEFAULT 0", "45 groupName TEXT",
            "46 deleted INTEGER NOT NULL DEFAULT 0", "47 depth INTEGER NOT NULL DEFAULT 0"
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " account_name TEXT, account_type TEXT, _sync_id TEXT, calendar_color INTEGER,"
                + " visible INTEGER NOT NULL DEFAULT 1)");
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0,"
                + " eventTimezone TEXT, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
                + " hasAlarm INTEGER NOT NULL DEFAULT 0, eventColor INTEGER, accessLevel INTEGER,"
                + " lastDate INTEGER, hasAttendeeData INTEGER, sticker_type INTEGER, contact_id INTEGER)");
        mDb.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY, event_id INTEGER, title TEXT,"
                + " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER,"
                + " endMinute INTEGER, allDay INTEGER, hasAlarm INTEGER, selfAttendeeStatus INTEGER,"
                + " eventTimezone TEXT, displayColor INTEGER, calendar_id INTEGER, visible INTEGER,"
                + " account_type TEXT, sticker_type INTEGER, contact_id INTEGER)");
        String[] taskColumns = new String[48];
        for (String column : SYNC_TASKS_COLUMNS) {
            int space = column.indexOf(' ');
            taskColumns[Integer.parseInt(column.substring(0, space))] = column.substring(space + 1);
        }
        for (int i = 0; i < taskColumns.length; i++) {
            if (taskColumns[i] == null) {
                taskColumns[i] = "c" + i;
            }
        }
        mDb.execSQL("CREATE TABLE syncTasks (" + String.join(", ", taskColumns) + ")");
        mDb.execSQL("CREATE TABLE TasksAccounts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _sync_account TEXT, _sync_account_type TEXT, _sync_account_key INTEGER)");
        mDb.execSQL("CREATE TABLE stickers (_id INTEGER PRIMARY KEY AUTOINCREMENT, filepath TEXT,"
                + " sticker_group INTEGER)");
        mDb.execSQL("CREATE TABLE qsmemos (_id INTEGER PRIMARY KEY AUTOINCREMENT, memo_id INTEGER,"
                + " date INTEGER)");
        mDb.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " key TEXT NOT NULL UNIQUE, value TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        Cursor cursor;
        if (segments.size() == 4 && "instances".equals(segments.get(0))) {
            cursor = queryInstances("whenbyday".equals(segments.get(1)), Long.parseLong(segments.get(2)),
                    Long.parseLong(segments.get(3)), projection, selection, selectionArgs, sortOrder);
        } else {
            cursor = mDb.query(table(uri), projection, where(uri, selection),
                    whereArgs(uri, selectionArgs), null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    /**
     * Rebuilds the Instances table from the events in range, then runs the caller's query on it.
     * The rows are read before the transaction ends, so the next query cannot change them. As in
     * the calendar's own instance queries, a selection may name the event columns "Events.".
     */
    private Cursor queryInstances(boolean byDay, long from, long to, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        String homeZone = "home".equals(property("timezoneType")) ? property("timezoneInstances") : null;
        TimeZone displayZone = homeZone != null ? TimeZone.getTimeZone(homeZone) : TimeZone.getDefault();
        mDb.beginTransaction();
        try {
            mDb.delete("Instances", null, null);
            Cursor events = mDb.rawQuery("SELECT e._id AS _id, e._id AS event_id, e.title AS title,"
                    + " e.dtstart AS begin, IFNULL(e.dtend, e.dtstart) AS end, e.allDay AS allDay,"
                    + " e.hasAlarm AS hasAlarm, e.selfAttendeeStatus AS selfAttendeeStatus,"
                    + " e.eventTimezone AS eventTimezone, IFNULL(e.eventColor, c.calendar_color) AS displayColor,"
                    + " e.calendar_id AS calendar_id, c.visible AS visible, c.account_type AS account_type,"
                    + " e.sticker_type AS sticker_type, e.contact_id AS contact_id"
                    + " FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id", null);
            ContentValues row = new ContentValues();
            while (events.moveToNext()) {
                boolean allDay = events.getInt(5) != 0;
                TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : displayZone;
                long begin = events.getLong(3);
                long end = events.getLong(4);
                int startDay = julianDay(begin, zone);
                int endDay = julianDay(end, zone);
                int startMinute = minuteOfDay(begin, zone);
                int endMinute = minuteOfDay(end, zone);
                if (endMinute == 0 && endDay > startDay) {
                    endDay--;
                    endMinute = 1440;
                }
                if (byDay ? (startDay > to || endDay < from) : (begin > to || end < from)) {
                    continue;
                }
                row.clear();
                DatabaseUtils.cursorRowToContentValues(events, row);
                row.put("startDay", startDay);
                row.put("endDay", endDay);
                row.put("startMinute", startMinute);
                row.put("endMinute", endMinute);
                mDb.insert("Instances", null, row);
            }
            events.close();
            Cursor cursor = mDb.query("Instances AS Events", projection, selection, selectionArgs, null, null,
                    sortOrder);
            cursor.getCount();
            mDb.setTransactionSuccessful();
            return cursor;
        } finally {
            mDb.endTransaction();
        }
    }

    private String property(String key) {
        Cursor cursor = mDb.query("properties", new String[] { "value" }, "key=?", new String[] { key },
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static int julianDay(long millis, TimeZone zone) {
        return (int) Math.floorDiv(millis + zone.getOffset(millis), DAY_MILLIS) + EPOCH_JULIAN_DAY;
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        return (int) (Math.floorMod(millis + zone.getOffset(millis), DAY_MILLIS) / 60000);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = mDb.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyWrite(table);
        return ContentUris.withAppendedId(Uri.withAppendedPath(ROOT, table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        notifyWrite(table(uri));
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        notifyWrite(table(uri));
        return count;
    }

    /**
     * Every URI gets a null MIME type here, whereas the Android calendar provider reports types
     * for its events and instances URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !TABLES.contains(segments.get(0)) || segments.size() > 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    /** A row URI (.../table/id) adds its id to the selection. */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id=?")
                : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { segments.get(1) })
                : selectionArgs;
    }

    private void notifyWrite(String table) {
        getContext().getContentResolver().notifyChange(Uri.withAppendedPath(ROOT, table), null);
        if (!"events".equals(table)) {
            getContext().getContentResolver().notifyChange(EVENTS_URI, null);
        }
        // Here PROVIDER_CHANGED goes out at once on every write; the Android calendar provider
        // instead delays these broadcasts and merges them.
        getContext().sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, ROOT));
    }
}
