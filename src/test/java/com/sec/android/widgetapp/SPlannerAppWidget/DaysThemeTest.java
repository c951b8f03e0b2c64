/*
 * Starts the Days theme of the widget activity under Robolectric: three columns (yesterday, today
 * and tomorrow around the fixed clock), each with an event list, a task list, a "+ N" label and an
 * empty view. The tests page the columns and cross midnight. They also follow clicks on titles,
 * rows, New event and empty columns into the intents they start, and check that ticking a task
 * writes it to the provider. Columns are addressed by the suffixes 01, 02 and 03 on view ids.
 * Expected times assume the clock set by at() and the default rows, such as Team meeting from
 * 10:00 to 11:00 UTC.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.ActivityWidgetExample.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.MonthThemeTest.assertEditor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class DaysThemeTest {
    private static ListView list(SPlannerAppWidgetActivity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    // Joins the three column titles with " | ", so a single assertion checks which three days are
    // shown and in what order.
    private static String titles(SPlannerAppWidgetActivity activity) {
        return text(activity, R.id.date_01) + " | " + text(activity, R.id.date_02) + " | " + text(activity, R.id.date_03);
    }

    /** Yesterday, today, tomorrow with their labels; all-day first; tasks; "+ N"; the empty column's text. */
    @Test
    public void threeDaysWithLabelsEventsTasksMoreAndEmptyColumn() {
        at(2024, 3, 15, 10, 30);
        // Five events, Call 12 to Call 16, are added, one per hour from 12:00 to 16:00.
        for (int hour = 12; hour < 17; hour++) {
            event(1, "Call " + hour, 0, hour, false);
        }
        // Deleting Lunch with Ann leaves today with Holiday, Team meeting and the five calls: 7
        // events, as asserted below.
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                Uri.parse("content://com.android.calendar/events"), "title=?", new String[] { "Lunch with Ann" });
        SPlannerAppWidgetActivity activity = start("Days").get();
        // At 10:30 on Fri 15 Mar the columns are Thu 14, Fri 15 and Sat 16, with today in the
        // middle.
        assertEquals("Thu, 14 Mar 2024 | Fri, 15 Mar 2024 | Sat, 16 Mar 2024", titles(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.day_label_02).getVisibility());
        ListView today = list(activity, R.id.event_list_02);
        assertEquals(7, today.getAdapter().getCount());
        // The all-day Holiday sorts ahead of the 10:00 Team meeting.
        assertEquals("Holiday", ((Event) today.getAdapter().getItem(0)).title);
        assertEquals("Team meeting", ((Event) today.getAdapter().getItem(1)).title);
        assertEquals("Buy milk", ((Task) list(activity, R.id.task_list_02).getAdapter().getItem(0)).subject);
        assertEquals("+ 3", text(activity, R.id.more_02));
        // Thu 14 Mar has no rows, so its column shows the empty view and hides its list container.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_event_container_01).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_container_01).getVisibility());
        assertEquals("No events (Tap to create)", text(activity, R.id.no_event_01));

        // With the system date format yyyy-MM-dd and the date-format broadcast, the title is
        // rebuilt year first ("2024 Mar 15, Fri") but keeps the abbreviated names.
        Settings.System.putString(activity.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy-MM-dd");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("clock.date_format_changed"));
        settle();
        assertEquals("2024 Mar 15, Fri", text(activity, R.id.date_02));
    }

    /** Three days back and forth, Today, and at midnight the new day. */
    @Test
    public void pagingTodayAndMidnight() {
        // 23:00 is chosen so that idling the main looper for one hour below crosses midnight into
        // 16 Mar.
        at(2024, 3, 15, 23, 0);
        SPlannerAppWidgetActivity activity = start("Days").get();
        // One step back moves the three days by three, from 14 to 16 Mar to 11 to 13 Mar; today is
        // not shown, so its label is hidden.
        click(activity, R.id.prev_days);
        assertEquals("Mon, 11 Mar 2024 | Tue, 12 Mar 2024 | Wed, 13 Mar 2024", titles(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.day_label_02).getVisibility());
        click(activity, R.id.go_today);
        // Today restores 14 to 16 Mar, so one step forward gives 17 to 19 Mar.
        click(activity, R.id.next_days);
        assertEquals("Sun, 17 Mar 2024 | Mon, 18 Mar 2024 | Tue, 19 Mar 2024", titles(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        settle();
        // After midnight, 16 Mar is today, so the columns are 15, 16 and 17 Mar, and the paged
        // view of 17 to 19 Mar is dropped.
        assertEquals("Fri, 15 Mar 2024 | Sat, 16 Mar 2024 | Sun, 17 Mar 2024", titles(activity));
    }

    /** A column title opens the calendar's day view on that column's day. */
    @Test
    public void columnTitleOpensTheDayView() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Days").get();
        click(activity, R.id.title_layout_03);
        Intent intent = started(activity);
        assertEquals("com.android.calendar.AllInOneActivity", intent.getComponent().getClassName());
        // Compared with the same flags constant that MonthThemeTest uses.
        assertEquals(MonthThemeTest.NT_CT_RT, intent.getFlags());
        // The third column is Sat 16 Mar, and beginTime is that day at the current 10:30.
        assertEquals(millis("UTC", 2024, 3, 16, 10, 30), intent.getLongExtra("beginTime", 0));
        assertEquals("DAY", intent.getStringExtra("VIEW"));
    }

    /** An event row opens the event with its times and its column's day; a task row opens the task. */
    @Test
    public void rowsOpenTheirEventOrTask() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Days").get();
        ListView events = list(activity, R.id.event_list_02);
        // Row 1 of today's events is Team meeting, as the first test shows.
        Event meeting = (Event) events.getAdapter().getItem(1);
        events.performItemClick(null, 1, 0);
        Intent intent = started(activity);
        assertEquals("com.android.calendar.EventInfoActivity", intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/events/" + meeting.id, intent.getDataString());
        assertEquals(millis("UTC", 2024, 3, 15, 10, 0), intent.getLongExtra("beginTime", 0));
        assertEquals(millis("UTC", 2024, 3, 15, 11, 0), intent.getLongExtra("endTime", 0));
        // The event-day time is the column's day at the current time of day, not the event's
        // start.
        assertEquals(millis("UTC", 2024, 3, 15, 10, 30),
                intent.getLongExtra("com.android.calendar.event.EventInfoActivity.EVENT_DAY_TIME", 0));
        assertEquals("com.android.calendar.event.EventInfoActivity.EVENTLIST_DAY",
                intent.getStringExtra("com.android.calendar.event.EventInfoActivity.EVENTLIST_TYPE"));

        ListView tasks = list(activity, R.id.task_list_02);
        tasks.performItemClick(null, 0, 0);
        intent = started(activity);
        assertEquals("com.android.calendar.task.TaskInfoActivity", intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/syncTasks/" + ((Task) tasks.getAdapter().getItem(0)).id,
                intent.getDataString());
    }

    /** Ticking a task writes it done with the time, and its title is struck through. */
    @Test
    public void tickWritesTheTaskAndStrikesItThrough() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Days").get();
        ListView tasks = list(activity, R.id.task_list_02);
        // The first task of today's column; its id locates the provider row that the tick should
        // update.
        long id = ((Task) tasks.getAdapter().getItem(0)).id;
        checkBox(tasks.getChildAt(0)).performClick();
        settle();
        Cursor row = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/" + id),
                new String[] { "complete", "date_completed" }, null, null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        // Only the presence of a completion time is checked, not its value.
        assertFalse(row.isNull(1));
        row.close();
        TextView title = (TextView) tasks.getChildAt(0).findViewById(R.id.day_item_title);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    /** New event opens the editor on today (or the first column); a tap on an empty column on its day. */
    @Test
    public void newEventAndEmptyColumnOpenTheEditor() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Days").get();
        click(activity, R.id.new_event);
        // With today shown, the editor starts at 11:00, the hour after 10:30.
        assertEditor(started(activity), millis("UTC", 2024, 3, 15, 11, 0));
        click(activity, R.id.next_days);
        click(activity, R.id.new_event);
        // Today is not among 17 to 19 Mar, so the editor starts on the first column's day at 8:00.
        assertEditor(started(activity), millis("UTC", 2024, 3, 17, 8, 0));
        tap(activity.findViewById(R.id.no_event_container_03), 10, 10);
        // The third column is 19 Mar and has no rows, so a tap on its empty view opens the editor
        // at 8:00 on that day.
        assertEditor(started(activity), millis("UTC", 2024, 3, 19, 8, 0));
    }

    /** Refresh asks each account to sync. */
    @Test
    public void refreshSyncsAccounts() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Days").get();
        click(activity, R.id.refresh);
        // The sync is expected for the local account "My task" under the tasks authority, and a
        // toast with the refresh string confirms it.
        Account account = new Account("My task", "local");
        waitFor(() -> ShadowContentResolver.getStatus(account, "tasks") != null);
        assertEquals(activity.getString(R.string.refresh), ShadowToast.getTextOfLatestToast());
    }
}
