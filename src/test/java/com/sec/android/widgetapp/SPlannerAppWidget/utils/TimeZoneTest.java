/*
 * Checks that Utils.getTimeZone follows the calendar cache's timezoneType and timezoneInstances
 * rows: "home" is expected to give the stored zone, and "auto" the device zone.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.utils;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private int mCallbacks;

    private String reread() {
        int before = mCallbacks;
        // Setting mFirstTZRequest forces a fresh read. The callback counts finished reads, so
        // waitFor returns once this read is done, and the plain call after it returns the zone
        // that was read.
        CalendarUtils.mFirstTZRequest = true;
        Utils.getTimeZone(mContext, () -> mCallbacks++);
        waitFor(() -> mCallbacks > before);
        return Utils.getTimeZone(mContext, null);
    }

    @Test
    public void theHomeZoneWhenTheCalendarCacheSaysHomeElseTheDeviceZone() {
        calendarProvider();
        // The home zone is picked to differ from the device zone, so the two assertions can tell
        // the two zones apart.
        String home = Time.getCurrentTimezone().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo";
        insert("properties", "key", "timezoneType", "value", "home");
        insert("properties", "key", "timezoneInstances", "value", home);
        assertEquals(home, reread());

        insert("properties", "key", "timezoneType", "value", "auto");
        assertEquals(Time.getCurrentTimezone(), reread());
    }
}
