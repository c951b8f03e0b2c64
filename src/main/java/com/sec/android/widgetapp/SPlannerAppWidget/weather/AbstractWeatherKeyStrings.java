/*
 * Holds one weather provider's broadcast action names, daemon service package and class names, and
 * content URI. The constructor calls initKeyStrings, so each subclass sets these public fields
 * while the object is being built.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import android.net.Uri;

public abstract class AbstractWeatherKeyStrings {

    public String ACTION_WEATHER_SETTING_CHANGED;
    public String ACTION_WEATHER_DATA_UPDATED;
    public String ACTION_WEATHER_DATE_SYNC;
    public String ACTION_CURRENT_LOCATION_WEATHER_DATA;

    public String CURRENT_WEATHER_PACKAGE_NAME;
    public String CURRENT_WEATHER_CLASS_NAME;

    public Uri WEATHER_URI;
    
    public AbstractWeatherKeyStrings() {
        initKeyStrings();
    }

    public abstract void initKeyStrings();
    
}
