/*
 * Sets the inherited keys for the Cma weather daemon. The data-updated action contains an ap
 * segment that the other three actions lack, so listeners must match these exact strings.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import android.net.Uri;

public class CmaWeatherKeyStrings extends AbstractWeatherKeyStrings {
    
    @Override
    public void initKeyStrings() {
        ACTION_WEATHER_SETTING_CHANGED = "com.sec.android.widgetapp.cmaweatherdaemon.action.CHANGE_SETTING";
        ACTION_WEATHER_DATA_UPDATED = "com.sec.android.widgetapp.ap.cmaweatherdaemon.action.CHANGE_WEATHER_DATA";
        ACTION_WEATHER_DATE_SYNC = "com.sec.android.widgetapp.cmaweatherdaemon.action.WEATHER_DATE_SYNC";
        ACTION_CURRENT_LOCATION_WEATHER_DATA = "com.sec.android.widgetapp.cmaweatherdaemon.action.CURRENT_LOCATION_WEATHER_DATA";

        CURRENT_WEATHER_PACKAGE_NAME = "com.sec.android.daemonapp.ap.cmaweather";
        CURRENT_WEATHER_CLASS_NAME = "com.sec.android.daemonapp.ap.cmaweather.CmaWeatherDaemonService";
        
        // The provider authority here omits the ap segment that appears in
        // CURRENT_WEATHER_PACKAGE_NAME.
        WEATHER_URI = Uri.parse("content://com.sec.android.daemonapp.cmaweather.provider/current_weatherinfo");
    }

}
