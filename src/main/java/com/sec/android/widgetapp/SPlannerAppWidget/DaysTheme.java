/*
 * Shows a three-day calendar screen in the host activity, with one column per day. Each column
 * pairs an event list with a task list. mTime is the middle day, and mDayStartTime, one day
 * earlier, is the first column. reloadCurrentDayEvents asks EventLoader for three days of events
 * in the background. Its callback splits the events per column, writes the titles, then starts a
 * task query on mTaskHandler. When that query completes, setTasks splits the tasks per column and
 * then sets the "+ n" counters, the visibility and the heights from both sets of lists. The
 * buttons and a midnight timer move mTime and run the reload again.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.io.EventHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The host activity forwards its lifecycle calls (onResume, onPause, onRefresh, onDestroy) and
 * touch events to this theme. The constructor inflates the layout and starts the first load.
 */
public class DaysTheme implements ActivityWidgetTheme{
    
    private Activity mActivity;
    private Button mPrevDays;
    private Button mNextDays;
    private Button mNewEvent;
    private Button mRefresh;
    private Button mGoToday;
    private EventLoader mEventLoader;
    private AsyncQueryHandler mTaskHandler;
    /**
     * The day the screen is centred on, which is the middle column. Buttons replace it with a new
     * Time and may leave monthDay out of range; setDayStartTime and setListTitle normalize it.
     */
    private Time mTime;
    /**
     * Always mTime minus one day, which makes it the first column. Only setDayStartTime writes it.
     * getDayStartTime hands out this same instance, so every caller here copies it with set before
     * changing fields.
     */
    private Time mDayStartTime = new Time();
    
    
    /**
     * Per-column view lists, all indexed 0, 1, 2 for the first, middle and last column.
     */
    private ArrayList<View> mTitleFrameList = new ArrayList<View>();
    private ArrayList<TextView> mListTitleList = new ArrayList<TextView>();
    /**
     * Six lists: indexes 0 to 2 are the event lists of the three columns and 3 to 5 are the task
     * lists, so column i pairs mLists i with mLists i+3. mAdapterList follows the same indexing.
     */
    private ArrayList<ListView> mLists = new ArrayList<ListView>();
    /**
     * One event list and one task list per column. setList creates them once; afterwards they are
     * only cleared and refilled in place, so the adapters that hold these same list objects always
     * see current data.
     */
    private ArrayList<ArrayList<Event>> mEventList = new ArrayList<ArrayList<Event>>();
    private ArrayList<ArrayList<Task>> mTaskLists = new ArrayList<ArrayList<Task>>();
    private ArrayList<EventAdapter> mAdapterList = new ArrayList<EventAdapter>();
    private ArrayList<ContainerView> mNoEventList = new ArrayList<ContainerView>();
    private ArrayList<RelativeLayout> mListContainer = new ArrayList<RelativeLayout>();
    private ArrayList<TextView> mNoEventTextViewList = new ArrayList<TextView>();
    private TextView mYesterDayLabel;
    private TextView mTodayLabel;
    private TextView mTomorrowLabel;
    /**
     * Posts mGoToToday at the next midnight; onPause removes both runnables from it.
     */
    protected Handler mHandler; // the main thread handler

    /**
     * Passed to loadEventsInBackground as its cancel callback; it does nothing.
     */
    private Runnable mCancelCallback = new Runnable() {
        public void run() {
        }
    };
    
    public DaysTheme(Activity activity)
    {
        mActivity = activity;
        init(activity);   
    }
    
