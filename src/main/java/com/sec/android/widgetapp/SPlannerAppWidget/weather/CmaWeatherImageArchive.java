/*
 * Maps this provider's icon codes to drawable ids. Codes 100 and 102 are kept whole and pick a day
 * or night image. Every other code is reduced modulo 100 before the switch, and codes without a
 * case yield 0 instead of a drawable.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import com.sec.android.widgetapp.SPlannerAppWidget.R;

public class CmaWeatherImageArchive extends AbstractWeatherImageArchive {

    @Override
    public int getImage(int iconNum) {
        // Only case 0 leaves this starting value untouched. So 0, 200, -100 and other multiples of
        // 100 except 100 itself give weather_01.
        int iconResource = R.drawable.weather_01;
        int uniqueNum;

        // Codes 100 and 102 are kept whole because 100 % 100 = 0 and 102 % 100 = 2 would land on
        // cases 0 and 2. For example, 153 becomes 53 (fog, weather_05) and 107 becomes 7 (rain,
        // weather_04). Negative codes keep their sign under %, so -5 reaches the default.
        if (iconNum == 100 || iconNum == 102)
            uniqueNum = iconNum;
        else
            uniqueNum = iconNum % 100;

        switch (uniqueNum) {
            case 0:
                break;

            case 1:
                iconResource = R.drawable.weather_03;
                break;

            case 2:
                // cloudy
                iconResource = R.drawable.weather_02;
                break;

            case 3:
                // overcast
                iconResource = R.drawable.weather_07;
                break;

            case 4:
                // shower
                iconResource = R.drawable.weather_08;
                break;

            case 5:
                // thunder shower
                iconResource = R.drawable.weather_40;
                break;

            case 6:
            case 19:
                // hail, wet snow
                iconResource = R.drawable.weather_13;
                break;

            case 7:
            case 8:
            case 21:
                // rain
                iconResource = R.drawable.weather_04;
                break;

            case 9:
            case 22:
            case 23:
                // light rain
                iconResource = R.drawable.weather_39;
                break;

            case 10:
            case 11:
            case 12:
            case 24:
            case 25:
                // heavy rain
                iconResource = R.drawable.weather_06;
                break;

            case 13:
                // rain snow
                iconResource = R.drawable.weather_11;
                break;

            case 14:
            case 15:
            case 26:
                // snow
                iconResource = R.drawable.weather_10;
                break;

            case 16:
            case 27:
            case 28:
                // snow, heavy snow
                iconResource = R.drawable.weather_12;
                break;

            case 17:
                // snow storm
                iconResource = R.drawable.weather_14;
                break;

            case 18:
            case 53:
                // fog
                iconResource = R.drawable.weather_05;
                break;

            case 20:
            case 29:
            case 30:
            case 31:
                // sand storm
                iconResource = R.drawable.weather_41;
                break;

            case 32:
                // undef
                iconResource = 0;
                break;

            case 100:
                // The image is chosen from WeatherManager.isNight() at call time, so the same code
                // can give weather_18 or weather_01 depending on when it is called.
                if (WeatherManager.isNight())
                    iconResource = R.drawable.weather_18;
                else
                    iconResource = R.drawable.weather_01;
                break;

            case 102:
                if (WeatherManager.isNight())
                    iconResource = R.drawable.weather_19;
                else
                    iconResource = R.drawable.weather_02;
                break;

            // Any remainder without a case returns 0, for example 33 to 52 or 54 to 99.
            default:
                // undef
                iconResource = 0;
                break;
        }
        return iconResource;
    }

}
