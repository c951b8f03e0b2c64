package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;

import com.sec.android.app.CscFeature;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;

import java.util.Locale;

public class Feature {
   
    /**
     * Device-level switch read from the CSC feature flag.
     */
    public static boolean isWeatherSupported() {
        return CscFeature.getInstance().getEnableStatus("CscFeature_Calender_EnableWeatherInfo");
    }

    public static boolean isWeatherEnabled(Context context) {
        // Weather is enabled only if the device supports it and the calendar's weather preference
        // is on. A missing preference provider gives "off".
        return (isWeatherSupported() == true)
                && SPlannerPreferenceManager.fetchWeatherOnState(context);

    }

    public static String getHolidayCountry() {
        return CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay");
    }

    public static boolean isChinaFeature() {
        return "CHINA".equals(getHolidayCountry());
    }

    public static boolean isHKTWFeature() {
        return "HKTW".equals(getHolidayCountry());
    }

    public static boolean isVietNameseFeature() {
        return "VIETNAM".equals(getHolidayCountry());
    }

    public static boolean isLocalHolidayColorDisplay() {
        return !getHolidayCountry().isEmpty();
    }

    /**
     * Index of the device's font style; 0 is the default font. Stock Android has no font-style
     * setting.
     */
    public static int getSettingsFontStyle(Context context) {
        return 0;
    }

    public static String getLiveWallPaperWeatherwallCpName() {
        return CscFeature.getInstance().getString("CscFeature_Calendar_ConfigWeatherCpName");
    }

    public static boolean isUsaOrCanada() {
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "CA".equals(country);
    }
    
}
