/*
 * Turns a task cursor into a flat list of display rows (account headers, group headers and task
 * rows), grouped by the task list mode that Utils.getListByTask reports, and binds task views and
 * their completion checkboxes. updateRowInfo clears mRowInfo and hands the cursor to one builder
 * for the current mode; that builder walks the cursor once and inserts a header row before the
 * first task of each group it meets. getdayheader later turns a header row's code back into a
 * label, reading the mode again. The protected binding helpers read mCursor at its current
 * position, so a subclass must move the cursor to a task's row before calling them. Toggling a
 * task's checkbox writes its completion state to the tasks provider, or first asks through a
 * dialog when, outside custom mode, the task has subtasks or a parent in mRowInfo.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * bindView here does nothing, so a concrete subclass supplies the binding and calls the protected
 * helpers below for each task row.
 */
public abstract class TaskBaseListAdapter extends ResourceCursorAdapter {
    /**
     * List mode codes, matched against Utils.getListByTask when rows and header labels are built,
     * and against TaskTheme.getTaskListbyMode when a completion is saved.
     */
    private static final int GROUP_BY_DUEDATE = 0;
    private static final int GROUP_BY_PRIORITY = 1;
    private static final int GROUP_BY_DATE = 2;
    private static final int GROUP_BY_WEEK = 3;
    private static final int GROUP_BY_MONTH = 4;
    private static final int GROUP_BY_CUSTOM = 5;
    
	/**
	 * One entry per visible list row, in display order, built by the updateList...RowInfo methods.
	 */
	public static class RowInfo {
        /**
         * 0 marks a task row, 1 a group header and 2 an account header; updateCheckedIds treats
         * only type 0 rows as tasks.
         */
        final int type;
        /**
         * For header rows this is the code that getdayheader turns into a label; for task rows the
         * builders store the cursor position of the task instead.
         */
        final int headerType;
        /**
         * Label for account headers and custom-mode group headers; custom-mode task rows carry
         * their group's name, priority and date headers carry null, and their task rows carry "".
         */
        String groupName;
        /**
         * Indent level read from the cursor's last column in custom mode and 0 in the other modes;
         * bindDefaultInfoArea turns a depth into a left margin.
         */
        public int depth;
        /**
         * Read from cursor column 30 for task rows and -1 for header rows; hasChildren and
         * hasParent search this field.
         */
        public long parentId;
        public long taskId;
        /**
         * Read from cursor column 43 in custom mode; the six-argument constructor sets it to -1.
         */
        public long previousId;
        /**
         * Same as the seven-argument constructor with previousId set to -1.
         */
        RowInfo(int itemType, int data, String groupname, int dep, long parent, long tid){
        	this(itemType, data, groupname, dep, parent, tid, -1);
        }
        
        RowInfo(int itemType, int data, String groupname, int dep, long parent, long tid, long pvid){
        	type = itemType;
        	headerType = data;
        	groupName = groupname;
        	depth = dep;
        	parentId = parent;
        	taskId = tid;   
        	previousId = pvid;
        }
    }
	  
  	/**
  	 * Content URIs of the calendar provider's task tables; saveCompleteState and saveComplete
  	 * update single tasks through SYNCHED_TASKS_CONTENT_URI with the task id appended.
  	 */
  	public static final Uri TASKSGROUP_CONTENT_URI = Uri.parse("content://com.android.calendar/taskGroup");
  	public static final Uri SYNCHED_TASKS_CONTENT_URI = Uri.parse("content://com.android.calendar/syncTasks");
  	public static final Uri TASKS_REMINDERS_CONTENT_URI = Uri.parse("content://com.android.calendar/TasksReminders");
  	public static final Uri TASKSACCOUNTS_CONTENT_URI = Uri.parse("content://com.android.calendar/TasksAccounts");
  	  
    public Context mcontext = null;
    static int mDueTodayItemNum = 0;
    /**
     * Task id to checked flag; updateCheckedIds drops entries whose tasks no longer appear as task
     * rows.
     */
    private HashMap<Long,Boolean> mCheckedIds = new HashMap<Long,Boolean>();
    /**
     * Rebuilt from scratch by updateRowInfo; getrowinfo hands out this same list, so changes a
     * caller makes to it change the adapter's rows.
     */
    public ArrayList<RowInfo> mRowInfo = new ArrayList<RowInfo>();
    
    /**
     * Holds the last cursor passed to updateRowInfo.
     */
    public Cursor tempcursor = null;

    /**
     * Every other constructor chains to this one, so mcontext always ends up set to the context
     * that getdayheader reads resources from.
     */
    public TaskBaseListAdapter(Context context, int layout, Cursor c, boolean autoRequery)  {
        super(context, layout, c, autoRequery);
        mcontext = context;
    }
    
	public ArrayList<RowInfo> getrowinfo(){
		return mRowInfo;
	}
	
