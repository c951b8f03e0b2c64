/*
 * Stand-in for the vendor framework's date utilities: one instant formatted with DateUtils flags in the
 * given zone (null = the device zone).
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Formatter;

public class TwDateUtils {
    public static String formatDateTime(Context context, long millis, int flags, String tz) {
        return DateUtils.formatDateRange(context, new Formatter(), millis, millis, flags, tz).toString();
    }
}
