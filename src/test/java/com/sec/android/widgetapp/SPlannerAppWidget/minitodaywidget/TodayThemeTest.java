/*
 * Robolectric tests of the Today theme widget, run inside SurfaceWidgetExample's Home host. Each
 * test calls start, inserts calendar rows, then uses place() to add and resume a "Today" instance
 * and let its loads settle. Taps then move the shown day or start activities, and the assertions
 * read the title, the list's rows and the started intents. today(h, m) counts hours from today's
 * midnight, so today(33, 0) is tomorrow 9:00 and today(-15, 0) yesterday 9:00. The home and
 * instance fields link the helpers to the current test's widget. The device time zone is put back
 * after each test.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.minitodaywidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.activity.LaunchPermissionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The Today theme placed by the launcher, with the widget's side of the permission request. */
@RunWith(RobolectricTestRunner.class)
public class TodayThemeTest {
    /**
     * The flags expected on the editor, event-detail and task-detail launches; the day-view launch
     * leaves out CLEAR_TASK.
     */
    private static final int FLAGS4 = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is built, before any test changes the default zone, so restoreZone
     * can put it back.
     */
    private final TimeZone mDeviceZone = TimeZone.getDefault();
    private Home home;
    private int instance;

    @After
    public void restoreZone() {
        TimeZone.setDefault(mDeviceZone);
    }

    /**
     * Must run before tap, title, list or row, since it sets the instance they use; settle lets
     * the first loads finish.
     */
    private View place() {
        instance = home.host.add("Today");
        home.host.resume(instance);
        settle();
        return home.host.getRoot(instance);
    }

    private void tap(int id) {
        SurfaceWidgetExample.tap(home, instance, id);
    }

    private String title() {
        return text(home.host.getRoot(instance), R.id.dateoftoday);
    }

    private ListView list() {
        return home.host.getRoot(instance).findViewById(R.id.month_event_list);
    }

