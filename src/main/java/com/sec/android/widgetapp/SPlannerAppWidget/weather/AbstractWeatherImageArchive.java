/*
 * Contract that maps a provider's numeric weather icon code to a drawable resource id.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.weather;

public abstract class AbstractWeatherImageArchive {

    public abstract int getImage(int iconNum);

}
