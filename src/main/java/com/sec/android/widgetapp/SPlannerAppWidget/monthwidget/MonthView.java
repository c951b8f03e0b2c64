package com.sec.android.widgetapp.SPlannerAppWidget.monthwidget;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.Toast;

import com.android.calendar.secfeature.lunarcalendar.SolarLunarConverter;
import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.Feature;
import com.sec.android.widgetapp.SPlannerAppWidget.FestivalEffectManager;
import com.sec.android.widgetapp.SPlannerAppWidget.HolidayManager;
import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SPlannerSurfaceWidget;
import com.sec.android.widgetapp.SPlannerAppWidget.TwDayOfMonthCursor;
import com.sec.android.widgetapp.SPlannerAppWidget.io.EventHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.PermissionHelper;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.RuntimePermissionList;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.StickerUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Column 0 of the grid is the week-number column and the draw loops start at column 1, so only
 * columns 1 to 7 are painted as days; columns 1 and 7 are wider by mMonthColumnExtraWidth. Many
 * fields are drawing state that one method sets and a later one reads, such as mTitleEventNumber
 * (set per cell before drawing it) and mIsWeatherIconAvailable (set by drawWeather, consumed by
 * drawSticker).
 */
public class MonthView extends BaseMonthView
{
    private static final String TAG = MonthView.class.getSimpleName();
    /**
     * Queried by reloadMemo with QSMEMOS_PROJECTION; each row maps a memo id to a Julian day
     * number in the date column.
     */
    public static final String QSMEMO_CONTENT_URI = "content://com.android.calendar/qsmemos";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MEMO_ID = "memo_id";
    public static final String COLUMN_DATE = "date";

    /**
     * Length of every per-cell array, indexed by a cell's offset from the first grid day; a
     * six-row grid has 42 cells, so 43 leaves one spare entry.
     */
    private static final int EVENT_MEMO_NUMBER = 43;
    /**
     * These three indexes follow the column order of QSMEMOS_PROJECTION, which setQSMemos relies
     * on when it reads rows by position.
     */
    public static final int QSMEMOS_INDEX_ID = 0;
    public static final int QSMEMOS_INDEX_MEMO_ID = 1;
    public static final int QSMEMOS_INDEX_DATE = 2;
    /**
     * The week-number column plus seven day columns; the cell loops run from 1 to MONTH_COLUMN_NUM
     * - 1, and MONTH_COLUMN_NUM - 1 is the last, wider column.
     */
    private final static int MONTH_COLUMN_NUM = 8;

    /**
     * Used only by getDisplayColorFromColor: value is multiplied by 1.5 and saturation by 2.3
     * (capped at 1).
     */
    private final static float                      INTENSITY_ADJUST = 1.5f;
    private final static float                      SATURATION_ADJUST = 2.3f;
    /**
     * Static, so it is shared by all instances; it is only set when lunar dates are displayed and
     * is put before a leap-month lunar date.
     */
    private static String                           mLunarLeapString;
    private boolean                                 isWeekFirstColumn;

    private static final int MONTH_COLUMN_WEEK = 0;
    /**
     * Static and therefore shared by every instance; init, reloadEvents and doDraw each recompute
     * it from mCursor and force any value other than 6 to 5.
     */
    private static       int MONTH_ROW_NUM = 6;
    /**
     * How many event-title lines a cell can show; taken from the row-5 or row-6 resource value
     * whenever the row count is recomputed in init or doDraw.
     */
    private static       int TITLE_EVENT_NUMBER = 2;
    /**
     * Slots per cell; single-day events and tasks may fill all of them even though only the title
     * lines are drawn, and the extra ones still count toward the "+N" badge.
     */
    private static final int EVENT_ARRAY_MAX_SIZE = 11;
    private final boolean CALENDAR_STICKER_ENABLED = true;
    /**
     * Column indexes into the two-element rows of mStickerInfo and mWallpaperStickerInfo: group id
     * first, sticker type second.
     */
    private static   int STICKER_GROUP_ID = 0;
    private static   int STICKER_TYPE = 1;
    /**
     * Inset applied around event boxes; with 0 the boxes fill their slot edge to edge.
     */
    private static   int EVENT_BOX_STROKE_WIDTH = 0;
    /**
     * Continuation boxes ("R"/"P") are widened left by this much so they join the box in the
     * previous cell across the grid line.
     */
    private static   int GRID_LINE_STROKE_WIDTH = 1;
    private int mSelectionStrokeWidth = 6;
    private int mLunarTextSize = 18;
    private int mStickerImageLeftAdjust = 0, mStickerImageTopAdjust = 0;
    private int mLunarDateYOffset = 0;
    private int mLunarLeapStringWidth = 0;

    private String                                      mVietnameseLaborDayString;

    /** The start day of the week */
    private int                                         mStartDay;

    /**
     * Replaced as a whole by the event-load callback in reloadEvents; calEventDay reads and sorts
     * this list in place.
     */
    private ArrayList<Event> mEvents = new ArrayList<Event>();
    /**
     * Final list that setTasks clears and refills so getTaskList callers keep the same object.
     */
    private final ArrayList<Task> mTasksArray = new ArrayList<Task>();
    /**
     * Coded title strings per cell and slot: the first index is the offset from the first grid
     * day, the second the slot counted from the top title line; mergeIntoCells swaps in a fresh
     * array after each calEventDay run.
     */
    private String[][]                              mEventArray = new String[EVENT_MEMO_NUMBER][EVENT_ARRAY_MAX_SIZE];
    private int[][]                                 mEventColorArray = new int[EVENT_MEMO_NUMBER][EVENT_ARRAY_MAX_SIZE];
    /**
     * Title-line counts read from resources for five-row and six-row months; they become
     * TITLE_EVENT_NUMBER.
     */
    private int                                     mEventNumOfMonthRow5;
    private int                                     mEventNumOfMonthRow6;
    /**
     * For a multi-day event, the number of days it still spans after the cell; drawEventsTitle
     * uses it to size the title across following cells.
     */
    private int[][]                                 mEventDayGapArray = new int[EVENT_MEMO_NUMBER][EVENT_ARRAY_MAX_SIZE];
    /**
     * Total events, tasks and memos counted per cell, including those with no free slot;
     * drawEventCount shows the excess over the visible lines as "+N".
     */
    private int[]                                   mDayEventCount = new int[EVENT_MEMO_NUMBER];
    /**
     * Completion flag per task slot, written only by the task pass of calEventDay and read by
     * drawEventsTitle for "|T|" slots.
     */
    private final boolean[][]                               mTaskComplete = new boolean[EVENT_MEMO_NUMBER][EVENT_ARRAY_MAX_SIZE];
    /**
     * Foreground sticker per cell as {group id, type}; -1 in both marks an empty cell, so
     * clearStickerInfo must run before calEventDay fills it.
     */
    private final long[][]                          mStickerInfo = new long[EVENT_MEMO_NUMBER][2];
    /**
     * Background sticker per cell, in the same {group id, type} layout; its center pixel color
     * fills the whole cell in drawWallpaperSticker.
     */
    private final long[][]                                  mWallpaperStickerInfo = new long[EVENT_MEMO_NUMBER][2];

    /**
     * Shared scratch time: getSelectedDate returns this very object and onSingleTapUp overwrites
     * it, so a caller that keeps the returned Time sees it change on the next call.
     */
    private final Time                                      mTempTime = new Time();
    private Time                                    mToday;

    private int mBGColor;
    private int mMonthWeekNumColor;
    private int mMonthDayNumberColor;
    private int mMonthTodayNumberColor;
    private int mMonthTodayFocusedNumberColor;
    private int mMonthSundayNumberColor;
    private int mMonthSaturdayNumberColor;
    private int mMonthLineColor;
    private int mMonthEventCountTextColor;
    private int mMonthEventCountBGColor;
    private int mMonthViewTextEventColor;
    private int mMonthViewTextEventDimColor;
    private int mTodayBackgroundMarginLeft;
    private int mTodayBackgroundMarginTop;
    private int mTaskTitleMarginLeft;
    private int mTaskTitleAvailAdjust;
    private int mEventTitleMarginLeft;
    private int mEventTitleAvailAdjust;
    private int mDayTextSize;
    private int mPrevNextDayTextSize;
    private int mDayTextPaddingLeft;
    private int mDayTextPaddingTop;    
    private int mEventTitleTextSize;
    private int mEventTitleMargineTop;
    private int mEventBoxHeight;
    private int mIntervalBetweenEventBox;
    private int mAccountColorBarWidth;
    private int mAccountColorBarMarginRight;
    private int mCheckboxMarginTopFromBoxTop;
    private int mCheckboxWidth;
    private int mMonthLineWidth;
    private int mMonthSundayNumberDimColor;
    private int mMonthSaturdayNumberDimColor;
    private final boolean mIsChinaFeature;
    private final boolean mIsHKTWFeature;
    private final boolean mIsVietNameseFeature;
    private final boolean mIsLocalHolidayColorDisplay;
    private boolean mAreNationalHolidaysSupported;
    private boolean mDisplaySubstHolidays;

    private int                                     mMonthDayNumberDimColor;
    private int                                     mMonthFridayNumberColor;
    private int                                     mMonthFridayNumberDimColor;
    private int mMonthEventCountTextDimColor;
    private int mMonthDayCountTextSize;
    private int mMonthOverlayMulColor;
    private int mMonthOverlayAddColor;
    private boolean isFontStyleDefault = true;

    private int mMonthHeight;
    private int mMonthWidth;
    /**
     * Width of the week-number column; x positions of day cells start after it.
     */
    private int mFirstColumnCellWidth;
    /**
     * Extra width given to columns 1 and 7; every column after 1 is shifted right by it.
     */
    private int mMonthColumnExtraWidth;
    private int mNumDays;
    private int mCellHeight;
    private int mCellWidth;
    private int mTodayMarkerSize;    
    private int mEventCountTextMarginRight;
    private int mEventCountTextMarginTop;
    private int mEventCountTextMarginAdjust;
    private int mEventCountTextTopMarginAdjust;
    private int mEventCountBGHeight;
    private int mEventCountBGOvalRadius;
    private int mEventBoxMarginBottom;
    private int mStickerImageSize;
    private int mWeatherImageWidthSize;
    private int mWeatherImageMarginLeft, mWeatherImageRightMargine, mWeatherImageTopMargine;
    private boolean mIsWeatherIconAvailable = false;
    private Drawable mFestivalEffectBGDrawable;
    private Drawable mFestivalEffectWorkingDrawable;

