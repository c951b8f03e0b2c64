package com.sec.android.widgetapp.SPlannerAppWidget;

import com.sec.android.widgetapp.SPlannerAppWidget.minitodaywidget.TodayTheme;
import com.sec.android.widgetapp.SPlannerAppWidget.monthwidget.MonthTheme;

/**
 * Builds the themes of the transparent widget flavor ("Normal": the ordinary month and today
 * themes).
 */
public class TransparentConnector {
    public static WidgetTheme getTransparentMonthTheme(SPlannerSurfaceWidget surfaceWidget) {
        return new MonthTheme(surfaceWidget);
    }

    public static WidgetTheme getTransparentMiniTodayTheme(SPlannerSurfaceWidget surfaceWidget) {
        return new TodayTheme(surfaceWidget);
    }
}
