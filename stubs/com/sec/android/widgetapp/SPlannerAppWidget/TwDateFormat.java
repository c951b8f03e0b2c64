/*
 * Stand-in for the vendor framework's date formatter: formats a pattern of android.text.format.DateFormat
 * in the given zone (null = the device zone). The view type is ignored.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

public class TwDateFormat {
    public static CharSequence format(String pattern, long millis, String tz, String viewType) {
        Calendar calendar = Calendar.getInstance(tz != null ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        calendar.setTimeInMillis(millis);
        return DateFormat.format(pattern, calendar);
    }
}
