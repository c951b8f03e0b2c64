/*
 * Shared base for mini today themes, holding the date state, formats, event and task lists and
 * views that subclasses fill and draw. Tasks load asynchronously: TaskQueryHandler receives the
 * cursor, setTasks turns it into Task objects in mTempTasksArray, the cursor is closed, and only
 * then is the subclass's onTasksLoaded called. getDateFormatForTitle builds a title from the
 * device's date order and language, isToday compares a moment with the current day, and
 * getSelectedTime turns mTime into the start of that day. Subclasses must assign mTime and
 * mTempTime before getSelectedTime runs, since the constructor leaves them null.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.minitodaywidget;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.BaseSurfaceTheme;
import com.sec.android.widgetapp.SPlannerAppWidget.Feature;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SPlannerSurfaceWidget;
import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.SecDateUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseMiniTodayThemeImple extends BaseSurfaceTheme {

    public static final int PRIORITY_LEVEL_LOW = 0;
    public static final int PRIORITY_LEVEL_NORMAL = 1;
    public static final int PRIORITY_LEVEL_HIGH = 2;

    /**
     * onQueryComplete ignores the token, so any query completed on mTaskHandler is read as tasks.
     */
    protected static final int TASK_QUERY_TOKEN = 0;

    protected TextView mNextButton;

    protected FrameLayout mListContainerView;

    protected Time mTime;
    protected Time mTempTime;
    protected String mCurrentDateOnResume;
    protected String mCurrentDateOnPause;
    /**
     * Static, so one value is shared by every theme instance.
     */
    protected static String sCurrentTzOnPause;
    protected String mDayFormat;
    protected String mYearFormat;

    /**
     * Read once from resources here; the Chinese title uses it to put the weekday on a new line on
     * tablets when the title's date is today.
     */
    protected final boolean mIsTabletConfig;
    protected boolean isFontStyleDefault = true;

    protected ArrayList<Event> mEventsArray = new ArrayList<Event>();

    protected ArrayList<Task> mTasksArray = new ArrayList<Task>();
    /**
     * Final and reused: each completed task query clears and refills this list in place, so
     * references to it stay valid.
     */
    protected final ArrayList<Task> mTempTasksArray = new ArrayList<Task>();
    protected int mSelectedPosition = 0;

    protected LinearLayout mMain;
    protected LinearLayout mMainContainer;
    protected LinearLayout mPermissionContainer;
    protected TextView mPermissionViewText;

    protected LinearLayout mNoEventView;
    protected TaskQueryHandler mTaskHandler;
    protected Handler mHandler;
    protected boolean mInitialized;
    protected int mInstance;
    protected boolean mIsRefreshFromCheckBoxTouch;

    public BaseMiniTodayThemeImple(SPlannerSurfaceWidget surfaceWidget) {

        super(surfaceWidget);
        mTaskHandler = new TaskQueryHandler(mSurfaceWidget.getContentResolver());
        mIsTabletConfig = Utils.getConfigBool(mSurfaceWidget, R.bool.tablet_config);
        mDayFormat = mSurfaceWidget.getString(R.string.day_format);
        mYearFormat = mSurfaceWidget.getString(R.string.year_format);

        mHandler = new Handler();

        int fontIndexDB = Feature.getSettingsFontStyle(mSurfaceWidget);

        // Any settings font index other than 0 marks the font as non-default.
        if (fontIndexDB != 0) {
            isFontStyleDefault = false;
        } else {
            isFontStyleDefault = true;
        }

    }

    /**
     * TaskHandler.constructTask fills a fresh list first, then its items are copied into
     * mTempTasksArray after a clear, so results from earlier queries never pile up. With no
     * surface widget, the list keeps its old contents.
     */
    private void setTasks(Cursor tasksCursor) {
        if (mSurfaceWidget != null) {
            ArrayList<Task> tasks = new ArrayList<Task>();
            TaskHandler.constructTask(mSurfaceWidget, tasksCursor, tasks);
            mTempTasksArray.clear();
            for (int i = 0; i < tasks.size(); i++) {
                mTempTasksArray.add(tasks.get(i));
            }
        }
    }

    protected class TaskQueryHandler extends AsyncQueryHandler {
        public TaskQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor is ignored entirely, so onTasksLoaded is not called for it.
            if (cursor != null) {
                setTasks(cursor);
                if (cursor != null) {
                    // The cursor is closed before onTasksLoaded, so subclasses must read the tasks
                    // from mTempTasksArray, not from the cursor.
                    cursor.close();
                }
                onTasksLoaded();
            }
        }
    }

    /** Called when the tasks have answered, which may be after the events. */
    protected abstract void onTasksLoaded();

    /**
     * Builds a default title text, then overrides it by date order and language, with the last
     * matching rule winning. For example, in the en_US locale with month-first order the text
     * reads day, month date, year; other month-first locales drop the comma before the year.
     */
    protected SpannableStringBuilder getDateFormatForTitle(Time time) {
        // Time.weekDay runs from 0 for Sunday to 6, so the lookup gets 1 to 7.
        String day = SecDateUtils.getDayOfWeekString(time.weekDay + 1, 2);
        String date = SecDateUtils.getDayString(mContext, time.monthDay);
        if (Utils.isChinese()) {
            date = date.trim();
        }
        String month = SecDateUtils.getMonthString(time.month, 2, true);
        month = Utils.toCapitalize(month);
        String year = SecDateUtils.getYearString(mContext, time.year);
        SpannableStringBuilder result = null;
        String datePattern;
        // Anything other than YMD or DMY falls back to month-first. datePattern only selects a
        // layout and is never used as a format pattern.
        String order = new String(Utils.getDateFormatOrder()).toUpperCase();

        if (order.equalsIgnoreCase("YMD")) {
            datePattern = "yyyy-MM-dd";
        } else if (order.equalsIgnoreCase("DMY")) {
            datePattern = "dd-MM-yyyy";
        } else {
            datePattern = "MM-dd-yyyy";
        }

        result = new SpannableStringBuilder(day + ", " + date + " " + month + " " + year);
        // Finnish adds a period after the day number; French drops the comma after the weekday.
        if (Utils.isFinnish()) {
            result = new SpannableStringBuilder(day + ", " + date + ". " + month + " " + year);
        } else if (Utils.isFrance()) {
            result = new SpannableStringBuilder(day + " " + date + " " + month + " " + year);
        }

        // datePattern is always set here, so the checks below always run and replace the default,
        // Finnish or French text. For DMY, that text survives only when no language block below
        // matches.
        if ((datePattern != null)) {
            if ("MM-dd-yyyy".equals(datePattern)) {
                if (Locale.getDefault().toString().equals(Locale.US.toString())) {
                    result = new SpannableStringBuilder(day + ", " + month + " " + date + ", " + year);
                } else {
                    result = new SpannableStringBuilder(day + ", " + month + " " + date + " " + year);
                }
            } else if ("yyyy-MM-dd".equals(datePattern)) {
                // Year-first order puts the weekday last, after a comma.
                result = new SpannableStringBuilder(year + " " + month + " " + date + ", " + day);
            }

            // Chinese uses month style 1 instead of 2, and every order ends with the weekday.
            if (Utils.isChinese()) {
                String divider = ", ";             
                // normalize(true) also rewrites the passed Time's fields in place, and returns its
                // millis for the today check.
                Long timeMillis = time.normalize(true);
                if (mIsTabletConfig && isToday(timeMillis))
                    divider = ", \n";
                month = SecDateUtils.getMonthString(time.month, 1, true);
                if ("MM-dd-yyyy".equals(datePattern)) {
                    result = new SpannableStringBuilder(month + " " + date + " " + year + divider + day);
                } else if ("yyyy-MM-dd".equals(datePattern)) {
                    result = new SpannableStringBuilder(year + " " + month + " " + date + divider + day);
                } else {
                    result = new SpannableStringBuilder(date + " " + month + " " + year + divider + day);
                }
            } else if (Locale.getDefault().getLanguage().equals(Locale.KOREA.getLanguage())
                    || Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage())) {

                // Korean uses weekday style 3 and places it after the date with a plain space.
                day = SecDateUtils.getDayOfWeekString(time.weekDay + 1, 3);
                if ("MM-dd-yyyy".equals(datePattern)) {
                    result = new SpannableStringBuilder(month + " " + date + " " + year + " " + day);
                } else if ("yyyy-MM-dd".equals(datePattern)) {
                    result = new SpannableStringBuilder(year + " " + month + " " + date + " " + day);
                } else {
                    result = new SpannableStringBuilder(date + " " + month + " " + year + " " + day);
                }

            } else if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {

                // Japanese joins the parts with no spaces and takes the weekday from the
                // weekday_format resource through Time.format.
                String weekFormat = time.format(mSurfaceWidget.getString(R.string.weekday_format));
                if ("MM-dd-yyyy".equals(datePattern)) {
                    result = new SpannableStringBuilder(month + date + year + weekFormat);
                } else if ("yyyy-MM-dd".equals(datePattern)) {
                    result = new SpannableStringBuilder(year + month + date + weekFormat);
                } else {
                    result = new SpannableStringBuilder(date + month + year + weekFormat);
                }

            } else if (Locale.getDefault().getLanguage().equals("ar")) {

                if ("MM-dd-yyyy".equals(datePattern)) {
                    // Arabic separates the weekday with the Arabic comma U+060C.
                    result = new SpannableStringBuilder(day + "\u060C" + " " + month + " " + date + " " + year);
                } else if ("yyyy-MM-dd".equals(datePattern)) {
                    result = new SpannableStringBuilder(year + " " + month + " " + date + "\u060C" + " " + day);
                } else {
                    result = new SpannableStringBuilder(day + "\u060C" + " " + date + " " + month + " " + year);
                }
            }
        }
        return result;
    }

    /**
     * Compares only year, month and day, so any moment within today returns true. The moment is
     * read in the app's time zone, while now is taken in the system zone when the preference says
     * to use it, and in the app's zone otherwise.
     */
    protected boolean isToday(long selectedTime) {
        String tz;
        Time time = new Time(Utils.getTimeZone(mSurfaceWidget, null));
        time.set(selectedTime);

        Time today;

        if(SPlannerPreferenceManager.usedSystemTimezone()) {
            today = new Time();
        } else {
            tz = Utils.getTimeZone(mSurfaceWidget, null);
            today = new Time(tz);
        }

        today.setToNow();
        if (today.year != time.year || today.month != time.month || today.monthDay != time.monthDay) {
            return false;
        }
        return true;
    }

    /**
     * Returns mTempTime itself, not a copy, so the next call overwrites the value a caller holds.
     * It copies mTime and zeroes hour, minute and second; normalize(true) ignores the DST flag
     * while fixing the fields, and Utils.correctGmtoffsetBug then adjusts the result.
     */
    protected Time getSelectedTime() {
        Time result = mTempTime;
        result.set(mTime);
        result.hour = 0;
        result.minute = 0;
        result.second = 0;
        result.normalize(true);
        Utils.correctGmtoffsetBug(result);
        return result;
    }

    /**
     * Millis at the start of the selected day, taken from the shared Time that getSelectedTime
     * returns.
     */
    protected Long getSelectedMillis() {
        return getSelectedTime().toMillis(false);
    }
}
