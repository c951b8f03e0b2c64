/*
 * Builds the rows of the task widget list from mRowInfo. Each position is either a header row that
 * names a group of tasks or a task row bound from the cursor. Header text depends on the list mode
 * returned by Utils.getListByTask and on the system date-format setting. getView dispatches on the
 * row type and takes header text from getdayheader. newView and bindView create and fill task
 * rows, and a TaskListItemCache in each task view's tag holds its child views.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.utils.SecDateUtils;

import java.util.Locale;

public class TaskMainListAdapter extends TaskBaseListAdapter {

    /**
     * This private flag is never set true in this class. As a result, newView always looks up the
     * priority icon and bindView always sets row backgrounds and calls bindPriority. Both methods
     * test the flag the same way, so cache.priority is filled whenever bindPriority runs.
     */
    private boolean CALENDAR_3DAYS_ENABLED = false;

    /**
     * Both format fields are reloaded from string resources each time updateDateOfToday runs.
     */
    private String mDayFormat;
    private String mYearFormat;

    private final LayoutInflater mInflater;
    /**
     * Read in the constructor and read again on every bindView. When true, header rows keep their
     * layout background and colours, and the today label stays hidden.
     */
    private boolean mIsTabletConfig;

    /**
     * Holds a header row's child views so a recycled header skips findViewById. It is stored as
     * the header view's tag, and getView checks it with instanceof to recognise a header view.
     */
    static class ViewHolder {
        TextView dateView;
        LinearLayout dayheader;
        TextView todayView;
    }

    public TaskMainListAdapter(Context context) {
        // The base adapter receives the task-row layout and starts with a null cursor.
        super(context, R.layout.task_list_item_main, null, false);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mcontext = context;
        mIsTabletConfig = Utils.getConfigBool(context, R.bool.tablet_config);
    }


    @Override
    public int getCount() {
        // Counts entries in mRowInfo, which mixes header rows and task rows, not rows of the
        // cursor.
        return mRowInfo.size();
    }

    /**
     * Maps a header number to its text for the current list mode. Due-date and priority modes give
     * a string resource, and day, week and month modes treat header as a Julian day and give a
     * formatted date or range. Account mode gives the group name. A header no branch matches, such
     * as 6 in due-date mode or any number in an unknown mode, returns the placeholder below.
     */
    @Override
    public String getdayheader(int header, String group) {
        String dayheader = "Day header";

        // Read on every call, so a changed list mode shows on the next redraw without rebuilding
        // the adapter.
        final int listByWhichTasks = Utils.getListByTask(mContext);

        // header 1 is the undated group, except when listing by priority (1) or by account (5)
        if ((header == 1) && (listByWhichTasks != 1) && (listByWhichTasks != 5)) {
            return mcontext.getResources().getString(R.string.unDated);
        }

        if (listByWhichTasks == 0) { // by due date
            switch (header) {

                case 2:

                    dayheader = mcontext.getResources().getString(R.string.duetoday);
                    break;

                case 3:

                    dayheader = mcontext.getResources().getString(R.string.dueWithinOneWeek);
                    break;

                case 4:

                    dayheader = mcontext.getResources().getString(R.string.dueMoreThanOneWeek);
                    break;

                case 5:

                    dayheader = mcontext.getResources().getString(R.string.overDue);
                    break;

                default:
                    break;

            }
        } else if (listByWhichTasks == 1) { // by priority
            switch (header) {
                case 0:
                    dayheader = mcontext.getResources().getString(R.string.priorityLow);
                    break;
                case 1:
                    dayheader = mcontext.getResources().getString(R.string.priorityMedium);
                    break;
                case 2:
                    dayheader = mcontext.getResources().getString(R.string.priorityHigh);
                    break;
                default:
                    break;
            }
        } else if (listByWhichTasks == 2) { // by day
            Time time = new Time();
            // The value returned by setJulianDay is passed to DateFormat.format as milliseconds.
            long dayMillis = Utils.setJulianDay(time, header);

            // A null setting, or any pattern other than the two matched below, keeps the day-first
            // format.
            String dateFormat = Settings.System.getString(mContext.getContentResolver(),
                    Settings.System.DATE_FORMAT);
            String format = mContext.getResources().getString(R.string.EEEEddmmyy);
            if (dateFormat != null) {
                if (dateFormat.equals("MM-dd-yyyy")) {
                    format = mContext.getResources().getString(R.string.EEEEmmddyy);
                } else if (dateFormat.equals("yyyy-MM-dd")) {
                    format = mContext.getResources().getString(R.string.EEEEyymmdd);
                }
            }

            dayheader = (String) DateFormat.format(format, dayMillis);
        } else if (listByWhichTasks == 5) { // by account
            dayheader = group;
        } else if (listByWhichTasks == 3) { // by week
            Time time = new Time();

            long startdayMillis = Utils.setJulianDay(time, header);

            // The range spans seven days. For header J the end day is J + 6, and the result reads
            // "start - end".
            long enddayMillis = Utils.setJulianDay(time, header + 6);

            String dateFormat = Settings.System.getString(mContext.getContentResolver(),
                    Settings.System.DATE_FORMAT);
            String format = mcontext.getResources().getString(R.string.ddmmyy);
            if (dateFormat != null) {
                if (dateFormat.equals("MM-dd-yyyy")) {
                    format = mcontext.getResources().getString(R.string.mmddyy);
                } else if (dateFormat.equals("yyyy-MM-dd")) {
                    format = mcontext.getResources().getString(R.string.yymmdd);
                }
            }

            String startday = (String) DateFormat.format(format, startdayMillis);
            String endday = (String) DateFormat.format(format, enddayMillis);

            dayheader = startday + " - " + endday;
        } else if (listByWhichTasks == 4) { // by month
            Time time = new Time();
            long monthMillis = Utils.setJulianDay(time, header);

            String dateFormat = Settings.System.getString(mContext.getContentResolver(),
                    Settings.System.DATE_FORMAT);
            // Month-first and day-first settings both use mmmyyyy; only the year-first setting
            // changes the pattern.
            String format = mContext.getResources().getString(R.string.mmmyyyy);
            if (dateFormat != null) {
                if (dateFormat.equals("MM-dd-yyyy")) {
                    format = mContext.getResources().getString(R.string.mmmyyyy);
                } else if (dateFormat.equals("yyyy-MM-dd")) {
                    format = mContext.getResources().getString(R.string.yyyymmm);
                }
            }

            dayheader = (String) DateFormat.format(format, monthMillis);
        }

        return dayheader;

    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Task rows report type 0 and both header kinds report type 1, so the list recycles a view of
     * the matching kind into getView. A position past the end of mRowInfo, or any other row type,
     * also yields 0.
     */
    @Override
    public int getItemViewType(int position) {

        int rc = 0;

        if (mRowInfo != null && mRowInfo.size() > position) {
            if (mRowInfo.get(position).type == 0) {
                rc = 0;
            } else if (mRowInfo.get(position).type == 1 || mRowInfo.get(position).type == 2) {
                rc = 1;
            }
        }
        return rc;

    }

    /**
     * Builds a header row or a task row from mRowInfo.get(position). Row types other than 0, 1 and
     * 2 fall through and return null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            // Stops before any cursor read when the adapter's data are marked invalid.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        View retVal = null;

        // row types 1 and 2 are headers, type 0 is a task
        if (mRowInfo != null && (mRowInfo.get(position).type == 1 || mRowInfo.get(position).type == 2)) {

            String date;
            int color;
            Time time = new Time();
            ViewHolder holder = null;

            // A new header view gets its holder here. A recycled one is recognised below by its
            // ViewHolder tag.
            if (convertView == null) // init stage
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.task_dayheader, parent, false);
                holder.dateView = ((TextView) convertView.findViewById(R.id.date));
                holder.todayView = ((TextView) convertView.findViewById(R.id.today));
                holder.dayheader = ((LinearLayout) convertView.findViewById(R.id.day_header_main));
                // On tablets the date text's selected state follows its focus.
                if (mIsTabletConfig) {
                    holder.dateView
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                v.setSelected(true);
                            } else {
                                v.setSelected(false);
                            }
                        }
                    });
                }
                convertView.setTag(holder);

            }

            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof ViewHolder) {
                    retVal = convertView;
                    holder = (ViewHolder) tag;
                }
            }


            // For header rows, headerType is the header number that getdayheader interprets per
            // list mode. groupName is used only in account mode.
            date = getdayheader(mRowInfo.get(position).headerType, mRowInfo.get(position).groupName);

            final int listByWhichTasks = Utils.getListByTask(mContext);
            final Resources resources = mContext.getResources();

            color = resources.getColor(R.color.title_text_color);

            time.setToNow();

            // normalize(true) returns now in millis. Formatted with getDateFormat, it gives the
            // string that day-mode headers are compared against.
            long now = time.normalize(true);

            String todayString = (String) DateFormat.format(getDateFormat(), now);

            // On phones the header look is set in two passes: this block picks a default, and the
            // due-date block below may override it. In day mode only the header whose text equals
            // today's string gets the today background and white text. Every other mode starts
            // with the today look on all headers.
            if (!mIsTabletConfig) {
                if (listByWhichTasks == 2) {
                    holder.dayheader.setBackgroundResource(R.drawable.calendar_widget_title_bg);
                    holder.dateView.setTextColor(color);

                    if (date.equals(todayString)) {
                        holder.dayheader.setBackgroundResource(R.drawable.calendar_widget_today);
                        holder.dateView.setTextColor(Color.WHITE);
                    }

                } else {
                    holder.dayheader.setBackgroundResource(R.drawable.calendar_widget_today);
                    holder.dateView.setTextColor(Color.WHITE);
                }

            }

            // In due-date mode only header 2 keeps the today look and shows today's date in
            // todayView. Every other due-date header is reset to the title background and colour.
            // A recycled view can carry either state, so each branch sets visibility and colours
            // explicitly.
            if (listByWhichTasks == 0) {
                if ((mRowInfo.get(position).headerType == 2)) {

                    if (!mIsTabletConfig) {
                        // time was set to now above, so the label shows today's date.
                        holder.todayView.setText(updateDateOfToday(time));
                        holder.todayView.setVisibility(View.VISIBLE);
                        holder.dayheader.setBackgroundResource(R.drawable.calendar_widget_today);
                        holder.dateView.setTextColor(Color.WHITE);
                    } else {


                        holder.todayView.setVisibility(View.GONE);
                    }
                } else {
                    holder.todayView.setVisibility(View.GONE);

                    if (!mIsTabletConfig) {

                        holder.dayheader.setBackgroundResource(R.drawable.calendar_widget_title_bg);

                        holder.dateView.setTextColor(color);

                    }
                }
            } else {
                holder.todayView.setVisibility(View.GONE);
            }

            // assigns the string to dateView
            holder.dateView.setText(date);
            // single line, ellipsized at the end
            holder.dateView.setSingleLine(true);
            holder.dateView.setEllipsize(TextUtils.TruncateAt.END);
            holder.dateView.setSelected(true);

        } else if (mRowInfo != null && mRowInfo.get(position).type == 0) {
            // for task rows headerType holds the cursor position
            if (!mCursor.moveToPosition(mRowInfo.get(position).headerType)) {
                // The message reports the list position, not the cursor position that failed.
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            View v;
            // A new task view gets its TaskListItemCache tag from newView; a recycled one already
            // carries it.
            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            } else {
                v = convertView;
            }
            int depth = mRowInfo.get(position).depth;
            // position is the list index including header rows, and bindView uses it for the
            // due-today background.
            bindView(v, mContext, mCursor, depth, position);
            retVal = v;
        }
        return retVal;
    }

    /**
     * Caches a task row's child views in its tag once, so bindView reads them through the cache
     * instead of searching the view tree on every bind.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = super.newView(context, cursor, parent);

        TaskListItemCache cache = new TaskListItemCache();
        cache.accountColorBar = view.findViewById(R.id.account_color_bar);
        cache.subject = (TextView) view.findViewById(R.id.subject);

        cache.checkBox = (CheckBox) view.findViewById(R.id.complete);

        cache.body = (LinearLayout) view.findViewById(R.id.base);
        cache.list = (LinearLayout) view.findViewById(R.id.task_list_item_base);

        if (!CALENDAR_3DAYS_ENABLED) {
            cache.priority = (ImageView) view.findViewById(R.id.Priority);
        }

        view.setTag(cache);
        return view;

    }

    /**
     * Fills a task row through its cache. A view without a TaskListItemCache tag is left
     * unchanged. The cursor is not passed on; the helpers take only the cache and depth.
     */
    public void bindView(View view, Context context, Cursor cursor, int depth, int position) {
        final TaskListItemCache cache = (TaskListItemCache) view.getTag();
        if (cache != null) {
            bindDefaultInfoArea(cache, depth);
            setCheckBoxArea(cache);

            final int listByWhichTasks = Utils.getListByTask(mContext);
            // Overwrites the value read in the constructor, so a configuration change is picked up
            // on the next bind.
            mIsTabletConfig = Utils.getConfigBool(mContext, R.bool.tablet_config);

            LinearLayout listLayout = cache.list;

            if (!CALENDAR_3DAYS_ENABLED) {

                // rows up to the due-today count get the task background in due-date mode
                if (listByWhichTasks == 0) {
                    // position counts header rows too. With mDueTodayItemNum at 3, list rows 0 to
                    // 3 get the task background and row 4 onward the widget background.
                    if (position <= mDueTodayItemNum) {
                        listLayout.setBackgroundResource(R.drawable.task_list_bg_selector);
                    } else {
                        listLayout.setBackgroundResource(R.drawable.widget_list_bg_selector);

                    }

                } else {
                    listLayout.setBackgroundResource(R.drawable.widget_list_bg_selector);

                }

                bindPriority(cache);

            }

        }

    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Returns the full-date pattern used to format today for comparison with day-mode headers. A
     * null or unmatched DATE_FORMAT setting keeps the day-first pattern.
     */
    public String getDateFormat() {
        ContentResolver cv = mcontext.getContentResolver();
        String strDateFormat = android.provider.Settings.System.getString(cv,
                android.provider.Settings.System.DATE_FORMAT);
        String dateformat;
        dateformat = mcontext.getResources().getString(R.string.Eddmmmyyyy);

        if (strDateFormat != null) {
            if (strDateFormat.equals("MM-dd-yyyy")) {
                dateformat = mcontext.getResources().getString(R.string.Emmmddyyyy);
            } else if (strDateFormat.equals("yyyy-MM-dd")) {
                dateformat = mcontext.getResources().getString(R.string.Eyyyymmmdd);
            }
        }
        return dateformat;
    }

    /**
     * Builds the today label for the due-today header from getDateFormatForTime. It then applies
     * one absolute text size, in pixels from title_day_text, over the whole text.
     */
    private SpannableStringBuilder updateDateOfToday(Time time) {
        mDayFormat = mContext.getString(R.string.day_format);
        mYearFormat = mContext.getString(R.string.year_format);
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

        SpannableStringBuilder spb = getDateFormatForTime(time);

        // Change size
        Resources res = mContext.getResources();

        int titleDaySize = res.getDimensionPixelSize(R.dimen.title_day_text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the size from extending to text later inserted at either
        // edge.
        spb.setSpan(new AbsoluteSizeSpan(titleDaySize), 0, spb.length(), flags);

        return spb;
    }

    /**
     * Assembles weekday, day, month and year in the order given by the DATE_FORMAT setting and the
     * default language. weekdayName and monthName end with a space from their patterns. The
     * default reads weekday, day, space, month, year, and month-first reads weekday, month, day,
     * space, year. When DATE_FORMAT is null, the language checks are skipped and the default order
     * is returned.
     */
    public SpannableStringBuilder getDateFormatForTime(Time time) {

        String weekdayName = time.format("%a ");
        String dayOfMonth = SecDateUtils.getDayString(mContext, time.monthDay);
        String monthName = time.format("%b ");
        String year = SecDateUtils.getYearString(mContext, time.year);

        String strDateFormat = Settings.System.getString(mContext.getContentResolver(),
                Settings.System.DATE_FORMAT);
        SpannableStringBuilder title = new SpannableStringBuilder(weekdayName + dayOfMonth + " "
                + monthName + year);
        if (strDateFormat != null) {
            if (strDateFormat.equals("MM-dd-yyyy")) {
                title = new SpannableStringBuilder(weekdayName + monthName + dayOfMonth + " " + year);
            } else if (strDateFormat.equals("yyyy-MM-dd")) {
                title = new SpannableStringBuilder(weekdayName + " " + year + " " + monthName
                        + dayOfMonth);
            }

            // Chinese and Korean put the weekday last, after a comma
            if (Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage())
                    || Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
                    || Locale.getDefault().getLanguage().equals(Locale.KOREA.getLanguage())
                    || Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage())) {
                // The tests compare only the language code, so every Chinese or Korean region
                // takes this branch. The date setting then orders day, month and year, with the
                // weekday appended after a comma.
                if (strDateFormat.equals("MM-dd-yyyy")) {
                    title = new SpannableStringBuilder(monthName + dayOfMonth + " " + year + ", "
                            + weekdayName);
                } else if (strDateFormat.equals("yyyy-MM-dd")) {
                    title = new SpannableStringBuilder(year + " " + monthName + dayOfMonth + ", "
                            + weekdayName);
                } else {
                    title = new SpannableStringBuilder(dayOfMonth + " " + monthName + year + ", "
                            + weekdayName);
                }
            } else if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                // Japanese uses a weekday built from the weekday_format resource pattern and
                // appends it after a space, with no comma.
                weekdayName = time.format(mcontext.getString(R.string.weekday_format));

                if (strDateFormat.equals("MM-dd-yyyy")) {
                    title = new SpannableStringBuilder(monthName + dayOfMonth + " " + year + " "
                            + weekdayName);
                } else if (strDateFormat.equals("yyyy-MM-dd")) {
                    title = new SpannableStringBuilder(year + " " + monthName + dayOfMonth + " "
                            + weekdayName);
                } else {
                    title = new SpannableStringBuilder(dayOfMonth + " " + monthName + year + " "
                            + weekdayName);
                }
            }
        }
        return title;
    }

}
