/*
 * Checks that SPlannerPreferenceManager.fetchEntirePreference fills its static getters from the
 * calendar preference provider under Robolectric. Four boolean switches, the timezone choice and
 * the week start day are set, fetched and read back. A second fetch less than a second after the
 * first is expected to leave the week start as it was. With no provider, every getter is expected
 * to return its default.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.preference;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SPlannerPreferenceManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void fetchesTheSwitchesAndWeekStartAndSkipsARepeatWithinASecond() throws InterruptedException {
        preferenceProvider();
        for (String key : new String[] { "preferences_weather", "preferences_hide_declined",
                "preferences_hide_contacts_events", "preferences_hide_completed_task" }) {
            preference(key, true);
        }
        // The value "1" is expected to make usedSystemTimezone() true. The week start "2" is
        // expected to come back from Utils.getFirstDayOfWeek as Calendar.MONDAY, whose value is
        // also 2.
        preference("preferences_today_tz", "1");
        preference("preferences_week_start_day", "2");

        SPlannerPreferenceManager.fetchEntirePreference(mContext);
        assertTrue(SPlannerPreferenceManager.weatherOn() && SPlannerPreferenceManager.hideDeclinedEvent()
                && SPlannerPreferenceManager.hideContactsEvents() && SPlannerPreferenceManager.hideCompletedTask());
        assertTrue(SPlannerPreferenceManager.usedSystemTimezone());
        assertEquals(Calendar.MONDAY, com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils.getFirstDayOfWeek(mContext));

        // The new value 7 is stored, but the fetch below runs only a few milliseconds after the
        // first.
        preference("preferences_week_start_day", "7");
        // A repeat in the same millisecond is not a repeat "within the last second": let the clock move.
        Thread.sleep(5);
        SPlannerPreferenceManager.fetchEntirePreference(mContext);
        // That second fetch is expected to be skipped, so the week start stays at 2 and not 7.
        assertEquals(2, SPlannerPreferenceManager.getWeekStartDay());
    }

    @Test
    public void withoutTheProviderTheDefaults() {
        forgetPreferenceFetch();
        SPlannerPreferenceManager.fetchEntirePreference(mContext);
        // After forgetPreferenceFetch, all four switches are expected to read false and the
        // timezone flag to be off.
        assertFalse(SPlannerPreferenceManager.weatherOn() || SPlannerPreferenceManager.hideDeclinedEvent()
                || SPlannerPreferenceManager.hideContactsEvents() || SPlannerPreferenceManager.hideCompletedTask());
        assertFalse(SPlannerPreferenceManager.usedSystemTimezone());
        assertEquals(SPlannerPreferenceManager.WEEK_START_DEFAULT, SPlannerPreferenceManager.getWeekStartDay());
    }
}
