package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

public class HolidayManager {
    
    static final String TAG = "HolidayManager";
    
    private Context mContext;
    private ContentResolver mResolver;
    
    /**
     * Indexed by 0-based month, like Time.month.
     */
    private int[] DAY_MAX_ARRAY = {31,28,31,30,31,30,31,31,30,31,30,31};
	// Holidays Var
	private String jp_calendar_name;
	private String jp_calendar_account_name;
	private String jp_holiday_1_newyear;
	private String jp_holiday_1_age;
	private String jp_holiday_2_foundation;
	private String jp_holiday_3_spring;
	private String jp_holiday_4_showa;
	private String jp_holiday_5_constitution;
	private String jp_holiday_5_green;
	private String jp_holiday_5_children;
	private String jp_holiday_7_marine;
	private String jp_holiday_9_elders;
	private String jp_holiday_9_autumn;
	private String jp_holiday_10_sports;
	private String jp_holiday_12_emperor;
	private String jp_holiday_9_people;	
	private String jp_holiday_substitute;
	private String jp_holiday_11_culture;
	private String jp_holiday_11_labor;
	private boolean bEnable = false;
	/**
	 * Rebuilt for one month on each getHolidays call. Order matters: the September code reads
	 * indexes 0 and 1.
	 */
	private ArrayList<HolidayStruct> mArryHolidays = new ArrayList<HolidayStruct>();
	private String mCalendarID;
	private int mCalendarHidden;
	
	/**
	 * mType is a day number as text or one of the codes A-D that getRealHoliDays resolves. mTime
	 * is built from mDay and later changed in place by checkHolidaysFromDB.
	 */
	private class HolidayStruct {
		public String mName;
		public String mType;
		public int mDay;
		public Time mTime;
	}
	
	/**
	 * One row per 0-based month. Each row must have the same length and order as the matching
	 * HOLIDAYS_ARRAY_NAME row, because getHolidays pairs them by index. An empty row gives that
	 * month no fixed holidays.
	 */
	private String[][] HOLIDAYS_ARRAY = {
			{ "1", "A" }, //1
			{ "11" }, //2
			{ "B" }, //3
			{ "29" }, //4
			{ "3", "4", "5" }, //5
			{}, //6
			{ "C" }, //7
			{}, //8
			{ "C", "D" }, //9
			{ "A" }, //10
			{ "3", "23" }, //11
			{ "23" } //12 
	};

	/**
	 * Filled from string resources by setHolidayName. Each position must match the code at the
	 * same position in HOLIDAYS_ARRAY.
	 */
	private String[][] HOLIDAYS_ARRAY_NAME = {
			{ "", "" }, //1
			{ "" }, //2
			{ "" }, //3
			{ "" }, //4
			{ "", "", "" }, //5
			{}, //6
			{ "" }, //7
			{}, //8
			{ "", "" }, //9
			{ "" }, //10
			{ "", "" }, //11
			{ "" } //12 
	};
	
	private int[] PEOPLE_DAY_YEAR = {2009, 2015, 2026};
	private int PEOPLE_DAY = 22;
	
	public HolidayManager(Context context)
	{
		mContext = context;

		mResolver = mContext.getContentResolver();

		// bEnable needs the strings and the local holiday calendar; without that calendar
		// nothing is inserted.
		if (setHolidayName(mContext)) {
			if (getCalendarInfo()) {
				bEnable = true;
			}
		}

	}
   
