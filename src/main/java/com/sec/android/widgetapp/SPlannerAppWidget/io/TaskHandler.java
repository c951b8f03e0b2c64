/*
 * Turns syncTasks cursor rows into Task objects for the widgets. TASK_PROJECTION names the columns
 * the Today theme asks for. constructTask walks the cursor from its first row and adds one filled
 * Task per row, and canModify decides from a task's account name whether its completion can be
 * changed.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.io;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.TaskAccount;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.util.ArrayList;

/**
 * Builds Task objects from rows of the calendar's syncTasks table.
 */
public class TaskHandler {
    /**
     * constructTask finds columns by name, so their order here does not matter.
     */
    public static final String[] TASK_PROJECTION = {
            "_id",
            "subject",
            "due_date",
            "utc_due_date",
            "reminder_set",
            "complete",
            "importance",
            "groupName",
            "accountName",
            "accountKey"
    };

    /**
     * Columns are found by name, so any projection that holds them will do; absent ones leave the
     * field at its default. The list is cleared only when the cursor has a row.
     */
    public static void constructTask(Context context, Cursor cursor, ArrayList<Task> list) {
        // A null or empty cursor leaves the list untouched, so a reused list keeps its old tasks,
        // while a fresh list stays empty.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        list.clear();
        Resources res = context.getResources();
        // getColumnIndex gives -1 for a column the cursor lacks, and the >=0 checks below skip it.
        int id = cursor.getColumnIndex("_id");
        int subject = cursor.getColumnIndex("subject");
        int dueDate = cursor.getColumnIndex("due_date");
        int utcDueDate = cursor.getColumnIndex("utc_due_date");
        int reminderSet = cursor.getColumnIndex("reminder_set");
        int complete = cursor.getColumnIndex("complete");
        int importance = cursor.getColumnIndex("importance");
        int groupName = cursor.getColumnIndex("groupName");
        int accountName = cursor.getColumnIndex("accountName");
        int accountKey = cursor.getColumnIndex("accountKey");
        // do-while, because moveToFirst already placed the cursor on the first row.
        do {
            Task task = new Task();
            if (id >= 0) task.id = cursor.getLong(id);
            if (subject >= 0) task.subject = cursor.getString(subject);
            if (dueDate >= 0) task.dueDate = cursor.getLong(dueDate);
            if (utcDueDate >= 0) task.utcDueDate = cursor.getLong(utcDueDate);
            // Any non-zero value counts as true.
            if (reminderSet >= 0) task.reminderSet = cursor.getInt(reminderSet) != 0;
            if (complete >= 0) task.complete = cursor.getInt(complete) != 0;
            if (importance >= 0) task.importance = cursor.getInt(importance);
            if (groupName >= 0) task.groupName = cursor.getString(groupName);
            if (accountName >= 0) task.accountName = cursor.getString(accountName);
            if (accountKey >= 0) task.accountKey = cursor.getInt(accountKey);
            // The stored group name Default is shown with its localized label.
            if ("Default".equals(task.groupName)) {
                task.groupName = res.getString(R.string.calendar_default_name);
            }
            // A null or empty subject becomes the no-title label.
            if (task.subject == null || task.subject.length() == 0) {
                task.subject = res.getString(R.string.no_title_label);
            }
            // The colour comes from accountKey, which stays 0 when that column is absent.
            task.color = TaskAccount.getTaskColor(context, task.accountKey);
            list.add(task);
        } while (cursor.moveToNext());
    }

    /**
     * Tasks of the other container's task accounts are shown but not changed from here.
     */
    public static boolean canModify(String accountName) {
        // False only for the two Knox task account names; any other name, including null, returns
        // true.
        return !Utils.IAccountTypeConstants.ACCOUNT_KNOX_NAME_ONE_MYTASK_KNOX.equals(accountName)
                && !Utils.IAccountTypeConstants.ACCOUNT_NAME_MYTASK_KNOX.equals(accountName);
    }
}
