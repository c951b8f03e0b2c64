/*
 * Drives the surface widget through the launcher host from start(true), which adds instances by
 * theme name and then resumes, pauses, removes and destroys them, and checks what each instance's
 * root view shows. Data goes in through insert and preference calls, and settle() runs the main
 * looper in 500 ms steps so that loads and delayed refreshes are done before the asserts. The
 * Today title is compared with dayTitle, the list with rows(), and the app's shadow is checked for
 * bound relay connections and for observers on the Events and CalendarCache URIs. start sets the
 * device clock to real time, so every date here is today's.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;

import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

/** The widget as the launcher and the system drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class SPlannerSurfaceWidgetTest {
    // The Robolectric application; its shadow and its resolver's shadow expose the service
    // connections and content observers that the tests assert on.
    private final Application app = RuntimeEnvironment.getApplication();

    // Reads the header of an instance with the Today layout; on a month-layout root findViewById
    // returns null and the cast text then fails.
    private static String title(Home home, int instance) {
        return text(home.host.getRoot(instance), R.id.dateoftoday);
    }

    /** The relay is bound, events and the calendar cache observed, prefs read, the theme picked by name. */
    @Test
    public void contentRequestBindsObservesAndPicksTheTheme() {
        Home home = start(true);
        preference("preferences_hide_completed_task", true);
        // Both tasks are due at today's midnight, but with preferences_hide_completed_task set
        // only the open one may be listed.
        insert("syncTasks", "subject", "Done", "utc_due_date", today(0, 0), "complete", 1);
        insert("syncTasks", "subject", "Open", "utc_due_date", today(0, 0));
        // names and todayLayout pair by index: null, "Bogus" and "TransparentMonth" get the month
        // layout, and the three names with "Today" get the Today layout.
        String[] names = {null, "Bogus", "Today", "Today_mini", "TransparentMonth", "Transparent_Today_mini"};
        boolean[] todayLayout = {false, false, true, true, false, true};
        for (int i = 0; i < names.length; i++) {
            View root = home.host.getRoot(home.host.add(names[i]));
            // The name is the failure message, so a failing theme is reported by name; each root
            // must have exactly one of the two views.
            assertEquals(names[i], todayLayout[i], root.findViewById(R.id.dateoftoday) != null);
            assertEquals(names[i], !todayLayout[i], root.findViewById(R.id.month_switcher) != null);
        }
        settle();
        // The instance with id 3 shows only the open task, because the completed one is hidden;
        // the leading newline comes from rows().
        assertEquals("\n  Open", rows(home.host.getRoot(3)));
        // Adding instances is enough to bind the relay service and register both observers; no
        // resume is needed.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.Events.CONTENT_URI).isEmpty());
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.CalendarCache.URI).isEmpty());
    }

    /** Content requested again for a placed month: its theme is replaced, and the instance resumes and refreshes. */
    @Test
    public void contentRequestedAgainReplacesTheTheme() {
        Home home = start(true);
        int i = home.host.add("Month");
        // A second content request for an id the host has already placed, followed by a resume,
        // must leave a working month.
        home.widget.onContentRequest(i);
        home.host.resume(i);
        settle();
        View root = home.host.getRoot(i);
        // In the US locale "%tb %<tY" gives the short month and the year, for example "Mar 2024",
        // which must equal the month and year labels joined by a space.
        assertEquals(String.format(Locale.US, "%tb %<tY", Calendar.getInstance()),
                text(root, R.id.month) + " " + text(root, R.id.year));
    }

    /** A resume comes back as a refresh with fresh prefs; a paused theme skips midnight, resumes on the new day. */
    @Test
    public void resumeRefreshesAndPauseDropsTheMidnightJump() {
        Home home = start(true);
        // One completed task at today's midnight and one at tomorrow's, since today(24, 0) rolls
        // over into the next day.
        insert("syncTasks", "subject", "Done", "utc_due_date", today(0, 0), "complete", 1);
        insert("syncTasks", "subject", "Done too", "utc_due_date", today(24, 0), "complete", 1);
        int i = home.host.add("Today");
        home.host.resume(i);
        settle();
        // The preference is not set yet, so the completed task still shows.
        assertEquals("\n  Done", rows(home.host.getRoot(i)));

        home.host.pause(i);
        preference("preferences_hide_completed_task", true);
        forgetPreferenceFetch();
        // A full day on the looper passes midnight while the instance is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        // The paused instance keeps today's title, so the midnight jump was skipped.
        assertEquals(dayTitle(0, true), title(home, i));
        home.host.resume(i);
        settle();
        // On resume the title moves to the new day with "Today ", and the list is empty because
        // "Done too" is complete and the fresh prefs now hide it.
        assertEquals(dayTitle(1, true), title(home, i));
        assertEquals("", rows(home.host.getRoot(i)));
    }

    /** A new event shows at once; a burst of changes refreshes once, 900 ms later. */
    @Test
    public void eventChangesRefreshTheThemes() {
        Home home = start(true);
        long calendar = insert("calendars", "account_type", "LOCAL");
        int i = home.host.add("Today");
        home.host.resume(i);
        settle();
        insert("events", "calendar_id", calendar, "title", "New", "dtstart", today(9, 0), "dtend", today(10, 0));
        // 250 ms lets the first change through; waitFor then polls until the row shows with its
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        waitFor(() -> rows(home.host.getRoot(i)).equals("\n  New | 9:00 AM - 10:00 AM"));

        // One quiet second separates the next two inserts from the first change, so they count as
        // one new burst.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        insert("events", "calendar_id", calendar, "title", "A", "dtstart", today(11, 0), "dtend", today(12, 0));
        insert("events", "calendar_id", calendar, "title", "B", "dtstart", today(13, 0), "dtend", today(14, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
        // At 850 ms, which is under the 900 ms delay, the list still shows only the first event.
        assertEquals("\n  New | 9:00 AM - 10:00 AM", rows(home.host.getRoot(i)));
        settle();
        // settle() adds 1500 ms, so the burst has refreshed, and both new events follow the
        // earlier one.
        assertTrue(rows(home.host.getRoot(i)).endsWith("\n  A | 11:00 AM - 12:00 PM\n  B | 1:00 PM - 2:00 PM"));
    }

    /** TIME_SET refreshes the shown day and sends the theme to today at its next resume; DATE_CHANGED at once. */
    @Test
    public void relayedChangesRefreshOrGoToToday() {
        Home home = start(true);
        int i = home.host.add("Today");
        home.host.resume(i);
        settle();
        // The next arrow moves the Today instance to tomorrow.
        tap(home, i, R.id.next_month);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        settle();
        // TIME_SET refreshes the shown day but keeps tomorrow, without the "Today " prefix.
        assertEquals(dayTitle(1, false), title(home, i));
        home.host.pause(i);
        home.host.resume(i);
        settle();
        // The pause and resume after TIME_SET bring the instance back to today.
        assertEquals(dayTitle(0, true), title(home, i));

        tap(home, i, R.id.next_month);
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        settle();
        // DATE_CHANGED goes to today at once, with no pause or resume.
        assertEquals(dayTitle(0, true), title(home, i));
    }

    /** A calendar cache change makes the next zone read re-query; the description is today in that zone. */
    @Test
    public void calendarCacheChangeRereadsTheZoneForTheDescription() {
        Home home = start(true);
        int i = home.host.add("Today");
        settle();
        // A zone where it is already tomorrow or still yesterday.
        String zone = new java.util.GregorianCalendar().get(java.util.Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Etc/GMT-14";
        // Cleared so that the later assert shows the cache change set it again.
        CalendarUtils.mFirstTZRequest = false;
        insert("properties", "key", "timezoneType", "value", "home");
        insert("properties", "key", "timezoneInstances", "value", zone);
        // Idling delivers the CalendarCache observer callback for the two property inserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CalendarUtils.mFirstTZRequest);
        final boolean[] read = new boolean[1];
        // The callback form starts the zone read; waitFor blocks until it reports back, and then
        // the plain call returns the stored zone.
        Utils.getTimeZone(home.widget, () -> read[0] = true);
        waitFor(() -> read[0]);
        assertEquals(zone, Utils.getTimeZone(home.widget, null));

        long now = System.currentTimeMillis();
        // The content description is today's date formatted in the home zone, which is a different
        // day from the device's.
        assertEquals(DateUtils.formatDateRange(app, new Formatter(), now, now, DateUtils.FORMAT_SHOW_DATE, zone).toString(),
                home.host.getContentDescription(i));
        // With preferences_today_tz set to 1, the description follows the device zone instead.
        preference("preferences_today_tz", 1);
        assertEquals(DateUtils.formatDateTime(app, now, DateUtils.FORMAT_SHOW_DATE), home.host.getContentDescription(i));
    }

    /**
     * A removed instance's theme is destroyed while the other refreshes, also after a late pause and destroy
     * for the removed id; the last destroy lets go of everything.
     */
    @Test
    public void destroyReleasesOneThemeThenEverything() {
        Home home = start(true);
        long calendar = insert("calendars", "account_type", "LOCAL");
        int first = home.host.add("Today");
        int second = home.host.add("Today");
        settle();
        // The root is kept before removal so that the removed instance can still be checked.
        View removed = home.host.getRoot(first);
        home.host.remove(first);
        // A late pause and a second remove for the same id must neither fail nor bring the theme
        // back.
        home.host.pause(first);
        home.host.remove(first);
        insert("events", "calendar_id", calendar, "title", "New", "dtstart", today(9, 0), "dtend", today(10, 0));
        settle();
        // Only the remaining instance refreshes for the new event; the removed list stays empty
        // and its next arrow has lost its listener.
        assertEquals("", rows(removed));
        assertEquals("\n  New | 9:00 AM - 10:00 AM", rows(home.host.getRoot(second)));
        assertFalse(removed.findViewById(R.id.next_month).hasOnClickListeners());
        assertTrue(home.host.getRoot(second).findViewById(R.id.next_month).hasOnClickListeners());

        // Destroying the host unbinds exactly one relay connection and unregisters both observers.
        home.host.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.Events.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.CalendarCache.URI).isEmpty());
    }
}
