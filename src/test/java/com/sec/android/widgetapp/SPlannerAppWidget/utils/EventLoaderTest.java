/*
 * Exercises EventLoader against the calendar test provider. A request gives a day count, an output
 * list, a Julian start day, and success and cancel callbacks; the loader fills the list on its
 * background thread. The first test expects declined events to be dropped when the preference asks
 * for it, day spans in the device zone (UTC for all-day events), and the success callback to run
 * on the waiting test thread. The second test queues two requests before the thread starts and
 * expects only the later one to load and the earlier one's cancel callback to fire. It then
 * expects the loader to serve a new request after clear().
 */
package com.sec.android.widgetapp.SPlannerAppWidget.utils;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventLoaderTest {
    private static final String TOKYO = "Asia/Tokyo";
    /**
     * The device zone is captured at construction and restored after each test, because the first
     * test changes the JVM default zone.
     */
    private final TimeZone mDeviceZone = TimeZone.getDefault();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mDeviceZone);
    }

    private long event(long calendar, String title, long start, long end, boolean allDay, int status) {
        return insert("events", "calendar_id", calendar, "title", title, "dtstart", start, "dtend", end,
                "allDay", allDay ? 1 : 0, "selfAttendeeStatus", status);
    }

    @Test
    public void loadsTheInstancesOfThreeDaysWithoutDeclinedOnesOnTheCallersThread() {
        TimeZone.setDefault(TimeZone.getTimeZone(TOKYO));
        calendarProvider();
        preferenceProvider();
        preference("preferences_hide_declined", true);
        long calendar = insert("calendars", "account_type", "LOCAL", "calendar_color", 0xff00ff00);
        event(calendar, "Meeting", millis(TOKYO, 2024, 3, 5, 8, 0), millis(TOKYO, 2024, 3, 5, 9, 0), false, 1);
        // This event has selfAttendeeStatus 2, and it is the one expected to be missing from the
        // result while preferences_hide_declined is on.
        event(calendar, "Declined", millis(TOKYO, 2024, 3, 5, 12, 0), millis(TOKYO, 2024, 3, 5, 13, 0), false, 2);
        // All-day events are stored at UTC midnights and counted in UTC. Holiday ends at 00:00 on
        // March 7, which the provider pulls back to March 6, so it spans day 1 to day 1. Trip, for
        // the same reason, spans day 1 to day 3.
        event(calendar, "Holiday", millis("UTC", 2024, 3, 6, 0, 0), millis("UTC", 2024, 3, 7, 0, 0), true, 0);
        event(calendar, "Trip", millis("UTC", 2024, 3, 6, 0, 0), millis("UTC", 2024, 3, 9, 0, 0), true, 0);
        // Late ends at Tokyo midnight, so its end day is pulled back to March 7 (day 2). Later
        // starts on day 3, outside a three-day load of days 0 to 2, so it is expected to be
        // absent.
        event(calendar, "Late", millis(TOKYO, 2024, 3, 7, 22, 0), millis(TOKYO, 2024, 3, 8, 0, 0), false, 0);
        event(calendar, "Later", millis(TOKYO, 2024, 3, 8, 10, 0), millis(TOKYO, 2024, 3, 8, 11, 0), false, 0);
        // 9 * 3600 is Tokyo's offset from UTC in seconds, matching the default zone set above, so
        // day is the Julian day of March 5 in Tokyo.
        int day = Utils.getJulianDay(millis(TOKYO, 2024, 3, 5, 0, 0), 9 * 3600);

        final Thread[] callbackThread = new Thread[1];
        ArrayList<Event> events = new ArrayList<Event>();
        EventLoader loader = new EventLoader(mContext);
        loader.startBackgroundThread();
        loader.loadEventsInBackground(3, events, day, () -> callbackThread[0] = Thread.currentThread(), null);
        // The assertion below expects the success callback on this test thread and not the
        // loader's thread, so it can only run while waitFor is waiting.
        waitFor(() -> callbackThread[0] != null);
        loader.stopBackgroundThread();

        assertEquals(Thread.currentThread(), callbackThread[0]);
        List<String> loaded = new ArrayList<String>();
        for (Event e : events) {
            loaded.add(e.title + " " + (e.startDay - day) + "-" + (e.endDay - day) + (e.allDay ? " all-day" : ""));
        }
        assertEquals(Arrays.asList("Meeting 0-0", "Holiday 1-1 all-day", "Trip 1-3 all-day", "Late 2-2"), loaded);
        // The event has no eventColor, so its color is expected to come from the calendar's
        // calendar_color.
        assertEquals(0xff00ff00, events.get(0).color);
    }

    @Test
    public void aNewerRequestSupersedesTheQueuedOneAndClearKeepsTheLoaderUsable() {
        calendarProvider();
        long calendar = insert("calendars", "account_type", "LOCAL");
        long start = millis("UTC", 2024, 3, 5, 10, 0);
        event(calendar, "Meeting", start, start + 3600000, false, 0);
        int day = Utils.getJulianDay(start, 0);

        final List<String> log = new ArrayList<String>();
        ArrayList<Event> first = new ArrayList<Event>();
        ArrayList<Event> second = new ArrayList<Event>();
        ArrayList<Event> third = new ArrayList<Event>();
        EventLoader loader = new EventLoader(mContext);
        // Both requests are queued before startBackgroundThread, so the second replaces the first
        // before anything loads, and first is expected to stay empty.
        loader.loadEventsInBackground(1, first, day, () -> log.add("first loaded"), () -> log.add("first cancelled"));
        loader.loadEventsInBackground(1, second, day, () -> log.add("second loaded"), null);
        loader.startBackgroundThread();
        waitFor(() -> log.contains("second loaded"));
        assertEquals(Arrays.asList("first cancelled", "second loaded"), log);
        assertTrue(first.isEmpty());
        assertEquals(1, second.size());

        // After clear() a new request is queued without restarting the thread, to show that the
        // loader still serves requests.
        loader.clear();
        loader.loadEventsInBackground(1, third, day, () -> log.add("third loaded"), null);
        waitFor(() -> log.contains("third loaded"));
        assertEquals(1, third.size());
        loader.stopBackgroundThread();
    }
}
