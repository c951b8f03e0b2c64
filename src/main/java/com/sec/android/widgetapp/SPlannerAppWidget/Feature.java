package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;

import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.Weather.WeatherUpdater;

public class Feature {
   
    /**
     * Device-level switch read from the CSC feature flag.
     */
    public static boolean isWeatherSupported() {
        CscFeature mCscFeature = CscFeature.getInstance();
        return mCscFeature.getEnableStatus("CscFeature_Calender_EnableWeatherInfo");
    }

    public static boolean isWeatherEnabled(Context context) {
        // Weather is enabled only if the device supports it and the calendar preference parses as
        // true. A missing preference defaults to "false".
        return (isWeatherSupported() == true)
                && Boolean.parseBoolean(Utils.GetPreferenceFromCalendar(
                        context,WeatherUpdater.key_isWeatherOn, "false"));

    }
    
}
