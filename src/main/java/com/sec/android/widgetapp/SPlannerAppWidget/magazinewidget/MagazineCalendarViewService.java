/*
 * Supplies the cells of a widget's month grid: the service gives each widget a factory that lays
 * out six weeks of day cells. onCreate fixes today and builds the grid. onDataSetChanged reads
 * per-widget flags from shared preferences, picks the month to show and rebuilds it through
 * refreshDays. getViewAt then styles each cell by today, selection and month membership, and
 * attaches a click intent aimed at MagazineAppWidgetProvider. The factory shares static state with
 * that provider: its mMonth on month changes, plus its isDayClicked and fetchFromPref flags.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MagazineCalendarViewService extends RemoteViewsService
{

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		// A new factory is built for each call, using the application context; the intent carries
		// the widget id that scopes its preference keys.
		return new MagazineRemoteViewsFactory(getApplicationContext(), intent);
	}

	/**
	 * Keeps the shown month (mMonth), today's date string and the list of date strings that
	 * getViewAt reads by position; the boolean fields mirror per-widget preference flags loaded in
	 * onDataSetChanged.
	 */
	public static class MagazineRemoteViewsFactory extends
			BroadcastReceiver implements RemoteViewsFactory,
			Loader.OnLoadCompleteListener<Cursor>
	{
		private Context mContext;
		private Resources mResources;
		private List<String> mDayString;
		private GregorianCalendar mSelectedDate;

		private Calendar mMonth;
		public GregorianCalendar mPreMonth;
		public GregorianCalendar mPreMonthMaxSet;
		/**
		 * mFirstDay is the 1-based grid column of the month's first day after adjusting for the
		 * week start; mCalMaxPreMonth is the previous-month day just before the grid's first cell.
		 */
		int mFirstDay, mMaxPreMonth, mMonthLength, mCalMaxPreMonth;
		int mMaxWeekNumber;
		String mCurrentDateString;
		DateFormat df;
		public boolean next_month = false;
		public boolean prev_month = false;
		public boolean next_day = false;
		public boolean prev_day = false;
		public boolean current_month = false;
		public boolean day_selected = false;
		public boolean today_selected = false;
		SharedPreferences pref;
		private int selected_day, selected_month, selected_year;
		/**
		 * Hold the 1-based month and the year of the shown month, set by refreshDays; both stay -1
		 * until the first refresh.
		 */
		private int mSelectedMonth = -1;
		private int mSelectedYear = -1;
		private int mAppWidgetId;

		int mTodayColor;
		int mOtherdayColor;
		int mOtherThanMonthColor;


		public MagazineRemoteViewsFactory() {}

		public MagazineRemoteViewsFactory(Context context, Intent intent)
		{
			mContext = context;
			mResources = mContext.getResources();
			mMonth = GregorianCalendar.getInstance(Locale.US);
			pref = CalendarUtils.getSharedPreferences(context, MagazineAppWidgetProvider.prefsName);
			// Without the extra this falls back to INVALID_APPWIDGET_ID, which is not positive, so
			// onDataSetChanged then never loads a stored selected date.
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			mTodayColor = mResources.getColor(R.color.mg_today_text_color);
			mOtherdayColor = mResources.getColor(android.R.color.white);
			mOtherThanMonthColor = Color.parseColor("#92bd64");

		}

		/**
		 * Rebuilds mDayString from mMonth as 42 yyyy-MM-dd strings, starting on the week-start day
		 * at or before the 1st. Example: in June 2024 the 1st is a Saturday (DAY_OF_WEEK 7). With
		 * a Sunday week start mFirstDay stays 7 and May has 31 days, so mCalMaxPreMonth = 31 - 6 =
		 * 25. The cells then run from May 26 to July 6, and June 1 sits at position 6.
		 */
		public void refreshDays()
		{
			if(mDayString != null){
				mDayString.clear();
			}

			mPreMonth = (GregorianCalendar) mMonth.clone();

			mSelectedMonth = mPreMonth.get(Calendar.MONTH) + 1;
			mSelectedYear = mPreMonth.get(Calendar.YEAR);
			mFirstDay = new GregorianCalendar(mMonth.get(Calendar.YEAR),
					mMonth.get(Calendar.MONTH), 1).get(Calendar.DAY_OF_WEEK);
			int startDay = Utils.getFirstDayOfWeek(mContext);

			// Shifts the column for a Saturday or Monday week start; a Sunday start uses
			// DAY_OF_WEEK unchanged. For a Saturday start, Saturday (7) wraps to column 1 and
			// other days move right by one. For a Monday start, Sunday (1) wraps to column 7 and
			// other days move left by one.
			if (startDay == Calendar.SATURDAY) {
				if (mFirstDay >= Calendar.SUNDAY && mFirstDay < Calendar.SATURDAY)
					mFirstDay = mFirstDay + 1;
				else
					mFirstDay = Calendar.SUNDAY;
			} else if (startDay == Calendar.MONDAY) {
				if (mFirstDay > Calendar.SUNDAY && mFirstDay <= Calendar.SATURDAY)
					mFirstDay = mFirstDay - 1;
				else
					mFirstDay = Calendar.SATURDAY;
			}
			mMaxWeekNumber = (mFirstDay + mMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + 5) / 7;

			// The grid is fixed at six weeks, so getCount reports 42 cells whatever the month's
			// length.
			mMaxWeekNumber=6;
			mMonthLength = mMaxWeekNumber * 7;
			// getPreviousMonthMaxDay also moves mPreMonth back one month, so the clone below is of
			// the previous month.
			mMaxPreMonth = getPreviousMonthMaxDay(); // previous month maximum day 31,30....

			mCalMaxPreMonth = mMaxPreMonth - (mFirstDay - 1);
			mPreMonthMaxSet = (GregorianCalendar) mPreMonth.clone();
			// With June 2024 and a Saturday week start, mFirstDay is 1 and mCalMaxPreMonth is 31,
			// so day 32 of May is set; the lenient calendar rolls this to June 1, so the grid
			// begins on the 1st.
			mPreMonthMaxSet.set(Calendar.DAY_OF_MONTH, mCalMaxPreMonth + 1);

			mDayString = new ArrayList<String>();
			for (int n = 0; n < mMonthLength; n++)
			{

				String itemvalue;
				itemvalue = df.format(mPreMonthMaxSet.getTime());
				// Adding one day at a time carries across month and year ends, so the trailing
				// cells continue into the next month.
				mPreMonthMaxSet.add(Calendar.DATE, 1);
				mDayString.add(itemvalue);
			}
		}

		/**
		 * Moves mPreMonth, a clone of mMonth, back one month and returns that month's day count.
		 * For January it sets December 1 of the previous year directly. Otherwise add(MONTH, -1)
		 * also clamps the day, so for example March 31 2024 becomes February 29.
		 */
		private int getPreviousMonthMaxDay()
		{

			if (mMonth.get(Calendar.MONTH) == mMonth.getActualMinimum(Calendar.MONTH)) {
				mPreMonth.set(
						(mMonth.get(Calendar.YEAR) - 1),
						mMonth.getActualMaximum(Calendar.MONTH), 1);
			} else {
				mPreMonth.add(Calendar.MONTH, -1);
			}
			return mPreMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		@Override
		public void onCreate()
		{
			// df and mCurrentDateString (today) must exist before refreshDays formats the cells and
			// getViewAt highlights today.
			mMonth = Calendar.getInstance();
			mSelectedDate = (GregorianCalendar) mMonth.clone();
			df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			mCurrentDateString = df.format(mSelectedDate.getTime());
			refreshDays();

		}

		@Override
		public int getCount()
		{
			// Set to 42 by refreshDays, which onCreate runs before any cell is requested.
			return mMonthLength;
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions, which matches hasStableIds returning true for the fixed grid.
			return position;
		}

		@Override
		public RemoteViews getLoadingView()
		{
			return new RemoteViews(mContext.getPackageName(),
					R.layout.magazine_monthview_no_items);
		}


		/**
		 * Compares mMonth and mSelectedDate as yyyy-MM strings. mSelectedDate is only ever set to
		 * today, so this asks whether the shown month is today's month.
		 */
		private boolean isCurrentMonth()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
			return sdf.format(mMonth.getTime()).equals(sdf.format(new Date((mSelectedDate.getTimeInMillis()))));
		}

		@Override
		public RemoteViews getViewAt(int position)
		{
			RemoteViews views = null;

			// Positions outside the grid get null instead of a view.
			if (position < 0 || position >= getCount())
				return views;

			views = new RemoteViews(mContext.getPackageName(),R.layout.magazine_month_item);
			if (mDayString.size() > position)
			{
				String[] separatedTime = mDayString.get(position).split("-");
				// taking last part of date. ie; 2 from 2012-12-02
				String gridvalue = separatedTime[2]
						.replaceFirst("^0*", "");
				// checking whether the day is in current month or not.
				int month = Integer.parseInt(separatedTime[1].replaceFirst("^0*", ""));
				// The cell's year and 1-based month decide both its colour and which action its
				// click sends.
				int year = Integer.parseInt(separatedTime[0]);

				// Highlight today's date
				if (isToday(gridvalue, position)
						&& mCurrentDateString.equals(mDayString.get(position)))
				{
					// A selected today gets the selected-today background, and otherwise the plain
					// today background; in both cases a pending isDayClicked on
					// MagazineAppWidgetProvider is consumed by setting it back to false.
					if (day_selected
							&& gridvalue.equals("" + selected_day)
							&& today_selected)
					{
						if (MagazineAppWidgetProvider.isDayClicked)
						{
							MagazineAppWidgetProvider.isDayClicked = false;
							views.setInt(R.id.month_day, "setBackgroundResource",
									R.drawable.cal_slected_today);
							views.setTextColor(R.id.month_day, mTodayColor);

						} else
						{
							views.setInt(R.id.month_day, "setBackgroundResource",
									R.drawable.cal_slected_today);
							views.setTextColor(R.id.month_day,
									mTodayColor);
						}

					} else
					{
						if (MagazineAppWidgetProvider.isDayClicked)
						{
							MagazineAppWidgetProvider.isDayClicked = false;
							views.setInt(R.id.month_day, "setBackgroundResource", R.drawable.cal_today);
							views.setTextColor(R.id.month_day, mTodayColor);

						} else
						{
							views.setInt(R.id.month_day, "setBackgroundResource", R.drawable.cal_today);
							views.setTextColor(R.id.month_day, mTodayColor);
						}

					}
				} else if(month != mSelectedMonth)
				{
					views.setInt(R.id.month_day, "setBackgroundResource", android.R.color.transparent);
					views.setTextColor(R.id.month_day, mOtherThanMonthColor);
				}
				else if (day_selected && gridvalue.equals("" + selected_day))
				{
					views.setInt(R.id.month_day, "setBackgroundResource", R.drawable.cal_slected);
					views.setTextColor(R.id.month_day, mOtherdayColor);
				} else
				{
					views.setInt(R.id.month_day, "setBackgroundResource", android.R.color.transparent);
					views.setTextColor(R.id.month_day, mOtherdayColor);
				}

				// With a hardware keyboard attached, this overrides the styling above for
				// the selected date's cell in the current month.
				if(mContext.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
				{
					SimpleDateFormat day = new SimpleDateFormat("dd");
					if(isCurrentMonth() && day.format(new Date((mSelectedDate.getTimeInMillis()))).equals(separatedTime[2]))
					{
						views.setInt(R.id.month_day, "setBackgroundResource", R.drawable.cal_slected);
						views.setTextColor(R.id.month_day, mTodayColor);
					}

				}
				// Shows the day without a leading zero, so 02 is displayed as 2.
				views.setTextViewText(R.id.month_day, gridvalue.isEmpty() ? gridvalue: String.format("%d", Integer.parseInt(gridvalue)));

				Intent fillInIntent = new Intent(mContext, MagazineAppWidgetProvider.class);

				// The click action depends on where the cell lies relative to the shown month.
				// Showing June 2024, cell 2024-05-26 sends UpdatePreviousMonth with day 26, and
				// 2024-07-03 sends UpdateNextMonth. In December 2024, cell 2025-01-04 counts as
				// next month by the year alone.
				if ((year < mSelectedYear) || ((month < mSelectedMonth) && (year == mSelectedYear))) {
					fillInIntent.setAction("UpdatePreviousMonth");
					fillInIntent.putExtra("SelectedDay", Integer.parseInt(gridvalue));
				} else if ((year > mSelectedYear) || ((month > mSelectedMonth) && (year == mSelectedYear))) {
					fillInIntent.setAction("UpdateNextMonth");
					fillInIntent.putExtra("SelectedDay", Integer.parseInt(gridvalue));
				} else {
					// In-month clicks also carry the shown month as a 0-based Calendar month,
					// unlike the 1-based mSelectedMonth.
					fillInIntent.setAction("CalendarItemUpdate");
					fillInIntent.putExtra("SelectedDay", Integer.parseInt(gridvalue));
					fillInIntent.putExtra("SelectedMonth", mMonth.get(Calendar.MONTH));
					fillInIntent.putExtra("SelectedYear", mMonth.get(Calendar.YEAR));
					fillInIntent.putExtra("DaySelected", true);
				}

				views.setOnClickFillInIntent(R.id.month_day, fillInIntent);
			}
			return views;
		}


		/**
		 * Filters out neighbouring-month cells by position before comparing the day number with
		 * today's. A cell before column mFirstDay showing a day above 1 comes from the previous
		 * month. A cell past position 28 showing a day below 7 comes from the next month. Example:
		 * in the June 2024 grid with today June 26, position 0 holds May 26 and gives false, while
		 * position 31 holds June 26 and matches.
		 */
		private boolean isToday(String gridvalue, int position)
		{
			boolean today = false;
			String day = mCurrentDateString.split("-")[2].replaceFirst("^0*",
					"");
			if ((Integer.parseInt(gridvalue) > 1)
					&& (position < mFirstDay)) {
				today = false;
			} else if ((Integer.parseInt(gridvalue) < 7)
					&& (position > 28)) {
				today = false;
			} else if (isCurrentMonth() && gridvalue.equals(day)) {

				today = true;
			} else {

				today = false;
			}
			return today;
		}

		@Override
		public int getViewTypeCount()
		{
			// Every cell uses the single magazine_month_item layout.
			return 1;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		/**
		 * Loads this widget's state from shared preferences and rebuilds the grid for the first
		 * flag that is set, in the order next month, previous month, current month, selected day.
		 * Each month flag is written back as false after use, so the next refresh does not repeat
		 * it.
		 */
		@Override
		public void onDataSetChanged()
		{
			// Every key ends in the widget id, so several widgets share one preference file
			// without mixing state; for example, widget 12 reads day_selected12.
			String selectedDayKey = String.format("SelectedDay%d", mAppWidgetId);
			String selectedMonthKey = String.format("SelectedMonth%d", mAppWidgetId);
			String selectedYearKey = String.format("SelectedYear%d", mAppWidgetId);
			String daySelectedkey = String.format("day_selected%d", mAppWidgetId);
			String todaySelectedkey = String.format("today_selected%d", mAppWidgetId);
			String nextMonthSelection = String.format("next_month%d", mAppWidgetId);
			String prevMonthSelection = String.format("prev_month%d", mAppWidgetId);
			String currentMonthSelection = String.format("curr_month%d", mAppWidgetId);
			String nextDaySelection = String.format("next_day%d", mAppWidgetId);
			String prevDaySelection = String.format("prev_day%d", mAppWidgetId);

			day_selected = pref.getBoolean(daySelectedkey, false);
			today_selected = pref.getBoolean(todaySelectedkey, false);

			next_month = pref.getBoolean(nextMonthSelection, false);
			prev_month = pref.getBoolean(prevMonthSelection, false);
			next_day = pref.getBoolean(nextDaySelection, false);
			prev_day = pref.getBoolean(prevDaySelection, false);
			current_month = pref.getBoolean(currentMonthSelection, false);

			// The fields are loaded only for a positive widget id with a day selected; otherwise
			// selected_day, selected_month and selected_year keep their earlier values, which
			// start at 0.
			if (mAppWidgetId > 0)
			{
				if (day_selected)
				{
					if (pref.getString(selectedDayKey, null) != null)
					{
						selected_day = Integer.parseInt(pref.getString(
								selectedDayKey, null));
					}
					if (pref.getString(selectedMonthKey, null) != null)
					{
						selected_month = Integer.parseInt(pref.getString(
								selectedMonthKey, null));
					}
					if (pref.getString(selectedYearKey, null) != null) {
						selected_year = Integer.parseInt(pref.getString(
								selectedYearKey, null));
					}
				}
			}

			// If no date was ever loaded, all three values are still 0, so the current month is
			// shown.
			if(selected_day < 1 && selected_month < 1 && selected_year < 1)
			{
				current_month = true;
			}

			if (next_month)
			{

				// The next and previous month cases take the month already computed in
				// MagazineAppWidgetProvider's static mMonth and set its fetchFromPref flag.
				mMonth = MagazineAppWidgetProvider.mMonth;
				refreshDays();
				MagazineAppWidgetProvider.fetchFromPref = true;
				CalendarUtils.setSharedPreference(pref, nextMonthSelection,false);

			} else if (prev_month)
			{
				mMonth = MagazineAppWidgetProvider.mMonth;
				refreshDays();
				MagazineAppWidgetProvider.fetchFromPref = true;
				CalendarUtils.setSharedPreference(pref, prevMonthSelection,false);

			} else if (current_month)
			{
				// Resets to today and also refreshes mCurrentDateString, so the today highlight
				// follows the real date.
				mMonth = Calendar.getInstance();
				mSelectedDate = (GregorianCalendar) mMonth.clone();
				df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				mCurrentDateString = df.format(mSelectedDate.getTime());
				refreshDays();
				CalendarUtils.setSharedPreference(pref, currentMonthSelection,false);

			} else if (day_selected)
			{
				if (next_day || prev_day)
				{
					// Both day-step flags are cleared together, whichever one was set.
					CalendarUtils.setSharedPreference(pref, nextDaySelection, false);
					CalendarUtils.setSharedPreference(pref, prevDaySelection, false);
				}
				mMonth = (GregorianCalendar) Calendar.getInstance();
				// Sets the shown month to the selected date at midnight, with selected_month used
				// as a 0-based Calendar month; the three values are then stored back as strings.
				mMonth.set(selected_year, selected_month,selected_day, 0, 0, 0);
				CalendarUtils.setSharedPreference(pref, selectedDayKey, "" + selected_day);
				CalendarUtils.setSharedPreference(pref, selectedMonthKey, "" + selected_month);
				CalendarUtils.setSharedPreference(pref, selectedYearKey, "" + selected_year);
				refreshDays();
			}
		}

		@Override
		public void onDestroy()
		{
			// refreshDays skips the clear when mDayString is null and builds a new list.
			mDayString = null;
		}


		@Override
		public void onReceive(Context context, Intent intent)
		{
		}


		@Override
		public void onLoadComplete(Loader<Cursor> loader, Cursor data)
		{
		}
	}



}
