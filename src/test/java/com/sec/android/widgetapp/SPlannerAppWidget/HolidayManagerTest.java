/*
 * Checks HolidayManager's Japanese holiday rules and how it writes a month's holidays into the
 * calendar provider. The first test feeds dates built by day and compares checkJapaneseHoliday
 * with checkAlternateJapaneseHoliday, using dates chosen to separate holidays, substitute days and
 * plain days. The second test shows that checkHolidays writes nothing until the holiday calendar
 * row exists, and then writes each holiday once, however often it is called.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HolidayManagerTest {

    /**
     * Takes a 1-based month; normalize fills in derived fields such as the weekday.
     */
    private static Time day(int year, int month1, int day) {
        Time time = new Time();
        time.set(day, month1 - 1, year);
        time.normalize(true);
        return time;
    }

    /** Fixed days, equinoxes, Monday holidays and substitute Mondays; ordinary days are not. */
    @Test
    public void tellsJapaneseHolidaysAndSubstituteDays() {
        HolidayManager holidays = new HolidayManager(RuntimeEnvironment.getApplication());
        int[][] holidayDays = { { 2024, 1, 1 }, { 2024, 1, 8 }, { 2024, 2, 11 }, { 2024, 3, 20 },
                { 2024, 5, 3 }, { 2024, 5, 4 }, { 2024, 5, 5 }, { 2024, 9, 16 }, { 2024, 9, 22 },
                { 2023, 9, 23 }, { 2026, 9, 22 } };
        for (int[] d : holidayDays) {
            assertTrue(Arrays.toString(d), holidays.checkJapaneseHoliday(day(d[0], d[1], d[2])));
        }
        // Each substitute day follows a holiday that falls on a Sunday: 11 Feb 2024 gives 12 Feb,
        // 5 May 2024 gives 6 May, 22 Sep 2024 gives 23 Sep and 1 Jan 2023 gives 2 Jan; in 2025, 4
        // May is a Sunday and 5 May is already a holiday, so the substitute moves on to 6 May.
        int[][] substitutes = { { 2024, 2, 12 }, { 2024, 5, 6 }, { 2025, 5, 6 }, { 2024, 9, 23 }, { 2023, 1, 2 } };
        for (int[] d : substitutes) {
            Time time = day(d[0], d[1], d[2]);
            assertFalse(Arrays.toString(d), holidays.checkJapaneseHoliday(time));
            assertTrue(Arrays.toString(d), holidays.checkAlternateJapaneseHoliday(time));
        }
        // Near misses: 15 Jan 2024 is the third Monday, not the second; 21 Mar follows the
        // equinox; 7 May follows the substitute day; 11 Feb 2025 is a Tuesday, so 12 Feb is not a
        // substitute.
        int[][] ordinary = { { 2024, 1, 2 }, { 2024, 1, 15 }, { 2024, 3, 21 }, { 2024, 5, 7 }, { 2025, 2, 12 } };
        for (int[] d : ordinary) {
            Time time = day(d[0], d[1], d[2]);
            assertFalse(Arrays.toString(d), holidays.checkJapaneseHoliday(time) || holidays.checkAlternateJapaneseHoliday(time));
        }
    }

    /** A month's holidays go once into the local holiday calendar as all-day UTC events, none without it. */
    @Test
    public void storesAMonthsHolidaysOnce() {
        Application app = RuntimeEnvironment.getApplication();
        CalendarTestData.calendarProvider();
        // Called before the holiday calendar exists, so it must write nothing; the final list
        // shows it did not.
        new HolidayManager(app).checkHolidays(day(2024, 5, 1), "month");
        // The calendar is recognised by these resource strings for its name and account, with
        // account type LOCAL.
        long calendarId = CalendarTestData.insert("calendars", "name", app.getString(R.string.jp_calendar_name),
                "account_name", app.getString(R.string.jp_calendar_sync_account), "account_type", "LOCAL",
                "_sync_id", "1", "calendar_color", Color.rgb(212, 63, 22));
        HolidayManager holidays = new HolidayManager(app);
        holidays.checkHolidays(day(2024, 5, 1), "month");
        // The repeated call must add no duplicates: four rows remain, not eight.
        holidays.checkHolidays(day(2024, 5, 1), "month");

        List<String> stored = new ArrayList<String>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[] { "calendar_id", "title", "dtstart", "dtend", "allDay", "eventTimezone" },
                null, null, "dtstart")) {
            while (c.moveToNext()) {
                assertEquals(calendarId, c.getLong(0));
                // Each holiday is stored as exactly one day, 86400000 ms from dtstart to dtend.
                assertEquals(86400000L, c.getLong(3) - c.getLong(2));
                assertEquals(1, c.getInt(4));
                assertEquals("UTC", c.getString(5));
                // Each title is tagged with its day offset from 1 May UTC, so 3 May becomes @2.
                stored.add(c.getString(1) + "@" + (c.getLong(2) - CalendarTestData.millis("UTC", 2024, 5, 1, 0, 0)) / 86400000L);
            }
        }
        assertEquals(Arrays.asList("Constitution Memorial Day@2", "Greenery Day@3", "Children's Day@4",
                "Substitute Holiday@5"), stored);
    }
}
