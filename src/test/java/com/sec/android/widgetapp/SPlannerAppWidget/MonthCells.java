package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManagerTest.*;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.widget.ViewSwitcher;

import com.android.calendar.secfeature.SECCalendarFeatures;
import com.android.calendar.secfeature.lunarcalendar.SolarLunarConverter;
import com.sec.android.app.CscFeature;
import com.sec.android.chinaholiday.ChinaHolidayProviderStandIn;
import com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample.Home;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a month grid (either program's MonthView) draws in its cells: the view's own cell passes
 * run on this canvas, which notes each text with its colour and each picture (or outline) by its colour.
 * Also the weather and regional data the month grids read.
 */
public class MonthCells extends Canvas {
    public static final String COUNTRY = "CscFeature_Calendar_EnableLocalHolidayDisplay";
    /** Text drawn → colour of its last drawing. */
    public final Map<String, Integer> texts = new LinkedHashMap<String, Integer>();
    /** Pictures in drawing order, as their pixel at the left edge's middle. */
    public final List<Integer> pictures = new ArrayList<Integer>();

    private MonthCells(Bitmap bitmap) {
        super(bitmap);
    }

    /** The month view shown by the switcher under root. */
    public static View grid(View root) {
        return ((ViewSwitcher) root.findViewById(R.id.month_switcher)).getCurrentView();
    }

    /** Weather on (the feature and the calendar's setting), a seven-day forecast from that day (icons 12 33 3 6 11 38 0). */
    public static void weather(long day) {
        CscFeature.getInstance().set(WEATHER_INFO, "true");
        CalendarTestData.preference("preferences_weather", true);
        provider(ACCU);
        forecast(ACCU, "weatherinfo", "cityId:current", day, "7", 1, 12, 33, 3, 6, 11, 38, 0);
    }

    /** The China holiday provider with a festival day and a working day. */
    public static void chinaDays(Calendar festival, Calendar working) {
        Robolectric.setupContentProvider(ChinaHolidayProviderStandIn.class, "com.sec.android.chinaholiday");
        for (Calendar day : new Calendar[] { festival, working }) {
            Time t = new Time();
            t.set(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
            ContentValues values = new ContentValues();
            values.put("title", day == working ? "WorkingDay" : "National Day");
            values.put("startDay", Time.getJulianDay(t.normalize(true), t.gmtoff));
            values.put("begin", day.getTimeInMillis());
            RuntimeEnvironment.getApplication().getContentResolver().insert(
                    Uri.parse("content://com.sec.android.chinaholiday/holidays_with_workingday"), values);
        }
    }

    /** No weather, no holiday country, no forecast, festival or national days kept (static state shared by test classes). */
    public static void reset() {
        CscFeature.getInstance().set(WEATHER_INFO, null);
        CscFeature.getInstance().set(COUNTRY, null);
        ReflectionHelpers.setStaticField(WeatherManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FestivalEffectManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FestivalEffectManager.class, "sPreUpdateHolidayListTime", 0L);
        SolarLunarConverter converter = SECCalendarFeatures.getInstance().getSolarLunarConverter();
        for (String days : new String[] { "mHolidays", "mSubstHolidays" }) {
            ReflectionHelpers.<Set<?>>getField(converter, days).clear();
        }
    }

    /**
     * Places a surface month instance of today's month after the data is set by more, resumes it and
     * lets it load and draw. The calendar zone is read first, as after an earlier widget: with
     * Robolectric's synchronous AsyncQueryHandler a first zone answer after the resume would leave
     * the grid on January 1970.
     */
    public static int surfaceMonth(Home home, Runnable more) {
        Utils.getTimeZone(RuntimeEnvironment.getApplication(), null);
        SurfaceWidgetExample.settle();
        more.run();
        int month = home.host.add("Month");
        home.host.resume(month);
        SurfaceWidgetExample.settle();
        home.host.draw(month);
        return month;
    }

    /** Runs the grid's cell and text passes (doDraw, doDrawText) on a recording canvas. */
    public static MonthCells of(View root) {
        View grid = grid(root);
        MonthCells cells = new MonthCells(Bitmap.createBitmap(Math.max(1, grid.getWidth()),
                Math.max(1, grid.getHeight()), Bitmap.Config.ARGB_8888));
        ReflectionHelpers.callInstanceMethod(grid, "doDraw", ClassParameter.from(Canvas.class, cells));
        ReflectionHelpers.callInstanceMethod(grid, "doDrawText", ClassParameter.from(Canvas.class, cells));
        return cells;
    }

    /** The colour a drawable picture (an image, or a shape drawn on a small canvas) has at its left edge's middle. */
    private static int picture(int drawable) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, drawable);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
            Drawable shape = res.getDrawable(drawable, null);
            shape.setBounds(0, 0, 12, 12);
            shape.draw(new Canvas(bitmap));
        }
        return mark(bitmap);
    }

    private static int mark(Bitmap bitmap) {
        return bitmap.getPixel(0, bitmap.getHeight() / 2);
    }

    /** The drawables among those given whose pictures were drawn, in drawing order. */
    public List<Integer> drawn(Integer... drawables) {
        List<Integer> drawn = new ArrayList<Integer>();
        for (int p : pictures) {
            for (int d : drawables) {
                if (p == picture(d)) {
                    drawn.add(d);
                }
            }
        }
        return drawn;
    }

    /** The colour field of the grid, e.g. mMonthSundayNumberColor. */
    public static int color(View root, String field) {
        return ReflectionHelpers.getField(grid(root), field);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.put(text, paint.getColor());
        super.drawText(text, x, y, paint);
    }

    /** A shape's outline is noted as a picture by its colour. */
    @Override
    public void drawRect(RectF rect, Paint paint) {
        if (paint.getStyle() == Paint.Style.STROKE) {
            pictures.add(paint.getColor());
        }
        super.drawRect(rect, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        pictures.add(mark(bitmap));
        super.drawBitmap(bitmap, left, top, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        pictures.add(mark(bitmap));
        super.drawBitmap(bitmap, src, dst, paint);
    }
}
