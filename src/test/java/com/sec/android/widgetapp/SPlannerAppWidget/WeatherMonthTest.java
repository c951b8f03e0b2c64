package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManagerTest.DAEMON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample.Home;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Weather in both month grids, the activity widget's relay and the weather service across a pause. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class WeatherMonthTest {
    /** The forecast's icons (12 33 3 6 11 38 0), day by day. */
    private static final Integer[] ICONS = { R.drawable.weather_04, R.drawable.weather_18, R.drawable.weather_02,
            R.drawable.weather_03, R.drawable.weather_05, R.drawable.weather_20, R.drawable.weather_01 };

    @Before
    @After
    public void reset() {
        MonthCells.reset();
    }

    /** Each program's month grid draws the forecast's icon in the cells of 5 to 11 March. */
    @Test
    public void iconsInTheCellsOfBothMonthGrids() {
        ActivityWidgetExample.at(2024, 3, 5, 10, 0);
        MonthCells.weather(millis("UTC", 2024, 3, 5, 12, 0));
        View activity = ActivityWidgetExample.start("Month").get().findViewById(android.R.id.content);
        assertEquals(Arrays.asList(ICONS), MonthCells.of(activity).drawn(ICONS));

        Home home = SurfaceWidgetExample.start(true);
        // The surface's clock is the real one: the forecast starts on the 1st of this month.
        int month = MonthCells.surfaceMonth(home, () -> MonthCells.weather(
                SurfaceWidgetExample.today(-24 * (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1) + 12, 0)));
        assertEquals(Arrays.asList(ICONS), MonthCells.of(home.host.getRoot(month)).drawn(ICONS));
    }

    /** The activity widget's relay service starts the daemon, reads the forecast and passes its broadcasts on. */
    @Test
    public void rootServiceRelaysTheDaemon() throws Exception {
        ActivityWidgetExample.at(2024, 3, 5, 10, 0);
        MonthCells.weather(millis("UTC", 2024, 3, 5, 12, 0));
        Application app = RuntimeEnvironment.getApplication();
        SPlannerService service = Robolectric.buildService(SPlannerService.class).create().get();
        List<String> received = new ArrayList<String>();
        ISPlannerService.Stub.asInterface(service.onBind(null)).registerCallback(new ISPlannerServiceCallback.Stub() {
            public void valueChanged(String value) {
                received.add(value);
            }
        });
        for (String action : new String[] { "CHANGE_SETTING", "CHANGE_WEATHER_DATA", "WEATHER_DATE_SYNC" }) {
            app.sendBroadcast(new Intent(DAEMON + action));
        }
        answerQueries();
        assertEquals(Collections.nCopies(3, Intent.ACTION_TIME_CHANGED), received);
        assertEquals(Arrays.asList(true), starts(0));
        assertTrue(WeatherManager.getInstance(app).hasWeatherImage("20240311"));
    }

    /** A month resumed on the day of its pause leaves the weather service; a day later it stops it and starts it 50 ms on. */
    @Test
    public void resumeADayLaterRestartsTheWeatherService() {
        ActivityWidgetExample.at(2024, 3, 5, 10, 0);
        MonthCells.weather(millis("UTC", 2024, 3, 5, 12, 0));
        ActivityController<SPlannerAppWidgetActivity> activity = ActivityWidgetExample.start("Month");
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        activity.pause().resume();
        assertEquals(Collections.emptyList(), starts(before));
        activity.pause();
        assertRestart(() -> activity.resume());

        Home home = SurfaceWidgetExample.start(true);
        int month = MonthCells.surfaceMonth(home, () -> MonthCells.weather(System.currentTimeMillis()));
        home.host.pause(month);
        assertRestart(() -> home.host.resume(month));
    }

    private static void assertRestart(Runnable resume) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        resume.run();
        assertEquals(Arrays.asList(false), starts(before));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Arrays.asList(false, true), starts(before));
    }

    /** The START extras of the daemon broadcasts sent since the given count. */
    private static List<Boolean> starts(int from) {
        List<Boolean> starts = new ArrayList<Boolean>();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size())) {
            if (intent.hasExtra("START")) {
                starts.add(intent.getBooleanExtra("START", false));
            }
        }
        return starts;
    }
}
