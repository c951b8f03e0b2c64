/*
 * Robolectric tests of SPlannerAppWidgetActivity itself. They cover which theme it builds for each
 * widget name, and how lifecycle callbacks, service-relayed broadcasts and event changes reach
 * that theme. They also check that the service and the events content observer are bound on start
 * and released on destroy. A Probe is written into the private mTheme field after start, so every
 * call the activity then forwards is recorded in order.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.ActivityWidgetExample.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.insert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The same two SurfaceWidgetExample shadows as in the month tests apply here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class SPlannerAppWidgetActivityTest {
    /** Stands in the activity for the theme it built and records what reaches it. */
    static class Probe implements ActivityWidgetTheme {
        /**
         * Only resume, pause, destroy and refresh are recorded; touch events and day reloads leave
         * no trace.
         */
        final List<String> calls = new ArrayList<String>();

        public void onResume() { calls.add("resume"); }
        public void onPause() { calls.add("pause"); }
        public void onDestroy() { calls.add("destroy"); }
        public boolean onTouchEvent(MotionEvent ev) { return false; }
        public void onRefresh() { calls.add("refresh"); }
        public void reloadCurrentDayEvents() { }
    }

    private static Probe probe(SPlannerAppWidgetActivity activity) {
        Probe probe = new Probe();
        // Set after start, so start-up calls are not recorded; a theme the activity rebuilds later
        // replaces the probe.
        ReflectionHelpers.setField(activity, "mTheme", probe);
        return probe;
    }

    /** The root service is bound, events are watched, each name builds its theme, others the month. */
    @Test
    public void startBindsTheServiceWatchesEventsAndBuildsTheNamedTheme() {
        at(2024, 3, 15, 10, 0);
        // Parallel to themes: any name not listed, such as "Unknown", falls back to MonthTheme.
        String[] names = { "Agenda_mini", "Task", "Today_mini", "Days", "Unknown" };
        Class<?>[] themes = { AgendaTheme.class, TaskTheme.class, TodayTheme.class, DaysTheme.class, MonthTheme.class };
        SPlannerAppWidgetActivity activity = null;
        for (int i = 0; i < names.length; i++) {
            activity = start(names[i]).get();
            assertEquals(themes[i], activity.getWidgetTheme().getClass());
        }
        // Checked on the last activity the loop started.
        assertTrue(activity.mBound);
        assertNotNull(activity.mService);
        assertFalse(shadowOf(activity.getContentResolver())
                .getContentObservers(CalendarContract.Events.CONTENT_URI).isEmpty());
    }

    /** Pause and resume reach the theme, a configuration change builds it anew, destroy unbinds. */
    @Test
    public void lifecycleReachesTheThemeAndDestroyUnbinds() {
        at(2024, 3, 15, 10, 0);
        ActivityController<SPlannerAppWidgetActivity> controller = start("Days");
        SPlannerAppWidgetActivity activity = controller.get();
        Probe probe = probe(activity);
        // Both the controller's lifecycle and fireOnPause/fireOnResume run, yet one pause and one
        // resume are expected, so only one of the two routes may reach the theme.
        controller.pause().resume();
        activity.fireOnPause();
        activity.fireOnResume();
        assertEquals(Arrays.asList("pause", "resume"), probe.calls);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The configuration change builds a real DaysTheme in place of the probe.
        assertEquals(DaysTheme.class, activity.getWidgetTheme().getClass());

        controller.pause().stop().destroy();
        assertFalse(activity.mBound);
        // Exactly one service connection is unbound on destroy.
        assertEquals(1, shadowOf((Application) activity.getApplicationContext()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(activity.getContentResolver())
                .getContentObservers(CalendarContract.Events.CONTENT_URI).isEmpty());
    }

    /** Time, date, zone, date-format and shared-setting changes come through the service; event changes too. */
    @Test
    public void serviceRelaysAndEventChangesRefreshTheTheme() {
        at(2024, 3, 15, 10, 0);
        Probe probe = probe(start("Agenda").get());
        // Settling after each broadcast lets every refresh be counted separately; the key and
        // value extras are the ones CHANGESHARE reads.
        for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, "clock.date_format_changed", "com.android.calendar.CHANGESHARE" }) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(action).putExtra("key", "k").putExtra("value", "v"));
            settle();
        }
        insert("events", "title", "New", "dtstart", 0L, "dtend", 0L);
        settle();
        // Five relayed broadcasts plus the event insert seen by the content observer give six
        // refreshes.
        assertEquals(Arrays.asList("refresh", "refresh", "refresh", "refresh", "refresh", "refresh"), probe.calls);
    }

    /** A shared calendar setting sent to the service is kept; a Monday week start heads the month. */
    @Test
    public void sharedSettingIsKeptAndUsed() {
        at(2024, 3, 15, 10, 0);
        ActivityController<SPlannerAppWidgetActivity> controller = start("Month");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.calendar.CHANGESHARE")
                .putExtra("key", "preferences_week_start_day").putExtra("value", "2"));
        settle();
        assertEquals("2", RuntimeEnvironment.getApplication().getSharedPreferences("preferfromCalendar",
                Context.MODE_MULTI_PROCESS).getString("preferences_week_start_day", null));
        // The header shows the kept setting only after pause and resume.
        controller.pause().resume();
        assertEquals("Mon", ((TextView) controller.get().findViewById(R.id.day0)).getText().toString());
    }
}
