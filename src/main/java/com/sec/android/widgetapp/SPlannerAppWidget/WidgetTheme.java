package com.sec.android.widgetapp.SPlannerAppWidget;

import android.view.MotionEvent;
import android.view.View;

/**
 * A theme of the surface widget: SPlannerSurfaceWidget asks it for its layout, hands it the
 * inflated views and passes each instance's lifecycle on to it.
 */
public interface WidgetTheme {
    int onContentRequest();

    void onFinishInflate(int instance, View view);

    void initialize(View view);

    void onResume(int instance);

    void onPause(int instance);

    void onRefresh();

    void onThemeDestroy();

    void onGoToToday();

    void setNeedGoToToday(boolean need);

    void releaseOnClickListener();

    boolean onTouchEvent(int instance, MotionEvent event);
}
