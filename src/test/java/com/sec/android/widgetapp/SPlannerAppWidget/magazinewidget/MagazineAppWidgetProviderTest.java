/*
 * Exercises the magazine calendar widget under a shadowed widget host. Each test calls start() and
 * then works on the widget numbered sId: it taps its views, sends broadcasts or calls its content
 * provider. It reads back the shown text, list rows and the "pref" shared preferences. The helpers
 * build the expected titles from today's date, so the tests hold on any day. Those titles depend
 * on Locale.getDefault(), which some tests change and restoreLocale puts back after each test.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.insert;
import static com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget.MagazineWidgetExample.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;

import com.sec.android.widgetapp.SPlannerAppWidget.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MagazineWidgetExample.Host.class)
public class MagazineAppWidgetProviderTest {
    /**
     * Captured when the test instance is made, before any test body changes the default locale.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    /**
     * Per-widget state lives here under keys ending in the widget id, such as SelectedDay,
     * SelectedMonth, widgetSize and isTogglePressed.
     */
    static SharedPreferences prefs() {
        return ctx().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * Expected month title: medium month name, a space, then the year, e.g. "Jan 2028" in an
     * English locale.
     */
    static String month(Calendar c) {
        return DateUtils.getMonthString(c.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM) + " " + c.get(Calendar.YEAR);
    }

    /**
     * Expected day title in month-first order: short month, two-digit day, year, e.g. "Mar 05
     * 2024".
     */
    static String dayTitle(Calendar c) {
        return c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " "
                + new SimpleDateFormat("dd").format(c.getTime()) + " " + c.get(Calendar.YEAR);
    }

    /**
     * Calendar.add rolls over year ends and clamps the day of month. For example,
     * day(Calendar.MONTH, 1) on 31 January 2028 gives 29 February 2028.
     */
    static Calendar day(int field, int amount) {
        Calendar c = today();
        c.add(field, amount);
        return c;
    }

    /**
     * Pops the next activity intent started by the app, or null if none is queued.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Sends the resize broadcast for this widget with the new span given in cells across and down.
     */
    static void resize(int x, int y) {
        broadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").putExtra("widgetspanx", x)
                .putExtra("widgetspany", y).putExtra("widgetId", sId));
    }

    /**
     * Calls the widget's content provider method directly with a fixed 4 by 2 span. A null bundle
     * means the provider did not handle the method name.
     */
    static Bundle rotate(String method, int id) {
        Bundle extras = new Bundle();
        extras.putInt("extra_widget_id", id);
        extras.putInt("extra_span_x", 4);
        extras.putInt("extra_span_y", 2);
        return ctx().getContentResolver().call(Uri.parse(
                "content://com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget"), method, null, extras);
    }

    @Test
    public void anAddedWidgetShowsTodaysMonthGridListsAndCounts() {
        start();
        assertEquals(month(today()), text(R.id.month_title));
        assertEquals("Sun", text(R.id.day0));
        // Both values are stored as strings; the month is Calendar's zero-based value, so March is
        // stored as "2".
        assertEquals("" + today().get(Calendar.DATE), prefs().getString("SelectedDay" + sId, null));
        assertEquals("" + today().get(Calendar.MONTH), prefs().getString("SelectedMonth" + sId, null));
        // The double space between the event and task counts is part of the expected text.
        assertEquals("2 events,  1 task", text(R.id.num_events_2x4));
        // Each collection view is backed by its own RemoteViewsService, identified through the
        // component of its adapter intent.
        assertEquals(MagazineCalendarViewService.class.getName(), adapterIntent(R.id.calendar_item).getComponent().getClassName());
        assertEquals(MagazineDayViewService42.class.getName(), adapterIntent(R.id.day_events_list_4x2).getComponent().getClassName());
        assertEquals(MagazineDayViewService24.class.getName(), adapterIntent(R.id.day_events_list_2x4).getComponent().getClassName());
    }

    @Test
    public void nextAndPreviousMoveTheMonthOrInDayModeTheDay() {
        start();
        tap(R.id.next_btn);
        assertEquals(month(day(Calendar.MONTH, 1)), text(R.id.month_title));
        // Cells that are not greyed are the shown month's own days, so their count must equal its
        // length, e.g. 29 for February 2028.
        int days = 0;
        for (View cell : rows(R.id.calendar_item)) {
            days += grey(cell) ? 0 : 1;
        }
        assertEquals(day(Calendar.MONTH, 1).getActualMaximum(Calendar.DATE), days);
        tap(R.id.prev_btn);
        assertEquals(month(today()), text(R.id.month_title));

        // In day mode, the same next arrow steps one day instead of one month.
        tap(R.id.month_day_toggle_btn);
        tap(R.id.next_btn);
        Calendar tomorrow = day(Calendar.DATE, 1);
        assertEquals(dayTitle(tomorrow), text(R.id.month_title));
        // an empty day: its one row, the no-events message
        assertEquals(1, rows(R.id.day_events_list).size());
    }

    @Test
    public void fromJanuary30OfALeapYearNextMonthGoesToFebruary29() {
        start();
        Calendar now = today();
        // Months from now to January 2028, for example 46 from March 2024: (2028 - 2024) * 12 - 2.
        // A negative count means tapping previous instead.
        int months = (2028 - now.get(Calendar.YEAR)) * 12 - now.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(months); i++) {
            tap(months > 0 ? R.id.next_btn : R.id.prev_btn);
        }
        assertEquals("Jan 2028", text(R.id.month_title));
        // Day 30 does not exist in February 2028, so moving on must clamp the stored day to the
        // 29th.
        tapDay(30);
        tap(R.id.next_btn);
        assertEquals("Feb 2028", text(R.id.month_title));
        assertEquals("29", prefs().getString("SelectedDay" + sId, null));
    }

    @Test
    public void theToggleSwitchesToTheSelectedDaysListAndBack() {
        start();
        tap(R.id.month_day_toggle_btn);
        assertFalse(visible(R.id.month_view));
        assertTrue(visible(R.id.dayView));
        assertEquals(dayTitle(today()), text(R.id.month_title));
        assertEquals(MagazineDayViewService.class.getName(), adapterIntent(R.id.day_events_list).getComponent().getClassName());
        // Today's list in day mode holds three rows, matching the two events and one task counted
        // in the header.
        assertEquals(3, rows(R.id.day_events_list).size());
        tap(R.id.month_day_toggle_btn);
        assertTrue(visible(R.id.month_view));
        assertFalse(visible(R.id.dayView));
        assertEquals(month(today()), text(R.id.month_title));
    }

    @Test
    public void aTappedDayIsStoredAndTheListsAndCountFollowIt() {
        start();
        // The header count and the 2x4 list follow the tapped day, not today.
        tapDay(otherDay());
        assertEquals("" + otherDay(), prefs().getString("SelectedDay" + sId, null));
        assertEquals("1 event,  0 task", text(R.id.num_events_2x4));
        // A row's label begins with the event title, so only its first word is compared.
        assertEquals("Dentist", label(rows(R.id.day_events_list_2x4).get(0)).split(" ")[0]);
        tapDay(otherDay());
        assertEquals(1, rows(R.id.day_events_list_4x2).size());

        // a grey day of next month: the lists show that day, as its header counts it
        List<View> grid = rows(R.id.calendar_item);
        // Index 41 is the last of the 42 cells (six weeks). Even a 31-day month starting in the
        // last column fills only 37 cells, so this cell always belongs to next month.
        String last = label(grid.get(41));
        Calendar grey = day(Calendar.MONTH, 1);
        grey.set(Calendar.DATE, Integer.parseInt(last));
        // At 09:00 the one-hour event stays inside that day.
        grey.set(Calendar.HOUR_OF_DAY, 9);
        insert("events", "calendar_id", 1, "title", "Flight", "dtstart", grey.getTimeInMillis(),
                "dtend", grey.getTimeInMillis() + 3600000L);
        deliver();
        rows(R.id.day_events_list_2x4);
        // Tapping a greyed cell moves the title to next month and stores that cell's day number as
        // the selection.
        tapRow(R.id.calendar_item, 41, 0);
        assertEquals(month(day(Calendar.MONTH, 1)), text(R.id.month_title));
        assertEquals(last, prefs().getString("SelectedDay" + sId, null));
        assertEquals("1 event,  0 task", text(R.id.num_events_2x4));
        assertEquals("Flight", label(rows(R.id.day_events_list_2x4).get(0)).split(" ")[0]);
        assertEquals(1, rows(R.id.day_events_list_4x2).size());
    }

    @Test
    public void anEmptyDayShowsTheMessageWhichOpensTheEditorAt8() {
        start();
        tapDay(emptyDay());
        assertTrue(visible(R.id.magazine_no_events_2x4));
        assertFalse(visible(R.id.num_events_2x4));
        assertFalse(visible(R.id.day_events_list_layout_2x4));
        assertEquals(ctx().getString(R.string.no_event_thanks_message_calendar), text(R.id.no_event_thanks_message_2x4));
        // The grid still has all 42 cells while the selected day has no events.
        assertEquals(42, rows(R.id.calendar_item).size());

        tap(R.id.magazine_no_events_2x4);
        Intent edit = started();
        assertEquals(new ComponentName("com.android.calendar", "com.android.calendar.EditEventActivity"), edit.getComponent());
        // The editor opens on the empty day from 08:00 to 09:00.
        assertEquals(at(emptyDay(), 8), edit.getLongExtra("beginTime", 0));
        assertEquals(at(emptyDay(), 9), edit.getLongExtra("endTime", 0));

        // Changing the default locale switches which empty-day message string is shown;
        // restoreLocale undoes it after the test.
        Locale.setDefault(Locale.UK);
        tapDay(emptyDay());
        assertEquals(ctx().getString(R.string.no_event_thanks_message_magazine), text(R.id.no_event_thanks_message_2x4));
    }

    @Test
    public void newEventOpensTheEditorAtTheNextFullHourToday() {
        start();
        tap(R.id.new_event);
        Intent edit = started();
        assertEquals(new ComponentName("com.android.calendar", "com.android.calendar.EditEventActivity"), edit.getComponent());
        // The whole flag set is compared rather than masked, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP, edit.getFlags());
        long begin = edit.getLongExtra("beginTime", 0);
        // begin must be a whole hour, strictly later than now and at most one hour on. For
        // example, at 10:20 it is 11:00, and at exactly 10:00 it must be 11:00.
        assertEquals(0, begin % 3600000);
        assertTrue(begin > System.currentTimeMillis() && begin <= System.currentTimeMillis() + 3600000);
        assertEquals(begin + 3600000, edit.getLongExtra("endTime", 0));
    }

    @Test
    public void aProviderChangeRedrawsEveryWidgetAndRequeriesItsLists() {
        start();
        assertEquals(3, rows(R.id.day_events_list_2x4).size());
        // Adds a fourth event today, from 12:00 to 13:00, which the redraw must count and list.
        insert("events", "calendar_id", 1, "title", "Lunch", "dtstart", at(today().get(Calendar.DATE), 12),
                "dtend", at(today().get(Calendar.DATE), 13));
        deliver();
        assertEquals("3 events,  1 task", text(R.id.num_events_2x4));
        assertEquals(4, rows(R.id.day_events_list_2x4).size());
        assertFalse(prefs().contains("day_selected-1"));
    }

    @Test
    public void timeChangesBringEveryWidgetBackToToday() {
        start();
        tap(R.id.next_btn);
        tapDay(1);
        // A time change resets the shown month and the stored selection to today, even after
        // moving to next month and tapping a day.
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(month(today()), text(R.id.month_title));
        assertEquals("" + today().get(Calendar.MONTH), prefs().getString("SelectedMonth" + sId, null));
        assertEquals("2 events,  1 task", text(R.id.num_events_2x4));
    }

    @Test
    public void theLaunchersResizeSetsTheLayoutOfTheSpan() {
        start();
        // A 4x2 span shows the 4x2 day view and its new-event button, and hides the 2x4 parts.
        resize(4, 2);
        assertTrue(visible(R.id.dayView_4x2) && visible(R.id.new_event_4x2));
        assertFalse(visible(R.id.dayView_2x4) || visible(R.id.dayView_2x4_sep) || visible(R.id.new_event));
        resize(2, 4);
        assertTrue(visible(R.id.dayView_2x4));
        assertFalse(visible(R.id.dayView_4x2) || visible(R.id.dayView_4x2_sep));
        resize(2, 2);
        // The span is stored as "x;y".
        assertEquals("2;2", prefs().getString("widgetSize" + sId, null));
        assertTrue(visible(R.id.calendar_item) && visible(R.id.new_event));
        assertFalse(visible(R.id.dayView_2x4) || visible(R.id.dayView_4x2));
    }

    @Test
    public void aSpanOf4HidesTheToggleAndLeavesDayMode() {
        start();
        tap(R.id.month_day_toggle_btn);
        resize(4, 4);
        // INVISIBLE hides the toggle but keeps its layout space. The stored toggle flag turning
        // false shows that day mode was left.
        assertEquals(View.INVISIBLE, view().findViewById(R.id.month_day_toggle_btn).getVisibility());
        assertTrue(visible(R.id.month_view));
        assertFalse(prefs().getBoolean("isTogglePressed" + sId, true));
    }

    @Test
    public void theLaunchersRotationCallStoresTheSpanAndRedrawsInLandscape() {
        start();
        // With landscape qualifiers, the rotation call is expected to store the 4 by 2 span it was
        // given and redraw with the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        Bundle result = rotate("magazineWidgetRotation()", sId);
        assertEquals("4;2", prefs().getString("widgetSize" + sId, null));
        assertEquals(R.layout.appwidget_magazine_land, Host.sShown.get(sId).getLayoutId());
        // The answer comes back under the key "return " followed by the method name.
        assertTrue(result.getBoolean("return magazineWidgetRotation()"));
    }

    @Test
    public void otherCallsAndOtherProvidersWidgetsAreLeftAlone() {
        start();
        // An unhandled method name yields a null bundle.
        assertNull(rotate("rotate()", sId));
        AppWidgetProviderInfo foreign = new AppWidgetProviderInfo();
        foreign.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        // Widget 99 is bound to another app's provider, so the call answers false and stores no
        // span for either widget.
        shadowOf(AppWidgetManager.getInstance(ctx())).addBoundWidget(99, foreign);
        assertFalse(rotate("magazineWidgetRotation()", 99).getBoolean("return magazineWidgetRotation()"));
        assertFalse(prefs().contains("widgetSize" + sId) || prefs().contains("widgetSize99"));
    }

    /** With a widget id the host never placed, the rotation call answers false, it does not crash. */
    @Test
    public void aRotationCallForAWidgetNotPlacedAnswersFalse() {
        start();
        // sId + 1 was never placed by the host.
        assertFalse(rotate("magazineWidgetRotation()", sId + 1).getBoolean("return magazineWidgetRotation()"));
        assertFalse(prefs().contains("widgetSize" + (sId + 1)));
    }

    /** With the date format setting unset, the titles are as for day-month-year. */
    @Test
    public void anUnsetDateFormatTitlesTheMonthAndTheDayDayFirst() {
        start();
        // With the date format cleared, the day title falls back to day first, e.g. "05 Mar 2024";
        // the month title stays as before.
        Settings.System.putString(ctx().getContentResolver(), Settings.System.DATE_FORMAT, null);
        deliver();
        assertEquals(month(today()), text(R.id.month_title));
        tap(R.id.month_day_toggle_btn);
        assertEquals(new SimpleDateFormat("dd").format(today().getTime()) + " " + today().getDisplayName(Calendar.MONTH,
                Calendar.SHORT, Locale.getDefault()) + " " + today().get(Calendar.YEAR), text(R.id.month_title));
    }

    /** One date-format observer however many updates come, none once the last widget goes. */
    @Test
    public void oneDateFormatObserverServesEveryUpdateUntilTheLastWidgetGoes() {
        start();
        ComponentName provider = new ComponentName(ctx(), MagazineAppWidgetProvider.class);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { sId }));
        Uri dateFormat = Uri.parse("content://settings/system/date_format");
        // The second update for the same widget still leaves a single observer on the date-format
        // setting; disabling the provider removes it.
        assertEquals(1, shadowOf(ctx().getContentResolver()).getContentObservers(dateFormat).size());
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        assertEquals(0, shadowOf(ctx().getContentResolver()).getContentObservers(dateFormat).size());
    }

    @Test
    public void dateFormatChangesRedrawEditModeRestoresTheLastWidgetDeletionForgetsIt() {
        start();
        // A year-first format puts the year first in the month title, e.g. "2024 Mar".
        Settings.System.putString(ctx().getContentResolver(), Settings.System.DATE_FORMAT, "yyyy-MM-dd");
        deliver();
        assertEquals(today().get(Calendar.YEAR) + " " + DateUtils.getMonthString(today().get(Calendar.MONTH),
                DateUtils.LENGTH_MEDIUM), text(R.id.month_title));

        Settings.System.putString(ctx().getContentResolver(), Settings.System.DATE_FORMAT, "MM-dd-yyyy");
        deliver();
        tap(R.id.next_btn);
        tap(R.id.next_btn);
        // Edit mode redraws the last shown state, two months on, and the stored month follows it.
        broadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_EDITMODE"));
        assertEquals(month(day(Calendar.MONTH, 2)), text(R.id.month_title));
        assertEquals("" + day(Calendar.MONTH, 2).get(Calendar.MONTH), prefs().getString("SelectedMonth" + sId, null));

        // Deleting the widget removes its "widget" entry from the preferences.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, sId)
                .setComponent(new ComponentName(ctx(), MagazineAppWidgetProvider.class)));
        assertFalse(prefs().contains("widget" + sId));
    }

    @Test
    public void koreanTitlesPrintTheYearAndDay() {
        // Set before start() so the very first draw already uses the Korean locale.
        Locale.setDefault(Locale.KOREA);
        start();
        String year = "" + today().get(Calendar.YEAR);
        assertTrue(text(R.id.month_title), text(R.id.month_title).endsWith(" " + year));
        tap(R.id.month_day_toggle_btn);
        // The day title ends with the unpadded day and then the year.
        assertTrue(text(R.id.month_title), text(R.id.month_title).endsWith(" " + today().get(Calendar.DATE) + " " + year));
    }
}
