/*
 * Renders one widget instance and gives it today's date as its content description, using the
 * timezone chosen in the widget preferences or the system one.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.samsung.surfacewidget.SurfaceWidgetRenderer;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

public class SPlannerSurfaceWidgetRenderer extends SurfaceWidgetRenderer {

    protected SPlannerSurfaceWidgetRenderer(Context context, Resources resources, int instanceId, Handler handler) {
        super(context, resources, instanceId, handler);
    }

    protected String onContentDescriptionUpdate() {
        return getTodayDateString();
    }

    private String getTodayDateString() {
        String dateStr = null;
        Context context = getContext();
        // Without a context the description is null.
        if (context != null) {

            // The timezone preference is reloaded before reading whether the system zone is in
            // use.
            SPlannerPreferenceManager.fetchTodayTimeZone(context);
            boolean usedSystemTz = SPlannerPreferenceManager.usedSystemTimezone();

            // Get the current date
            Time today = usedSystemTz? new Time() : new Time(Utils.getTimeZone(context, null));
            today.setToNow();

            // In the system-zone case the time is first set in the default zone. Then its zone
            // field is replaced by the one from Utils.getTimeZone and the time is normalized again
            // under that zone.
            if (usedSystemTz) {
                // Switch to the system's current timezone
                today.timezone = Utils.getTimeZone(context, null);
                today.normalize(true);
            }

            // The final normalize gives UTC milliseconds for the formatter.
            long curUTCMillis = today.normalize(true);

            // Equal start and end produce a single date, not a range.
            dateStr = Utils.formatDateRange(context, curUTCMillis, curUTCMillis, DateUtils.FORMAT_SHOW_DATE);
        }

        return dateStr;
    }
}
