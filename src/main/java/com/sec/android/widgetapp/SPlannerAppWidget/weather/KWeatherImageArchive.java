/*
 * Maps codes 1 to 40 onto drawable ids in contiguous ranges; for example, codes 10 to 17 all map
 * to weather_06. Any code outside 1 to 40 returns 0.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import com.sec.android.widgetapp.SPlannerAppWidget.R;

public class KWeatherImageArchive extends AbstractWeatherImageArchive {

    @Override
    public int getImage(int iconNum) {
        // Starts at 0 rather than weather_01 as the other archives do, so an unknown code gives no
        // drawable.
        int iconResource = 0;
        switch (iconNum) {
            case 1:
                iconResource = R.drawable.weather_01;
                break;

            case 2:
            case 5:
            case 6:
                iconResource = R.drawable.weather_02;
                break;

            case 3:
            case 4:
                iconResource = R.drawable.weather_03;
                break;

            case 7:
                iconResource = R.drawable.weather_04;
                break;

            case 8:
            case 9:
                iconResource = R.drawable.weather_07;
                break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                iconResource = R.drawable.weather_06;
                break;

            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                iconResource = R.drawable.weather_12;
                break;

            case 23:
            case 24:
            case 25:
                iconResource = R.drawable.weather_10;
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                iconResource = R.drawable.weather_13;
                break;

            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                iconResource = R.drawable.weather_14;
                break;

            case 36:
            case 37:
            case 38:
                iconResource = R.drawable.weather_11;
                break;

            // Codes 39 and 40 are single-code cases: getImage(39) returns weather_08 and
            // getImage(40) returns weather_05.
            case 39:
                iconResource = R.drawable.weather_08;
                break;

            case 40:
                iconResource = R.drawable.weather_05;
                break;

            // Covers 0, negative values and anything above 40. Callers must treat the 0 result as
            // "no icon".
            default:
                iconResource = 0;
                break;
        }
        return iconResource;
    }

}
