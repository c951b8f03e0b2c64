/*
 * Hosts one widget theme, picked from the theme-name extra of the launching intent, and passes
 * lifecycle, touch and reload calls on to it. On create it binds to SPlannerService and, once
 * connected, registers a callback. The service's string notifications arrive on a binder thread in
 * valueChanged and are posted to mServiceHandler, which refreshes the theme on the main thread for
 * time, date, timezone, date-format and share changes. A content observer on calendar events also
 * refreshes the theme. onDestroy drops the observer, the callback, queued messages and the binding
 * before destroying the theme.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.MotionEvent;

import com.sec.android.touchwiz.appwidget.IWidgetObserver;

public class SPlannerAppWidgetActivity extends Activity implements IWidgetObserver {
    private Handler mHandler = new Handler();
    private ContentResolver mContentResolver;
    private ActivityWidgetTheme mTheme;
	String mThemeName;

	public ActivityWidgetTheme getWidgetTheme() {
		return mTheme;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, SPlannerService.class);
		// Binding is asynchronous, so mService stays null until onServiceConnected runs. onDestroy
		// unbinds through the same application context.
		getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		mContentResolver = getContentResolver();

		// setTheme reads this name, so it must be set before the call below.
		mThemeName = getIntent().getStringExtra("com.samsung.sec.android.SAMSUNG_WIDGET.themename");
		// With notifyForDescendants true, changes to any URI under Events also trigger a refresh.
		mContentResolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, mObserver);
		// Must run before onResume, which calls into mTheme.
		setTheme();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		mTheme.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTheme.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A fresh theme object replaces the current one, so it is resumed here because the normal
		// onResume has already passed.
		setTheme();
		mTheme.onResume();
	}

	public void fireOnPause() {
	}

	public void fireOnResume() {
	}
	
	@Override
	protected void onDestroy() {
		mContentResolver.unregisterContentObserver(mObserver);
		// The callback is unregistered while the binder is still live, and queued UPDATE_TIME
		// messages are removed. Nulling mServiceHandler makes any later valueChanged on the binder
		// thread drop its value instead of refreshing a destroyed theme.
		if (mBound) {
			if (mService != null) {
				try {
					mService.unregisterCallback(mCallback);
					if (mServiceHandler != null) {
						mServiceHandler.removeCallbacksAndMessages(null);
						mServiceHandler = null;
					}
				} catch (RemoteException e) {
				}
			}

			mBound = false;
		}
		getApplicationContext().unbindService(mConnection);

		mObserver = null;
		mTheme.onDestroy();
		super.onDestroy();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// The theme gets the event first, and Activity's default handling runs only when the theme
		// does not consume it.
		if (!mTheme.onTouchEvent(event)) {
			return super.onTouchEvent(event);
		}
		return true;
    }

	public void reloadCurrentDayEvents() {
		mTheme.reloadCurrentDayEvents();
	}

	private void setTheme() {
		// "X" and "X_mini" share a theme class and differ only in the name passed on. Any name not
		// listed, including an unknown one, gets MonthTheme, and weather init runs only there when
		// the feature is enabled.
		if (mThemeName.equals("Agenda") || mThemeName.equals("Agenda_mini"))
			mTheme = new AgendaTheme(this, mThemeName);
		else if (mThemeName.equals("Task") || mThemeName.equals("Task_mini"))
			mTheme = new TaskTheme(this, mThemeName);
		else if (mThemeName.equals("Today") || mThemeName.equals("Today_mini"))
			mTheme = new TodayTheme(this, mThemeName);
        else if(mThemeName.equals("Days"))
            mTheme = new DaysTheme(this);
		else {
			mTheme = new MonthTheme(this, mThemeName);
			if(Feature.isWeatherEnabled(this)) {
				((MonthTheme)mTheme).init();
            }        
		}
	}

	ISPlannerService mService;
	boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ISPlannerService.Stub.asInterface(service);
			mBound = true;
			try {
				if (mService != null) {
					mService.registerCallback(mCallback);
				}
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBound = false;
		}
	};

	/**
	 * valueChanged runs on a binder thread, so the value is handed to a handler created on the
	 * main thread and the theme is only touched there.
	 */
	private ISPlannerServiceCallback mCallback = new ISPlannerServiceCallback.Stub() {
		public void valueChanged(String value) {
			if (mServiceHandler != null && mHandler != null) {
				mServiceHandler.sendMessage(mHandler.obtainMessage(UPDATE_TIME, value));
			}
		}
	};

	final static int UPDATE_TIME = 1;

	private Handler mServiceHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TIME:
				String value = (String) msg.obj;
				// Only these five strings trigger a refresh, and any other value is ignored. They
				// match the actions SPlannerService listens for, with TIME_SET also covering its
				// weather updates.
				if (value.equals("com.android.calendar.CHANGESHARE") || value.equals("android.intent.action.TIMEZONE_CHANGED") 
						|| value.equals("android.intent.action.TIME_SET") || value.equals("android.intent.action.DATE_CHANGED") 
						|| value.equals("clock.date_format_changed")) {
					Log.d("myTest", "[SPlannerAppWidgetActivity] value: " + value);
					if (mTheme != null) {
						mTheme.onRefresh();
					}
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Its Handler is created on the main thread, so onChange runs there. selfChange is ignored and
	 * every change refreshes.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mTheme != null) {
				mTheme.onRefresh();
			}
		}
	};
}