    /**
     * Returns false for a null context or when any string lookup throws. The name table then keeps
     * its empty strings.
     */
    private boolean setHolidayName(Context context) {
        boolean bSet = false;
        
        if(context != null) {
            
            try {
    			// get string
    			jp_calendar_name = context.getString(R.string.jp_calendar_name);
    			jp_calendar_account_name = context.getString(R.string.jp_calendar_sync_account);
    			
    			jp_holiday_1_newyear = context.getString(R.string.jp_holiday_1_newyear);
    			jp_holiday_1_age = context.getString(R.string.jp_holiday_1_age);
    			jp_holiday_2_foundation = context.getString(R.string.jp_holiday_2_foundation);
    			jp_holiday_3_spring = context.getString(R.string.jp_holiday_3_spring);
    			jp_holiday_4_showa = context.getString(R.string.jp_holiday_4_showa);
    			jp_holiday_5_constitution = context.getString(R.string.jp_holiday_5_constitution);
    			jp_holiday_5_green = context.getString(R.string.jp_holiday_5_green);
    			jp_holiday_5_children = context.getString(R.string.jp_holiday_5_children);
    			jp_holiday_7_marine = context.getString(R.string.jp_holiday_7_marine);
    			jp_holiday_9_elders = context.getString(R.string.jp_holiday_9_elders);
    			jp_holiday_9_autumn = context.getString(R.string.jp_holiday_9_autumn);
    			jp_holiday_10_sports = context.getString(R.string.jp_holiday_10_sports);
    			jp_holiday_11_culture = context.getString(R.string.jp_holiday_11_culture);
    			jp_holiday_11_labor = context.getString(R.string.jp_holiday_11_labor);
    			jp_holiday_12_emperor = context.getString(R.string.jp_holiday_12_emperor);
    			jp_holiday_9_people = context.getString(R.string.jp_holiday_9_people);
    			jp_holiday_substitute = context.getString(R.string.jp_holiday_substitute);
    
    			// set holidays array
    			HOLIDAYS_ARRAY_NAME[0][0] = jp_holiday_1_newyear;
    			HOLIDAYS_ARRAY_NAME[0][1] = jp_holiday_1_age;
    			HOLIDAYS_ARRAY_NAME[1][0] = jp_holiday_2_foundation;
    			HOLIDAYS_ARRAY_NAME[2][0] = jp_holiday_3_spring;
    			HOLIDAYS_ARRAY_NAME[3][0] = jp_holiday_4_showa;
    			HOLIDAYS_ARRAY_NAME[4][0] = jp_holiday_5_constitution;
    			HOLIDAYS_ARRAY_NAME[4][1] = jp_holiday_5_green;
    			HOLIDAYS_ARRAY_NAME[4][2] = jp_holiday_5_children;
    			HOLIDAYS_ARRAY_NAME[6][0] = jp_holiday_7_marine;
    			HOLIDAYS_ARRAY_NAME[8][0] = jp_holiday_9_elders;
    			HOLIDAYS_ARRAY_NAME[8][1] = jp_holiday_9_autumn;
    			HOLIDAYS_ARRAY_NAME[9][0] = jp_holiday_10_sports;
    			HOLIDAYS_ARRAY_NAME[10][0] = jp_holiday_11_culture;
    			HOLIDAYS_ARRAY_NAME[10][1] = jp_holiday_11_labor;
    			HOLIDAYS_ARRAY_NAME[11][0] = jp_holiday_12_emperor;
    			
    			bSet = true;            
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                bSet = false;
            }
        }
        
        return bSet;
    }
    
	/**
	 * Builds the holiday list for one month and inserts events not already stored. In the week
	 * case the passed Time itself is moved to the next month. Does nothing unless the names
	 * and the holiday calendar loaded.
	 */
	public void checkHolidays(Time time, String kind) {
	    int nMonth = 0;
	    int nDay = 0;
	    int nDayMax = 0;
	
		if (bEnable) {
			// Week view: only needed when the week reaches into the next month
			if(kind.equals("week")) {
			    // Example: a week starting January 26 gives 26 + 6 = 32 > 31. The range reaches
			    // February, so that month is loaded instead.
			    nMonth = time.month % 12;
			    nDay = time.monthDay;
			    nDayMax = DAY_MAX_ARRAY[nMonth];
			    
				if (nDay + 6 <= nDayMax) {
					// Not add new holidays
					return;
				} else {
				    // From December the month becomes 12 and the year advances. getHolidays maps
				    // 12 back to January with % 12.
				    if(nMonth == 11) {
				        ++time.year;
				    }
					++time.month;
					time.monthDay = 1;
				}
			} else if (kind.equals("day")) {
				// The day view loads a month only on its first day, so paging checks each month
				// once.
				if (time.monthDay != 1) {
					return;
				}
			}

			// Get a holidays for month
			getHolidays(time);
			// Check Data
			checkHolidaysFromDB();
		}
	}
	