    /**
     * setContentView must run before any findViewById. The init* calls fill the per-column view
     * lists that setList and every later setter read by index. mTime must be set before
     * setDayStartTime, and mTaskHandler must exist before the first load callback runs.
     */
    private void init(Activity activity)
    {        
        activity.setContentView(R.layout.days_theme);
        mEventLoader = new EventLoader(activity);
        mPrevDays = (Button)mActivity.findViewById(R.id.prev_days);
        mNextDays = (Button)mActivity.findViewById(R.id.next_days);
        mNewEvent = (Button)mActivity.findViewById(R.id.new_event);
        mRefresh = (Button)mActivity.findViewById(R.id.refresh);
        mGoToday = (Button)mActivity.findViewById(R.id.go_today);

        mYesterDayLabel = (TextView)mActivity.findViewById(R.id.day_label_01);
        mTodayLabel = (TextView)mActivity.findViewById(R.id.day_label_02);
        mTomorrowLabel = (TextView)mActivity.findViewById(R.id.day_label_03);

        ContentResolver cr = mActivity.getContentResolver();
        // Kept only for the refresh button, which passes it to Utils.startCalendarMetafeedSync.
        mAccountHandler = new Utils.AccountQueryHandler(cr);
        
        mHandler = new Handler(); 
        
        
        // Moves the whole view back three days. monthDay may drop below 1 here. For example, March
        // 2 becomes monthDay -1, and setDayStartTime then normalizes -2 to February 26 in a
        // non-leap year.
        mPrevDays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Time newtime = new Time();
                // A fresh Time is built and assigned, rather than changing mTime's fields in
                // place.
                newtime.set(mTime);
                newtime.monthDay = newtime.monthDay-3;
                mTime = newtime;
                setDayStartTime();
                reloadCurrentDayEvents();
            }
        });
        
        // Moves forward three days. A monthDay past the month's end is rolled over by the
        // normalize calls in setDayStartTime and setListTitle.
        mNextDays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Time newtime = new Time();
                newtime.set(mTime);
                newtime.monthDay = newtime.monthDay+3;
                mTime = newtime;
                setDayStartTime();
                reloadCurrentDayEvents();
            }
        });
        mNewEvent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Time currentDay = new Time();
                Time todayDay = new Time();
                // Starts from the first column's day, which is one day before mTime.
                currentDay.set(getDayStartTime());
                
                // If the middle column is today, create the event on today instead of the first column's day.
                todayDay.set(currentDay);
                // todayDay becomes the middle column's day, still unnormalized when it is passed
                // to Utils.isToday.
                todayDay.monthDay++;
                if(Utils.isToday(todayDay))
                {
                    currentDay.monthDay++;
                }
                
                Utils.launchEditEvent(mActivity,currentDay);
            }
        });
        

        // Only starts the sync through Utils. The lists here are rebuilt by onRefresh or the other
        // reload paths, not by this listener.
        mRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.startCalendarMetafeedSync(mActivity, mAccountHandler);
            }
        });
        
        // Returns the middle column to the current day and reloads. The midnight timer stays as it
        // was.
        mGoToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Time newtime = new Time();
                newtime.setToNow();
                mTime = newtime;
                setDayStartTime();
                reloadCurrentDayEvents();
            }
        });
        // These calls must run in this order before setList, which indexes mLists by 0 to 5 and
        // attaches adapters and click listeners to them.
        initListViews();
        initListTitle();
        initMoreTextView();
        initNoEventContainer();
        setList();
        
        // The current time, including hour and minute, becomes the middle day. setDayStartTime
        // keeps that time of day for the first column.
        mTime = new Time();
        mTime.setToNow();
        setDayStartTime();
        // loadTask must run before reloadCurrentDayEvents, because the reload callback uses
        // mTaskHandler.
        loadTask();
        reloadCurrentDayEvents();
        
    }
    
    /**
     * The "+ n" label of each column and the divider shown with it. setMoreEvents toggles both
     * together.
     */
    private ArrayList<TextView> mMoreTextViewList;
    private ArrayList<View> mMoreDividerList;
    private void initMoreTextView()
    {
        
        mMoreTextViewList = new ArrayList<TextView>();
        mMoreTextViewList.add((TextView)mActivity.findViewById(R.id.more_01));
        mMoreTextViewList.add((TextView)mActivity.findViewById(R.id.more_02));
        mMoreTextViewList.add((TextView)mActivity.findViewById(R.id.more_03));
        
        mMoreDividerList= new ArrayList<View>();
        mMoreDividerList.add(mActivity.findViewById(R.id.view_01));
        mMoreDividerList.add(mActivity.findViewById(R.id.view_02));
        mMoreDividerList.add(mActivity.findViewById(R.id.view_03));
    }
    
    /**
     * The add order sets the index convention: the three event lists first, then the three task
     * lists.
     */
    private void initListViews()
    {
            mLists.add((ListView)mActivity.findViewById(R.id.event_list_01));
            mLists.add((ListView)mActivity.findViewById(R.id.event_list_02));
            mLists.add((ListView)mActivity.findViewById(R.id.event_list_03));
            mLists.add((ListView)mActivity.findViewById(R.id.task_list_01));
            mLists.add((ListView)mActivity.findViewById(R.id.task_list_02));
            mLists.add((ListView)mActivity.findViewById(R.id.task_list_03));

            for (ListView list: mLists) {
                // A transparent cache hint lets the list keep the layout's background while it
                // scrolls. Lists that can't take focus leave clicks to the item listeners.
                list.setCacheColorHint(Color.TRANSPARENT);
                list.setFocusable(false);
            }
        mTitleFrameList.add(mActivity.findViewById(R.id.title_layout_01));
        mTitleFrameList.add(mActivity.findViewById(R.id.title_layout_02));
        mTitleFrameList.add(mActivity.findViewById(R.id.title_layout_03));
    }
    
    private void initListTitle()
    {
            mListTitleList.add((TextView)mActivity.findViewById(R.id.date_01));
            mListTitleList.add((TextView)mActivity.findViewById(R.id.date_02));
            mListTitleList.add((TextView)mActivity.findViewById(R.id.date_03));
        
    }
    
    /**
     * For each column, one list holds the container shown when the day has no items and one holds
     * the container with both lists; setNoEvent shows exactly one of them. The third list holds
     * the text view that carries the "no event" message.
     */
    private void initNoEventContainer()
    {
        mNoEventList.add((ContainerView)mActivity.findViewById(R.id.no_event_container_01));
        mNoEventList.add((ContainerView)mActivity.findViewById(R.id.no_event_container_02));
        mNoEventList.add((ContainerView)mActivity.findViewById(R.id.no_event_container_03));
                mListContainer.add((RelativeLayout)mActivity.findViewById(R.id.list_container_01));
                mListContainer.add((RelativeLayout)mActivity.findViewById(R.id.list_container_02));
                mListContainer.add((RelativeLayout)mActivity.findViewById(R.id.list_container_03));
        mNoEventTextViewList.add((TextView)mActivity.findViewById(R.id.no_event_01));
        mNoEventTextViewList.add((TextView)mActivity.findViewById(R.id.no_event_02));
        mNoEventTextViewList.add((TextView)mActivity.findViewById(R.id.no_event_03));
        
    }

    /**
     * Starts the loader's worker thread, then schedules the jump to today at the next midnight.
     */
    public void onResume()
    {
        mEventLoader.startBackgroundThread();
        mTodayUpdater.run();  
    }
    
    /**
     * Stops the loader thread and removes both timer runnables, so no midnight jump happens while
     * paused; onResume schedules it again.
     */
    public void onPause()
    {
        mEventLoader.stopBackgroundThread();
        mHandler.removeCallbacks(mGoToToday);
        mHandler.removeCallbacks(mTodayUpdater);
    }
    /**
     * Same order as in init: a new task handler is built first, because the reload callback
     * queries through mTaskHandler.
     */
    public void onRefresh()
    {
        loadTask();
        reloadCurrentDayEvents();
    }
    /**
     * Click listeners are removed before views are recycled. After this the buttons are null and
     * the view lists are recycled.
     */
    public void onDestroy()
    {
        releaseOnClickListener();
        clearViews();
    }
    
    // Schedules a jump to the current day at the next midnight
    protected Runnable mTodayUpdater = new Runnable() {
        public void run() {
           
            // Uses mTime's timezone, so midnight is computed in the same zone as the shown days.
            Time todayTime = new Time(mTime.timezone);
            todayTime.setToNow();
            // The current time is read before the fields are zeroed, so the delay runs from now.
            long millis = todayTime.toMillis(true);
            todayTime.hour= 0;
            todayTime.minute = 0;
            todayTime.second = 0;
            // Zeroed time plus one day is the next local midnight; normalize rolls over the month
            // end. For example, at 22:30 the delay is 1.5 hours, or 5,400,000 ms.
            todayTime.monthDay = todayTime.monthDay+1;

            // Schedule the handler to go off at midnight.
            long delay = todayTime.normalize(true) - millis;
            mHandler.postDelayed(mGoToToday, delay);
        }
    };
    
    // Goes to the current time
    protected Runnable mGoToToday = new Runnable() {
        // Resets to now and reloads, then calls mTodayUpdater again, so a new jump is posted each
        // midnight for as long as neither is removed.
        public void run() {            
            Time t = new Time();
            t.setToNow();
            mTime = t;
            setDayStartTime();
            reloadCurrentDayEvents();
            mTodayUpdater.run();
        }
    };
    
    /**
     * Nulls each button's listener. The buttons themselves stay set until clearViews.
     */
    public void releaseOnClickListener()
    {
        mPrevDays.setOnClickListener(null);
        mNextDays.setOnClickListener(null);
        mNewEvent.setOnClickListener(null);
        mRefresh.setOnClickListener(null);
        mGoToday.setOnClickListener(null);
    }
    
    /**
     * Always returns false, so touch events are never consumed here.
     */
    public boolean onTouchEvent(MotionEvent ev)
    {
        return false;
    }
        
    /**
     * Loads three days of events starting at the first column. Everything else is chained in the
     * callback: per-column events, then titles, then the task query. setTasks then finishes the "+
     * n" counters and layout once tasks arrive.
     */
    public void reloadCurrentDayEvents()
    {
        Time newTime = new Time();
        // Works on a copy, because normalize would otherwise change the shared mDayStartTime.
        newTime.set(getDayStartTime());
        final long millis = newTime.normalize(true);
        
        final ArrayList<Event> events = new ArrayList<Event>();
        // EventLoader and Utils.setAllDayEvents work in Julian days. The gmtoff set by normalize
        // makes this the local day.
        final int julianDay = Utils.getJulianDay(millis, newTime.gmtoff);
        // 3 is the number of days. The same events list is handed to the loader and then read in
        // the callback.
        mEventLoader.loadEventsInBackground(3, events, julianDay, new Runnable() {
            public void run()
            {
                // Passes the range julianDay to julianDay+3, together with the events list, before
                // the list is split into columns.
                Utils.setAllDayEvents(events, julianDay, julianDay+3,mActivity);
                setEvents(events);
                setListTitle();
                // The task window runs from one day before the first column to three days after
                // it. For a first column at the 9th 14:00 that is the 8th 14:00 to the 12th 14:00.
                // setTasks keeps only tasks due on the three shown days.
                long startMillis = millis-DateUtils.DAY_IN_MILLIS;
                long endMillis = millis+3*DateUtils.DAY_IN_MILLIS;
                final Uri tasksUri = Utils.SYNCHED_TASKS_CONTENT_URI;
                String selection = Utils.getTaskSelection(startMillis, endMillis);

                // Token 0 is the only token used. Cancelling it first drops an earlier task query
                // that has not started yet, before this one is issued.
                mTaskHandler.cancelOperation(0);
                // Tasks come back by due date and then by descending importance. setTasks keeps
                // that order inside each column.
                mTaskHandler.startQuery(0, null, tasksUri, null, selection, null,
                        " utc_due_date ASC, importance DESC");
                Log.d("myTest","[3daysView] mEventLoader reloadEvents!!");
            }
        }
        , mCancelCallback);
    }
    
    /**
     * Reads the system DATE_FORMAT setting. "MM-dd-yyyy" and "yyyy-MM-dd" each pick their own
     * pattern resource. Null or any other value falls back to the Eddmmmyyyy pattern.
     */
    public String getDateFormat() {
        String dateformat = Settings.System.getString(mActivity.getContentResolver(),
                                                        Settings.System.DATE_FORMAT);
        String datePattern = mActivity.getResources().getString(R.string.Eddmmmyyyy);
        
        if(dateformat!=null)
        {
            if(dateformat.equals("MM-dd-yyyy"))
                datePattern = mActivity.getResources().getString(R.string.Emmmddyyyy);
            else if(dateformat.equals("yyyy-MM-dd"))
                datePattern = mActivity.getResources().getString(R.string.Eyyyymmmdd);
        }
        return datePattern;
    }
    /**
     * Marks the middle column when it is today, and writes the three date titles.
     */
    public void setListTitle() {
        Time today = new Time();
        today.setToNow();
        // Julian day of now, for comparison with the middle column.
        final int todayJulianDay = Time.getJulianDay(today.toMillis(true), today.gmtoff);
        
        Time newTime = new Time();
        // Unnormalized copy of the first column's day. The loop below advances it one day per
        // title.
        newTime.set(getDayStartTime());
        // Compares mTime, the middle column, with today. normalize also fixes an out-of-range
        // monthDay left by the buttons.
        int currentJulianDay = Time.getJulianDay(mTime.normalize(true),mTime.gmtoff);
        int translucentColor = mActivity.getResources().getColor(R.color.title_text_color);
        int moreColor = mActivity.getResources().getColor(R.color.more_event_color);
        
        // The three day labels appear only when the middle column is today. The same test switches
        // the middle column's backgrounds and text colours between the today and plain styles.
        if(currentJulianDay==todayJulianDay)
        {
            mYesterDayLabel.setVisibility(View.VISIBLE);
            mTodayLabel.setVisibility(View.VISIBLE);
            mTomorrowLabel.setVisibility(View.VISIBLE);

            mListContainer.get(1).setBackgroundResource(R.drawable.calendar_widget_text_bg);
            mTitleFrameList.get(1).setBackgroundResource(R.drawable.calendar_widget_today);
            mListTitleList.get(1).setTextColor(moreColor);
            mMoreTextViewList.get(1).setTextColor(moreColor);
        }else
        {
            mYesterDayLabel.setVisibility(View.GONE);
            mTodayLabel.setVisibility(View.GONE);
            mTomorrowLabel.setVisibility(View.GONE);

            mListContainer.get(1).setBackgroundResource(0);
            mTitleFrameList.get(1).setBackgroundResource(R.drawable.calendar_widget_title_bg);
            mListTitleList.get(1).setTextColor(translucentColor);
            mMoreTextViewList.get(1).setTextColor(translucentColor);
        }
        // Each pass normalizes newTime, formats its millis, then increments monthDay. Example: a
        // first column of January 31 gives monthDay 32 on the next pass, which normalizes to
        // February 1.
        for(int i =0;i<mListTitleList.size();i++)
        {
            mListTitleList.get(i).setText(DateFormat.format(getDateFormat(),newTime.normalize(true)));
            newTime.monthDay++;
            final int index = i;
            // Listeners are replaced on every call. Each one reads the current first-column day at
            // click time and adds its own index, so it stays correct after the shown days change.
            mTitleFrameList.get(i).setOnClickListener(
            new View.OnClickListener() {
            public void onClick(View v) {

                Time tempTime = new Time();
                tempTime.set(getDayStartTime());
                tempTime.monthDay = tempTime.monthDay+index;
                long millis = tempTime.normalize(true);
                        
                // Opens the AllInOneActivity class of the calendar app in day view at that
                // column's time, through the "beginTime" and "VIEW" extras.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("beginTime", millis);
                                        intent.putExtra("VIEW", "DAY");                                    
                                        mActivity.startActivity(intent); // starting Calendar Activity
                    }
            });
        }
    }
    
    Utils.AccountQueryHandler mAccountHandler;
    
    /**
     * Builds the six adapters in the same order as mLists, so adapters 3 to 5 are task adapters.
     * It then creates the three per-column data lists and wires item clicks for both lists of each
     * column.
     */
    private void setList()
    {
        Log.d("myTest","[setList]");
        for(int i=0;i<6;i++)
        {
            // The adapter starts with no event list; getCount treats that as 0 until setEvents
            // hands it a list.
            mAdapterList.add(new EventAdapter(mActivity, null));
            mLists.get(i).setAdapter(mAdapterList.get(i));
            if(i>2)
            mAdapterList.get(i).setTaskList(true);
        }
        for(int i=0;i<3;i++)
        {
            mEventList.add(new ArrayList<Event>());
            mTaskLists.add(new ArrayList<Task>());
            // A per-pass copy of i for the listeners. Index maps to the column, and index+3 to the
            // column's task list and adapter.
            final int index= i;
            mLists.get(i+3).setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                        EventAdapter adapter = mAdapterList.get(index+3);
                        // For a task adapter, getTaskPosition returns the position unchanged, so
                        // it indexes the same list the adapter shows.
                        Task clickedTask = mTaskLists.get(index).get(adapter.getTaskPosition(position));

                        if (clickedTask != null)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClassName("com.android.calendar","com.android.calendar.task.TaskInfoActivity");
                                      // Opens TaskInfoActivity for the row's task id under the
                                      // synced-tasks URI.
                                      final Uri uri = ContentUris.withAppendedId( Utils.SYNCHED_TASKS_CONTENT_URI,clickedTask.id);
                                      intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            mActivity.startActivity(intent); // starting Task Activity
                        }
                    }
                }
            );
            
            mLists.get(i).setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

                    // The event adapter holds this exact list, so a row position is also an index
                    // into it.
                    Event clickedEvent = mEventList.get(index).get(position);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    final Uri uri = ContentUris.withAppendedId(
                                    CalendarContract.Events.CONTENT_URI,
                                    clickedEvent.id);
                    intent.setData(uri);
                    intent.setClassName("com.android.calendar", "com.android.calendar.EventInfoActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // Passes the event's own start and end, plus the clicked column's day as
                    // EVENT_DAY_TIME, in the extras.
                    intent.putExtra("beginTime", clickedEvent.startMillis);
                    intent.putExtra("endTime", clickedEvent.endMillis);
                    Time dayTime = new Time();
                    dayTime.set(getDayStartTime());
                    dayTime.monthDay = dayTime.monthDay+index;
                                        intent.putExtra("com.android.calendar.event.EventInfoActivity.EVENT_DAY_TIME",dayTime.normalize(true));
                                      intent.putExtra("com.android.calendar.event.EventInfoActivity.EVENTLIST_TYPE","com.android.calendar.event.EventInfoActivity.EVENTLIST_DAY");
                    mActivity.startActivity(intent); // starting EventInfo Activity
                }
            }
            );
        }
    }
    
    /**
     * Builds a new AsyncQueryHandler on each call, replacing mTaskHandler. Its completion passes a
     * non-null cursor to setTasks and then closes it. A null cursor leaves the task lists as they
     * were.
     */
    public void loadTask() {
         ContentResolver cr = mActivity.getContentResolver();

         mTaskHandler = new AsyncQueryHandler(cr) {
            
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                if (cursor != null) {
                    setTasks(cursor);
                    if (cursor != null) {
                            cursor.close();
                    }
                }
            }
        };
    }
    
    /**
     * Rebuilds the three task lists from a cursor. Each task goes into a column by the Julian day
     * of its due date.
     */
    private void setTasks(Cursor tasksCursor) {
        Log.d("myTest","[setTasks]");
        clearTaskLists();
        ArrayList<Task> tasks = new ArrayList<Task>();
        TaskHandler.constructTask(mActivity, tasksCursor, tasks);
        Time newtime = new Time();
        newtime.set(getDayStartTime());
        // Julian day of the first column. Column j takes tasks whose due day is startday + j.
        int startday = Time.getJulianDay(newtime.normalize(true),newtime.gmtoff);
        // One offset, taken from the first column, is used for every task's due date.
        long initialgmtoff=newtime.gmtoff;

        for(int i=0;i<tasks.size();i++)
        {
            Task task = tasks.get(i);
            int tempday = Time.getJulianDay(task.dueDate,initialgmtoff);
            // Example: with startday J, a task due on Julian day J+2 lands in the last column. A
            // task due on J-1 or J+3, which the wider query window can return, matches no column
            // and is dropped.
            for(int j =0;j<mTaskLists.size();j++)
            {
                if(startday+j==tempday)
                {
                    mTaskLists.get(j).add(tasks.get(i));
                    Log.d("myTest","[DaysTheme] setTasks.tasks.subject: "+tasks.get(i).subject);
                }
            }
        }
                
        for(int k=0;k<mTaskLists.size();k++)
        {
            // Task adapters sit at k+3 and receive the same list objects, so later clears reach
            // them.
            mAdapterList.get(k+3).setTasksArray(mTaskLists.get(k));
            mAdapterList.get(k+3).notifyDataSetChanged();
        }


        // These two read both event and task lists. They run here because tasks arrive after
        // setEvents has already filled the events.
        setMoreEvents();
        setNoEvent();
    }
    
    /**
     * Shows "+ n" when a column's list is longer than its visible limit. The count comes from
     * adapters 0 to 2, the event adapters, so tasks are not counted.
     */
    private void setMoreEvents() {
        // Example: with 6 events in the middle column, the label reads "+ 2".
        int todayLimit=4;
        // Declared once, outside the loop, so a value of 4 set for column 0 also applies when
        // column 2 is checked.
        int sideLimit =2;
        for(int i=0;i<mTaskLists.size();i++) {
            EventAdapter adapter = mAdapterList.get(i);
            int entriesCount = adapter.getCount();
            TextView more = mMoreTextViewList.get(i);
            View viewmore = mMoreDividerList.get(i);
            if (i == 1) { // current day
                if(entriesCount>todayLimit)
                {
                    viewmore.setVisibility(View.VISIBLE);
                    more.setVisibility(View.VISIBLE);
                    final int temp = entriesCount-todayLimit;
                    more.setText("+ "+temp);
                }else{
                   more.setVisibility(View.GONE);
                   viewmore.setVisibility(View.GONE);
                   }
            } else if (i == 0) { // previous day
                // Same condition as resizeContainer's branch that gives the first column the tall
                // height, so the higher limit matches the taller list.
                if(getLessEventOnToday()&&!getmoreEventOnTomorrow()&&getmoreEventOnYesterday())
                    sideLimit = 4;
                if(entriesCount>sideLimit)
                {
                    viewmore.setVisibility(View.VISIBLE);
                    more.setVisibility(View.VISIBLE);
                    final int temp = entriesCount-sideLimit;
                    more.setText("+ "+temp);
                }else{
                   more.setVisibility(View.GONE);
                   viewmore.setVisibility(View.GONE);
                   }
            } else if (i == 2) { // next day
                // Same condition as the branch in resizeContainer that makes the last column tall.
                if(getLessEventOnToday()&&getmoreEventOnTomorrow())
                    sideLimit=4;
                if(entriesCount>sideLimit)
                {
                    viewmore.setVisibility(View.VISIBLE);
                    more.setVisibility(View.VISIBLE);
                    final int temp = entriesCount-sideLimit;
                    more.setText("+ "+temp);
                }else{
                   more.setVisibility(View.GONE);
                   viewmore.setVisibility(View.GONE);
                   }
            }
        }
    }
    
    /**
     * Rebuilds the three event lists. An event goes into every column whose Julian day falls
     * inside its inclusive startDay to endDay range.
     */
    private void setEvents(ArrayList<Event>events)
    {
        clearEventLists();
        Time newtime = new Time();
        newtime.set(getDayStartTime());
        int startday = Time.getJulianDay(newtime.normalize(true), newtime.gmtoff);
        for(int i=0;i<events.size();i++)
        {
            Event event = events.get(i);
            int eventStartDay = event.startDay;
            int eventEndDay = event.endDay;

            for(int j=0;j<mEventList.size();j++)
            {
                // Example: with startday J, an event with startDay J-1 and endDay J+1 is added to
                // columns 0 and 1 but not to column 2.
                if(eventStartDay<=startday+j&&eventEndDay>=startday+j)
                {
                    mEventList.get(j).add(event); 
                }
            }
        }
        for(int k=0;k<mEventList.size();k++)
        {
         // Hands each event adapter its column's list and redraws it.
         mAdapterList.get(k).setEventsArray(mEventList.get(k));
         mAdapterList.get(k).notifyDataSetChanged();
        }
    }
    
    /**
     * Sets each column's layout from what it holds. Both lists start at the shared width, and the
     * middle column gets the taller height. An empty column shows its no-event container instead.
     * When only one of the two lists is empty, that list is hidden and the other is set to the
     * no-list width. resizeContainer then resets the heights.
     */
    private void setNoEvent() {
        int width =(int)mActivity.getResources().getDimension(R.dimen.event_list_width);
        int nowidth =(int)mActivity.getResources().getDimension(R.dimen.no_list_width);
        int height =(int)mActivity.getResources().getDimension(R.dimen.event_list_height);
        int todayHeight = (int)mActivity.getResources().getDimension(R.dimen.today_list_height);
        
        for(int i =0;i<3;i++)
        {
            ViewGroup.LayoutParams params1 = mLists.get(i).getLayoutParams();
            ViewGroup.LayoutParams params2 = mLists.get(i+3).getLayoutParams();
            params1.width=width;
            params2.width= width;
            if(i==1)
            {
                params1.height=todayHeight;
                params2.height=todayHeight;
            }else
            {
                params1.height=height;
                params2.height=height;
            }
            mLists.get(i).setLayoutParams(params1);
            mLists.get(i+3).setLayoutParams(params2);

            // Null is checked, though setList always creates the lists; an empty list is treated
            // the same.
            if((mEventList.get(i)==null||mEventList.get(i).size()==0)&&(mTaskLists.get(i)==null||mTaskLists.get(i).size()==0))
            {
                mNoEventList.get(i).setVisibility(View.VISIBLE);
                mListContainer.get(i).setVisibility(View.GONE);
            }else 
            {
                mNoEventList.get(i).setVisibility(View.GONE);
                mListContainer.get(i).setVisibility(View.VISIBLE);
                mLists.get(i).setVisibility(View.VISIBLE);
                mLists.get(i+3).setVisibility(View.VISIBLE);
                if((mEventList.get(i)==null||mEventList.get(i).size()==0))
                {
                    mLists.get(i).setVisibility(View.GONE);
                    ViewGroup.LayoutParams params = mLists.get(i+3).getLayoutParams();
                    params.width =nowidth;
                    if(i==1)
                    {
                        params.height=todayHeight;
                    }else{
                        params.height=height;
                    }
                    mLists.get(i+3).setLayoutParams(params);
                }
                if((mTaskLists.get(i)==null||mTaskLists.get(i).size()==0))
                {
                    mLists.get(i+3).setVisibility(View.GONE);
                    ViewGroup.LayoutParams params = mLists.get(i).getLayoutParams();
                    params.width =nowidth;
                    if(i==1)
                    {
                        params.height=todayHeight;
                    }else
                    {
                        params.height=height;
                    }
                    mLists.get(i).setLayoutParams(params);
                }
            }
            // The no-event message joins two string resources, with the second in parentheses.
            mNoEventTextViewList.get(i).setText(mActivity.getResources().getString(R.string.no_event)+" ("+mActivity.getResources().getString(R.string.month_no_event)+")");
            
            final int index = i;
            // Tapping an empty column opens a new event on that column's day, which is computed at
            // tap time from the current first column.
            mNoEventList.get(i).setOnSingleTapUpListener(new ContainerView.onSingleTapUpListener() {
                public void onSingleTapUp() {
                    Time tempTime = new Time();
                    tempTime.set(getDayStartTime());
                    tempTime.monthDay = tempTime.monthDay+index;                                
                    Utils.launchEditEvent(mActivity,tempTime);
                }

                });
        }
        resizeContainer();
    }
    
    /**
     * Picks which column gets the tall height; the other two get the normal one. It sets the
     * container, both lists and the no-event container of each column.
     */
    private void resizeContainer() {
        int highHeight = (int)mActivity.getResources().getDimension(R.dimen.today_list_height);
        int normalHeight = (int)mActivity.getResources().getDimension(R.dimen.event_list_height);

        // The middle column is tall unless it has fewer than 3 events and a neighbour has 3 or
        // more. When this test fails, exactly one of the inner branches below applies, so every
        // call sets all twelve heights.
        if(!getLessEventOnToday()||(getLessEventOnToday()&&!(getmoreEventOnTomorrow()||getmoreEventOnYesterday())))
        {
            ViewGroup.LayoutParams param1 = mListContainer.get(0).getLayoutParams();
            param1.height = normalHeight;
            mListContainer.get(0).setLayoutParams(param1);
            ViewGroup.LayoutParams params2 = mLists.get(0).getLayoutParams();
            params2.height= normalHeight;
            mLists.get(0).setLayoutParams(params2);
            ViewGroup.LayoutParams params3 = mLists.get(3).getLayoutParams();
            params3.height= normalHeight;
            mLists.get(3).setLayoutParams(params3);
            ViewGroup.LayoutParams params10 = mNoEventList.get(0).getLayoutParams();
            params10.height= normalHeight;
            mNoEventList.get(0).setLayoutParams(params10);

            ViewGroup.LayoutParams param4 = mListContainer.get(1).getLayoutParams();
            param4.height= highHeight;
            mListContainer.get(1).setLayoutParams(param4);
            ViewGroup.LayoutParams params5 = mLists.get(1).getLayoutParams();
            params5.height= highHeight;
            mLists.get(1).setLayoutParams(params5);
            ViewGroup.LayoutParams params6 = mLists.get(4).getLayoutParams();
            params6.height= highHeight;
            mLists.get(4).setLayoutParams(params6);
            ViewGroup.LayoutParams params11 = mNoEventList.get(1).getLayoutParams();
            params11.height= highHeight;
            mNoEventList.get(1).setLayoutParams(params11);

            ViewGroup.LayoutParams param7 = mListContainer.get(2).getLayoutParams();
            param7.height = normalHeight;
            mListContainer.get(2).setLayoutParams(param7);
            ViewGroup.LayoutParams params8 = mLists.get(2).getLayoutParams();
            params8.height= normalHeight;
            mLists.get(2).setLayoutParams(params8);
            ViewGroup.LayoutParams params9 = mLists.get(5).getLayoutParams();
            params9.height= normalHeight;
            mLists.get(5).setLayoutParams(params9);
            ViewGroup.LayoutParams params12 = mNoEventList.get(2).getLayoutParams();
            params12.height= normalHeight;
            mNoEventList.get(2).setLayoutParams(params12);
        }else if(getLessEventOnToday())
        {
            
        
        // When the last column has 3 or more events, it takes the tall height, even if the first
        // column does too. Example: event counts 5, 1, 4 make the last column tall.
        if(getLessEventOnToday()&&getmoreEventOnTomorrow())
        {
            ViewGroup.LayoutParams param1 = mListContainer.get(0).getLayoutParams();
            param1.height =normalHeight;
            mListContainer.get(0).setLayoutParams(param1);
            ViewGroup.LayoutParams params2 = mLists.get(0).getLayoutParams();
            params2.height=normalHeight;
            mLists.get(0).setLayoutParams(params2);
            ViewGroup.LayoutParams params3 = mLists.get(3).getLayoutParams();
            params3.height=normalHeight;
            mLists.get(3).setLayoutParams(params3);
            ViewGroup.LayoutParams params10 = mNoEventList.get(0).getLayoutParams();
            params10.height = normalHeight;
            mNoEventList.get(0).setLayoutParams(params10);
            
            ViewGroup.LayoutParams param4 = mListContainer.get(1).getLayoutParams();
            param4.height = normalHeight;
            mListContainer.get(1).setLayoutParams(param4);
            ViewGroup.LayoutParams params5 = mLists.get(1).getLayoutParams();
            params5.height = normalHeight;
            mLists.get(1).setLayoutParams(params5);
            ViewGroup.LayoutParams params6 = mLists.get(4).getLayoutParams();
            params6.height= normalHeight;
            mLists.get(4).setLayoutParams(params6);
            ViewGroup.LayoutParams params11 = mNoEventList.get(1).getLayoutParams();
            params11.height= normalHeight;
            mNoEventList.get(1).setLayoutParams(params11);
            
            ViewGroup.LayoutParams param7 = mListContainer.get(2).getLayoutParams();
            param7.height=highHeight;
            mListContainer.get(2).setLayoutParams(param7);
            ViewGroup.LayoutParams params8 = mLists.get(2).getLayoutParams();
            params8.height = highHeight;
            mLists.get(2).setLayoutParams(params8);
            ViewGroup.LayoutParams params9 = mLists.get(5).getLayoutParams();
            params9.height = highHeight;
            mLists.get(5).setLayoutParams(params9);
            ViewGroup.LayoutParams params12 = mNoEventList.get(2).getLayoutParams();
            params12.height= highHeight;
            mNoEventList.get(2).setLayoutParams(params12);
            
        }else if(getLessEventOnToday()&&!getmoreEventOnTomorrow()&&getmoreEventOnYesterday())
        {
            ViewGroup.LayoutParams param1 = mListContainer.get(0).getLayoutParams();
            param1.height = highHeight;
            mListContainer.get(0).setLayoutParams(param1);
            ViewGroup.LayoutParams params2 = mLists.get(0).getLayoutParams();
            params2.height = highHeight;
            mLists.get(0).setLayoutParams(params2);
            ViewGroup.LayoutParams params3 = mLists.get(3).getLayoutParams();
            params3.height = highHeight;
            mLists.get(3).setLayoutParams(params3);
            ViewGroup.LayoutParams params10 = mNoEventList.get(0).getLayoutParams();
            params10.height = highHeight;
            mNoEventList.get(0).setLayoutParams(params10);

            ViewGroup.LayoutParams param4 = mListContainer.get(1).getLayoutParams();
            param4.height= normalHeight;
            mListContainer.get(1).setLayoutParams(param4);
            ViewGroup.LayoutParams params5 = mLists.get(1).getLayoutParams();
            params5.height = normalHeight;
            mLists.get(1).setLayoutParams(params5);
            ViewGroup.LayoutParams params6 = mLists.get(4).getLayoutParams();
            params6.height = normalHeight;
            mLists.get(4).setLayoutParams(params6);
            ViewGroup.LayoutParams params11 = mNoEventList.get(1).getLayoutParams();
            params11.height = normalHeight;
            mNoEventList.get(1).setLayoutParams(params11);

            ViewGroup.LayoutParams param7 = mListContainer.get(2).getLayoutParams();
            param7.height = normalHeight;
            mListContainer.get(2).setLayoutParams(param7);
            ViewGroup.LayoutParams params8 = mLists.get(2).getLayoutParams();
            params8.height= normalHeight;
            mLists.get(2).setLayoutParams(params8);
            ViewGroup.LayoutParams params9 = mLists.get(5).getLayoutParams();
            params9.height = normalHeight;
            mLists.get(5).setLayoutParams(params9);
            ViewGroup.LayoutParams params12 = mNoEventList.get(2).getLayoutParams();
            params12.height=normalHeight;
            mNoEventList.get(2).setLayoutParams(params12);
            }
        }
    }
    
    /**
     * True when the middle column has 0, 1 or 2 events. Tasks are not counted.
     */
    private Boolean getLessEventOnToday()
    {
        return mEventList.get(1) != null && mEventList.get(1).size() <3;
    }
    
    /**
     * True when the last column has 3 or more events.
     */
    private Boolean getmoreEventOnTomorrow()
    {
        return mEventList.get(2) != null && mEventList.get(2).size() > 2;
    }
    /**
     * True when the first column has 3 or more events.
     */
    private Boolean getmoreEventOnYesterday()
    {
        return mEventList.get(0) != null && mEventList.get(0).size() > 2;
    }
    
    
    /**
     * Clears in place rather than replacing the lists, because the adapters hold these same list
     * objects.
     */
    private void clearEventLists()
    {
        for(ArrayList<Event> eventList : mEventList)
        {
            eventList.clear();
        }
    }
    private void clearTaskLists()
    {
        for(ArrayList<Task> taskList : mTaskLists)
        {
            taskList.clear();
        }
    }
    
    /**
     * Example: mTime of March 1 at 14:00 gives a first column of the last day of February at
     * 14:00. set(long) stores the normalized millis into the shared instance.
     */
    public void setDayStartTime()
    {
        Time newtime = new Time();
        newtime.set(mTime);
        int day = newtime.monthDay;
        newtime.monthDay = day-1;
        newtime.normalize(true);
        mDayStartTime.set(newtime.normalize(true));
    }
    
    /**
     * Returns the shared instance, not a copy.
     */
    public Time getDayStartTime()
    {
        return mDayStartTime;
    }
    
    /**
     * Recycles the row views the adapters recorded, then each per-column view list. It then drops
     * the button references and empties the data lists.
     */
    private void clearViews()
    {
        if(mAdapterList != null){
            for(int i = 0; i < mAdapterList.size(); i++){
                mAdapterList.get(i).recycle();
            }
        }
        
        clearView(mListContainer);
        clearView(mTitleFrameList);
        clearView(mMoreTextViewList);
        clearView(mMoreDividerList);
        clearView(mListTitleList);
        clearView(mLists);
        clearView(mNoEventList);
        clearView(mNoEventTextViewList);

        mPrevDays = null;
                mNextDays = null;
        mNewEvent = null;
        mRefresh = null;
        mGoToday = null;
        
        clearEventLists();
        clearTaskLists();
    }
    
    /**
     * Every list passed here holds views, so each element is cast to View for
     * Utils.recursiveRecycle.
     */
    private void clearView(ArrayList<?> viewList){
        if(viewList != null){
            for(Object view: viewList){
                Utils.recursiveRecycle((View)view);
            }
        }
    }
    /**
     * One adapter class serves both event and task lists. isTask chooses which array getCount,
     * getItem, getItemId and getView read.
     */
    private class EventAdapter extends BaseAdapter {
        private ArrayList<Event> mEventsArray = new ArrayList<Event>();
        private ArrayList<Task> mTasksArray = new ArrayList<Task>();
        Boolean  isTask = false;
        Context mContext;
        /**
         * Weak references to the child views of each newly inflated row, kept so recycle can reach
         * them.
         */
        private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

        /**
         * Task adapters leave the event array as the null passed here; only setTasksArray fills
         * their task array.
         */
        public EventAdapter(Context context, ArrayList<Event> events) {
            mContext = context;
            mEventsArray = events;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show after
         * notifyDataSetChanged.
         */
        public void setEventsArray(ArrayList<Event> mEventsArray) {
            this.mEventsArray = mEventsArray;
        }

        public void setTasksArray(ArrayList<Task> mTasksArray) {
            this.mTasksArray = mTasksArray;
        }

        /**
         * Event adapters (setTaskList false) count events and task adapters count tasks. A null
         * list counts as 0.
         */
        public int getCount() {
            return ((!isTaskList()) ? getEventCount() : getTaskCount());
        }

        public int getEventCount() {
            return (mEventsArray == null) ? 0 : mEventsArray.size();
        }

        public int getTaskCount() {
            return (mTasksArray == null) ? 0 : mTasksArray.size();
        }

        /**
         * Returns -1 for event adapters and the unchanged position for task adapters.
         */
        private int getTaskPosition(int position) {
            return ((!isTaskList()) ? -1 : position);
        }
        public Object getItem(int position) {
            return ((!isTaskList()) ? mEventsArray.get(position) : mTasksArray.get(position));
        }

        public long getItemId(int position) {
            return ((!isTaskList()) ? mEventsArray.get(position).id : mTasksArray.get(position).id);
        }
        public void setTaskList(boolean taskList){
            isTask = taskList;
        }
        public boolean isTaskList(){
            return isTask;
        }
        /**
         * Passes each weak reference's current referent to Utils.recursiveRecycle.
         */
        public void recycle(){
            for(WeakReference<View> view : mRecycleList){
                Log.d("myTest","[DaysTheme] Adapterrecycle"+view.get());
                Utils.recursiveRecycle(view.get());
            }
        }
        
        /**
         * Reuses convertView only when its tag is a ViewHolder; otherwise it inflates a new
         * days_item row and records its child views for recycling. It then binds either an event
         * or a task to the row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            ViewHolder viewHolder = null;
            LayoutInflater inflater;

            inflater = (LayoutInflater) mContext.getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);

            if (convertView != null && convertView.getTag() != null) {
                Object tag = convertView.getTag();

                if (tag instanceof ViewHolder) {
                    v = convertView;
                    viewHolder= (ViewHolder)tag;
                }
            }

            if (viewHolder== null) {
                viewHolder = new ViewHolder();

                v = inflater.inflate(R.layout.days_item, parent, false);
                viewHolder.accountColor = (ImageView) v.findViewById(R.id.day_item_color);
                viewHolder.titleTextView = (TextView) v.findViewById(R.id.day_item_title);
                viewHolder.timeTextView = (TextView) v.findViewById(R.id.day_item_time);
                viewHolder.checkBox = (CheckBox) v.findViewById(R.id.task_check);
                viewHolder.itemIcon = (ImageView) v.findViewById(R.id.day_item_icon);

                v.setTag(viewHolder);

                // Keep every view so it can be recycled later.
                mRecycleList.add(new WeakReference<View>(viewHolder.accountColor));
                mRecycleList.add(new WeakReference<View>(viewHolder.titleTextView));
                mRecycleList.add(new WeakReference<View>(viewHolder.timeTextView));
                mRecycleList.add(new WeakReference<View>(viewHolder.checkBox));
                mRecycleList.add(new WeakReference<View>(viewHolder.itemIcon));
            }
            
            if (!isTask) {
            Event event = mEventsArray.get(position);
                if (event != null) {
                    viewHolder.accountColor.setBackgroundColor(event.color);
                    viewHolder.titleTextView.setText(event.title);
                    
                    if(EventHandler.isFacebook(event)){
                        viewHolder.itemIcon.setVisibility(View.VISIBLE);
                    }else{
                    viewHolder.itemIcon.setVisibility(View.GONE);
                    }
                    
                    // All-day events show a fixed string; other events show a formatted
                    // start-to-end range.
                    if(event.allDay){
                        String alldayString = mContext.getResources().getString(R.string.all_day_event);
                        viewHolder.timeTextView.setText(alldayString);
                    }else{
                        if(DateFormat.is24HourFormat(mContext))
                        {
                            
                        }
                        long start = event.startMillis;
                        long end = event.endMillis;
                        // Uses the timezone from Utils.getTimeZone. Events that
                        // EventHandler.isFacebook accepts use the event's own timezone instead. An
                        // empty result is passed on as null.
                        String timezone = Utils.getTimeZone(mContext, null);
                        if(EventHandler.isFacebook(event)){
                            timezone =event.timezone;
                        }
                        String displayTimezone= (TextUtils.isEmpty(timezone)? null:timezone);
                        viewHolder.timeTextView.setText(Utils.formatDateTimeString(mActivity,false,start,end,false, displayTimezone));
                    }
                }
                    
                    // Event rows don't show the task checkbox
                    viewHolder.checkBox.setVisibility(View.GONE);
            }else {
                Task current = mTasksArray.get(position);
                if (current != null) {
                    viewHolder.accountColor.setBackgroundColor(current.color);
                    viewHolder.titleTextView.setText(current.subject);
                    viewHolder.timeTextView.setVisibility(View.GONE);
                    viewHolder.itemIcon.setVisibility(View.GONE);

                }
                final Resources res = mContext.getResources();
                final long id = current.id;
                final CheckBox checkBox = viewHolder.checkBox;
                final TextView titleTextView = viewHolder.titleTextView;
                // The old listener must be removed before setChecked. Otherwise restoring a reused
                // row's state would fire an update against the provider.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(current.complete);
                // A completed task gets the checked drawable, a dim colour and strike-through; an
                // open task gets the unchecked drawable, the normal colour, and no strike-through.
                if (current.complete) {
                    checkBox.setButtonDrawable(R.drawable.check_on);
                    titleTextView.setTextColor(res.getColor(R.color.task_dim_color));
                    titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    checkBox.setButtonDrawable(R.drawable.check_off);
                    titleTextView.setTextColor(res.getColor(R.color.day_event_title_color));
                    titleTextView.setPaintFlags(titleTextView.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
                }
                checkBox.setVisibility(View.VISIBLE);
                // The task id is stored as the checkbox id, and the listener reads it back through
                // getId to build the task URI.
                checkBox.setId((int) id);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                        // Writes complete as 1 or 0, and date_completed as the current epoch
                        // millis, for that task.
                        ContentValues values = new ContentValues(1);
                        values.put("complete", (isChecked) ? 1 : 0);
                        values.put("date_completed", new Date().getTime());
                        Uri tasks_uri = ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI, buttonView.getId());
                        mContext.getContentResolver().update(tasks_uri,values, null, null);

                        // Restyles the row at once to match the new check state, as binding does.
                        if (isChecked) {
                            checkBox.setButtonDrawable(R.drawable.check_on);
                            titleTextView.setTextColor(res.getColor(R.color.task_dim_color));
                            titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        } else {
                            checkBox.setButtonDrawable(R.drawable.check_off);
                            titleTextView.setTextColor(res.getColor(R.color.day_event_title_color));
                            titleTextView.setPaintFlags(titleTextView.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    }
                });
            }
            return v;
        }
    }
    
    /**
     * Holds a row's child views as its tag, so getView can reuse them without looking them up
     * again.
     */
    static class ViewHolder {
            ImageView accountColor;
            TextView titleTextView;
            TextView timeTextView;
            CheckBox checkBox;
            ImageView itemIcon;
    }
}
