/*
 * Tests the Task theme of SPlannerAppWidgetActivity. startTasks sets the default zone to UTC and
 * the device clock to real time before it loads calendarData and starts the "Task" theme, so the
 * first load sees today's date. The row helpers walk the whole adapter, not just the laid-out
 * children: a row with an R.id.date view is a header, shown as "# text", and any other row is
 * shown by its subject. listBy writes preferences_list_by and then cycles pause and resume so the
 * activity reloads with the new mode. Clicks are checked through the intents from started() and
 * through the complete column read back from syncTasks.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.ActivityWidgetExample.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The task list compares due dates with the wall clock, so these tests run on today's date: the
 * device clock is set to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class TaskThemeTest {
    private static ActivityController<SPlannerAppWidgetActivity> startTasks() {
        // The zone and the clock are set before calendarData and start, because the list compares
        // due dates with today.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        calendarData();
        return start("Task");
    }

    private static ListView list(SPlannerAppWidgetActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** Headers as "# text", tasks by subject. */
    private static List<String> rows(SPlannerAppWidgetActivity activity) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list(activity));
            TextView date = (TextView) row.findViewById(R.id.date);
            // Only header rows have R.id.date, so its presence decides whether a row is shown as a
            // header or by its subject.
            rows.add(date != null ? "# " + date.getText() : ((TextView) row.findViewById(R.id.subject)).getText().toString());
        }
        return rows;
    }

    private static void listBy(ActivityController<SPlannerAppWidgetActivity> controller, int mode) {
        Utils.SetPreferenceFromCalendar(controller.get(), "preferences_list_by", String.valueOf(mode));
        // The setting takes effect only after the pause and resume; settle() then waits for the
        // re-query.
        controller.pause().resume();
        settle();
    }

    // Returns the complete column of the task with that id, read straight from its syncTasks URI.
    private static int complete(SPlannerAppWidgetActivity activity, long id) {
        Cursor row = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/" + id),
                new String[] { "complete" }, null, null, null);
        row.moveToFirst();
        int complete = row.getInt(0);
        row.close();
        return complete;
    }

    /** The groups of each list-by setting, today's date on "Due today"; a row's account colour, subject, priority and box. */
    @Test
    public void groupsFollowTheListBySetting() {
        ActivityController<SPlannerAppWidgetActivity> controller = startTasks();
        // A second account with key 2, so a list grouped by account has a second section.
        insert("TasksAccounts", "_sync_account", "me@work.example", "_sync_account_type", "com.android.exchange",
                "_sync_account_key", 2);
        // A task two days overdue, one with no due date, and one due in 20 days under account 2,
        // which lands in "Due later".
        insert("syncTasks", "subject", "Old bill", "utc_due_date", day(-2), "accountKey", 1, "groupId", "1");
        insert("syncTasks", "subject", "Someday", "accountKey", 1, "groupId", "1");
        insert("syncTasks", "subject", "Taxes", "utc_due_date", day(20), "accountKey", 2,
                "accountName", "me@work.example", "groupId", "9", "groupName", "Work");
        settle();
        SPlannerAppWidgetActivity activity = controller.get();
        // The calendarData tasks come first, then the groups in this order: due today, within a
        // week, later, no due date, overdue.
        assertEquals(Arrays.asList("# Due today", "Buy milk", "Oat milk", "# Due within a week", "Pay rent",
                "# Due later", "Taxes", "# No due date", "Someday", "# Overdue", "Old bill"), rows(activity));
        View row = list(activity).getAdapter().getView(0, null, list(activity));
        // The "Due today" header also carries today's date in R.id.today, in the format "EEE d MMM
        // yyyy".
        assertEquals(DateFormat.format("EEE d MMM yyyy", day(0)), ((TextView) row.findViewById(R.id.today)).getText().toString());
        row = list(activity).getAdapter().getView(1, null, list(activity));
        // Row 1 is "Buy milk", from account key 1; its colour bar, priority mark and unchecked box
        // are checked.
        assertEquals(TaskAccount.getTaskColor(activity, 1),
                ((ColorDrawable) row.findViewById(R.id.account_color_bar).getBackground()).getColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.Priority).getVisibility());
        assertFalse(checkBox(row).isChecked());

        // Mode 1 groups the tasks by priority, with a high, a medium and a low section.
        listBy(controller, 1);
        assertEquals(Arrays.asList("# High priority", "Buy milk", "# Medium priority", "Oat milk", "Old bill",
                "Someday", "Taxes", "# Low priority", "Pay rent"), rows(activity));
        listBy(controller, 2);
        // Mode 2 puts a dated header, "EEE, d MMM yyyy", at row 4.
        assertEquals("# " + DateFormat.format("EEE, d MMM yyyy", day(0)), rows(activity).get(4));
        listBy(controller, 3);
        // Mode 3's header at row 2 is a range joined by " - ".
        assertTrue(rows(activity).get(2).contains(" - "));
        listBy(controller, 4);
        // Mode 4 groups by month, so the first header is the current month and year.
        assertEquals("# " + DateFormat.format("MMMM yyyy", day(0)), rows(activity).get(0));
        listBy(controller, 5);
        // Mode 5 groups by account: "My tasks" comes straight before "My calendar", and the second
        // account's own header comes before "Taxes".
        assertEquals(Arrays.asList("# My tasks", "# My calendar", "Buy milk", "Oat milk", "Old bill", "Someday",
                "Pay rent", "# me@work.example", "Taxes"), rows(activity));
    }

    /** A header opens the calendar's task view, an account header too; a task opens that task. */
    @Test
    public void headersAndTasksOpenTheCalendar() {
        ActivityController<SPlannerAppWidgetActivity> controller = startTasks();
        SPlannerAppWidgetActivity activity = controller.get();
        // Position 0 is the "Due today" header, which opens the calendar's task view.
        list(activity).performItemClick(null, 0, 0);
        Intent intent = started(activity);
        assertEquals("com.android.calendar.AllInOneActivity", intent.getComponent().getClassName());
        assertEquals("TASK", intent.getStringExtra("VIEW"));
        // Position 4 is "Pay rent", the task with id 3.
        list(activity).performItemClick(null, 4, 4);
        intent = started(activity);
        assertEquals("com.android.calendar.task.TaskInfoActivity", intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/syncTasks/3", intent.getDataString());
        listBy(controller, 5);
        // In mode 5, position 0 is the "My tasks" account header, and it opens the task view too.
        list(activity).performItemClick(null, 0, 0);
        assertEquals("TASK", started(activity).getStringExtra("VIEW"));
    }

    /** A tick is written; a task with sub-tasks asks first, and only OK writes. */
    @Test
    public void tickWritesAndSubTasksAsk() {
        SPlannerAppWidgetActivity activity = startTasks().get();
        // Child 4 is "Pay rent" (id 3); a tick on it writes complete = 1 without a dialog.
        checkBox(list(activity).getChildAt(4)).performClick();
        settle();
        assertEquals(1, complete(activity, 3));

        // Child 1 is "Buy milk" (id 1), which has sub-tasks, so the tick first asks in a dialog
        // titled indenttasks.
        checkBox(list(activity).getChildAt(1)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.indenttasks), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, complete(activity, 1));
        // Unticking and then choosing the negative button writes nothing, so complete stays 1.
        checkBox(list(activity).getChildAt(1)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, complete(activity, 1));
    }

    /** New event opens the task editor at the next full hour. */
    @Test
    public void newEventOpensTheTaskEditor() {
        SPlannerAppWidgetActivity activity = startTasks().get();
        click(activity, R.id.new_event);
        assertTaskEditor(started(activity));
    }

    // Also used by the empty-list test. beginTime is the next full hour: at 10:30:00 it is
    // 11:00:00, and at exactly 10:00:00.000 it is 11:00 too, not 10:00.
    static void assertTaskEditor(Intent intent) {
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("com.android.calendar.EditEventActivity", intent.getComponent().getClassName());
        assertEquals(MonthThemeTest.NT_CT_RT, intent.getFlags());
        assertEquals((System.currentTimeMillis() / 3600000 + 1) * 3600000, intent.getLongExtra("beginTime", 0));
        assertTrue(intent.getBooleanExtra("task", false));
    }

    /** A task change re-reads the list (and what was due today is no longer marked); refresh syncs. */
    @Test
    public void taskChangesReloadAndRefreshSyncs() {
        SPlannerAppWidgetActivity activity = startTasks().get();
        // A task due today under account 1 is listed fourth, after the header and the two tasks
        // already due today.
        insert("syncTasks", "subject", "Call mom", "utc_due_date", day(0), "accountKey", 1, "groupId", "1");
        settle();
        assertEquals("Call mom", rows(activity).get(3));
        // Deleting every task due today leaves only "Pay rent" under its own header.
        activity.getContentResolver().delete(Uri.parse("content://com.android.calendar/syncTasks"),
                "utc_due_date=?", new String[] { String.valueOf(day(0)) });
        settle();
        assertEquals(Arrays.asList("# Due within a week", "Pay rent"), rows(activity));
        View row = list(activity).getAdapter().getView(1, null, list(activity));
        // "Pay rent" keeps the plain list background, so no row is marked as due today any more.
        assertEquals(R.drawable.widget_list_bg_selector,
                shadowOf(row.findViewById(R.id.task_list_item_base).getBackground()).getCreatedFromResId());
        click(activity, R.id.refresh);
        Account account = new Account("My task", "local");
        // Refresh asks for a sync of the local "My task" account on the "tasks" authority; the
        // wait ends once a status exists.
        waitFor(() -> ShadowContentResolver.getStatus(account, "tasks") != null);
    }

    /** With no tasks the empty text shows instead of the list, and opens the editor. */
    @Test
    public void noTasksShowTheEmptyLayout() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Only the empty provider is registered, with no calendarData and no clock change, so the
        // list has nothing to show.
        calendarProvider();
        SPlannerAppWidgetActivity activity = start("Task").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptylayout).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals("No tasks", text(activity, R.id.no_tasks));
        click(activity, R.id.emptylayout);
        assertTaskEditor(started(activity));
    }
}
