package com.sec.android.widgetapp.SPlannerAppWidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.android.calendar.CalendarPreferenceProviderStandIn;
import com.android.calendar.CalendarProviderStandIn;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Test data for the calendar stand-ins: registers them as the system would, adds rows through the
 * ContentResolver and waits for work done on background threads.
 */
public final class CalendarTestData {
    /** Registers the calendar provider stand-in (content://com.android.calendar), empty. */
    public static void calendarProvider() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
    }

    /**
     * Registers the preference provider stand-in (content://com.sec.android.calendar.preference),
     * empty, and forgets the last fetch so the next one reads it.
     */
    public static void preferenceProvider() {
        Robolectric.setupContentProvider(CalendarPreferenceProviderStandIn.class,
                "com.sec.android.calendar.preference");
        forgetPreferenceFetch();
    }

    /** Lets the next SPlannerPreferenceManager.fetchEntirePreference read, however soon it comes. */
    public static void forgetPreferenceFetch() {
        ReflectionHelpers.setStaticField(SPlannerPreferenceManager.class, "sFetchAllPreferenceTimeMillis", 0L);
    }

    /** Inserts into content://com.android.calendar/<table> a row given as column, value pairs; returns its id. */
    public static long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.putObject((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://com.android.calendar/" + table), values);
        return ContentUris.parseId(uri);
    }

    /** Stores a preference: a Boolean as a switch (PreferenceBoolean), anything else as a string. */
    public static void preference(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.putObject("value", value instanceof Boolean ? value : String.valueOf(value));
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(
                "content://com.sec.android.calendar.preference/Preference"
                        + (value instanceof Boolean ? "Boolean" : "String")), values);
    }

    /** Epoch milliseconds of a wall-clock time in the zone (month 1-12). */
    public static long millis(String zone, int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zone));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /**
     * Runs the main looper and waits for the AsyncQueryHandler worker in turn until neither has work
     * left: the queries sent so far have answered. A worker that a test paused is left alone.
     */
    public static void answerQueries() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Looper queries = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
            if (queries != null && !shadowOf(queries).isPaused()) {
                shadowOf(queries).idle();
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper until the condition holds, for work on background threads; 5 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 5 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
