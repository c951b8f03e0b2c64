/*
 * Robolectric tests of the activity widget's month theme. Each test pins the clock with at, starts
 * the activity under the name "Month" and drives it by clicks and taps. It then checks the title
 * texts, the grid's mEventArray cells, started intents, toasts and weather broadcasts. Helpers
 * read the current MonthView from the month switcher, join the four title texts, turn a March 2024
 * day into a touch point and check editor intents. Tests that change process-wide state (the
 * weather feature, the default time zone) restore it in finally blocks.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.ActivityWidgetExample.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.ViewSwitcher;

import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The two SurfaceWidgetExample shadows are installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class MonthThemeTest {
    // Intents that open the calendar must carry exactly these three flags; assertEquals on
    // getFlags() fails on any extra or missing flag.
    static final int NT_CT_RT = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

    // Re-read after each month change, because the switcher then shows another child; the
    // out-of-range test keeps an old reference on purpose to prove no switch happened.
    private static MonthView grid(SPlannerAppWidgetActivity activity) {
        return (MonthView) ((ViewSwitcher) activity.findViewById(R.id.month_switcher)).getCurrentView();
    }

    // For March 2024 this gives "Feb Mar 2024 Apr".
    private static String titles(SPlannerAppWidgetActivity activity) {
        return text(activity, R.id.prev_month) + " " + text(activity, R.id.month) + " "
                + text(activity, R.id.year) + " " + text(activity, R.id.next_month);
    }

    /** Taps the day of March 2024 shown in the grid (weeks start on Sunday). */
    private static void tapDay(SPlannerAppWidgetActivity activity, int day) {
        // Cell geometry is read from the view's private fields after layout, so taps follow
        // whatever size the grid was given.
        MonthView view = grid(activity);
        // Month index 2 is March, zero-based as in Calendar; rows come out zero-based and columns
        // one-based.
        TwDayOfMonthCursor cursor = new TwDayOfMonthCursor(2024, 2, day, Calendar.SUNDAY);
        int width = ReflectionHelpers.getField(view, "mCellWidth");
        int height = ReflectionHelpers.getField(view, "mCellHeight");
        int first = ReflectionHelpers.getField(view, "mFirstColumnCellWidth");
        // The first column has its own width, so it is added once before the remaining columns.
        // For March 16 (row 2, column 7) the tap is at x = first + 6 * width + width / 2 and y = 2
        // * height + height / 2.
        tap(view, first + (cursor.getColumnOf(day) - 1) * width + width / 2,
                cursor.getRowOf(day) * height + height / 2);
    }

    /** Short month (full in Vietnamese) and year, the neighbour months on the buttons, the weekday header, events and tasks in their cells. */
    @Test
    public void monthShowsTitleNeighboursHeaderAndEvents() {
        at(2024, 3, 15, 10, 0);
        SPlannerAppWidgetActivity activity = start("Month").get();
        assertEquals("Feb Mar 2024 Apr", titles(activity));
        assertEquals("Sun", text(activity, R.id.day0));
        assertEquals("Sat", text(activity, R.id.day6));
        // March 1st sits in the sixth column, so the 15th is cell 5 + 14.
        assertEquals("[|A|Holiday, |S|Team meeting, |T|Buy milk, |T|Oat milk, null]", Arrays.toString(grid(activity).mEventArray[19]));
        // A sticker whose picture file is missing: the cell is drawn without it.
        insert("events", "calendar_id", 1, "title", "Party", "dtstart", millis("UTC", 2024, 3, 20, 18, 0),
                "dtend", millis("UTC", 2024, 3, 20, 19, 0), "sticker_type", insert("stickers", "filepath", "/missing.png"));
        // Lets the inserted event's query answer before the cells are drawn.
        settle();
        // Running the draw passes must not throw although the sticker's file does not exist.
        MonthCells.of(activity.findViewById(android.R.id.content));
        // March 20 is five cells after the 15th: 19 + 5 = 24.
        assertEquals("|S|Party", grid(activity).mEventArray[24][0]);
        // The new default locale only takes effect in the activity started on the next line.
        Locale.setDefault(new Locale("vi"));
        assertEquals(DateFormat.format("MMMM", millis("UTC", 2024, 3, 15, 0, 0)), text(start("Month").get(), R.id.month));
    }

    /** A task and a memo that answer after the next month's events join the grid. */
    @Test
    public void tasksAndMemosAnsweringAfterTheEventsJoinTheGrid() {
        at(2024, 3, 15, 10, 0);
        long calendar = insert("calendars", "name", "Work", "calendar_color", 0xFF4FC3F7, "visible", 1);
        event(calendar, "Review", 26, 9, false);
        SPlannerAppWidgetActivity activity = start("Month").get();
        // Pausing the query worker's static looper holds back the answers that come after the
        // month switch.
        Looper queries = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
        shadowOf(queries).pause();
        task("File taxes", 26, 1, 0);
        // The memo's date is stored as the Julian day of April 10, computed at noon UTC with a
        // zero offset.
        insert("qsmemos", "memo_id", 7, "date", Time.getJulianDay(millis("UTC", 2024, 4, 10, 12, 0), 0));
        click(activity, R.id.next_month);
        TwDayOfMonthCursor april = new TwDayOfMonthCursor(2024, 3, 10, Calendar.SUNDAY);
        // April 1, 2024 is a Monday, so April 10 is in row 1, column 4: 1 * 7 + 4 - 1 = 10.
        int tenth = april.getRowOf(10) * 7 + april.getColumnOf(10) - 1;
        // While the looper is paused, the cell shows only the event.
        assertEquals("[|S|Review, null, null, null, null]", Arrays.toString(grid(activity).mEventArray[tenth]));
        shadowOf(queries).unPause();
        settle();
        // After unPause and settle, the held task answer is added behind the event in the same
        // cell.
        assertEquals("[|S|Review, |T|File taxes, null, null, null]", Arrays.toString(grid(activity).mEventArray[tenth]));
        assertEquals(7, (int) grid(activity).mEventMemos[tenth]);
    }

    /** Previous/next month keep the day where it exists, Today comes back, midnight shows the new day's month. */
    @Test
    public void buttonsAndMidnightMoveTheMonth() {
        // At 23:00 on the 31st, one idle hour later crosses midnight into April.
        at(2024, 3, 31, 23, 0);
        SPlannerAppWidgetActivity activity = start("Month").get();
        click(activity, R.id.next_month);
        assertEquals("Mar Apr 2024 May", titles(activity));
        // April has no 31st, so the selected day is clamped to 30.
        assertEquals(30, grid(activity).getSelectedDate().monthDay);
        click(activity, R.id.go_today);
        assertEquals("Feb Mar 2024 Apr", titles(activity));
        click(activity, R.id.prev_month);
        assertEquals("Jan Feb 2024 Mar", titles(activity));
        // Leap-year February 2024 ends on the 29th, so that becomes the selected day.
        assertEquals(29, grid(activity).getSelectedDate().monthDay);
        // After idling past midnight the clock reads April 1, and the grid follows the new day's
        // month.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        settle();
        assertEquals("Mar Apr 2024 May", titles(activity));
    }

    /** A first tap selects a day, a second opens it: the day view when it has entries, else the editor at 08:00. */
    @Test
    public void tappingASelectedDayOpensItOrTheEditor() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Month").get();
        tapDay(activity, 16);
        // The first tap only moves the selection and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(16, grid(activity).getSelectedDate().monthDay);
        tapDay(activity, 16);
        Intent intent = started(activity);
        assertEquals("com.android.calendar.AllInOneActivity", intent.getComponent().getClassName());
        assertEquals(NT_CT_RT, intent.getFlags());
        // The begin time keeps the current time of day, 10:30, on the tapped date.
        assertEquals(millis("UTC", 2024, 3, 16, 10, 30), intent.getLongExtra("beginTime", 0));
        assertEquals("DAY", intent.getStringExtra("VIEW"));

        tapDay(activity, 20);
        tapDay(activity, 20);
        // The 20th opens the editor at 08:00 of that day instead of the day view.
        assertEditor(started(activity), millis("UTC", 2024, 3, 20, 8, 0));
    }

    // The editor must get a one-hour span, for example 08:00 to 09:00 (begin + 3600000 ms), along
    // with ACTION_VIEW, the same flags and edit_mode 1.
    static void assertEditor(Intent intent, long begin) {
        assertEquals("com.android.calendar.EditEventActivity", intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(NT_CT_RT, intent.getFlags());
        assertEquals(begin, intent.getLongExtra("beginTime", 0));
        assertEquals(begin + 3600000L, intent.getLongExtra("endTime", 0));
        assertEquals(1L, intent.getLongExtra("edit_mode", 0));
    }

    /** New event opens the editor at the next full hour; the title opens the calendar's month view. */
    @Test
    public void newEventAndTitleOpenTheCalendar() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Month").get();
        click(activity, R.id.new_event);
        // From 10:30, the next full hour is 11:00.
        assertEditor(started(activity), millis("UTC", 2024, 3, 15, 11, 0));
        click(activity, R.id.date_container);
        Intent intent = started(activity);
        assertEquals("com.android.calendar.AllInOneActivity", intent.getComponent().getClassName());
        assertEquals(millis("UTC", 2024, 3, 15, 10, 30), intent.getLongExtra("beginTime", 0));
        assertEquals("MONTH", intent.getStringExtra("VIEW"));
    }

    /** With weather on, refresh stops the weather service and starts it 50 ms later; accounts sync. */
    @Test
    public void refreshRestartsWeatherAndSyncsAccounts() {
        at(2024, 3, 15, 10, 0);
        CscFeature.getInstance().set("CscFeature_Calender_EnableWeatherInfo", "true");
        preference("preferences_weather", true);
        // Drops any WeatherManager left from an earlier test, so this test starts without an
        // instance.
        ReflectionHelpers.setStaticField(WeatherManager.class, "sInstance", null);
        try {
            SPlannerAppWidgetActivity activity = start("Month").get();
            Application app = RuntimeEnvironment.getApplication();
            // Start-up sends at least one broadcast with START set to true.
            assertTrue(weatherStarts(app, 0).contains(true));
            // Lets any pending start-up work run before the broadcast count is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Later checks look only at broadcasts sent after this index, that is, those caused by
            // the refresh.
            int before = shadowOf(app).getBroadcastIntents().size();
            click(activity, R.id.refresh);
            // Right after the click only the stop (START false) has been sent; the restart follows
            // 50 ms later.
            assertEquals(Arrays.asList(false), weatherStarts(app, before));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(Arrays.asList(false, true), weatherStarts(app, before));
            Account account = new Account("me@example.com", "com.google");
            // The sync request arrives asynchronously, so the test polls until a status exists for
            // the account.
            waitFor(() -> ShadowContentResolver.getStatus(account, "com.android.calendar") != null);
            assertEquals(1, ShadowContentResolver.getStatus(account, "com.android.calendar").syncRequests);
            assertEquals(activity.getString(R.string.refresh), ShadowToast.getTextOfLatestToast());
        } finally {
            CscFeature.getInstance().set("CscFeature_Calender_EnableWeatherInfo", null);
        }
    }

    // Collects the START extras of broadcasts from index from onward, in the order sent. Intents
    // without that extra are skipped, so the false default of getBooleanExtra never enters the
    // list.
    private static List<Boolean> weatherStarts(Application app, int from) {
        List<Boolean> starts = new ArrayList<Boolean>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size())) {
            if (intent.hasExtra("START")) {
                starts.add(intent.getBooleanExtra("START", false));
            }
        }
        return starts;
    }

    /** Past 2036-12-31 a toast gives both bounds (west of UTC too) and the month stays; Today on today does nothing. */
    @Test
    public void outOfRangeShowsTheBoundsAndTodayOnTodayDoesNothing() {
        at(2036, 12, 20, 10, 0);
        // With New York as the default zone, the toast must still name the same calendar bounds.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SPlannerAppWidgetActivity activity = start("Month").get();
            click(activity, R.id.next_month);
            // Moving past December 2036 is refused with this toast, and the title stays on
            // December.
            assertEquals("Choose a date between 1/1/02 and 12/31/36.", ShadowToast.getTextOfLatestToast());
            assertEquals("Nov Dec 2036 Jan", titles(activity));
            View shown = grid(activity);
            click(activity, R.id.go_today);
            // Today on today's month keeps the same view instance, so the switcher did not change
            // view.
            assertSame(shown, grid(activity));
            assertEquals("Nov Dec 2036 Jan", titles(activity));
        } finally {
            // Restores UTC, which the millis("UTC", ...) expectations of other tests assume.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        }
    }
}
