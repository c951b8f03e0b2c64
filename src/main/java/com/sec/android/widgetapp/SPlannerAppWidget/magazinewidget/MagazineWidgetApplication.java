package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the magazine widget's rotation provider.
 */
public class MagazineWidgetApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
