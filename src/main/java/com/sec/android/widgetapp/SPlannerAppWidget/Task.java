package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;

public class Task {
	public long id;
	public String subject;
	public long dueDate;
	public boolean reminderSet;
	public boolean complete;
	public int importance;
	public String groupName;
	public String accountName;
	public int accountKey;
	public int color;

	public static void constructTask(Context context, Cursor cursor, ArrayList<Task> list) {
		if (cursor != null && cursor.moveToFirst()) {
			list.clear();
			Resources res = context.getResources();
			do {
				Task task = new Task();
				task.id = cursor.getLong(0);
				task.dueDate = cursor.getLong(10);
				task.reminderSet = (cursor.getInt(25) != 0);
				task.complete = (cursor.getInt(13) != 0);
				task.importance = cursor.getInt(11);
				task.subject = cursor.getString(31);
				task.accountName = cursor.getString(38);
				task.accountKey = cursor.getInt(37);
				task.groupName = cursor.getString(45);
				if ("Default".equals(task.groupName)) {
					task.groupName = res.getString(R.string.calendar_default_name);
				}
				if (task.subject == null || task.subject.length() == 0) {
					task.subject = res.getString(R.string.no_title_label);
				}
				task.color = TaskAccount.getTaskColor(context, cursor.getInt(37));
				list.add(task);
			} while (cursor.moveToNext());
		}
	}

	public String toString() {
		return super.toString() + " \n id = " + id + " \n subject = " + subject + " \n dueDate = " + dueDate + " \n reminderSet = " + reminderSet + " \n complete = "
				+ complete + " \n importance = " + importance + " \n groupName = " + groupName + " \n accountName = " + accountName + " \n accountKey = " + accountKey + " \n color = " + color;
	}
}
