/*
 * Checks that TaskHandler.constructTask turns rows of the synced tasks table into Task objects
 * alike, whether the cursor holds the handler's own projection or every column. That can only pass
 * if columns are looked up by name rather than by position. Two rows are inserted: one with every
 * field set, and one with only an empty subject and a due date.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.io;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.TaskAccount;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskHandlerTest {
    @Test
    public void buildsTasksByColumnNameWithTheTaskProjectionAndWithAllColumns() {
        Context context = RuntimeEnvironment.getApplication();
        calendarProvider();
        long due = millis("UTC", 2024, 3, 5, 0, 0);
        // due_date is one millisecond past utc_due_date so the asserts can tell which column fed
        // dueDate and which fed utcDueDate.
        insert("syncTasks", "subject", "Buy milk", "due_date", due + 1, "utc_due_date", due, "importance", 2,
                "complete", 1, "reminder_set", 1, "groupName", "Default", "accountName", "My Task",
                "accountKey", 3);
        insert("syncTasks", "subject", "", "utc_due_date", due);

        // The same checks run twice: once with TASK_PROJECTION and once with a null projection,
        // which returns all columns.
        for (String[] projection : new String[][] { TaskHandler.TASK_PROJECTION, null }) {
            Cursor cursor = context.getContentResolver().query(Utils.SYNCHED_TASKS_CONTENT_URI, projection,
                    null, null, "_id");
            ArrayList<Task> tasks = new ArrayList<Task>();
            // The list starts with one placeholder Task. The size check of 2 afterwards shows the
            // placeholder does not remain as a third entry next to the two rows.
            tasks.add(new Task());
            TaskHandler.constructTask(context, cursor, tasks);
            cursor.close();

            assertEquals(2, tasks.size());
            Task task = tasks.get(0);
            assertEquals("Buy milk", task.subject);
            assertEquals(due + 1, task.dueDate);
            assertEquals(due, task.utcDueDate);
            assertEquals(2, task.importance);
            assertTrue(task.complete && task.reminderSet);
            // The stored group name "Default" is expected to come out as the localized default
            // calendar name, not as the raw text.
            assertEquals(context.getString(R.string.calendar_default_name), task.groupName);
            assertEquals("My Task", task.accountName);
            assertEquals(3, task.accountKey);
            assertEquals(TaskAccount.getTaskColor(context, 3), task.color);
            // The second row's empty subject is replaced by the no-title label.
            assertEquals(context.getString(R.string.no_title_label), tasks.get(1).subject);
        }
    }
}
