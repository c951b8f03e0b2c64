/*
 * Exposes one operation through ContentProvider.call, since the data methods do nothing and return
 * null or zero. For the method name "magazineWidgetRotation()", the widget id and spans are read
 * from the extras. They are passed on only when AppWidgetManager reports that the id belongs to
 * MagazineAppWidgetProvider, whose magazineWidgetRotation does the work. Its boolean result comes
 * back in a Bundle, and any other method name goes to the ContentProvider default.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.magazinewidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class MagazineWidgetRotationProvider extends ContentProvider
{
    private static String EXTRA_WIDGET_ID = "extra_widget_id";
    private static String EXTRA_SPAN_X = "extra_span_x";
    private static String EXTRA_SPAN_Y = "extra_span_y";

    /**
     * No setup happens here; the context is fetched from MagazineWidgetApplication on each call
     * instead.
     */
    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public Bundle call(String method, String argument, Bundle extras)
    {
        Bundle bundle;

        // Only this exact string is handled, and extras must be non-null for it, since getInt is
        // called on it directly.
        if ("magazineWidgetRotation()".equals(method))
        {
            // A missing key gives -1, which is passed on unchanged.
            int spanX = extras.getInt(EXTRA_SPAN_X, -1);
            int spanY = extras.getInt(EXTRA_SPAN_Y, -1);
            int widgetId = extras.getInt(EXTRA_WIDGET_ID, -1);
            bundle = magazineWidgetRotation(widgetId, spanX, spanY);
        }
        else
        {
            bundle = super.call(method, argument, extras);
        }
        return bundle;
    }

    private Bundle magazineWidgetRotation(int widgetId, int spanX, int spanY)
    {
        boolean isRotationSuccess = false;
        
        Bundle returnBundle = new Bundle();

        Context context = MagazineWidgetApplication.getAppContext();
        // With no application context the result stays false.
        if (context != null)
        {
            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo info = widgetMgr.getAppWidgetInfo(widgetId);
            // A widget id that is missing or no longer placed has no info, and is left alone.
            String classname = info == null ? null : info.provider.getClassName();

            /* MagazineAppWidgetProvider Class */
            MagazineAppWidgetProvider provider = new MagazineAppWidgetProvider();

            // A null class name, or one from another provider, fails this check and leaves the
            // result false.
            if (MagazineAppWidgetProvider.class.getName().equals(classname))
            {
                isRotationSuccess = provider.magazineWidgetRotation(context, widgetId, spanX, spanY);
            }
        }

        // Callers read the outcome under this key; it is true only when the provider reported
        // success.
        returnBundle.putBoolean("return magazineWidgetRotation()", isRotationSuccess);

        return returnBundle;
    }

}
