/*
 * Robolectric tests of the magazine widget's month grid and day lists, each driven through the
 * MagazineWidgetExample helpers. Each test first calls start(), which clears the shared factory,
 * shown-views and change-notice maps, inserts the fixture events and task, and adds one widget.
 * rows() then builds a collection's factory, reloads it on a change notice and applies its rows.
 * tap, tapDay and tapRow click those views, and the broadcasts they send are then delivered to the
 * provider. Assertions read back the drawable resource ids, labels, started intents and the
 * provider's rows.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.insert;
import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.waitFor;
import static com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget.MagazineWidgetExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MagazineWidgetExample.Host.class)
public class MagazineViewServicesTest {
    /**
     * The calendar's main activity, which the row taps in aRowOpensItsEventOrTaskInTheCalendar are
     * expected to start.
     */
    static final ComponentName AIO = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");

    /**
     * Returns the resource id the cell's background drawable was created from, so it can be
     * compared with R.drawable ids such as cal_today.
     */
    static int background(View cell) {
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    /**
     * Tells a checked task from an unchecked one by the drawable resource set on the row's
     * task_check image.
     */
    static int image(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.task_check)).getDrawable()).getCreatedFromResId();
    }

    static TextView title(View row) {
        return row.findViewById(R.id.day_item_title);
    }

    /**
     * Takes the next started activity from the application's queue, so two calls in one test see
     * two launches in order.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theGridShows42DaysFromTheWeekStartWithTodayAndTheSelectionMarked() {
        start();
        // Six weeks of seven days.
        List<View> cells = rows(R.id.calendar_item);
        assertEquals(42, cells.size());
        Calendar first = today();
        first.set(Calendar.DATE, 1);
        // The number of earlier-month cells before the 1st, counted from Sunday: a month starting
        // on a Wednesday gives 4 - 1 = 3, so cell 3 reads "1".
        int lead = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        assertEquals("1", label(cells.get(lead)));
        // When lead is 0 the month starts in cell 0, and no earlier cell exists to check.
        assertTrue(lead == 0 || grey(cells.get(lead - 1)));
        assertFalse(grey(cells.get(lead)));
        // Cell 41 always belongs to the next month: lead is at most 6 and a month at most 31 days,
        // so the last day sits in cell 36 or earlier.
        assertTrue(grey(cells.get(41)));
        // With lead 3 and today the 15th, today's cell is 3 + 15 - 1 = 17.
        int today = lead + today().get(Calendar.DATE) - 1;
        assertEquals(R.drawable.cal_today, background(cells.get(today)));

        tapDay(otherDay());
        // Re-read because the tap posts a change notice for the grid, and rows() reloads the
        // factory only when that notice is pending.
        cells = rows(R.id.calendar_item);
        assertEquals(R.drawable.cal_slected, background(cells.get(lead + otherDay() - 1)));
        assertEquals(R.drawable.cal_today, background(cells.get(today)));
    }

    @Test
    public void dayListsShowEventsThenTasksWithTheirCheckState() {
        start();
        int day = today().get(Calendar.DATE);
        // Inserted before the first rows() call, which creates the factory, so the first load
        // already sees this completed task.
        insert("syncTasks", "subject", "Pay rent", "due_date", at(day, 0), "utc_due_date", at(day, 0), "complete", 1);
        List<View> rows = rows(R.id.day_events_list_2x4);
        // All-day event first, then the timed event, then the two tasks.
        assertEquals(4, rows.size());
        assertEquals("Conference All day", label(rows.get(0)));
        // Only the prefix is fixed, since more time text may follow the start time; the full label
        // is the failure message.
        assertTrue(label(rows.get(1)), label(rows.get(1)).startsWith("Team meeting 10:00"));
        assertEquals("Buy milk", label(rows.get(2)));
        assertEquals(R.drawable.event_list_check_off, image(rows.get(2)));
        assertEquals(0, title(rows.get(2)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // An event row hides the check image that task rows show.
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.task_check).getVisibility());
        assertEquals("Pay rent", label(rows.get(3)));
        assertEquals(R.drawable.event_list_check_on, image(rows.get(3)));
        assertTrue((title(rows.get(3)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(ctx().getColor(R.color.mg_task_dim_color), title(rows.get(3)).getCurrentTextColor());
        assertEquals(4, rows(R.id.day_events_list_4x2).size());
    }

    /** In the day lists, an empty day's one row is the no-events message, not a loading row. */
    @Test
    public void anEmptyDaysListsShowTheNoEventsRow() {
        start();
        tapDay(emptyDay());
        for (int list : new int[] { R.id.day_events_list_2x4, R.id.day_events_list_4x2 }) {
            List<View> rows = rows(list);
            assertEquals(1, rows.size());
            // An empty day's single row is itself a TextView holding the no_event string.
            assertEquals(ctx().getString(R.string.no_event), ((TextView) rows.get(0)).getText().toString());
        }
    }

    /** A task query that answers after the day's events still brings its tasks into the list. */
    @Test
    @Config(shadows = SurfaceWidgetExample.DeviceAsyncQueryHandler.class)
    public void tasksThatAnswerAfterTheEventsJoinTheDayLists() {
        start();
        // Building a handler makes sure AsyncQueryHandler's shared worker looper exists before it
        // is read by reflection.
        new AsyncQueryHandler(ctx().getContentResolver()) { };
        Looper queries = ReflectionHelpers.getStaticField(AsyncQueryHandler.class, "sLooper");
        // With the worker paused, task queries wait, so only the two events are listed.
        shadowOf(queries).pause();
        assertEquals(2, rows(R.id.day_events_list_4x2).size());
        shadowOf(queries).unPause();
        // Once the worker runs, the task query answers and Buy milk becomes the third row.
        waitFor(() -> rows(R.id.day_events_list_4x2).size() == 3);
        // Paused again so that the full-size day list, created after the toggle, also first loads
        // without tasks.
        shadowOf(queries).pause();
        tap(R.id.month_day_toggle_btn);
        rows(R.id.day_events_list);
        // told by the toggle and then by its loader's first load, the host asks the day list twice
        waitFor(() -> Host.sChanged.contains(sId + ":" + R.id.day_events_list));
        assertEquals(2, rows(R.id.day_events_list).size());
        shadowOf(queries).unPause();
        waitFor(() -> rows(R.id.day_events_list).size() == 3);
        assertEquals("Buy milk", label(rows(R.id.day_events_list).get(2)));
    }

    /** The day list's rows carry their events' and tasks' ids as its stable ids. */
    @Test
    public void dayListRowsHaveTheirEventsIds() {
        start();
        tapDay(otherDay());
        tap(R.id.month_day_toggle_btn);
        // The first word of the label is the title, ahead of the time text.
        assertEquals("Dentist", label(rows(R.id.day_events_list).get(0)).split(" ")[0]);
        // Item id 3 is Dentist's row id, as the third event start() inserts.
        assertEquals(3, sFactories.get(new Intent.FilterComparison(adapterIntent(R.id.day_events_list))).getItemId(0));
    }

    @Test
    public void aRowOpensItsEventOrTaskInTheCalendar() {
        start();
        int day = today().get(Calendar.DATE);
        // Applies the rows into the list first, because tapRow needs an adapter to select and
        // click.
        rows(R.id.day_events_list_2x4);
        // Row 1 is Team meeting, after the all-day Conference in row 0.
        tapRow(R.id.day_events_list_2x4, 1, 0);
        Intent event = started();
        assertEquals(AIO, event.getComponent());
        assertEquals(Uri.parse("content://com.android.calendar/events/1"), event.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP, event.getFlags());
        // The event's own start and end, 10:00 and 11:00 today.
        assertEquals(at(day, 10), event.getLongExtra("beginTime", 0));
        assertEquals(at(day, 11), event.getLongExtra("endTime", 0));
        assertEquals("MONTH", event.getStringExtra("VIEW"));

        // Row 2 is the task Buy milk.
        tapRow(R.id.day_events_list_2x4, 2, 0);
        Intent task = started();
        assertEquals(AIO, task.getComponent());
        assertEquals(Uri.parse("content://com.android.calendar/syncTasks/1"), task.getData());
        // A task opens at its due time, today's midnight.
        assertEquals(at(day, 0), task.getLongExtra("beginTime", 0));
        assertEquals("MONTH", task.getStringExtra("VIEW"));
    }

    @Test
    public void tickingATaskCompletesItAndRedrawsTheRow() {
        start();
        rows(R.id.day_events_list_2x4);
        // Taken before the tap, so a completion time written by the tap cannot be earlier.
        long before = System.currentTimeMillis();
        // Clicks the row's task_check view rather than the row, which ticks the task instead of
        // opening it.
        tapRow(R.id.day_events_list_2x4, 2, R.id.task_check);
        try (Cursor task = ctx().getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/1"),
                new String[] { "complete", "date_completed" }, null, null, null)) {
            assertTrue(task.moveToFirst());
            assertEquals(1, task.getInt(0));
            assertTrue(task.getLong(1) >= before);
        }
        // Reading the rows again shows the ticked state from the redrawn row.
        assertEquals(R.drawable.event_list_check_on, image(rows(R.id.day_events_list_2x4).get(2)));
    }

    @Test
    public void theMidnightAlarmIsSetForTheProvidersUpdate() {
        start();
        broadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(ctx().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Calendar midnight = today();
        midnight.add(Calendar.DATE, 1);
        // Midnight of the next day: if today is 31 March, add() moves to 1 April, and the time is
        // then set to 00:00:00.000.
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE), 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // RTC fires on wall-clock time without waking the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(midnight.getTimeInMillis(), alarm.getTriggerAtMs());
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(new ComponentName(ctx(), MagazineAppWidgetProvider.class), update.getComponent());
        assertEquals(ctx().getPackageName() + ".APPWIDGET_UPDATE", update.getAction());
        assertEquals(Uri.parse("content://com.android.calendar"), update.getData());
        assertEquals("vnd.android.data/update", update.getType());
    }
}
