/*
 * Starts the Agenda themes of the widget activity under Robolectric and checks the agenda list's
 * rows, its background, its empty view and what its clicks start. Every test first calls at(2024,
 * 3, 15, 10, 30), and all expected rows and times assume 10:30 on Fri 15 Mar 2024. The default
 * rows include the event Team meeting (10:00 to 11:00 UTC, id 2) and the task Buy milk (id 1). A
 * test that needs other rows inserts or deletes them through the content resolver, then calls
 * settle before it asserts.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.ActivityWidgetExample.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.MonthThemeTest.assertEditor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both SurfaceWidgetExample shadows are installed for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class AgendaThemeTest {
    private static ListView list(SPlannerAppWidgetActivity activity) {
        return (ListView) activity.findViewById(R.id.agenda_list);
    }

    // Only the rows the ListView has laid out as children are read, so rows scrolled out of view
    // are absent from the result.
    private static List<String> titles(SPlannerAppWidgetActivity activity) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            titles.add(((TextView) list(activity).getChildAt(i).findViewById(R.id.day_item_title)).getText().toString());
        }
        return titles;
    }

    // Returns the resource id the main view's background drawable was created from, so it can be
    // compared with R.drawable ids.
    private static int background(SPlannerAppWidgetActivity activity) {
        return shadowOf(activity.findViewById(R.id.main).getBackground()).getCreatedFromResId();
    }

    /** Events and tasks from today on, by time, on the light background; the empty mini agenda, dark. */
    @Test
    public void rowsFromTodayByTimeAndTheEmptyText() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Agenda").get();
        // Team meeting began at 10:00 and is still listed at 10:30, after the two tasks and before
        // the later events.
        assertEquals(Arrays.asList("Holiday", "Buy milk", "Oat milk", "Team meeting", "Dentist", "Pay rent"),
                titles(activity));
        assertEquals(R.drawable.theme_agenda_background, background(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.no_event_container).getVisibility());

        // Registers the calendar provider again with no rows, so the mini agenda started next has
        // nothing to show.
        calendarProvider();
        activity = start("Agenda_mini").get();
        assertEquals(R.drawable.theme_agenda_background_dark, background(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_event_container).getVisibility());
        assertEquals("No events (Tap to create)", text(activity, R.id.no_event));
    }

    /** A row opens its event with the instance's times, or its task. */
    @Test
    public void rowsOpenTheirEventOrTask() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Agenda").get();
        // Position 3 is Team meeting in the order shown above, so the intent carries events/2 and
        // that instance's 10:00 to 11:00 UTC times.
        list(activity).performItemClick(null, 3, 0);
        Intent intent = started(activity);
        assertEquals("com.android.calendar.EventInfoActivity", intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/events/2", intent.getDataString());
        assertEquals(millis("UTC", 2024, 3, 15, 10, 0), intent.getLongExtra("beginTime", 0));
        assertEquals(millis("UTC", 2024, 3, 15, 11, 0), intent.getLongExtra("endTime", 0));
        // Position 1 is the task Buy milk, which opens syncTasks/1 in the task screen rather than
        // the event screen.
        list(activity).performItemClick(null, 1, 0);
        intent = started(activity);
        assertEquals("com.android.calendar.task.TaskInfoActivity", intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/syncTasks/1", intent.getDataString());
    }

    /** New event and the empty view open the editor now; Today goes to the first row; refresh syncs. */
    @Test
    public void newEventTodayRefreshAndTheEmptyView() {
        at(2024, 3, 15, 10, 30);
        // Adds 18 events, for days 2 to 19, so the list is long enough that setSelection(15)
        // really scrolls it.
        for (int day = 2; day < 20; day++) {
            event(1, "Review " + day, day, 9, false);
        }
        SPlannerAppWidgetActivity activity = start("Agenda").get();
        click(activity, R.id.new_event);
        // At 10:30 the editor is expected to start at 11:00, the next whole hour.
        assertEditor(started(activity), millis("UTC", 2024, 3, 15, 11, 0));
        list(activity).setSelection(15);
        settle();
        assertTrue(list(activity).getFirstVisiblePosition() > 0);
        click(activity, R.id.go_today);
        assertEquals(0, list(activity).getFirstVisiblePosition());
        click(activity, R.id.refresh);
        // The refresh is checked through Robolectric's sync status for this account and the
        // com.android.calendar authority, which becomes non-null once a sync is requested.
        Account account = new Account("me@example.com", "com.google");
        waitFor(() -> ShadowContentResolver.getStatus(account, "com.android.calendar") != null);

        // Removing every event and task empties the list, so the no-event container shows and can
        // be tapped.
        ContentResolver resolver = activity.getContentResolver();
        resolver.delete(Uri.parse("content://com.android.calendar/events"), null, null);
        resolver.delete(Uri.parse("content://com.android.calendar/syncTasks"), null, null);
        settle();
        tap(activity.findViewById(R.id.no_event_container), 10, 10);
        assertEditor(started(activity), millis("UTC", 2024, 3, 15, 11, 0));
    }

    /** A change of events reloads the list; so does a resume after hiding or showing contacts' events. */
    @Test
    public void changesAndHidingContactsReloadTheList() {
        at(2024, 3, 15, 10, 30);
        ActivityController<SPlannerAppWidgetActivity> controller = start("Agenda");
        // contact_id 5 marks this 11:00 to 12:00 event as a contact's event, the kind the
        // hide_contacts preference filters.
        insert("events", "calendar_id", 1, "title", "Ann's birthday", "dtstart", millis("UTC", 2024, 3, 15, 11, 0),
                "dtend", millis("UTC", 2024, 3, 15, 12, 0), "contact_id", 5);
        settle();
        assertTrue(titles(controller.get()).contains("Ann's birthday"));
        Utils.SetPreferenceFromCalendar(controller.get(), "preferences_hide_contacts_events", "true");
        // Changing the preference alone is not expected to reload; the list is refreshed by the
        // pause and resume.
        controller.pause().resume();
        settle();
        assertFalse(titles(controller.get()).contains("Ann's birthday"));
        // Team meeting stays, so only the contact's event is hidden, not the whole list.
        assertTrue(titles(controller.get()).contains("Team meeting"));
        Utils.SetPreferenceFromCalendar(controller.get(), "preferences_hide_contacts_events", "false");
        controller.pause().resume();
        settle();
        assertTrue(titles(controller.get()).contains("Ann's birthday"));
    }
}
