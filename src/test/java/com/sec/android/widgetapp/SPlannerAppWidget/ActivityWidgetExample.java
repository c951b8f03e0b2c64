package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sec.android.app.CscFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

/**
 * Starts the activity widget as the vendor launcher does:
 * mvn -B test -Dtest=ActivityWidgetExample -Dtheme=Month|Days|Agenda|Task|Today
 * It registers the calendar app's providers with a few events and tasks around today, starts
 * SPlannerAppWidgetActivity with the theme name, prints what the theme shows and saves
 * target/activity-widget-<theme>.png. Its ViewAnimator and AsyncQueryHandler work as on a device
 * (the surface example's, without Robolectric's own shadows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class ActivityWidgetExample {
    static final String THEME_NAME = "com.samsung.sec.android.SAMSUNG_WIDGET.themename";

    /** The calendar app's data: one calendar, four events and three tasks (one a sub-task) around today. */
    static void calendarData() {
        calendarProvider();
        preferenceProvider();
        long calendar = insert("calendars", "name", "Personal", "account_name", "me@example.com",
                "account_type", "com.google", "calendar_color", 0xFF4FC3F7, "visible", 1);
        event(calendar, "Lunch with Ann", -1, 12, false);
        event(calendar, "Team meeting", 0, 10, false);
        event(calendar, "Holiday", 0, 0, true);
        event(calendar, "Dentist", 1, 9, false);
        insert("TasksAccounts", "_sync_account", "My task", "_sync_account_type", "local", "_sync_account_key", 1);
        long parent = task("Buy milk", 0, 2, 0);
        task("Oat milk", 0, 1, parent);
        task("Pay rent", 3, 0, 0);
    }

    /** A one-hour event (or an all-day one) on today + dayOffset. */
    static long event(long calendar, String title, int dayOffset, int hour, boolean allDay) {
        long begin = allDay ? utcDay(dayOffset) : day(dayOffset) + hour * 3600000L;
        long end = begin + (allDay ? 86400000L : 3600000L);
        return insert("events", "calendar_id", calendar, "title", title, "dtstart", begin, "dtend", end,
                "allDay", allDay ? 1 : 0, "eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
    }

    /** A task due on today + dayOffset (local midnight), importance 0 low .. 2 high, under parent (0 none). */
    static long task(String subject, int dayOffset, int importance, long parent) {
        return insert("syncTasks", "subject", subject, "utc_due_date", day(dayOffset), "due_date", day(dayOffset),
                "importance", importance, "parentId", parent, "depth", parent == 0 ? 0 : 1,
                "accountKey", 1, "accountName", "My task", "groupName", "Default", "groupId", "1");
    }

    /** Local midnight of today + dayOffset, today by the device clock. */
    static long day(int dayOffset) {
        Time t = new Time();
        t.setToNow();
        t.set(0, 0, 0, t.monthDay + dayOffset, t.month, t.year);
        return t.normalize(true);
    }

    private static long utcDay(int dayOffset) {
        Time local = new Time();
        local.set(day(dayOffset));
        return millis("UTC", local.year, local.month + 1, local.monthDay, 0, 0);
    }

    /**
     * The launcher's part: the root service is bound as the system binds it, the activity is started
     * with the theme name and brought to the screen, and the loads it starts are let finish.
     */
    static ActivityController<SPlannerAppWidgetActivity> start(String theme) {
        Application app = RuntimeEnvironment.getApplication();
        SPlannerService service = Robolectric.buildService(SPlannerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SPlannerService.class),
                new ComponentName(app, SPlannerService.class), service.onBind(null));
        Intent intent = new Intent(app, SPlannerAppWidgetActivity.class).putExtra(THEME_NAME, theme);
        ActivityController<SPlannerAppWidgetActivity> controller =
                Robolectric.buildActivity(SPlannerAppWidgetActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the event loader and query threads have had nothing to do for a while. */
    static void settle() {
        int quiet = 0;
        long end = System.currentTimeMillis() + 10000;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            answerQueries();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String name = thread.getName();
                Thread.State state = thread.getState();
                if ((name.equals("EventLoader") || name.equals("AsyncQueryWorker") || name.startsWith("AsyncTask"))
                        && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                    busy = true;
                }
            }
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** For the tests: the device zone UTC, its clock at the given time (month 1-12), and the calendar data. */
    static void at(int year, int month, int day, int hour, int minute) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(millis("UTC", year, month, day, hour, minute));
        calendarData();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first check box in the row. */
    static CheckBox checkBox(View row) {
        if (row instanceof CheckBox) {
            return (CheckBox) row;
        }
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            CheckBox box = checkBox(((ViewGroup) row).getChildAt(i));
            if (box != null) {
                return box;
            }
        }
        return null;
    }

    /** A finger tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The calendar-app activity the widget started last; fails when none. */
    static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return intent;
    }

    /** The visible texts of the view tree, in drawing order, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void run() throws Exception {
        String theme = System.getProperty("theme", "Month");
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        calendarData();
        show(theme, theme);
    }

    /**
     * The month with weather on (a forecast from today) and a holiday country, -Dregion=CHINA
     * (default), HKTW, JAPAN...: mvn -B test -Dtest=ActivityWidgetExample#weatherAndRegion -Dregion=JAPAN
     * saves target/activity-widget-Month-<region>.png.
     */
    @Test
    public void weatherAndRegion() throws Exception {
        String region = System.getProperty("region", "CHINA");
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        calendarData();
        MonthCells.weather(System.currentTimeMillis());
        CscFeature.getInstance().set(MonthCells.COUNTRY, region);
        try {
            show("Month", "Month-" + region);
        } finally {
            MonthCells.reset();
        }
    }

    private static void show(String theme, String name) throws Exception {
        SPlannerAppWidgetActivity activity = start(theme).get();
        View root = activity.findViewById(android.R.id.content);
        System.out.println("Activity widget, theme " + name + ":\n" + texts(root));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/activity-widget-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
