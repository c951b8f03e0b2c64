package com.sec.android.widgetapp.SPlannerAppWidget.weather;

import com.sec.android.widgetapp.SPlannerAppWidget.R;

public class JPWeatherImageArchive extends AbstractWeatherImageArchive {

    @Override
    public int getImage(int iconNum) {
        // No listed code maps to weather_01, so this drawable appears only for codes not in the
        // switch, for example 100, 860 or 999.
        int iconResource = R.drawable.weather_01;
        // Codes are grouped by the drawable they show, not by leading digit. For example 200 gives
        // weather_03 but 201 gives weather_02. Java rejects duplicate case labels, so check that a
        // code is absent before adding it.
        switch (iconNum) {
            case 101:   // sunny
            case 110:   // sunny to cloudy
            case 111:   // sunny to rain
            case 132:   // cloudy to sunny
            case 201:   // clear
            case 210:   // clear to ice
            case 211:   // clear to snow
            case 223:   // clear to ice
                iconResource = R.drawable.weather_02;
                break;

            case 102:   // sunny to ice
            case 103:   // sunny to snow
            case 106:   // sunny to ice
            case 107:   // sunny to ice storm
            case 108:   // sunny to ice storm
            case 112:   // sunny to rain snow
            case 113:   //sunny to ice storm
            case 114:   //sunny to rain snow
            case 118:   // sunny to ice
            case 119:   // sunny to ice
            case 120:   // sunny to snow rain
            case 121:   // sunny to ice storm
            case 122:   // sunny to ice storm
            case 125:   // sunny to cloudy
            case 126:   // sunny to sunset
            case 127:   // sunny to cloudy
            case 128:   // sunny to sunset
            case 129:   // sunny to rain snow
            case 140:   // sunny to sunset
            case 301:   // over cast to sunny
            case 311:   // over cast to sunny
            case 316:   // over cast to sunny
            case 320:   // over cast to sunny
            case 323:   // over cast to sunny
            case 324:   // over cast to sunset
            case 325:   // over cast to sunset
                iconResource = R.drawable.weather_07;
                break;

            case 104:   // sunny to cloudy
            case 105:   // sunny to cloudy
            case 115:   // sunny to rain snow
            case 116:   // sunny to rain snow
            case 117:   // sunny to snow
            case 160:   // sunny to rain snow
            case 170:   // dusty to sunny
            case 181:   // sunny to snow
            case 361:   // foggy to sunny
            case 401:   // cloudy to sunny
            case 411:   // cloudy to sunny
            case 420:   // storm to sunny
                iconResource = R.drawable.weather_11;
                break;

            case 200:   // snow
            case 209:   // ice
            case 231:   // rain
                iconResource = R.drawable.weather_03;
                break;

            case 202:   // snow to ice
            case 203:   // snow to rain
            case 206:   // snow to rain
            case 207:   // snow to ice
            case 208:   // snow to rain
            case 212:   // snow to rain
            case 213:   // snow
            case 214:   // snow to ice
            case 218:   // snow to snow sleet
            case 219:   // snow to ice
            case 220:   // snow
            case 221:   // snow to ice
            case 222:   // snow to rain
            case 224:   // ice
            case 225:   // ice to rain snow
            case 226:   // ice to rain snow
            case 227:   // ice to rain
            case 240:   // rain storm
            case 302:   // snow storm
            case 313:   // snow storm
            case 317:
            case 321:   // snow storm
            case 852:   // heavy snow
            case 862:   // heavy snow
            case 872:   // heavy snow
            case 882:   // heavy snow
                iconResource = R.drawable.weather_13;
                break;

            case 204:   // rain to rain snow
            case 205:   // rain snow
            case 215:   // rain snow
            case 216:   // rain to snow
            case 217:   // rain to ice
            case 228:   // ice to snow
            case 229:   // heavy snow
            case 230:   // heavy snow
            case 250:   // snow sleet
            case 260:   // ice
            case 270:   // ice sleet
            case 281:   // snow rain
            case 340:   // ice
            case 371:   // sleet to snow
            case 400:   // snow
            case 402:   // snow to sleet
            case 405:   // snow sleet
            case 406:   // sleet
            case 407:   // snow
            case 413:   // sleet
            case 421:   // storm
            case 425:   // snow sleet
            case 426:   // sleet
            case 427:   // sleet
            case 430:   // sleet
            case 450:   // rain snow
                iconResource = R.drawable.weather_12;
                break;

            // In the 850 to 884 codes the last digit picks the drawable. 0 and 3 give weather_06,
            // 1 gives weather_09, 2 gives weather_13, 4 gives weather_14, and 5 gives weather_07
            // (855 and 865 only). 860, 870 and 880 are not listed and fall back to weather_01.
            case 300:   // cloudy to rain
            case 304:   // cloudy to waterstorm
            case 306:   // cloudy to waterstorm
            case 308:   // dusty to cloudy
            case 328:   // cloudy to waterstorm
            case 329:   // rain storm
            case 350:   // rain
            case 850:   // heavy rain
            case 853:   // heavy rain
            case 863:   // heavy rain
            case 873:   // heavy rain
            case 883:   // heavy rain
                iconResource = R.drawable.weather_06;
                break;

            case 303:   // cloudy to waterstorm
            case 309:   // cloudy to waterstorm
            case 314:   // cloudy to sleet
            case 315:   // cloudy to sleet
            case 322:   // heavy snow
            case 326:   // waterstorm
            case 327:   // rain storm
            case 403:   // storm
            case 409:   // sleet to snow
            case 414:   // waterstorm
            case 422:   // sleet
            case 423:   // sleet
            case 424:   // sleet to rain
            case 854:   // heavy sleet
            case 864:   // heavy sleet
            case 874:   // heavy sleet
            case 884:   // heavy sleet
                iconResource = R.drawable.weather_14;
                break;

            case 550:   // getting cold
                iconResource = R.drawable.weather_15;
                break;

            // This is a second group that also yields weather_02, alongside 101 and the other
            // codes in the first group.
            case 552:   // clear
            case 562:   // clear
            case 572:   // clear
            case 582:   // clear
                iconResource = R.drawable.weather_02;
                break;

            // These codes share weather_07 with the 102 group above.
            case 553:   // clear snow
            case 558:   // ice storm verystrong
            case 563:   // tornado
            case 568:   // tornado
            case 573:   // tornado
            case 583:   // tornado
            case 855:   // heavy snow
            case 865:   // heavy snow
                iconResource = R.drawable.weather_07;
                break;

            // These four are the only codes that give weather_09.
            case 851:   // lightning (strong)
            case 861:   // lightning
            case 871:   // waterstorm
            case 881:   // waterstorm
                iconResource = R.drawable.weather_09;
                break;

            default:
                break;
        }
        return iconResource;
    }

}
