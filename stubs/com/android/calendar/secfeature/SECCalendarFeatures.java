/*
 * Stand-in for the calendar app's regional feature switches: lunar dates are supported, national
 * holidays follow the CSC local holiday display setting.
 */
package com.android.calendar.secfeature;

import com.android.calendar.secfeature.lunarcalendar.SolarLunarConverter;
import com.sec.android.app.CscFeature;

public class SECCalendarFeatures {
    private static final SECCalendarFeatures sInstance = new SECCalendarFeatures();
    private final SolarLunarConverter mConverter = new SolarLunarConverter();

    public static SECCalendarFeatures getInstance() {
        return sInstance;
    }

    public SolarLunarConverter getSolarLunarConverter() {
        return mConverter;
    }

    public boolean isLunarCalendarSupported() {
        return true;
    }

    public boolean areNationalHolidaysSupported() {
        return !CscFeature.getInstance().getString("CscFeature_Calendar_EnableLocalHolidayDisplay").isEmpty();
    }
}
