/*
 * Checks FestivalEffectManager's day types against a holiday provider registered in the test with
 * one holiday and one working day in February 2024. The manager is a process-wide singleton whose
 * holiday list loads asynchronously and is throttled by its last query time, so both static fields
 * are reset around each test. Because a result can arrive later, waitFor polls until the expected
 * type appears.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.format.Time;

import com.sec.android.chinaholiday.ChinaHolidayProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FestivalEffectManagerTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    @After
    public void freshCache() {
        // One cache per process: each test starts empty, its last query long ago.
        ReflectionHelpers.setStaticField(FestivalEffectManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FestivalEffectManager.class, "sPreUpdateHolidayListTime", 0L);
    }

    /** Registers the holiday provider stand-in with a holiday on 2024-02-10 and a working day on 2024-02-04. */
    private void holidayProvider() {
        // The provider must be registered under this authority before the manager queries it;
        // until then every day is TYPE_INVALID.
        Robolectric.setupContentProvider(ChinaHolidayProviderStandIn.class, "com.sec.android.chinaholiday");
        Uri uri = Uri.parse("content://com.sec.android.chinaholiday/holidays_with_workingday");
        Object[][] rows = { { "Spring Festival", 2460351 }, { "WorkingDay", 2460345 } };
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("title", (String) row[0]);
            values.put("startDay", (Integer) row[1]);
            // 2440588 is the Julian day of 1970-01-01, so, for example, (2460351 - 2440588) *
            // 86400000 = 19763 days in ms is midnight UTC on 2024-02-10.
            values.put("begin", ((Integer) row[1] - 2440588L) * 86400000L);
            cr.insert(uri, values);
        }
    }

    /**
     * Time.set takes a 0-based month, so 1 means February.
     */
    private int type(int dayOfFebruary2024) {
        Time time = new Time();
        time.set(dayOfFebruary2024, 1, 2024);
        return FestivalEffectManager.getInstance().isFestivalEffectDay(cr, time);
    }

    /** Holidays give 1, working days 2, other days -1. */
    @Test
    public void marksHolidaysAndWorkingDays() {
        holidayProvider();
        FestivalEffectManager.getInstance().updateHolidayList(cr);
        // The list fills in the background after updateHolidayList, so the holiday is polled for
        // rather than asserted at once.
        CalendarTestData.waitFor(() -> type(10) == FestivalEffectManager.TYPE_HOLIDAY);
        assertEquals(FestivalEffectManager.TYPE_WORKING_DAY, type(4));
        assertEquals(FestivalEffectManager.TYPE_INVALID, type(11));
    }

    /** Without the provider nothing is marked, and a repeat within 1 s does not query again. */
    @Test
    public void noProviderAndRepeatWithinASecondMarkNothing() {
        assertEquals(FestivalEffectManager.TYPE_INVALID, type(10));
        holidayProvider();
        // The first call already queried, with no provider, and stamped the time; this call comes
        // within 1 s, so no new query is made and the new rows are not seen.
        assertEquals(FestivalEffectManager.TYPE_INVALID, type(10));

        long last = ReflectionHelpers.getStaticField(FestivalEffectManager.class, "sPreUpdateHolidayListTime");
        // Moving the stamp back 1000 ms makes the last query look a second old, so the next call
        // queries again and finds 10 Feb.
        ReflectionHelpers.setStaticField(FestivalEffectManager.class, "sPreUpdateHolidayListTime", last - 1000);
        CalendarTestData.waitFor(() -> type(10) == FestivalEffectManager.TYPE_HOLIDAY);
    }
}
