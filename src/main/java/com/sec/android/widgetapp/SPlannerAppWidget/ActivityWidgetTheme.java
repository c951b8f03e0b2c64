/*
 * Lifecycle, touch, refresh and day-reload calls that each activity-widget theme answers.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.view.MotionEvent;

public interface ActivityWidgetTheme {
    void onResume();

    void onPause();

    void onDestroy();

    boolean onTouchEvent(MotionEvent ev);

    void onRefresh();
    
    void reloadCurrentDayEvents();
}
