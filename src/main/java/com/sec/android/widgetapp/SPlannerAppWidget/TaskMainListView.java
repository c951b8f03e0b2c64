/*
 * Hosts the widget's task list. It inflates the list layout, attaches a TaskMainListAdapter, and
 * on each non-null cursor from update switches between the list and an empty-state panel. The
 * query methods give the token, URI and selection for queries started through the base view's
 * handlers. A touch listener consumes touches while the list holds one row.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class TaskMainListView extends TaskBaseListView implements
        View.OnCreateContextMenuListener, View.OnTouchListener {

    private Context mcontext = null;
    public static final Uri TASKSGROUPACCOUNTS_CONTENT_URI = Uri.parse("content://com.android.calendar/taskGroup/account");
    boolean CALENDAR_3DAYS_ENABLED = false;

    private final boolean mIsTabletConfig;

    /**
     * setupLayout runs before mIsTabletConfig is assigned; only update reads that field.
     */
    public TaskMainListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mcontext = context;
        setupLayout();
        CALENDAR_3DAYS_ENABLED = false;
        mIsTabletConfig = Utils.getConfigBool(context, R.bool.tablet_config);

    }

    public TaskMainListView(Context context) {
        this(context, null);
    }

    /**
     * Inflates task_main_view into this view and registers this object for the list's item clicks,
     * touches and context menus.
     */
    private void setupLayout() {
        mInflater.inflate(R.layout.task_main_view, this);
        mList = (ListView) findViewById(R.id.list);
        mList.setScrollingCacheEnabled(false);
        mList.setVerticalFadingEdgeEnabled(true);

        // A transparent cache colour hint lets the widget background show through while the list
        // scrolls.
        mList.setCacheColorHint(Color.TRANSPARENT);

        mAdapter = new TaskMainListAdapter(mContext);
        mList.setAdapter(mAdapter);
        mList.setOnTouchListener(this);
        mList.setOnItemClickListener(this);

        mList.setOnCreateContextMenuListener(this);

        mList.setFocusable(false);

    }

    /**
     * A null cursor is ignored entirely, including the base update. With an empty cursor the list
     * is hidden and the empty panel is shown; on tablets the message adds a second string in
     * parentheses. Tapping the panel opens the task editor through TaskTheme.launchCreateTask.
     */
    public void update(int token, Cursor cursor) {
        LinearLayout emptyLayout;
        TextView noTasksView;
        if (cursor != null) {
            emptyLayout = (LinearLayout) findViewById(R.id.emptylayout);
            emptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskTheme.launchCreateTask(mContext);
                }
            });

            if (cursor.getCount() <= 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                noTasksView = (TextView) findViewById(R.id.no_tasks);
                if (CALENDAR_3DAYS_ENABLED || mIsTabletConfig) {
                    noTasksView
                    .setText(mContext.getResources().getString(R.string.no_tasks) + " (" + mContext.getResources().getString(R.string.month_no_event) + ")");
                } else {
                    noTasksView.setText(mContext.getResources().getString(R.string.no_tasks));
                }

                findViewById(R.id.list).setVisibility(View.GONE);

            }

            else {
                emptyLayout.setVisibility(View.GONE);
                findViewById(R.id.list).setVisibility(View.VISIBLE);

            }

            // Runs for empty and non-empty cursors alike, after visibility has been set.
            super.update(token, cursor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {

    }


    /**
     * Returning true skips the list's own touch handling, so a lone row takes no taps or scrolls.
     * Otherwise the list handles the event.
     */
    public boolean onTouch(View view, MotionEvent e) {
        boolean retVal = false;


        // consume touches when the list holds a single row
        if (mList.getCount() == 1) {

            retVal = true;

        }
        return retVal;
    }

    /**
     * Token 1 marks the task query; the account query below uses token 0.
     */
    protected void startQuery() {
        mQueryHandler.startQuery(1, null, getUri(), getProjection(),
                getSelection(), getSelectionArgs(), getOrderBy());
    }

    protected void startAccountQuery() {
        mTaskAccountHandler.startQuery(0, null, TASKSACCOUNTS_CONTENT_URI, null,
                null, null, null);
     }

    /**
     * A null context gives no filter. Otherwise only non-deleted tasks that are selected and in
     * selected groups are returned.
     */
    protected String getSelection() {
        return (mContext == null ? null
                : ("selected=1 AND groupSelected=1" + " AND deleted = 0"));
    }

}
