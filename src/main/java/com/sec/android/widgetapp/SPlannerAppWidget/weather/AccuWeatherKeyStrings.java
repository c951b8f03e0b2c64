/*
 * Fills the inherited key fields with fixed literals for the accuweather daemon: action names,
 * service component and provider URI. The base constructor sets them once through initKeyStrings.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import android.net.Uri;

public class AccuWeatherKeyStrings extends AbstractWeatherKeyStrings {
    @Override
    public void initKeyStrings() {
        ACTION_WEATHER_SETTING_CHANGED = "com.sec.android.widgetapp.ap.accuweatherdaemon.action.CHANGE_SETTING";
        ACTION_WEATHER_DATA_UPDATED = "com.sec.android.widgetapp.ap.accuweatherdaemon.action.CHANGE_WEATHER_DATA";
        ACTION_WEATHER_DATE_SYNC = "com.sec.android.widgetapp.ap.accuweatherdaemon.action.WEATHER_DATE_SYNC";
        ACTION_CURRENT_LOCATION_WEATHER_DATA = "com.sec.android.widgetapp.ap.accuweatherdaemon.action.CURRENT_LOCATION_WEATHER_DATA";

        CURRENT_WEATHER_PACKAGE_NAME = "com.sec.android.daemonapp.ap.accuweather";
        CURRENT_WEATHER_CLASS_NAME = "com.sec.android.daemonapp.ap.accuweather.AccuWeatherDaemonService";

        // This URI ends in the weatherinfo path, while the other key-string classes point at
        // current_weatherinfo.
        WEATHER_URI = Uri.parse("content://com.sec.android.daemonapp.ap.accuweather.provider/weatherinfo");
    }

}
