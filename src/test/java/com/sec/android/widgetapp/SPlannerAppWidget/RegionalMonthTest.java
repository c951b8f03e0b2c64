package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.MonthCells.COUNTRY;
import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.android.calendar.secfeature.SECCalendarFeatures;
import com.android.calendar.secfeature.lunarcalendar.SolarLunarConverter;
import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample.Home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/** Regional marks in both month grids: Japanese holidays, festival and working days, lunar dates and national holidays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class RegionalMonthTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        MonthCells.reset();
    }

    /** The activity widget's month (the device clock set) under the holiday country. */
    private static View activityMonth(String country, int year, int month, int day) {
        ActivityWidgetExample.at(year, month, day, 10, 0);
        CscFeature.getInstance().set(COUNTRY, country);
        return ActivityWidgetExample.start("Month").get().findViewById(android.R.id.content);
    }

    /** A surface month instance of today's month under the holiday country, after the data is set by more. */
    private static View surfaceMonth(Home home, String country, Runnable more) {
        CscFeature.getInstance().set(COUNTRY, country);
        return home.host.getRoot(MonthCells.surfaceMonth(home, more));
    }

    /** The first day from the 13th of this month on that weekday and not today (its number is drawn once). */
    private static Calendar day(int weekday) {
        Calendar day = Calendar.getInstance();
        int today = day.get(Calendar.DAY_OF_MONTH);
        day.set(Calendar.DAY_OF_MONTH, 13);
        while (day.get(Calendar.DAY_OF_WEEK) != weekday || day.get(Calendar.DAY_OF_MONTH) == today) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return day;
    }

    private static String number(Calendar day) {
        return String.valueOf(day.get(Calendar.DAY_OF_MONTH));
    }

    /** The activity month draws May 2024's Japanese holidays in the Sunday colour and stores them. */
    @Test
    public void japaneseHolidaysColouredAndStored() {
        ActivityWidgetExample.at(2024, 5, 1, 10, 0);
        long calendar = insert("calendars", "name", app.getString(R.string.jp_calendar_name),
                "account_name", app.getString(R.string.jp_calendar_sync_account), "account_type", "LOCAL",
                "_sync_id", "1", "calendar_color", Color.rgb(212, 63, 22));
        CscFeature.getInstance().set(COUNTRY, "JAPAN");
        View root = ActivityWidgetExample.start("Month").get().findViewById(android.R.id.content);
        MonthCells cells = MonthCells.of(root);
        int sunday = MonthCells.color(root, "mMonthSundayNumberColor");
        assertEquals(sunday, (int) cells.texts.get("3"));
        assertEquals(sunday, (int) cells.texts.get("6"));
        assertEquals(MonthCells.color(root, "mMonthDayNumberColor"), (int) cells.texts.get("7"));
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
                new String[] { "title" }, "calendar_id=?", new String[] { String.valueOf(calendar) }, null)) {
            assertEquals(4, c.getCount());
        }
    }

    /** The surface month under China borders festival days and draws them in the Sunday colour; working days get their mark and the weekday colour. */
    @Test
    public void chinaFestivalAndWorkingDays() {
        Home home = SurfaceWidgetExample.start(true);
        Calendar festival = day(Calendar.WEDNESDAY), working = day(Calendar.SUNDAY);
        View root = surfaceMonth(home, "CHINA", () -> MonthCells.chinaDays(festival, working));
        MonthCells cells = MonthCells.of(root);
        assertEquals(1, cells.drawn(R.drawable.festival_effect_month_border).size());
        assertEquals(1, cells.drawn(R.drawable.festival_effect_working).size());
        assertEquals(MonthCells.color(root, "mMonthSundayNumberColor"), (int) cells.texts.get(number(festival)));
        assertEquals(MonthCells.color(root, "mMonthDayNumberColor"), (int) cells.texts.get(number(working)));
    }

    /** Lunar dates under the first column's and the selected day's numbers: the activity month under China (leap months marked), the surface month under Vietnam. */
    @Test
    public void lunarDatesInBothMonthGrids() {
        MonthCells activity = MonthCells.of(activityMonth("CHINA", 2023, 4, 5));
        assertTrue(activity.texts.containsKey("(Leap 2.5)"));
        assertTrue(activity.texts.containsKey("(3.4)"));

        Home home = SurfaceWidgetExample.start(true);
        MonthCells surface = MonthCells.of(surfaceMonth(home, "VIETNAM", () -> { }));
        Calendar selected = Calendar.getInstance(), first = day(Calendar.TUESDAY);
        first.add(Calendar.DAY_OF_MONTH, -2);
        for (Calendar day : new Calendar[] { selected, first }) {
            SolarLunarConverter lunar = new SolarLunarConverter();
            lunar.convertSolarToLunar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            String text = (lunar.isLeapMonth() ? app.getString(R.string.date_leap_mark_month_calendar) + " " : "")
                    + lunar.getStringValue();
            assertTrue(text, surface.texts.containsKey(text));
        }
    }

    /** National holidays and, with the visible legalSubstHoliday calendar, substitute holidays are drawn in the Sunday colour. */
    @Test
    public void nationalAndSubstituteHolidaysInTheSundayColour() {
        SolarLunarConverter converter = SECCalendarFeatures.getInstance().getSolarLunarConverter();
        converter.setHoliday(2024, 9, 9, false);
        View activity = activityMonth("KOREA", 2024, 10, 1);
        assertEquals(MonthCells.color(activity, "mMonthSundayNumberColor"), (int) MonthCells.of(activity).texts.get("9"));

        Home home = SurfaceWidgetExample.start(true);
        Calendar holiday = day(Calendar.TUESDAY), substitute = day(Calendar.THURSDAY);
        View root = surfaceMonth(home, "KOREA", () -> {
            insert("calendars", "name", "legalSubstHoliday", "visible", 1);
            converter.setHoliday(holiday.get(Calendar.YEAR), holiday.get(Calendar.MONTH), holiday.get(Calendar.DAY_OF_MONTH), false);
            converter.setHoliday(substitute.get(Calendar.YEAR), substitute.get(Calendar.MONTH), substitute.get(Calendar.DAY_OF_MONTH), true);
        });
        MonthCells cells = MonthCells.of(root);
        int sunday = MonthCells.color(root, "mMonthSundayNumberColor");
        assertEquals(sunday, (int) cells.texts.get(number(holiday)));
        assertEquals(sunday, (int) cells.texts.get(number(substitute)));
    }
}