    /**
     * Uses the base task item layout, no cursor and no auto-requery.
     */
    public TaskBaseListAdapter(Context context) {
        this(context, R.layout.task_list_item_base);
    }
    
    public TaskBaseListAdapter(Context context, int layout) {
        this(context, layout, null);
    }
    
    public TaskBaseListAdapter(Context context, int layout, Cursor c) {
        this(context, layout, c, false);
    }
    
    /**
     * Delegates to ResourceCursorAdapter, which moves the cursor to position and calls newView or
     * bindView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    
    /**
     * Inflates the layout given to the constructor.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return super.newView(context, cursor, parent);
    }
    
    public void bindView(View view, Context context, Cursor cursor) {
        
    }

    /**
     * header is read according to the list mode. It is a status code for due date, a priority for
     * priority, a Julian day for date, week and month, and ignored for custom, which shows group.
     * Outside due date, priority and custom, code 1 is the undated group. An unknown mode or code
     * yields "Day header".
     */
    public String getdayheader(int header, String group) {
        String headerText = "Day header";
        // The mode is read on every call, so it has to match the mode mRowInfo was built with for
        // a header code to be read the right way.
        int listByWhichTasks = Utils.getListByTask(mContext);
        
        if (listByWhichTasks == GROUP_BY_DUEDATE) {
            // These status codes match the ones updateListByDueDateRowInfo stores: 1 undated, 2
            // today, 3 within a week, 4 later, 5 overdue.
            switch(header) {
            case 1:
                headerText = mcontext.getResources().getString(R.string.unDated);
                break;
            case 2: 
                headerText = mcontext.getResources().getString(R.string.duetoday);
                break;
            case 3: 
                headerText = mcontext.getResources().getString(R.string.dueWithinOneWeek);
                break;
            case 4: 
                headerText = mcontext.getResources().getString(R.string.dueMoreThanOneWeek);
                break;
            case 5:
                headerText = mcontext.getResources().getString(R.string.overDue);
                break;
            default:
                headerText = "Day header";
            break;
            }
        }  else if(listByWhichTasks == GROUP_BY_PRIORITY){
            // Codes are the priority values updateListByPriorityRowInfo stores as header data: 2
            // high, 1 medium, 0 low.
            switch(header) {
             case 0:
                 headerText = mcontext.getResources().getString(R.string.priorityLow);
                break;
             case 1:
                 headerText = mcontext.getResources().getString(R.string.priorityMedium);
                break;
             case 2: 
                 headerText = mcontext.getResources().getString(R.string.priorityHigh);
                break;
             default:
                headerText = "Day header";
                break;
              }
        } else if (listByWhichTasks == GROUP_BY_CUSTOM){
            headerText = group;
        } else if (header == 1) {
            // Code 1 heads the undated tasks of the date, week and month lists.
            headerText = mcontext.getResources().getString(R.string.unDated);
        } else if (listByWhichTasks == GROUP_BY_DATE) {
            Time tempTime = new Time();
            // Utils.setJulianDay moves tempTime to that Julian day and returns the time in
            // milliseconds that DateFormat.format then renders.
            long millis = Utils.setJulianDay(tempTime, header);
            
            String strDateFormatText = "";
            // The system date format setting picks the pattern: "MM-dd-yyyy" and "yyyy-MM-dd"
            // choose their own resources, and a null or any other setting keeps the default.
            String dateFormat =  android.provider.Settings.System.getString(mContext.getContentResolver(), 
                    android.provider.Settings.System.DATE_FORMAT);
            String EEEEddmmyyy = mContext.getResources().getString(R.string.EEEEddmmyy);
            if (dateFormat != null) {
                if ("MM-dd-yyyy".equals(dateFormat)) {
                    EEEEddmmyyy = mContext.getResources().getString(R.string.EEEEmmddyy);
                } else if ("yyyy-MM-dd".equals(dateFormat)) {
                    EEEEddmmyyy = mContext.getResources().getString(R.string.EEEEyymmdd);
                }
            }
            strDateFormatText = (String) DateFormat.format(EEEEddmmyyy, millis);
            headerText = strDateFormatText;
        } else if (listByWhichTasks == GROUP_BY_WEEK){
            Time tempTime = new Time();
            long millis = Utils.setJulianDay(tempTime, header);
            // The label spans the week's first day through its seventh; a header of 2460000
            // formats days 2460000 to 2460006.
            long milliswed = Utils.setJulianDay(tempTime, header + 6);
            
            String strDateFormatText = "";
            String dateFormat =  android.provider.Settings.System.getString(mContext.getContentResolver(), 
                    android.provider.Settings.System.DATE_FORMAT);
            String Fromddmmyyy = mContext.getResources().getString(R.string.ddmmyy);
            if (dateFormat != null) {
                if ("MM-dd-yyyy".equals(dateFormat)) {
                    Fromddmmyyy = mContext.getResources().getString(R.string.mmddyy);
                } else if ("yyyy-MM-dd".equals(dateFormat)) {
                    Fromddmmyyy = mContext.getResources().getString(R.string.yymmdd);
                }
            }
            String dateFrom = (String) DateFormat.format(Fromddmmyyy, millis);
            String dateWed = (String) DateFormat.format(Fromddmmyyy, milliswed);
            strDateFormatText = dateFrom + " - " + dateWed;
            headerText = strDateFormatText;
            
        } else if (listByWhichTasks == GROUP_BY_MONTH){
            Time tempTime = new Time();
            // The month builder stores the first due day it meets in a month rather than day 1,
            // which is fine here because the pattern shows only month and year.
            long millis = Utils.setJulianDay(tempTime, header);
                
            String strDateFormatText = "";
            String dateFormat =  android.provider.Settings.System.getString(mContext.getContentResolver(), 
                    android.provider.Settings.System.DATE_FORMAT);
            String mmmyyy = mContext.getResources().getString(R.string.mmmyyyy);
            if (dateFormat != null) {
                if ("MM-dd-yyyy".equals(dateFormat)) {
                    // Month-first order uses the same pattern resource as the default.
                    mmmyyy = mContext.getResources().getString(R.string.mmmyyyy);
                } else if ("yyyy-MM-dd".equals(dateFormat)) {
                    mmmyyy = mContext.getResources().getString(R.string.yyyymmm);
                }
            }
            strDateFormatText = (String) DateFormat.format(mmmyyy, millis);
            headerText = strDateFormatText;
        }

        return headerText;
    }
    
    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }
    
    /**
     * Keeps only the checked flags whose task ids still appear as task rows after the rows were
     * rebuilt.
     */
    public void updateCheckedIds(){
    	// The old contents are copied first because the map is cleared before the lookups that
    	// need them.
    	HashMap<Long,Boolean> beforeCheckedIds= (HashMap<Long,Boolean>) mCheckedIds.clone();
          mCheckedIds.clear();
      	  Boolean isChecked = false;
          // Loops to getCount() but indexes mRowInfo, so getCount() must not exceed
          // mRowInfo.size(), or get(i) throws.
          for(int i=0 ; i < getCount() ; i++){
             if(mRowInfo.get(i).type== 0){
            	long taskID = mRowInfo.get(i).taskId ;
            	// A task id missing from the old map yields null, which the next line treats as
            	// unchecked.
            	isChecked = beforeCheckedIds.get(taskID);
            	if(isChecked!=null && isChecked)
            		mCheckedIds.put(mRowInfo.get(i).taskId,true);
            }
         }
    }
    
    /**
     * Linear scan that returns true as soon as any row names id as its parent.
     */
    public boolean hasChildren(long id){
    	boolean haschildren= false;
        if(mRowInfo !=null){
	        for(int i=0 ; i < mRowInfo.size() ; i++){
	        	if (mRowInfo.get(i).parentId == id) return true;
	        }	   
        }
        return haschildren;
    }
    
  /**
   * True when the task's own row has a parent id other than 0; a task id not in mRowInfo gives
   * false.
   */
  public boolean hasParent(long id) {
    	boolean hasparent= false;
    	 if(mRowInfo !=null){
 	        for(int i=0 ; i < mRowInfo.size() ; i++){
 	        	if (mRowInfo.get(i).taskId== id && mRowInfo.get(i).parentId != 0) return true;
 	        }	
         }
    	 return hasparent;
    }
    
    
    /**
     * Must be called with the cursor before its first row, because each builder reads with
     * moveToNext from the current position; afterwards the cursor sits past its last row.
     */
    public void updateRowInfo(Cursor cursor) {         
        tempcursor = cursor;
        // Cleared first because every builder only appends; a mode matching none of the branches
        // leaves the list empty.
        mRowInfo.clear();
        int listByWhichTasks = Utils.getListByTask(mContext);
        if (listByWhichTasks == GROUP_BY_DUEDATE) {
             updateListByDueDateRowInfo(cursor);
        } else if (listByWhichTasks == GROUP_BY_PRIORITY) {
             updateListByPriorityRowInfo(cursor);
        } else if (listByWhichTasks == GROUP_BY_DATE){
            updateListByDateRowInfo(cursor);
        } else if (listByWhichTasks == GROUP_BY_CUSTOM){
            updateListByGroupRowInfo(cursor);
        } else if (listByWhichTasks == GROUP_BY_WEEK){
            updateListByWeekRowInfo(cursor); 
        } else if (listByWhichTasks == GROUP_BY_MONTH){
            updateListByMonthRowInfo(cursor); 
        }
        
        if(mRowInfo !=null){
            for(int i=0 ; i < mRowInfo.size() ; i++){
            }	
        }
    }

        
    /**
     * Builds custom-mode rows: an account header when the account changes, a group header when the
     * group changes (for non-Exchange accounts), then the task row carrying its depth, parent and
     * previous ids.
     */
    public void updateListByGroupRowInfo(Cursor cursor) {
        int currentAccountID = -1;
        String currentGroupID = "";
        String groupName ="";
        int currentholderid = 0;
        long parentid = -1;
        long previousID = -1;
      	long taskID ;
      
        // A null or empty cursor adds no rows.
        if (cursor != null && cursor.getCount() > 0) {
            // When no accounts are cached, a single local entry (key 0, not Exchange) stands in.
            ArrayList<TaskAccount> cachedAccounts = TaskBaseListView.getAccount();
            
            if (cachedAccounts == null) { // for local account
                cachedAccounts = new ArrayList<TaskAccount>();
                TaskAccount localAccount = new TaskAccount();
                localAccount.id = 1;
                localAccount.key = 0;
                localAccount.type = "local";
                cachedAccounts.add(localAccount);
            }
            
                // Column 0 is read as the task id, 42 as the group id, 30 as the parent id, 43 as
                // the previous id and 37 as the account id.
                while (cursor.moveToNext()) {
                    taskID = cursor.getLong(0);
                    String groupId = cursor.getString(42);
                    parentid = cursor.getInt(30);
                    previousID = cursor.getInt(43);
                    
                    int accountId = cursor.getInt(37);  
                    // A header appears whenever the account id differs from the previous row's, so
                    // each account gets one header only when the cursor keeps its tasks together.
                    if (accountId != currentAccountID) {
                        String accountName = cursor.getString(38);
                        // The stored name "My task" is shown as the localized string.
                        if (accountName != null && accountName.equals("My task"))
                        {
                            accountName = mContext.getResources().getString(R.string.my_task);
                        }
                        mRowInfo.add(new RowInfo(2, 0, accountName, 0, -1, -1)); //always add one row to display header info to groupping all this group event under that account.
                        currentholderid++;
                        currentAccountID = accountId;
                    }
                    
                    // Depth is taken from the cursor's last column, whatever its position.
                    int depth = cursor.getInt(cursor.getColumnCount() -1);
                    
                    // Exchange tasks get no group header and keep whatever groupName was last set,
                    // which starts as "".
                    if(!isEasAccount(cachedAccounts, accountId)){
	                    // Compared case-insensitively with the last group seen; groupId is
	                    // dereferenced here, so column 42 must not be null for these rows.
	                    if (groupId.compareToIgnoreCase(currentGroupID) != 0) {
	                        int groupnameid = cursor.getColumnIndex("groupName");
	                        groupName = cursor.getString(groupnameid);
	                        // The group named "Default" is shown under the localized default
	                        // calendar name.
	                        if (groupName!= null && groupName.equals("Default")){
	                            groupName = mContext.getResources().getString(R.string.calendar_default_name);
	                        }
	                        currentGroupID = groupId;
	                        mRowInfo.add(new RowInfo(1, 0, groupName, 0, -1, -1)); //always add one row to display header info to groupping this group event.
	                        currentholderid++;
	                    }
                    }

                    mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID, previousID));
                    currentholderid++;
                }
                
            }
    }
    
    /**
     * Builds priority-mode rows: one header per priority the first time it appears, followed by
     * that task row.
     */
    public void updateListByPriorityRowInfo(Cursor cursor) {
        int currentPriority = 0;
        int highCount = 0;
        int mediumCount = 0;
        int lowCount = 0;
        
        int depth = 0;
        long parentid = -1;
        String groupName = "";
        long taskID ; 
        
        if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Column 11 is read as priority; tasks with any value other than 0, 1 or 2 get
                    // no row at all.
                    currentPriority = cursor.getInt(11);
                    parentid = cursor.getInt(30);
                    taskID = cursor.getLong(0);
                                        
                    if (currentPriority == 2) {
                        // A header is added only before the first task of a priority, so tasks
                        // stay under the right header only when the cursor groups them by
                        // priority.
                        if (highCount==0) {
                            mRowInfo.add(new RowInfo(1, 2, null, 0, -1, -1)); 
                        }
                        mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
                        highCount ++;
                    } else if (currentPriority == 1){
                        if (mediumCount==0) {
                            mRowInfo.add(new RowInfo(1, 1, null, 0, -1, -1));
                        }
                        mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
                        mediumCount ++;
                    } else if (currentPriority == 0) {
                        if (lowCount==0) {
                            mRowInfo.add(new RowInfo(1, 0, null, 0, -1, -1));
                        }
                        mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
                        lowCount ++;
                    }
                }
            }
    }
    
    /**
     * Builds date-mode rows: undated tasks under one header with code 1, and dated tasks under a
     * header for each distinct due day.
     */
    public void updateListByDateRowInfo(Cursor cursor) {
        int noDueDate = 0;
        int prevJulianDay = 0;
    	  
          int depth = 0;
          long parentid = 0;
          long taskID = 0;
          String groupName = "";
        if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                	// Column 10 is read as the due time in milliseconds; undated rows stay where
                	// the cursor put them, since this mode does not move them.
                	if (cursor.isNull(10)) { // no duedate
                	           parentid = cursor.getInt(30);
                	           taskID = cursor.getLong(0);
                	           if (noDueDate==0){
                		           mRowInfo.add(new RowInfo(1, 1, null, 0, -1, -1));
                		           noDueDate ++;
                	           }
                	          
                	           mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
                	           noDueDate ++;
                	} else {
                		Time tempTime = new Time();
	                    long currentTime = System.currentTimeMillis();
	                    tempTime.set(currentTime);
                		
                	   long dueDate = cursor.getLong(10);
                	   parentid = cursor.getInt(30);
    		           taskID = cursor.getLong(0);
     	   
                       tempTime.set(dueDate);
                       // The due day is the local Julian day, using the UTC offset in effect at
                       // the due time.
                       int dueJulianDay = Utils.getJulianDay(dueDate, tempTime.gmtoff);
                       // A new header is added whenever the due day differs from the previous
                       // dated task's day; prevJulianDay starts at 0.
                       if (dueJulianDay != prevJulianDay) {
                    	   mRowInfo.add(new RowInfo(1, dueJulianDay, null, 0, -1, -1)); 
                    	   prevJulianDay = dueJulianDay;
                       }
                       mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
                	}
                   
                }
             
            }
    }

    /**
     * Builds due-date-mode rows in buckets for undated, overdue, today, within a week and later,
     * each bucket headed by its status code, then moves the undated and overdue rows to the end.
     */
    public void updateListByDueDateRowInfo(Cursor cursor) {
    int overDue = 0;
    int dueDateToday = 0;
    int dueDateInOneWeek = 0;
    int dueDateMoreThanOneWeek = 0;
    int noDueDate = 0;
    long parentid = 0;
    int depth = 0;
    long taskID = 0;
    String groupName = "";
    // Reset on each build, so a build with no task due today leaves it at 0.
    mDueTodayItemNum = 0;
        if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    parentid = cursor.getInt(30);
    	            taskID = cursor.getLong(0);
                	
                	if (cursor.isNull(10)) {
                	           // For the undated and overdue buckets the counter is bumped for the
                	           // header as well, so it ends up equal to the bucket's row count,
                	           // which the rotation below relies on.
                	           if (noDueDate==0){
                		           mRowInfo.add(new RowInfo(1, 1, null, 0, -1, -1)); // no duedate
                		           noDueDate ++;
                	           }
                	          
                	           mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
                	           noDueDate ++;
                	}else {
	                    Time tempTime = new Time();
	                    long currentTime = System.currentTimeMillis();
	                    tempTime.set(currentTime);
	                    // Today's Julian day is recomputed for every row.
	                    int julianDay = Utils.getJulianDay(currentTime, tempTime.gmtoff);
	                    long duedate = cursor.getLong(10);
	                    
	    	            tempTime.set(duedate);
	                    int dueDay = Utils.getJulianDay(duedate, tempTime.gmtoff);
	                    
	                    // With today at day J, a task due J-1 is overdue, J is today and J+1
	                    // through J+7 are within a week.
	                    if(dueDay < julianDay) // overdue
	                    { 
	                    	if (overDue==0){
	                    		overDue ++;
	                    		mRowInfo.add(new RowInfo(1, 5, null, 0, -1, -1));
	                    	}
	                    	mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
	                    	overDue ++;
	                    } else if(dueDay == julianDay) //today
	                    {
	                    	if(dueDateToday==0){
	                    		mRowInfo.add(new RowInfo(1, 2, null, 0, -1, -1));
	                    	}
	                    	mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
	                    	
	                        dueDateToday ++;
	                        // This is a static field, shared by every adapter. It holds the count
	                        // of tasks due today from the last due-date build, which starts it at 0.
	                        mDueTodayItemNum = dueDateToday;
	                    } else if (dueDay <= (julianDay + 7)) {//This week
	                    	if(dueDateInOneWeek==0){
	                    		mRowInfo.add(new RowInfo(1, 3, null, 0, -1, -1));
	                    	}
	                    	mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
	                         dueDateInOneWeek ++;
	                    } else if (dueDay >= (julianDay + 7)){//After a week
	                    	if(dueDateMoreThanOneWeek==0){
	                    		mRowInfo.add(new RowInfo(1, 4, null, 0, -1, -1));
	                    	}
	                    	mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
	                         dueDateMoreThanOneWeek ++;
	                    } 

                   } 
                }
            }
        // Moves the first noDueDate plus overDue rows from the front to the end, keeping their
        // order; with 2 undated and 1 overdue task that is 3 + 2 = 5 rows, headers included.
        noDueDate+=overDue;
        if (noDueDate>0){
        	for(int i=0 ;i < noDueDate;i++ ){
        		// Appending the head and then removing it rotates the list by one row per pass.
        		mRowInfo.add(mRowInfo.size(),mRowInfo.get(0));
        		mRowInfo.remove(0);
            }	
        }
    }
    
    /**
     * Builds week-mode rows: undated tasks under code 1, and dated tasks under a header that holds
     * the Julian day of the first day of their week.
     */
    public void updateListByWeekRowInfo(Cursor cursor) {
        int noDueDate = 0;
        int depth = 0;
        long parentid = 0;
        long taskID = 0;
        String groupName = "";
        int recurstartJulianDay = 0;
        int r = 0;
        if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                    	// Undated rows stay where the cursor put them, since this mode does not
                    	// move them.
                    	if (cursor.isNull(10)) { // for nodate
	             	           parentid = cursor.getInt(30);
	             	           taskID = cursor.getLong(0);
                        
	             	           if (noDueDate==0){
	                		           mRowInfo.add(new RowInfo(1, 1, null, 0, -1, -1)); // no duedate
	                		           noDueDate ++;
	                	           }
	             	          
	                	           mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
	                	           noDueDate ++;
	                   }else {
		                  Time tempTime = new Time();
		                  long currentTime = System.currentTimeMillis();
		                  tempTime.set(currentTime);
	
	                      long dueDate = cursor.getLong(10);
	                      tempTime.set(dueDate);
	                      int dueDay = Utils.getJulianDay(dueDate, tempTime.gmtoff);
	      	            
	                      // A dated row whose id column is null gets no row at all.
	                      if (!cursor.isNull(0)){ 
	                    	parentid = cursor.getInt(30);
	      		            taskID = cursor.getLong(0);
	                    	  
	                          Time startTime = new Time();
	                          startTime.set(tempTime);
	                          // Steps back to the configured first day of the week: for a
	                          // Wednesday (3) with weeks starting Sunday (0), diff is 3; for a
	                          // Sunday with weeks starting Monday (1), diff is -1 + 7 = 6.
	                          int startOfWeek = Utils.getFirstDayOfWeek(mContext) - 1;
	                          int startDay = startTime.weekDay;
	                          int diff = startDay - startOfWeek;
	                          if (diff != 0) {
	                              if (diff < 0) {
	                                  diff += 7;
	                              }
	                              startTime.monthDay -= diff;
	                          }
	                          // normalize(true) folds a month day that went below 1 into the
	                          // previous month and returns the adjusted time in milliseconds.
	                          long startMilliOfWeek = startTime.normalize(true);
	                          int startJulianDay = Utils.getJulianDay(startMilliOfWeek, startTime.gmtoff);
	
		                      if (dueDay <= startJulianDay + 6) {
	                           	 // A header is added whenever the week start differs from the
	                           	 // previous dated row's week, which also resets r.
	                           	 if (startJulianDay != recurstartJulianDay) {
	                           		recurstartJulianDay = startJulianDay;
		                          	r = 0;
		                          }
		                          if (r==0){
		                          	  mRowInfo.add(new RowInfo(1, startJulianDay, null, 0, -1, -1));
		                          	  r++;
		                          }
		                          mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
		                      }
	                      }
	                      
                    }
                   
                    }
            }
    }
    
    /**
     * Builds month-mode rows: undated tasks under code 1, dated tasks under a header per month,
     * then moves the undated rows to the end.
     */
    public void updateListByMonthRowInfo(Cursor cursor) {
        int noDueDate = 0;
        int depth = 0;
        long parentid = 0;
        long taskID = 0;
        String groupName = "";
        int recurstartJulianDay = 0;
        int r = 0;
        if (cursor != null && cursor.getCount() > 0) {
	                while (cursor.moveToNext()) {
                    	if (cursor.isNull(10)) { // for nodate
	                       parentid = cursor.getInt(30);
	                       taskID = cursor.getLong(0);
	                       if (noDueDate==0){
	            		           mRowInfo.add(new RowInfo(1, 1, null, 0, -1, -1)); // no duedate
	            		           noDueDate ++;
	            	           }
	             	          
	            	           mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
	            	           noDueDate ++;
                    	}else {
		                  Time tempTime = new Time();
		                  long currentTime = System.currentTimeMillis();
		                  tempTime.set(currentTime);
	
	                      long dueDate = cursor.getLong(10);
	                      tempTime.set(dueDate);
	                      int dueDay = Utils.getJulianDay(dueDate, tempTime.gmtoff);
	              	            
	                      if (!cursor.isNull(0)){ 
	                          Time startTime = new Time();
	                          startTime.set(tempTime);
	                                
	                          // Moves to day 1 of the due month so that month's first Julian day
	                          // can be compared from row to row.
	                          startTime.monthDay = 1;
	                          long smillis = startTime.normalize(true);
	                          int firstJulianDay = Utils.getJulianDay(smillis, startTime.gmtoff);
	                          // Number of days in that month, for example 30 for April.
	                          int monthday = startTime.getActualMaximum(Time.MONTH_DAY);
	                          parentid = cursor.getInt(30);
	                          taskID = cursor.getLong(0);
	      	   
		                      if (dueDay <= firstJulianDay + monthday) {
	                           	 // A new header is added whenever the month's first day differs
	                           	 // from the previous dated row's.
	                           	 if (firstJulianDay != recurstartJulianDay) {
	                           		 recurstartJulianDay = firstJulianDay;
		                          	r = 0;
		                          }
		                          if (r==0){
		                          	  // Stores the first due day seen in this month as the header
		                          	  // code; getdayheader shows only its month and year.
		                          	  mRowInfo.add(new RowInfo(1, dueDay, null, 0, -1, -1));
		                          	  r++;
		                          }
		                          mRowInfo.add(new RowInfo(0, cursor.getPosition(), groupName, depth, parentid, taskID));
		                      }
	                      }
                      }
	                }
                    
                // Moves the first noDueDate rows, the undated header plus its tasks, to the end in
                // order; with 3 undated tasks that is 4 rows.
                if (noDueDate>0){
                	for(int i=0 ;i < noDueDate;i++ ){
                		mRowInfo.add(mRowInfo.size(),mRowInfo.get(0));
                		mRowInfo.remove(0);
                    }	
                }
              }
        
    }
    
    /**
     * Sets the account color, indents the item body by depth and fills in the subject, all from
     * the current cursor row.
     */
    protected void bindDefaultInfoArea(TaskListItemCache cache, int depth) {
        bindAccountColorBar(cache);
        LinearLayout layoutview = cache.body;
        LinearLayout.LayoutParams layoutparm = (LinearLayout.LayoutParams) layoutview.getLayoutParams();
        // The left margin is 42 per depth level plus 6, so depth 2 gives 90; the body's layout
        // params must be LinearLayout.LayoutParams for the cast.
        layoutparm.leftMargin = (depth * 42) + 6;
        layoutview.setLayoutParams(layoutparm);
        bindSubject(cache);
    }
    
    /**
     * Column 13 equal to 1 marks the task complete, which dims and strikes through the title and
     * sets the checkbox.
     */
    protected void setCheckBoxArea(TaskListItemCache cache) {
        setCompleteTaskTitle(cache, mCursor.getInt(13) == 1);
        setCheckBox(cache);
    }

    private void bindAccountColorBar(TaskListItemCache cache) {
        // The bar color is looked up from the account id in column 37.
        cache.accountColorBar.setBackgroundColor(TaskAccount.getTaskColor(mContext,mCursor.getInt(37)));
    }
    
    private void bindSubject(TaskListItemCache cache) {
        // Column 31 is read as the subject; a null or blank subject shows the localized no-title
        // label.
        String subject = mCursor.getString(31);
        if (subject == null || subject.trim().equals("")) {
            subject = mContext.getResources().getString(R.string.no_title_label);
        }
        cache.subject.setText(subject);
    }
    
    /**
     * Importance 0 shows the low icon, 1 hides the icon, 2 shows the high icon; any other value
     * leaves the view as it was.
     */
    protected void bindPriority(TaskListItemCache cache) {
        int colIndex = mCursor.getColumnIndex("importance");
        switch(mCursor.getInt(colIndex)) {
           case 0:
               cache.priority.setVisibility(View.VISIBLE);
             cache.priority.setBackgroundResource(R.drawable.list_icon_priority_low);
             break;
          case 1:
              // INVISIBLE rather than GONE keeps the icon's space, so subjects stay aligned.
              cache.priority.setVisibility(View.INVISIBLE);
             break;
          case 2: 
              cache.priority.setVisibility(View.VISIBLE);
             cache.priority.setBackgroundResource(R.drawable.list_icon_priority);
             break;
         }
    }
    
    /**
     * A complete task gets the dim color and strikethrough; an incomplete one gets the normal
     * color state list with the strikethrough flag cleared.
     */
    private void setCompleteTaskTitle(TaskListItemCache cache, boolean complete) {
        Resources res = mContext.getResources();

        if (complete) {
            cache.subject.setTextColor(res.getColor(R.color.task_dim_color));
            cache.subject.setPaintFlags(cache.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            cache.subject.setTextColor(res.getColorStateList(R.drawable.list_text_first));
            cache.subject.setPaintFlags(cache.subject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    
    protected void setCheckBox(TaskListItemCache cache) {
         long taskID = mCursor.getLong(0);
         boolean complete = mCursor.getLong(13) == 1L;
         setCompleteCheckBox(cache, complete, taskID);
    }
    
    /**
     * Changes only the checkbox drawable and the strikethrough, not the title color, so it can run
     * straight from a tap before anything is saved.
     */
    protected void updatePreUIUpdate(TaskListItemCache cache, boolean checked) 
    {
        if (checked) {
            cache.checkBox.setButtonDrawable(R.drawable.check_on);
            cache.subject.setPaintFlags(cache.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            cache.checkBox.setButtonDrawable(R.drawable.check_off);
            cache.subject.setPaintFlags(cache.subject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
    
    /**
     * Sets the checkbox from the cursor without saving anything, then attaches the listener that
     * saves user taps.
     */
    private void setCompleteCheckBox(final TaskListItemCache cache, boolean checked, final long taskID) {
        // The listener is removed first so that setChecked on a reused view does not save a
        // completion for the task that view showed before.
        cache.checkBox.setOnCheckedChangeListener(null);
        cache.checkBox.setChecked(checked);
        // The task id travels in the view id, so only ids within int range come back unchanged
        // through getId.
        cache.checkBox.setId((int) taskID);

        updatePreUIUpdate(cache, checked); 
        
        cache.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
 
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                // The look changes at once; the write, or the dialog that asks first, happens in
                // saveCompleteState.
                updatePreUIUpdate(cache, isChecked); 
                buttonView.playSoundEffect(SoundEffectConstants.CLICK);
                saveCompleteState(isChecked, buttonView.getId());
            }
        });
    }

    /**
     * Outside custom mode, checking a task with subtasks, or unchecking one with subtasks or a
     * parent, shows the dialog and writes nothing; every other case writes at once.
     */
    private void saveCompleteState(boolean checked, long taskID) {
    	
    	 // The mode here comes from TaskTheme.getTaskListbyMode, not from the Utils call used to
    	 // build the rows.
    	 if(TaskTheme.getTaskListbyMode()!= GROUP_BY_CUSTOM){
    		 if (checked) {
              if(hasChildren(taskID)){
                      displayIndentDialog(taskID, checked);
                      return;
               }
    		}else if(!checked){
    	        if(hasChildren(taskID) || hasParent(taskID)){
    	                displayIndentDialog(taskID, checked);
        	           return;
                }
    	    }
    	 
    	 }
        ContentValues values = new ContentValues(1);
        values.put("complete", checked ? 1 : 0);
        // The completion time is set to now whether the task is being marked done or not done.
        values.put("date_completed", (new Date()).getTime());
        // The task id is appended as the last path segment of the syncTasks URI, so the update
        // touches that one task.
        Uri uri = ContentUris.withAppendedId(SYNCHED_TASKS_CONTENT_URI, taskID);
        mContext.getContentResolver().update(uri, values, null, null); 
    }
    
    /**
     * Asks the user to confirm a completion change that involves subtasks; only the positive
     * button writes it.
     */
    public void displayIndentDialog(long taskId, boolean complete) {
          AlertDialog.Builder builder;
          // The dialog is built on mContext, so the adapter's context must be one that can show a
          // dialog, such as an Activity.
          builder = new AlertDialog.Builder(mContext);
          builder.setTitle(R.string.indenttasks);
          // Final copies so the button listeners can use them.
          final boolean check = complete ;
          final long taskid = taskId;
          String temp = null;
          if(check){
              temp = mContext.getResources().getString(R.string.indentchilds_done);
          }else 
              temp = mContext.getResources().getString(R.string.indentchilds_undone);
          builder.setIcon(android.R.drawable.ic_dialog_alert);
          builder.setMessage(temp)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                          // Writes directly through saveComplete, without checking for subtasks
                          // again.
                          saveComplete(check, taskid);
                          
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         // Cancelling writes nothing.
                         dialog.cancel();
                    }
                });
           builder.show();
        
    }
    
    /**
     * Sets the complete flag and the completion time of one task through the syncTasks URI with
     * its id appended.
     */
    private void saveComplete(boolean checked, long taskID) {
        ContentValues values = new ContentValues(1);
        values.put("complete", checked ? 1 : 0);
        values.put("date_completed", (new Date()).getTime());
        Uri uri = ContentUris.withAppendedId(SYNCHED_TASKS_CONTENT_URI, taskID);
        mContext.getContentResolver().update(uri, values, null, null);
    }
    
    /**
     * accountID is a task's account key. An account not in the list counts as not Exchange.
     */
    public  boolean isEasAccount(ArrayList<TaskAccount> cachedAccounts, int accountID){
		boolean isExchangeAccount = false;
		for (TaskAccount account : cachedAccounts) {
	        // Every entry is visited and a later entry with the same key overrides an earlier one,
	        // so the last match decides.
	        if (account.key == accountID) isExchangeAccount = "com.android.exchange".equals(account.type);
	   	}
		return isExchangeAccount;
        }
    
    /**
     * View holder for one task item; the bind helpers above read its subject, checkBox, body,
     * accountColorBar and priority views.
     */
    static final class TaskListItemCache {
        public View accountColorBar = null;
        public TextView subject = null;
        public CheckBox checkBox = null;
        public LinearLayout body = null;
        public LinearLayout list = null;
        public ImageView priority = null ;
    }
}
