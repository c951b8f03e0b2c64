/*
 * Draws a month calendar grid for the widget activity and handles taps on it. The grid has one
 * week-number column plus seven day columns, over five or six rows. reloadEvents starts three
 * loads: events through EventLoader, tasks through TaskQueryHandler and quick memos through
 * MemoQueryHandler. Each result calls mergeIntoCells, which uses calEventDay to rebuild per-cell
 * arrays of up to five typed titles, then flags a redraw. onDraw paints an offscreen bitmap only
 * when that flag is set: doDraw draws backgrounds, grid lines, event bars, counts and day numbers,
 * then doDrawText draws titles and stickers. The static row and title counts are shared by all
 * instances and are recomputed by init and by every doDraw.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.ActivityManager;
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
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.android.calendar.secfeature.SECCalendarFeatures;
import com.android.calendar.secfeature.lunarcalendar.SolarLunarConverter;
import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;
import com.sec.android.widgetapp.SPlannerAppWidget.io.EventHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.TaskHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Task;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.EventLoader;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.StickerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MonthView extends View {

	/**
	 * Host activity, used for the content resolver, for starting activities and for
	 * reloadCurrentDayEvents. clear() sets it to null, and the event-load callback and setTasks
	 * then return early.
	 */
	private SPlannerAppWidgetActivity mParentActivity;

	private Paint mPaint = new Paint();
	/**
	 * When true, onDraw repaints the whole offscreen bitmap; when false it only copies the last
	 * bitmap to the screen. Every data or selection change sets it before invalidate().
	 */
	private boolean mRedrawScreen = true;
	private Rect mBitmapRect = new Rect();
	/**
	 * Offscreen bitmap of viewWidth x mMonthHeight that holds the painted month, together with the
	 * canvas that draws into it; both are created in drawingCalc.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Both gaps are zero, so in drawText they add nothing to the cell coordinates.
	 */
	private static int WEEK_GAP = 0;
	private static int MONTH_DAY_GAP = 0;
	/**
	 * Scratch Time shared by onSingleTapUp and getSelectedDate; getSelectedDate returns this same
	 * object, so a later call changes what an earlier caller holds.
	 */
	private Time mTempTime = new Time();
	/**
	 * Displayed month. Its monthDay holds the initially selected day, not the 1st, because the 1st
	 * is only set temporarily to compute mFirstJulianDay.
	 */
	private Time mViewCalendar;
	/**
	 * reloadEvents skips the load when the current millisecond equals this value; mCancelCallback
	 * resets it to 0 so that the next reload always runs.
	 */
	private long mLastReloadMillis;
	private EventLoader mEventLoader;
	/**
	 * Julian day of the 1st of the displayed month. Subtracting the column of day 1 minus one
	 * gives the Julian day of the top-left day cell, which every cell index is measured from.
	 */
	private int mFirstJulianDay;
	/**
	 * Set by drawBox for day column 1 and read by drawEvents and the lunar-date code, which treat
	 * the first day column of a row differently.
	 */
	private boolean isWeekFirstColumn;
	/**
	 * Set once in init; drawText compares against it, while drawBox takes a fresh current time for
	 * every cell.
	 */
	protected Time mToday;
	private Drawable mTodayBackground;
	private Drawable mMoreEventBackground;
	private Drawable mPressedBackground;
	private Drawable mOtherMonthDayBackground;
	private Drawable mMonthDayBackground;
	private Drawable mCheckBoxOn;
	private Drawable mCheckBoxOff;
	/**
	 * Either SELECTION_HIDDEN (0) or SELECTION_SELECT (1). Only in select mode do drawBox and
	 * drawText highlight the cursor's selected cell and the pressed cell.
	 */
	private int mSelectionMode = 0;
	/**
	 * Number of day cells that are loaded and merged, 35 or 42, set by reloadEvents. It stays 0
	 * until the first reload, so calEventDay places nothing before then.
	 */
	private int mNumDays;
	/**
	 * Armed by onDown when the already-selected day is pressed again; onSingleTapUp consumes it
	 * and opens that day.
	 */
	private boolean mLaunchDayView = false;
	private Rect mRect = new Rect();
	private int mStartDay;
	/**
	 * Cell sizes in pixels from integer resources. Column 0 (week numbers) is
	 * mFirstColumnCellWidth wide and columns 1 to 7 are mCellWidth wide. mCellHeight switches
	 * between the 5-row and 6-row values.
	 */
	private int mCellHeight;
	private int mCellWidth;
	private int mFirstColumnCellWidth;
	private int mPrevNextDayTextSize;
	private int mLunarTextSize;
	private int mLunarShiftX;
	private int mLunarShiftY;
	private TwDayOfMonthCursor mCursor;
	/**
	 * Cell that drawBox and drawText also paint as selected while the selection mode is
	 * SELECTION_SELECT.
	 */
	private int mPressedRow;
	private int mPressedCol;
	private int mEventTitleFirstRowPosition;
	private int mIntervalBetweenEventTitles;
	private int mEventBoxMargin;
	private int mEventBoxPosition;
	private int mEventCountTextMarginRight;
	private int mEventCountTextMarginTop;

	/**
	 * Number of title lines shown per cell (1, 2 or 3). It also sets the threshold for the "+N"
	 * count, since a day needs more items than this for the count to appear.
	 */
	static int TITLE_EVENT_NUMBER = 2;
	private int mSingleEventTitleWidth;
	private int mAlldayEventTitleWidth;
	private int mEventTitleMarginLeft;
	private int mTaskTitleMarginLeft;
	private int mIntervalBetweenCheckBoxs;
	private int mCheckboxPositionTop;
	private int mCheckboxPositionBottom;
	private int mDrawTextPosition;
	private int mDayTextSize;
	private int mWeekTextSize;
	/**
	 * Total grid height, MONTH_ROW_NUM * mCellHeight. onMeasure reports it as the view height and
	 * drawingCalc uses it as the bitmap height.
	 */
	int mMonthHeight;

	/**
	 * Extra vertical offset added to every title baseline and to the checkbox bounds; it is zero
	 * here.
	 */
	private int mTitleTopGap = 0;

	private int mHoverMoveCnt = 0;
	private boolean mIsHovering = false;
	private long mPreHoveredDayID = -1;
	protected SECCalendarFeatures mSECFeatures;
	/**
	 * Events from the last finished background load. The load callback replaces the whole list
	 * rather than adding to it.
	 */
	private ArrayList<Event> mEvents = new ArrayList<Event>();
	/**
	 * List returned by calEventDay: index 0 holds the titles, 1 the colours and 2 the
	 * remaining-day gaps.
	 */
	public ArrayList eventArrays;
	public ArrayList<QSMemoItem> mQSMemoEventArray;
	/**
	 * Memo id for each cell index, or -1 for no memo. calEventDay fills it and drawEventMemo draws
	 * an icon for ids of 0 or more.
	 */
	public Integer[] mEventMemos;
	private ArrayList<Task> mTasksArray = new ArrayList<Task>();
	/**
	 * Five title slots per cell, indexed by cell number counted from the top-left day (42 cells
	 * plus one spare). A slot is null, the single character "R" for the continuation of a
	 * multi-day event, or a three-character type prefix (|S| single, |A| all day, |R| range, |T|
	 * task) followed by the title.
	 */
	public String[][] mEventArray = new String[43][5];
	public int[][] mEventColorArray = new int[43][5];
	/**
	 * For range slots, the number of days the event still runs after this cell; drawEventsTitle
	 * uses it to decide how far a range title may stretch.
	 */
	public int[][] mEventDayGapArray = new int[43][5];
	/**
	 * Number of items that touch each cell, including those that found no free slot.
	 * drawEventCount shows the surplus over TITLE_EVENT_NUMBER.
	 */
	private int[] mDayEventCount = new int[43];
	/**
	 * Completion flag for each task slot, read by drawEventsTitle so that finished tasks get a
	 * ticked box and struck-through text.
	 */
	private boolean[][] mTaskComplete = new boolean[43][5];
	/**
	 * Sticker type for each cell, or -1 for none; the first sticker event that reaches a cell
	 * wins.
	 */
	private long[] mStickerType = new long[43];

	/**
	 * Column order matters, because setQSMemos reads column 1 as the memo id and column 2 as the
	 * Julian date.
	 */
	public String[] QSMEMOS_PROJECTION = {
			"_id",
			"memo_id",
			"date",
	};

	private MemoQueryHandler mQSMemoHandler;
	private TaskQueryHandler mTaskHandler;

	private Drawable mAttachMemo;

	private int mDayTextPaddingLeft;
	private int mDayTextPaddingTop;
	private int mMonthRowLinePaddingLeft;
	private int mMonthWeekNumColor;
	private int mMonthDayNumberColor;
	private int mMonthFocusedNumberColor;
	private int mMonthFocusedEventboxColor;
	private int mMonthSundayNumberColor;
	private int mMonthSaturdayNumberColor;
	private int mMonthLineColor;
	private int mMonthLineColorLight;
	private int mMonthDayEventCountColor;
	private int mMonthViewTextEventColor;
	private int mEventTitleTextSize;
	private int mMonthDayCountTextSize;
	/**
	 * Alpha is computed as 255 * opacity: 0.2 gives 51 for other-month content (0.4, i.e. 102, on
	 * xhdpi), and 0.5 gives 127 for completed tasks.
	 */
	private static int mMaxAlpha = 255;
	private static float mAllDayBgColorOpacity = 1.0f;
	private static float mMonthNumberOpacity = 0.5f;
	private static float mOtherMonthNumberOpacity = 0.2f;
	private int mMonthFocusedAlldayBoxColor;

	/**
	 * Row count of the displayed month, 5 or 6. It is static, so init, reloadEvents and doDraw all
	 * overwrite the value shared by every instance.
	 */
	static int MONTH_ROW_NUM = 6;

	private HolidayManager mHolidayManager;

	private final boolean mIsTabletConfig;
	private final boolean mIsXhdpiConfig;
	private boolean CALENDAR_3DAYS_ENABLED = false;
	private boolean CALENDAR_STICKER_ENABLED = true;
	/**
	 * Decoded sticker bitmaps keyed by sticker type, with a size budget in bytes set in init.
	 */
	public LruCache<Long, Bitmap> mStickerBitmapCache;
	/**
	 * When true, doDraw lets a week with a single day in the new year count as week 1; otherwise
	 * the minimum depends on the first day of the week.
	 */
	protected boolean mIsUsaWeekNumber = false;
	protected SolarLunarConverter mSolarLunarConverter;
	/**
	 * Passed to the event loader as its cancel callback. Clearing mLastReloadMillis lets the next
	 * reloadEvents start a new load even within the same millisecond.
	 */
	private Runnable mCancelCallback = new Runnable() {
		@Override
		public void run() {
			clearCachedEvents();
		}
	};

	private GestureDetector mGestureDetector;

	/**
	 * Inflation constructor. It only sets up the memo array and configuration flags and does not
	 * call init, so the cursor, drawables and gesture detector stay null until init is called.
	 * init must therefore run before this view is touched or drawn.
	 */
	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEventMemos = new Integer[43];
		mIsTabletConfig = Utils.getConfigBool(context, R.bool.tablet_config);
		mIsXhdpiConfig = Utils.getConfigBool(context, R.bool.sw360dp_xhdpi_config);
	}

	/**
	 * The loader and start day are stored before init because init builds the day cursor from
	 * mStartDay.
	 */
	public MonthView(SPlannerAppWidgetActivity activity, EventLoader eventLoader, int startDay) {
		super(activity);

		mEventMemos = new Integer[43];


		mEventLoader = eventLoader;
		mStartDay = startDay;
		mIsTabletConfig = Utils.getConfigBool(activity, R.bool.tablet_config);
		mIsXhdpiConfig = Utils.getConfigBool(activity, R.bool.sw360dp_xhdpi_config);
		init(activity);

	}

	/**
	 * Prepares the view for use: it sets today and the displayed month, creates the cursor, loads
	 * drawables, colours and sizes, works out the row and title-line counts for the current month
	 * and orientation, and builds the query handlers, the sticker cache and the gesture handling.
	 */
	public void init(SPlannerAppWidgetActivity theParentActivity) {

		Resources res = getResources();
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		mParentActivity = theParentActivity;
		ContentResolver resolver = mParentActivity.getContentResolver();

		// The 1st of the month is set only long enough to compute its Julian day. The full current
		// time is then restored so that the cursor starts on today's date.
		mViewCalendar = new Time();
		long now = System.currentTimeMillis();
		mViewCalendar.set(now);
		mViewCalendar.monthDay = 1;
		long millis = mViewCalendar.normalize(true);
		mFirstJulianDay = getJulianDay(millis, mViewCalendar.gmtoff);
		mViewCalendar.set(now);

		mToday = new Time();
		mToday.set(System.currentTimeMillis());
		// The cursor is created only once here; setSelectedTime replaces it when another month is
		// shown.
		if (mCursor == null) {
			mCursor = new TwDayOfMonthCursor(mViewCalendar.year, mViewCalendar.month, mViewCalendar.monthDay, mStartDay);
			mCursor.setOnCursorMoveListener(new TwDayOfMonthCursor.OnCursorMoveListener() {
				@Override
				public void onCusorMoved() {
					mParentActivity.reloadCurrentDayEvents();
				}
			});
		}

		mCheckBoxOn = res.getDrawable(R.drawable.check1_on);
		mCheckBoxOff = res.getDrawable(R.drawable.check1_off);
		mAttachMemo = res.getDrawable(R.drawable.attached_memo_month);

		// Drawables are chosen per device configuration. Only the xhdpi set loads
		// mMoreEventBackground, which drawEventCount uses only in its xhdpi, non-tablet branch.
		// The xhdpi branch also raises the static other-month opacity, which affects every
		// instance.
		if (mIsTabletConfig) {
			mTodayBackground = res.getDrawable(R.drawable.cal_month_today);
			mPressedBackground = res.getDrawable(R.drawable.cal_month_focus);
			mOtherMonthDayBackground = res.getDrawable(R.drawable.calendar_widget_page_bg2);
			mMonthDayBackground = res.getDrawable(R.drawable.calendar_widget_page_bg);
		} else if (mIsXhdpiConfig) {
			mTodayBackground = res.getDrawable(R.drawable.widget_planner_today);
			mPressedBackground = res.getDrawable(R.drawable.cal_focus);
			mOtherMonthDayBackground = res.getDrawable(R.drawable.calendar_widget_page_bg2);
			mMonthDayBackground = res.getDrawable(R.drawable.calendar_widget_page_bg);
			mMoreEventBackground = res.getDrawable(R.drawable.widget_planner_more_event_bg);
			mOtherMonthNumberOpacity = 0.4f;
		} else {
			mTodayBackground = res.getDrawable(R.drawable.cal_month);
			mPressedBackground = res.getDrawable(R.drawable.cal_focus);
			mOtherMonthDayBackground = res.getDrawable(R.drawable.calendar_widget_page_bg2);
			mMonthDayBackground = res.getDrawable(R.drawable.calendar_widget_page_bg);
		}

		mMonthWeekNumColor = res.getColor(R.color.month_week_num_color);
		mMonthDayNumberColor = res.getColor(R.color.month_day_number);
		mMonthFocusedNumberColor = res.getColor(R.color.month_focused_color);
		mMonthFocusedEventboxColor = res.getColor(R.color.month_focus_event_color);
		mMonthSundayNumberColor = res.getColor(R.color.month_sunday_number);
		mMonthSaturdayNumberColor = res.getColor(R.color.month_saturday_number);
		mMonthLineColor = res.getColor(R.color.month_line);
		mMonthLineColorLight = res.getColor(R.color.month_line_light);
		mMonthDayEventCountColor = res.getColor(R.color.month_day_event_color);
		mMonthViewTextEventColor = res.getColor(R.color.month_view_text_event_color);
		// Must run after the three day-number colours above are read, because it may replace the
		// weekday, Saturday and Sunday colours with the region setting.
		updateColorSet();

		mFirstColumnCellWidth = res.getInteger(R.integer.month_first_column_width);
		mCellHeight = res.getInteger(R.integer.month_cell_height_6);
		mCellWidth = res.getInteger(R.integer.month_cell_width);

		mEventBoxMargin = res.getInteger(R.integer.month_eventbox_margin);
		mEventBoxPosition = res.getInteger(R.integer.month_eventbox_position);

		mEventCountTextMarginRight = res.getInteger(R.integer.month_eventcount_position_right);
		mEventCountTextMarginTop = res.getInteger(R.integer.month_eventcount_position_top);

		mEventTitleMarginLeft = res.getInteger(R.integer.month_event_title_margin_left);
		mEventTitleFirstRowPosition = res.getInteger(R.integer.month_event_title_firstrow_position);
		mIntervalBetweenCheckBoxs = res.getInteger(R.integer.interval_between_checkboxs);
		mTaskTitleMarginLeft = res.getInteger(R.integer.task_title_margin_left);
		mCheckboxPositionTop = res.getInteger(R.integer.checkbox_position_top);
		mCheckboxPositionBottom = res.getInteger(R.integer.checkbox_position_bottom);
		mDrawTextPosition = res.getInteger(R.integer.draw_text_position);
		mDayTextSize = res.getInteger(R.integer.month_day_text_size);
		mPrevNextDayTextSize = res.getInteger(R.integer.month_day_text_size);
		mWeekTextSize = res.getInteger(R.integer.month_week_text_size);
		mMonthDayCountTextSize = res.getInteger(R.integer.month_count_size);

		mLunarTextSize = res.getDimensionPixelSize(R.dimen.month_lunar_date_text_size);
		mLunarShiftX = res.getInteger(R.integer.month_lunar_date_shift_x);
		mLunarShiftY = res.getInteger(R.integer.month_lunar_date_shift_y);

		mDayTextPaddingLeft = res.getInteger(R.integer.day_text_padding_left);
		mDayTextPaddingTop = res.getInteger(R.integer.day_text_padding_top);
		mMonthRowLinePaddingLeft = res.getInteger(R.integer.month_row_line_padding_left);

		mEventTitleTextSize = res.getInteger(R.integer.event_title_text_size);
		mAlldayEventTitleWidth = res.getInteger(R.integer.all_day_event_title_width);
		mSingleEventTitleWidth = res.getInteger(R.integer.single_event_title_width);
		mIntervalBetweenEventTitles = res.getInteger(R.integer.interval_between_event_titles);

		mMonthFocusedAlldayBoxColor = res.getColor(R.color.month_focus_allday_box_color);

		int numberOfDaysInMonth = mCursor.getNumberOfDaysInMonth();
		mSECFeatures = SECCalendarFeatures.getInstance();
		mSolarLunarConverter = mSECFeatures.getSolarLunarConverter();

		mIsUsaWeekNumber = isUSAWeekNumber();

		// HolidayManager exists only for the JAPAN region with national holidays supported.
		// drawBox and drawText dereference it only under that same region check.
		if (CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("JAPAN")) {
			if (mSECFeatures.areNationalHolidaysSupported()) {
				mHolidayManager = new HolidayManager(theParentActivity);
			}
		}

		// The row of the last day plus one gives the row count. Any result other than 6, including
		// a four-row February, is treated as 5 and uses the taller 5-row cell height.
		MONTH_ROW_NUM = mCursor.getRowOf(numberOfDaysInMonth) + 1;
		if (MONTH_ROW_NUM != 6) {
			MONTH_ROW_NUM = 5;
			mCellHeight = res.getInteger(R.integer.month_cell_height_5);
		}
		
		// 1 line when landscape with 6 rows for xhdpi and tablet
		if ((mIsXhdpiConfig || mIsTabletConfig) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && MONTH_ROW_NUM == 6) {
			TITLE_EVENT_NUMBER = 1;
		}
		// 3 lines when portrait with 5 rows for xhdpi and tablet
		else if ((mIsXhdpiConfig || mIsTabletConfig) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && MONTH_ROW_NUM == 5) {
			TITLE_EVENT_NUMBER = 3;
		} else {
			TITLE_EVENT_NUMBER = 2;
		}

		// CHINA and HKTW regions override the choice: a 6-row month on screens whose smallest
		// width is 320dp or less gets one line, and the 5-row portrait case drops from 3 lines to
		// 2.
		if (CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("CHINA")
				|| CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("HKTW")) {
			if (mParentActivity.getResources().getConfiguration().smallestScreenWidthDp <= 320 && MONTH_ROW_NUM == 6) {
				TITLE_EVENT_NUMBER = 1;
			} else if ((mIsXhdpiConfig || mIsTabletConfig) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					&& MONTH_ROW_NUM == 5) {
				TITLE_EVENT_NUMBER = 2;
			}
		}

		mMonthHeight = MONTH_ROW_NUM * mCellHeight;

		// -1 marks "no memo" and "no sticker" in the per-cell arrays.
		Arrays.fill(mEventMemos, -1);
		Arrays.fill(mStickerType, -1l);
		mQSMemoEventArray = new ArrayList<QSMemoItem>();
		mQSMemoHandler = new MemoQueryHandler(resolver);
		mTaskHandler = new TaskQueryHandler(resolver);

		if (CALENDAR_STICKER_ENABLED) {
			ActivityManager am = ((ActivityManager) theParentActivity.getSystemService(Context.ACTIVITY_SERVICE));
			int mem = am.getMemoryClass();
			// getMemoryClass is in megabytes, so the cache gets an eighth of the app heap in
			// bytes: a memory class of 64 gives 8,388,608 bytes, measured with getByteCount per
			// bitmap.
			int maxSize = 1024 * 1024 * mem / 8;
			mStickerBitmapCache = new LruCache<Long, Bitmap>(maxSize) {
				protected int sizeOf(Long key, Bitmap value) {
					return value.getByteCount();
				}
			};
		}
		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				mLaunchDayView = false;
				mSelectionMode = MonthView.SELECTION_HIDDEN;
				int x = (int) e.getX();
				int y = (int) e.getY();
				int row = getPressedRow(y);
				int col = getPressedColumn(x);
				// Returning false for a cell the cursor rejects stops the detector from reporting
				// the rest of this gesture.
				if (!mCursor.isValid(row, col)) {
					return false;
				}
				if (col == 0 || !mCursor.isWithinCurrentMonth(row, col)) {
					mLaunchDayView = false;
				} else if (mCursor.isSelected(row, col) && col != 0) {
					mLaunchDayView = true;
					mSelectionMode = MonthView.SELECTION_SELECT;
				} else {
					if (col != 0) {
						if (!mCursor.isWithinCurrentMonth(row, col) && col != 0) {
							mPressedRow = mCursor.getSelectedRow();
							mPressedCol = mCursor.getSelectedColumn();
						}
						mCursor.setSelectedRowColumn(row, col);
						mSelectionMode = MonthView.SELECTION_SELECT;
						mRedrawScreen = true;
						invalidate();
					}
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mLaunchDayView) {
					Time t = mTempTime;
					Time now = new Time();
					t.set(mViewCalendar);
					t.monthDay = mCursor.getSelectedDayOfMonth();
					// The timezone is set after copying mViewCalendar so that normalize below
					// converts the day in the user's calendar timezone.
					t.timezone = Utils.getTimeZone(mContext, null);
					now.setToNow();
					t.hour = now.hour;
					t.minute = now.minute;

					long millis = t.normalize(true);
					// Cell index is the number of leading days (column of day 1 minus one) plus
					// the day minus one. For example, with the 1st in column 3, day 10 maps to 2 +
					// 9 = 11.
					int firstJulianDay = mCursor.getColumnOf(1);
					int dayLength = firstJulianDay - 1;
					int pressedPosition = (dayLength + (t.monthDay - 1));
					
					MonthView.this.playSoundEffect(SoundEffectConstants.CLICK);
					
					mLaunchDayView = false;
					boolean hasEvent = false;
					// Only the first five slots exist per cell, so any non-null slot means the day
					// has something to show.
					for(int k = 0; k < 5; k++){
						if( mEventArray[pressedPosition][k] != null ){
							hasEvent = true;
							break;
						}
					}

					if( hasEvent ){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClassName("com.android.calendar", "com.android.calendar.AllInOneActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.putExtra("beginTime", millis);
						intent.putExtra("VIEW", "DAY");
						mParentActivity.startActivity(intent);
					}else{
						Utils.launchEditEvent(mParentActivity, t);
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Converts a y position to a row by whole cells, clamped to 0..5. With a cell height of 100, y
	 * = 530 gives row 5 and y = 650 is clamped from 6 to 5.
	 */
	int getPressedRow(int y) {
		int row = y / mCellHeight;
		if (row < 0)
			row = 0;
		if (row > 5)
			row = 5;
		return row;
	}

	/**
	 * x up to the week-column width is column 0; beyond it, whole day cells are counted from 1 and
	 * clamped to 7. With a first column of 40 and cells of 60, x = 170 gives (130 / 60) + 1 = 3.
	 */
	int getPressedColumn(int x) {
		int col = x <= mFirstColumnCellWidth ? 0 : (((x - mFirstColumnCellWidth) / mCellWidth) + 1);
		if (col > 7)
			col = 7;
		return col;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		// Hover events are never consumed.
		return false;		
	}

	/**
	 * Forces the next reloadEvents to load again, even within the same millisecond.
	 */
	public void clearCachedEvents() {
		mLastReloadMillis = 0;
	}

	/**
	 * Clears the cell arrays, then starts the three loads for the grid range. The range starts at
	 * the top-left day cell and covers 35 or 42 cells, depending on the month's row count.
	 */
	void reloadEvents() {
		initEvents();
		Time firstDay = new Time();
		firstDay.set(mViewCalendar);
		firstDay.monthDay = 1;
		firstDay.hour = 0;
		firstDay.minute = 0;
		firstDay.second = 0;
		long millis = firstDay.normalize(true);
		// Shifts the Julian day of the 1st back by the number of leading days: with the 1st in
		// column 4, the range starts three days earlier.
		int firstJulianDay = Utils.getJulianDay(millis, firstDay.gmtoff);
		int firstColumnDay = mCursor.getColumnOf(1);
		firstJulianDay = firstJulianDay - firstColumnDay + 1;
		int numberOfDays = mCursor.getNumberOfDaysInMonth();
		MONTH_ROW_NUM = mCursor.getRowOf(numberOfDays) + 1;
		if (MONTH_ROW_NUM != 6) MONTH_ROW_NUM = 5;
		mNumDays = MONTH_ROW_NUM * 7;

		final long currentTime = System.currentTimeMillis();
		// Within one millisecond a second call does nothing; otherwise the time is recorded and
		// the loads start.
		if (currentTime != mLastReloadMillis) {

			mLastReloadMillis = currentTime;
			final ArrayList<Event> events = new ArrayList<Event>();
			// The loader fills a local list; only its completion callback swaps that list into
			// mEvents and merges it. The callback is skipped once the activity is gone or
			// finishing.
			mEventLoader.loadEventsInBackground(mNumDays, events, firstJulianDay, new Runnable() {
				public void run() {
					if (mParentActivity == null || mParentActivity.isFinishing()) {
						return;
					}
					mEvents = events;
					mergeIntoCells();
				}
			}, mCancelCallback);

			// A monthDay of 1 - (column - 1) normalizes into the previous month. With column 4 it
			// is -2, which becomes three days before the 1st, the date of the top-left cell.
			firstDay.monthDay = 1 - (firstColumnDay - 1);
			millis = firstDay.normalize(true);
			// Tasks and memos are asked for the cell count plus the leading-day count, e.g. 42 + 3
			// = 45 days from the top-left cell.
			reloadTasks(millis, mNumDays + (firstColumnDay - 1));
			reloadMemo(firstDay, mNumDays + (firstColumnDay - 1));

		}

	}

	/**
	 * Queries tasks due from startDate up to numDays days later, sorted by due date and then by
	 * importance descending. Token 0 is what clear() cancels.
	 */
	public void reloadTasks(long startDate, int numDays) {
		Uri uri = Utils.SYNCHED_TASKS_CONTENT_URI;
		String selection = Utils.getTaskSelection(startDate, startDate + MILLIS_PER_DAY * numDays);
		mTaskHandler.startQuery(0, null, uri, null, selection, null, " utc_due_date ASC, importance DESC");
	}	

	/**
	 * Memo rows are selected by Julian day, with both ends inclusive, from the start cell's Julian
	 * day to numDays after it.
	 */
	public void reloadMemo(Time startDay, int numDays) {
		long startMillis = startDay.toMillis(true);
		int startJulianDay = Utils.getJulianDay(startMillis, startDay.gmtoff);
		String selection = "date >= " + startJulianDay + " AND date <= " + (startJulianDay + numDays);
		Uri uri = Uri.parse("content://com.android.calendar/qsmemos");
		mQSMemoHandler.startQuery(0, null, uri, QSMEMOS_PROJECTION, selection, null, null);
	}

	private class TaskQueryHandler extends AsyncQueryHandler {
		public TaskQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor != null) {
				setTasks(cursor);
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Rebuilds mTasksArray from the cursor rows through TaskHandler and re-merges the cells. It
	 * does nothing after clear() has released the activity.
	 */
	private void setTasks(Cursor cursor) {
		if (mParentActivity == null)
			return;
		ArrayList<Task> selectedTasks = new ArrayList<Task>();
		TaskHandler.constructTask(mParentActivity, cursor, selectedTasks);
		mTasksArray.clear();
		for (int i = 0; i < selectedTasks.size(); i++) {
			mTasksArray.add(selectedTasks.get(i));
		}
		mergeIntoCells();
	}

	/**
	 * Rebuilds the cells from the events, tasks and memos and redraws them. Tasks and memos may
	 * answer after the events, so each answer merges.
	 */
	private void mergeIntoCells() {
		// calEventDay builds new arrays and, as a side effect, sets the memo ids, stickers, counts
		// and task flags. The drawing code reads the three public arrays on the next frame.
		eventArrays = calEventDay();
		mEventArray = (String[][]) eventArrays.get(0);
		mEventColorArray = (int[][]) eventArrays.get(1);
		mEventDayGapArray = (int[][]) eventArrays.get(2);
		mRedrawScreen = true;
		invalidate();
	}

	private class MemoQueryHandler extends AsyncQueryHandler {
		public MemoQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			if (cursor != null && cursor.getCount() > 0) {
				setQSMemos(cursor);
				if (cursor != null) {
					cursor.close();
				}
			} else {
				Arrays.fill(mEventMemos, -1);
				mQSMemoEventArray.clear();
				if (cursor != null) {
					cursor.close();
				}
			}
			mergeIntoCells();
		}
	}

	/**
	 * Millisecond values are shifted down by one day less one millisecond when negative, so
	 * integer division rounds down instead of toward zero. For example, -1 ms becomes -86,400,000,
	 * giving EPOCH_JULIAN_DAY - 1. gmtOff is in seconds and is scaled by 1000.
	 */
	public static int getJulianDay(long epochMillis, long gmtOff) {
		if (epochMillis < 0L)
			epochMillis += -86399999L;
		return Time.EPOCH_JULIAN_DAY + (int) ((epochMillis + gmtOff * 1000L) / MILLIS_PER_DAY);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Releases the bitmap, the loader and the pending token-0 queries, and drops references to the
	 * activity, canvas and paint. The handlers are null afterwards, so reloadTasks and reloadMemo
	 * can no longer be used on this view.
	 */
	public void clear() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mEventLoader != null) {
			mEventLoader.clear();
		}

		if (mQSMemoHandler != null) {
			mQSMemoHandler.cancelOperation(0);
			mQSMemoHandler = null;
		}

		if (mTaskHandler != null) {
			mTaskHandler.cancelOperation(0);
			mTaskHandler = null;
		}

		mEventLoader = null;
		mParentActivity = null;
		mCanvas = null;
		mPaint = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), mMonthHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRedrawScreen) {
			if (mCanvas == null) {
				drawingCalc(getWidth());
			}
			if (mCanvas != null) {
				Canvas c = mCanvas;
				
				// CLEAR mode wipes the bitmap to transparent whatever the colour argument. Bars
				// and backgrounds (doDraw) go down before titles and stickers (doDrawText) so that
				// the text lands on top.
				c.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
				
				doDraw(c);
				doDrawText(c);
				mRedrawScreen = false;
			}
		}
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, mBitmapRect, mBitmapRect, null);
		}
	}

	/**
	 * First drawing pass. It recomputes the row count, cell height and title-line count, sets up
	 * week numbering, then walks every row and all eight columns through drawBox and draws the
	 * grid lines.
	 */
	private void doDraw(Canvas c) {
		Rect r = mRect;

		int firstColumn = mCursor.getColumnOf(1);
		// Starts at the Julian day of the top-left day cell and goes up by one per day column.
		// drawBox and drawWeather use it as a Julian day; drawEvents converts it to a cell index.
		int yearLength = mFirstJulianDay - firstColumn + 1;
		boolean bDraw1stMonth = false;
		if (firstColumn == 1) {
			bDraw1stMonth = true;
		}

		int startDay = Utils.getFirstDayOfWeek(mContext);
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setFirstDayOfWeek(startDay);

		int numberOfDaysInMonth = mCursor.getNumberOfDaysInMonth();
		MONTH_ROW_NUM = mCursor.getRowOf(numberOfDaysInMonth) + 1;
		Resources res = getResources();

		if (MONTH_ROW_NUM != 6) {
			MONTH_ROW_NUM = 5;
			mCellHeight = res.getInteger(R.integer.month_cell_height_5);
		} else {
			mCellHeight = res.getInteger(R.integer.month_cell_height_6);
		}

		// 1 line when landscape with 6 rows for xhdpi and tablet
		if ((mIsXhdpiConfig || mIsTabletConfig) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && MONTH_ROW_NUM == 6) {
			TITLE_EVENT_NUMBER = 1;
		}

		// 3 lines when portrait with 5 rows for xhdpi and tablet
		else if ((mIsXhdpiConfig || mIsTabletConfig) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && MONTH_ROW_NUM == 5) {
			TITLE_EVENT_NUMBER = 3;
		} else {
			TITLE_EVENT_NUMBER = 2;
		}

		if (CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("CHINA")
				|| CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("HKTW")) {
			if (mParentActivity.getResources().getConfiguration().smallestScreenWidthDp <= 320 && MONTH_ROW_NUM == 6) {
				TITLE_EVENT_NUMBER = 1;
			} else if ((mIsXhdpiConfig || mIsTabletConfig) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					&& MONTH_ROW_NUM == 5) {
				TITLE_EVENT_NUMBER = 2;
			}
		}

		// Minimum days in the first week: 1 in USA mode, otherwise 3 for Sunday, 4 for Monday and
		// 2 for Saturday starts. Other start days keep the Calendar default.
		if (mIsUsaWeekNumber) {
			tmpCal.setMinimalDaysInFirstWeek(1);
		} else if (startDay == Calendar.SUNDAY) {
			tmpCal.setMinimalDaysInFirstWeek(3);
		} else if (startDay == Calendar.MONDAY) {
			tmpCal.setMinimalDaysInFirstWeek(4);
		} else if (startDay == Calendar.SATURDAY) {
			tmpCal.setMinimalDaysInFirstWeek(2);
		}

		int viewWidth = this.getWidth();

		int currentRowOffset = 1;
		int currentColumnOffset = 1;
		int currentWeekNumber = 0;

		int x = 0;
		for (int rowOffset = 0; rowOffset < MONTH_ROW_NUM; rowOffset++) {

			// The week number for each row is computed from its first day column.
			currentWeekNumber = getWeekOfYear(rowOffset, currentColumnOffset, bDraw1stMonth, tmpCal);
			for (int columnOffset = 0; columnOffset < 8; columnOffset++) {
				drawBox(yearLength, currentWeekNumber, rowOffset, columnOffset, c, mPaint, r);
				if (columnOffset != 0) {
					yearLength++;
					// draw vertical line
					if (rowOffset == 0 && columnOffset != 7) {
						// Vertical lines are drawn once, during row 0, at full grid height. x is
						// the right edge of day columns 1 to 6: with a first column of 40 and
						// cells of 60 they fall at 100, 160 … 400, and no line is drawn at the
						// outer edge.
						x = mCellWidth * columnOffset + mFirstColumnCellWidth;
						mPaint.setColor(mMonthLineColor);
						mPaint.setAntiAlias(false);
						c.drawLine(x, 0, x, mMonthHeight, mPaint);
					}
				}
			}

			currentRowOffset = rowOffset + 1;

			// Horizontal lines are drawn between rows only, never below the last row.
			if (currentRowOffset < MONTH_ROW_NUM) {
				// draw horizontal line
				mPaint.setAntiAlias(false);
				// CALENDAR_3DAYS_ENABLED is only set to false in this class, so the full-width
				// line in the else branch is the one drawn.
				if (CALENDAR_3DAYS_ENABLED) {
					mPaint.setColor(mMonthLineColorLight);
					c.drawLine(0, currentRowOffset * mCellHeight, mMonthRowLinePaddingLeft, currentRowOffset * mCellHeight, mPaint);

					mPaint.setColor(mMonthLineColor);
					c.drawLine(mMonthRowLinePaddingLeft, currentRowOffset * mCellHeight, viewWidth, currentRowOffset * mCellHeight, mPaint);
				} else {
					mPaint.setColor(mMonthLineColor);
					c.drawLine(0, currentRowOffset * mCellHeight, viewWidth, currentRowOffset * mCellHeight, mPaint);
				}

			}
		}
	}

	/**
	 * A new ARGB_8888 bitmap is made only when there is none, it was recycled or its size no
	 * longer matches, and both dimensions are positive. The source/destination rect always covers
	 * the full bitmap.
	 */
	private void drawingCalc(int viewWidth) {
		if ((mBitmap == null || mBitmap.isRecycled() || mBitmap.getHeight() != mMonthHeight || mBitmap.getWidth() != viewWidth)
				&& viewWidth > 0 && mMonthHeight > 0) {
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mBitmap = Bitmap.createBitmap(viewWidth, mMonthHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			if (mPaint == null) {
				mPaint = new Paint();
			}
		}
		mBitmapRect.top = 0;
		mBitmapRect.bottom = mMonthHeight;
		mBitmapRect.left = 0;
		mBitmapRect.right = viewWidth;

	}

	/**
	 * Draws one day cell's count, memo icon and coloured bars for the first TITLE_EVENT_NUMBER
	 * slots. Slots 3 and 4 are never drawn but still count toward "+N".
	 */
	private void drawEvents(int yearLength, Canvas c, Rect r, Paint paint, boolean isToday, int row, int column, boolean isSelected) {

		int firstColumn = mCursor.getColumnOf(1);
		int firstJulianDay = mFirstJulianDay;
		// The absolute Julian day is turned into a cell index by subtracting the top-left day's
		// Julian day.
		int startIndex = firstJulianDay - firstColumn + 1;
		yearLength = yearLength - startIndex;

		// drawing event count
		drawEventCount(yearLength, c, r, paint, isToday, row, column, isSelected);
		// The count and memo icon go down before the bars, so bars painted later can overlap them.
		drawEventMemo(yearLength, c, r, paint);
		
		int focusedEventboxColor = mMonthFocusedEventboxColor;
		int eventPoolIndexInCurDay;
		int eventColor;
		int eventY = 0;
		int eventX = 0;
		int eventRightMargin = 0;
		for (int i = 0; i < TITLE_EVENT_NUMBER; i++) {
			eventPoolIndexInCurDay = i;
			if (mEventArray[yearLength][eventPoolIndexInCurDay] != null && mEventArray[yearLength][eventPoolIndexInCurDay].length() > 0) {
				eventColor = mEventColorArray[yearLength][eventPoolIndexInCurDay];
				eventX = r.left;
				eventRightMargin = r.right;

				// Since r.height() equals mCellHeight here, the base is r.bottom. With two lines,
				// bar i starts at r.bottom - mEventBoxPosition + i * interval; for example bottom
				// 201, position 40 and interval 20 give 161 and 181. One line moves down by one
				// interval; three lines move up by one interval and two margins, and slot 2 gets
				// its margins back.
				if (TITLE_EVENT_NUMBER == 1) {
					eventY = r.bottom - mCellHeight + r.height() + mIntervalBetweenEventTitles;
					eventY = eventY - (mEventBoxPosition);
				} else if (TITLE_EVENT_NUMBER == 3) {
					eventY = r.bottom - mCellHeight + r.height() - mIntervalBetweenEventTitles;
					eventY = eventY - mEventBoxPosition + (mIntervalBetweenEventTitles * eventPoolIndexInCurDay) - (mEventBoxMargin * 2);

					if (eventPoolIndexInCurDay == 2)
						eventY += (mEventBoxMargin * 2);
				} else {
					eventY = r.bottom - mCellHeight + r.height() - mEventBoxPosition + (mIntervalBetweenEventTitles * eventPoolIndexInCurDay);
				}

				// Each bar is one interval tall. The second slot is pushed down by mEventBoxMargin
				// to leave a gap between bars.
				int eventHeight = eventY + (mIntervalBetweenEventTitles);
				if (eventPoolIndexInCurDay == 1) {
					eventY += (mEventBoxMargin);
					eventHeight += (mEventBoxMargin);
				}

				// Tablet and xhdpi draw outlined boxes: a border rect in the event colour with a
				// lighter fill inside. The selected cell replaces the fill with the focused
				// all-day colour.
				if ((mIsTabletConfig || mIsXhdpiConfig)) {
					if (mEventArray[yearLength][eventPoolIndexInCurDay] != null && mEventArray[yearLength][eventPoolIndexInCurDay].length() > 1) {
						// Strings longer than one character always start with a three-character
						// prefix from calEventDay, so substring(0, 3) is in range.
						if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|R|")) {
							// range
							Paint DisplayPaint = new Paint();
							Paint fillPaint = new Paint();

							Rect bR = new Rect(eventX + 1, eventY - 1, eventRightMargin + 1, eventHeight + 1);
							eventX += 2;
							Rect fR = new Rect(eventX, eventY, eventRightMargin, eventHeight);
							
							if ( mIsXhdpiConfig ) {
								DisplayPaint.setColor(eventColor);
								fillPaint.setColor(getDisplayColorFromColorForXhdpi(eventColor));
							} else {
								DisplayPaint.setColor(eventColor);
								fillPaint.setColor(getFillColor(eventColor));
							}

							if (isSelected) {
								fillPaint.setColor(mMonthFocusedAlldayBoxColor);
							}

							if (mIsXhdpiConfig) {
								DisplayPaint.setAlpha(mMaxAlpha);
								fillPaint.setAlpha(mMaxAlpha);
							} else {
								DisplayPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
								fillPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
							}

							c.drawRect(bR, DisplayPaint);
							c.drawRect(fR, fillPaint);

						} else if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|A|")) {
							// All day
							Paint DisplayPaint = new Paint();
							Paint fillPaint = new Paint();

							Rect bR = new Rect(eventX + 1, eventY - 1, eventRightMargin, eventHeight + 1);
							eventX += 2;
							eventRightMargin -= 1;
							Rect fR = new Rect(eventX, eventY, eventRightMargin, eventHeight);
							
							if ( mIsXhdpiConfig ) {
								DisplayPaint.setColor(eventColor);
								fillPaint.setColor(getDisplayColorFromColorForXhdpi(eventColor));
							} else {
								DisplayPaint.setColor(eventColor);
								fillPaint.setColor(getFillColor(eventColor));
							}

							if (isSelected) {
								fillPaint.setColor(mMonthFocusedAlldayBoxColor);
							}

							if (mIsXhdpiConfig) {
								DisplayPaint.setAlpha(mMaxAlpha);
								fillPaint.setAlpha(mMaxAlpha);
							} else {
								DisplayPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
								fillPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
							}

							c.drawRect(bR, DisplayPaint);
							c.drawRect(fR, fillPaint);

						} else if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|S|")
								|| mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|T|")) {
							// Single event
							Paint DisplayPaint = new Paint();
							// Single events and tasks get only a 6-pixel stripe at the left of the
							// cell, dimmed on xhdpi for days outside the month.
							Rect fR = new Rect(eventX + 2, eventY, eventX + 8, eventHeight);

							if (mIsXhdpiConfig) {
								DisplayPaint.setColor(eventColor);
								if (!mCursor.isWithinCurrentMonth(row, column)) {
									DisplayPaint.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
								} else {
									DisplayPaint.setAlpha(mMaxAlpha);
								}
							} else {
								DisplayPaint.setColor(eventColor);
								DisplayPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
							}
							c.drawRect(fR, DisplayPaint);
						}

					} else if (mEventArray[yearLength][eventPoolIndexInCurDay] != null && mEventArray[yearLength][eventPoolIndexInCurDay].length() == 1) {
						// A continuation marker "R" is drawn as the bar carried over from an
						// earlier cell, inset by one pixel only in the week's first day column.
						Paint DisplayPaint = new Paint();
						Paint fillPaint = new Paint();
						Rect bR;
						Rect fR;

						if (isWeekFirstColumn) {
							bR = new Rect(eventX + 1, eventY - 1, eventRightMargin, eventHeight + 1);
							eventX += 1;
							eventRightMargin -= 1;
							fR = new Rect(eventX, eventY, eventRightMargin, eventHeight);
						} else {
							bR = new Rect(eventX, eventY - 1, eventRightMargin + 1, eventHeight + 1);
							fR = new Rect(eventX, eventY, eventRightMargin, eventHeight);
						}
						
						if ( mIsXhdpiConfig ) {
							DisplayPaint.setColor(eventColor);
							fillPaint.setColor(getDisplayColorFromColorForXhdpi(eventColor));
						} else {
							DisplayPaint.setColor(eventColor);
							fillPaint.setColor(getFillColor(eventColor));
						}

						if (isSelected) {
							fillPaint.setColor(mMonthFocusedAlldayBoxColor);
						}

						if (mIsXhdpiConfig) {
							DisplayPaint.setAlpha(mMaxAlpha);
							fillPaint.setAlpha(mMaxAlpha);
						} else {
							DisplayPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
							fillPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
						}

						c.drawRect(bR, DisplayPaint);
						c.drawRect(fR, fillPaint);

					}

				} else {

					// On other configurations range and all-day events get a plain filled box,
					// single events and tasks get no box, and the selected cell uses the focused
					// colour instead of the tint.
					if (mEventArray[yearLength][eventPoolIndexInCurDay] != null && mEventArray[yearLength][eventPoolIndexInCurDay].length() > 1) {
						if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|R|")) {
							// range
							Paint fillPaint = new Paint();
							Rect fR = new Rect(eventX + 2, eventY, eventRightMargin, eventHeight);
							if (isSelected) {
								fillPaint.setColor(focusedEventboxColor);
							} else {
								fillPaint.setColor(getFillColor(eventColor));
							}
							fillPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
							c.drawRect(fR, fillPaint);
	
						} else if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|A|")) {
							// All day
							Paint fillPaint = new Paint();
							Rect fR = new Rect(eventX + 2, eventY, eventRightMargin - 1, eventHeight);
							if (isSelected) {
								fillPaint.setColor(focusedEventboxColor);
							} else {
								fillPaint.setColor(getFillColor(eventColor));
							}
							fillPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
								
							c.drawRect(fR, fillPaint);
	
						}
					} else if (mEventArray[yearLength][eventPoolIndexInCurDay] != null && mEventArray[yearLength][eventPoolIndexInCurDay].length() == 1) {
						Paint fillPaint = new Paint();
						
						if (isSelected) {
							fillPaint.setColor(focusedEventboxColor);
						} else {
							fillPaint.setColor(getFillColor(eventColor));
						}
						
						fillPaint.setAlpha((int) (mMaxAlpha * mAllDayBgColorOpacity));
						
						Rect fR;
						if (isWeekFirstColumn) {
							fR = new Rect(eventX + 1, eventY, eventRightMargin - 1, eventHeight);
						} else {
							fR = new Rect(eventX, eventY, eventRightMargin, eventHeight);
						}
						c.drawRect(fR, fillPaint);
					}

				}
			}
		}
	}

	/**
	 * Maps the Julian day to a cell index and draws that cell's sticker, if any, against the
	 * bottom-right corner of the rect.
	 */
	private void drawStickers(Canvas canvas, int yearLength, Rect r, boolean isWithinCurrentMonth) {
		if (CALENDAR_STICKER_ENABLED && mEvents != null) {
			int firstColumn = mCursor.getColumnOf(1);
			int firstJulianDay = mFirstJulianDay;
			int startIndex = firstJulianDay - firstColumn + 1;
			yearLength = yearLength - startIndex;
			if (mStickerType[yearLength] != -1) {
				drawSticker(canvas, mStickerType[yearLength], r.right, r.bottom, isWithinCurrentMonth);
			}
		}
	}

	/**
	 * Uses the cached bitmap when present, otherwise decodes the sticker file and caches it if
	 * decoding worked. It is drawn into a 70 x 70 square ending at (x, y) and dimmed outside the
	 * current month.
	 */
	private void drawSticker(Canvas canvas, long stickerType, int x, int y, boolean isWithinCurrentMonth) {
		Bitmap srcBitmap = mStickerBitmapCache.get(stickerType);
		if (srcBitmap == null) {
			String path = StickerUtils.getStickerImagePath(mContext, stickerType);
			srcBitmap = StickerUtils.decodeBitmap(path, 0, 0);
			if (srcBitmap != null)
				mStickerBitmapCache.put(stickerType, srcBitmap);
		}
		Paint p = new Paint();
		if (!isWithinCurrentMonth) {
			p.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
		}
		Rect sR = new Rect();
		sR.left = x - 70;
		sR.right = x;

		sR.top = y - 70;
		sR.bottom = y;

		if (srcBitmap != null) {
			canvas.drawBitmap(srcBitmap, null, sR, p);
		}
	}

	/**
	 * Lightens an event colour for box fills: saturation x 0.15, value x 2.3. For example,
	 * saturation 1.0 and value 0.4 become 0.15 and 0.92.
	 */
	public static int getFillColor(int eventColor) {
		float bgColor[] = new float[3];
		Color.colorToHSV(eventColor, bgColor);
		bgColor[1] = (float) (bgColor[1] * 0.15);
		bgColor[2] = (float) (bgColor[2] * 2.3);
		return Color.HSVToColor(bgColor);
	}

	/**
	 * Sets the shared Calendar to the day at that row and column and reads its week of year. Days
	 * outside the month are put in the previous month for rows 0 and 1 and in the next month
	 * otherwise, wrapping the year; January's leading days fall in December of the year before.
	 */
	private int getWeekOfYear(int rowOffset, int currentColumnOffset, boolean isWithinCurrentMonth, Calendar tmpCal) {
		tmpCal.set(Calendar.DATE, mCursor.getDayAt(rowOffset, currentColumnOffset));
		boolean isIn = mCursor.isWithinCurrentMonth(rowOffset, currentColumnOffset);
		if (isIn) {
			tmpCal.set(Calendar.MONTH, mCursor.getMonth());
			tmpCal.set(Calendar.YEAR, mCursor.getYear());
		} else {
			int curMonth = mCursor.getMonth();
			int curYear = mCursor.getYear();
			if (rowOffset < 2) {
				if (curMonth == 0) {
					curYear--;
					curMonth = 11;
				} else {
					curMonth--;
				}
			} else {
				if (curMonth == 11) {
					curYear++;
					curMonth = 0;
				} else {
					curMonth++;
				}
			}
			tmpCal.set(Calendar.MONTH, curMonth);
			tmpCal.set(Calendar.YEAR, curYear);
		}
		int weekOfYear = tmpCal.get(Calendar.WEEK_OF_YEAR);
		return weekOfYear;

	}

	/**
	 * Paints one cell of the first pass. It computes the cell rect from row and column, chooses
	 * the selected or normal background and the today marker per device configuration, draws the
	 * event bars, the week number, the coloured day number and, in lunar regions, the lunar date.
	 */
	private void drawBox(int yearLength, int currentWeekNumber, int rowOffset, int currentColumnOffset, Canvas c, Paint paint, Rect r) {
		if (currentColumnOffset == 1) {
			isWeekFirstColumn = true;
		} else {
			isWeekFirstColumn = false;
		}
		boolean isSelected = false;

		if (mSelectionMode != SELECTION_SELECT) {
			isSelected = false;
		} else {
			isSelected = mCursor.isSelected(rowOffset, currentColumnOffset);
		}

		boolean isWithinCurrentMonth = mCursor.isWithinCurrentMonth(rowOffset, currentColumnOffset);
		boolean isToday = false;
		// Today is matched by day number against the cursor's month. A leading or trailing cell
		// with the same number also matches, so the today backgrounds below also require
		// isWithinCurrentMonth.
		int day = mCursor.getDayAt(rowOffset, currentColumnOffset);

		Time now = new Time();
		now.set(System.currentTimeMillis());

		if (day == now.monthDay && mCursor.getYear() == now.year && mCursor.getMonth() == now.month) {
			if (currentColumnOffset != 0)
				isToday = true;
		}

		int column = currentColumnOffset;
		int row = rowOffset;

		// Rows start one pixel below each grid line; day columns start after the week column.
		int top = row * mCellHeight + 1;

		int currentX = 0;
		int currentY = top;
		if (currentColumnOffset == 0) {
			currentX = 0;
		} else {
			currentX = mFirstColumnCellWidth + (currentColumnOffset - 1) * mCellWidth;
		}

		r.left = currentX;
		r.top = currentY;

		if (currentColumnOffset == 0) {
			r.right = currentX + mFirstColumnCellWidth;
		} else {
			r.right = currentX + mCellWidth;
		}
		r.bottom = mCellHeight + currentY;

		// The pressed cell also counts as selected in select mode.
		if (mSelectionMode == SELECTION_SELECT && mPressedRow == row && mPressedCol == column) {

			if (!isSelected)
				isSelected = true;

		}
		if (isSelected) {

			// Only current-month cells get a selected background; a selected cell outside the
			// month gets no background and no bars in this branch.
			if (isWithinCurrentMonth) {

				Drawable bg;

				if (isToday) {
					bg = mTodayBackground;
				} else {
					bg = mMonthDayBackground;
				}

				// Tablet order: pressed background, then the today drawable at its natural size,
				// offset up and left, then the bars on top.
				if (mIsTabletConfig) {

					bg = mPressedBackground;

					int bR = 0;
					int bT = 0;

					if (column == 1)
						bR = r.left - 2;
					else
						bR = r.left + 1;

					if (row == 0)
						bT = r.top - 1;
					else
						bT = r.top;

					bg.setBounds(bR, bT, r.right, r.bottom);
					bg.draw(c);

					if (mIsTabletConfig && isToday) {

						Drawable todaybg = null;

						todaybg = mTodayBackground;

						int tR = 0;
						int tT = 0;

						if (column == 1)
							tR = r.left - 5;
						else
							tR = r.left - 7;

						if (row == 0)
							tT = r.top - 2;
						else
							tT = r.top - 5;

						todaybg.setBounds(tR, tT, tR + todaybg.getIntrinsicWidth(), tT + todaybg.getIntrinsicHeight());
						todaybg.draw(c);

					}

					if (currentColumnOffset != 0) {
						drawEvents(yearLength, c, r, paint, isToday, rowOffset, currentColumnOffset, isSelected);
					}

				} else if ((mIsXhdpiConfig)) {

					// xhdpi order: pressed background, then the bars, then the today badge at the
					// cell's top-left corner so it stays visible over the bars.
					bg = mPressedBackground;

					int top1 = r.top;
					int left = r.left;
					int right = r.right;
					int bottom = r.bottom;

					int bR = 0;
					int bT = 0;

					if (column == 1)
						bR = left - 2;
					else
						bR = left + 1;

					if (row == 0)
						bT = top1 - 1;
					else
						bT = top1;

					bg.setBounds(bR, bT, right, bottom);
					bg.draw(c);

					if (currentColumnOffset != 0) {
						drawEvents(yearLength, c, new Rect(left, top1, right, bottom), paint, isToday, rowOffset, currentColumnOffset, isSelected);
					}

					if (isToday) {
						bg = mTodayBackground;
						bg.setBounds(left, top1, left + bg.getIntrinsicWidth(), top1 + bg.getIntrinsicHeight());
						bg.draw(c);
					}

				} else {

					// Default order: today background, then the pressed background over it, then
					// the bars.
					if (isToday) {
						bg.setBounds(r.left + 1, r.top, r.right, r.bottom);
						bg.draw(c);
					}

					bg = mPressedBackground;

					bg.setBounds(r.left, r.top - 1, r.right, r.bottom);

					bg.draw(c);

					if (currentColumnOffset != 0) {
						drawEvents(yearLength, c, r, paint, isToday, rowOffset, currentColumnOffset, isSelected);
					}

				}

			}

		} else {

			if (!isWithinCurrentMonth && currentColumnOffset != 0 && CALENDAR_3DAYS_ENABLED) {
				Drawable bg = mOtherMonthDayBackground;
				bg.setBounds(r.left + 1, r.top, r.right, r.bottom);
				bg.draw(c);
			}

			Drawable bg = null;
			// Unselected xhdpi cells draw the bars before the today badge; the other
			// configurations draw the today background first and the bars over it.
			if (mIsXhdpiConfig) {
				if (currentColumnOffset != 0) {
					drawEvents(yearLength, c, r, paint, isToday, rowOffset, currentColumnOffset, isSelected);
				}
				if (isWithinCurrentMonth && isToday) {
					bg = mTodayBackground;

					if (mIsTabletConfig) {
						int tR = 0;
						int tT = 0;

						if (column == 1)
							tR = r.left - 5;
						else
							tR = r.left - 7;

						if (row == 0)
							tT = r.top - 2;
						else
							tT = r.top - 5;

						bg.setBounds(tR, tT, tR + bg.getIntrinsicWidth(), tT + bg.getIntrinsicHeight());

					} else {
						int eventY = r.top + 0;
						int eventX = r.left + 1;
						bg.setBounds(eventX, eventY, eventX + bg.getIntrinsicWidth(), eventY + bg.getIntrinsicHeight());
					}
					bg.draw(c);
				}

			} else  {
				if (isWithinCurrentMonth && isToday) {
					bg = mTodayBackground;

					if (mIsTabletConfig) {
						int tR = 0;
						int tT = 0;

						if (column == 1)
							tR = r.left - 5;
						else
							tR = r.left - 7;

						if (row == 0)
							tT = r.top - 2;
						else
							tT = r.top - 5;

						bg.setBounds(tR, tT, tR + bg.getIntrinsicWidth(), tT + bg.getIntrinsicHeight());

					} else {
						int eventY = r.top;
						int eventX = r.left + 1;
						int eventRightMargin = r.right;
						int eventHeight = r.bottom;
						bg.setBounds(eventX, eventY, eventRightMargin, eventHeight);
					}
					bg.draw(c);
				}
				
				if (currentColumnOffset != 0) {
					drawEvents(yearLength, c, r, paint, isToday, rowOffset, currentColumnOffset, isSelected);
				}
			} 

		}
		// end draw background

		if (currentColumnOffset == 0) {
			// Week numbers are only drawn when CALENDAR_3DAYS_ENABLED is set, which this class
			// never does.
			paint.setColor(mMonthWeekNumColor);
			paint.setAntiAlias(true);
			paint.setTypeface(null);
			paint.setTextSize(mWeekTextSize);
			paint.setTextAlign(Paint.Align.CENTER);
			int xCenter = r.left + r.width() / 2;
			int yCenter = r.top + mWeekTextSize + 4;
			if (CALENDAR_3DAYS_ENABLED) {
				c.drawText(String.valueOf(currentWeekNumber), xCenter, yCenter, paint);
			}
		}
		// Prefix for leap lunar months, loaded only when the lunar calendar is supported.
		String leap = "";

		if (mSECFeatures.isLunarCalendarSupported()) {
			leap = mContext.getString(R.string.date_leap_mark_month_calendar) + " ";
		}

		if (currentColumnOffset != 0) {

			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTypeface(null);
			if (isWithinCurrentMonth) {

				paint.setTextSize(mDayTextSize);
			} else {
				paint.setTextSize(mPrevNextDayTextSize);
			}

			if (!mCursor.isValid(row, column)) {

				paint.setColor(mMonthWeekNumColor);
			} else if (!isSelected || mIsTabletConfig) {
				// Converts the column to a weekday where 1 gets the Sunday colour and 7 the
				// Saturday colour. With mStartDay 2, column 7 gives (2 + 7 - 2) % 7 + 1 = 1 and
				// column 6 gives 7.
				int dayOffset = (mStartDay + column - 1 - 1) % 7 + 1;

				if (dayOffset == 1) {
					paint.setColor(mMonthSundayNumberColor);
				} else if (dayOffset == 7) {
					paint.setColor(mMonthSaturdayNumberColor);
				} else {
					paint.setColor(mMonthDayNumberColor);
				}

				// Lunar holidays take the Sunday colour, using the cell's own month from
				// getCurrentTime.
				if (mSECFeatures.areNationalHolidaysSupported() && mSECFeatures.isLunarCalendarSupported()) {
					Time currentTime = getCurrentTime(row, mCursor.getYear(), mCursor.getMonth(), day, isWithinCurrentMonth);
					if (mSolarLunarConverter.isHoliday(currentTime))
						paint.setColor(mMonthSundayNumberColor);
				}

				// For JAPAN, a current-month day that HolidayManager reports as a holiday or
				// alternate holiday takes the Sunday colour; other days get the weekday colours
				// again.
				if (CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("JAPAN")
						&& mSECFeatures.areNationalHolidaysSupported()) {
					int year = mCursor.getYear();
					int month = mCursor.getMonth();
					int dayOfMonth = day;

					int weekDay = Utils.calWeekValue(year, month, dayOfMonth);

					Time time = new Time();
					time.set(dayOfMonth, month, year);
					time.weekDay = weekDay;

					boolean isHoliday = this.mHolidayManager.checkJapaneseHoliday(time) || this.mHolidayManager.checkAlternateJapaneseHoliday(time);

					if (isHoliday && isWithinCurrentMonth) {
						paint.setColor(mMonthSundayNumberColor);
					} else {

						if (dayOffset == 1) {
							paint.setColor(mMonthSundayNumberColor);
						} else if (dayOffset == 7) {
							paint.setColor(mMonthSaturdayNumberColor);
						} else {
							paint.setColor(mMonthDayNumberColor);
						}
						
						if (!isWithinCurrentMonth) {
							paint.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
						}
					}
				}

				// Other-month day numbers are dimmed to alpha 51 (102 on xhdpi).
				if (!isWithinCurrentMonth) {
					paint.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
				}

			} else {
				// The selected cell's number uses the focused colour, except on tablets, which
				// keep weekday colours.
				paint.setColor(mMonthFocusedNumberColor);
			}

			// Weather goes down before the day number so that the number is drawn over the weather
			// image.
			if (Feature.isWeatherEnabled(mContext)) {
				drawWeather(yearLength, rowOffset, currentColumnOffset, c, mPaint, r);
			}
			paint.setTextAlign(Paint.Align.CENTER);
			int xCenter = r.left + mDayTextPaddingLeft;
			int yCenter = r.top + mDayTextPaddingTop;
			c.drawText(String.valueOf(mCursor.getDayAt(row, column)), xCenter, yCenter, paint);

			if (mSECFeatures.isLunarCalendarSupported() && (CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("CHINA")
					|| CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("HKTW"))) {
				// The lunar date is drawn only on the selected cell and in the first day column of
				// each row. The text alignment is set back to CENTER afterwards because the paint
				// is shared by all cells.
				if (isSelected || isWeekFirstColumn) {
					int year = mCursor.getYear();
					int month = mCursor.getMonth();

					String date = "";
					// days outside the current month belong to the previous or the next month
					if (!isWithinCurrentMonth) {
						if (row < 2) {
							if (month == 0) {
								month = 11;
								year--;
							} else {
								month--;
							}
						} else {
							if (month == 11) {
								month = 0;
								year++;
							} else {
								month++;
							}
						}
					}

					int dayofMonth = mCursor.getDayAt(row, column);

					mSolarLunarConverter.convertSolarToLunar(year, month, dayofMonth);
					date = "(" + (mSolarLunarConverter.isLeapMonth() ? leap : "") + mSolarLunarConverter.getStringValue() + ")";

					paint.setTextSize(mLunarTextSize);

					paint.setColor(mMonthDayNumberColor);

					paint.setTextAlign(Paint.Align.LEFT);

					c.drawText(date, r.left + mLunarShiftX, r.top + mLunarShiftY, paint);
					paint.setTextAlign(Paint.Align.CENTER);
				}
			}
		}
	}

	/**
	 * Draws a weather image for days from today through six days later; yearLength here is a
	 * Julian day. The image is looked up by the yyyyMMdd prefix of Time.toString() and
	 * centre-cropped to the cell size: a 200 x 200 image in a 60 x 100 cell uses the source rect
	 * (70, 50, 130, 150).
	 */
	private void drawWeather(int yearLength, int row, int currentColumnOffset, Canvas c, Paint p, Rect r) {
		Time today = new Time();
		int block = 7;

		today.setToNow();
		long todayMillis = today.toMillis(true);
		int todayJulianDay = Time.getJulianDay(todayMillis, today.gmtoff);

		if (yearLength >= todayJulianDay && (yearLength - todayJulianDay) < block) {
			int eventY = 0;
			int eventX = 0;

			if (currentColumnOffset == 0)
				eventX = 0;
			else
				eventX = mFirstColumnCellWidth + (currentColumnOffset - 1) * mCellWidth;

			eventY = row * mCellHeight + 1;

			Bitmap bitmap;
			Rect srcR;
			Rect dstR;
			Time time = new Time();
			time.setJulianDay(yearLength);
			String timeStr = time.toString().substring(0, 8);
			MonthTheme localMonthTheme = (MonthTheme) mParentActivity.getWidgetTheme();
			WeatherManager weatherUpdater = localMonthTheme.mWeather;
			bitmap = weatherUpdater.getWeatherImage(timeStr);
			if (bitmap != null) {
				int Bwidth = bitmap.getWidth();
				int Bheight = bitmap.getHeight();
				int Dwidth = r.right - r.left;
				int Dheight = r.bottom - r.top;

				srcR = new Rect(Bwidth / 2 - Dwidth / 2, Bheight / 2 - Dheight / 2, Bwidth / 2 - Dwidth / 2 + Dwidth, Bheight / 2 - Dheight / 2 + Dheight);
				dstR = new Rect(eventX, eventY, eventX + Dwidth, eventY + Dheight);
				c.drawBitmap(bitmap, srcR, dstR, p);
			}

		}
	}

	/**
	 * Builds the real date of a cell. Other-month cells in rows 0 and 1 belong to the previous
	 * month and those below row 2 to the next, with month and year wrapping at January and
	 * December.
	 */
	private Time getCurrentTime(int row, int selectedYear, int selectedMonth, int selectedDay, boolean isWithinSelectedMonth) {
		Time result = new Time();
		int monthOffset = 0;
		int month = selectedMonth;
		int year = selectedYear;

		// days outside the selected month belong to the previous or the next month
		if (!isWithinSelectedMonth) {
			if (row < 2)
				monthOffset = -1;
			if (row > 2)
				monthOffset = 1;
		}
		month += monthOffset;
		if (month < 0) {
			month = 11;
			year--;
		}
		if (month > 11) {
			month = 0;
			year++;
		}
		result.set(selectedDay, month, year);
		result.normalize(false);
		return result;
	}

	/**
	 * Returns midnight of the selected day. The cursor's month offset is applied so that a
	 * selection outside the displayed month lands in the right month. The returned object is the
	 * shared mTempTime.
	 */
	public Time getSelectedDate() {

		Time selectedTime = mTempTime;
		selectedTime.set(mViewCalendar);
		selectedTime.month = selectedTime.month + mCursor.getSelectedMonthOffset();
		selectedTime.monthDay = mCursor.getSelectedDayOfMonth();

		selectedTime.hour = 0;
		selectedTime.minute = 0;
		selectedTime.second = 0;

		selectedTime.normalize(true);
		return selectedTime;
	}

	public long getSelectedMillis() {

		return getSelectedDate().normalize(true);
	}

	/**
	 * Shows the month of the given time with its day selected. It recomputes the first Julian day
	 * and creates a new cursor with its listener. Only the grid is redrawn; the cell arrays keep
	 * the previous month's data until reloadEvents runs.
	 */
	void setSelectedTime(Time time) {

		mViewCalendar.set(time);
		mViewCalendar.monthDay = 1;

		long millis = mViewCalendar.normalize(true);
		mFirstJulianDay = getJulianDay(millis, mViewCalendar.gmtoff);
		mViewCalendar.set(time);

		mCursor = new TwDayOfMonthCursor(time.year, time.month, time.monthDay, mStartDay);

		mCursor.setSelectedDayOfMonth(time.monthDay);
		mCursor.setOnCursorMoveListener(new TwDayOfMonthCursor.OnCursorMoveListener() {
			@Override
			public void onCusorMoved() {
				mParentActivity.reloadCurrentDayEvents();
			}
		});
		mRedrawScreen = true;
		invalidate();
	}

	/**
	 * Stored only; it affects cursors created afterwards by setSelectedTime and getPrevNextTime.
	 */
	void setStartDay(int day) {
		mStartDay = day;
	}

	void setEventLoader(EventLoader loader) {
		mEventLoader = loader;
	}

	private static final int SELECTION_SELECT = 1;

	private static final int SELECTION_HIDDEN = 0;

	public int getSelectionMode() {
		return mSelectionMode;
	}

	public void setSelectionMode(int selectionMode) {
		mSelectionMode = selectionMode;
	}

	/**
	 * Moves the month by direction and keeps the selected day, clamped to the target month's
	 * length: the 31st moving one month forward into a 28-day February becomes the 28th.
	 */
	public Time getPrevNextTime(int direction) {
		Time retTime = new Time(mViewCalendar.timezone);
		retTime.set(mViewCalendar);
		retTime.month += direction;
		retTime.hour = 0;
		retTime.minute = 0;
		retTime.second = 0;

		TwDayOfMonthCursor retCursor = new TwDayOfMonthCursor(retTime.year, retTime.month, 1, mStartDay);
		retTime.monthDay = Math.min(mCursor.getSelectedDayOfMonth(), retCursor.getNumberOfDaysInMonth());
		retTime.normalize(true);
		return retTime;
	}

	/**
	 * Packs events and tasks into per-cell slots. Multi-day events go first so their bars take the
	 * lowest free slot on the start day; then single and all-day events; then tasks. Each cell
	 * keeps at most five slots, and the first free slot is used. It also refills the sticker
	 * types, counts, memo ids and task flags.
	 */
	protected ArrayList<Object> calEventDay() {

		ArrayList<Event> events = mEvents;
		ArrayList<Task> tasks = mTasksArray;
		int numdays = mNumDays;
		int eventCount = events.size();
		int taskCount = tasks.size();

		int j = 0;

		String singleTitleString = "|S|";
		String allDayTitleString = "|A|";
		String rangeTitleString = "|R|";
		String taskTitleString = "|T|";
		String markString = "R";

		String[][] titleStringColor = new String[43][5];
		int[][] eventColor = new int[43][5];
		int[][] dayGap = new int[43][5];

		Event event;
		Task task;
		// Made zero-based to match Time.weekDay, so the range loop can spot the first day of each
		// displayed week.
		int firstDayOfWeek = Utils.getFirstDayOfWeek(mContext) - 1;
		mDayEventCount = new int[43];

		ArrayList<QSMemoItem> memoList = mQSMemoEventArray;
		// Memo dates are Julian days, so subtracting the top-left day gives the cell: with the 1st
		// in column 3, a memo on the 1st goes to cell 2. Dates past cell 42 are dropped.
		int firstColumn = mCursor.getColumnOf(1);
		int firstJulianDay = mFirstJulianDay;
		int startIndex = firstJulianDay - firstColumn + 1;
		for (int i = 0; i < memoList.size(); i++) {
			int index = memoList.get(i).date - startIndex;
			if (index < 43)
				mEventMemos[index] = memoList.get(i).memoId;

		}

		Arrays.fill(mStickerType, -1l);

		for (int i = 0; i < eventCount; i++) {

			event = events.get(i);

			int color = event.color;
			int startDay = event.startDay;
			int endDay = event.endDay;
			int span = endDay - startDay;
			Time time = new Time(Utils.getTimeZone(mContext, null));

			if( EventHandler.isFacebook(event) ){
				time.timezone = event.timezone;
			}

			time.set(event.startMillis);

			int day = time.weekDay;
			int jDay = startDay - startIndex;

			// The first sticker event starting on a cell claims it; multi-day sticker events also
			// fill later empty cells within the grid.
			if (-1 < jDay && CALENDAR_STICKER_ENABLED && EventHandler.hasSticker(event)) {
				if (mStickerType[jDay] == -1) {
					mStickerType[jDay] = event.stickerType;
				}
			}
			if (span > 0 && EventHandler.hasSticker(event)) {

				for (int k = 1; k <= span; k++) {

					if (-1 < (jDay + k) && (jDay + k) < numdays) {

						if (mStickerType[jDay + k] < 0) {
							mStickerType[jDay + k] = event.stickerType;
						}

					}

				}

			}

			// range events display
			if (span > 0) {

				// Range events: the start cell gets the full "|R|" title, later cells get the
				// marker "R", and each cell records how many days remain.
				String title = drawTextSanitizer(event.title.toString());

				int startPos = startDay - startIndex;

				// event starts before the first displayed day
				if (startPos < 0) {
					Time timetemp = new Time();

					Utils.setJulianDay(timetemp, startIndex);
					day = timetemp.weekDay;

					// An event that starts before the grid is clipped to cell 0. For example, a
					// start 2 days early with span 5 becomes span 3 from cell 0, and the weekday
					// is taken from the top-left day.
					span = span + startPos;
					startPos = 0;
				}

				// Every covered cell within the grid is counted, even if the event later finds no
				// free slot.
				mDayEventCount[startPos]++;

				for (j = 0; j < span; j++) {
					if (startPos + j + 1 < numdays) {
						mDayEventCount[startPos + j + 1]++;
					}
				}

				int jTitlePool;

				if (titleStringColor[startPos][0] == null || titleStringColor[startPos][0].length() == 0) {
					jTitlePool = 0;
				} else if (titleStringColor[startPos][1] == null || titleStringColor[startPos][1].length() == 0) {
					jTitlePool = 1;
				} else if (titleStringColor[startPos][2] == null || titleStringColor[startPos][2].length() == 0) {
					jTitlePool = 2;
				} else if (titleStringColor[startPos][3] == null || titleStringColor[startPos][3].length() == 0) {
					jTitlePool = 3;
				} else if (titleStringColor[startPos][4] == null || titleStringColor[startPos][4].length() == 0) {
					jTitlePool = 4;
				} else {
					// With all five slots taken on the start day the event gets no bar, though it
					// has already been counted.
					continue;
				}
				titleStringColor[startPos][jTitlePool] = rangeTitleString + title;
				eventColor[startPos][jTitlePool] = color;
				dayGap[startPos][jTitlePool] = span;

				// blank event title
				for (j = 1; j <= span; j++) {
					if (startPos + j < numdays) { // for last day
												// range
												// event
												// display

						if ((day + j) % 7 == firstDayOfWeek) {

							// The full title is repeated on the first day of each week so that it
							// reappears at the start of each row. An event starting on weekday 4
							// with span 4 and week start 0 repeats it at j = 3, since (4 + 3) % 7
							// = 0.
							titleStringColor[startPos + j][jTitlePool] = rangeTitleString + title;
							eventColor[startPos + j][jTitlePool] = color;
						} else {
							titleStringColor[startPos + j][jTitlePool] = markString;
							eventColor[startPos + j][jTitlePool] = color;
						}
						// Remaining days after this cell: span minus its offset from the start.
						dayGap[startPos + j][jTitlePool] = span - j;
					}
				}

			} // rangeEvent end
		}

		// Single/Allday events display
		for (int i = 0; i < eventCount; i++) {

			event = events.get(i);

			int color = event.color;
			int startDay = event.startDay;
			int endDay = event.endDay;
			String title = drawTextSanitizer(event.title.toString());
			int jDay = startDay - startIndex;
			int span = endDay - startDay;
			long diff = event.endMillis - event.startMillis;

			// Only events that start and end on the same Julian day and fall inside the grid are
			// placed in this loop.
			if (span == 0 && jDay >= 0 && jDay < numdays) {

				int jTitlePool = 0;
				mDayEventCount[jDay]++;

				if (titleStringColor[jDay][0] == null || titleStringColor[jDay][0].length() == 0) {
					jTitlePool = 0;
				} else if (titleStringColor[jDay][1] == null || titleStringColor[jDay][1].length() == 0) {
					jTitlePool = 1;
				} else if (titleStringColor[jDay][2] == null || titleStringColor[jDay][2].length() == 0) {
					jTitlePool = 2;
				} else if (titleStringColor[jDay][3] == null || titleStringColor[jDay][3].length() == 0) {
					jTitlePool = 3;
				} else if (titleStringColor[jDay][4] == null || titleStringColor[jDay][4].length() == 0) {
					jTitlePool = 4;
				} else {
					continue;
				}

				// Marked all-day when flagged so or when lasting 24 hours or more, for example
				// midnight to midnight. A timed event of under 24 hours stays single.
				if (event.allDay || diff >= MILLIS_PER_DAY) {
					// All day
					titleStringColor[jDay][jTitlePool] = allDayTitleString + title;
					eventColor[jDay][jTitlePool] = color;

				} else {
					// single
					titleStringColor[jDay][jTitlePool] = singleTitleString + title;
					eventColor[jDay][jTitlePool] = color;
				}

			} // span == 0 End
		} // all singleEvents End

		for (int i = 0; i < taskCount; i++) {

			task = tasks.get(i);

			int color = task.color;
			// Task due dates become Julian days with the displayed month's GMT offset, then cell
			// indexes.
			int jDay = Utils.getJulianDay(task.dueDate, mViewCalendar.gmtoff);
			String title = drawTextSanitizer(task.subject.toString());
			jDay = jDay - startIndex;

			if (0 <= jDay && jDay < numdays) {

				int jTitlePool = 0;
				mDayEventCount[jDay]++;

				if (titleStringColor[jDay][0] == null || titleStringColor[jDay][0].length() == 0) {
					jTitlePool = 0;
				} else if (titleStringColor[jDay][1] == null || titleStringColor[jDay][1].length() == 0) {
					jTitlePool = 1;
				} else if (titleStringColor[jDay][2] == null || titleStringColor[jDay][2].length() == 0) {
					jTitlePool = 2;
				} else if (titleStringColor[jDay][3] == null || titleStringColor[jDay][3].length() == 0) {
					jTitlePool = 3;
				} else if (titleStringColor[jDay][4] == null || titleStringColor[jDay][4].length() == 0) {
					jTitlePool = 4;
				} else {
					continue;
				}
				titleStringColor[jDay][jTitlePool] = taskTitleString + title;
				eventColor[jDay][jTitlePool] = color;
				mTaskComplete[jDay][jTitlePool] = task.complete;

			}
		} // all Tasks End

		ArrayList<Object> returnValueList = new ArrayList<Object>();

		returnValueList.add(titleStringColor);
		returnValueList.add(eventColor);
		returnValueList.add(dayGap);

		return returnValueList;
	}

	/**
	 * Replaces newlines, commas and tabs with spaces, so "a,b\nc" becomes "a b c". The length
	 * never changes, and a new string is built only when something was replaced.
	 */
	private String drawTextSanitizer(String string) {
		int length = string.length();
		char[] textCharArray = new char[length];
		string.getChars(0, length, textCharArray, 0);
		char ch;
		boolean changedFlag = false;
		int c = 0;
		for (int i = 0; i < length; i++) {

			ch = textCharArray[i];
			switch (ch) {
			case '\n':
			case ',':
			case '\t':
				changedFlag = true;
				ch = ' ';
				break;
			default:
				break;
			}
			textCharArray[c] = ch;
			c++;
		}
		if (changedFlag) {
			string = new String(textCharArray, 0, c);
		}
		return string;
	}

	/**
	 * Shows "+N" for items beyond the visible title lines: 5 items with 2 lines gives "+3".
	 * Single-digit counts move 4 pixels right. On xhdpi, non-tablet a badge is drawn behind the
	 * text and widened for three-digit counts.
	 */
	private void drawEventCount(int yearLength, Canvas c, Rect r, Paint paint, boolean isToday, int row, int column, boolean isSelected) {

		if (mDayEventCount[yearLength] > TITLE_EVENT_NUMBER) {
			int currentX = r.left + r.width() - mEventCountTextMarginRight;
			int currentY = r.top + mEventCountTextMarginTop;

			paint.setAntiAlias(true);
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			paint.setTextSize(mMonthDayCountTextSize);

			paint.setColor(mMonthDayEventCountColor);
			if (isSelected && !mIsTabletConfig) {
				paint.setColor(mMonthFocusedNumberColor);
			}

			if (mDayEventCount[yearLength] - TITLE_EVENT_NUMBER < 10)
				currentX += 4;

			if ( (mIsXhdpiConfig) && !mIsTabletConfig ) {
				paint.setColor(mMonthFocusedNumberColor);
				Drawable moreEventBackground = mMoreEventBackground;

				int boxLeft = currentX - 20;

				if (mDayEventCount[yearLength] - TITLE_EVENT_NUMBER < 10)
					boxLeft += 5;

				if (mDayEventCount[yearLength] - TITLE_EVENT_NUMBER > 99) {
					boxLeft -= 13;
					currentX -= 7;
				}

				int boxTop = currentY - 20;
				int boxRight = r.left + r.width() - 1;
				int boxBottom = boxTop + 26;

				if (!mCursor.isWithinCurrentMonth(row, column)) {
					moreEventBackground.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
					paint.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
				} else {
					moreEventBackground.setAlpha(mMaxAlpha);
					paint.setAlpha(mMaxAlpha);
				}

				moreEventBackground.setBounds(boxLeft, boxTop, boxRight, boxBottom);

				moreEventBackground.draw(c);

			}

			c.drawText("+" + (mDayEventCount[yearLength] - TITLE_EVENT_NUMBER), currentX, currentY, paint);

		}
	}

	/**
	 * Second drawing pass. It walks the cells in the same order and with the same Julian counter
	 * as doDraw, drawing titles and stickers over what the first pass painted.
	 */
	private void doDrawText(Canvas c) {

		boolean isLand = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		Paint p = new Paint();
		Rect r = mRect;

		int firstColumn = mCursor.getColumnOf(1);
		int yearLength = mFirstJulianDay - firstColumn + 1;
		int currentWeekNumber = 0;
		int rowOffset = 0;
		int currentColumnOffset = 0;

		for (rowOffset = 0; rowOffset < MONTH_ROW_NUM; rowOffset++) {
			for (currentColumnOffset = 0; currentColumnOffset < 8; currentColumnOffset++) {
				drawText(yearLength, currentWeekNumber, rowOffset, currentColumnOffset, c, p, r, isLand);
				if (currentColumnOffset != 0)
					yearLength++;
			}
		}

	}

	/**
	 * Computes the text rect for one cell, with a top that depends on the title-line count, plus
	 * the true cell bounds for stickers. It marks the pressed cell as selected, then draws titles
	 * and stickers for day columns only.
	 */
	private void drawText(int yearLength, int currentWeekNumber, int rowOffset, int currentColumnOffset, Canvas c, Paint paint, Rect r, boolean isLand) {
		boolean isSelected = false;

		if (mSelectionMode == SELECTION_HIDDEN) {
			isSelected = false;
		} else {
			isSelected = mCursor.isSelected(rowOffset, currentColumnOffset);
		}
		boolean isWithinCurrentMonth = mCursor.isWithinCurrentMonth(rowOffset, currentColumnOffset);
		boolean isToday = false;
		int day = mCursor.getDayAt(rowOffset, currentColumnOffset);
		if (day == mToday.monthDay && mCursor.getYear() == mToday.year && mCursor.getMonth() == mToday.month) {
			if (currentColumnOffset != 0)
				isToday = true;
		}

		// For JAPAN regions with holiday support, holiday days are also passed to
		// HolidayManager.checkHolidays with the month view tag.
		if (CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").equals("JAPAN")) {
			int year = mCursor.getYear();
			int month = mCursor.getMonth();
			int dayOfMonth = day;

			int weekDay = Utils.calWeekValue(year, month, dayOfMonth);

			Time time = new Time();
			time.set(dayOfMonth, month, year);
			time.weekDay = weekDay;

			mSECFeatures = SECCalendarFeatures.getInstance();
			if (mSECFeatures.areNationalHolidaysSupported())
				if (this.mHolidayManager.checkJapaneseHoliday(time) || this.mHolidayManager.checkAlternateJapaneseHoliday(time)) {
					this.mHolidayManager.checkHolidays(time, "month");
				}
		}
		int column = currentColumnOffset;
		int row = rowOffset;
		int currentX = 0;
		int currentY = 0;
		if (currentColumnOffset == 0) {
			currentX = 0;
		} else {
			currentX = mFirstColumnCellWidth + MONTH_DAY_GAP + (currentColumnOffset - 1) * (MONTH_DAY_GAP + mCellWidth);
		}

		if (TITLE_EVENT_NUMBER == 1) {
			currentY = (WEEK_GAP + mCellHeight) * rowOffset + mDrawTextPosition;
		} else if (TITLE_EVENT_NUMBER == 3) {
			currentY = (WEEK_GAP + mCellHeight) * rowOffset - mEventTitleTextSize;
		} else {
			currentY = (WEEK_GAP + mCellHeight) * rowOffset + 10;
		}

		r.left = currentX;
		r.top = currentY;
		if (currentColumnOffset == 0) {
			r.right = r.left + mFirstColumnCellWidth;
		} else {
			r.right = r.left + mCellWidth;
		}
		r.bottom = r.top + mCellHeight + MONTH_DAY_GAP;

		Rect backgroundRect = new Rect();
		backgroundRect.left = r.left;
		backgroundRect.right = r.right;
		// True cell bounds, one pixel below the row line, so stickers sit against the real
		// bottom-right corner whatever the text offset.
		backgroundRect.top = 1 + mCellHeight * rowOffset;
		backgroundRect.bottom = 1 + mCellHeight * rowOffset + mCellHeight;

		// keep the pressed cell highlighted
		if (mSelectionMode == SELECTION_SELECT && mPressedRow == row && mPressedCol == column) {

			if (!isSelected)
				isSelected = true;

		}

		if (currentColumnOffset != 0) {
			drawEventsTitle(yearLength, rowOffset, currentColumnOffset, c, r, paint, isSelected, isWithinCurrentMonth);
			drawStickers(c, yearLength, backgroundRect, isWithinCurrentMonth);
		}
	}

	/**
	 * Draws the titles of one cell's visible slots. Each title is cut with an ellipsis to its
	 * available width, coloured by configuration, selection and month, and drawn with a checkbox
	 * when it is a task.
	 */
	private void drawEventsTitle(int yearLength, int row, int column, Canvas c, Rect r, Paint paint, boolean isSelected, boolean isWithinCurrentMonth) {

		int firstColumn = mCursor.getColumnOf(1);
		int firstJulianDay = mFirstJulianDay;
		int startIndex = firstJulianDay - firstColumn + 1;
		// Converts the Julian day to the cell index used by the title arrays.
		yearLength = yearLength - startIndex;
		int numberOfDaysInMonth = mCursor.getNumberOfDaysInMonth();

		Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG);
		if (CALENDAR_3DAYS_ENABLED) {
			textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		} else {
			textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		textPaint.setTextSize(mEventTitleTextSize);
		textPaint.setTextAlign(Paint.Align.LEFT);

		int eventPoolIndexInCurDay;
		int gapInterval = 0;
		int providerEventTextColor = 0;
		int eventY = 0;
		int eventX = 0;
		for (int i = 0; i < TITLE_EVENT_NUMBER; i++) {
			eventPoolIndexInCurDay = i;
			// Reset on every slot because drawTaskEventTitle may have left strike-through on this
			// shared paint.
			textPaint.setStrikeThruText(false);
			// Continuation markers "R" are one character long and fail this test, so range titles
			// appear only on start cells and week starts.
			if (mEventArray[yearLength][eventPoolIndexInCurDay] != null && mEventArray[yearLength][eventPoolIndexInCurDay].length() > 1) {
				if (mIsTabletConfig) {
					providerEventTextColor = mMonthViewTextEventColor;
				} else {
					providerEventTextColor = mEventColorArray[yearLength][eventPoolIndexInCurDay];
				}
				eventX = 0 + r.left + mEventTitleMarginLeft;
				// Since r.height() equals mCellHeight, the base is r.bottom; each slot then moves
				// down by one interval, and slots 0 and 2 get small extra shifts in the three-line
				// layout.
				eventY = r.bottom - mCellHeight + r.height() - (mEventTitleFirstRowPosition + 2) + (mIntervalBetweenEventTitles * eventPoolIndexInCurDay);
				if (TITLE_EVENT_NUMBER == 3) {
					if (eventPoolIndexInCurDay == 0)
						eventY = r.bottom - mCellHeight + r.height() - (mEventTitleFirstRowPosition - 2) + (mIntervalBetweenEventTitles * eventPoolIndexInCurDay)
								- 4;

					if (eventPoolIndexInCurDay == 2)
						eventY = r.bottom - mCellHeight + r.height() - (mEventTitleFirstRowPosition + 2) + (mIntervalBetweenEventTitles * eventPoolIndexInCurDay)
								+ 4;
				}

				if (eventPoolIndexInCurDay == 1)
					eventY = r.bottom - mCellHeight + r.height() - (mEventTitleFirstRowPosition + 0) + (mIntervalBetweenEventTitles * eventPoolIndexInCurDay);

				// xhdpi replaces that position with steps of interval plus box margin, matching
				// the spacing of the boxed bars.
				if (mIsXhdpiConfig) {
					eventX = 0 + r.left + mEventTitleMarginLeft;
					eventY = r.bottom - mCellHeight + r.height() - (mEventTitleFirstRowPosition + 5) + ((mIntervalBetweenEventTitles + mEventBoxMargin) * eventPoolIndexInCurDay);

					if (TITLE_EVENT_NUMBER == 3) {
						if (eventPoolIndexInCurDay == 0)
							eventY = r.bottom - mCellHeight + r.height() - (mEventTitleFirstRowPosition + 1)
									+ ((mIntervalBetweenEventTitles + mEventBoxMargin) * eventPoolIndexInCurDay) - 4;

						if (eventPoolIndexInCurDay == 2)
							eventY = r.bottom - mCellHeight + r.height() - (mEventTitleFirstRowPosition + 10)
									+ ((mIntervalBetweenEventTitles + mEventBoxMargin) * eventPoolIndexInCurDay) + 4;
					}
				}

				String currentEventTitle = "";
				int titleLength = mEventArray[yearLength][eventPoolIndexInCurDay].substring(3).length() + 3;

				int titleWidth = (int) Math.ceil(textPaint.measureText(mEventArray[yearLength][eventPoolIndexInCurDay].substring(3)));

				if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|A|") || mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|S|")) {
					if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|S|")) {
						// Single titles move 6 pixels right on tablet and xhdpi, where drawEvents
						// puts a colour stripe at the left of the cell.
						if ((mIsTabletConfig || mIsXhdpiConfig)) {
							eventX = eventX + 6;
						}
					}
					int titleMarginRight = r.right - eventX;

					TextPaint tPaint = new TextPaint();
					tPaint.set(textPaint);
					currentEventTitle = TextUtils.ellipsize(mEventArray[yearLength][eventPoolIndexInCurDay].substring(3), tPaint, titleMarginRight, TextUtils.TruncateAt.END)
							.toString();

				} else if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|T|")) {
					if ((mIsTabletConfig || mIsXhdpiConfig)) {
						eventY -= 2;
						eventX += 6;
					}

					// Task titles leave room for the checkbox drawn before them.
					float maxTitleWidth = (float) (r.right - mTaskTitleMarginLeft - eventX);
					TextPaint tPaint = new TextPaint();
					tPaint.set(textPaint);
					currentEventTitle = TextUtils.ellipsize(mEventArray[yearLength][eventPoolIndexInCurDay].substring(3), tPaint, (maxTitleWidth), TextUtils.TruncateAt.END)
							.toString();
				} else { // rangeString
					int currentEventGap = mEventDayGapArray[yearLength][eventPoolIndexInCurDay];

					int weekLastDay = 0;
					// Outside the last row, weekLastDay is the column. A title whose remaining
					// days would pass the end of the week stretches only to the last column:
					// column 5 with 4 days left gives 2, so the width is 3 cells minus 20 pixels.
					if (row + 1 == MONTH_ROW_NUM) {
						weekLastDay = 7 - (numberOfDaysInMonth - (yearLength + 1));
					} else {
						weekLastDay = column;
					}
					int tempcurrentEventGap = currentEventGap + weekLastDay;

					// clamp the title to the end of the week, except in the last row
					if (tempcurrentEventGap > 7 && row + 1 != MONTH_ROW_NUM) {
						gapInterval = 7 - weekLastDay;
					} else {
						gapInterval = currentEventGap;
					}

					// title limited by column width
					int titleToDisplayWidth = (mCellWidth) * (gapInterval + 1) - 20;

					TextPaint tPaint = new TextPaint();
					tPaint.set(textPaint);
					currentEventTitle = TextUtils.ellipsize(mEventArray[yearLength][eventPoolIndexInCurDay].substring(3), tPaint, titleToDisplayWidth, TextUtils.TruncateAt.END)
							.toString();
				}

				textPaint.setAntiAlias(true);

				// Text is black on xhdpi; tablets use the fixed event text colour and other
				// devices a saturated form of the event colour. The selected cell (except on
				// tablet) then uses the focused colour, and other-month text is dimmed.
				if (mIsXhdpiConfig) {
					textPaint.setColor(Color.BLACK);
				} else {
					int displayColor = getDisplayColorFromColor(providerEventTextColor);
					textPaint.setColor(displayColor);
				}

				if (isSelected && !mIsTabletConfig) {
					textPaint.setColor(mMonthFocusedNumberColor);
				}

				if (!isWithinCurrentMonth) {
					textPaint.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
				}

				// begin display task
				if (mEventArray[yearLength][eventPoolIndexInCurDay].substring(0, 3).equals("|T|")) {
					// Task text goes through drawTaskEventTitle, which draws the checkbox and may
					// dim or strike the text.
					drawTaskEventTitle(currentEventTitle, eventX, eventY, r, c, isSelected, textPaint, mTaskComplete[yearLength][eventPoolIndexInCurDay], providerEventTextColor,
							isWithinCurrentMonth);
				} else {
					c.drawText(currentEventTitle, eventX, mTitleTopGap + eventY, textPaint);
				}
			}

		}
	}

	/**
	 * Picks the ticked or empty checkbox. A finished task's text is drawn at alpha 127 and struck
	 * through. The box is a square whose side is the two checkbox offsets summed, placed around
	 * the baseline, with the title drawn mTaskTitleMarginLeft to its right.
	 */
	private void drawTaskEventTitle(String taskTitle, int eventX, int eventY, Rect r, Canvas c, boolean isSelected, Paint textPaint, boolean isComplete, int providerEventTextColor,
			boolean isWithinCurrentMonth) {
		// display checkbox

		Drawable bg;
		if (isComplete) {
			bg = mCheckBoxOn;

			if ( mIsXhdpiConfig ) {
				textPaint.setColor(Color.BLACK);
				textPaint.setAlpha((int) (mMaxAlpha * mMonthNumberOpacity));
				textPaint.setStrikeThruText(true);
			} else {
				textPaint.setColor(providerEventTextColor);
				textPaint.setAlpha((int) (mMaxAlpha * mMonthNumberOpacity));
				textPaint.setStrikeThruText(true);
			}
		} else {
			bg = mCheckBoxOff;

			if (mIsXhdpiConfig) {
				textPaint.setColor(Color.BLACK);
			} else {
				int displayColor = getDisplayColorFromColor(providerEventTextColor);
				textPaint.setColor(displayColor);
			}
			textPaint.setStrikeThruText(false);
		}

		if (isSelected && !mIsTabletConfig) {
			textPaint.setColor(mMonthFocusedNumberColor);
		}

		if (!isWithinCurrentMonth) {
			textPaint.setAlpha((int) (mMaxAlpha * mOtherMonthNumberOpacity));
		}

		int taskCheckBoxHeight = mCheckboxPositionBottom + mCheckboxPositionTop - mTitleTopGap;

		if (mIsXhdpiConfig) {
			bg.setBounds(eventX, mTitleTopGap + eventY - mCheckboxPositionTop + mEventBoxMargin - 1, eventX + taskCheckBoxHeight, eventY + mCheckboxPositionBottom + mEventBoxMargin - 1);
		} else {
			bg.setBounds(eventX, mTitleTopGap + eventY - mCheckboxPositionTop, eventX + taskCheckBoxHeight, eventY + mCheckboxPositionBottom);
		}
		bg.draw(c);
		c.drawText(taskTitle, eventX + mTaskTitleMarginLeft, mTitleTopGap + eventY + 1, textPaint);
	}

	/**
	 * Draws a 13 x 13 memo icon at the cell's top-left corner when the cell has a memo id of 0 or
	 * more.
	 */
	private void drawEventMemo(int yearLength, Canvas c, Rect r, Paint p) {
		if (mEventMemos[yearLength] != -1) {
			Rect tempR = new Rect();
			tempR.set(r);
			tempR.left += 1;
			tempR.bottom = tempR.top + 13;
			tempR.right = tempR.left + 13;
			// drawing memo icon
			Drawable bg = null;
			 if (mEventMemos[yearLength] >= 0) {
				bg = mAttachMemo;
				bg.setBounds(tempR);
				bg.draw(c);
			}
		}
	}

	/**
	 * Fills the memo list from the cursor. The do-while reads the first row before checking for
	 * more, so it depends on the caller passing a non-empty cursor.
	 */
	private void setQSMemos(Cursor cursor) {
		Arrays.fill(mEventMemos, -1);

		mQSMemoEventArray.clear();
		cursor.moveToFirst();
		do {
			QSMemoItem item = new QSMemoItem();
			item.memoId = cursor.getInt(1);
			item.date = cursor.getInt(2);
			mQSMemoEventArray.add(item);
		} while (cursor.moveToNext());
	}

	/**
	 * Reads the shifted-week-number setting; any exception, including a failed cast, gives false.
	 */
	public static Boolean isUSAWeekNumber() {
		Boolean shiftedWeekNumber = false;
		try {
			shiftedWeekNumber = (Boolean) CscFeature.getInstance().getEnableStatus("CscFeature_Calendar_EnableShiftedWeekNumber");
		} catch (Exception e) {
			shiftedWeekNumber = false;
		}

		return shiftedWeekNumber;
	}

	/**
	 * One quick-memo row: the memo id and the Julian day it is attached to.
	 */
	public class QSMemoItem {
		public int memoId;
		public int date;
	}

	/**
	 * Lets the region setting recolour weekday, Saturday and Sunday numbers. With the default
	 * "XXXXXXR", Saturday gets the weekday colour and Sunday keeps the Sunday colour.
	 */
	protected void updateColorSet() {
		int[] defCol = { mMonthDayNumberColor, mMonthSaturdayNumberColor, mMonthSundayNumberColor };
		String strCol = "XXXXXXR";
		try {
			strCol = CscFeature.getInstance().getString("CscFeature_Calendar_SetColorOfDays");
		} catch (Exception e) {

		}
		int[] newCol = parseWeekdayColor(strCol, defCol);

		mMonthDayNumberColor = newCol[0];
		mMonthSaturdayNumberColor = newCol[1];
		mMonthSundayNumberColor = newCol[2];
	}

	/**
	 * Only characters 4 to 6 are read, giving the weekday, Saturday and Sunday results. 'R' picks
	 * color[2], 'B' picks color[1] and anything else color[0]. A string that is not 7 characters
	 * long falls back to "XXXXXXR"; a null colour array falls back to black, blue and red.
	 */
	public static int[] parseWeekdayColor(String str, int[] color) {
		if (str == null || str.length() != 7) {
			str = "XXXXXXR";
		}
		if (color == null || color.length != 3) {
			if (color == null)
				color = new int[3];
			color[0] = Color.BLACK;
			color[1] = Color.BLUE;
			color[2] = Color.RED;
		}
		int[] result = new int[3];
		char t = 0;
		for (int i = 4; i < 7; i++) {
			t = str.charAt(i);
			if (t == 'R') {
				result[i - 4] = color[2];
			} else if (t == 'B') {
				result[i - 4] = color[1];
			} else {
				result[i - 4] = color[0];
			}
		}
		return result;
	}

	/**
	 * Strengthens an event colour for title text: saturation x 2.3 capped at 1, value x 1.5 capped
	 * at 1.5. For example, 0.3 and 0.5 become 0.69 and 0.75.
	 */
	public static int getDisplayColorFromColor(int eventColor) {
		float bgColor[] = new float[3];
		Color.colorToHSV(eventColor, bgColor);
		bgColor[1] = Math.min(bgColor[1] * 2.3f, 1);
		bgColor[2] = Math.min(bgColor[2] * 1.5f, 1.5f);
		return Color.HSVToColor(bgColor);
	}

	/**
	 * Pale fill for xhdpi boxes: saturation x 0.3, value x 1.8 with no cap. For example, 0.8 and
	 * 0.5 become 0.24 and 0.9.
	 */
	public static int getDisplayColorFromColorForXhdpi(int eventColor) {

		float bgColor[] = new float[3];
		Color.colorToHSV(eventColor, bgColor);
		bgColor[1] = Math.min(bgColor[1] * 0.3f, 1);
		bgColor[2] = bgColor[2] * 1.8f;

		return Color.HSVToColor(bgColor);
	}
	
	/**
	 * Empties the title, colour and gap arrays in place and resets stickers and counts before a
	 * reload; memo ids and task flags are left as they are.
	 */
	public void initEvents() {		
		
		for(int i = 0; i < 43; i++){
			for(int j=0; j < 5; j++){
				mEventArray[i][j] = null;
				mEventColorArray[i][j] = 0;
				mEventDayGapArray[i][j] = 0;
			}
		}		
		Arrays.fill(mStickerType, -1l);
		Arrays.fill(mDayEventCount, 0);
		
	}
	
	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	/**
	 * 86,400,000 ms, used for Julian-day division, the task query window and the all-day test.
	 */
	private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

}
