/*
 * Turns this provider's icon codes into drawable ids. Codes that share a look are grouped onto one
 * image, and any code without a case falls back to weather_01.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import com.sec.android.widgetapp.SPlannerAppWidget.R;

public class AccuWeatherImageArchive extends AbstractWeatherImageArchive {

    @Override
    public int getImage(int iconNum) {
        // Stays weather_01 for any code without a case, such as 0, 27, 28, anything above 44 or a
        // negative value. Every path therefore returns a real drawable id and never 0.
        int iconResource = R.drawable.weather_01;
        switch (iconNum) {
            case 1:
            case 2:
                //sunny
                iconResource = R.drawable.weather_01;
                break;
            case 3:
            case 4:
            case 5:
                //few cloudy
                iconResource = R.drawable.weather_02;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                //cloudy
                iconResource = R.drawable.weather_03;
                break;
            case 11:
                //fog
                iconResource = R.drawable.weather_05;
                break;
            case 12:
            // Codes 39 and 40 join 12 on the shower image. For example, getImage(40) returns
            // weather_04, the same id that code 13 gets.
            case 39:
            case 40:
                //shower
                iconResource = R.drawable.weather_04;
                break;
            case 13:
                //rain with sunny
                iconResource = R.drawable.weather_04;
                break;
            case 14:
                //rain with snow
                iconResource = R.drawable.weather_07;
                break;
            case 15:
            case 41:
            case 42:
                //thunderstorm
                iconResource = R.drawable.weather_08;
                break;
            case 16:
            case 17:
                //snowing
                iconResource = R.drawable.weather_09;
                break;
            case 18:
                //rain
                iconResource = R.drawable.weather_06;
                break;
            case 19:
                //snow with sunny
                iconResource = R.drawable.weather_10;
                break;
            case 20:
            case 21:
                //ice with sunny
                iconResource = R.drawable.weather_11;
                break;
            case 22:
            case 23:
            case 44:
                //rain with ice
                iconResource = R.drawable.weather_12;
                break;
            // Codes 24 to 26 share weather_13. Codes 27 and 28 have no case and keep the initial
            // weather_01.
            case 24:
            case 25:
            case 26:
                //ice
                iconResource = R.drawable.weather_13;
                break;
            case 29:
                //rain with ice
                iconResource = R.drawable.weather_14;
                break;
            case 30:
                //hot weather
                iconResource = R.drawable.weather_15;
                break;
            case 31:
                //cold weather
                iconResource = R.drawable.weather_16;
                break;
            case 32:
                //windy
                iconResource = R.drawable.weather_17;
                break;
            // Code 43 reuses weather_10, the same image as code 19.
            case 43:
                //snow with cloudy
                iconResource = R.drawable.weather_10;
                break;
            case 33:
                //night
                iconResource = R.drawable.weather_18;
                break;
            // Codes 34 through 37 all resolve to weather_19 even though their labels differ. Among
            // the neighbouring codes, only 38 uses weather_20.
            case 34:
                //partly cloudy
                iconResource = R.drawable.weather_19;
                break;
            case 35:
                iconResource = R.drawable.weather_19;
                break;
            case 36:
                //cloudy
                iconResource = R.drawable.weather_19;
                break;
            case 37:
                //hazy
                iconResource = R.drawable.weather_19;
                break;
            case 38:
                //clear cloudy
                iconResource = R.drawable.weather_20;
                break;
            // Unlisted codes leave the initial weather_01 in place instead of returning 0.
            default:
                break;
        }
        return iconResource;
    }
}
