package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.samsung.surfacewidget.SurfaceWidgetHost;
import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.service.SPlannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The surface widget's start. The launcher and the system are not here, so this plays their part
 * and no more: it registers the calendar app's providers (stand-ins) with a few events and a task
 * of today, describes the calendar permission group as the OS does, grants the calendar
 * permissions as the user would, lets the relay service be bound as
 * the system would, and places a Today and a month instance through the launcher stand-in. It
 * prints what each instance shows and saves a picture of each under target/.
 * Run: mvn -B test -Dtest=SurfaceWidgetExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class SurfaceWidgetExample {
    /**
     * Robolectric's own ViewAnimator (its displayed child unknown to ViewSwitcher.getNextView) and
     * AsyncQueryHandler (answering inside startQuery) are set aside, so the month's switcher and
     * its task and memo queries work as on a device.
     */
    @Implements(ViewAnimator.class)
    public static class DeviceViewAnimator extends ShadowViewGroup {
    }

    @Implements(AsyncQueryHandler.class)
    public static class DeviceAsyncQueryHandler {
    }

    public static final String[] PERM = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    public static final int WIDTH = 320, HEIGHT = 400;

    /** The started home screen: the widget service and the launcher that hosts its instances. */
    public static final class Home {
        public final SPlannerSurfaceWidget widget;
        public final SurfaceWidgetHost host;

        Home(SPlannerSurfaceWidget widget, SurfaceWidgetHost host) {
            this.widget = widget;
            this.host = host;
        }
    }

    /**
     * Registers the empty provider stand-ins, grants PERM when asked, lets the relay service be
     * bound by its action and creates the widget service with a launcher around it.
     */
    public static Home start(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        // The device clock shows the real time (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        calendarProvider();
        preferenceProvider();
        // The platform's calendar permission group, as the OS describes it to the permission screen.
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = Manifest.permission_group.CALENDAR;
        group.labelRes = app.getResources().getIdentifier("permgrouplab_calendar", "string", "android");
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
        for (String name : PERM) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.group = group.name;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
        if (grant) {
            shadowOf(app).grantPermissions(PERM);
        }
        IBinder relay = Robolectric.buildService(SPlannerService.class).create().get().onBind(null);
        Intent bind = new Intent(ISPlannerService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SPlannerService.class), relay);
        SPlannerSurfaceWidget widget = Robolectric.buildService(SPlannerSurfaceWidget.class).create().get();
        return new Home(widget, new SurfaceWidgetHost(widget, WIDTH, HEIGHT));
    }

    /** Epoch millis of today's wall clock h:m in the device zone (h may pass 24). */
    public static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, hour * 60 + minute);
        return c.getTimeInMillis();
    }

    /** Today's sample day: a calendar, an all-day event, two meetings and a task due today; their ids. */
    public static long[] sampleDay() {
        long calendar = insert("calendars", "account_type", "LOCAL", "calendar_color", 0xff3a7bd5);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        Calendar now = Calendar.getInstance();
        utc.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        long allDay = insert("events", "calendar_id", calendar, "title", "Team offsite", "allDay", 1,
                "dtstart", utc.getTimeInMillis(), "dtend", utc.getTimeInMillis() + 86400000L);
        long morning = insert("events", "calendar_id", calendar, "title", "Stand-up", "hasAlarm", 1,
                "dtstart", today(10, 0), "dtend", today(11, 0));
        long evening = insert("events", "calendar_id", calendar, "title", "Dinner", "eventColor", 0xffe04040,
                "dtstart", today(19, 0), "dtend", today(20, 30));
        long task = insert("syncTasks", "subject", "Buy milk", "utc_due_date", today(0, 0),
                "due_date", today(0, 0), "importance", 2, "accountName", "My Task");
        return new long[] {allDay, morning, evening, task};
    }

    /** Runs the main looper until the loads and the delayed refreshes (200 ms, 400 ms) are done. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            answerQueries();
        }
    }

    /** A finger tap on the view with that id in the instance, laid out first; the looper then settles. */
    public static void tap(Home home, int instance, int id) {
        home.host.draw(instance);
        home.host.tap(home.host.getRoot(instance).findViewById(id), 2, 2);
        settle();
    }

    /** The date of today + offset days as the Today title shows it (en_US), with "Today " when asked. */
    public static String dayTitle(int offset, boolean today) {
        return (today ? "Today " : "") + DateUtils.formatDateTime(RuntimeEnvironment.getApplication(),
                today(offset * 24 + 12, 0), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
    }

    /** The text of a TextView under the view, by id. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows the Today list shows: title, then time when shown (plain spaces). */
    public static String rows(View root) {
        ListView list = root.findViewById(R.id.month_event_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append("\n  ").append(text(row, R.id.day_item_title));
            if (row.findViewById(R.id.day_item_time).getVisibility() == View.VISIBLE) {
                rows.append(" | ").append(text(row, R.id.day_item_time));
            }
        }
        return rows.toString().replace('\u202f', ' ');
    }

    @Test
    public void run() throws IOException {
        Home home = start(true);
        sampleDay();
        int today = home.host.add("Today");
        int month = home.host.add("Month");
        home.host.resume(today);
        home.host.resume(month);
        settle();
        View t = home.host.getRoot(today);
        View m = home.host.getRoot(month);
        System.out.println("Today instance " + today + ": " + text(t, R.id.dateoftoday) + rows(t));
        StringBuilder days = new StringBuilder();
        for (int id : new int[] {R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6}) {
            days.append(' ').append(text(m, id));
        }
        System.out.println("Month instance " + month + ": " + text(m, R.id.month) + " " + text(m, R.id.year)
                + "\n  " + days.toString().trim());
        System.out.println("Content description: " + home.host.getContentDescription(today));
        // A view may change others while it draws (the month grid sets the Today button), so the
        // picture is the second frame, as a screen shows it.
        home.host.draw(month);
        save(home.host.draw(today), "surface-today.png");
        save(home.host.draw(month), "surface-month.png");
    }

    /**
     * The month with weather on (a forecast from today) and a holiday country, -Dregion=CHINA
     * (default: a festival day in two days, a working day in five), HKTW, VIETNAM...:
     * mvn -B test -Dtest=SurfaceWidgetExample#weatherAndRegion -Dregion=VIETNAM
     * saves target/surface-month-<region>.png.
     */
    @Test
    public void weatherAndRegion() throws IOException {
        String region = System.getProperty("region", "CHINA");
        Home home = start(true);
        sampleDay();
        Calendar festival = Calendar.getInstance(), working = Calendar.getInstance();
        festival.add(Calendar.DAY_OF_MONTH, 2);
        working.add(Calendar.DAY_OF_MONTH, 5);
        try {
            int month = MonthCells.surfaceMonth(home, () -> {
                MonthCells.weather(System.currentTimeMillis());
                CscFeature.getInstance().set(MonthCells.COUNTRY, region);
                MonthCells.chinaDays(festival, working);
            });
            View m = home.host.getRoot(month);
            System.out.println("Month instance, " + region + ": " + text(m, R.id.month) + " " + text(m, R.id.year)
                    + "\n  " + MonthCells.of(m).texts.keySet());
            save(home.host.draw(month), "surface-month-" + region + ".png");
        } finally {
            MonthCells.reset();
        }
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
