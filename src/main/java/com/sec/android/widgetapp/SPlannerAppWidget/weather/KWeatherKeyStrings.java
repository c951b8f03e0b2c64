/*
 * Sets the kweather daemon's action names, service package and class names, and
 * current_weatherinfo content URI into the inherited fields when the base constructor runs.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import android.net.Uri;

public class KWeatherKeyStrings extends AbstractWeatherKeyStrings {
    
    @Override
    public void initKeyStrings() {
        ACTION_WEATHER_SETTING_CHANGED = "com.sec.android.widgetapp.ap.kweatherdaemon.action.CHANGE_SETTING";
        ACTION_WEATHER_DATA_UPDATED = "com.sec.android.widgetapp.ap.kweatherdaemon.action.CHANGE_WEATHER_DATA";
        ACTION_WEATHER_DATE_SYNC = "com.sec.android.widgetapp.ap.kweatherdaemon.action.WEATHER_DATE_SYNC";
        ACTION_CURRENT_LOCATION_WEATHER_DATA = "com.sec.android.widgetapp.ap.kweatherdaemon.action.CURRENT_LOCATION_WEATHER_DATA";

        CURRENT_WEATHER_PACKAGE_NAME = "com.sec.android.daemonapp.ap.kweather";
        CURRENT_WEATHER_CLASS_NAME = "com.sec.android.daemonapp.ap.kweather.KWeatherDaemonService";

        // The provider authority is the package name with a .provider suffix, followed by the
        // current_weatherinfo path.
        WEATHER_URI = Uri.parse("content://com.sec.android.daemonapp.ap.kweather.provider/current_weatherinfo");
    }

}
