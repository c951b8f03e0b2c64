/*
 * Stand-in for the calendar app's solar-to-lunar converter, computed with ICU's ChineseCalendar.
 * It holds no national holiday table: no day is a holiday unless a test or an example sets it.
 */
package com.android.calendar.secfeature.lunarcalendar;

import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;
import android.text.format.Time;

import java.util.HashSet;
import java.util.Set;

public class SolarLunarConverter {
    private int mMonth, mDay;
    private boolean mLeap;
    private final Set<String> mHolidays = new HashSet<String>();
    private final Set<String> mSubstHolidays = new HashSet<String>();

    /** month0 is 0-based, as in Time and Calendar. */
    public void convertSolarToLunar(int year, int month0, int day) {
        GregorianCalendar solar = new GregorianCalendar(year, month0, day, 12, 0);
        ChineseCalendar lunar = new ChineseCalendar(solar.getTime());
        mMonth = lunar.get(ChineseCalendar.MONTH) + 1;
        mDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        mLeap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
    }

    public boolean isLeapMonth() {
        return mLeap;
    }

    /** The last converted lunar date as month.day, e.g. "8.15". */
    public String getStringValue() {
        return mMonth + "." + mDay;
    }

    public boolean isHoliday(Time t) {
        return mHolidays.contains(key(t.year, t.month, t.monthDay));
    }

    public boolean isSubstHoliday(Time t) {
        return mSubstHolidays.contains(key(t.year, t.month, t.monthDay));
    }

    /** Marks a day (month0 0-based) as a holiday or, with substitute, as a substitute holiday. */
    public void setHoliday(int year, int month0, int day, boolean substitute) {
        (substitute ? mSubstHolidays : mHolidays).add(key(year, month0, day));
    }

    private static String key(int year, int month0, int day) {
        return year + "-" + month0 + "-" + day;
    }
}