	/**
	 * Months are 0-based as in Time. Monday-based and equinox dates are computed from time.year,
	 * so time.weekDay is not read here.
	 */
	public boolean checkJapaneseHoliday(Time time) {
		boolean	bResult	= false;
		
		if (time.month == 0 && time.monthDay == 1) { // 1/01 New Year's Day 
			bResult = true;
		}
		if (time.month == 1 && time.monthDay == 11) { // 2/11 Foundation Day 
			bResult = true;
		}
		if (time.month == 3 && time.monthDay == 29) { // 4/29 Showa Day 
			bResult = true;
		}
		if (time.month == 4 && time.monthDay == 3) { // 5/03 Constitution Day 
			bResult = true;
		}
		if (time.month == 4 && time.monthDay == 4) { // 5/04 Green Day 
			bResult = true;
		}
		if (time.month == 4 && time.monthDay == 5) { // 5/05 Children's Day 
			bResult = true;
		}
		if (time.month == 10 && time.monthDay == 3) { // 11/03 Culture Day 
			bResult = true;
		}
		if (time.month == 10 && time.monthDay == 23) { // 11/23 Labor Thanks Giving Day 
			bResult = true;
		}
		if (time.month == 11 && time.monthDay == 23) { // 12/23 Emperor's Birthday 
			bResult = true;
		}
        if (time.month == 2 && getSpringDay(time.year) == time.monthDay) { // 3/20-21 Spring Equinox Day 
            bResult = true;
        }
        if (time.month == 8 && getAutumnDay(time.year) == time.monthDay) { // 9/22-23 Autumn Equinox Day 
            bResult = true;
        }
        if (time.month == 0 && time.monthDay == getSiteiWeekDay(time.year, 0, 2, 1)) { // 2nd Monday of January: Coming of Age Day 
            bResult = true;
        }
        if (time.month == 9 && time.monthDay == getSiteiWeekDay(time.year, 9, 2, 1)) { // 2nd Monday of October: Health Sports Day 
            bResult = true;
        }
        if (time.month == 6 && time.monthDay == getSiteiWeekDay(time.year, 6, 3, 1)) { // 3rd Monday of July: Sea Day 
            bResult = true;
        }
        if (time.month == 8 && time.monthDay == getSiteiWeekDay(time.year, 8, 3, 1)) { // 3rd Monday of September: Respect for the Aged Day 
            bResult = true;
        }
        if ((time.year == PEOPLE_DAY_YEAR[0] || time.year == PEOPLE_DAY_YEAR[1] || time.year == PEOPLE_DAY_YEAR[2])
				&& time.month == 8
				&& time.monthDay == PEOPLE_DAY) { // Citizens' Holiday, only in the years of PEOPLE_DAY_YEAR
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * True on a Monday after a holiday that fell on Sunday. Needs a valid time.weekDay, for
	 * example after normalize.
	 */
	public boolean checkAlternateJapaneseHoliday(Time time) {
		boolean	bResult	= false;
		
		if (time.month == 0 && time.monthDay == 2 && time.weekDay == 1) { // 1/01 New Year's Day 
			bResult = true;
		}
		if (time.month == 1 && time.monthDay == 12 && time.weekDay == 1) { // 2/11 Foundation Day 
			bResult = true;
		}
		if (time.month == 3 && time.monthDay == 30 && time.weekDay == 1) { // 4/29 Showa Day 
			bResult = true;
		}
		// May 6 covers a Sunday on May 3, 4 or 5. The substitute is pushed past the run of
		// holidays, so it lands on Monday to Wednesday.
		if (time.month == 4 && time.monthDay == 6 && (time.weekDay == 1 || time.weekDay == 2 || time.weekDay == 3)) { // 5/03 Constitution Day 
			bResult = true;
		}
		if (time.month == 10 && time.monthDay == 4 && time.weekDay == 1) { // 11/03 Culture Day 
			bResult = true;
		}
		if (time.month == 10 && time.monthDay == 24 && time.weekDay == 1) { // 11/23 Labor Thanks Giving Day 
			bResult = true;
		}
		if (time.month == 11 && time.monthDay == 24 && time.weekDay == 1) { // 12/23 Emperor's Birthday 
			bResult = true;
		}
        if (time.month == 2 && (getSpringDay(time.year)+1) == time.monthDay && time.weekDay == 1) { // 3/20-21 Spring Equinox Day 
            bResult = true;
        }
        if (time.month == 8 && (getAutumnDay(time.year)+1) == time.monthDay && time.weekDay == 1) { // 9/22-23 Autumn Equinox Day 
            bResult = true;
        }

		return bResult;
	}
	
	/**
	 * Finds the calendar by account name, LOCAL type, sync id, name and a fixed colour, and all of
	 * them must match. Returns true only when a row is read. mCalendarHidden is -1 on every path.
	 */
	private boolean getCalendarInfo() {
		boolean	bResult	= false;
		
        Cursor calendarCursor = mResolver.query(
				Calendars.CONTENT_URI, new String[] { Calendars._ID },
                "account_name=? AND account_type='LOCAL' AND _sync_id='1' AND name=? AND calendar_color="+Color.rgb(212, 63, 22),
				new String[] { jp_calendar_account_name, jp_calendar_name }, null);
		if (calendarCursor != null) {
			try {
				// If no Calendar found yet
				if (calendarCursor.getCount() == 0) {
					mCalendarID		= "";
					mCalendarHidden	= -1;
				} else {
					// If a calendar is found
					if (calendarCursor.moveToFirst()) {
						mCalendarID 	= calendarCursor.getString(0);
						mCalendarHidden	= -1;
						bResult			= true;
					} else {
						mCalendarID		= "";
						mCalendarHidden	= -1;
					}
				}

			} finally {
				calendarCursor.close();
			}
		} else {
			mCalendarID		= "";
			mCalendarHidden	= -1;
		}
		
		return bResult;
	}
	
	/**
	 * Inserts one all-day UTC event per listed holiday unless an identical one exists. Repeated
	 * calls for the same month therefore add nothing.
	 */
	private void checkHolidaysFromDB() {
		int		nLength			= 0;
		HolidayStruct	holidayS		= null;
		long	startMillis		= 0;
		long	endMillis		= 0;
		
		nLength	= mArryHolidays.size();
		for (int i = 0; i < nLength; i++) {
			// Get a list of holidays
			holidayS = mArryHolidays.get(i);
				// save date : All Day 00:00 ~ 00:00 with UTC(zero offset)
				holidayS.mTime.hour		= 0;
				holidayS.mTime.minute	= 0;
				holidayS.mTime.second	= 0;
				holidayS.mTime.timezone	= "UTC";
				// Start is at the beginning of a day
				startMillis = holidayS.mTime.normalize(true);
				// End is at the beginning of the next day - 00:00 ~ 00:00
				holidayS.mTime.monthDay++;
				endMillis = holidayS.mTime.normalize(true);
				// Check duplicate
				if (!checkJapanHolidayEvent(mCalendarID
											, holidayS.mName
											, startMillis
											, endMillis)) {
				
					ContentValues values = new ContentValues();
					values.put(Events.CALENDAR_ID, mCalendarID);
					values.put(Events.TITLE, holidayS.mName);
					values.put(Events.SELF_ATTENDEE_STATUS, 0);
					values.put(Events.DTSTART, startMillis);
					values.put(Events.DTEND, endMillis);
					values.put(Events.EVENT_TIMEZONE, "UTC");
					values.put(Events.ALL_DAY, 1);
					values.put(Events.ACCESS_LEVEL, Events.ACCESS_DEFAULT);
					values.put(Events.LAST_DATE, endMillis);
					values.put(Events.HAS_ATTENDEE_DATA, 0);
		
					mResolver.insert(Events.CONTENT_URI, values);
				}
		}
	}

	/**
	 * True if any all-day event has the same calendar, title and exact start and end. Also false
	 * when the query returns no cursor, which leads to an insert.
	 */
	private boolean checkJapanHolidayEvent(String id, String title, long dtstart, long dtend) {
		boolean bReturn = false;
		Cursor eventCursor = mResolver.query(Events.CONTENT_URI,
				new String[] { Events._ID },
				"calendar_id=? AND title=? AND dtstart=? AND dtend=? AND allDay='1'",
				new String[] { id, title, String.valueOf(dtstart), String.valueOf(dtend) },
				null);
		if (eventCursor != null) {
			try {
				if (eventCursor.getCount() == 0) {
					bReturn = false;
				} else {
					bReturn = true;
				}
			} finally {
				eventCursor.close();
			}
		}

		return bReturn;
	}
	
	/**
	 * Clears the list and refills it for time's month. With an empty row the list stays empty and
	 * the substitute pass adds nothing.
	 */
	private void getHolidays(Time time) {
		int 		nYear			= 0;
		int 		nMonth			= 0;
		String[] 	holidays		= {};
		String[] 	holidaysName	= {};
		
		// 혹시나 남아있을 수 있는 쓰레기 데이터를 제거한다.
		if(mArryHolidays.size() != 0)
			mArryHolidays.clear();
			
		// Get params
		nYear		= time.year;
		nMonth		= time.month % 12; // In time class, month = 0 ~ 11
		holidays	= HOLIDAYS_ARRAY[nMonth];
		holidaysName= HOLIDAYS_ARRAY_NAME[nMonth];
		// Set a new Date
		if (holidays.length > 0) {
			// Make a holiday object
			for (int i = 0; i < holidays.length; i++) {
				HolidayStruct holidayS = new HolidayStruct();
				holidayS.mType = holidays[i];
				holidayS.mName = holidaysName[i];
				mArryHolidays.add(holidayS);
			}
			// Get real date
			getRealHoliDays(nYear, nMonth);
		}
		// Check and calculate alternate
		calculateAlternateDay(nYear, nMonth);
	}
	
	/**
	 * Turns each mType into a day of month for the given year and builds its normalized Time.
	 */
	private void getRealHoliDays(int year, int month) {
		int			nHoliday	= 0;
		int			nLength		= 0;
		HolidayStruct	holidayS= null;
		
		nLength	= mArryHolidays.size();
		for (int j = 0; j < nLength; j++) {
			// Get one of the list
			holidayS = mArryHolidays.get(j);
			// The code tests below compare references. They match only because mType comes from
			// the literals in HOLIDAYS_ARRAY; a type made at run time, such as String.valueOf,
			// falls through to parseInt.
			String holiday = holidayS.mType;
			// Resolve the day of month for the holiday type
			if ("A" == holiday) // A: second Monday
				nHoliday = getSiteiWeekDay(year, month, 2, 1);
			else if ("B" == holiday) // B: spring equinox
				nHoliday = getSpringDay(year);
			else if ("C" == holiday) // C: third Monday
				nHoliday = getSiteiWeekDay(year, month, 3,1);
			else if ("D" == holiday) // D: autumn equinox
				nHoliday = getAutumnDay(year);
			else
				nHoliday = Integer.parseInt(holiday);
			// Set the date
			holidayS.mDay = nHoliday;
			
			Time time = new Time();
			time.set(nHoliday, month, year);
			time.normalize(true);
			holidayS.mTime = time;
		}
		
        // holiday for month
        if (month == 8) {
            // Must run before the gap check, because it can replace the entry at index 1.
            getPeopleDay(year, month);

            // A single day between two holidays becomes a holiday
            HolidayStruct h1 = mArryHolidays.get(0);
            HolidayStruct h2 = mArryHolidays.get(1);

            // Example: a third Monday on 21 and an equinox on 23 add 22. When the Citizens'
            // Holiday was inserted, it is the entry compared here.
            if (h2.mDay - h1.mDay == 2) {
                nHoliday = h1.mDay + 1;
                holidayS = new HolidayStruct();
                holidayS.mName = jp_holiday_substitute;
                holidayS.mDay = nHoliday;
                holidayS.mType = String.valueOf(nHoliday);

                Time time = new Time();
                time.set(nHoliday, month, year);
                time.normalize(true);
                holidayS.mTime = time;

                // Add a new date
                mArryHolidays.add(holidayS);
            }
        }
	}
	
	private void getPeopleDay(int year, int month) { // Citizens' Holiday, only in the years of PEOPLE_DAY_YEAR
		for (int j = 0; j < PEOPLE_DAY_YEAR.length; j++) {
			if (year == PEOPLE_DAY_YEAR[j]) {
				// Make a holiday
				HolidayStruct holidayS = new HolidayStruct();
				holidayS.mDay = PEOPLE_DAY;
				holidayS.mType = String.valueOf(PEOPLE_DAY);
				holidayS.mName = jp_holiday_9_people;
				// Normalize
				Time time = new Time();
				time.set(PEOPLE_DAY, month, year);
				time.normalize(true);// time.weekDay is set by normalize
				holidayS.mTime = time;
				// List index 0 is "C" type; put this day at index 1 and move the autumn equinox to the end
				HolidayStruct holidayAutumn = mArryHolidays.get(1);
				mArryHolidays.set(1, holidayS);
				mArryHolidays.add(holidayAutumn);
			}
		}
	}
	
	/**
	 * Returns the day of month of the num-th weekday yobi, where 0 is Sunday. Example: the month
	 * starts on Wednesday (firstDay 3), num 2, yobi 1. Since yobi < firstDay a week is added:
	 * (2-1)*7 + (1+7-3) + 1 = 13.
	 */
	private int getSiteiWeekDay(int year, int month, int num, int yobi) {
		int	purPoseDay	= 0;
		int	firstDay	= 0;		// 1st day of this month (0~6)
		int	extraWeek	= 0;
		Time time		= null;
		
		time = new Time();
		time.set(1, month, year);
		time.normalize(true);// time.weekDay is set by normalize
		firstDay= time.weekDay; // 0~6 sunday ~ saturday
		extraWeek	= yobi < firstDay ? 1 : 0;
			
		purPoseDay	= (num - 1) * 7 + (yobi + 7 * extraWeek - firstDay) + 1; 
		
		return	purPoseDay;
	}
	
	/**
	 * Picks 20 or 21 from the last two digits of the year. Example: 2024 gives 2 and 4, even tens,
	 * so 20. Years with fewer than four digits throw in substring.
	 */
	private int getSpringDay(int year) {
		int		springDay	= 0;
		int		nNum1		= 0;
		int		nNum2		= 0;
		String	strYear		= String.valueOf(year);
		
		nNum1 = Integer.parseInt(strYear.substring(2, 3));
		nNum2 = Integer.parseInt(strYear.substring(3, 4));
		
		if (nNum1 % 2 == 0) {
			switch(nNum2) {
			case 0:
			case 1:
			case 4:
			case 5:
			case 8:
			case 9:
				springDay = 20;
				break;
			case 2:
			case 3:
			case 6:
			case 7:
				springDay = 21;
				break;
			}
		} else {
			switch(nNum2) {
			case 0:
			case 1:
			case 4:
			case 5:
			case 8:
			case 9:
				springDay = 21;
				break;
			case 2:
			case 3:
			case 6:
			case 7:
				springDay = 20;
				break;
			}
		}
		
		return springDay;
	}
	
	/**
	 * 22 in leap years, else 23. 2024 gives 22; 2023 and 2100 give 23.
	 */
	private int getAutumnDay(int year) {
		int autumnDay = 23;
		
        if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
            autumnDay = 22;
        }
        
		return autumnDay;
	}
	
	/**
	 * Adds a substitute day after each holiday falling on Sunday. Only later entries are checked
	 * for a clash, so list order matters. Entries added here are not revisited, because nLength is
	 * fixed first.
	 */
	private void calculateAlternateDay(int year, int month) {
		int			nAddDay		= 0;
		int			nLength		= 0;
		HolidayStruct	holiday		= null;
		HolidayStruct	holidayTemp	= null;
		HolidayStruct	holidayAdd	= null;
		Time		time		= null;
		
		// List up first
		nLength	= mArryHolidays.size();
		for (int i = 0; i < nLength; i++) {
			holiday = mArryHolidays.get(i);
			// If sunday holiday(weekDay start 0)
			if (holiday.mTime.weekDay == 0) {
				// If next day is occupied by a holiday, take the day after
				nAddDay = holiday.mTime.monthDay + 1;
				// Check for more
				for (int k = i + 1; k < nLength; k++) {
					holidayTemp = mArryHolidays.get(k);
					if (holidayTemp.mTime.monthDay == nAddDay) {
						// Example: May 3 is a Sunday, and 4 and 5 follow it in the list, so the
						// substitute is 6.
						nAddDay++;
					}
				}
				// Make a holiday object
				holidayAdd = new HolidayStruct();
				holidayAdd.mDay	= nAddDay;
				holidayAdd.mType= String.valueOf(nAddDay);
				holidayAdd.mName= jp_holiday_substitute;
				// Set the date
				time = new Time();
				// normalize rolls a day past the end of the month into the next month.
				time.set(nAddDay, month, year);
				time.normalize(true);// time.weekDay is set by normalize
				holidayAdd.mTime = time;
				// Add a new date
				mArryHolidays.add(holidayAdd);
			}
		}
	}
}
