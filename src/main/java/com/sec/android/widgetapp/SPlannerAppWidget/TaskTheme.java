/*
 * Sets up the task widget screen inside an activity. It sets the content view, finds the list and
 * the add and refresh buttons, and loads the list with a sort order matching the saved list mode.
 * onResume repeats the preference load and list update, and onDestroy detaches the click listeners
 * before dropping its references. launchCreateTask opens the calendar app's editor for a new task
 * starting at the next full hour.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TaskTheme implements ActivityWidgetTheme {

    private int mListByWhichTasks = 0;
    /**
     * Static and set by every constructor, so getTaskListbyMode reads the activity of the most
     * recently built TaskTheme and needs one to exist.
     */
    private static Activity mActivity;
    private TaskMainListView mTaskMainListView;
    Utils.AccountQueryHandler mAccountHandler;
    private String mSortOrder = null;


    private String mThemeName;
    private LinearLayout mMain;
    private ImageButton mNewEvent;
    private ImageButton mRefresh;

    private boolean CALENDAR_3DAYS_ENABLED = false;

    public TaskTheme(Activity act, String themeName) {
        mActivity = act;
        mThemeName = themeName;
        init(act);

    }

    /**
     * setContentView must come first, because every findViewById below searches that layout.
     * loadPreferences must precede setOrderBy so the first update uses the current mode's order.
     */
    private void init(Activity act) {

        mActivity.setContentView(R.layout.task_theme);

        mMain = (LinearLayout) act.findViewById(R.id.main);
        if (CALENDAR_3DAYS_ENABLED) {
            if (mThemeName.equals("Task")) {

                mMain.setBackgroundResource(R.drawable.calendar_widget_theme_3days_bg);
            } else {
                mMain.setBackgroundResource(R.drawable.calendar_widget_theme_btm_bg);
            }
        }

        mNewEvent = (ImageButton) mActivity.findViewById(R.id.new_event);
        mRefresh = (ImageButton) mActivity.findViewById(R.id.refresh);

        PackageManager pm = mActivity.getPackageManager();

        // Content descriptions are set only when the device reports the hovering feature.
        if (pm.hasSystemFeature("com.sec.feature.hovering_ui")) {
            mNewEvent.setContentDescription(mActivity.getResources().getString(R.string.add_new));

            mRefresh.setContentDescription(mActivity.getResources().getString(R.string.accessibility_refresh_button));
        }

        mTaskMainListView = (TaskMainListView) act.findViewById(R.id.task_main_list);

        loadPreferences();

        mTaskMainListView.setOrderBy(mSortOrder);
        mTaskMainListView.update();

        ContentResolver contentResolver = mActivity.getContentResolver();
        // This handler is passed to the metafeed sync started by the refresh button.
        mAccountHandler = new Utils.AccountQueryHandler(contentResolver);


        mNewEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCreateTask(mActivity);

            }
        });

        mRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Utils.startCalendarMetafeedSync(mActivity,
                        mAccountHandler);
            }
        });
    }


    /**
     * Re-reading the mode here applies a list mode changed while the screen was paused.
     */
    public void onResume() {

        loadPreferences();

        mTaskMainListView.setOrderBy(mSortOrder);
        mTaskMainListView.update();
    }

    public void onPause() {

    }

    public void onRefresh() {

    }

    /**
     * Listeners are released before the buttons are set to null, because releaseOnClickListener
     * dereferences them.
     */
    public void onDestroy() {

        releaseOnClickListener();

        if (mTaskMainListView != null) {

            mTaskMainListView.destroy();
        }

        mTaskMainListView = null;

        mAccountHandler = null;

        mRefresh = null;
        mNewEvent = null;
        mMain = null;
    }

    public void releaseOnClickListener() {

        mNewEvent.setOnClickListener(null);
        mRefresh.setOnClickListener(null);

    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    public void reloadCurrentDayEvents() {

    }


    private void loadPreferences() {
        mListByWhichTasks = Utils.getListByTask(mActivity);
        mSortOrder = getSortOrder(mListByWhichTasks);
    }

    /**
     * Each date-based mode and any unknown value sort by due date, then importance. Priority mode
     * sorts by importance alone, and account mode by account, group order, then importance.
     */
    private String getSortOrder(int listByWhichTasks) {

        String sortOrder;

        switch (listByWhichTasks) {
        case 0: // by due date
            sortOrder = "utc_due_date ASC, importance DESC";
            break;

        case 1: // by priority
            sortOrder = "importance DESC";
            break;

        case 2: // by day
            sortOrder = "utc_due_date ASC, importance DESC";
            break;

        case 3: // by week
            sortOrder = "utc_due_date ASC, importance DESC";
            break;

        case 4: // by month
            sortOrder = "utc_due_date ASC, importance DESC";
            break;

        case 5: // by account
            sortOrder = "accountKey ASC, group_order ASC, importance DESC";
            break;

        default:
            sortOrder = "utc_due_date ASC, importance DESC";
            break;

        }

        return sortOrder;

    }

    static public int getTaskListbyMode() {
        return Utils.getListByTask(mActivity);
    }


    /**
     * Sends an edit intent to the calendar app's EditEventActivity with a start time and a task
     * flag. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
     */
    public static void launchCreateTask(Context context) {
        Time t = new Time();

        t.set(System.currentTimeMillis());

        // start at the next full hour
        t.hour++;
        // Example: at 14:37:20 the start becomes 15:00:00. At 23:37 the hour becomes 24, and
        // normalize rolls it over to 00:00 the next day.
        t.minute = 0;
        t.second = 0;
        t.allDay = false;
        // normalize(true) ignores the isDst field while fixing the overflowed fields, and returns
        // the start in millis.
        long startMillis = t.normalize(true);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClassName("com.android.calendar",
                "com.android.calendar.EditEventActivity");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        intent.putExtra("beginTime", startMillis);

        // open the editor for a task
        intent.putExtra("task", true);

        context.startActivity(intent);

    }

}
