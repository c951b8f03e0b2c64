/*
 * Bound service that passes change notices on to registered remote callbacks. Clients register
 * through the binder. Time, date, time zone, date format and other broadcasts reach mReceiver,
 * which posts the action string to mHandler, and the handler calls valueChanged on every callback.
 * When the weather feature is on at creation, the service also starts the weather data service and
 * reports weather broadcasts as a time change. A settings observer re-broadcasts date format
 * changes so they follow the same path.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.sec.android.widgetapp.SPlannerAppWidget.Feature;
import com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerService;
import com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerServiceCallback;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;
import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

public class SPlannerService extends Service {
    private static final String TAG = "SPlannerService";

    /**
     * Message codes. Only SEND_MSG is posted in this class; the two weather codes are read by
     * WeatherHandler.
     */
    private static final int SEND_MSG = 1;
    private static final int MSG_WEATHER_SETTING_CHANGED = 4800;
    private static final int MSG_WEATHER_DATA_UPDATED = 4801;

    /**
     * Tracks remote clients and drops those whose process dies. Each pass over the list must be
     * bracketed by beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<ISPlannerServiceCallback> mCallbacks
    = new RemoteCallbackList<ISPlannerServiceCallback>();
    /**
     * Posts the action instead of dispatching it here, so every notice reaches callbacks through
     * the one handler path.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                mHandler.sendMessage(mHandler.obtainMessage(SEND_MSG, action));
            }
        }
    };

    private WeatherManager mWeather;
    private BroadcastReceiver mWeatherReceiver;
    private DateFormatObserver mDateFormatObserver;

    /**
     * Null callbacks are ignored, and RemoteCallbackList does not add the same binder twice.
     */
    private final ISPlannerService.Stub mBinder = new ISPlannerService.Stub() {
        @Override
        public void registerCallback(ISPlannerServiceCallback cb) {
            if(cb != null) {
                mCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallback(ISPlannerServiceCallback cb) {
            if(cb != null) {
                mCallbacks.unregister(cb);
            }
        }
    };

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case SEND_MSG: {
                final String value = (String) msg.obj;
                // beginBroadcast takes a snapshot of the live callbacks and returns their count.
                // finishBroadcast must run before the next beginBroadcast, or the list throws
                // IllegalStateException.
                int N = mCallbacks.beginBroadcast();
                for(int i = 0; i < N; ++i) {
                    try {
                        // A client that fails with RemoteException is skipped, so the rest still
                        // get the value.
                        mCallbacks.getBroadcastItem(i).valueChanged(value);
                    } catch(RemoteException e) {
                    }
                }
                mCallbacks.finishBroadcast();
                break;
            }
            default:
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // DateFormatObserver below sends this action, so a date format setting change reaches
        // callbacks through this receiver.
        filter.addAction("clock.date_format_changed");
        filter.addAction("com.sec.android.intent.CHANGE_SHARE");
        filter.addAction("com.sec.android.widgetapp.SPlannerAppWidget.PERMISSION_CHANGED");
        filter.addAction("REFRESH_WIDGETS");
        registerReceiver(mReceiver, filter);

        // mWeather is set only when the feature is on at creation time, so otherwise it stays
        // null.
        if (Feature.isWeatherEnabled(getApplicationContext())) {
            mWeather = WeatherManager.getInstance(getApplicationContext());

            mWeather.startCurrentLocationWeatherDataService();
            mWeather.updateWeatherInfo();

            if (WeatherManager.isReceiverEnabled) {
                mWeatherReceiver = new WeatherBroadcastReceiver();

                IntentFilter weatherFilter = new IntentFilter();
                weatherFilter.addAction(mWeather.ACTION_WEATHER_SETTING_CHANGED);
                weatherFilter.addAction(mWeather.ACTION_WEATHER_DATA_UPDATED);
                weatherFilter.addAction(mWeather.ACTION_WEATHER_DATE_SYNC);
                // Date change is in this filter but is not among the actions the weather receiver
                // acts on, so only mReceiver reports it.
                weatherFilter.addAction(Intent.ACTION_DATE_CHANGED);
                registerReceiver(mWeatherReceiver, weatherFilter);
            }
        }

        mDateFormatObserver = new DateFormatObserver();
        // Watches the system date format setting and its descendant URIs, because
        // notifyForDescendants is true.
        this.getContentResolver().registerContentObserver(
                Uri.parse("content://settings/system/date_format"), true, mDateFormatObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public void onDestroy(){
        // kill unregisters every callback. Removing pending SEND_MSG messages keeps the handler
        // from dispatching to the killed list.
        if(mCallbacks != null) {
            mCallbacks.kill();
        }
        if(mHandler != null) {
            mHandler.removeMessages(SEND_MSG);
        }
        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if(mDateFormatObserver != null ){
            this.getContentResolver().unregisterContentObserver(mDateFormatObserver);
        }

        // mWeather and mWeatherReceiver are set only where onCreate started the weather service
        // and registered the receiver, so both are released even if weather was turned off since.
        if (mWeather != null) {
            mWeather.stopCurrentLocationWeatherDataService();
        }
        if (mWeatherReceiver != null && WeatherManager.isReceiverEnabled) {
            unregisterReceiver(mWeatherReceiver);
        }
    }

    /**
     * Refreshes weather info on setting-change or data-update messages, but only while the weather
     * feature is still enabled.
     */
    private class WeatherHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WEATHER_SETTING_CHANGED:
                case MSG_WEATHER_DATA_UPDATED:
                    if (Feature.isWeatherEnabled(getApplicationContext())) {
                        mWeather.updateWeatherInfo();
                    }
                    break;
            }
        }
    }

    private class WeatherBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.d(TAG, "onReceive:"+intent.getAction());

                // The feature is checked again on each broadcast, because it can be turned off
                // after onCreate registered this receiver.
                if (!Feature.isWeatherEnabled(getApplicationContext())) {
                    Log.d(TAG, "No Weather Service.");
                    return;
                }
                String action = intent.getAction();
                if (mWeather.ACTION_WEATHER_SETTING_CHANGED.equals(action)
                        || mWeather.ACTION_WEATHER_DATA_UPDATED.equals(action)
                        || mWeather.ACTION_WEATHER_DATE_SYNC.equals(action)) {
                    // All three weather actions reach clients as ACTION_TIME_CHANGED rather than
                    // under their own names.
                    mHandler.sendMessage(mHandler.obtainMessage(SEND_MSG,
                            Intent.ACTION_TIME_CHANGED));
                }
            }
        }
    };

    /**
     * The Handler passed to super uses the looper of the thread that builds it, which is
     * onCreate's thread, so onChange runs there.
     */
    private class DateFormatObserver extends ContentObserver {

        public DateFormatObserver() {
            super(new Handler());
        }

        @Override
         public void onChange(boolean selfChange) {
             super.onChange(selfChange);

             sendBroadcast(new Intent("clock.date_format_changed"));
        }
    };
}