    private MonthTheme                              mMonthTheme;
    private TwDayOfMonthCursor                      mCursor;
    private Paint mPaintOutside = new Paint();
    private Paint mPaintInside = new Paint();
    private Paint mEventBoxPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG);
    private TextPaint mTextPaint = new TextPaint();
    private Paint                                   mDayNumPaint = new Paint();
    private Paint                                   mLunarDatePaint;
    private final Rect                                      mRect = new Rect();
    private RectF                           mMoreEventCountRect = new RectF();
    private Paint                                   mPaint = new Paint();
    private Bitmap                                  mBitmap;
    private Canvas                                  mCanvas;
    private int                                     mMonthLunarDateColor;
    /**
     * The previously selected cell when a press moved the selection; drawBox and drawText also
     * draw it as selected while mSelectionMode is 1.
     */
    private int                                     mPressedRow = -1;
    private int                                     mPressedCol = -1;
    /**
     * Julian day of the first day of the next month, computed by getNextFirstJulianDay;
     * calEventDay uses it to tag spans that lie wholly after the month as "|P|".
     */
    private int                                     mNextFirstJulianDay;
    /**
     * Visible title lines for the cell being drawn; getTitleEventNumber sets it just before each
     * cell's drawing, and drawEvents, drawWeather, drawStickers and drawEventsTitle read it.
     */
    private int                                     mTitleEventNumber;

    private TaskQueryHandler                        mTaskHandler;

    /**
     * Armed by onDown when the already selected day is pressed again; onSingleTapUp acts on it and
     * disarms it.
     */
    private boolean                                 mLaunchDayView;

    /**
     * When true, onDraw repaints the offscreen bitmap; data callbacks, selection changes and
     * setSelectedTime set it, and a finished repaint clears it.
     */
    private boolean                                 mRedrawScreen = true;

    /**
     * Time of the last reload; reloadEvents returns early when called again within the same
     * millisecond, and clearCachedEvents resets it to 0.
     */
    private long                                    mLastReloadMillis;

    protected SolarLunarConverter                           mSolarLunarConverter;
    private boolean                                 mIsLunarCalendarSupported;
    private boolean                                 mIsLunarDateDisplaySupported;
    private boolean                                 mIsUsaWeekNumber;

    private HolidayManager mHolidayManager;
    private ArrayList eventArrays;
    /**
     * Decoded sticker bitmaps keyed by sticker type, sized by byte count so the limit set in init
     * is in bytes.
     */
    private LruCache<Long, Bitmap> mStickerBitmapCache;
    private final Rect                                      mBitmapRect = new Rect();
    private GestureDetector                         mGestureDetector;

    /**
     * Title lines hidden by a sticker icon in a cell; computed once in init and always 0 or 1.
     */
    private int mIconOccupiedEventLines;
    private boolean mHasStickerIcon;
    
    /**
     * Memo id per cell, or -1 when the cell has no memo; filled from mQSMemoEventArray in
     * calEventDay and read by drawEventMemo.
     */
    public Integer[]               mEventMemos = new Integer[EVENT_MEMO_NUMBER];
    public String[] QSMEMOS_PROJECTION = new String[] {
            COLUMN_ID,
            COLUMN_MEMO_ID,
            COLUMN_DATE };
    
    private MemoQueryHandler mQSMemoHandler;
    public ArrayList<QSMemoItem> mQSMemoEventArray;
    private Drawable mAttachMemo, mCheckBoxOn, mCheckBoxOff;
    private int mMemoIconLeftMargin, mMemoIconTopMargin;

    /**
     * Feature flags are assigned before init runs because init reads mIsChinaFeature and the lunar
     * flags derived from them.
     */
    public MonthView(MonthTheme monthTheme, SPlannerSurfaceWidget surfaceWidget,
            EventLoader eventLoader, int startDay)
    {
        super(surfaceWidget);

        mIsChinaFeature = Feature.isChinaFeature();
        mIsHKTWFeature = Feature.isHKTWFeature();
        mIsVietNameseFeature = Feature.isVietNameseFeature();
        mIsLocalHolidayColorDisplay = Feature.isLocalHolidayColorDisplay();

        mEventLoader = eventLoader;
        mStartDay = startDay;
        mVietnameseLaborDayString = surfaceWidget.getString(R.string.vietnamese_labor_day);

        mMonthTheme = monthTheme;
        init(surfaceWidget);
    }

    /**
     * Sets up query handlers, view time and cursor, drawables, colors and sizes, then fixes row
     * count and cell height from the current month and installs the gesture listener. initTime
     * must come before the row count, which reads mCursor.
     */
    public void init(SPlannerSurfaceWidget surfaceWidget)
    {
    	Resources res = getResources();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        
        mTaskHandler = new TaskQueryHandler(mParentSurfaceWidget.getContentResolver());
        mQSMemoEventArray = new ArrayList<QSMemoItem>();
        mQSMemoHandler = new MemoQueryHandler(mParentSurfaceWidget.getContentResolver());

        // Creates mViewCalendar, mFirstJulianDay and mCursor, which the rest of init and every
        // draw depend on.
        initTime();

        mCheckBoxOn = res.getDrawable(R.drawable.splanner_month_view_check_select);
        mCheckBoxOff = res.getDrawable(R.drawable.splanner_month_view_check_normal);

        // memo icon
        mAttachMemo = res.getDrawable(R.drawable.month_memo_icon);
        mMemoIconLeftMargin = res.getInteger(R.integer.memo_icon_left_margin);
        mMemoIconTopMargin = res.getInteger(R.integer.memo_icon_top_margin);

        mFocusedBackground = res.getDrawable(R.color.calendar_pressed);

        // Festival drawables are only loaded for the China feature; drawFestivalEffectBorder
        // checks them for null.
        if (mIsChinaFeature)
        {
            mFestivalEffectBGDrawable = res.getDrawable(R.drawable.festival_effect_month_border);
            mFestivalEffectWorkingDrawable = res.getDrawable(R.drawable.festival_effect_working);
        }

        mBGColor = res.getColor(R.color.background_color);
        mMonthWeekNumColor = res.getColor(R.color.month_week_num_color);
        mMonthDayNumberColor = res.getColor(R.color.month_day_number);
        mMonthTodayFocusedNumberColor = res.getColor(R.color.month_focused_today_color);
        mMonthTodayNumberColor = res.getColor(R.color.month_today_number_color);
        mMonthSundayNumberColor = res.getColor(R.color.month_sunday_number);
        mMonthSaturdayNumberColor = res.getColor(R.color.month_saturday_number);
        mMonthLineColor = res.getColor(R.color.month_line);
        mMonthEventCountTextColor = res.getColor(R.color.month_event_count_text_color);
        mMonthEventCountTextDimColor = res.getColor(R.color.month_day_event_dim_color);
        mMonthEventCountBGColor = res.getColor(R.color.month_event_count_bg_color);
        mMonthViewTextEventColor = res.getColor(R.color.month_view_text_event_color);
        mMonthViewTextEventDimColor = res.getColor(R.color.title_dim_color);
        mMonthDayNumberDimColor = res.getColor(R.color.month_day_number_dim);
        mMonthSundayNumberDimColor = res.getColor(R.color.month_sunday_number_dim);
        mMonthSaturdayNumberDimColor = res.getColor(R.color.month_saturday_number_dim);
        mMonthOverlayMulColor = res.getColor(R.color.month_overlay_mul_color);
        mMonthOverlayAddColor = res.getColor(R.color.month_overlay_add_color);
        
        // Runs after the base colors are loaded because it remaps them through the weekday color
        // string, and it also sets the Friday colors that have no resource of their own.
        updateColorSet();

        mFirstColumnCellWidth = res.getInteger(R.integer.month_first_column_width);
        mMonthColumnExtraWidth = res.getInteger(R.integer.month_column_extra_width);
        mCellHeight = res.getInteger(R.integer.month_cell_height_6);
        mCellWidth = res.getDimensionPixelSize(R.dimen.month_cell_width);
        mTodayMarkerSize = res.getDimensionPixelSize(R.dimen.month_today_marker_size);
        mEventCountTextMarginRight = res.getDimensionPixelSize(R.dimen.month_eventcount_position_right);
        mEventCountTextMarginTop = res.getInteger(R.integer.month_eventcount_position_top);
        mEventCountTextMarginAdjust = res.getInteger(R.integer.month_eventcount_position_adjust);
        mEventCountTextTopMarginAdjust = res.getInteger(R.integer.month_eventcount_position_top_adjust);
        mEventCountBGHeight = res.getDimensionPixelSize(R.dimen.month_eventcount_bg_height);
        mWeatherImageRightMargine = res.getDimensionPixelSize(R.dimen.month_weather_right_margine);
        mWeatherImageTopMargine = res.getDimensionPixelSize(R.dimen.month_weather_top_margine);
        mEventCountBGOvalRadius = res.getDimensionPixelSize(R.dimen.month_eventcount_bg_oval_radius);

        mEventTitleMarginLeft = res.getInteger(R.integer.month_event_title_margin_left);
        mTaskTitleMarginLeft = res.getInteger(R.integer.task_title_margin_left);
        mTaskTitleAvailAdjust = res.getInteger(R.integer.task_title_avail_adjust);
        mEventTitleAvailAdjust = res.getInteger(R.integer.event_title_avail_adjust);
        mDayTextSize = res.getInteger(R.integer.month_day_text_size);
        mPrevNextDayTextSize = res.getInteger(R.integer.month_day_text_size);
        mDayTextPaddingLeft = res.getInteger(R.integer.day_text_padding_left);
        mDayTextPaddingTop = res.getInteger(R.integer.day_text_padding_top);
        mEventTitleTextSize = res.getInteger(R.integer.event_title_text_size);
        mMonthDayCountTextSize = res.getInteger(R.integer.month_count_size);
        mTodayBackgroundMarginLeft = res.getInteger(R.integer.today_background_margin_left);
        mTodayBackgroundMarginTop = res.getInteger(R.integer.today_background_margin_top);
        mEventBoxHeight = res.getDimensionPixelSize(R.dimen.month_event_box_height);
        mEventBoxMarginBottom = res.getDimensionPixelSize(R.dimen.event_box_margin_bottom);
        mIntervalBetweenEventBox = res.getDimensionPixelSize(R.dimen.month_event_box_interval);
        mEventTitleMargineTop = res.getDimensionPixelSize(R.dimen.month_event_title_margin_top);
        mAccountColorBarWidth = res.getDimensionPixelSize(R.dimen.month_account_color_bar_width);
        mAccountColorBarMarginRight = res.getDimensionPixelSize(R.dimen.month_account_color_bar_margin_right);
        mCheckboxMarginTopFromBoxTop = res.getDimensionPixelSize(R.dimen.month_checkbox_margin_top);
        mCheckboxWidth = res.getDimensionPixelSize(R.dimen.month_checkbox_height);
        mEventNumOfMonthRow5 = res.getInteger(R.integer.event_num_of_month_row_5);
        mEventNumOfMonthRow6 = res.getInteger(R.integer.event_num_of_month_row_6);
        mMonthLineWidth = res.getDimensionPixelSize(R.dimen.month_line_width);
        mStickerImageSize = res.getDimensionPixelSize(R.dimen.month_sticker_size);
        mStickerImageLeftAdjust = res.getDimensionPixelSize(R.dimen.month_sticker_image_left_adjust);
        mWeatherImageWidthSize = res.getDimensionPixelSize(R.dimen.weather_image_width_size);
        mWeatherImageMarginLeft = res.getDimensionPixelSize(R.dimen.weather_image_margin_left_monthview);
        mSelectionStrokeWidth = res.getInteger(R.integer.month_selection_stroke_width);

        // Lunar calendar support
        mSolarLunarConverter = mSECFeatures.getSolarLunarConverter();
        mIsLunarCalendarSupported = mSECFeatures.isLunarCalendarSupported();
        mAreNationalHolidaysSupported = mSECFeatures.areNationalHolidaysSupported();
        // Lunar dates are shown only when the converter supports lunar dates and the China, HK/TW
        // or Vietnamese feature is on; the lunar branch below swaps in taller spacing and a
        // smaller badge size.
        mIsLunarDateDisplaySupported = mIsLunarCalendarSupported && (mIsChinaFeature || mIsHKTWFeature || mIsVietNameseFeature);
        if (mIsLunarDateDisplaySupported)
        {
            mEventBoxMarginBottom = res.getDimensionPixelSize(R.dimen.event_box_margin_bottom_with_lunar);
            mMonthDayCountTextSize = res.getDimensionPixelSize(R.dimen.month_count_size_with_lunar);
            mMonthLunarDateColor = res.getColor(R.color.month_lunar_text_color);
            mLunarTextSize = res.getDimensionPixelSize(R.dimen.month_lunar_date_text_size);
            mLunarDateYOffset = res.getDimensionPixelSize(R.dimen.lunar_date_y_offset);
            mLunarDatePaint = new Paint();
            mLunarDatePaint.setFakeBoldText(false);
            mLunarDatePaint.setAntiAlias(true);
            mLunarDatePaint.setTextSize(mLunarTextSize);
            mLunarDatePaint.setColor(mMonthLunarDateColor);
            mLunarDatePaint.setStyle(Paint.Style.FILL);
            mLunarDatePaint.setTextAlign(Paint.Align.LEFT);
            mLunarDatePaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            mLunarLeapString =
                    mContext.getString(R.string.date_leap_mark_month_calendar);
        }

        mIsUsaWeekNumber = isUSAWeekNumber();

        int numdays = mCursor.getNumberOfDaysInMonth();
        // The row index of the month's last day plus one gives the row count; anything other than
        // 6 is forced to 5, so a month needing four rows still draws five.
        MONTH_ROW_NUM = mCursor.getRowOf(numdays)+1;
        TITLE_EVENT_NUMBER = mEventNumOfMonthRow6;
        if (MONTH_ROW_NUM != 6) {
            MONTH_ROW_NUM = 5;
            mCellHeight = res.getInteger(R.integer.month_cell_height_5);
            TITLE_EVENT_NUMBER = mEventNumOfMonthRow5;
        }

        mMonthWidth = res.getDimensionPixelSize(R.dimen.month_width);
        mMonthHeight = MONTH_ROW_NUM * mCellHeight;

        // Integer division of the sticker height above the bottom margin by one title-line pitch;
        // the clamp below caps it at 1. Example: size 40, margin 4 and pitch 20 give 36 / 20 = 1;
        // size 50 gives 46 / 20 = 2, clamped to 1; size 10 gives 0.
        mIconOccupiedEventLines = (mStickerImageSize - mEventBoxMarginBottom) / (mEventBoxHeight + mIntervalBetweenEventBox);
        if((mStickerImageSize - mEventBoxMarginBottom) > (mEventBoxHeight + mIntervalBetweenEventBox))
            mIconOccupiedEventLines = 1;

        // The Japanese holiday checker exists only when the holiday country is JAPAN and national
        // holidays are supported; drawDayNumber checks it for null.
        if((Feature.getHolidayCountry()).equals("JAPAN")&& mSECFeatures.areNationalHolidaysSupported())
        {
            mHolidayManager = new HolidayManager(surfaceWidget);
        }
        // -1 marks "no memo" for every cell until the memo query answers.
        Arrays.fill(mEventMemos, -1);
        
        // Sticker slots must start at -1 because -1 is the empty marker that calEventDay and the
        // draw methods test.
        clearStickerInfo();

        int memClass = ((ActivityManager)surfaceWidget.getSystemService(
        Context.ACTIVITY_SERVICE)).getMemoryClass();

        // One eighth of the app's memory class, converted from megabytes to bytes; a memory class
        // of 64 gives 8,388,608 bytes.
        int cacheSize = 1024 * 1024 * memClass / 8;
        mStickerBitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
            protected int sizeOf(Long key, Bitmap img) {
                return img.getByteCount();
            }
        };
        int fontIndexDB = Feature.getSettingsFontStyle(surfaceWidget);
        // Any font setting other than 0 makes the day numbers and titles use the platform's normal
        // typeface instead of tfLight and tfRegular.
        if (fontIndexDB != 0) {
            isFontStyleDefault = false;
        }

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Decides on press: the week column or a day of a neighbouring month changes nothing
            // here (onSingleTapUp moves the month), the selected day arms the day-view launch, and
            // any other day becomes the selection and triggers a repaint.
            public boolean onDown(MotionEvent e)
            {
                mLaunchDayView = false;
                mSelectionMode = 0;
                boolean isPressedValid = false;

                // Coordinates are truncated to ints before being mapped to a row and a column.
                int x = (int) e.getX();
                int y = (int) e.getY();

                int row = getPressedRow(y);
                int col = getPressedColumn(x);

                if(mCursor.isValid(row, col))
                {
                    if(col == 0 || !mCursor.isWithinCurrentMonth(row, col))
                    {
                        mLaunchDayView = false;
                    }
                    else if(mCursor.isSelected(row, col) && col != 0)
                    {
                        mLaunchDayView = true;
                        mSelectionMode = 1;
                    }
                    else if(col != 0)
                    {
                        if(!mCursor.isWithinCurrentMonth(row, col)&& col != 0)
                        {
                            mPressedRow = mCursor.getSelectedRow();
                            mPressedCol = mCursor.getSelectedColumn();
                        }

                        // Moves the selection and forces the bitmap to repaint so the marker
                        // follows.
                        mCursor.setSelectedRowColumn(row, col);
                        mSelectionMode = 1;
                        mRedrawScreen = true;
                        invalidate();
                    }
                    // Returning true for any valid cell lets the detector deliver the later tap
                    // and fling callbacks for this gesture.
                    isPressedValid = true;
                }

                return isPressedValid;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {
            	
            	super.onLongPress(e);
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }

            // Handles the tap release: a neighbouring-month day moves the month, an armed press on
            // the selected day opens the day view or the event editor, and any other tap reports
            // false.
            public boolean onSingleTapUp(MotionEvent e)
            {
                int x = (int) e.getX();
                int y = (int) e.getY();

                int row = getPressedRow(y);
                int col = getPressedColumn(x);

                // Top-row days outside the month belong to the previous month, any others to the
                // next; the tapped day number goes to goToMonth so that day can be selected there.
                if(mMonthTheme != null && col != 0 && !mCursor.isWithinCurrentMonth(row, col))
                {
                    int monthOffset = 1; // Default move direction

                    // The top row shows days of the previous month
                    if (row == 0)
                    {
                        monthOffset = -1;
                    }

                    int selectedDay = mCursor.getDayAt(row, col);
                    mMonthTheme.goToMonth(monthOffset, selectedDay);
                }
                else
                {
                    if(mLaunchDayView)
                    {

                        // startTime is mTempTime itself, so it is the view's month with the
                        // selected day and the current hour and minute.
                        Time startTime = mTempTime;
                        Time now = new Time();

                        startTime.set(mViewCalendar);
                        startTime.monthDay = mCursor.getSelectedDayOfMonth();
                        startTime.timezone = Utils.getTimeZone(mContext, null);
                        now.setToNow();
                        startTime.hour = now.hour;
                        startTime.minute = now.minute;

                        long millis = startTime.normalize(true);

                        // Converts the selected day of month into a cell offset: monthDay +
                        // startColumn - 2. Example: day 1 in column 3 and day 10 selected give 10
                        // + 2 - 1 = 11, the twelfth cell.
                        int startColumn = mCursor.getColumnOf(1);
                        int day = startTime.monthDay + (startColumn - 1) - 1;

                        playSoundEffect(SoundEffectConstants.CLICK);

                        mLaunchDayView = false;

                        boolean isExistEvent = false;
                        // Only the first five slots of the cell are checked for content.
                        for (int i = 0; i < 5; i++) {
                            if (mEventArray[day][i] != null) {
                                isExistEvent = true;
                                break;
                            }
                        }

                        // A day with items opens the calendar's day view at that day; an empty day
                        // opens the event editor at startTime instead.
                        if(isExistEvent)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            long startMillis = millis;

                            boolean isHomeTimeZoneEnabled = SPlannerPreferenceManager.fetchHomeTimeZoneState(mParentSurfaceWidget);
                            
                            // With the home time zone enabled the start time is rebuilt from the
                            // cursor's date, set to noon when the system time zone is not used,
                            // and normalized in the calendar's time zone.
                            if(isHomeTimeZoneEnabled == true)
                            {
                                Time dayViewTime = new Time();
    
                                dayViewTime.year = mCursor.getYear();
                                dayViewTime.month = mCursor.getMonth();
                                dayViewTime.monthDay = mCursor.getSelectedDayOfMonth();
    
                                if(SPlannerPreferenceManager.usedSystemTimezone() == false)
                                {
                                    dayViewTime.hour = 12;
                                    dayViewTime.minute = 0;
                                }
    
                                dayViewTime.timezone = Utils.getTimeZone(mContext, null);
                                startMillis = dayViewTime.normalize(true); // local day view
                            }
                            
                            intent.putExtra("beginTime", startMillis);
                            intent.putExtra("VIEW", "DAY");

                            // A missing calendar activity only shows a short toast.
                            try {
                                mParentSurfaceWidget.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(mParentSurfaceWidget, R.string.application_not_found,
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                        else
                        {
                            Utils.launchEditEvent(mParentSurfaceWidget, startTime);
                        }

                    }
                    else
                    {
                        // Nothing was armed, so the tap is not consumed.
                        return false;
                    }
                }

                return true;
            }

            // Switches month when the fling moves at least the scroll threshold vertically and
            // more vertically than horizontally: moving down (y > 0) goes to the previous month,
            // moving up to the next.
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
            {
                int x = (int) e2.getX() - (int) e1.getX();
                int absX = Math.abs(x);
                int y = (int) e2.getY() - (int) e1.getY();
                int absY = Math.abs(y);

                if(mMonthTheme != null && absY >= Utils.HORIZONTAL_SCROLL_THRESHOLD && absX < absY)
                {
                    if (y > 0)
                        mMonthTheme.goToMonth(-1, 0);
                    else if (y < 0)
                        mMonthTheme.goToMonth(1, 0);
                }

                return super.onFling(e1, e2, vX, vY);
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    /**
     * Maps y to a row by whole cell heights and clamps it to 0..5, whatever the current row count.
     * Example: cell height 100 and y = 250 give row 2.
     */
    private int getPressedRow(int y) 
    {
    	int row = y / mCellHeight;

        if ( row < 0 ) row = 0;
        if ( row > 5 ) row = 5;

        return row;
    }

    /**
     * x at or left of the first column width is the week column (0). Beyond it, whole cell widths
     * after column 1's extra width are counted and clamped to column 7.
     */
    private int getPressedColumn(int x)
    {
        // Example: week column 40, extra width 2 and cell width 100 put x = 250 at (250 - 40 - 2)
        // / 100 + 1 = 3.
        int col = 0;

        if(x <= mFirstColumnCellWidth) col = 0;
        else col = ((x - mFirstColumnCellWidth - mMonthColumnExtraWidth) / mCellWidth) + 1;

        if ( col > 7 ) col = 7;

        return col;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The gesture detector gets every event first; only unconsumed events reach the default
        // view handling.
        boolean handled = mGestureDetector.onTouchEvent(event);
        if (handled) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Resetting the timestamp lets the next reloadEvents pass the same-millisecond check; it also
     * serves as the cancel callback of the background load.
     */
    public void clearCachedEvents()
    {
        mLastReloadMillis = 0;
    }

    /**
     * Reloads only when the calendar's time zone differs from the view's; the view time is
     * switched and normalized first so the reload computes the grid start in the new zone.
     */
    public void updateTimezone()
    {
        if(mContext != null && mViewCalendar != null)
        {
            String origTimezone = mViewCalendar.timezone;
            String timezoneInCalendarApp = Utils.getTimeZone(mContext, null);
    
            if (!origTimezone.equals(timezoneInCalendarApp))
            {
                mViewCalendar.switchTimezone(timezoneInCalendarApp);
                mViewCalendar.normalize(true);
                reloadEvents();
            }
        }
    }

    protected void reloadEvents()
    {
        reloadEvents(true);
    }

    /**
     * Starts the background event load for the whole grid, then the task and memo queries for a
     * range beginning at the first grid cell. With bIsInCurrentMonth false the cell arrays are
     * cleared at once; with true they are cleared in the callback right before the merge, so the
     * old content stays visible until new events arrive.
     */
    protected void reloadEvents(final boolean bIsInCurrentMonth)
    {
        // Without calendar permission nothing is loaded and the cells keep their current content.
        if (!PermissionHelper.hasPermissions(mContext, RuntimePermissionList.getInstance()
                .getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP).getPermissions()))
        {
            return;
        }

        mEventLoader.startBackgroundThread();

        if(!bIsInCurrentMonth)
            initEvents();

        // First day of the viewed month at midnight; it is normalized twice around
        // correctGmtoffsetBug so the Julian day below uses the corrected offset.
        Time prevFrameFirstDay = new Time();
        prevFrameFirstDay.set(mViewCalendar);

        prevFrameFirstDay.monthDay = 1;
        prevFrameFirstDay.hour = 0;
        prevFrameFirstDay.minute = 0;
        prevFrameFirstDay.second = 0;
        
        prevFrameFirstDay.normalize(true);

        Utils.correctGmtoffsetBug(prevFrameFirstDay);
        
        long startMillis = prevFrameFirstDay.normalize(true);

        int startDay = Utils.getJulianDay(startMillis, prevFrameFirstDay.gmtoff);

        // Steps back to the first grid cell: when day 1 sits in column 4, the grid starts three
        // days earlier.
        startDay = startDay - mCursor.getColumnOf(1) + 1;
        int numdays = mCursor.getNumberOfDaysInMonth();
        MONTH_ROW_NUM = mCursor.getRowOf(numdays)+1;
        if (MONTH_ROW_NUM != 6) 
        {
            MONTH_ROW_NUM = 5;
        }
        // 35 or 42 cells, the number of days the background load covers.
        mNumDays = MONTH_ROW_NUM * 7;

        long currentTime = System.currentTimeMillis();
        if(currentTime == mLastReloadMillis) return;

        mLastReloadMillis = currentTime;

        final ArrayList<Event> events = new ArrayList<Event>();
        // The callback ignores results that arrive after clear(), because clear() sets
        // mParentSurfaceWidget to null.
        mEventLoader.loadEventsInBackground(mNumDays, events, startDay, new Runnable()
        {
            public void run()
            {
                // The view may have been cleared in the meantime
                if (mParentSurfaceWidget == null) return;
                mEvents = events;

                if (mMonthTheme != null) {
                    mMonthTheme.reloadCurrentDayEvents();
                }

                if(bIsInCurrentMonth)
                    initEvents();

                mergeIntoCells();
            }
        }, mCancelCallback);

        // A month day of 1 - (startColumn - 1), e.g. -2 for column 4, normalizes into the previous
        // month, giving the first grid day for the task and memo ranges.
        prevFrameFirstDay.monthDay = 1 - (mCursor.getColumnOf(1) - 1);
        startMillis = prevFrameFirstDay.normalize(true);

        // The count adds startColumn - 1 days to mNumDays, so these ranges reach past the last
        // grid cell.
        reloadTasks(startMillis, mNumDays + (mCursor.getColumnOf(1) - 1));
        reloadMemo(prevFrameFirstDay, mNumDays + (mCursor.getColumnOf(1) - 1));

        if(mSECFeatures.areNationalHolidaysSupported())
            mDisplaySubstHolidays = Utils.displaySubstHolidaysCalendar(mContext);
    }

    /**
     * Queries synced tasks due within [startMillis, startMillis + numDays days]; the answer
     * arrives in TaskQueryHandler.onQueryComplete.
     */
    public void reloadTasks(long startMillis, int numDays)
    {
        if (!PermissionHelper.hasPermissions(mContext, RuntimePermissionList.getInstance()
                .getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP).getPermissions()))
        {
            return;
        }

        Uri uri = Utils.SYNCHED_TASKS_CONTENT_URI;
        // DAY_IN_MILLIS is a long, which keeps the product from overflowing int. Example: 42 days
        // are 3,628,800,000 ms, more than Integer.MAX_VALUE.
        long endMillis = startMillis + DateUtils.DAY_IN_MILLIS * numDays;
        String selection = Utils.getTaskSelection(mContext, startMillis, endMillis);

        // Token 0 is the one that clear() cancels; rows come sorted by UTC due date, then by
        // importance from high to low.
        mTaskHandler.startQuery(0, null, uri,
                null,
                selection,
                null, " utc_due_date ASC, importance DESC");
    }

    /**
     * Rebuilds mTasksArray from the cursor and merges it into the cells; the caller closes the
     * cursor afterwards.
     */
    private void setTasks(Cursor cursor)
    {
        // After clear() the view has no parent, so late query results are dropped.
        if (mParentSurfaceWidget == null) return;

        ArrayList<Task> tasks = new ArrayList<Task>();
        TaskHandler.constructTask(mParentSurfaceWidget, cursor, tasks);

        mTasksArray.clear();
        for (int i = 0; i < tasks.size(); i++)
        {
            mTasksArray.add(tasks.get(i));
        }
        mergeIntoCells();
    }

    /**
     * Rebuilds the cells from the events, tasks and memos and redraws them. Tasks and memos may
     * answer after the events, so each answer merges.
     */
    private void mergeIntoCells()
    {
        eventArrays = calEventDay();
        // The casts rely on calEventDay adding the title, color and day-gap arrays in exactly this
        // order.
        mEventArray = (String[][])eventArrays.get(0);
        mEventColorArray = (int[][])eventArrays.get(1);
        mEventDayGapArray = (int[][])eventArrays.get(2);
        mRedrawScreen = true;
        invalidate();
    }

    /**
     * A memo row: memoId from the memo_id column and date as a Julian day number, matched to a
     * cell by its offset from the first grid day.
     */
    public static class QSMemoItem {
        public int memoId;
        public int date;
    }

    private class MemoQueryHandler extends AsyncQueryHandler {
        public MemoQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * A non-empty result replaces the memo list, while an empty or null result clears both the
         * list and the per-cell memo ids; either way the cells are merged again so stale memo
         * icons disappear.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if(cursor != null && cursor.getCount() > 0) {
                setQSMemos(cursor);
                if(cursor != null) {
                  cursor.close();
                }
            } else {
                Arrays.fill(mEventMemos, -1);
                mQSMemoEventArray.clear();
                if(cursor != null) {
                  cursor.close();
                }
            }
            mergeIntoCells();
        }
    }

    /**
     * Selects memos whose Julian date lies in the inclusive range from the first grid day to
     * numDays days later; startDate 100 and numDays 37 give "date >= 100 AND date <= 137".
     */
    public void reloadMemo(Time prevFrameFirstDay, int numDays) {
        if (!PermissionHelper.hasPermissions(mContext, RuntimePermissionList.getInstance()
                .getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP).getPermissions()))
        {
            return;
        }

        long startMillis = prevFrameFirstDay.toMillis(true);
        int startDate = Utils.getJulianDay(startMillis, prevFrameFirstDay.gmtoff);
        int endDate = startDate + numDays;

        String selection = "date >= " + startDate + " AND date <= " + endDate;
        Uri uri = Uri.parse(QSMEMO_CONTENT_URI);
        mQSMemoHandler.startQuery(0, null, uri, QSMEMOS_PROJECTION, selection, null, null);
    }

    private class TaskQueryHandler extends AsyncQueryHandler 
    {
        public TaskQueryHandler(ContentResolver cr)
        {
            super(cr);
        }

        /**
         * A null cursor is ignored; otherwise tasks are merged and the theme reloads the selected
         * day's list before the cursor is closed.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            if (cursor == null) return;

            setTasks(cursor);
            if(mMonthTheme != null)
                mMonthTheme.reloadCurrentDayEvents();

            if(cursor != null)
              cursor.close();

        }
    }

    /**
     * Passed to loadEventsInBackground as the cancel action; clearing the timestamp lets a later
     * reloadEvents run.
     */
    private final Runnable mCancelCallback = new Runnable()
    {
        public void run()
        {
            clearCachedEvents();
        }
    };

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    /**
     * Frees the bitmap, cancels pending queries and drops the parent, loader and canvas; the load
     * and query callbacks check mParentSurfaceWidget and return early once it is null.
     */
    public void clear()
    {
        if (mBitmap != null)
        {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mEventLoader != null) 
        {
            mEventLoader.clear();
        }

        if (mQSMemoHandler != null) 
        {
            mQSMemoHandler.cancelOperation(0);
            mQSMemoHandler = null;
        }

        if (mTaskHandler != null) 
        {
            mTaskHandler.cancelOperation(0);
            mTaskHandler = null;
        }

        mEventLoader = null;
        mParentSurfaceWidget = null;
        mCanvas = null;
        mPaint = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored: the size always comes from the month width resource and
        // the row count times the cell height.
        setMeasuredDimension(mMonthWidth, mMonthHeight);
        if(getMeasuredWidth() != mMonthWidth)
            Log.w(TAG, "getMeasuredWidth() is different from actual width");
    }

    // Update the Today button for the selected date
    private void updateTodayButton()
    {
        mMonthTheme.updateTodayButton(getSelectedDate());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(mBitmap == null || mRedrawScreen)
        {
            // Runs on every repaint so the Today button matches getSelectedDate.
            updateTodayButton();

            if(mBitmap == null || mCanvas == null)
            {
                int measuredwidth = getWidth();
                if(measuredwidth != mMonthWidth)
                    Log.w(TAG, "getWidth() is different from actual width");
                // Creates or resizes the offscreen bitmap; if allocation fails both mBitmap and
                // mCanvas stay null and the fallback branch below draws straight onto the view
                // canvas.
                drawingCalc(mMonthWidth);
            }            
            
            SPlannerPreferenceManager.fetchTodayTimeZone(mParentSurfaceWidget);

            if(mCanvas != null)
            {
                Canvas c = mCanvas;
                // Background first, then boxes and markers, then text, so titles and day numbers
                // end up on top.
                c.drawColor(mBGColor);
                doDraw(c);
                doDrawText(c);
                mRedrawScreen = false;
            }
        }
        else
        {
            Log.d(TAG, "No need to redraw month view");
        }

        if(mBitmap != null)
        {
            // Source and destination rects are equal, so the cached bitmap is copied without
            // scaling.
            canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
        } 
        else
        {
            Log.d(TAG, "mBitmap is null. Can not draw month view ");
            canvas.drawColor(mBGColor);
            doDraw(canvas);
            doDrawText(canvas);
            mRedrawScreen = false;
        }
    }

    /**
     * Walks the cells row by row, passing each cell's Julian day to drawBox, and draws the grid
     * lines. Row count and cell height are recomputed here because the month may have changed
     * since init.
     */
    private void doDraw(Canvas canvas)
    {
        Rect r = mRect;

        // Since all layout is handled by the cursor, we can get the start of the row
        // rather than having to compute it from the selected day.
        int startColumn = mCursor.getColumnOf(1);
        // Example: if the month's first day is Julian day J and sits in column 3, the first cell
        // is day J - 2.
        int day = mFirstJulianDay - startColumn + 1; // julian day of the first cell
        boolean beginsNewWeek = startColumn == 1;    // day is the first day of a week

        int firstDayOfWeek = Utils.getFirstDayOfWeek(mContext);
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(firstDayOfWeek);

        int numdays = mCursor.getNumberOfDaysInMonth();
        MONTH_ROW_NUM = mCursor.getRowOf(numdays)+1;

        Resources res = getResources();
        if (MONTH_ROW_NUM != 6) 
        {
            MONTH_ROW_NUM = 5;
            mCellHeight = res.getInteger(R.integer.month_cell_height_5);
            TITLE_EVENT_NUMBER = mEventNumOfMonthRow5;
        }
        else 
        {
            mCellHeight = res.getInteger(R.integer.month_cell_height_6);
            TITLE_EVENT_NUMBER = mEventNumOfMonthRow6;
        }


        // Week numbering rules for getWeekOfYear: the US setting counts any week holding 1 January
        // as week 1; otherwise the minimum days in the first week is 3 for Sunday starts, 4 for
        // Monday starts and 2 for Saturday starts, and other start days keep the calendar's
        // default.
        if (mIsUsaWeekNumber) {
            calendar.setMinimalDaysInFirstWeek(1);
        }
        else if (firstDayOfWeek == Calendar.SUNDAY) {
            calendar.setMinimalDaysInFirstWeek(3);
        }
        else if (firstDayOfWeek == Calendar.MONDAY) {
            calendar.setMinimalDaysInFirstWeek(4);
        }
        else if (firstDayOfWeek == Calendar.SATURDAY) {
            calendar.setMinimalDaysInFirstWeek(2);
        }
        // Week numbers are always taken from the row's first day column.
        int weekColumn = 1;
        // A copy of mPaint, so the line width and color do not leak into the cell drawing that
        // uses mPaint.
        Paint linePaint = new Paint(mPaint);
        linePaint.setStrokeWidth(mMonthLineWidth);
        linePaint.setAntiAlias(false);
        linePaint.setColor(mMonthLineColor);
        for(int row=0; row<MONTH_ROW_NUM; row++) {
            int weekNum = getWeekOfYear(row, weekColumn, beginsNewWeek, calendar);
            for(int column=1; column < MONTH_COLUMN_NUM; column++)
            {
                // Vertical lines are drawn once, while row 0 is painted, and span the full month
                // height; they sit at the right edge of columns 1 to 6, none after column 7.
                if(row == 0 && column != 0 && column != MONTH_COLUMN_NUM-1){
                    canvas.drawLine(mFirstColumnCellWidth + column * mCellWidth + mMonthColumnExtraWidth, 0,
                                        mFirstColumnCellWidth + column * mCellWidth + mMonthColumnExtraWidth, mMonthHeight, linePaint);
                }


                // Must run before drawBox because drawEvents, drawWeather and drawStickers read
                // mTitleEventNumber for this cell.
                mTitleEventNumber = getTitleEventNumber(day);
                drawBox(day, weekNum, row, column, canvas, mPaint, r);

                day++;
            }
            // Horizontal lines go between rows only, none below the last row.
            if(row<MONTH_ROW_NUM-1)
                 canvas.drawLine(0, mCellHeight*(row+1), getWidth(), mCellHeight*(row+1), linePaint);
        }
    }

    /**
     * Reallocates the ARGB_8888 bitmap and its canvas only when the bitmap is missing, recycled or
     * a different size, and only for positive sizes; an out-of-memory failure leaves both null.
     */
    private void drawingCalc(int width){
    if( mBitmap == null || 
            mBitmap.isRecycled() || 
            mBitmap.getHeight() != mMonthHeight ||
            mBitmap.getWidth() != width) {

            if (width > 0 && mMonthHeight > 0) 
            {
                if(mBitmap != null) mBitmap.recycle();
                try {
                mBitmap = Bitmap.createBitmap(width, mMonthHeight,  Bitmap.Config.ARGB_8888);
                } catch(OutOfMemoryError e) {
                    Log.d(TAG, e.getMessage());
                    mBitmap = null;
                    mCanvas = null;
                    return;
                }
                mCanvas = new Canvas(mBitmap);

                if(mPaint == null)
                    mPaint = new Paint();
            }
        }

        // The copy rectangle is reset on every call, even when the bitmap is kept.
        mBitmapRect.top = 0;
        mBitmapRect.bottom = mMonthHeight;
        mBitmapRect.left = 0;
        mBitmapRect.right = width;
    }

    /**
     * Paints one cell in layers: background sticker, festival holiday background, event boxes with
     * count badge and memo icon, selection or today marker, working-day badge, weather icon, then
     * the foreground sticker.
     */
    private void drawBox(int day, int weekNum, int row, int column, Canvas canvas, Paint p, Rect r)
    {
        boolean drawSelection = false;
        boolean withinCurrentMonth = mCursor.isWithinCurrentMonth(row, column);
        int idxFestivalEffect = FestivalEffectManager.TYPE_INVALID;
        
        if(mSelectionMode == 1)
        {
            drawSelection = mCursor.isSelected(row, column);
        }
        Time time = new Time();
        time.setToNow();

        long currentMillis;
        long timezoneOffset;
        // "Today" is the Julian day of now, using the system offset or the view calendar's offset
        // depending on the time zone preference.
        if(SPlannerPreferenceManager.usedSystemTimezone() == true) {
            timezoneOffset = time.gmtoff;
        }
        else {
            timezoneOffset = mViewCalendar.gmtoff;
        }
        currentMillis = System.currentTimeMillis();
        int currentJulianDay = Utils.getJulianDay(currentMillis, timezoneOffset);
        boolean isToday = false;
        if(currentJulianDay == day && column != 0)
        {
            isToday = true;
        }

        int left, top;

        // The top is one pixel below the grid line; every column after 1 is shifted right by the
        // extra width of column 1. Example: week column 40, cell 100, extra 2 put column 3 at x =
        // 40 + 200 + 2 = 242.
        top = mCellHeight * row + 1;
        left = mFirstColumnCellWidth + (column - 1) * mCellWidth;
        if(column > 1){
            left += mMonthColumnExtraWidth;
        }

        r.left = left;
        r.top = top;
        r.right = left + mCellWidth;
        // Columns 1 and 7 are wider by the extra width.
        if(column == 1 || column == MONTH_COLUMN_NUM-1){
            r.right += mMonthColumnExtraWidth;
        }

        r.bottom = top + mCellHeight;

        // The previously selected cell is also drawn selected while in selection mode.
        if(mSelectionMode == 1 && mPressedRow == row && mPressedCol == column && !drawSelection)
        {
            drawSelection = true;
        }

        drawWallpaperSticker(day, column, row, withinCurrentMonth, r, canvas);

        if (mIsChinaFeature)
        {
            Time tempTime = new Time();
            // Builds the cell's calendar date; getCalculatedDate moves it into the neighbouring
            // month for cells outside the current one.
            tempTime.set(mCursor.getDayAt(row, column), mCursor.getMonth(), mCursor.getYear());
            getCalculatedDate(tempTime, withinCurrentMonth, row);

            idxFestivalEffect = FestivalEffectManager.getInstance().isFestivalEffectDay(mContext.getContentResolver(), tempTime);
            // The holiday background is drawn before the events; the same call with false draws
            // the working-day badge after the marker.
            drawFestivalEffectBorder(canvas, column, row, withinCurrentMonth, r, idxFestivalEffect, true);
        }

        drawEvents(day, canvas, r, p, isToday, row, column, drawSelection);
        drawTodayMarker(drawSelection, column, row, withinCurrentMonth, r, canvas, isToday);

        if (mIsChinaFeature)
        {
            drawFestivalEffectBorder(canvas, column, row, withinCurrentMonth, r, idxFestivalEffect, false);
        }

        drawWeather(day, row, column, canvas, p,  r);

        // No sticker over the working day mark
        if (!mIsChinaFeature || idxFestivalEffect != FestivalEffectManager.TYPE_WORKING_DAY)
        {
            drawStickers(canvas, day, row, r, withinCurrentMonth);
        }
    }

    /**
     * With isVacationDay true it draws the holiday background over the cell; with false it draws
     * the working-day badge in the bottom-right corner. Any other combination draws nothing.
     */
    private void drawFestivalEffectBorder(Canvas canvas, int column, int row, boolean withinCurrentMonth, Rect r, int idxFestivalEffect, boolean isVacationDay)
    {
        if (isVacationDay && idxFestivalEffect == FestivalEffectManager.TYPE_HOLIDAY)
        {
            int left, top;

            // Same inset as the background sticker: 1 px inside the left line, except column 1
            // which reaches 2 px left, and row 0 which reaches 1 px up.
            if(column != 1)
            {
                left = r.left + 1;
            }
            else
            {
                left = r.left -2;
            }

            if(row != 0)
            {
                top = r.top;
            }
            else
            {
                top = r.top - 1;
            }

            if(mFestivalEffectBGDrawable != null) {
              mFestivalEffectBGDrawable.setBounds(left, top, r.right + 1, r.bottom);
              mFestivalEffectBGDrawable.draw(canvas);
            }
        }
        else if (!isVacationDay && idxFestivalEffect == FestivalEffectManager.TYPE_WORKING_DAY)
        {
            if(mFestivalEffectWorkingDrawable != null) {
              if(!withinCurrentMonth) {
                // The drawable is shared by every cell, so the dimming filter is set or cleared on
                // every draw.
                mFestivalEffectWorkingDrawable.setColorFilter(new LightingColorFilter(mMonthOverlayMulColor, mMonthOverlayAddColor));
              } else {
                mFestivalEffectWorkingDrawable.setColorFilter(null);
              }

              // A square of sticker size anchored to the cell's bottom-right corner.
              mFestivalEffectWorkingDrawable.setBounds(r.right-mStickerImageSize,
                                                      r.bottom-mStickerImageSize,
                                                      r.right,
                                                      r.bottom);
              mFestivalEffectWorkingDrawable.draw(canvas);
            }
        }
    }

    /**
     * Shifts the month of tempTime in place for cells outside the current month: row 0 belongs to
     * the previous month, any other row to the next, wrapping the year, so a January view's
     * top-row days become December of the year before.
     */
    private void getCalculatedDate(Time tempTime, boolean withinCurrentMonth, int row)
    {
        if(!withinCurrentMonth)
        {
            if(row == 0)
            {
                if (tempTime.month == Calendar.JANUARY)
                {
                    tempTime.year--;
                    tempTime.month = Calendar.DECEMBER;
                }
                else
                {
                    tempTime.month--;
                }
            }
            else
            {
                if (tempTime.month == Calendar.DECEMBER)
                {
                    tempTime.year++;
                    tempTime.month = Calendar.JANUARY;
                }
                else
                {
                    tempTime.month++;
                }
            }
        }
    }

    /**
     * Fills the cell with one color: the center pixel of the cell's background sticker bitmap,
     * dimmed for neighbouring-month cells.
     */
    private void drawWallpaperSticker(int day, int column, int row, boolean withinCurrentMonth, Rect r, Canvas canvas)
    {
        int startColumn = mCursor.getColumnOf(1);
        int startDay = mFirstJulianDay - startColumn + 1;

        // day - startDay converts the Julian day to the cell offset used by the sticker arrays.
        if(mWallpaperStickerInfo[day-startDay][STICKER_GROUP_ID] != -1)
        {
            long stickerType = mWallpaperStickerInfo[day-startDay][STICKER_TYPE];

            // Decodes and caches on a miss; a failed decode leaves the cell unfilled.
            Bitmap bitmap = mStickerBitmapCache.get(stickerType);
            if(bitmap == null)
            {
                String path = StickerUtils.getStickerImagePath(mContext, stickerType);
                bitmap = StickerUtils.decodeBitmap(path, 0, 0);
                if (bitmap == null) return;

                mStickerBitmapCache.put(stickerType, bitmap);
            }

            Drawable wallPaperStickerDrawable = new ColorDrawable();

            ((ColorDrawable) wallPaperStickerDrawable).setColor(bitmap.getPixel(bitmap.getWidth()/2,bitmap.getHeight()/2));

            int left, top ;
            if(column != 1)
            {
                left = r.left + 1;
            }
            else
            {
                left = r.left -2;
            }

            if(row != 0)
            {
                top = r.top;
            }
            else
            {
                top = r.top - 1;
            }

            if(!withinCurrentMonth)
            {
                ((ColorDrawable) wallPaperStickerDrawable).setColor(getDimmedColor(((ColorDrawable) wallPaperStickerDrawable).getColor()));
            }
            wallPaperStickerDrawable.setBounds(left, top, r.right, r.bottom);
            wallPaperStickerDrawable.draw(canvas);
        }
    }

    /**
     * For the selected day in the current month it draws the marker circle, outlined unless the
     * day is today (then filled); otherwise it draws a filled circle for today, dimmed by a color
     * filter in a neighbouring month.
     */
    private void drawTodayMarker(boolean drawSelection, int column, int row, boolean withinCurrentMonth, Rect r, Canvas canvas, boolean isToday)
    {
        if(drawSelection)
        {
            // draw background and number for selected day
            if(mSelectionMode == 1 && withinCurrentMonth)
            {
                int left = r.left + mTodayBackgroundMarginLeft;
                int top = r.top + mTodayBackgroundMarginTop;

                mPaint.setColor(getResources().getColor(R.color.month_today_marker));
                mPaint.setAntiAlias(true);
                if(!isToday) {
                  // mPaint is shared by the whole draw, so the stroke style is switched back to
                  // fill right after the circle.
                  mPaint.setStyle(Paint.Style.STROKE);
                }
                mPaint.setStrokeWidth(mSelectionStrokeWidth);
                // The circle's center sits one marker radius right of and below the margin point.
                canvas.drawCircle(left + mTodayMarkerSize, top + mTodayMarkerSize, mTodayMarkerSize, mPaint);
                if(!isToday) {
                  mPaint.setStyle(Paint.Style.FILL);
                }
            }
        }
        else if(isToday)
        {
            // draw background for today
            int left = r.left + mTodayBackgroundMarginLeft;
            int top = r.top + mTodayBackgroundMarginTop;

            if(!withinCurrentMonth)
            {
                mPaint.setColorFilter(new LightingColorFilter(mMonthOverlayMulColor, mMonthOverlayAddColor));
            }
            mPaint.setColor(getResources().getColor(R.color.month_today_marker));
            mPaint.setAntiAlias(true);
            canvas.drawCircle(left + mTodayMarkerSize, top + mTodayMarkerSize, mTodayMarkerSize, mPaint);
            // Clearing the filter keeps later draws with mPaint from being tinted.
            mPaint.setColorFilter(null);
        }
    }

    /**
     * Picks the day-number color in steps, where later steps override earlier ones: weekday color,
     * today color, dimming outside the month, holiday color, and the China festival color; then
     * draws the number and, when enabled, the lunar date.
     */
    private void drawDayNumber(Canvas canvas, int row, int column, boolean withinCurrentMonth, boolean drawSelection, int day, boolean isToday)
    {
        isWeekFirstColumn = (column == 1);
        if(column != 0) { // column 0 : week num
            mDayNumPaint.setStyle(Paint.Style.FILL);
            mDayNumPaint.setAntiAlias(true);
            if (isFontStyleDefault && (tfLight != null)) {
                mDayNumPaint.setTypeface(tfLight);
            }else {
                mDayNumPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            if(withinCurrentMonth) mDayNumPaint.setTextSize(mDayTextSize);
            else mDayNumPaint.setTextSize(mPrevNextDayTextSize);

            // Invalid cursor positions get the week-number color.
            if(!mCursor.isValid(row, column))
            {
                mDayNumPaint.setColor(mMonthWeekNumColor);
            }
            else if(drawSelection && isToday)
            {
                mDayNumPaint.setColor(mMonthTodayFocusedNumberColor);
            }
            else
            {
                // Maps the column to a Calendar weekday constant. Example: mStartDay 2 (Monday)
                // and column 7 give (2 + 7 - 2) % 7 + 1 = 1, which is SUNDAY.
                int dayOfWeek = (mStartDay + column - 1 - 1) % 7 + 1;
                if(withinCurrentMonth)
                {
                    if(dayOfWeek == Calendar.SUNDAY)
                    {
                        mDayNumPaint.setColor(mMonthSundayNumberColor);
                    }
                    else if(dayOfWeek == Calendar.SATURDAY)
                    {
                        mDayNumPaint.setColor(mMonthSaturdayNumberColor);
                    }
                    else if(dayOfWeek == Calendar.FRIDAY)
                    {
                        mDayNumPaint.setColor(mMonthFridayNumberColor);
                    }
                    else
                    {
                        mDayNumPaint.setColor(mMonthDayNumberColor);
                    }
                }
                else
                {
                    if(dayOfWeek == Calendar.SUNDAY)
                    {
                        mDayNumPaint.setColor(mMonthSundayNumberDimColor);
                    }
                    else if(dayOfWeek == Calendar.SATURDAY)
                    {
                        mDayNumPaint.setColor(mMonthSaturdayNumberDimColor);
                    }
                    else if(dayOfWeek == Calendar.FRIDAY)
                    {
                        mDayNumPaint.setColor(mMonthFridayNumberDimColor);
                    }
                    else
                    {
                        mDayNumPaint.setColor(mMonthDayNumberDimColor);
                    }
                }
                if(isToday)
                {
                    mDayNumPaint.setColor(mMonthTodayNumberColor);
                }

                // Neighbouring-month colors are dimmed once more on top of their dim palette.
                if(!withinCurrentMonth) {
                  mDayNumPaint.setColor(getDimmedColor(mDayNumPaint.getColor()));
                }
            }

            // Holiday text color
            if(mIsLocalHolidayColorDisplay && mAreNationalHolidaysSupported && mCursor.isValid(row, column) && !isToday)
            {
                Time currentTime = getCurrentTime(row, mCursor.getYear(), mCursor.getMonth(),
                                                  mCursor.getDayAt(row, column), withinCurrentMonth);
                boolean isHoliday = false;

                // A day is a holiday by the converter's holiday list, by its substitute holidays
                // when that setting is on, or by the Japanese holiday checks.
                if(mSolarLunarConverter != null && (mSolarLunarConverter.isHoliday(currentTime) ||
                                (mDisplaySubstHolidays && mSolarLunarConverter.isSubstHoliday(currentTime))))
                {
                    isHoliday = true;
                }

                if(mHolidayManager != null && (mHolidayManager.checkJapaneseHoliday(currentTime) ||
                                    mHolidayManager.checkAlternateJapaneseHoliday(currentTime)))
                {
                    isHoliday = true;
                }

                if(isHoliday)
                {
                    if(withinCurrentMonth)
                        mDayNumPaint.setColor(mMonthSundayNumberColor);
                    else
                        mDayNumPaint.setColor(mMonthSundayNumberDimColor);

                    if(!withinCurrentMonth){
                    mDayNumPaint.setColor(getDimmedColor(mDayNumPaint.getColor()));
                    }

                }
            }

            // The festival type overrides the colors above, but today keeps the today color.
            if(mIsChinaFeature)
            {
                Time tempTime = new Time();
                tempTime.set(mCursor.getDayAt(row, column), mCursor.getMonth(), mCursor.getYear());
                getCalculatedDate(tempTime, withinCurrentMonth, row);

                int idxFestivalEffect = FestivalEffectManager.getInstance().isFestivalEffectDay(mContext.getContentResolver(), tempTime);

                if(isToday)
                {
                    mDayNumPaint.setColor(mMonthTodayNumberColor);
                }
                else if(idxFestivalEffect == FestivalEffectManager.TYPE_WORKING_DAY)
                {
                    mDayNumPaint.setColor(withinCurrentMonth?mMonthDayNumberColor : mMonthDayNumberDimColor);
                }
                else if(idxFestivalEffect == FestivalEffectManager.TYPE_HOLIDAY)
                {
                    mDayNumPaint.setColor(withinCurrentMonth?mMonthSundayNumberColor : mMonthSundayNumberDimColor);
                }
            }

            // The same cell rectangle as in drawBox, rebuilt here because the text pass has no
            // rectangle of its own.
            Rect r = new Rect();
            int top = mCellHeight * row + 1;
            int left = mFirstColumnCellWidth + (column -1) * mCellWidth;
            if(column > 1){
                left += mMonthColumnExtraWidth;
            }
            r.left = left;
            r.top = top;
            r.right = left + mCellWidth;
            if(column == 1 || column == MONTH_COLUMN_NUM-1){
                r.right += mMonthColumnExtraWidth;
            }

            r.bottom = top + mCellHeight;

            // Center-aligned, so xPos is the horizontal middle of the number.
            mDayNumPaint.setTextAlign(Paint.Align.CENTER);

            int xPos = r.left + mDayTextPaddingLeft;
            int yPos = r.top + mDayTextPaddingTop;
            // For Arabic, locale formatting is used so the number is written with that locale's
            // digits.
            if("ar".equals(Locale.getDefault().getLanguage())){
                canvas.drawText(
                    String.format(Locale.getDefault(),"%d", mCursor.getDayAt(row, column)), xPos, yPos, mDayNumPaint);
            }
            else {
                canvas.drawText(
                    String.valueOf(mCursor.getDayAt(row, column)), xPos, yPos, mDayNumPaint);
            }

            // Lunar dates are drawn only under the selected day and on the first day column.
            if(mIsLunarDateDisplaySupported && (drawSelection || isWeekFirstColumn))
            {
                int year = mCursor.getYear();
                int month = mCursor.getMonth();

                // Same previous/next month shift as getCalculatedDate, applied to the year and
                // month passed to the converter.
                if(!withinCurrentMonth)
                {
                    if(row == 0)
                    {
                        if (month == Calendar.JANUARY)
                        {
                            year--;
                            month = Calendar.DECEMBER;
                        }
                        else
                        {
                            month--;
                        }
                    }
                    else
                    {
                        if (month == Calendar.DECEMBER)
                        {
                            year++;
                            month = Calendar.JANUARY;
                        }
                        else
                        {
                            month++;
                        }
                    }
                }
                // The converter keeps the result of this call; isLeapMonth and getStringValue
                // below read it, so they must follow it.
                mSolarLunarConverter.convertSolarToLunar(year, month, mCursor.getDayAt(row, column));

                String lunarDateNumberString;
                int lunarX, lunarY;

                if (mSolarLunarConverter.isLeapMonth())
                {
                    lunarDateNumberString =
                        new StringBuilder().append(mLunarLeapString).append(" ")
                        .append(mSolarLunarConverter.getStringValue()).toString();
                }
                else
                {
                    lunarDateNumberString =
                        mSolarLunarConverter.getStringValue();
                }


                // Centers the lunar text under the day number, whose center is mDayTextPaddingLeft
                // to the right of the cell's left edge.
                lunarX = mDayTextPaddingLeft + left - ((int)mLunarDatePaint.measureText(lunarDateNumberString) / 2);
                lunarY = mLunarDateYOffset + 50;

                canvas.drawText(lunarDateNumberString, lunarX, r.top+lunarY, mLunarDatePaint);

            }
        }
    }

    /**
     * Draws the day's weather image at the cell's top-right, scaled to the sticker size, and
     * records that in mIsWeatherIconAvailable for the following drawSticker. Nothing is drawn when
     * the cell shows no title lines or weather is off.
     */
    private void drawWeather(int day, int row, int column, Canvas canvas, Paint p, Rect r)
    {
        if(mTitleEventNumber == 0 || !mMonthTheme.mIsWeatherEnabled)
            return;

        WeatherManager weatherManager = WeatherManager.getInstance(mContext);

        String weatherKey = makeWeatherKeyFromJulianDay(day);
        Bitmap weatherBitmap;

        if(weatherManager.hasWeatherImage(weatherKey))
        {
            weatherBitmap = weatherManager.getWeatherImage(weatherKey);
            if(weatherBitmap != null)
            {
                mIsWeatherIconAvailable = true;
                int iconWidth = weatherBitmap.getWidth();
                int iconHeight = weatherBitmap.getHeight();

                // The source size is ignored; the icon is always a square of sticker size.
                iconWidth = iconHeight = mStickerImageSize;

                Bitmap weatherScaledBitmap = Bitmap.createScaledBitmap(weatherBitmap, iconWidth, iconHeight, true);
                // Drawn at alpha 166 of 255, on the paint passed in by the caller.
                p.setAlpha(166);

                // Set the Color Filter to Weather Image
                if(!mCursor.isWithinCurrentMonth(row, column))
                {
                    p.setColorFilter(new LightingColorFilter(mMonthOverlayMulColor, mMonthOverlayAddColor));
                }

                canvas.drawBitmap(weatherScaledBitmap, r.right - iconWidth - mWeatherImageRightMargine, r.top + mWeatherImageTopMargine, p);
                p.setColorFilter(null);
            }
        }
    }

    /**
     * Converts the Julian day to a cell offset, draws the "+N" badge and memo icon, then one box
     * per visible title line according to the slot's code: "|R|"/"|P|" multi-day heads, "|A|"
     * all-day, "|S|" timed, "|T|" task, and one-letter "R"/"P" continuations.
     */
    private void drawEvents(int date, Canvas canvas, Rect rect, Paint p, boolean isToday, int row, int column, boolean drawSelection)
    {
        int startColumn = mCursor.getColumnOf(1);
        int startDay = mFirstJulianDay - startColumn + 1;
        int day = date - startDay;
        
        drawEventCount(day, canvas, rect, p, row, column);
        
        drawEventMemo(day, canvas, rect, p);         
        
        int index = 0;

        Paint paint;
        int accountColor;

        for (index = 0; index < mTitleEventNumber; index++) 
        {        	
            if (mEventArray[day][index] != null
                    && mEventArray[day][index].length() > 0)
            {
                accountColor = mEventColorArray[day][index];

                int left = rect.left + 1;
                int right = rect.right;

                // Boxes stack up from the cell's bottom. Example: top 0, height 200, box 20,
                // interval 4, 3 title lines and bottom margin 10 put slot 0 at 200 - 24 * 3 - 10 =
                // 118 and slot 2 at 166.
                int top = rect.top + rect.height() - (mEventBoxHeight + mIntervalBetweenEventBox) * (TITLE_EVENT_NUMBER - index) - mEventBoxMarginBottom;
                int bottom = top + mEventBoxHeight;
 

                if (mEventArray[day][index] != null && mEventArray[day][index].length() > 1)
                {
                    // The first three characters are the slot's code.
                    String subText = mEventArray[day][index].substring(0, 3);
                    if("|R|".equals(subText) || "|P|".equals(subText))
                    {
                        Rect rectInside =
                                new Rect(EVENT_BOX_STROKE_WIDTH + left, EVENT_BOX_STROKE_WIDTH
                                        + top, right, bottom - EVENT_BOX_STROKE_WIDTH);

                        // Phones fill with getDisplayColorFromColorForXhdpi and tablets with
                        // getFillColor, both paler versions of the account color.
                        if(!mIsTabletConfig)
                        {
                            mPaintOutside.setColor(accountColor);
                            mPaintInside.setColor(getDisplayColorFromColorForXhdpi(accountColor));
                        }
                        else
                        {
                            mPaintOutside.setColor(accountColor);
                            mPaintInside.setColor(getFillColor(accountColor));
                        }

                        // "|P|" marks spans lying wholly outside the month, so their fill is
                        // dimmed.
                        if("|P|".equals(subText))
                        {
                            mPaintOutside.setColor(getDimmedColor(mPaintOutside.getColor()));
                            mPaintInside.setColor(getDimmedColor(mPaintInside.getColor()));
                        }
                   
                        canvas.drawRect(rectInside, mPaintInside);
                    }
                    else if("|A|".equals(subText))
                    {
                        // Prepares mEventBoxPaint and copies it into mTextPaint; the box itself is
                        // drawn with mPaintInside, dimmed for neighbouring-month cells.
                        mEventBoxPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        mEventBoxPaint.setTextSize(mEventTitleTextSize);
                        mEventBoxPaint.setTextAlign(Paint.Align.LEFT);
                        mEventBoxPaint.setStrikeThruText(false);
                        mTextPaint.set(mEventBoxPaint);

                        Rect rectInside =
                                new Rect(EVENT_BOX_STROKE_WIDTH + left, EVENT_BOX_STROKE_WIDTH
                                        + top, right - EVENT_BOX_STROKE_WIDTH, bottom - EVENT_BOX_STROKE_WIDTH);

                        if(!mIsTabletConfig)
                        {
                            mPaintOutside.setColor(accountColor);
                            mPaintInside.setColor(getDisplayColorFromColorForXhdpi(accountColor));
                        }
                        else
                        {
                            mPaintOutside.setColor(accountColor);
                            mPaintInside.setColor(getFillColor(accountColor));
                        }

                        if(!mCursor.isWithinCurrentMonth(row, column))
                        {
                            mPaintOutside.setColor(getDimmedColor(mPaintOutside.getColor()));
                            mPaintInside.setColor(getDimmedColor(mPaintInside.getColor()));
                        }

                        canvas.drawRect(rectInside, mPaintInside);
                    }
                    else if("|S|".equals(subText) || "|T|".equals(subText))
                    {
                        paint = new Paint();
                        Rect localRect = new Rect(EVENT_BOX_STROKE_WIDTH + left, top,
                                EVENT_BOX_STROKE_WIDTH + left + mAccountColorBarWidth, bottom);

                        paint.setColor(accountColor);
                        if(!mCursor.isWithinCurrentMonth(row, column))
                        {
                            paint.setColor(getDimmedColor(paint.getColor()));
                        }
                        // For "|S|" the fourth character is 1 when the user declined the event,
                        // which dims the bar.
                        if("|S|".equals(subText) && Integer.parseInt(mEventArray[day][index].substring(3, 4)) == 1)
                        {
                            paint.setColor(getDimmedColor(paint.getColor()));
                        }
                        canvas.drawRect(localRect, paint);

                        localRect.left = EVENT_BOX_STROKE_WIDTH + left + mAccountColorBarWidth;
                        localRect.right = right - EVENT_BOX_STROKE_WIDTH;
                        if(!mCursor.isWithinCurrentMonth(row, column))
                        {
                            paint.setColor(getDimmedColor(paint.getColor()));
                        }
                        // Alpha 51 of 255, about one fifth, for the fill beside the bar.
                        paint.setAlpha(51);
                        canvas.drawRect(localRect, paint);
                    }
                }
                else if(mEventArray[day][index] != null && mEventArray[day][index].length() == 1)
                {
                    Rect rectInside =
                            new Rect(left - GRID_LINE_STROKE_WIDTH, EVENT_BOX_STROKE_WIDTH + top,
                                     right, bottom - EVENT_BOX_STROKE_WIDTH);                        

                    if(!mIsTabletConfig)
                    {
                        mPaintOutside.setColor(accountColor);
                        mPaintInside.setColor(getDisplayColorFromColorForXhdpi(accountColor));
                    }
                    else
                    {
                        mPaintOutside.setColor(accountColor);
                        mPaintInside.setColor(getFillColor(accountColor));
                    }

                    if(mEventArray[day][index].equals("P"))
                    {
                        mPaintOutside.setColor(getDimmedColor(mPaintOutside.getColor()));
                        mPaintInside.setColor(getDimmedColor(mPaintInside.getColor()));
                    }

                    canvas.drawRect(rectInside, mPaintInside);

                }              
            }
        }
  
    }

    /**
     * Draws the cell's foreground sticker, if any, in its bottom-right corner; background stickers
     * are handled by drawWallpaperSticker.
     */
    private void drawStickers(Canvas canvas, int date, int row, Rect rect, boolean withinCurrentMonth)
    {
        if(mEvents == null || mTitleEventNumber == 0) return;

        Rect r = new Rect();
        r.left = rect.left;
        r.right = rect.right;
        r.top = mCellHeight * row + 1;
        r.bottom = mCellHeight * row + 1 + mCellHeight;

        int startColumn = mCursor.getColumnOf(1);
        int startDay = mFirstJulianDay - startColumn + 1;
        long groupID = mStickerInfo[date-startDay][STICKER_GROUP_ID];
        if(!isBackgroundSticker(groupID) && groupID != -1)
        {
            drawSticker(canvas, mStickerInfo[date-startDay][STICKER_TYPE], r.right, r.bottom, withinCurrentMonth);
        }
    }

    /**
     * Loads the bitmap through the cache, picks the top offset for five or six rows, and places
     * the sticker at the cell's bottom-right; without a weather icon in this cell it moves one
     * more left adjustment further left.
     */
    private void drawSticker(Canvas canvas, long stickerType, int right, int bottom, boolean withinCurrentMonth)
    {
        Bitmap bitmap = mStickerBitmapCache.get(stickerType);
        if(bitmap == null)
        {
            String path = StickerUtils.getStickerImagePath(mContext, stickerType);
            bitmap = StickerUtils.decodeBitmap(path, 0, 0);
            if (bitmap == null) return;

            mStickerBitmapCache.put(stickerType, bitmap);
        }

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if(!withinCurrentMonth)
        {
            paint.setColorFilter(new LightingColorFilter(mMonthOverlayMulColor, mMonthOverlayAddColor));
        }

        if(MONTH_ROW_NUM == 5)
            mStickerImageTopAdjust = getResources().getDimensionPixelSize(R.dimen.month_sticker_image_top_adjust_5);  
        else
            mStickerImageTopAdjust = getResources().getDimensionPixelSize(R.dimen.month_sticker_image_top_adjust_6);
        
        Rect stickerRect = new Rect();
        stickerRect.left = right - mStickerImageSize - mStickerImageLeftAdjust;
        stickerRect.right = right - mStickerImageLeftAdjust;

        stickerRect.top = bottom - mStickerImageSize - mStickerImageTopAdjust;
        stickerRect.bottom = bottom - mStickerImageTopAdjust;
        if(!mIsWeatherIconAvailable)
        {
            stickerRect.left = stickerRect.left - mStickerImageLeftAdjust;
            stickerRect.right = stickerRect.right - mStickerImageLeftAdjust;
        }
        // Consumes the flag set by drawWeather, so it only affects the cell just drawn.
        mIsWeatherIconAvailable = false;
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null, stickerRect, paint);

        paint.setColorFilter(null);
    }

    /**
     * Only the value 10 counts as a background sticker here; callers pass sticker group ids.
     */
    public boolean isBackgroundSticker(long type)
    {
        return type == 10;
    }

    /**
     * Weather images are keyed by the day as an eight-digit year, month and day string.
     */
    private String makeWeatherKeyFromJulianDay(int julianDay)
    {
        Time t = new Time();
        t.setJulianDay(julianDay);

        return t.format("%Y%m%d");
    }

    /**
     * Pale fill for tablet event boxes: saturation scaled by 0.15 and value by 2.3.
     */
    public static int getFillColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        
        hsv[ 1 ] = (float) (hsv[ 1 ] * 0.15);
        hsv[ 2 ] = (float) (hsv[ 2 ] * 2.3);
        
        color = Color.HSVToColor(hsv);
        
        return color;
    }

    /**
     * Sets the shared Calendar to the cell's date, moving cells outside the month to the previous
     * month for rows 0 and 1 and to the next month otherwise, and reads WEEK_OF_YEAR with the
     * rules doDraw set on that Calendar.
     */
    private int getWeekOfYear(int row, int column, boolean beginsNewWeek, Calendar calendar) {
        int week = 0;
        calendar.set(Calendar.DATE, mCursor.getDayAt(row, column));
        boolean withinCurrentMonth = mCursor.isWithinCurrentMonth(row, column);
        if(withinCurrentMonth) {
            calendar.set(Calendar.MONTH, mCursor.getMonth());
            calendar.set(Calendar.YEAR, mCursor.getYear());
        } else {
            int month = mCursor.getMonth();
            int year = mCursor.getYear();
            if(row < 2) {
                if(month == Calendar.JANUARY) {
                    year--;
                    month = Calendar.DECEMBER;
                } else {
                    month--;
                }
            } else {
                if(month == Calendar.DECEMBER) {
                    year++;
                    month = Calendar.JANUARY;
                } else {
                    month++;
                }
            }
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
        }
        week = calendar.get(Calendar.WEEK_OF_YEAR);
        return week;
    }

    /**
     * Returns mTempTime itself, set to midnight of the selected day; the cursor's month offset is
     * added first and normalize rolls any overflow into the next year.
     */
    public Time getSelectedDate() {
    	Time time = mTempTime;
        time.set(mViewCalendar);
        time.month += mCursor.getSelectedMonthOffset();
        time.monthDay = mCursor.getSelectedDayOfMonth();
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        time.normalize(true);
        Utils.correctGmtoffsetBug(time);
        return time;
    }

    /**
     * Builds the date of a grid cell for the holiday checks: outside the current month, rows 0 and
     * 1 belong to the previous month and rows 3 and later to the next, with the year wrapped; row
     * 2 keeps the month.
     */
    private Time getCurrentTime(int row, int bigYear, int bigMonth, int day, boolean withinCurrentMonth)
    {
        Time start = new Time();
        
        int offset = 0;
        int weekDay = row;
        int year = bigYear;
        int month = bigMonth;

        if(!withinCurrentMonth)
        {
            if(weekDay < 2)
            {
                offset = -1;
            }
            if(weekDay > 2)
            {
                offset = 1;
            }
        }

        month += offset;

        if (month < 0)
        {
            month = 11;
            year -= 1;
        }
        if (month > 11)
        {
            month = 0;
            year += 1;
        }

        start.set(day, month, year);
        start.normalize(false);
        return start;
    }

    public long getSelectedMillis() {
        return getSelectedDate().toMillis(false /* use isDst */);
    }

    /**
     * Computes the first day's Julian number from the 1st of the given month before restoring the
     * view time to the given day, so mFirstJulianDay exists before getNextFirstJulianDay reads it.
     * A new cursor replaces the old one and the view is repainted.
     */
    public void setSelectedTime(Time time)
    {
        mViewCalendar.set(time);

        mViewCalendar.monthDay = 1;
        mViewCalendar.normalize(true);
        Utils.correctGmtoffsetBug(mViewCalendar);
        long startMillis = mViewCalendar.normalize(true);
        mFirstJulianDay = Utils.getJulianDay(startMillis, mViewCalendar.gmtoff);
        mNextFirstJulianDay = getNextFirstJulianDay();

        mViewCalendar.set(time);
        Utils.correctGmtoffsetBug(mViewCalendar);

        // Each call builds a fresh cursor, so its move listener is attached again here.
        mCursor = new TwDayOfMonthCursor(time.year, time.month, time.monthDay, mStartDay);
        mCursor.setSelectedDayOfMonth(time.monthDay);

        mCursor.setOnCursorMoveListener(new TwDayOfMonthCursor.OnCursorMoveListener() {
            public void onCusorMoved() {
                if (mMonthTheme != null) {
                    mMonthTheme.reloadCurrentDayEvents();
                }
            }
        });

        mRedrawScreen = true;
        invalidate();
    }

    protected void setStartDay(int day) {
        mStartDay = day;
    }

    protected int getStartDay() {
        return mStartDay;
    }

    protected void setEventLoader(EventLoader eventloader) {
        mEventLoader = eventloader;
    }

    public Time getTime() {
        return mViewCalendar;
    }

    public int getSelectionMode() {
        return mSelectionMode;
    }

    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
    }

    public ArrayList<Event> getEventList(){
        return mEvents;
    }

    public ArrayList<Task> getTaskList(){
        return mTasksArray;
    }

    /**
     * Returns midnight of a day offset months away: selectedDay when given, otherwise the selected
     * day clamped to the target month's length, so day 31 moving to a 30-day month becomes 30.
     */
    public Time getPrevNextTime(int offset, int selectedDay) {
        final Time time = new Time(mViewCalendar.timezone);
        time.set(mViewCalendar);

        time.month += offset;
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        final TwDayOfMonthCursor c = new TwDayOfMonthCursor(time.year, time.month, 1, mStartDay);
        if(selectedDay != 0)
            time.monthDay = selectedDay;
        else
            time.monthDay = Math.min(mCursor.getSelectedDayOfMonth(), c.getNumberOfDaysInMonth());

        // Guards against a zero or negative day before normalizing.
        if (time.monthDay <= 0) {
            time.monthDay = 1;
        }

        time.normalize(true);
        return time;
    }

    /**
     * Packs memos, stickers, events and tasks into fresh per-cell arrays in separate passes: memo
     * ids, sticker slots, multi-day events, single-day events, then tasks. It returns the title,
     * color and day-gap arrays in that order and also rewrites mDayEventCount, mEventMemos, the
     * sticker arrays and mTaskComplete.
     */
    protected ArrayList<Object> calEventDay() {
        ArrayList<Event> events = mEvents;
        final ArrayList<Task>  eventTasks = mTasksArray;
        final int numDays = mNumDays;

        int numEvents = events.size();
        int numTaskEvents = eventTasks.size();

        final String[][] eventArray = new String[EVENT_MEMO_NUMBER][EVENT_ARRAY_MAX_SIZE];
        final int[][] eventColorArray = new int[EVENT_MEMO_NUMBER][EVENT_ARRAY_MAX_SIZE];
        final int[][] eventDayGapArray = new int[EVENT_MEMO_NUMBER][EVENT_ARRAY_MAX_SIZE];

        // Zero-based index of the first day of the week.
        int firstDOW = Utils.getFirstDayOfWeek(mContext) - 1;

        // A fresh count array for each run, so counts from an earlier merge never add up.
        mDayEventCount = new int[EVENT_MEMO_NUMBER];

        ArrayList<Object> eventArrays = new ArrayList<Object>();
        ArrayList<QSMemoItem> qsMemos = mQSMemoEventArray;

        Event event;

        int startColumn = mCursor.getColumnOf(1);
        int startDay = mFirstJulianDay - startColumn + 1; // julian day of the first cell

        // Memos outside the 43 cell offsets are ignored.
        for(int i = 0; i < qsMemos.size(); i++) {
          int memodate = (qsMemos.get(i)).date;
          int haveMemoDate = memodate - startDay;
          if(haveMemoDate >= 0 && haveMemoDate < EVENT_MEMO_NUMBER) {
            mEventMemos[haveMemoDate] = qsMemos.get(i).memoId;
          }
        }

        // Sticker slots are rebuilt from scratch on every merge.
        clearStickerInfo();
        for (int i = 0; i < numEvents; i++)
        {
            event = events.get(i);

            int startDate = event.startDay;
            int endDate = event.endDay;
            int spanningDays = endDate - startDate;

            int col = startDate - startDay;
            // Events starting past the last array entry are skipped, in this pass only.
            if(col >= mWallpaperStickerInfo.length) continue;

            // The first event with a sticker wins each cell, separately for background and
            // foreground stickers; only the start day gets the foreground sticker.
            if(-1 < col && EventHandler.hasSticker(event))
            {
                if(mWallpaperStickerInfo[col][STICKER_GROUP_ID] == -1 && EventHandler.isBackgroundSticker(event))
                {
                    mWallpaperStickerInfo[col][STICKER_GROUP_ID] = event.stickerGroup;
                    mWallpaperStickerInfo[col][STICKER_TYPE] = event.stickerType;
                }
                else if(mStickerInfo[col][STICKER_GROUP_ID] == -1 && !EventHandler.isBackgroundSticker(event))
                {
                    mStickerInfo[col][STICKER_GROUP_ID] = event.stickerGroup;
                    mStickerInfo[col][STICKER_TYPE] = event.stickerType;
                }
            }


            // Background stickers also fill every later day the event spans, while the day lies
            // inside the grid and has no background sticker yet.
            if(spanningDays > 0 && EventHandler.hasSticker(event)){
                for(int j=1; j<=spanningDays; j++){
                    if(-1 < col + j && col + j < numDays && mWallpaperStickerInfo[col + j][STICKER_GROUP_ID] < 0 && EventHandler.isBackgroundSticker(event))
                    {
                        mWallpaperStickerInfo[col + j][STICKER_GROUP_ID] = event.stickerGroup;
                        mWallpaperStickerInfo[col + j][STICKER_TYPE] = event.stickerType;
                    }
                }
            }
        }

        for (int i = 0; i < numEvents; i++)
        {
            // Events are sorted by start day, then end day, so earlier and shorter spans claim
            // slots first.
            events = sortEvents(events);
            event = events.get(i);

            int startDate = event.startDay;
            int endDate = event.endDay;
            int spanningDays = endDate - startDate;
            Time t = new Time(Utils.getTimeZone(mContext, null));
            t.set(event.startMillis);

            // Weekday column of the start cell, counted from the week's first day. Example:
            // firstDOW 0 and a start in cell 9 give 9 % 7 = 2.
            int startDOW = (startDate - startDay + firstDOW) % 7; // mStartDay & monthday's relative DOW

            int col = (startDate - startDay);
            if(col < 0) col = 0;

            // Multi-day events are placed first so their rows line up across days.
            if(spanningDays > 0)
            {
                int color = event.color; // color save
                String drawTitle = drawTextSanitizer(event.title.toString()); // title save

                // Clip events that start before the first cell
                int cellIndex = startDate - startDay;
                // Example: a 5-day span starting three cells before the grid becomes a 2-day span
                // starting at cell 0, with the weekday of the first grid day.
                if (cellIndex < 0) {
                    Time time = new Time();
                    Utils.setJulianDay(time, startDay);
                    startDOW = time.weekDay;
                    spanningDays = spanningDays + cellIndex;
                    cellIndex = 0;
                }
                else if(cellIndex >= mDayEventCount.length) continue;
                int firstCellIndex = cellIndex;
                // Every day the span covers inside the grid counts toward that cell's total.
                mDayEventCount[cellIndex]++;
                for(int j=0; j<spanningDays; j++) {
                    if (cellIndex + j + 1 < numDays) {
                        mDayEventCount[cellIndex + j + 1]++;
                    }
                }

                int j = -1;

                int eventTitleLineNumOftheDay = TITLE_EVENT_NUMBER;

                int startWeekLineNumber = col; 
                long groupId = mStickerInfo[startWeekLineNumber][STICKER_GROUP_ID];

                if((groupId == -1 || isBackgroundSticker(groupId)) && !hasWeatherIcon(startDate))
                {
                    eventTitleLineNumOftheDay = TITLE_EVENT_NUMBER;
                }
                startWeekLineNumber = 0;
                // Takes the first empty title line of the start cell.
                for(int k = startWeekLineNumber; k < eventTitleLineNumOftheDay; k++)
                {
                    if (eventArray[cellIndex][k] == null
                            || eventArray[cellIndex][k].length() == 0)
                    {
                        j = k;
                        break;
                    }
                }

                if(j == -1)
                {
                    int tmpSpanningDays = endDate - startDay;

                    // Search limit: the span's last cell offset, capped at the grid's cell count.
                    int lastIndex = numDays;
                    if(tmpSpanningDays <= numDays){
                        lastIndex = tmpSpanningDays;
                    }

                    for(int k = cellIndex + 1; k <= lastIndex; k++)
                    {
                        int weatherDay = 1;

                        groupId = mStickerInfo[k][STICKER_GROUP_ID];
                        
                        if((groupId == -1 || isBackgroundSticker(groupId)) && !hasWeatherIcon(startDate + weatherDay))
                        {
                            eventTitleLineNumOftheDay = TITLE_EVENT_NUMBER;
                        }

                        for(int m =0; m < eventTitleLineNumOftheDay; m++)
                        {
                            if(eventArray[k][m] == null || eventArray[k][m].length() == 0)
                            {
                                j = m;
                                cellIndex = k;
                                startDate = startDate + (k - firstCellIndex);
                                spanningDays -= (cellIndex - firstCellIndex);
                                break;
                            }
                        }
                        if(j == -1)
                        {
                            weatherDay += 1;
                        }
                        else
                        {
                            break;
                        }
                    }

                }

                if (j != -1)
                {
                    String previousWeekFrontFlag, otherWeekFrontFlag, otherWeekBackFlag;

                        // "|P|" and "P" mark spans lying wholly before the month's first day or
                        // wholly on or after the next month's first day; all other spans get "|R|"
                        // and "R".
                        if( ((startDate < mFirstJulianDay) && (endDate < mFirstJulianDay))
                                || ((startDate >= mNextFirstJulianDay) && (endDate >= mNextFirstJulianDay)))
                        {
                            previousWeekFrontFlag = "|P|";
                            otherWeekFrontFlag = "|P|";
                            otherWeekBackFlag = "P";
                        }
                        else
                        {
                            previousWeekFrontFlag = "|R|";
                            otherWeekFrontFlag = "|R|";
                            otherWeekBackFlag = "R";
                        }

                    // The head slot holds the flag plus title, and the day gap holds how many days
                    // follow it.
                    eventArray[cellIndex][j] = previousWeekFrontFlag + drawTitle;
                    eventColorArray[cellIndex][j] = color;
                    eventDayGapArray[cellIndex][j] = spanningDays;

                    for(int k = 1; k<=spanningDays; k++){
                        if (cellIndex + k < numDays) {
                            // When a continuation falls on the first day of a week row, the title
                            // is repeated with a head flag in that cell's first free slot; other
                            // days get the bare letter in the same slot. Example: firstDOW 0,
                            // startDOW 5: k = 1 is column 6, and k = 2 gives 7 % 7 = 0, a new row.
                            if((cellIndex - firstCellIndex + (startDOW + k)) % 7 == firstDOW){
                                j=0;
                                while(eventArray[cellIndex + k][j] != null
                                            && eventArray[cellIndex + k][j].length() != 0){
                                    j++;
                                }
                                eventArray[cellIndex + k][j] = otherWeekFrontFlag + drawTitle;
                                eventColorArray[cellIndex + k][j] = color;
                            } else{
                                eventArray[cellIndex + k][j] = otherWeekBackFlag;
                                eventColorArray[cellIndex + k][j] = color;
                            }
                            // Days still left after this cell, which sizes the title drawn from
                            // it.
                            eventDayGapArray[cellIndex + k][j] = (spanningDays - k);
                        }
                    }
                 }
            }
        }

        // Single-day events fill the first free slot among all 11, not just the title lines.
        for (int i = 0; i < numEvents; i++)
        {
            event = events.get(i);

            // Declining is stored as the fourth character, 1 or 0, right after the code.
            boolean isSelfAttendeeDeclined = (event.selfAttendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED);
            int startDate = event.startDay;
            int endDate = event.endDay;
            int spanningDays = endDate - startDate;

            if (spanningDays == 0)
            {
                int color = event.color; // color save
                String drawTitle = drawTextSanitizer(event.title.toString()); // title save

                int startWeekLineNumber = 0;

                int cellIndex = startDate - startDay;
                long durationMillis = event.endMillis - event.startMillis;

                // Days outside the grid are neither counted nor placed.
                if(cellIndex < 0 || cellIndex >= numDays) continue;
                mDayEventCount[cellIndex]++;

                int j = -1;

                for(int k = startWeekLineNumber; k < EVENT_ARRAY_MAX_SIZE; k++)
                {
                    if(eventArray[cellIndex][k] == null || eventArray[cellIndex][k].length() == 0)
                    {
                        j = k;
                        break;
                    }
                }

                if (j != -1)
                {
                    // All-day events and timed ones lasting a full day or more get "|A|"; shorter
                    // ones get "|S|".
                    if(event.allDay || (durationMillis >= DateUtils.DAY_IN_MILLIS))
                    {
                        eventArray[cellIndex][j] = "|A|"+ (isSelfAttendeeDeclined?1:0) + drawTitle;
                        eventColorArray[cellIndex][j] = color;
                    }
                    else
                    {
                        eventArray[cellIndex][j] = "|S|"+ (isSelfAttendeeDeclined?1:0) + drawTitle;
                        eventColorArray[cellIndex][j] = color;
                    }
                }
            }
        }

        //add task to mEventArray.
        for (int i = 0; i < numTaskEvents; i++) {

            // Tasks take the first free slot after all events, with "|T|" followed directly by the
            // subject (no declined flag).
            Task task = eventTasks.get(i);
            
            int startDate;
            Time t = new Time();

            t.set(task.dueDate);
            t.normalize(true);

            // Color Save
            int color = task.color;            
            
            // The UTC due date decides the cell
            t.set(task.utcDueDate);
            startDate = Utils.getJulianDay(t.toMillis(true), t.gmtoff);

            String drawTitle = drawTextSanitizer(task.subject.toString()); // Title save
            int j = -1;

            int cellIndex = startDate - startDay;
            if (cellIndex >= 0 && cellIndex < numDays) {
                mDayEventCount[cellIndex]++;
                int startWeekLineNumber = 0;

                for(int k = startWeekLineNumber; k < EVENT_ARRAY_MAX_SIZE; k++)
                {
                    if(eventArray[cellIndex][k] == null || eventArray[cellIndex][k].length() == 0)
                    {
                        j = k;
                        break;
                    }                        
                }

                if (j != -1) {
                    eventArray[cellIndex][j] = "|T|" + drawTitle;
                    eventColorArray[cellIndex][j] = color;
                    mTaskComplete[cellIndex][j] = task.complete;
                }
            }
        }

        // mergeIntoCells reads these by position: titles, then colors, then day gaps.
        eventArrays.add(eventArray);
        eventArrays.add(eventColorArray);
        eventArrays.add(eventDayGapArray);

        return eventArrays;
    }

    /**
     * Sorts the given list in place by start day, then end day, both ascending, and returns the
     * same list.
     */
    private static ArrayList<Event> sortEvents(ArrayList<Event> monthEvents)
    {
        Collections.sort(monthEvents, new Comparator<Event>() {
            public int compare(Event object1, Event object2) {
                if (object1.startDay > object2.startDay
                        || (object1.startDay == object2.startDay && object1.endDay > object2.endDay)) {
                    return 1;
                }
                if (object1.startDay == object2.startDay && object1.endDay == object2.endDay) {
                    return 0;
                }
                return -1;
            }
        });
        return monthEvents;
    }

    /**
     * Replaces each newline and tab with a space, keeping the length, and returns the original
     * string when there are none; "a\tb" becomes "a b".
     */
    private String drawTextSanitizer(String string)
    {
        int size = string.length();
        char[] dst = new char[size];
        string.getChars(0, size, dst, 0);
        int j = 0;
        boolean spaceFound = false;
        for (int i = 0; i < size; i++)
        {
            char c = dst[i];
            if (c == '\n' || c == '\t') // whitespace
            {
                dst[j++] = ' ';
                spaceFound = true;
            }
            else
            {
                dst[j++] = c;
            }
        }
        if (spaceFound)
        {
            return new String(dst, 0, j);
        }
        else
        {
            return string;
        }
    }

    /**
     * Walks every cell with its Julian day, recomputing the visible title lines exactly as doDraw
     * did so titles land on their boxes.
     */
    private void doDrawText(Canvas canvas)
    {
        Resources resources;
        boolean landscape;
        resources = getResources();
        final Configuration config = resources.getConfiguration();
        landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        Paint p = new Paint();
        Rect r = mRect;

        // Sets title dimensions and bounding box
        int startColumn = mCursor.getColumnOf(1);
        int startDay = mFirstJulianDay - startColumn + 1;

        int weekNum = 0;
        for (int row = 0; row < MONTH_ROW_NUM; row++)
        {
            for (int c = 1; c < MONTH_COLUMN_NUM; c++)
            {
                mTitleEventNumber = getTitleEventNumber(startDay);
                drawText(startDay, weekNum, row, c, canvas, p, r, landscape);
                startDay++;
            }
        }
    }

    /**
     * Works out selection and today like drawBox (selection here only needs a non-zero mode),
     * builds the cell rectangle without the 1 px top offset, then draws the titles before the day
     * number.
     */
    private void drawText(int day, int weekNum, int row, int column, Canvas canvas,
            Paint p, Rect r, boolean landscape) {
        boolean drawSelection = false;
        if (mSelectionMode != 0) {
            drawSelection =  mCursor.isSelected(row, column);
        }

        boolean withinCurrentMonth;
        withinCurrentMonth = mCursor.isWithinCurrentMonth(row, column);
        boolean isToday = false;

        Time time = new Time();
        time.setToNow();
        long currentMillis;
        long timezoneOffset;
        if(SPlannerPreferenceManager.usedSystemTimezone() == true) {
            timezoneOffset = time.gmtoff;
        }
        else {
            timezoneOffset = mViewCalendar.gmtoff;
        }
        currentMillis = System.currentTimeMillis();
        int currentjulianDay = Utils.getJulianDay(currentMillis, timezoneOffset);
        if(currentjulianDay == day && column != 0) {
            isToday = true;
        }

        int top, left;
        top = (row) * mCellHeight;
        left = mFirstColumnCellWidth + (column - 1) * mCellWidth + (column > 1 ? mMonthColumnExtraWidth : 0);
        r.left = left;
        r.top = top;
        r.right = left + mCellWidth;
        if(column == 1 || column == MONTH_COLUMN_NUM-1){
            r.right += mMonthColumnExtraWidth;
        }

        r.bottom = top + mCellHeight;

        if(mSelectionMode == 1 && mPressedRow == row && mPressedCol == column && !drawSelection)
        {
            drawSelection = true;
        }

        // Titles first, then the day number on top of them.
        if(column != 0) {
            drawEventsTitle(day, row, column, canvas, r, p, drawSelection, withinCurrentMonth);
            drawDayNumber(canvas, row, column, withinCurrentMonth, drawSelection, day, isToday);
        }
    }

    /**
     * Draws the text of each visible slot. "|A|" and "|S|" titles start after the fourth character
     * and dim when declined; "|T|" text starts after the code and gets a checkbox; multi-day heads
     * get a width that covers the days they span within the week row.
     */
    private void drawEventsTitle(int date, int row, int column, Canvas canvas, Rect rect, Paint p, boolean drawSelection, boolean withinCurrentMonth)
    {
        int startColumn = mCursor.getColumnOf(1);
        int startDay = mFirstJulianDay - startColumn + 1;
        int day = date - startDay;

        int eventBoxYPosition;
        int lastDayOfMonth = mCursor.getNumberOfDaysInMonth();
        int index = 0;

        p.setTextSize(mEventTitleTextSize);
        p.setTextAlign(Paint.Align.LEFT);
        if(isFontStyleDefault && tfRegular!=null) {
            p.setTypeface(tfRegular);
        }else {
            p.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        for (index = 0; index < mTitleEventNumber; index++) 
        {
            p.setStrikeThruText(false);

            if (mEventArray[day][index] != null && mEventArray[day][index].length() > 1)
            {
                String subText = mEventArray[day][index].substring(0, 3);

                eventBoxYPosition = rect.top + rect.height() - (mEventBoxHeight + mIntervalBetweenEventBox)
                            * (TITLE_EVENT_NUMBER - index) - mEventBoxMarginBottom;
                int x = rect.left + mEventTitleMarginLeft;
                int y = eventBoxYPosition + mEventTitleMargineTop;

                int monthDayColumn;
                CharSequence drawtext;

                p.setAntiAlias(true);
                p.setColor(mMonthViewTextEventColor);

                // Text outside the month is dimmed, except for "|R|" heads.
                if(!withinCurrentMonth && !"|R|".equals(subText))
                {
                    p.setColor(mMonthViewTextEventDimColor);
                }

                if ("|A|".equals(subText) || "|S|".equals(subText))
                {
                    float avail = rect.right - x - mEventTitleAvailAdjust;
                    float iconWidth = 0;
                    // title follows the header and the declined flag
                    int eventTitleStartPosition = 4;
                            
                    if(Integer.parseInt(mEventArray[day][index].substring(3, 4)) == 1)
                            p.setColor(mMonthViewTextEventDimColor);
                    
                    mTextPaint.set(p);
                    drawtext = Utils.removeSpace(mEventArray[day][index].substring(eventTitleStartPosition));

                    // If the title, NFC-normalized, equals the Vietnamese Labor Day string
                    // ignoring case, the composed form is what gets drawn.
                    String laboText = Normalizer.normalize(drawtext, Normalizer.Form.NFC);
                    if(laboText.equalsIgnoreCase(mVietnameseLaborDayString))
                        drawtext = laboText;

                    // Cut to the width left in the cell, with an ellipsis at the end.
                    drawtext = TextUtils.ellipsize(
                            drawtext, mTextPaint, avail - iconWidth, TextUtils.TruncateAt.END);
                    
                    drawtext = drawtext.toString();
                }
                else if("|T|".equals(subText)) 
                {
                    // Task text starts after the checkbox area.
                    x = x + mAccountColorBarMarginRight;
                    float avail = rect.right - mTaskTitleMarginLeft - x - mTaskTitleAvailAdjust;
                    float iconWidth = 0;
                    mTextPaint.set(p);
                    String text = mEventArray[day][index].substring(3);


                    String laboText = Normalizer.normalize(text, Normalizer.Form.NFC);
                    if(laboText.equalsIgnoreCase(mVietnameseLaborDayString))
                        text = laboText;

                    drawtext = TextUtils.ellipsize(
                                                text, mTextPaint,
                                                avail - iconWidth, TextUtils.TruncateAt.END);
                    drawtext = drawtext.toString();
                }
                else
                {
                    // Span title width counts the days after this cell, cut at the end of the week
                    // row. Example: column 5 with 4 following days exceeds 7, so only 2 following
                    // days (columns 6 and 7) are used.
                    int drawtextLength = mEventDayGapArray[day][index];

                    //Additional check for the event_day_gap when 'MONTH_COLUMN_NUM' or 'row' is not 7 or 6 respectively
                    monthDayColumn = column;
                    if ( row+1 == MONTH_ROW_NUM )
                        monthDayColumn = MONTH_COLUMN_NUM -1 - ( lastDayOfMonth - ( day + 1 ) );
                    if ( ((monthDayColumn + drawtextLength) > MONTH_COLUMN_NUM -1 ) && (row+1 !=MONTH_ROW_NUM ) )
                        drawtextLength = MONTH_COLUMN_NUM -1 - monthDayColumn;

                    float avail = 0;
                    // On lines a sticker icon can cover, the width grows one cell at a time and
                    // stops at the first day with a sticker or weather icon; it starts negative by
                    // the margins.
                    if(index >= TITLE_EVENT_NUMBER - mIconOccupiedEventLines)
                    {
                        avail -= mEventTitleMarginLeft;
                        avail -= mEventTitleAvailAdjust;
                        for(int k = 0; k<=drawtextLength; k++)
                        {
                            if((k +column)<8 && !hasStickerIcon(date + k) && !hasWeatherIcon(date + k))
                                avail += mCellWidth;
                            else
                                break;
                        }
                    }
                    else
                    {
                        // Elsewhere the title may use every spanned cell in the row: (days + 1)
                        // cell widths minus the margins.
                        avail = mCellWidth * (drawtextLength + 1) - mEventTitleMarginLeft - mEventTitleAvailAdjust;
                    }

                    mTextPaint.set(p);
                    String text = mEventArray[day][index].substring(3);

                    drawtext = TextUtils.ellipsize(
                                            text, mTextPaint,
                                            avail
                                            , TextUtils.TruncateAt.END);
                    drawtext = drawtext.toString();
                }
                // Tasks go through drawTaskEventTitle for the checkbox and strike-through; all
                // other titles are drawn as text.
                if("|T|".equals(subText)){
                    drawTaskEventTitle(drawtext.toString(), x, y, canvas, drawSelection, p, mTaskComplete[day][index], withinCurrentMonth, eventBoxYPosition);
                }else{
                    canvas.drawText(drawtext.toString(), x, y, p);
                }
            }
        }
    }

    /**
     * Splits a title into pieces that each fit avail, at most wordPlus pieces: the lines left
     * below index, one fewer when the slot two (or else three) lines below is taken. When a piece
     * gets ellipsized, its last character is dropped and the rest of the text continues from that
     * point; the last piece keeps its ellipsis.
     */
    private ArrayList<String> cutTitleforLongTitle(CharSequence title, int day, int index, float avail, TextPaint textPaint) {
        ArrayList<String> cutTitles = new ArrayList<String>();
        cutTitles.clear();

        String cutText = title.toString();

        String laboText = Normalizer.normalize(cutText, Normalizer.Form.NFC);
        if(laboText.equalsIgnoreCase(mVietnameseLaborDayString))
            cutText = laboText;

        CharSequence cuttext = cutText;

        int cutLength;
        
        int wordPlus = mTitleEventNumber - index;
        if(index +2 < mTitleEventNumber && mEventArray[day][index +2] != null)
        {
            wordPlus--;
        }
        else if(index +3 < mTitleEventNumber && mEventArray[day][index +3] != null)
        {
            wordPlus--;
        }
        
        while(true){
            CharSequence wordtext;
            cutLength = cuttext.length();
            
            wordtext = TextUtils.ellipsize(
                                    cuttext, textPaint,
                                    avail, TextUtils.TruncateAt.END);
            if(wordPlus != 1 && (!wordtext.equals(cuttext) || wordtext.length() != cutLength)){
                cuttext = cuttext.subSequence(wordtext.length() - 1, cuttext.length());
                cutTitles.add(wordtext.subSequence(0, wordtext.length() - 1).toString());
                wordPlus--;
            } else{
                 cutTitles.add(wordtext.toString());
                 break;
            }
        }

        return cutTitles;
    }

    /**
     * Picks the checked or unchecked box: completed tasks get dimmed, struck-through text, and
     * neighbouring-month tasks a dimmed box and text. The filter is cleared afterwards because the
     * drawables are shared by every cell.
     */
    private void drawTaskEventTitle(String text, int x, int y, Canvas canvas, boolean drawSelection, Paint p, boolean complete, boolean withinCurrentMonth, int eventBoxYPosition) {

        int checkBoxWidth;
        Drawable taskDrawable;

        if(complete)
        {
            taskDrawable = mCheckBoxOn;
            p.setColor(mMonthViewTextEventDimColor);
            p.setStrikeThruText(true);
        }
        else
        {
            taskDrawable = mCheckBoxOff;
            p.setColor(mMonthViewTextEventColor);
            p.setStrikeThruText(false);
        }

        if(!withinCurrentMonth)
        {
            taskDrawable.setColorFilter(new LightingColorFilter(mMonthOverlayMulColor, mMonthOverlayAddColor));
            p.setColor(mMonthViewTextEventDimColor);
        }

        checkBoxWidth = mCheckboxWidth;
        taskDrawable.setBounds(x, mCheckboxMarginTopFromBoxTop + eventBoxYPosition,
                                    x + checkBoxWidth, mCheckboxMarginTopFromBoxTop + eventBoxYPosition + checkBoxWidth);
        taskDrawable.draw(canvas);
        taskDrawable.setColorFilter(null);
        // The text starts mTaskTitleMarginLeft to the right of the checkbox's left edge.
        canvas.drawText(text, x + mTaskTitleMarginLeft, y, p);
    }

    /**
     * Draws the memo icon at the cell's top-left, offset by the memo margins and sized to the
     * drawable, when the cell has a memo id.
     */
    private void drawEventMemo(int day, Canvas canvas, Rect rect, Paint p) {
      if(mEventMemos[day] != -1) {
        Rect r = new Rect();
        r.set(rect);
        r.left = r.left + mMemoIconLeftMargin;
        r.top = r.top + mMemoIconTopMargin;
        r.bottom = r.top + mAttachMemo.getIntrinsicHeight();
        r.right = r.left + mAttachMemo.getIntrinsicWidth();
        if(mEventMemos[day] >= 0) {
          mAttachMemo.setBounds(r);
          mAttachMemo.draw(canvas);
        }
      }
    }

    /**
     * Expects a cursor with at least one row: the do-while reads the first row before checking for
     * more, and onQueryComplete only calls this when the count is above zero.
     */
    private void setQSMemos(Cursor cursor) {
        Arrays.fill(mEventMemos, -1);
        mQSMemoEventArray.clear();
        cursor.moveToFirst();
        do {
            QSMemoItem item = new QSMemoItem();
            item.memoId = cursor.getInt(QSMEMOS_INDEX_MEMO_ID);
            item.date = cursor.getInt(QSMEMOS_INDEX_DATE);
            mQSMemoEventArray.add(item);
        } while(cursor.moveToNext());

    }

    /**
     * Shows a badge only when a cell holds more items than it has visible lines: "+3" for 5 items
     * on 2 lines, or the plain total "5" when the cell shows no lines at all.
     */
    private void drawEventCount(int day, Canvas canvas, Rect rect, Paint p, int row, int column)
    {
        if(mDayEventCount[day] > mTitleEventNumber)
        {
            p.setAntiAlias(true);
            p.setTextSize(mMonthDayCountTextSize);
            if(isFontStyleDefault && tfLight!=null) {
                p.setTypeface(tfLight);
            }else {
                p.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            String cntString = new StringBuilder().append(mTitleEventNumber == 0? "" : "+")
                    .append(String.format("%d", mDayEventCount[day] - mTitleEventNumber)).toString();

            int y = rect.top + mEventCountTextMarginTop;

            // Right-aligned: the text ends mEventCountTextMarginRight before the cell's right
            // edge.
            int x = rect.right
                    - (int) p.measureText(cntString)
                    - mEventCountTextMarginRight;

            p.setColor(mMonthEventCountBGColor);
            if(!mCursor.isWithinCurrentMonth(row, column))
            {
                // Alpha 153 of 255, 60 percent, for cells outside the month.
                p.setAlpha(153);
            }
            else
            {
                p.setAlpha(255);
            }

            mMoreEventCountRect.left = x - mEventCountTextMarginRight;
            mMoreEventCountRect.top = rect.top + mEventCountTextMarginAdjust - mEventCountTextTopMarginAdjust;
            mMoreEventCountRect.right = rect.right - mEventCountTextMarginAdjust;
            mMoreEventCountRect.bottom = rect.top + mEventCountBGHeight;
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRoundRect(mMoreEventCountRect, mEventCountBGOvalRadius, mEventCountBGOvalRadius, p);
            mPaint.setStyle(Paint.Style.FILL);

            if(!mCursor.isWithinCurrentMonth(row, column))
            {
                p.setColor(getDimmedColor(mMonthEventCountTextColor));
                p.setAlpha(153);
            }
            else
            {
                p.setColor(mMonthEventCountTextColor);
                p.setAlpha(255);
            }
            canvas.drawText(cntString, x, y, p);
            p.setAlpha(255);
        }
    }

    /**
     * Reads the shifted-week-number CSC feature; any exception while reading it counts as off.
     */
    public static Boolean isUSAWeekNumber() {
        Boolean weekNumFeature = false;
        try {
            weekNumFeature = CscFeature.getInstance().getEnableStatus("CscFeature_Calendar_EnableShiftedWeekNumber");
        } catch (Exception e) {
            weekNumFeature = false;
        }
        return weekNumFeature;
    }
    
    /**
     * Remaps the day-number colors through a seven-character CSC string whose positions 4, 5 and 6
     * give Friday, Saturday and Sunday, while position 0 gives every other weekday. With the
     * default "XXXXXXR" only Sunday takes the sunday color and Saturday takes the weekday color.
     */
    protected void updateColorSet(){
        // index 0: weekday, 1: saturday, 2: sunday
        int[] colorSet = new int[3];
        int[] dimmedColorSet = new int[3];
        String defaultWeekdayFeatureString = "XXXXXXR";
        colorSet[0] = mMonthDayNumberColor;
        colorSet[1] = mMonthSaturdayNumberColor;
        colorSet[2] = mMonthSundayNumberColor;

        dimmedColorSet[0] = mMonthDayNumberDimColor;
        dimmedColorSet[1] = mMonthSaturdayNumberDimColor;
        dimmedColorSet[2] = mMonthSundayNumberDimColor;
        String weekdayFeatureString;
        try {
            weekdayFeatureString = CscFeature.getInstance().getString("CscFeature_Calendar_SetColorOfDays");
        } catch (Exception e) {
            weekdayFeatureString = defaultWeekdayFeatureString;
        }
        int[] dayNumberColors = parseWeekdayColor(weekdayFeatureString, colorSet);
        int[] dimmedDayNumberColors = parseWeekdayColor(weekdayFeatureString, dimmedColorSet);
        mMonthDayNumberColor = dayNumberColors[0];
        mMonthFridayNumberColor = dayNumberColors[4];
        mMonthSaturdayNumberColor = dayNumberColors[5];
        mMonthSundayNumberColor = dayNumberColors[6];

        mMonthDayNumberDimColor = dimmedDayNumberColors[0];
        mMonthFridayNumberDimColor = dimmedDayNumberColors[4];
        mMonthSaturdayNumberDimColor = dimmedDayNumberColors[5];
        mMonthSundayNumberDimColor = dimmedDayNumberColors[6];
    }

    /**
     * Turns each character into a color: 'R' picks colorSet[2], 'B' colorSet[1], anything else
     * colorSet[0]. A null or non-seven-character string falls back to "XXXXXXR", and a null color
     * set is replaced by black, blue and red.
     */
    public static int[] parseWeekdayColor(String weekdayFeatureString, int[] colorSet) {
        String defaultWeekdayColors = "XXXXXXR";
        int DEFAULT_NUM_DAYS = 7;
        int[] colorValues = new int[DEFAULT_NUM_DAYS];
        if (weekdayFeatureString == null || weekdayFeatureString.length() != DEFAULT_NUM_DAYS) {
            weekdayFeatureString = defaultWeekdayColors;
        }

        if (colorSet == null || colorSet.length != 3) {
            if(colorSet == null) {
                colorSet = new int[3];
            }
            colorSet[0] = Color.BLACK;
            colorSet[1] = Color.BLUE;
            colorSet[2] = Color.RED;
        }

        // 'R' picks the sunday color, 'B' the saturday color, anything else the weekday color
        for (int i = 0; i < DEFAULT_NUM_DAYS; i++) {
            char parsedColor = weekdayFeatureString.charAt(i);
            if (parsedColor == 'R') {
                colorValues[i] = colorSet[2];
            } else if (parsedColor == 'B') {
                colorValues[i] = colorSet[1];
            } else {
                colorValues[i] = colorSet[0];
            }
        }
        return colorValues;
    }

    /**
     * Stronger version of a color: saturation times 2.3 capped at 1, value times 1.5.
     */
    public static int getDisplayColorFromColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        hsv[1] =  Math.min(hsv[1] * SATURATION_ADJUST, 1.0f);
        hsv[2] *= INTENSITY_ADJUST;

        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Pale fill for phone event boxes: saturation times 0.3, value times 1.8.
     */
    public static int getDisplayColorFromColorForXhdpi(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        hsv[ 1 ] = (float) (hsv[ 1 ] * 0.3);
        hsv[ 2 ] = (float) (hsv[ 2 ] * 1.8);

        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Visible title lines for a cell: TITLE_EVENT_NUMBER minus mIconOccupiedEventLines when the
     * cell has a foreground sticker (on tablets only in portrait), never below 0. Example: 3 lines
     * and 1 icon line give 2.
     */
    private int getTitleEventNumber(int day)
    {
        boolean isLandscape;
        Resources resources;

        resources = getResources();
        final Configuration config = resources.getConfiguration();
        isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        mHasStickerIcon = hasStickerIcon(day);

        mTitleEventNumber = TITLE_EVENT_NUMBER;

        if(mIsTabletConfig){
            if(!isLandscape && mHasStickerIcon) {
                mTitleEventNumber -= mIconOccupiedEventLines;
            }
        } else {
            if(mHasStickerIcon) {
                mTitleEventNumber -= mIconOccupiedEventLines;
            }
        }

        if (mTitleEventNumber < 0)
        {
            mTitleEventNumber = 0;
        }

        return mTitleEventNumber;
    }

    /**
     * Empties the first five slots of each cell and resets counts, memo ids and sticker slots, so
     * a new month starts blank before its data arrives.
     */
    public void initEvents()
    {
        //initialize Eventarray
        for(int m =0; m<EVENT_MEMO_NUMBER; m++)
        {
            for(int n =0; n<5; n++)
            {
                mEventArray[m][n] = null;
                mEventColorArray[m][n] = 0;
                mEventDayGapArray[m][n] = 0;
            }
        }
        
        Arrays.fill(mDayEventCount, 0);
        
        Arrays.fill(mEventMemos, -1);
        
        clearStickerInfo();
    }

    /**
     * -1 in both columns is the "no sticker" marker the readers test.
     */
    private void clearStickerInfo()
    {
        int i;
        for(i=0; i<mStickerInfo.length; i++)
        {
            mStickerInfo[i][STICKER_GROUP_ID] = -1;
            mStickerInfo[i][STICKER_TYPE] = -1;
        }

        for(i=0; i<mWallpaperStickerInfo.length; i++)
        {
            mWallpaperStickerInfo[i][STICKER_GROUP_ID] = -1;
            mWallpaperStickerInfo[i][STICKER_TYPE] = -1;
        }
    }

    /**
     * Lowers saturation to 60 percent; HSVToColor without an alpha argument returns an opaque
     * color, so any alpha of the input is dropped.
     */
    private int getDimmedColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] *= 0.6f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Adds the month's day count to the first day's Julian number; a 30-day month gives
     * mFirstJulianDay + 30.
     */
    private int getNextFirstJulianDay()
    {
        Time t = new Time(Utils.getTimeZone(mContext, null));
        Utils.setJulianDay(t, mFirstJulianDay);
        int lastMonthday = t.getActualMaximum(Time.MONTH_DAY);
        
        return mFirstJulianDay + lastMonthday;
    }

    /**
     * True only with weather enabled, for today or later days, when the weather manager holds an
     * image for that day's key.
     */
    private boolean hasWeatherIcon(int date)
    {
        boolean result = false;
        if(mMonthTheme.mIsWeatherEnabled)
        {
            Time today = new Time();
            today.setToNow();
            int dateOffset = date - Time.getJulianDay(today.toMillis(true), today.gmtoff);
            if(dateOffset  >= 0)
            {
                String weatherKey = makeWeatherKeyFromJulianDay(date);
                WeatherManager weatherManager = WeatherManager.getInstance(mContext);
                if (weatherManager.hasWeatherImage(weatherKey))
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * True when the cell of this Julian day has a sticker that is not a background sticker.
     */
    private boolean hasStickerIcon(int date)
    {
        int startColumn = mCursor.getColumnOf(1);
        int startDay = mFirstJulianDay - startColumn + 1;

        long groupID = mStickerInfo[date-startDay][STICKER_GROUP_ID];
        if (groupID != -1 && !isBackgroundSticker(groupID))
        {
            return true;
        }
        return false;
    }

    public void setRedrawScreen(boolean set)
    {

        mRedrawScreen = set;
    }

    /**
     * Sets the view time to now and computes the Julian days of this month's first day and the
     * next month's; the cursor is created only the first time, and setSelectedTime replaces it
     * later.
     */
    public void initTime()
    {
        mViewCalendar = new Time(Utils.getTimeZone(mContext, null));
        long now = System.currentTimeMillis();
        mViewCalendar.set(now);
        mViewCalendar.monthDay = 1;
        long millis = mViewCalendar.normalize(true);
        mFirstJulianDay = Utils.getJulianDay(millis, mViewCalendar.gmtoff);
        mNextFirstJulianDay = getNextFirstJulianDay();

        mViewCalendar.set(now);
        mToday = new Time(Utils.getTimeZone(mContext, null));
        mToday.setToNow();
        if (mCursor == null) {
            mCursor = new TwDayOfMonthCursor(mViewCalendar.year, mViewCalendar.month,
                    mViewCalendar.monthDay, mStartDay);

            mCursor.setOnCursorMoveListener(new TwDayOfMonthCursor.OnCursorMoveListener() {
                public void onCusorMoved() {
                    if (mMonthTheme != null) {
                        mMonthTheme.reloadCurrentDayEvents();
                    }
                }
            });
        }
    }

}