    /**
     * Binds a fresh row view from the adapter, so it works without drawing the list, unlike
     * getChildAt.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns the cursor already moved to the task's row, with complete in column 0 and
     * date_completed in column 1.
     */
    private Cursor task(long id) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/" + id),
                new String[] {"complete", "date_completed"}, null, null, null);
        c.moveToFirst();
        return c;
    }

    /** Today's title, all-day, timed, then tasks, each row bound. */
    @Test
    public void showsTodayWithItsRowsBound() throws Exception {
        home = start(true);
        // An 8x8 PNG file for the sticker row to point at.
        File png = new File(app.getCacheDir(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long sticker = insert("stickers", "filepath", png.getPath());
        long fb = insert("calendars", "account_type", "com.sec.android.app.sns3.facebook", "calendar_color", 0xff0000ff);
        insert("events", "calendar_id", fb, "title", "Party", "dtstart", today(21, 0), "dtend", today(22, 0),
                "sticker_type", sticker);
        // Status 2 marks the event declined, and sticker type 99 matches no inserted sticker, so
        // row 2 is dimmed and shows no sticker.
        insert("events", "calendar_id", fb, "title", "Declined", "dtstart", today(12, 0), "dtend", today(13, 0),
                "selfAttendeeStatus", 2, "sticker_type", 99);
        // Completed, so its row is checked and struck through.
        insert("syncTasks", "subject", "Call mom", "utc_due_date", today(0, 0), "importance", 0, "complete", 1);
        sampleDay();
        View root = place();

        assertEquals("Today " + dayTitle(0, false), title());
        assertFalse(root.findViewById(R.id.go_today).isEnabled());
        // All-day events first, timed events by start time, then the tasks; the events added here
        // sit among sampleDay's by their times.
        assertEquals("\n  Team offsite | All day\n  Stand-up | 10:00 AM - 11:00 AM\n  Declined | 12:00 PM - 1:00 PM"
                + "\n  Dinner | 7:00 PM - 8:30 PM\n  Party | 9:00 PM - 10:00 PM\n  Buy milk\n  Call mom", rows(root));
        assertEquals(0, list().getFirstVisiblePosition());
        assertEquals(0xff3a7bd5, ((ColorDrawable) row(0).findViewById(R.id.day_item_color).getBackground()).getColor());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.alarm).getVisibility());
        // The declined event's title is drawn at 40 percent opacity.
        assertEquals(0.4f, row(2).findViewById(R.id.day_item_title).getAlpha(), 0.001);
        assertEquals(View.GONE, row(2).findViewById(R.id.sticker).getVisibility());
        // The Party row, from the calendar with the sns account type, shows both the icon and its
        // sticker.
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.day_item_icon).getVisibility());
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.sticker).getVisibility());
        View milk = row(5), mom = row(6);
        assertEquals(View.VISIBLE, milk.findViewById(R.id.priority).getVisibility());
        // Task rows have no time text.
        assertEquals(View.GONE, milk.findViewById(R.id.day_item_time).getVisibility());
        assertFalse(((CheckBox) milk.findViewById(R.id.task_check)).isChecked());
        assertEquals(View.VISIBLE, mom.findViewById(R.id.priority).getVisibility());
        assertTrue(((CheckBox) mom.findViewById(R.id.task_check)).isChecked());
        assertTrue((((TextView) mom.findViewById(R.id.day_item_title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    /**
     * Previous, next and today move the day; the title, the list and the Today button
     * follow; a task that answers after the day's events joins the list.
     */
    @Test
    @Config(shadows = SurfaceWidgetExample.DeviceAsyncQueryHandler.class)
    public void previousNextAndTodayMoveTheDay() {
        home = start(true);
        long calendar = insert("calendars", "account_type", "LOCAL");
        // today(33, 0) is tomorrow 9:00 and today(36, 0) tomorrow noon; today(-15, 0) is yesterday
        // 9:00.
        insert("events", "calendar_id", calendar, "title", "Tomorrow", "dtstart", today(33, 0), "dtend", today(34, 0));
        insert("events", "calendar_id", calendar, "title", "Lunch", "dtstart", today(36, 0), "dtend", today(37, 0));
        insert("events", "calendar_id", calendar, "title", "Yesterday", "dtstart", today(-15, 0), "dtend", today(-14, 0));
        // Due at tomorrow's midnight, so it belongs to tomorrow's list.
        insert("syncTasks", "subject", "Pay rent", "utc_due_date", today(24, 0));
        View root = place();
        Looper queries = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
        // Holds the task queries, so the day's events arrive first and the task arrives only once
        // the worker runs.
        shadowOf(queries).pause();
        // next_month moves the Today theme by one day.
        tap(R.id.next_month);
        assertEquals(dayTitle(1, false), title());
        assertEquals("\n  Tomorrow | 9:00 AM - 10:00 AM\n  Lunch | 12:00 PM - 1:00 PM", rows(root));
        shadowOf(queries).unPause();
        settle();
        assertEquals("\n  Tomorrow | 9:00 AM - 10:00 AM\n  Lunch | 12:00 PM - 1:00 PM\n  Pay rent", rows(root));
        assertEquals(View.VISIBLE, root.findViewById(R.id.event_list_container).getVisibility());
        // Go-to-today is enabled only while another day is shown.
        assertTrue(root.findViewById(R.id.go_today).isEnabled());
        tap(R.id.prev_month);
        // Two steps back from tomorrow reach yesterday.
        tap(R.id.prev_month);
        assertEquals(dayTitle(-1, false), title());
        assertEquals("\n  Yesterday | 9:00 AM - 10:00 AM", rows(root));
        tap(R.id.go_today);
        assertEquals(dayTitle(0, true), title());
        // Today has no events or tasks, so the list is empty.
        assertEquals("", rows(root));
        assertFalse(root.findViewById(R.id.go_today).isEnabled());
    }

    /** An empty day shows its panel; new event and the panel open the editor at the next hour or 08:00. */
    @Test
    public void emptyDayAndNewEventOpenTheEditor() {
        home = start(true);
        View root = place();
        // With no rows for today, the empty-day panel replaces the list.
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_event_container).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.event_list_container).getVisibility());

        tap(R.id.new_event);
        Intent edit = started();
        assertEquals(Intent.ACTION_VIEW, edit.getAction());
        assertEquals("com.android.calendar.EditEventActivity", edit.getComponent().getClassName());
        assertEquals(FLAGS4, edit.getFlags());
        // The start of the next hour: at 14:25 this gives today(15, 0), 15:00, with the end one
        // hour (3600000 ms) later.
        long hour = today(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, 0);
        assertEquals(hour, edit.getLongExtra("beginTime", 0));
        assertEquals(hour + 3600000, edit.getLongExtra("endTime", 0));

        tap(R.id.next_month);
        tap(R.id.no_event_container);
        edit = started();
        assertEquals("com.android.calendar.EditEventActivity", edit.getComponent().getClassName());
        // On a day other than today the editor opens at 08:00 of that day: today(32, 0) is
        // tomorrow 08:00.
        assertEquals(today(32, 0), edit.getLongExtra("beginTime", 0));
    }

    /** The title opens the calendar app's day view; without the app, a toast. */
    @Test
    public void titleOpensTheDayView() {
        home = start(true);
        place();
        tap(R.id.next_month);
        tap(R.id.date_container);
        Intent day = started();
        assertEquals("com.android.calendar.AllInOneActivity", day.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, day.getFlags());
        // The day view opens at the shown day's midnight, tomorrow here.
        assertEquals(today(24, 0), day.getLongExtra("beginTime", 0));
        assertEquals("DAY", day.getStringExtra("VIEW"));

        // From here, starting an activity nothing resolves fails, so the second tap finds no
        // calendar app and shows the toast.
        shadowOf(app).checkActivities(true);
        tap(R.id.date_container);
        assertEquals(app.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** An event row opens the event at its times, a task row the task. */
    @Test
    public void rowsOpenTheirDetails() {
        home = start(true);
        // sampleDay gives four rows, whose ids line up with the list positions.
        long[] ids = sampleDay();
        place();
        // Drawing lays out the list, so getChildAt returns row views to tap.
        home.host.draw(instance);
        // Row 1 is the Stand-up event, 10:00 to 11:00.
        home.host.tap(list().getChildAt(1), 20, 10);
        settle();
        Intent event = started();
        assertEquals(Uri.parse("content://com.android.calendar/events/" + ids[1]), event.getData());
        assertEquals("com.android.calendar.detail.EventInfoActivity", event.getComponent().getClassName());
        assertEquals(FLAGS4, event.getFlags());
        assertEquals(today(10, 0), event.getLongExtra("beginTime", 0));
        assertEquals(today(11, 0), event.getLongExtra("endTime", 0));

        // Row 3 is the task; this point is expected to open the task, not tick it.
        home.host.tap(list().getChildAt(3), 200, 10);
        settle();
        Intent task = started();
        assertEquals(Uri.parse("content://com.android.calendar/syncTasks/" + ids[3]), task.getData());
        assertEquals("com.android.calendar.detail.TaskInfoActivity", task.getComponent().getClassName());
        assertEquals(FLAGS4, task.getFlags());
    }

    /** Ticking a task writes it done and redraws it; a task of a refused account writes nothing. */
    @Test
    public void tickingATaskWritesItDone() {
        home = start(true);
        long milk = insert("syncTasks", "subject", "Buy milk", "utc_due_date", today(0, 0), "accountName", "My Task");
        // A task whose account name marks it as a refused account.
        long knox = insert("syncTasks", "subject", "Knox", "utc_due_date", today(0, 0), "accountName", "My task (KNOX)");
        place();
        home.host.draw(instance);
        home.host.tap(list().getChildAt(0).findViewById(R.id.task_check), 5, 5);
        settle();
        Cursor c = task(milk);
        assertEquals(1, c.getInt(0));
        // The completion time was written within the last minute.
        assertTrue(Math.abs(System.currentTimeMillis() - c.getLong(1)) < 60000);
        // Redrawn so row 0's title reflects the completed state.
        home.host.draw(instance);
        TextView done = list().getChildAt(0).findViewById(R.id.day_item_title);
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        CheckBox box = list().getChildAt(1).findViewById(R.id.task_check);
        home.host.tap(box, 5, 5);
        settle();
        // The box shows checked, but the provider row for the refused account stays incomplete.
        assertTrue(box.isChecked());
        assertEquals(0, task(knox).getInt(0));
    }

    /** A refresh reloads the day shown with the current preferences. */
    @Test
    public void refreshReloadsTheShownDayWithCurrentPrefs() {
        home = start(true);
        long calendar = insert("calendars", "account_type", "LOCAL");
        insert("events", "calendar_id", calendar, "title", "Declined", "dtstart", today(33, 0), "dtend", today(34, 0),
                "selfAttendeeStatus", 2);
        insert("syncTasks", "subject", "Done", "utc_due_date", today(24, 0), "complete", 1);
        View root = place();
        tap(R.id.next_month);
        // Before the preferences change, tomorrow shows both the declined event and the completed
        // task.
        assertEquals("\n  Declined | 9:00 AM - 10:00 AM\n  Done", rows(root));
        preference("preferences_hide_declined", true);
        preference("preferences_hide_completed_task", true);
        // Makes the next load fetch the preferences again, so the two new values are used.
        forgetPreferenceFetch();
        app.sendBroadcast(new Intent("REFRESH_WIDGETS"));
        settle();
        // The refresh keeps the day shown, tomorrow, rather than going back to today.
        assertEquals(dayTitle(1, false), title());
        // With declined events and completed tasks hidden, both rows drop out.
        assertEquals("", rows(root));
    }

    /**
     * Today comes back at midnight while resumed, and 400 ms after a resume in a zone east of
     * the last one (the same date there), titled with that zone's day.
     */
    @Test
    public void followsMidnightAndZoneChanges() {
        // Starts in UTC so that today(...) and the clock set below share one zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        home = start(true);
        // the device clock at 10:00 tomorrow (UTC), so that Berlin has the same date
        SystemClock.setCurrentTimeMillis(today(34, 0));
        place();
        // Passing a day while resumed crosses midnight, so today moves to the day after the
        // clock's date, day 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertEquals(dayTitle(2, true), title());

        // Taken while UTC is still the default, so both titles use UTC's dates.
        String shown = dayTitle(3, false), today = dayTitle(2, true);
        tap(R.id.next_month);
        home.host.pause(instance);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        home.host.resume(instance);
        // Just after the resume the old shown day remains until the delayed check runs.
        assertEquals(shown, title());
        // Settling covers the 400 ms delay; 10:00 UTC is the same date in Berlin, so the title
        // becomes today again.
        settle();
        assertEquals(today, title());
    }

    /** Today's list opens at the first event not yet started; another day at its top. */
    @Test
    public void todayScrollsToTheComingEvents() {
        home = start(true);
        long calendar = insert("calendars", "account_type", "LOCAL");
        long now = System.currentTimeMillis(), start = today(0, 0), end = today(24, 0) - 60000;
        for (int i = 1; i <= 8; i++) {
            // past_i lies between midnight and now and coming_i between now and 23:59; for i from
            // 1 to 8 neither reaches either end.
            long past = start + i * (now - start) / 9, coming = now + i * (end - now) / 9;
            insert("events", "calendar_id", calendar, "title", "P" + i, "dtstart", past, "dtend", past);
            insert("events", "calendar_id", calendar, "title", "C" + i, "dtstart", coming, "dtend", coming);
            // Eight events tomorrow from 1:00 to 8:30, for the other-day check.
            insert("events", "calendar_id", calendar, "title", "T" + i, "dtstart", today(24 + i, 0), "dtend", today(24 + i, 30));
        }
        place();
        home.host.draw(instance);
        // The eight past events fill positions 0 to 7, so the list opens at C1 in position 8.
        assertEquals(8, list().getFirstVisiblePosition());
        tap(R.id.next_month);
        home.host.draw(instance);
        // On another day the list opens at the top.
        assertEquals(0, list().getFirstVisiblePosition());
    }

    /** The widget's side of the permission request: no permission, no day; the panel leads to the grant, then the day. */
    @Test
    public void permissionPanelLeadsToTheDay() {
        home = start(false);
        sampleDay();
        View root = place();
        assertEquals(View.VISIBLE, root.findViewById(R.id.permission_container).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.main_container).getVisibility());
        assertEquals(app.getString(R.string.widget_permission_view_content, app.getString(R.string.splanner_magazine_name)),
                text(root, R.id.permission_view_content));
        // Without permission the list loads nothing.
        assertEquals(0, list().getCount());

        tap(R.id.permission_view_next_button);
        Intent ask = started();
        assertEquals(LaunchPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The request carries every permission in PERM.
        assertEquals(PERM.length, ask.getStringArrayExtra("permissions").length);
        LaunchPermissionActivity activity = Robolectric.buildActivity(LaunchPermissionActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(PERM);
        // Request code 1 with both permissions granted, after the shadow application has granted
        // them, as the system would answer.
        activity.onRequestPermissionsResult(1, PERM, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(View.GONE, root.findViewById(R.id.permission_container).getVisibility());
        // After the grant the four sampleDay rows load.
        assertEquals(4, list().getCount());
    }

    /** No day before 1902-01-01 or after 2036-12-31. */
    @Test
    public void staysWithinTheRange() {
        home = start(true);
        // Noon on the last allowed day, in the device zone.
        SystemClock.setCurrentTimeMillis(millis(TimeZone.getDefault().getID(), 2036, 12, 31, 12, 0));
        place();
        tap(R.id.next_month);
        // next_month stays on 31 December 2036, which is still today.
        assertEquals("Today Wed, Dec 31, 2036", title());

        List<?> themes = ReflectionHelpers.getField(home.widget, "mWidgetThemeList");
        TodayTheme theme = ReflectionHelpers.getField(themes.get(0), "mTheme");
        // Read as second, minute, hour, day, zero-based month and year, this is midnight on 1
        // January 1902, the first allowed day.
        theme.mTime.set(0, 0, 0, 1, 0, 1902);
        tap(R.id.prev_month);
        // prev_month leaves the day on 1 January 1902 rather than moving before it.
        assertEquals(1902, theme.mTime.year);
        assertEquals(1, theme.mTime.monthDay);
    }
}
