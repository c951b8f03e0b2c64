/*
 * Supplies the weathernewsjp daemon's broadcast actions, service package and class names, and
 * current_weatherinfo content URI. The values are written through the initKeyStrings hook, which
 * runs during base-class construction.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import android.net.Uri;

public class JPWeatherKeyStrings  extends AbstractWeatherKeyStrings {

    @Override
    public void initKeyStrings() {
        ACTION_WEATHER_SETTING_CHANGED = "com.sec.android.widgetapp.ap.weathernewsjpdaemon.action.CHANGE_SETTING";
        ACTION_WEATHER_DATA_UPDATED = "com.sec.android.widgetapp.ap.weathernewsjpdaemon.action.CHANGE_WEATHER_DATA";
        ACTION_WEATHER_DATE_SYNC = "com.sec.android.widgetapp.ap.weathernewsjpdaemon.action.WEATHER_DATE_SYNC";
        ACTION_CURRENT_LOCATION_WEATHER_DATA = "com.sec.android.widgetapp.ap.weathernewsjpdaemon.action.CURRENT_LOCATION_WEATHER_DATA";

        CURRENT_WEATHER_PACKAGE_NAME = "com.sec.android.daemonapp.ap.weathernewsjp";
        // The class name is fully qualified under the package name above, so changing one means
        // updating the other to match.
        CURRENT_WEATHER_CLASS_NAME = "com.sec.android.daemonapp.ap.weathernewsjp.WeathernewsjpDaemonService";

        WEATHER_URI = Uri.parse("content://com.sec.android.daemonapp.ap.weathernewsjp.provider/current_weatherinfo");
    }

}
