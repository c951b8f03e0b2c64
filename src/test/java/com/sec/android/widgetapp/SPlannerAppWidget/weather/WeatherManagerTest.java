/*
 * Tests WeatherManager, a per-process singleton that reads forecasts from a weather daemon's
 * content provider and tells the daemon to start or stop by broadcast. It also tests
 * SPlannerService, which relays the daemon's broadcasts to bound callbacks. Each test registers
 * WeatherProviderStandIn under an authority, stores forecast rows, calls updateWeatherInfo, and
 * waits until an image exists for a yyyyMMdd date key. The CscFeature values pick the daemon and
 * turn weather on. reset() clears them and the singleton before and after every test, so no state
 * carries between tests.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.sec.android.app.CscFeature;
import com.sec.android.daemonapp.WeatherProviderStandIn;
import com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData;
import com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerService;
import com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerServiceCallback;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.service.SPlannerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {
    public static final String CP_NAME = "CscFeature_Calendar_ConfigWeatherCpName";
    public static final String ACCU = "com.sec.android.daemonapp.ap.accuweather.provider";
    public static final String WEATHER_INFO = "CscFeature_Calender_EnableWeatherInfo";
    public static final String DAEMON = "com.sec.android.widgetapp.ap.accuweatherdaemon.action.";

    @Before
    @After
    public void reset() {
        // One manager per process: each test's application gets its own; features back to none.
        ReflectionHelpers.setStaticField(WeatherManager.class, "sInstance", null);
        CscFeature.getInstance().set(CP_NAME, null);
        CscFeature.getInstance().set(WEATHER_INFO, null);
    }

    /** Registers the daemon provider stand-in under the authority. */
    public static void provider(String authority) {
        Robolectric.setupContentProvider(WeatherProviderStandIn.class, authority);
    }

    /** Stores a forecast row (highs 25.., lows 18..) in the daemon provider. */
    public static void forecast(String authority, String path, String location, long date, String temp,
            int scale, int... icons) {
        // Column names join a day prefix with _ICON_NUM, _HIGH_TEMP or _LOW_TEMP. Day i gets high
        // 25+i and low 18-i, so TODAY is 25/18 and SIXDAY is 31/12.
        String[] days = { "TODAY", "ONEDAY", "TWODAY", "THREEDAY", "FOURDAY", "FIVEDAY", "SIXDAY" };
        ContentValues row = new ContentValues();
        row.put("Location", location);
        row.put("TODAY_DATE", date);
        row.put("TODAY_TEMP", temp);
        row.put("TEMP_SCALE", scale);
        row.put("NAME", location);
        // icons needs at least seven values; with fewer, the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 7; i++) {
            row.put(days[i] + "_ICON_NUM", icons[i]);
            row.put(days[i] + "_HIGH_TEMP", String.valueOf(25 + i));
            row.put(days[i] + "_LOW_TEMP", String.valueOf(18 - i));
        }
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://" + authority + "/" + path), row);
    }

    /**
     * Maps the bitmap for a date key back to a resource id by comparing it pixel for pixel with
     * each id from weather_01 to weather_20 in turn. It returns 0 when nothing matches. A date
     * with no image throws on sameAs instead.
     */
    static int drawable(WeatherManager weather, String key) {
        Bitmap icon = weather.getWeatherImage(key);
        for (int id = R.drawable.weather_01; id <= R.drawable.weather_20; id++) {
            if (icon.sameAs(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id))) {
                return id;
            }
        }
        return 0;
    }

    /** The current location's row gives seven days of icons and high/low temperatures. */
    @Test
    public void readsSevenDaysOfTheCurrentLocation() {
        long dec29 = CalendarTestData.millis("UTC", 2024, 12, 29, 12, 0);
        provider(ACCU);
        // A row for another location, a day earlier and with scale 1, is stored first, so the
        // assertions show that only the cityId:current row is read.
        forecast(ACCU, "weatherinfo", "cityId:other", dec29 - 86400000L, "30", 1, 1, 1, 1, 1, 1, 1, 1);
        // With scale 0, getTemperature is expected to show TODAY's high and low in ℉ (25/18) and
        // ignore TODAY_TEMP "999". With scale 1, as in the next test, it shows TODAY_TEMP in ℃.
        forecast(ACCU, "weatherinfo", "cityId:current", dec29, "999", 0, 12, 33, 3, 6, 11, 38, 0);
        WeatherManager weather = WeatherManager.getInstance(RuntimeEnvironment.getApplication());
        weather.updateWeatherInfo();
        // The seven days run from December 29 2024 across the year end. SIXDAY is January 4 2025,
        // with high 31 and low 12. January 5 and December 28 fall outside the range.
        CalendarTestData.waitFor(() -> weather.hasWeatherImage("20241229"));

        assertEquals("25℉/18℉", weather.getTemperature());
        assertEquals("31℉/12℉", weather.getHighLowTemperature("20250104"));
        assertTrue(weather.hasWeatherImage("20250104"));
        assertFalse(weather.hasWeatherImage("20250105"));
        assertFalse(weather.hasWeatherImage("20241228"));
        // The icon numbers 12, 33, 38 and 0, for days 0, 1, 5 and 6, are expected to map to
        // weather_04, weather_18, weather_20 and weather_01.
        assertEquals(R.drawable.weather_04, drawable(weather, "20241229"));
        assertEquals(R.drawable.weather_18, drawable(weather, "20241230"));
        assertEquals(R.drawable.weather_20, drawable(weather, "20250103"));
        assertEquals(R.drawable.weather_01, drawable(weather, "20250104"));
    }

    /** Start and stop tell the daemon named by the feature store; the query goes to its provider. */
    @Test
    public void startsAndQueriesTheConfiguredDaemon() {
        // The feature value names the daemon. It is expected in the provider authority, in the
        // kweatherdaemon action prefix and in the CP extra. This daemon's row goes under
        // current_weatherinfo, where the default provider uses weatherinfo.
        CscFeature.getInstance().set(CP_NAME, "kweather");
        provider("com.sec.android.daemonapp.ap.kweather.provider");
        forecast("com.sec.android.daemonapp.ap.kweather.provider", "current_weatherinfo", "cityId:current",
                CalendarTestData.millis("UTC", 2024, 3, 5, 12, 0), "7", 1, 1, 2, 3, 4, 5, 6, 7);
        Application app = RuntimeEnvironment.getApplication();
        WeatherManager weather = WeatherManager.getInstance(app);
        weather.startCurrentLocationWeatherDataService();
        // Stop is sent before the update, yet the query is still expected to succeed; only the two
        // broadcasts are checked afterwards.
        weather.stopCurrentLocationWeatherDataService();
        weather.updateWeatherInfo();
        CalendarTestData.waitFor(() -> weather.hasWeatherImage("20240305"));
        assertEquals("7℃", weather.getTemperature());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("com.sec.android.widgetapp.ap.kweatherdaemon.action.CURRENT_LOCATION_WEATHER_DATA",
                    sent.get(i).getAction());
            // The default passed to getBooleanExtra is the opposite of the expected value, so an
            // intent with no START extra fails. The first intent must carry true and the second
            // false.
            assertEquals(i == 0, sent.get(i).getBooleanExtra("START", i != 0));
            assertEquals("com.android.calendar", sent.get(i).getStringExtra("PACKAGE"));
            assertEquals("kweather", sent.get(i).getStringExtra("CP"));
        }
    }

    /** Without the daemon's provider nothing is stored and no icon is drawn. */
    @Test
    public void noProviderGivesNoIcons() {
        WeatherManager weather = WeatherManager.getInstance(RuntimeEnvironment.getApplication());
        weather.updateWeatherInfo();
        // Nothing will ever appear here, so the looper is idled once instead of polled with
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(weather.hasWeatherImage("20240305"));
        assertNull(weather.getWeatherImage("20240305"));
        assertEquals("", weather.getTemperature());
    }

    /** Binds the surface widget's relay service in process; its callback collects valueChanged. */
    static ServiceController<SPlannerService> relay(List<String> received) throws Exception {
        ServiceController<SPlannerService> controller = Robolectric.buildService(SPlannerService.class).create();
        ISPlannerService.Stub.asInterface(controller.get().onBind(null)).registerCallback(
                new ISPlannerServiceCallback.Stub() {
                    public void valueChanged(String value) {
                        received.add(value);
                    }
                });
        return controller;
    }

    /** With weather on the relay service starts the daemon, reads the forecast and re-sends its broadcasts. */
    @Test
    public void relayServiceFollowsTheDaemon() throws Exception {
        CscFeature.getInstance().set(WEATHER_INFO, "true");
        CalendarTestData.preferenceProvider();
        CalendarTestData.preference("preferences_weather", true);
        provider(ACCU);
        forecast(ACCU, "weatherinfo", "cityId:current", CalendarTestData.millis("UTC", 2024, 3, 5, 12, 0),
                "7", 1, 1, 2, 3, 4, 5, 6, 7);
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<String>();
        ServiceController<SPlannerService> service = relay(received);
        // No wait comes before this check, so creating the service is expected to start the daemon
        // and load the forecast already. March 11 is day 6 of a row dated March 5.
        assertTrue(WeatherManager.getInstance(app).hasWeatherImage("20240311"));
        for (String action : new String[] { "CHANGE_SETTING", "CHANGE_WEATHER_DATA", "WEATHER_DATE_SYNC" }) {
            app.sendBroadcast(new Intent(DAEMON + action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the three daemon actions is expected to reach the callback as TIME_SET, not
        // under its own name.
        assertEquals(Collections.nCopies(3, "android.intent.action.TIME_SET"), received);

        service.destroy();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // getBroadcastIntents also records the test's own three sends, so only the first entry
        // (the start sent on create) and the last one are checked.
        assertEquals(DAEMON + "CURRENT_LOCATION_WEATHER_DATA", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("START", false));
        assertEquals(DAEMON + "CURRENT_LOCATION_WEATHER_DATA", sent.get(sent.size() - 1).getAction());
        // The last entry is expected to be the stop broadcast sent by destroy().
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("START", true));
    }

    /** With the calendar's weather setting off there is no daemon broadcast, query or relay. */
    @Test
    public void weatherSettingOffKeepsTheServiceQuiet() throws Exception {
        CscFeature.getInstance().set(WEATHER_INFO, "true");
        CalendarTestData.preferenceProvider();
        CalendarTestData.preference("preferences_weather", false);
        provider(ACCU);
        forecast(ACCU, "weatherinfo", "cityId:current", CalendarTestData.millis("UTC", 2024, 3, 5, 12, 0),
                "7", 1, 1, 2, 3, 4, 5, 6, 7);
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<String>();
        relay(received);
        app.sendBroadcast(new Intent(DAEMON + "CHANGE_WEATHER_DATA"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), received);
        // The single recorded intent is the CHANGE_WEATHER_DATA broadcast this test sent itself,
        // so no start broadcast went to the daemon.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertFalse(WeatherManager.getInstance(app).hasWeatherImage("20240305"));
    }
}
