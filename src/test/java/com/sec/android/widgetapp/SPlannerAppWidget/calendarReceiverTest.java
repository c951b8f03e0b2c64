/*
 * Checks that a calendar-sharing broadcast carrying the week-start setting reaches the widget's
 * own storage. The test asks the package manager which manifest receivers match the action and
 * runs each one by hand on the intent. It then reads the value back, both raw from the shared
 * preferences and through Utils.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class calendarReceiverTest {
    @Test
    public void aSharedCalendarSettingIsKeptForTheActivityWidget() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.calendar.CHANGESHARE")
                .putExtra("key", "preferences_week_start_day").putExtra("value", "2");
        // The system delivers it to the receivers the manifest declares for the action.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match the action; with none, the loop would run nothing and
        // the later reads would find no value.
        assertEquals(1, receivers.size());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance())
                    .onReceive(context, intent);
        }

        assertEquals("2", context.getSharedPreferences("preferfromCalendar", Context.MODE_MULTI_PROCESS)
                .getString("preferences_week_start_day", null));
        // The stored string "2" is expected to come out as Calendar.MONDAY, whose constant is also
        // 2.
        assertEquals(Calendar.MONDAY, Utils.getFirstDayOfWeek(context));
    }
}
