/*
 * Bound service that turns system time, date, timezone and date-format changes, calendar share
 * changes and weather updates into string notifications for its clients. Clients add and remove
 * callbacks through mBinder, and every notification goes through mHandler, which sends the string
 * to each registered callback. Weather updates are sent as the ACTION_TIME_CHANGED string, so
 * clients handle them like a clock change. Changes to the system date_format setting are re-sent
 * as a "clock.date_format_changed" broadcast, which reaches clients through the service's own
 * receiver. onDestroy undoes each registration made in onCreate.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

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
import android.util.Log;

import com.sec.android.widgetapp.SPlannerAppWidget.weather.WeatherManager;

public class SPlannerService extends Service {
	private static final String TAG = "SPlannerService";

    public BroadcastReceiver mBroadcastReceiver;
	private DateFormatObserver mDateFormatObserver;
	private WeatherManager mWeather;
	
	final private int MSG_WEATHER_SETTING_CHANGED = 0x12c0;
    final private int MSG_WEATHER_DATA_UPDATED    = 0x12c1;

	// These are the registered client callbacks
	final RemoteCallbackList<ISPlannerServiceCallback> mCallbacks = new RemoteCallbackList<ISPlannerServiceCallback>();

	/**
	 * Share changes store their key/value pair in preferences before clients are notified, so a
	 * refresh already sees the new value. Every received action is then forwarded as its plain
	 * string.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if(action.equals("com.android.calendar.CHANGESHARE")) {
					Log.d("myTest", "[SPlannerService] onReceive : key = " + intent.getStringExtra("key") + ", value = " + intent.getStringExtra("value"));
					Utils.SetPreferenceFromCalendar(context, intent.getStringExtra("key"), intent.getStringExtra("value"));
				}
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_TIME, action));
			}
		}
	};

	/**
	 * Only register and unregister are exposed, and null callbacks are ignored. RemoteCallbackList
	 * also drops callbacks whose process dies.
	 */
	private final ISPlannerService.Stub mBinder = new ISPlannerService.Stub() {
		public void registerCallback(ISPlannerServiceCallback cb) {
			if (cb != null) {
				mCallbacks.register(cb);
			}
		}

		public void unregisterCallback(ISPlannerServiceCallback cb) {
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}
	};

	final static int UPDATE_TIME = 1;

	/**
	 * Runs on the thread that created the service. beginBroadcast must always be paired with
	 * finishBroadcast, and a RemoteException from one client is skipped so the rest still receive
	 * the value.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TIME:
				String value = (String) msg.obj;
				final int N = mCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					try {
						mCallbacks.getBroadcastItem(i).valueChanged(value);
					} catch (RemoteException e) {
					}
				}
				mCallbacks.finishBroadcast();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction("clock.date_format_changed");
		filter.addAction("com.android.calendar.CHANGESHARE");
		// The permission argument means only broadcasters holding CHANGE_SHARE are delivered to
		// this receiver.
		registerReceiver(mReceiver, filter, Manifest.permission.CHANGE_SHARE, null);
		
		/*Weather*/
        if(Feature.isWeatherEnabled(getApplicationContext())) {
			mWeather = WeatherManager.getInstance(  getApplicationContext());
			mWeather.startCurrentLocationWeatherDataService();
			mWeather.updateWeatherInfo();
			
			if(WeatherManager.isReceiverEnabled) {
				mBroadcastReceiver = new WeatherBroadcastReceiver();
				IntentFilter filter_weather = new IntentFilter();
				filter_weather.addAction(mWeather.ACTION_WEATHER_SETTING_CHANGED);
				filter_weather.addAction(mWeather.ACTION_WEATHER_DATA_UPDATED);
				filter_weather.addAction(mWeather.ACTION_WEATHER_DATE_SYNC);
				// DATE_CHANGED is also in this filter, but WeatherBroadcastReceiver acts only on
				// the three weather actions, so date changes reach clients through mReceiver
				// alone.
				filter_weather.addAction(Intent.ACTION_DATE_CHANGED);
				registerReceiver(mBroadcastReceiver, filter_weather);
				Log.d(TAG, "registerReceiver: " + mWeather.ACTION_WEATHER_SETTING_CHANGED );
				Log.d(TAG, "registerReceiver: " + mWeather.ACTION_WEATHER_DATA_UPDATED );
				Log.d(TAG, "registerReceiver: " + mWeather.ACTION_WEATHER_DATE_SYNC);
			}
		}
        
        mDateFormatObserver = new DateFormatObserver();
        // Watches the system date_format setting, including descendant URIs.
        getContentResolver().registerContentObserver(Uri.parse("content://settings/system/date_format"), true, mDateFormatObserver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (mCallbacks != null) {
			// kill unregisters every callback. Removing queued UPDATE_TIME messages keeps the
			// handler from starting a broadcast after that.
			mCallbacks.kill();
		}
		if (mHandler != null) {
			mHandler.removeMessages(UPDATE_TIME);
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if(mDateFormatObserver != null) {
			getContentResolver().unregisterContentObserver(mDateFormatObserver);
		}
		
		/*Weather*/
		// Both are set only where onCreate started weather, so they are released even if weather was turned off since.
		if( mWeather != null ) {
			mWeather.stopCurrentLocationWeatherDataService();
		}
		
		if( mBroadcastReceiver != null && WeatherManager.isReceiverEnabled ) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	private class DateFormatObserver extends ContentObserver {
		public DateFormatObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// This relay reaches mReceiver, which is filtered for this action, and from there
			// every client.
			sendBroadcast(new Intent("clock.date_format_changed"));
		}
	}

    private class WeatherBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {   
        	Log.d(TAG, "onReceive:" + intent.getAction());
        	// The feature is checked again at receive time, and when it is off the broadcast is
        	// only logged.
        	if(!Feature.isWeatherEnabled(getApplicationContext())) {
                Log.d(TAG, "No Weather Service.");
        	}else {
            	String action = intent.getAction();
                if(mWeather.ACTION_WEATHER_SETTING_CHANGED.equals(action) || mWeather.ACTION_WEATHER_DATA_UPDATED.equals(action) || mWeather.ACTION_WEATHER_DATE_SYNC.equals(action)) {
    				// ACTION_TIME_CHANGED is "android.intent.action.TIME_SET", one of the strings
    				// the activity refreshes on, so weather updates reuse the time-change path.
    				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_TIME, Intent.ACTION_TIME_CHANGED));
                }
        	}
    	}
    };
}
