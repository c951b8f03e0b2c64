/*
 * Holds one task account row and maps an account key to one of 19 colours. The colours are read
 * from resources on first use and cached in a static array shared by every caller.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

public class TaskAccount {
	public static final Uri SYNCHED_TASKS_CONTENT_URI = Uri.parse("content://com.android.calendar/syncTasks");
	public static final Uri TASKS_REMINDERS_CONTENT_URI = Uri.parse("content://com.android.calendar/TasksReminders");
	public static final Uri TASKSACCOUNTS_CONTENT_URI = Uri.parse("content://com.android.calendar/TasksAccounts");

	public int id;
	public String syncAccount;
	public int key;
	public String type;
	public String url;
	public int Selected;
	public String name;

	/**
	 * Filled once from the first Resources passed in, and later calls do not reload it.
	 */
	private static int[] mTaskColors = null;

	public static void initAccountColor(Resources resources) {
		if (mTaskColors == null) {
			mTaskColors = new int[19];

			mTaskColors[0] = resources.getColor(R.color.task_account_color00);
			mTaskColors[1] = resources.getColor(R.color.task_account_color01);
			mTaskColors[2] = resources.getColor(R.color.task_account_color02);
			mTaskColors[3] = resources.getColor(R.color.task_account_color03);
			mTaskColors[4] = resources.getColor(R.color.task_account_color04);
			mTaskColors[5] = resources.getColor(R.color.task_account_color05);
			mTaskColors[6] = resources.getColor(R.color.task_account_color06);
			mTaskColors[7] = resources.getColor(R.color.task_account_color07);
			mTaskColors[8] = resources.getColor(R.color.task_account_color08);
			mTaskColors[9] = resources.getColor(R.color.task_account_color09);
			mTaskColors[10] = resources.getColor(R.color.task_account_color10);
			mTaskColors[11] = resources.getColor(R.color.task_account_color11);
			mTaskColors[12] = resources.getColor(R.color.task_account_color12);
			mTaskColors[13] = resources.getColor(R.color.task_account_color13);
			mTaskColors[14] = resources.getColor(R.color.task_account_color14);
			mTaskColors[15] = resources.getColor(R.color.task_account_color15);
			mTaskColors[16] = resources.getColor(R.color.task_account_color16);
			mTaskColors[17] = resources.getColor(R.color.task_account_color17);
			mTaskColors[18] = resources.getColor(R.color.task_account_color18);
		}
	}

	public static int getTaskColor(Context context, int key) {
		Resources resources = context.getResources();
		initAccountColor(resources);
		// Keys wrap around the 19 colours. For example, key 20 gives 20 % 19 = 1, which is
		// color01, and key 19 gives color00. A key of 0 or below always gets color00.
		return key > 0 ? mTaskColors[key % mTaskColors.length] : mTaskColors[0];// color0. default account
	}

	public TaskAccount() {
		id = 0;
		syncAccount = null;
		key = 0;
		type = null;
		url = null;
		Selected = 0;
		name = null;
	}
}
