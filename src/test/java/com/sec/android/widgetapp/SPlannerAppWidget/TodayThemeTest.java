/*
 * Tests the Today theme at a fixed moment set by at(2024, 3, 15, 10, 30), with the expected times
 * built by millis in UTC. The test checks the title, the day's events followed by its tasks,
 * moving between days, and the activity, event, task and editor intents the clicks start. titles
 * reads only the list's laid-out children.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.ActivityWidgetExample.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.millis;
import static com.sec.android.widgetapp.SPlannerAppWidget.MonthThemeTest.assertEditor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class TodayThemeTest {
    // Uses the children, not the adapter, so only the rows that are laid out are read.
    private static List<String> titles(SPlannerAppWidgetActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.month_event_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.day_item_title)).getText().toString());
        }
        return titles;
    }

    /** One day's events then tasks under its title; days, Today, the editor, the day view, rows and ticks. */
    @Test
    public void todayShowsTheDayAndItsActions() {
        at(2024, 3, 15, 10, 30);
        SPlannerAppWidgetActivity activity = start("Today").get();
        assertEquals("Today Fri, Mar 15, 2024", text(activity, R.id.dateoftoday));
        assertFalse(activity.findViewById(R.id.go_today).isEnabled());
        // The day's events come before its tasks.
        assertEquals(Arrays.asList("Holiday", "Team meeting", "Buy milk", "Oat milk"), titles(activity));

        click(activity, R.id.next_month);
        // The next arrow moves one day ahead, drops the "Today " prefix and enables go_today.
        assertEquals("Sat, Mar 16, 2024", text(activity, R.id.dateoftoday));
        assertTrue(activity.findViewById(R.id.go_today).isEnabled());
        assertEquals(Arrays.asList("Dentist"), titles(activity));
        click(activity, R.id.next_month);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_event_container).getVisibility());
        click(activity, R.id.no_event_container);
        // Tapping an empty day opens the editor at 08:00 on that day.
        assertEditor(started(activity), millis("UTC", 2024, 3, 17, 8, 0));
        click(activity, R.id.go_today);
        assertEquals("Today Fri, Mar 15, 2024", text(activity, R.id.dateoftoday));
        click(activity, R.id.new_event);
        // New event at 10:30 gives 11:00, the next full hour.
        assertEditor(started(activity), millis("UTC", 2024, 3, 15, 11, 0));
        click(activity, R.id.date_container);
        Intent intent = started(activity);
        assertEquals("com.android.calendar.AllInOneActivity", intent.getComponent().getClassName());
        // The date container opens the day view at midnight of the shown day.
        assertEquals(millis("UTC", 2024, 3, 15, 0, 0), intent.getLongExtra("beginTime", 0));
        assertEquals("DAY", intent.getStringExtra("VIEW"));

        ListView list = (ListView) activity.findViewById(R.id.month_event_list);
        // Position 1 is "Team meeting", the event with id 2, ending at 11:00.
        list.performItemClick(null, 1, 0);
        intent = started(activity);
        assertEquals("com.android.calendar.EventInfoActivity", intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/events/2", intent.getDataString());
        assertEquals(millis("UTC", 2024, 3, 15, 11, 0), intent.getLongExtra("endTime", 0));
        list.performItemClick(null, 2, 0);
        intent = started(activity);
        assertEquals("com.android.calendar.task.TaskInfoActivity", intent.getComponent().getClassName());
        assertEquals("content://com.android.calendar/syncTasks/1", intent.getDataString());

        // Child 3 is "Oat milk", the task with id 2; the tick writes complete = 1 and the box
        // stays checked after the reload.
        checkBox(list.getChildAt(3)).performClick();
        settle();
        Cursor row = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/syncTasks/2"),
                new String[] { "complete" }, null, null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        row.close();
        assertTrue(checkBox(list.getChildAt(3)).isChecked());
    }
}
