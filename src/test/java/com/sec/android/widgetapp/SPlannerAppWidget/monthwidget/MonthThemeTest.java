/*
 * Robolectric tests that drive the month widget theme through a simulated launcher host. Each test
 * starts a home, seeds calendar rows, preferences or features, and places a "Month" instance. It
 * then taps, flings, pauses, resumes, removes or broadcasts, and reads back the header text views
 * and private fields of the current MonthView by reflection. The helpers at the bottom turn grid
 * rows and columns (1..7) into pixel positions from the view's cell width, cell height and
 * first-column extra width, and check the intents of started activities. Tests change the default
 * zone, locale, CSC features and WeatherManager singleton, and restore puts them back after each
 * test.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.monthwidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample;
import com.sec.android.widgetapp.SPlannerAppWidget.TwDayOfMonthCursor;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The month theme placed by the launcher, with the example's ViewAnimator and
 * AsyncQueryHandler working as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class MonthThemeTest {
    // Feature key for weekday colours. With "XXXXRBR" and a Monday week start, the asserts expect
    // Thursday in the plain label colour, Friday and Sunday in the Sunday colour, and Saturday in
    // the Saturday colour.
    private static final String DAYS_COLOURS = "CscFeature_Calendar_SetColorOfDays";
    private static final String WEATHER = "CscFeature_Calender_EnableWeatherInfo";
    // Flags expected on every launched calendar intent. The editor and the day opened for the
    // month view also carry CLEAR_TASK; the day view from a second tap does not.
    private static final int FLAGS3 = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
    // The default zone and locale are captured at construction so restore can put back what a test
    // changed.
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone mZone = TimeZone.getDefault();
    private final Locale mLocale = Locale.getDefault();
    // The simulated launcher of the running test; instance is the id from host.add that every host
    // call needs.
    private Home home;
    private int instance;

    // Runs after each test so static state set by one test (features, zone, locale, the weather
    // singleton) does not leak into the next.
    @After
    public void restore() {
        CscFeature.getInstance().set(DAYS_COLOURS, null);
        CscFeature.getInstance().set(WEATHER, null);
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
        ReflectionHelpers.setStaticField(WeatherManager.class, "sInstance", null);
    }

    /** Today's month titled (year first for Y-M-D), labels from the week start, weekend colours from the feature. */
    @Test
    public void showsTodaysMonthWithItsHeader() {
        home = start(true);
        // The value reads as a Calendar day constant: "2" (MONDAY) gives the Mon..Sun labels
        // asserted below, and "7" (SATURDAY) in the permission test gives Sat..Fri.
        preference("preferences_week_start_day", "2");
        CscFeature.getInstance().set(DAYS_COLOURS, "XXXXRBR");
        View root = place();
        Calendar now = Calendar.getInstance();
        // US short month and year, e.g. "Jan 2036"; title() joins the month and year views with
        // one space.
        assertEquals(String.format(Locale.US, "%tb %<tY", now), title());
        assertEquals(String.format(Locale.US, "%tF", now), selected());
        assertEquals("Mon Tue Wed Thu Fri Sat Sun", labels());
        int sunday = app.getColor(R.color.month_sunday_number);
        assertEquals(app.getColor(R.color.month_week_name), colour(R.id.day3));
        assertEquals(sunday, colour(R.id.day4));
        assertEquals(app.getColor(R.color.month_saturday_number), colour(R.id.day5));
        assertEquals(sunday, colour(R.id.day6));
        assertEquals(View.GONE, root.findViewById(R.id.handwriting).getVisibility());

        // After the locale switch and refresh, the title puts the year first, then the month
        // number and U+6708, e.g. "2036 1" followed by that character for January.
        Locale.setDefault(Locale.JAPAN);
        app.sendBroadcast(new Intent("REFRESH_WIDGETS"));
        settle();
        assertEquals(now.get(Calendar.YEAR) + " " + (now.get(Calendar.MONTH) + 1) + "\u6708", title());
    }

    /**
     * Bars (split at the week start), all-day boxes, events, declined, tasks, "+N",
     * memo and sticker per cell, tasks and memos answering after the events; titles clear of their colour bars.
     */
    @Test
    public void drawsTheGridCells() throws Exception {
        // With UTC as the default zone, the UTC-midnight all-day rows and the local times from
        // at() fall on the same days.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        home = start(true);
        Time month = new Time();
        month.setToNow();
        // Sunday-first cursor used only to turn row and column (1..7) into a day of the month;
        // cell(row, column) reads the same position.
        TwDayOfMonthCursor days = new TwDayOfMonthCursor(month.year, month.month, 1, Calendar.SUNDAY);
        int busy = days.getDayAt(2, 4), marked = days.getDayAt(3, 5);
        long calendar = insert("calendars", "account_type", "LOCAL", "calendar_color", 0xff3a7bd5);
        // UTC midnight one day before the 1st, so utc + d * 86400000 is midnight of day d; for
        // example, d = 1 gives the 1st.
        long utc = millis("UTC", month.year, month.month + 1, 1, 0, 0) - 86400000L;
        // All-day from cell (2,2) through (2,3); the end is the exclusive midnight after (2,3).
        insert("events", "calendar_id", calendar, "title", "Trip", "allDay", 1,
                "dtstart", utc + days.getDayAt(2, 2) * 86400000L, "dtend", utc + (days.getDayAt(2, 3) + 1) * 86400000L);
        insert("events", "calendar_id", calendar, "title", "Holiday", "allDay", 1,
                "dtstart", utc + busy * 86400000L, "dtend", utc + (busy + 1) * 86400000L);
        // Timed event from cell (2,6) to (3,2), so it crosses the row break and must appear as two
        // bars.
        insert("events", "calendar_id", calendar, "title", "Tour",
                "dtstart", at(month, days.getDayAt(2, 6), 10, 0), "dtend", at(month, days.getDayAt(3, 2), 18, 0));
        insert("events", "calendar_id", calendar, "title", "Wide", "dtstart", at(month, busy, 9, 0), "dtend", at(month, busy, 10, 0));
        // selfAttendeeStatus 2 is CalendarContract's declined status; its slot string below
        // carries 1 where the others carry 0.
        insert("events", "calendar_id", calendar, "title", "Skipped", "selfAttendeeStatus", 2,
                "dtstart", at(month, busy, 11, 0), "dtend", at(month, busy, 12, 0));
        // An 8x8 PNG is written to the cache and registered as a sticker; Party points at its id,
        // which mStickerInfo must hold afterwards.
        File png = new File(app.getCacheDir(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            image.eraseColor(0xff43a047);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long sticker = insert("stickers", "filepath", png.getPath(), "sticker_group", 1);
        insert("events", "calendar_id", calendar, "title", "Party", "sticker_type", sticker,
                "dtstart", at(month, marked, 20, 0), "dtend", at(month, marked, 21, 0));
        place();
        // A new task and memo: the reload they cause gets its task and memo answers after the events.
        Looper queries = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
        // While paused, queries queued on that looper do not run, so the first settle only runs
        // main-thread work. The unPause and second settle then let the queued queries finish.
        shadowOf(queries).pause();
        insert("syncTasks", "subject", "Report", "utc_due_date", at(month, busy, 0, 0), "complete", 1);
        long noon = at(month, marked, 12, 0);
        // getJulianDay takes the zone offset in seconds, hence the division of the millisecond
        // offset by 1000.
        insert("qsmemos", "memo_id", 7, "date", Time.getJulianDay(noon, TimeZone.getDefault().getOffset(noon) / 1000));
        settle();
        shadowOf(queries).unPause();
        settle();
        MonthView view = view();
        // The title is repeated where a bar starts a row and omitted on its later cells. Trip
        // gives "|R|Trip" then "R"; Tour gives "|R|Tour R" in row 2 and again in row 3.
        assertEquals("|R|Trip R |R|Tour R |R|Tour R", cell(2, 2)[0] + " " + cell(2, 3)[0] + " " + cell(2, 6)[0]
                + " " + cell(2, 7)[0] + " " + cell(3, 1)[0] + " " + cell(3, 2)[0]);
        // The busy day's first four slots, in order: the all-day box, two timed events (the
        // declined one marked 1), and the task.
        assertEquals("|A|0Holiday |S|0Wide |S|1Skipped |T|Report",
                String.join(" ", Arrays.copyOf(cell(2, 4), 4)));
        // Index 2 * 7 + 3 is row 2, column 4, the busy day; slot 3 is the task, inserted with
        // complete 1.
        assertTrue(((boolean[][]) ReflectionHelpers.getField(view, "mTaskComplete"))[2 * 7 + 3][3]);
        // Four entries on the busy day: Holiday, Wide, Skipped and Report.
        assertEquals(4, ((int[]) ReflectionHelpers.getField(view, "mDayEventCount"))[2 * 7 + 3]);
        // Index 3 * 7 + 4 is row 3, column 5, the marked day holding memo 7.
        assertEquals(7, (int) view.mEventMemos[3 * 7 + 4]);
        assertEquals(sticker, ((long[][]) ReflectionHelpers.getField(view, "mStickerInfo"))[3 * 7 + 4][1]);

        // Draws the widget and saves a PNG under target for viewing; the drawing also fills the
        // view's grid bitmap read below.
        Bitmap shot = home.host.draw(instance);
        try (FileOutputStream out = new FileOutputStream(new File("target", "month-grid.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap grid = ReflectionHelpers.getField(view, "mBitmap");
        int width = ReflectionHelpers.getField(view, "mCellWidth"), height = ReflectionHelpers.getField(view, "mCellHeight");
        // Left edge of column 4: three cell widths plus the extra width the first column gets, as
        // tapCell also computes.
        int left = 3 * width + (int) ReflectionHelpers.getField(view, "mMonthColumnExtraWidth");
        int[] bar = new int[2];
        // Counts calendar-colour pixels in the two pixel columns just inside that edge, over the
        // height of row 2.
        for (int y = 2 * height; y < 3 * height; y++) {
            for (int x = 0; x < 2; x++) {
                bar[x] += grid.getPixel(left + 1 + x, y) == 0xff3a7bd5 ? 1 : 0;
            }
        }
        assertTrue(bar[0] > 0);
        // Equal counts in both columns mean the bar strip is drawn the same down its height, with
        // no title text painted over it.
        assertEquals(bar[0], bar[1]);
    }

    /** In a busy month (40 events): of two bars starting on one day, the one ending first takes the upper slot. */
    @Test
    public void barsOfOneStartDayKeepTheirOrderInABusyMonth() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        home = start(true);
        Time month = new Time();
        month.setToNow();
        int day = new TwDayOfMonthCursor(month.year, month.month, 1, Calendar.SUNDAY).getDayAt(2, 3);
        long calendar = insert("calendars", "account_type", "LOCAL");
        // 19 events on each neighbouring day plus Long and Short make 40 events in the month.
        for (int h = 0; h < 19; h++) {
            insert("events", "calendar_id", calendar, "title", "Before", "dtstart", at(month, day - 1, h, 0), "dtend", at(month, day - 1, h, 30));
            insert("events", "calendar_id", calendar, "title", "After", "dtstart", at(month, day + 1, h, 0), "dtend", at(month, day + 1, h, 30));
        }
        insert("events", "calendar_id", calendar, "title", "Long", "dtstart", at(month, day, 9, 0), "dtend", at(month, day + 3, 9, 0));
        insert("events", "calendar_id", calendar, "title", "Short", "dtstart", at(month, day, 10, 0), "dtend", at(month, day + 1, 10, 0));
        place();
        // Short starts later but ends first (day + 1 against day + 3), so it must take slot 0
        // above Long.
        assertEquals("|R|Short |R|Long", cell(2, 3)[0] + " " + cell(2, 3)[1]);
    }

    /** Previous/next month keep the day, clamped; a vertical fling moves back (down) or on (up); a grey day opens its month. */
    @Test
    public void movesBetweenMonths() {
        home = start(true);
        // Noon on 2036-01-31 local; February 2036 has 29 days, so the next month clamps the day to
        // the 29th.
        SystemClock.setCurrentTimeMillis(millis(TimeZone.getDefault().getID(), 2036, 1, 31, 12, 0));
        place();
        assertEquals("Jan 2036", title());
        tap(R.id.next_month);
        assertEquals("Feb 2036", title());
        assertEquals("2036-02-29", selected());
        tap(R.id.prev_month);
        assertEquals("2036-01-29", selected());
        // A positive dy swipes down and goes back a month; a negative dy goes on.
        fling(120);
        assertEquals("Dec 2035", title());
        fling(-120);
        assertEquals("Jan 2036", title());
        // January 2036 begins on a Tuesday, so in a Sunday-first grid row 0, column 1 is the grey
        // 2035-12-30. In December 2035 (1st on a Saturday), row 5, column 7 is 1 + 35 days, the
        // grey 2036-01-05.
        tapCell(0, 1, 20);
        assertEquals("Dec 2035", title());
        assertEquals("2035-12-30", selected());
        tapCell(5, 7, 20);
        assertEquals("Jan 2036", title());
        assertEquals("2036-01-05", selected());
    }

    /**
     * A tap rings a day, new event and the title use it; a second tap opens it
     * (day view with entries, the editor when empty); taps at a cell's edges keep to the drawn cell and month.
     */
    @Test
    public void selectsAndOpensDays() {
        home = start(true);
        Time month = new Time();
        month.setToNow();
        // First of next month; normalize rolls December over into January of the next year.
        month.set(1, month.month + 1, month.year);
        month.normalize(true);
        TwDayOfMonthCursor days = new TwDayOfMonthCursor(month.year, month.month, 1, Calendar.SUNDAY);
        int busy = days.getDayAt(2, 2), empty = days.getDayAt(2, 3);
        long calendar = insert("calendars", "account_type", "LOCAL");
        insert("events", "calendar_id", calendar, "title", "Meeting", "dtstart", at(month, busy, 9, 0), "dtend", at(month, busy, 10, 0));
        place();
        tap(R.id.next_month);
        tapCell(2, 2, 20);
        assertEquals(at(month, busy, 0, 0), view().getSelectedMillis());
        tap(R.id.new_event);
        // The editor opens at 08:00 on the selected day and, as assertStarted checks, ends an hour
        // later.
        assertStarted("EditEventActivity", FLAGS3 | Intent.FLAG_ACTIVITY_CLEAR_TASK, at(month, busy, 8, 0), null);
        tap(R.id.date_container);
        // The date header opens the month view at midnight of the selected day.
        assertStarted("AllInOneActivity", FLAGS3 | Intent.FLAG_ACTIVITY_CLEAR_TASK, at(month, busy, 0, 0), "MONTH");

        Time now = new Time();
        now.setToNow();
        tapCell(2, 2, 20);
        Intent day = started();
        assertEquals("DAY", day.getStringExtra("VIEW"));
        assertEquals(FLAGS3, day.getFlags());
        // The day view begins on the selected day at the current clock time, allowed to differ by
        // up to 60000 ms.
        assertEquals(at(month, busy, now.hour, now.minute), day.getLongExtra("beginTime", 0), 60000);
        // The first tap only selects the empty day; the second opens the editor because the day
        // has no entries.
        tapCell(2, 3, 20);
        tapCell(2, 3, 20);
        assertStarted("EditEventActivity", FLAGS3 | Intent.FLAG_ACTIVITY_CLEAR_TASK, at(month, empty, 8, 0), null);
        // With the home time zone on, the second tap opens the day view at 12:00 and without
        // CLEAR_TASK.
        preference("preferences_home_tz_enabled", true);
        tapCell(2, 2, 20);
        tapCell(2, 2, 20);
        assertStarted("AllInOneActivity", FLAGS3, at(month, busy, 12, 0), "DAY");

        // x is the last pixel of column 2 once the extra width is added; the tap must select that
        // cell and not column 3.
        tapCell(3, 2, (int) ReflectionHelpers.getField(view(), "mCellWidth") - 1);
        assertEquals(at(month, days.getDayAt(3, 2), 0, 0), view().getSelectedMillis());
        // A tap at the very left edge of column 1; the assert expects the selection to stay on the
        // day of cell (3,2).
        tapCell(3, 1, 0);
        assertEquals(at(month, days.getDayAt(3, 2), 0, 0), view().getSelectedMillis());
    }

    /** Today returns from another day or month and is off on today; without the calendar app, a toast. */
    @Test
    public void todayButtonReturnsToToday() {
        home = start(true);
        View go = place().findViewById(R.id.go_today);
        String month = title(), today = selected();
        // The widget is drawn before each check of the button's enabled state.
        home.host.draw(instance);
        assertFalse(go.isEnabled());
        tap(R.id.next_month);
        home.host.draw(instance);
        assertTrue(go.isEnabled());
        tap(R.id.go_today);
        assertEquals(month + " " + today, title() + " " + selected());
        home.host.draw(instance);
        assertFalse(go.isEnabled());

        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // widget has to show its not-found toast.
        shadowOf(app).checkActivities(true);
        tap(R.id.date_container);
        assertEquals(app.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** With the pen feature on a tablet in its default orientation, handwriting opens the month in that mode. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void handwritingOpensTheMonth() {
        // The pen feature, together with the sw600dp-land qualifier, makes the handwriting button
        // visible.
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.spen_usp", true);
        home = start(true);
        assertEquals(View.VISIBLE, place().findViewById(R.id.handwriting).getVisibility());
        tap(R.id.handwriting);
        assertTrue(assertStarted("AllInOneActivity", FLAGS3, view().getSelectedMillis(), "MONTH")
                .getBooleanExtra("handwriting_mode", false));
    }

    /** Without the permission a panel and no reading; granted, and with a new week start, a refresh shows the month. */
    @Test
    public void permissionPanelThenRefresh() {
        home = start(false);
        sampleDay();
        View root = place();
        assertEquals(View.VISIBLE, root.findViewById(R.id.permission_container).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.month_content).getVisibility());
        assertEquals(app.getString(R.string.widget_permission_view_content, app.getString(R.string.splanner_magazine_name)),
                text(root, R.id.permission_view_content));
        assertTrue(view().getEventList().isEmpty() && view().getTaskList().isEmpty());

        // Granting PERM alone changes nothing on screen; the PERMISSION_CHANGED broadcast and
        // settle bring the month back.
        shadowOf(app).grantPermissions(PERM);
        preference("preferences_week_start_day", "7");
        forgetPreferenceFetch();
        app.sendBroadcast(new Intent("com.sec.android.widgetapp.SPlannerAppWidget.PERMISSION_CHANGED"));
        settle();
        assertEquals(View.GONE, root.findViewById(R.id.permission_container).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.month_content).getVisibility());
        assertEquals("Sat Sun Mon Tue Wed Thu Fri", labels());
        Time first = view().getTime();
        first = new Time(first);
        first.monthDay = 1;
        first.normalize(true);
        // With a Saturday start, the column of the 1st is (weekDay + 1) % 7 + 1: a Saturday (6)
        // gives 1, a Sunday (0) gives 2, and a Friday (5) gives 7.
        assertEquals((first.weekDay + 1) % 7 + 1, cursor().getColumnOf(1));
        // sampleDay's rows must now be read: four events and tasks together.
        assertEquals(4, view().getEventList().size() + view().getTaskList().size());
    }

    /** Today comes back at midnight while resumed, on a resume after a date change, 200 ms after a resume in another zone, on DATE_CHANGED. */
    @Test
    public void followsTheDate() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        home = start(true);
        place();
        tap(R.id.next_month);
        tap(R.id.next_month);
        // Idling a whole day crosses midnight while the widget is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertEquals(today(), selected());

        tap(R.id.next_month);
        // Paused across the day change, the widget must show today again on resume.
        home.host.pause(instance);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        String away = title();
        home.host.resume(instance);
        assertEquals(today(), selected());

        tap(R.id.next_month);
        away = title();
        home.host.pause(instance);
        // One hour east before noon UTC, one hour west after it, so the zone changes but the local
        // date stays the same.
        boolean morning = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12;
        TimeZone.setDefault(TimeZone.getTimeZone(morning ? "Etc/GMT-1" : "Etc/GMT+1"));
        home.host.resume(instance);
        // Right after the resume the month has not moved yet; only the delayed work run by settle
        // returns to today.
        assertEquals(away, title());
        settle();
        assertEquals(today(), selected());

        tap(R.id.next_month);
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        settle();
        assertEquals(today(), selected());
    }

    /** A pause stamps the date, the zone and the weather pause time; removal lets go of listeners and views. */
    @Test
    public void pauseStampsAndRemovalReleases() {
        // The weather feature and preference are turned on so that a pause also records
        // WeatherManager.onPausedTime.
        CscFeature.getInstance().set(WEATHER, "true");
        home = start(true);
        preference("preferences_weather", true);
        View root = place();
        MonthTheme theme = theme();
        home.host.pause(instance);
        Time now = new Time();
        now.setToNow();
        assertEquals(now.format("%Y%m%d"), theme.mCurrentDateOnPause);
        assertEquals(TimeZone.getDefault().getID(), BaseMonthThemeImple.sCurrentTzOnPause);
        // The paused time must lie within 5000 ms of now.
        assertEquals(now.toMillis(true), WeatherManager.onPausedTime.toMillis(true), 5000);

        ViewSwitcher switcher = root.findViewById(R.id.month_switcher);
        // After removal, the header buttons must have no click listeners, both MonthViews in the
        // switcher must have no parent widget, and the theme's switcher must be null.
        home.host.remove(instance);
        for (int id : new int[] {R.id.prev_month, R.id.next_month, R.id.new_event, R.id.go_today, R.id.date_container}) {
            assertFalse(root.findViewById(id).hasOnClickListeners());
        }
        assertNull(((MonthView) switcher.getChildAt(0)).mParentSurfaceWidget);
        assertNull(((MonthView) switcher.getChildAt(1)).mParentSurfaceWidget);
        assertNull(theme.mSwitcher);
    }

    /** No month before 1902-01 or after 2036-12, by button or fling, and no toast (built only for an Activity). */
    @Test
    public void staysWithinTheRange() {
        home = start(true);
        // 2036-12-15 is in the last allowed month, so neither the next button nor an upward fling
        // may move on.
        SystemClock.setCurrentTimeMillis(millis(TimeZone.getDefault().getID(), 2036, 12, 15, 12, 0));
        place();
        tap(R.id.next_month);
        fling(-120);
        assertEquals("Dec 2036", title());
        Time first = new Time();
        first.set(15, 0, 1902);
        first.normalize(true);
        // Jumps straight to January 1902, the first allowed month, to test the lower bound the
        // same way.
        theme().goTo(first, false, false);
        tap(R.id.prev_month);
        fling(120);
        assertEquals("Jan 1902", title());
        assertNull(ShadowToast.getLatestToast());
    }

    // Adds a "Month" instance, resumes it and settles, keeping the new id in instance for the
    // other helpers.
    private View place() {
        instance = home.host.add("Month");
        home.host.resume(instance);
        settle();
        return root();
    }

    private View root() {
        return home.host.getRoot(instance);
    }

    private MonthView view() {
        // The switcher holds two MonthViews, so the current one is read again after each month
        // change.
        return (MonthView) ((ViewSwitcher) root().findViewById(R.id.month_switcher)).getCurrentView();
    }

    private MonthTheme theme() {
        // The theme of the most recently added entry in the widget's list, which is the instance
        // placed by this test.
        List<?> themes = ReflectionHelpers.getField(home.widget, "mWidgetThemeList");
        return ReflectionHelpers.getField(themes.get(themes.size() - 1), "mTheme");
    }

    private TwDayOfMonthCursor cursor() {
        return ReflectionHelpers.getField(view(), "mCursor");
    }

    private String title() {
        return text(root(), R.id.month) + " " + text(root(), R.id.year);
    }

    private String labels() {
        StringBuilder labels = new StringBuilder();
        for (int id : new int[] {R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6}) {
            labels.append(' ').append(text(root(), id));
        }
        return labels.toString().trim();
    }

    private int colour(int id) {
        return ((TextView) root().findViewById(id)).getCurrentTextColor();
    }

    private String selected() {
        return view().getSelectedDate().format("%Y-%m-%d");
    }

    /** The title slots of the grid cell at row, column 1..7. */
    private String[] cell(int row, int column) {
        // mEventArray holds one row of title slots per cell at row * 7 + column - 1; for example,
        // row 2, column 4 gives 17.
        return ((String[][]) ReflectionHelpers.getField(view(), "mEventArray"))[row * 7 + column - 1];
    }

    private void tap(int id) {
        SurfaceWidgetExample.tap(home, instance, id);
    }

    /** A finger tap in the grid cell at row, column 1..7, x px from its drawn left edge. */
    private void tapCell(int row, int column, int x) {
        // Drawn first so the cell sizes read below are laid out.
        home.host.draw(instance);
        MonthView view = view();
        int width = ReflectionHelpers.getField(view, "mCellWidth");
        int height = ReflectionHelpers.getField(view, "mCellHeight");
        int extra = ReflectionHelpers.getField(view, "mMonthColumnExtraWidth");
        // Columns after the first are shifted by the extra width; y is the middle of the row. For
        // example, with width 100, extra 6, column 3 and x 20, the tap lands at 226.
        home.host.tap(view, (column - 1) * width + (column > 1 ? extra : 0) + x, row * height + height / 2);
        settle();
    }

    /** A quick vertical swipe over the grid, dy px down (up when negative). */
    private void fling(int dy) {
        View grid = view();
        home.host.draw(instance);
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        // Starts 100 px right and 150 px down from the view's window position. An upward swipe
        // starts lower by -dy, so it ends at 150; for example, dy = -120 starts at 270.
        float x = at[0] + 100, y = at[1] + 150 - Math.min(dy, 0);
        long t = SystemClock.uptimeMillis();
        // Down at t, a move halfway at t + 10 and up at the full distance at t + 20, fast enough
        // to count as a fling.
        for (int i = 0; i <= 2; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, action, x, y + dy * i / 2f, 0);
            // Sent to the root view so the event takes the normal path down the view tree.
            grid.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next started activity: ACTION_VIEW of the calendar app's activity, flags, beginTime (and endTime for the editor), VIEW. */
    private Intent assertStarted(String activity, int flags, long begin, String viewType) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.calendar/com.android.calendar." + activity, intent.getComponent().flattenToString());
        assertEquals(flags, intent.getFlags());
        assertEquals(begin, intent.getLongExtra("beginTime", 0));
        // Only the editor (no VIEW extra) carries endTime, one hour after beginTime; the others
        // must read as 0.
        assertEquals(viewType == null ? begin + 3600000 : 0, intent.getLongExtra("endTime", 0));
        assertEquals(viewType, intent.getStringExtra("VIEW"));
        return intent;
    }

    private static String today() {
        Time now = new Time();
        now.setToNow();
        return now.format("%Y-%m-%d");
    }

    // Local time in the current default zone; Time months count from 0, so month + 1 gives the
    // 1-based month that millis is given elsewhere (e.g. 2036, 1, 31).
    private static long at(Time month, int monthDay, int hour, int minute) {
        return millis(TimeZone.getDefault().getID(), month.year, month.month + 1, monthDay, hour, minute);
    }
}

