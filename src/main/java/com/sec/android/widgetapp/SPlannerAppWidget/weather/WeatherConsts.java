/*
 * Shared constants: the daemon names, the current-location city id, string keys for weather
 * values, and two service status flags.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

public class WeatherConsts {

    // weather
    public static final String DAEMON_ACCUWEATHER = "accuweather";
    public static final String DAEMON_JPWEATHER = "weathernewsjp";
    /**
     * Unlike the other daemon names, this one starts with a capital letter, so a case-sensitive
     * comparison must use it exactly as written.
     */
    public static final String DAEMON_CMAWEATHER = "Cmaweather";
    public static final String DAEMON_KWEATHER = "kweather";

    // weather
    public static final String CITYID_CURRENT_LOCATION = "cityId:current";
    public static final String KEY_CITY_NAME = "aw_daemon_service_key_city_name";
    public static final String KEY_CURRENT_TEMP = "aw_daemon_service_key_current_temp";
    public static final String KEY_ICON_NUM = "aw_daemon_service_key_icon_num";
    public static final String KEY_DETAIL_INFO = "aw_daemon_service_key_detail_info";
    public static final String KEY_WEEKLY_INFO = "aw_daemon_service_key_weekly_info";
    public static final String KEY_APP_SERVICE_STATUS = "aw_daemon_service_key_app_service_status";
    public static final String KEY_TEMP_SCALE = "aw_daemon_service_key_temp_scale";
    
    /**
     * Only two status values exist, 0 and 1, and any other integer matches neither constant.
     */
    public static final int SERVICE_OFF = 0;
    public static final int SERVICE_ON = 1;

}
