/*
 * Turns a provider name into the matching key-strings and image-archive objects. Both methods
 * check the same three names in the same order, and any other name gets the AccuWeather versions,
 * so WeatherManager's broadcast keys and icon images always belong to the same provider.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

public class WeatherObjectFactory {
    private WeatherObjectFactory() {
    };

    public static AbstractWeatherKeyStrings createWeatherKeyStrings(String CPName) {

        if (WeatherConsts.DAEMON_KWEATHER.equals(CPName)) {
            return new KWeatherKeyStrings();
        } else if (WeatherConsts.DAEMON_JPWEATHER.equals(CPName)) {
            return new JPWeatherKeyStrings();
        } else if (WeatherConsts.DAEMON_CMAWEATHER.equals(CPName)) {
            return new CmaWeatherKeyStrings();
        } else {
            return new AccuWeatherKeyStrings();
        }

    }

    /**
     * Must keep the same name checks as createWeatherKeyStrings, or the icons would come from a
     * different provider than the query URI.
     */
    public static AbstractWeatherImageArchive createWeatherImageArchive(String CPName) {

        if (WeatherConsts.DAEMON_KWEATHER.equals(CPName)) {
            return new KWeatherImageArchive();
        } else if (WeatherConsts.DAEMON_JPWEATHER.equals(CPName)) {
            return new JPWeatherImageArchive();
        } else if (WeatherConsts.DAEMON_CMAWEATHER.equals(CPName)) {
            return new CmaWeatherImageArchive();
        } else {
            return new AccuWeatherImageArchive();
        }
    }

}
