/*
 * Turns calendar fields into localized display text. Each method sets the wanted field on a
 * Calendar and formats its time with a SimpleDateFormat in the default locale. The month and
 * weekday methods build a formatter on each call from a length code. The day and year methods
 * share one cached formatter whose pattern comes from string resources.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.utils;

import android.content.Context;

import com.sec.android.widgetapp.SPlannerAppWidget.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SecDateUtils {
    public static final int LENGTH_LONG = 3;
    public static final int LENGTH_MEDIUM = 2;
    public static final int LENGTH_SHORT = 1;
    public static final int LENGTH_SHORTEST = 0;

    /**
     * Shared by getDayString and getYearString; sLocale is the default locale it was built under.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat();
    private static Locale sLocale = Locale.getDefault();

    /**
     * month is zero-based. Any length other than LENGTH_SHORT or LENGTH_MEDIUM, including
     * LENGTH_SHORTEST, gives the full month name.
     */
    public static String getMonthString(int month, int length, boolean standalone) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, month);
        // Pins the day so the month cannot roll over: on the 31st, month 1 (February) resolves to
        // 15 February instead of spilling into March.
        cal.set(Calendar.DATE, 15);
        String shortPattern = "MMM";
        String mediumPattern = "MMM";
        String longPattern = "MMMM";
        boolean isChinese = Utils.isChinese();
        // The L patterns give the standalone month form, used only when Utils.isChinese() is
        // false.
        if (!isChinese && standalone) {
            shortPattern = "LLL";
            mediumPattern = "LLL";
            longPattern = "LLLL";
        }
        SimpleDateFormat monthDate;
        if (length == LENGTH_SHORT) {
            monthDate = new SimpleDateFormat(shortPattern, Locale.getDefault());
        } else if (length == LENGTH_MEDIUM) {
            monthDate = new SimpleDateFormat(mediumPattern, Locale.getDefault());
        } else {
            monthDate = new SimpleDateFormat(longPattern, Locale.getDefault());
        }
        return monthDate.format(cal.getTime());
    }

    public static String getDayOfWeekString(int day, int length) {
        Calendar cal = Calendar.getInstance();
        // day uses Calendar numbering, 1 (Sunday) to 7 (Saturday), and selects that weekday within
        // the current week.
        cal.set(Calendar.DAY_OF_WEEK, day);
        SimpleDateFormat dayOfWeek;
        if (length == LENGTH_SHORTEST) {
            dayOfWeek = new SimpleDateFormat("EEEEE", Locale.getDefault());
        } else if (length == LENGTH_SHORT) {
            dayOfWeek = new SimpleDateFormat("EE", Locale.getDefault());
        } else if (length == LENGTH_MEDIUM) {
            dayOfWeek = new SimpleDateFormat("EEE", Locale.getDefault());
        } else {
            dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
        }
        return dayOfWeek.format(cal.getTime());
    }

    public static String getDayString(Context context, int day) {
        Calendar cal = Calendar.getInstance();
        // Clearing all fields makes the result independent of the current date and time.
        cal.clear();
        cal.set(Calendar.DAY_OF_MONTH, day);
        // SimpleDateFormat() captures the default locale when it is built, so the cached formatter
        // is rebuilt after a locale change.
        if (!sLocale.equals(Locale.getDefault())) {
            sLocale = Locale.getDefault();
            sDateFormat = new SimpleDateFormat();
        }
        sDateFormat.applyPattern(context.getResources().getString(R.string.day_format));
        sDateFormat.setTimeZone(cal.getTimeZone());
        return sDateFormat.format(cal.getTime());
    }

    public static String getYearString(Context context, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // Choose a day in the middle of the year for generating the string
        // to avoid getting the year of the prev/next year
        cal.set(Calendar.DAY_OF_YEAR, 150);
        if (!sLocale.equals(Locale.getDefault())) {
            sLocale = Locale.getDefault();
            sDateFormat = new SimpleDateFormat();
        }
        sDateFormat.applyPattern(context.getResources().getString(R.string.year_format));
        return sDateFormat.format(cal.getTime());
    }
}
