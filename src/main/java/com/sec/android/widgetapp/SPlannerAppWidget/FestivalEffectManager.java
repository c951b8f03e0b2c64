/*
 * Keeps one process-wide list of holiday and working-day entries read from a holiday content
 * provider, and classifies a given date against it. isFestivalEffectDay first calls
 * updateHolidayList, which starts an asynchronous query only when the list is empty. The handler's
 * onQueryComplete fills the list through buildFromCursor, so a lookup made before that completes
 * sees an empty list and gets TYPE_INVALID. A static timestamp limits queries to one per second,
 * and clearHolidayList empties the list so that the next lookup loads it again.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.util.ArrayList;

public class FestivalEffectManager {
    private static final String TAG = "FestivalEffectManager";

    public static final int TYPE_INVALID = -1;
    public static final int TYPE_HOLIDAY = 1;
    public static final int TYPE_WORKING_DAY = 2;
    // Singleton
    private static FestivalEffectManager sInstance = null;
    /**
     * Start time of the last query. It is static and starts at zero, so the first request is
     * always let through.
     */
    private static long sPreUpdateHolidayListTime = 0;

    private final ArrayList<EventInfo> mHolidayEvents;

    private static final String[] CHINA_HOLIDAY_PROJECTION = {
            "_id",
            "title",
            "begin",
            "startDay"
    };

    private final static Uri CHINA_HOLIDAY_URI = Uri.parse("content://com.sec.android.chinaholiday/holidays_with_workingday");


    private FestivalEffectManager() {
        mHolidayEvents = new ArrayList<EventInfo>();
    }

    public static synchronized FestivalEffectManager getInstance() {
        if (sInstance == null) {
            sInstance = new FestivalEffectManager();

        }

        return sInstance;
    }

    public void clearHolidayList() {
        Log.d(TAG, "clearHolidayList");
        if (mHolidayEvents != null) {
            mHolidayEvents.clear();
        }
    }

    public void updateHolidayList(ContentResolver cr) {
        // Nothing is queried without a resolver or while the list already has entries.
        if (cr != null && mHolidayEvents.isEmpty() == true) {

            long curUpdateHolidayListTime = System.currentTimeMillis();
            Log.d(TAG, "updateHolidayList " + sPreUpdateHolidayListTime + " " + curUpdateHolidayListTime);

            // Example: the last query started at 10,000 ms and this call comes at 10,500. The gap
            // of 500 is below 1,000, so no query starts; a call at 11,000 or later starts one.
            if (curUpdateHolidayListTime - sPreUpdateHolidayListTime < DateUtils.SECOND_IN_MILLIS) {
                Log.d(TAG,"updateHolidayList : too already update request");
            } else {
                sPreUpdateHolidayListTime = curUpdateHolidayListTime;

                QueryHandler queryHandler = new QueryHandler(cr);
                // The token and cookie are not read in onQueryComplete. With no selection and no
                // sort order, every row of the provider comes back.
                queryHandler
                        .startQuery(-1, null, CHINA_HOLIDAY_URI, CHINA_HOLIDAY_PROJECTION,
                                null, null, null);
            }
        }
    }

    private void buildFromCursor(Cursor cur) {
        if (cur == null) {
            Log.d(TAG,"china holiday cursor is null");
            return;
        }

        try {

            // Columns are read by index in projection order: id, title, begin, startDay.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    EventInfo ei = new EventInfo();

                    ei.id = cur.getInt(0);
                    ei.title = cur.getString(1);
                    ei.begin = cur.getInt(2);
                    ei.startDay = cur.getInt(3);

                    mHolidayEvents.add(ei);
                } while (cur.moveToNext());
            }

        } finally {
            // The cursor is closed even when reading a row throws.
            if (cur != null) {
                cur.close();
            }
        }
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // AsyncQueryHandler calls this on the thread that created the handler, so the list is
            // filled there and not on the worker thread.
            super.onQueryComplete(token, cookie, cursor);

            buildFromCursor(cursor);
        }
    }

    public int isFestivalEffectDay(ContentResolver cr, Time t) {

        // A matching entry counts as a holiday unless its title is exactly "WorkingDay".
        int ret = TYPE_HOLIDAY;

        updateHolidayList(cr);

        // normalize(true) returns the instant in milliseconds; together with the GMT offset it
        // becomes a Julian day that is compared with each entry's startDay.
        int curJulianDay = Utils.getJulianDay(t.normalize(true), t.gmtoff);

        // The first entry with the same day decides the result. Example: an entry titled
        // "WorkingDay" on that day gives TYPE_WORKING_DAY, any other title gives TYPE_HOLIDAY, and
        // no match gives TYPE_INVALID.
        for (EventInfo event : mHolidayEvents) {
            if (curJulianDay == event.startDay) {

                if ("WorkingDay".equals(event.title)) {
                    ret = TYPE_WORKING_DAY;
                }

                return ret;
            }
        }

        return TYPE_INVALID;
    }

    private class EventInfo {
        int id;
        String title;
        int begin;
        int startDay;
    }

}
