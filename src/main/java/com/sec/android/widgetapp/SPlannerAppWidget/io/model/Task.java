/*
 * Plain data holder for one task. toString prints every field except utcDueDate.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.io.model;

public class Task {
	public long id;
	public String subject;
	public long dueDate;
	public long utcDueDate;
	public boolean reminderSet;
	public boolean complete;
	public int importance;
	public String groupName;
	public String accountName;
	public int accountKey;
	public int color;

	public String toString() {
		return super.toString() + " \n id = " + id + " \n subject = " + subject + " \n dueDate = " + dueDate + " \n reminderSet = " + reminderSet + " \n complete = "
				+ complete + " \n importance = " + importance + " \n groupName = " + groupName + " \n accountName = " + accountName + " \n accountKey = " + accountKey + " \n color = " + color;
	}
}
