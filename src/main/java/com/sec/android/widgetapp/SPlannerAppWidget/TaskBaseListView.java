/*
 * Abstract list view for tasks from the calendar provider's synced-tasks URI. Subclasses start the
 * queries, and results come back in QueryHandler.onQueryComplete. That method keeps the cursor for
 * click lookups, rebuilds the adapter's row info from it, and then passes it to the adapter. A
 * content observer on the tasks URI re-runs update on every change. Account rows are loaded by
 * TaskAccountQueryHandler into a static list shared by all instances. Clicks open the calendar
 * app, and destroy must be called to unregister the observer and release the adapter's cursor.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class TaskBaseListView extends LinearLayout implements AdapterView.OnItemClickListener {

	public static final Uri SYNCHED_TASKS_CONTENT_URI = Uri.parse("content://com.android.calendar/syncTasks");
	public static final Uri TASKS_REMINDERS_CONTENT_URI = Uri.parse("content://com.android.calendar/TasksReminders");
	public static final Uri TASKSACCOUNTS_CONTENT_URI = Uri.parse("content://com.android.calendar/TasksAccounts");

	/**
	 * Null until the first account query completes, and then replaced as a whole on each
	 * completion.
	 */
	static ArrayList<TaskAccount> taskAccountList = null;

	protected Context mContext = null;
	protected LayoutInflater mInflater = null;
	protected TaskBaseListAdapter mAdapter = null;
	protected ListView mList = null;
	protected QueryHandler mQueryHandler = null;
	protected TaskAccountQueryHandler mTaskAccountHandler = null;
	public int[] mSortedIds = null;
	private Cursor tempcursor;

	private String mSortOrderBy = null;
	private int TASK = 8;

	private final boolean mIsTabletConfig;

	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onChangeTasks(selfChange);
		}
	};

	public TaskBaseListView(Context context) {
		this(context, null);
	}

	public TaskBaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mQueryHandler = new QueryHandler();
		mTaskAccountHandler = new TaskAccountQueryHandler(mContext.getContentResolver());
		// With notifyForDescendants false, only notifications for exactly this URI trigger
		// onChangeTasks.
		mContext.getContentResolver().registerContentObserver(SYNCHED_TASKS_CONTENT_URI, false, mObserver);
		mIsTabletConfig = Utils.getConfigBool(context, R.bool.tablet_config);
	}

	protected abstract void startAccountQuery();

	protected abstract void startQuery();

	public void update() {
		// 5: tasks listed by account
		if (Utils.getListByTask(mContext) == 5) {
			// The account query runs only when the list-by-task setting is 5. The task query runs
			// in every case.
			startAccountQuery();
		}
		startQuery();
	}

	public void update(int token, Cursor cursor) {
		mAdapter.changeCursor(cursor);
		// Checked ids are refreshed only after the new cursor is in the adapter.
		mAdapter.updateCheckedIds();
	}

	public void destroy() {
		// The observer goes first so no update reaches a torn-down adapter. Once mAdapter is null,
		// a query that completes later closes its cursor and returns.
		mContext.getContentResolver().unregisterContentObserver(mObserver);
		mAdapter.changeCursor(null);
		if (mList != null) {
			mList.setAdapter(null);
			mList.setOnTouchListener(null);
			mList.setOnItemClickListener(null);
			mList.setOnCreateContextMenuListener(null);
		}
		mObserver = null;
		mAdapter = null;
	}

	protected void onChangeTasks(boolean selfChange) {
		update();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows with a nonzero type open the calendar's task view. For type 0 rows, headerType is
		// used as the cursor position of the task, and column 0 of that row is its id.
		if (mAdapter.getrowinfo().get(position).type != 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
			// The flags are distinct bits, so adding them gives the same value as OR-ing them.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("VIEW", "TASK");
			mContext.startActivity(intent);
		} else {
			tempcursor.moveToPosition(mAdapter.getrowinfo().get(position).headerType);
			long taskid = tempcursor.getInt(0);

			if (id >= 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Phones open the task detail screen, while tablet configs open AllInOneActivity
				// with the same task URI.
				if (!mIsTabletConfig) {
					intent.setClassName("com.android.calendar", "com.android.calendar.task.TaskInfoActivity");
				} else {
					intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
				}
				Uri taskUri = ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI, taskid);
				intent.setData(taskUri);
				mContext.startActivity(intent);
			}
		}
	}

	protected Uri getUri() {
		return SYNCHED_TASKS_CONTENT_URI;
	}

	/**
	 * These defaults, null projection, selection and args, ask the provider for all columns and
	 * rows. Subclasses override them to narrow the query.
	 */
	protected String[] getProjection() {
		return null;
	}

	protected String getSelection() {
		return null;
	}

	protected String[] getSelectionArgs() {
		return null;
	}

	protected String getOrderBy() {
		return mSortOrderBy;
	}

	public void setOrderBy(String sortOrderBy) {
		mSortOrderBy = sortOrderBy;
	}

	protected class QueryHandler extends AsyncQueryHandler {
		public QueryHandler() {
			super(mContext.getContentResolver());
		}

		protected void onQueryComplete(int token, Object cookie, final Cursor cursor) {
			// A null cursor or an adapter cleared by destroy ends the query here, and any cursor
			// is closed.
			if (TaskBaseListView.this == null || cursor == null || mAdapter == null) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			// Kept for onItemClick lookups. Row info is rebuilt before the cursor reaches the
			// adapter.
			tempcursor = cursor;
			mAdapter.updateRowInfo(tempcursor);
			update(token, cursor);
		}
	}

	public static class TaskAccountQueryHandler extends AsyncQueryHandler {
		public TaskAccountQueryHandler(ContentResolver cr) {
			super(cr);
		}

		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor != null) {
				// The new list replaces the shared one, and the cursor is closed after it has been
				// read.
				taskAccountList = constructAccounts(cursor);
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Reads _id, _sync_account_key and _sync_account_type by column name for each remaining row.
	 * An empty cursor gives an empty list, and the other TaskAccount fields keep their defaults.
	 */
	public static ArrayList<TaskAccount> constructAccounts(Cursor cursor) {
		ArrayList<TaskAccount> list = new ArrayList<TaskAccount>();
		while (cursor.moveToNext()) {
			TaskAccount account = new TaskAccount();
			int columnIndex = cursor.getColumnIndex("_id");
			account.id = cursor.getInt(columnIndex);
			columnIndex = cursor.getColumnIndex("_sync_account_key");
			account.key = cursor.getInt(columnIndex);
			columnIndex = cursor.getColumnIndex("_sync_account_type");
			account.type = cursor.getString(columnIndex);
			list.add(account);
		}
		return list;
	}

	public static ArrayList<TaskAccount> getAccount() {
		return taskAccountList;
	}

}
