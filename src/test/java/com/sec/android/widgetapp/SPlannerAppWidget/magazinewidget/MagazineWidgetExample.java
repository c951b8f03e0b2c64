package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The magazine widget's start: the calendar stand-ins with a few events and a task, a device date
 * format, one widget added through the AppWidgetManager, the rows each adapter's factory gives,
 * printed and drawn to target/magazine-widget.png. The static part is the host and the system
 * that the tests reuse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MagazineWidgetExample.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineWidgetExample {
    static final int[] LISTS = { R.id.calendar_item, R.id.day_events_list, R.id.day_events_list_4x2,
            R.id.day_events_list_2x4 };
    static final int[] COUNTS = { R.id.num_events, R.id.num_events_4x2, R.id.num_events_2x4 };
    static int sId;
    static int sDelivered;
    static final Map<Intent.FilterComparison, RemoteViewsFactory> sFactories = new HashMap<>();

    /**
     * The app-widget host: Robolectric's, plus what it lacks: it keeps each widget's RemoteViews,
     * merges partial updates into them, notes the collections told their data changed and knows
     * the provider of each widget it added (an id it never added has no info, as on a device).
     */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        static final Map<Integer, RemoteViews> sShown = new HashMap<>();
        static final Set<String> sChanged = new HashSet<>();

        @Implementation
        protected void updateAppWidget(int id, RemoteViews views) {
            super.updateAppWidget(id, views);
            sShown.put(id, views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            sShown.get(id).mergeRemoteViews(views);
            views.reapply(ctx(), getViewFor(id));
        }

        @Implementation
        protected AppWidgetProviderInfo getAppWidgetInfo(int id) {
            AppWidgetProviderInfo info = super.getAppWidgetInfo(id);
            Map<Integer, ?> added = ReflectionHelpers.getField(this, "widgetInfos");
            if (info == null && added.containsKey(id)) {
                info = new AppWidgetProviderInfo();
                info.provider = new ComponentName(ctx(), getAppWidgetProviderFor(id).getClass());
            }
            return info;
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
            sChanged.add(id + ":" + viewId);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            for (int id : ids) {
                sChanged.add(id + ":" + viewId);
            }
        }
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static Calendar today() {
        return Calendar.getInstance();
    }

    /** A day of this month with an event ("Dentist") and one with nothing, both other than today. */
    static int otherDay() {
        int d = today().get(Calendar.DATE);
        return d <= 14 ? d + 7 : d - 7;
    }

    static int emptyDay() {
        int d = today().get(Calendar.DATE);
        return d <= 14 ? d + 8 : d - 8;
    }

    static long at(int day, int hour) {
        Calendar c = today();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Stand-ins with data, the clock and date format, one widget added: the system's and host's part. */
    static int start() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        sFactories.clear();
        Host.sShown.clear();
        Host.sChanged.clear();
        calendarProvider();
        preferenceProvider();
        // the calendar preferences the widget's process holds, as its loader fetches them
        SPlannerPreferenceManager.fetchEntirePreference(ctx());
        forgetPreferenceFetch();
        // a new widget process: no date-format observer registered yet
        ReflectionHelpers.setStaticField(MagazineAppWidgetProvider.class, "mDateFormatObserver", null);
        Settings.System.putString(ctx().getContentResolver(), Settings.System.DATE_FORMAT, "MM-dd-yyyy");
        int day = today().get(Calendar.DATE);
        long calendar = insert("calendars", "name", "My calendar", "account_type", "LOCAL",
                "calendar_color", 0xff2e7d32);
        insert("events", "calendar_id", calendar, "title", "Team meeting", "dtstart", at(day, 10),
                "dtend", at(day, 11));
        long utcDay = at(day, 0) + today().getTimeZone().getOffset(at(day, 0));
        insert("events", "calendar_id", calendar, "title", "Conference", "dtstart", utcDay,
                "dtend", utcDay + 86400000L, "allDay", 1);
        insert("events", "calendar_id", calendar, "title", "Dentist", "dtstart", at(otherDay(), 9),
                "dtend", at(otherDay(), 10));
        insert("syncTasks", "subject", "Buy milk", "due_date", at(day, 0), "utc_due_date", at(day, 0));

        sDelivered = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx());
        sId = shadowOf(manager).createWidget(MagazineAppWidgetProvider.class, R.layout.appwidget_magazine);
        // the system then tells the provider: the first widget is enabled, and it is to be updated
        ComponentName provider = new ComponentName(ctx(), MagazineAppWidgetProvider.class);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { sId }));
        return sId;
    }

    /** Sends a broadcast and delivers it, and what it leads to, as the system does. */
    static void broadcast(Intent intent) {
        ctx().sendBroadcast(intent);
        deliver();
    }

    /** Delivers each broadcast sent so far to the receivers the manifest declares for it. */
    static void deliver() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idle();
        while (sDelivered < sent.size()) {
            Intent intent = sent.get(sDelivered++);
            for (ResolveInfo receiver : ctx().getPackageManager().queryBroadcastReceivers(intent, 0)) {
                try {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor()
                            .newInstance()).onReceive(ctx(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View view() {
        return shadowOf(AppWidgetManager.getInstance(ctx())).getViewFor(sId);
    }

    static String text(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    static boolean visible(int id) {
        for (View v = view().findViewById(id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** A tap on a view of the widget. */
    static void tap(int id) {
        view().findViewById(id).performClick();
        deliver();
    }

    static Intent adapterIntent(int listId) {
        RemoteViews shown = Host.sShown.get(sId);
        List<?> actions = shown == null ? null : ReflectionHelpers.getField(shown, "mActions");
        for (Object action : actions == null ? new ArrayList<Object>() : actions) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == listId) {
                return ReflectionHelpers.getField(action, "mIntent");
            }
        }
        return null;
    }

    /**
     * The rows of a collection, as the host shows them: the factory named by setRemoteAdapter,
     * created on first use, asked again after a change notice, its rows applied into the view.
     */
    static List<View> rows(int listId) {
        Intent intent = adapterIntent(listId);
        assertNotNull("no adapter for the collection", intent);
        RemoteViewsFactory factory = sFactories.get(new Intent.FilterComparison(intent));
        if (factory == null) {
            try {
                RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class),
                        intent).create().get();
                factory = service.onGetViewFactory(intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            factory.onCreate();
            sFactories.put(new Intent.FilterComparison(intent), factory);
            if (factory instanceof MagazineCalendarViewService.MagazineRemoteViewsFactory) {
                Host.sChanged.add(sId + ":" + listId);
            } else {
                // a day list's loader tells of its first load, and the host then asks for data
                waitFor(() -> Host.sChanged.contains(sId + ":" + listId));
            }
        }
        if (Host.sChanged.remove(sId + ":" + listId)) {
            refresh(factory);
        }
        AbsListView list = view().findViewById(listId);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            if (row != null) {
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                rows.add(row.apply(ctx(), list));
            }
        }
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, ViewGroup parent) { return rows.get(i); }
        });
        layout();
        return rows;
    }

    /**
     * onDataSetChanged; a day list's events arrive from a background load, which is awaited (its
     * task query completes at once under Robolectric).
     */
    static void refresh(final RemoteViewsFactory factory) {
        boolean dayList = !(factory instanceof MagazineCalendarViewService.MagazineRemoteViewsFactory);
        final Object before = dayList ? ReflectionHelpers.getField(factory, "mEventsArray") : null;
        factory.onDataSetChanged();
        if (dayList) {
            waitFor(() -> ReflectionHelpers.getField(factory, "mEventsArray") != before);
        }
    }

    static void layout() {
        View root = view();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 440);
    }

    /** A tap on row position of a collection, or on the view childId inside that row. */
    static void tapRow(int listId, int position, int childId) {
        AbsListView list = view().findViewById(listId);
        list.setSelection(position);
        layout();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (childId == 0) {
            list.performItemClick(row, position, position);
        } else {
            row.findViewById(childId).performClick();
        }
        deliver();
    }

    /** A grid cell of another month: drawn in #92bd64. */
    static boolean grey(View cell) {
        return ((TextView) cell).getCurrentTextColor() == 0xff92bd64;
    }

    /** A tap on the grid cell of that day of the month shown. */
    static void tapDay(int day) {
        List<View> cells = rows(R.id.calendar_item);
        for (int i = 0; i < cells.size(); i++) {
            if (label(cells.get(i)).equals("" + day) && !grey(cells.get(i))) {
                tapRow(R.id.calendar_item, i, 0);
                return;
            }
        }
        throw new AssertionError("no cell for day " + day);
    }

    static String label(View row) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] { R.id.month_day, R.id.day_item_title, R.id.day_item_time }) {
            View v = row.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                s.append(s.length() > 0 ? " " : "").append(((TextView) v).getText());
            }
        }
        return s.toString();
    }

    @Test
    public void addsTheWidgetAndShowsTodaysMonthAndLists() throws Exception {
        start();
        StringBuilder out = new StringBuilder("Magazine widget " + sId + "\ntitle: " + text(R.id.month_title) + "\ndays:");
        for (int id : new int[] { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6 }) {
            out.append(' ').append(text(id));
        }
        for (int list : LISTS) {
            if (adapterIntent(list) == null) {
                continue;
            }
            List<View> rows = rows(list);
            out.append('\n').append(ctx().getResources().getResourceEntryName(list)).append(" (")
                    .append(adapterIntent(list).getComponent().getShortClassName()).append(visible(list) ? "), " : ", hidden), ")
                    .append(rows.size()).append(list == R.id.calendar_item ? " cells, (other month), [today]:" : " rows:");
            int todayColor = ctx().getColor(R.color.mg_today_text_color);
            for (int i = 0; i < rows.size(); i++) {
                View row = rows.get(i);
                if (list == R.id.calendar_item) {
                    String day = label(row);
                    out.append(i % 7 == 0 ? "\n" : "").append(String.format("%5s", grey(row) ? "(" + day + ")"
                            : ((TextView) row).getCurrentTextColor() == todayColor ? "[" + day + "]" : day));
                } else {
                    TextView title = row.findViewById(R.id.day_item_title);
                    out.append("\n  ").append(row.findViewById(R.id.task_check).getVisibility() != View.VISIBLE ? ""
                            : (title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "[x] " : "[ ] ").append(label(row));
                }
            }
        }
        for (int id : COUNTS) {
            if (visible(id)) {
                out.append('\n').append(ctx().getResources().getResourceEntryName(id)).append(": ").append(text(id));
            }
        }
        System.out.println(out);

        Bitmap picture = Bitmap.createBitmap(320, 440, Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(picture));
        File file = new File("target/magazine-widget.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
