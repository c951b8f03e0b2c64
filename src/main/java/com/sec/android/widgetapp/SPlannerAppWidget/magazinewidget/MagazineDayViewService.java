/*
 * Feeds the magazine widget's day list: the selected day's calendar events are shown first, then
 * that day's tasks. The service gives each widget a CalendarFactory, whose onCreate starts a
 * CursorLoader over that day's Instances window. Each load it delivers tells the widget manager
 * that the list changed, which leads the host to call onDataSetChanged. That call reloads events
 * in the background through EventLoader and tasks through an AsyncQueryHandler, and both paths end
 * in setTaskData, which keeps only the fetched tasks due on the selected day. getViewAt then
 * builds rows from the event and task lists, and the selected day, month and year come from
 * per-widget shared preference keys and the provider's mMonth.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MagazineDayViewService extends RemoteViewsService {
	private static final String TAG = "MagazineDayViewService";
	private static final int TASK_QUERY_TOKEN = 0;
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each call builds a new factory on the application context, and the factory takes the
		// widget id from this intent's extras.
		return (new CalendarFactory(getApplicationContext(), intent));
	}

	/**
	 * Static, so every factory shares it; each constructor replaces it, and any factory's
	 * onDestroy clears it.
	 */
	private static EventLoader mEventLoader;

	// mAppWidgetId is initialized in the constructor
	public static class CalendarFactory extends
			BroadcastReceiver implements RemoteViewsFactory,
			Loader.OnLoadCompleteListener<Cursor> {

		/**
		 * Importance values handled by bindPriority; any other value makes it return null.
		 */
		private static final int PRIORITY_LEVEL_HIGH = 2;
		private static final int PRIORITY_LEVEL_NORMAL = 1;
		private static final int PRIORITY_LEVEL_LOW = 0;
		/**
		 * Base paint flags for row titles; each row adds or removes strike-through on top of this
		 * value.
		 */
		private static final int DEFAULT_PAINT_FLAG = 1281;
		private static final String ACTION_SEC_TASK_ITEM_CHECK = "ItemChecked";
		/**
		 * Minimum gap in milliseconds between loader deliveries, passed to setUpdateThrottle.
		 */
		public final long WIDGET_UPDATE_THROTTLE = 500;
		private CursorLoader mLoader;
		/**
		 * Static, so it is shared across factories; onDestroy closes it when it is set.
		 */
		private static Cursor mCursor;
		private final Handler mHandler = new Handler();

		/**
		 * Static and overwritten by each constructor and by onReceive, so every factory uses the
		 * most recently supplied context.
		 */
		private static Context mContext;
		/**
		 * Events for the selected day, replaced as a whole by setCurrentDayEvents.
		 */
		private ArrayList<Event> mEventsArray = new ArrayList<Event>();
		/**
		 * Tasks already filtered to the selected day; setTaskData replaces it with a new list.
		 */
		private ArrayList<Task> mTasksArray = new ArrayList<Task>();
		/**
		 * Every task from the last query, before day filtering; setTasks refills it.
		 */
		private final ArrayList<Task> mTempTasksArray = new ArrayList<Task>();
		int mTitleColor;
		int mTaskDimColor;
		/**
		 * Selected day, rebuilt from preferences by setSelectedTime; its gmtoff is used for every
		 * Julian day conversion.
		 */
		private Time mTime;
		private Resources mResources;
		private int mAppWidgetId;
		/**
		 * With a null projection and a null sort order, the loader asks for all columns in the
		 * provider's default order.
		 */
		private static final String[] EVENT_PROJECTION = null;
		private static final String EVENT_SORT_ORDER = null;

		private TaskQueryHandler mTaskHandler;
		private boolean day_selected;
		private SharedPreferences pref;
		/**
		 * Number of loads allowed before the loader is cancelled.
		 */
		private static volatile Integer mLock = 4;
		/**
		 * mLastLock holds the last lock state, when it is smaller than the
		 * actual lock then the loading task is forced again.
		 */
		private int mLastLock;

		/**
		 * Leaves mTime, pref, the handlers and the widget id unset, so methods that read pref or
		 * mTime depend on the two-argument constructor.
		 */
		public CalendarFactory() {
		}

		protected CalendarFactory(Context context, Intent intent) {
			
			mContext = context;
			mTime = new Time(Utils.getTimeZone(context, null));
			mResources = context.getResources();
			ContentResolver resolver = context.getContentResolver();
			// Uses the same preference file name as the provider, which writes the per-widget
			// selection keys read here.
			pref = CalendarUtils.getSharedPreferences(context, MagazineAppWidgetProvider.prefsName);
			mTaskHandler = new TaskQueryHandler(resolver);
			mEventLoader = new EventLoader(mContext);
			// When the extra is missing, the id is INVALID_APPWIDGET_ID.
			mAppWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			mTitleColor = mResources.getColor(android.R.color.white);
		    mTaskDimColor = mResources.getColor(R.color.mg_task_dim_color);
		}

		/**
		 * Init the loader
		 */
		public void initLoader() {
			/*
			 * Construct all uris
			 */
			Uri uri = createLoaderUri();
			// Resetting the delivery count under the lock lets getLoadingView force loads again,
			// up to the mLock limit.
			synchronized (mLock) {
				mLastLock = 0;
			}
			String eventSelection = null;
			// No selection or arguments are given: the time window in the URI alone limits the
			// instances.
			mLoader = new CursorLoader(mContext, uri, EVENT_PROJECTION,
					eventSelection, null, EVENT_SORT_ORDER);
			/*
			 * Set throttle
			 */
			mLoader.setUpdateThrottle(WIDGET_UPDATE_THROTTLE);
			if (mLoader != null) {
				// The widget id is the listener id, so load callbacks are tied to this widget.
				mLoader.registerListener(mAppWidgetId, this);
				mLoader.startLoading();
			}
		}

		/**
		 * Builds an Instances URI from midnight to one millisecond before the next midnight.
		 * Example: a start of 1000000 gives the path 1000000/87399999, since one day is 86400000
		 * ms.
		 */
		private Uri createLoaderUri() {
			long startMillis = System.currentTimeMillis();
			Time time = new Time(Utils.getTimeZone(mContext, null));
			time.setToNow();
			String key = String.format("day_selected%d", mAppWidgetId);
			// The day of month comes from the SelectedDay preference only when this widget's
			// day_selected flag is set; otherwise today's day of month is kept.
			day_selected = pref.getBoolean(key, false);
			if(day_selected && getSelectedDay() != null){
				time.monthDay = Integer.parseInt(getSelectedDay());
			}		
			// Month and year always come from the provider's shared mMonth calendar, whatever the
			// flag says.
			time.month = MagazineAppWidgetProvider.mMonth.get(Calendar.MONTH);
			time.year = MagazineAppWidgetProvider.mMonth.get(Calendar.YEAR);
			time.hour = 0;
			time.minute = 0;
			time.second = 0;
			startMillis = time.toMillis(true);
			long endMillis = startMillis + DateUtils.DAY_IN_MILLIS - 1;
			return Uri.withAppendedPath(Instances.CONTENT_URI,
					Long.toString(startMillis) + "/"
							+ Long.toString(endMillis));
		}

		/**
		 * Reads the SelectedDay preference only when this factory's id is among the provider's
		 * installed positive widget ids. It returns null otherwise, or when the key is unset.
		 */
		private String getSelectedDay() {
			String selectedDay= null;
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
			int[] appWidgetIds = widgetManager.getAppWidgetIds(MagazineAppWidgetProvider.getComponentName(mContext));
			for (int appWidgetId: appWidgetIds) {
				if(appWidgetId > 0) {

					if ( appWidgetId == this.mAppWidgetId ) {					
						/* SELECTED DAY */
						String selectedDayKey = String.format("SelectedDay%d", appWidgetId);
						selectedDay = pref.getString(selectedDayKey, null);
					}
				}
			}
			return selectedDay;
		}

		@Override
		public void onCreate() {
			// Starts the loader whose deliveries drive the widget's data refreshes.
			initLoader();
		}

		@Override
		public void onDataSetChanged() {
			reloadCurrentDayEvents();
			// reloadTasks reads mTime, which reloadCurrentDayEvents has just set from preferences,
			// so the order of these two calls matters. Both reloads finish asynchronously, and
			// each ends in setTaskData.
			reloadTasks();
		}

		@Override
		public void onDestroy() {
			if (mCursor != null) {
				mCursor.close();
			}
			if (mLoader != null) {
				// Reset the loader
				mLoader.reset();
			}
			if (mEventLoader != null) {
				mEventLoader.clear();
			}

		}

		@Override
		public RemoteViews getLoadingView() {
			// While fewer loads than mLock have been delivered since the last reset, each
			// loading-view request forces a reload. Once the count reaches the limit, the pending
			// load is cancelled and the count restarts. Example: with a limit of 4, requests after
			// deliveries 0 to 3 force loads, and the one after the fourth cancels.
			if (mLastLock < mLock) {
				mLoader.forceLoad();
			} else {
				mLoader.cancelLoad();
				// reset to zero to allow one more load
				mLastLock = 0;
				MagazineAppWidgetProvider.widgetResize = false;
			}
			return new RemoteViews(mContext.getPackageName(), R.layout.appwidget_loading);
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews views = null;
			// Out-of-range positions get no view.
			if (position < 0 || position >= getCount()) {
				return views;
			}
			// When both lists are empty, getCount still reports one row: the no-events message,
			// whose tap opens the editor.
			if (getEventCount() + getTaskCount() < 1) {
				// return the no-events view
				views = new RemoteViews(mContext.getPackageName(), R.layout.magazine_no_events);
				Intent fillInIntent = new Intent();
				fillInIntent.putExtra("no_events", true);
				views.setOnClickFillInIntent(R.id.no_events_row, fillInIntent);
				return views;
			}
			// Event rows take positions 0 to the event count minus one, and task rows follow.
			if (!isTask(position)) { /*if item is event*/			
				Event event = null;
				try {
					// If the index is gone, the event stays null and the row keeps only its hidden
					// sticker.
					event = mEventsArray.get(position);
				} catch (IndexOutOfBoundsException ex) {
				}
				views = new RemoteViews(mContext.getPackageName(), R.layout.magazine_day_event_item);
				views.setViewVisibility(R.id.sticker, View.GONE);
				if (event != null) {
					// Strike-through is cleared so an event title never shows the completed-task
					// style.
					views.setInt(R.id.day_item_title, "setPaintFlags", (getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
					views.setTextViewText(R.id.day_item_title, event.title);
	                views.setTextColor(R.id.day_item_title, mTitleColor);
	                views.setViewVisibility(R.id.day_item_time, View.VISIBLE);
	                views.setViewVisibility(R.id.task_check, View.GONE);
					views.setViewVisibility(R.id.priority, View.GONE);
					if (event.allDay) {
						views.setTextViewText(R.id.day_item_time, getText(R.string.all_day_event));
	                } else {
		                // Display event time
		        		long startTime = event.startMillis;
		        		long endTime = event.endMillis;
		        		String tz = Utils.getTimeZone(mContext, null);
		        		// An empty time zone string is passed to the formatter as null.
		        		if (TextUtils.isEmpty(tz)) tz = null;
		        		CharSequence timeText = Utils.formatDateTimeString(mContext, false, startTime, endTime,
		        			    false, tz);
		    			views.setTextViewText(R.id.day_item_time, timeText);
	                }
					Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, event.id);
					// The row's fill-in intent carries the event id and its start and end times,
					// marked with EventItemClick.
					Intent fillInIntent = MagazineAppWidgetProvider.getLaunchEventFillInIntent(mContext, event.id, event.startMillis, event.endMillis);
					fillInIntent.putExtra("EventItemClick", true);
					views.setOnClickFillInIntent(R.id.day_event_row, fillInIntent);
				}
			} else { /*if item is a task*/
				// Example: with 3 events, position 4 maps to task index 1.
				int taskPosition = getTaskPosition(position);
				if (taskPosition >=0 && taskPosition < mTasksArray.size()) { 
					Task task = mTasksArray.get(taskPosition);
					views = new RemoteViews(mContext.getPackageName(), R.layout.magazine_day_event_item);
					if(task != null) {
						views.setTextViewText(R.id.day_item_title,
								task.subject);
						views.setViewVisibility(R.id.day_item_icon,
								View.GONE);
						views.setViewVisibility(R.id.day_item_time,
								View.GONE);
						views.setViewVisibility(R.id.sticker,
								View.GONE);
						// format date time for task due date.
						SimpleDateFormat sdfDateTime;
						// For Chinese, the pattern follows the system date order: YMD and DMY get
						// their own patterns, and any other order puts the month first. A 24-hour
						// clock appends HH:mm, otherwise hh-free HH:mm with an AM/PM marker.
						if (Utils.isChinese()){
							String chineseTempPattern = new String(Utils.getDateFormatOrder()).toUpperCase();
							String chinesePattern = "MM/dd/yyyy, EEE";				
							if(chineseTempPattern.equalsIgnoreCase("YMD")){
								chinesePattern = "yyyy/MM/dd, EEE";
							}else if(chineseTempPattern.equalsIgnoreCase("DMY")){
								chinesePattern = "dd/MM/yyyy, EEE";
							}
							if (android.text.format.DateFormat
									.is24HourFormat(mContext)) {
								sdfDateTime = new SimpleDateFormat(
										chinesePattern+" HH:mm");
							} else {
								sdfDateTime = new SimpleDateFormat(
										chinesePattern+" HH:mm aa");
							}
						}else if (android.text.format.DateFormat
								.is24HourFormat(mContext)) {
							sdfDateTime = new SimpleDateFormat(
									"EEE, dd MMM yyyy HH:mm");
						} else {
							sdfDateTime = new SimpleDateFormat(
									"EEE, dd MMM yyyy hh:mm aa");
						}
						sdfDateTime.format(task.dueDate);
						views.setViewVisibility(R.id.repeat, View.GONE);
						views.setViewVisibility(R.id.task_check, View.VISIBLE);
						views.setInt(R.id.task_check, "setBackgroundColor", android.graphics.Color.TRANSPARENT);
						// A completed task gets the checked icon, the dim colour and a
						// struck-through title; an open task gets the unchecked icon and the
						// normal title style.
						if(task.complete) {
							views.setInt(R.id.task_check, "setImageResource", R.drawable.event_list_check_on);
							views.setTextColor(R.id.day_item_title, mTaskDimColor);
							views.setInt(R.id.day_item_title, "setPaintFlags", (getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
						} else {
							views.setInt(R.id.task_check, "setImageResource", R.drawable.event_list_check_off);
							views.setTextColor(R.id.day_item_title, mTitleColor);
							views.setInt(R.id.day_item_title, "setPaintFlags", (getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
						}
						// The check box and the rest of the row get separate fill-in intents. The
						// first carries TaskChecked, the task id and the current completion state;
						// the second launches the task and is marked TaskItemClick.
						Intent fillInIntent = new Intent();
						fillInIntent.putExtra("TaskChecked", true);
						fillInIntent.putExtra("id", task.id);
						fillInIntent.putExtra("isChecked", task.complete);

						views.setOnClickFillInIntent(R.id.task_check, fillInIntent);
					    fillInIntent = MagazineAppWidgetProvider.getLaunchTaskFillInIntent(mContext, task.id, task.dueDate);
					    fillInIntent.putExtra("TaskItemClick", true);
					    views.setOnClickFillInIntent(R.id.day_event_row, fillInIntent);
					}
				}
			}
			return views;
		}

		/**
		 * Decoded bitmaps are cached by path in CalendarUtils.sBitmapCache. Any exception
		 * returns whatever bMap held at that point, which may be null.
		 */
		private Bitmap doDecoding(String path) {
			Bitmap bMap = null;
			try {
				if(CalendarUtils.sBitmapCache.get(path) != null){
					bMap  = CalendarUtils.sBitmapCache.get(path);
				} else {
					FileInputStream in = new FileInputStream(path);
					BufferedInputStream buf = new BufferedInputStream(in);
					// Reads the bytes that available() reports and decodes them. The bitmap is
					// stored under the path, so a later call with the same path returns the cached
					// bitmap when one is present.
					byte[] bMapArray= new byte[buf.available()];
					buf.read(bMapArray);
					bMap = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);	
					CalendarUtils.sBitmapCache.put(path, bMap);
					if ( in!= null ) { in.close(); }
					if ( buf!= null ) { buf.close(); }
				}
			} catch (Exception e) { /* decoding failures leave bMap as it is */}
			return bMap;
		}

		private int getPaintFlags() {
			return DEFAULT_PAINT_FLAG;
		}

		private CharSequence getText(int stringId) {
			return mResources.getText(stringId);
		}

		/**
		 * Text is written only when the view is made visible.
		 */
		static void updateTextView(RemoteViews views, int id, int visibility,
				String string) {
			views.setViewVisibility(id, visibility);
			if (visibility == View.VISIBLE) {
				views.setTextViewText(id, string);
			}
		}

		/**
		 * Low and high importance show their icons, and normal hides the icon but keeps its space.
		 * Any other value returns null instead of the views.
		 */
		public RemoteViews bindPriority(RemoteViews views, int importance) {
	    	switch (importance) {
	    	case PRIORITY_LEVEL_LOW:
	    		views.setViewVisibility(R.id.priority, View.VISIBLE);
	    		views.setInt(R.id.priority, "setBackgroundResource", R.drawable.list_icon_priority_low);
	    		break;
	    	case PRIORITY_LEVEL_NORMAL:
	    		views.setViewVisibility(R.id.priority, View.INVISIBLE);
	    		break;
	    		case PRIORITY_LEVEL_HIGH:
	    		views.setViewVisibility(R.id.priority, View.VISIBLE);
	    		views.setInt(R.id.priority, "setBackgroundResource", R.drawable.list_icon_priority);
	    		break;
	    		default:
	    			views = null;
	    			break;
	    	}
			return views;
		}

		/**
		 * Explicit broadcast with the provider's list click action, request code 0 and no flags.
		 */
		static PendingIntent getTaskItemPendingIntentTemplate(Context context) {
			// An explicit intent directed at the widget provider, which receives the task check
			// click
			Intent intent = new Intent(context, MagazineAppWidgetProvider.class);
			intent.setAction(MagazineAppWidgetProvider.ACTION_SEC_LIST_ITEM_CLICK);
			return PendingIntent.getBroadcast(context, 0,
					intent, 0);
		}

		@Override
		public int getViewTypeCount() {
			// Two view types: the no-events layout and the item layout shared by events and tasks.
			return 2;
		}

		@Override
		public int getCount() {
			// Never below one, so the no-events row can be shown when both lists are empty.
			return (getEventCount() + getTaskCount() >= 1 ? getEventCount()+ getTaskCount() : 1);
		}
			
		@Override
		public long getItemId(int position) {
			// A real id is returned for every event and task row. Otherwise the id is 0.
			if(position >=0 && position < mEventsArray.size() + mTasksArray.size()) {
				// Task rows return the task's id and event rows the event's id. Example: with 2
				// events, position 3 returns the id of task 1.
				return (isTask(position) ? mTasksArray.get(getTaskPosition(position)).id : mEventsArray.get(position).id);
			} else {
				return 0;	
			}
		}

		public boolean isTask(int position) { //Positions after all the events are tasks
			return (position>= getEventCount());
		}
		
		private int getTaskPosition(int position) { //if the given position correspods to a task it will return the correspondent one to mTaskArray
			return !isTask(position) ? -1 : position - getEventCount();
		}
		
		private int getEventPosition(int position) { //returns -1 if the given position corresponds to a task
			return isTask(position) ? -1 : position - getTaskCount();
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from provider row ids.
			return true;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only refreshes the shared static context; no data is reloaded.
			mContext = context;
		}

		/**
		 * Asynchronous. Results land in mTempTasksArray through onQueryComplete, which filters
		 * them to the selected day in setTaskData. The window runs from midnight of mTime for
		 * one day, sorted by due date, then by importance descending.
		 */
		public void reloadTasks() {
			// Query the tasks due on the current day.
			Uri tasksUri = Utils.SYNCHED_TASKS_CONTENT_URI;
			// Copies mTime, so the query window follows the selected day rather than the current
			// time.
			Time dayTime = new Time();
			dayTime.set(mTime);
			dayTime.hour = 0;
			dayTime.minute = 0;
			dayTime.second = 0;
			long dayStart = dayTime.normalize(true);
			// The window spans one day from that midnight; Utils.getTaskSelection turns the bounds
			// into the query selection.
			long dayEnd = dayStart + DateUtils.DAY_IN_MILLIS;
			String selection = Utils.getTaskSelection(mContext, dayStart, dayEnd);
			mTaskHandler.startQuery(TASK_QUERY_TOKEN, null, tasksUri, null,
					selection, null, " utc_due_date ASC, importance DESC");
		}

		public void reloadCurrentDayEvents() {
			// The background thread is started before events are requested from it.
			mEventLoader.startBackgroundThread();
			setSelectedTime();
			final long millis = mTime.normalize(true);
			// The Julian day uses the selected time's own offset, the same offset that setTaskData
			// uses later.
			final int currentViewJulianDay = Utils.getJulianDay(millis, mTime.gmtoff);

			final ArrayList<Event> events = new ArrayList<Event>();
			mEventLoader.loadEventsInBackground(1, events, currentViewJulianDay, new Runnable() {
				@Override
				public void run() {
					// check the context
					if (null == mContext) {
						return;
					}

					int startDay  = Utils.getJulianDay(millis, mTime.gmtoff);
					// The events are arranged for the day, then handed to setCurrentDayEvents,
					// which swaps the list and filters the tasks again.
					Utils.arrangeEventList(events, startDay);
					setCurrentDayEvents(events);
				}
			}, null);
		}

		/**
		 * Starts from now, then takes the day from SelectedDay whenever it is stored, unlike
		 * createLoaderUri, which also checks the day_selected flag. Month and year come from
		 * mMonth unless SelectedMonth or SelectedYear are stored. Example: SelectedDay "15" with
		 * no month or year keys gives the 15th of mMonth's month, at the current time of day.
		 */
		private void setSelectedTime() {						
			mTime.setToNow();
			int targetWidgetId = this.mAppWidgetId;
			String key = String.format("day_selected%d", targetWidgetId);
			String dayKey = String.format("SelectedDay%d", targetWidgetId);
			String monthKey = String.format("SelectedMonth%d", targetWidgetId);
			String yearKey = String.format("SelectedYear%d", targetWidgetId);
			day_selected = pref.getBoolean(key,false);
			if(pref.getString(dayKey,null)!=null){
				// Integer.parseInt throws NumberFormatException if the stored string is not a
				// number.
				mTime.monthDay = Integer.parseInt(pref.getString(dayKey,null));
			}		
			mTime.month = MagazineAppWidgetProvider.mMonth.get(Calendar.MONTH);
			mTime.year = MagazineAppWidgetProvider.mMonth.get(Calendar.YEAR);
			if(pref.getString(monthKey,null)!=null){
				mTime.month = Integer.parseInt(pref.getString(monthKey,null));
			}
			if(pref.getString(yearKey,null)!=null){
				mTime.year = Integer.parseInt(pref.getString(yearKey,null));
			}
		}
		
		public void setTaskData(){
			// Calling getSelectedMillis also refreshes mTime from preferences before its gmtoff is
			// read.
			long selectedJulianDay = Utils.getJulianDay(getSelectedMillis(), mTime.gmtoff);
			long gmtoff = mTime.gmtoff;
			// Reset Job list
			ArrayList<Task> taskArray = new ArrayList<Task>();
			for(int i=0; i<mTempTasksArray.size(); i++){
				long taskDueDate = Utils.getJulianDay(mTempTasksArray.get(i).dueDate, gmtoff);
				// A task is kept only if its due date falls on the same Julian day as the selected
				// midnight. Both days are computed with the same offset.
				if (selectedJulianDay == taskDueDate){	
					taskArray.add(mTempTasksArray.get(i)); 
				}
			}
			// The filtered list replaces the old one instead of changing it in place.
			mTasksArray = taskArray;
		}

		/**
		 * Returns midnight of the selected day in milliseconds, after rereading the selection from
		 * preferences.
		 */
		private long getSelectedMillis(){
			setSelectedTime();
			Time time = new Time();
	        time.set(mTime);
	        time.second = 0;
	        time.minute = 0;
	        time.hour = 0;
	        return time.normalize(true);
		}
		
		private void setCurrentDayEvents(ArrayList<Event> events) {
			mEventsArray.clear();
			mEventsArray = events;
			// Tasks are filtered again here so they match whatever day the new events were loaded
			// for.
			setTaskData();

		}

		/**
		 * Builds tasks from the cursor into a local list, then copies them into mTempTasksArray.
		 * Without a context, the previous tasks are kept.
		 */
		private void setTasks(Cursor cursor) {
			if(mContext != null) {
				ArrayList<Task> taskArray = new ArrayList<Task>();
				TaskHandler.constructTask(mContext, cursor, taskArray);
				mTempTasksArray.clear();

				for (int i=0; i < taskArray.size(); i++) {
					mTempTasksArray.add(taskArray.get(i));
				}
			}
		}

		private class TaskQueryHandler extends AsyncQueryHandler {

			public TaskQueryHandler(ContentResolver cr) {
				super(cr);
			}

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// A null cursor leaves both task lists unchanged.
				if (cursor != null) {
					setTasks(cursor);
					setTaskData();
					if (cursor != null) {
						// The cursor is closed only after setTasks has copied its rows.
						cursor.close();
					}
				}
			}
		} // End of TaskQueryHandler

		private int getEventCount() {
			return mEventsArray.size();
		}

		private int getTaskCount() {
			return mTasksArray.size();
		}

		@Override
		public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
			synchronized (mLock) {
				// Deliveries beyond the limit are closed without any notification. Others prompt
				// the widget to refetch its list and count toward the limit.
				if (mLastLock > mLock) {
					cursor.close();
				} else {
					AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
					// An id of -1 notifies every instance of the provider; any other id notifies
					// only this widget's list.
					if (mAppWidgetId == -1) {
						int[] appWidgetIds = widgetManager.getAppWidgetIds(MagazineAppWidgetProvider.getComponentName(mContext));
						widgetManager.notifyAppWidgetViewDataChanged(
								appWidgetIds, R.id.day_events_list);
					} else {
						widgetManager.notifyAppWidgetViewDataChanged(
								mAppWidgetId, R.id.day_events_list);
					}
					mLastLock++;
				}
			}
		}
	}
}
