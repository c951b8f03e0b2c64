package com.sec.android.widgetapp.SPlannerAppWidget.utils;

/**
 * The project's log calls, handed to android.util.Log. A null message is logged as "null".
 */
public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, String.valueOf(msg));
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, String.valueOf(msg));
    }
}
