/*
 * Stand-in for the calendar app's task contract: the URI of its task accounts table.
 */
package com.android.calendar;

import android.net.Uri;

public final class TaskContract {
    public static final class TasksAccounts {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/TasksAccounts");
    }
}
