/*
 * Hosts calendar widget instances for a surface-widget client. For each instance it picks a theme
 * by theme name, keeps it in a list keyed by instance id, and forwards inflate, resume, pause and
 * destroy calls to it. On a content request it binds a planner service and registers observers for
 * calendar events and the calendar cache. Service callbacks are handed to a handler and fan out to
 * every theme as refresh or go-to-today calls. Event-table changes are counted and debounced into
 * one delayed refresh. The binding and observers are shared by all instances and are released only
 * in the no-argument onDestroy.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.CalendarContract;
import android.view.View;

import com.samsung.surfacewidget.SurfaceWidgetClient;
import com.samsung.surfacewidget.SurfaceWidgetProviderInfo;
import com.samsung.surfacewidget.SurfaceWidgetRenderer;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.PermissionHelper;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.activity.LaunchPermissionActivity;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.RuntimePermissionList;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base.RuntimePermissionInfo;
import com.sec.android.widgetapp.SPlannerAppWidget.minitodaywidget.TodayTheme;
import com.sec.android.widgetapp.SPlannerAppWidget.monthwidget.MonthTheme;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.CalendarUtils;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;

import java.util.ArrayList;

public class SPlannerSurfaceWidget extends SurfaceWidgetClient {
    private static final String TAG = SPlannerSurfaceWidget.class.getSimpleName();
    /**
     * Read once per process; onConfigurationChanged checks its prefix.
     */
    private static final String mProductName = SystemProperties.get("ro.product.name");
    /**
     * Shared by all instances. Each onContentRequest overwrites it from the provider info, and
     * when that info is null the name from the previous request is used again.
     */
    private String mThemeName;

    /**
     * Bound to the looper of the thread that constructs this object. Service messages are obtained
     * from it, and the debounced database refresh is posted on it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Becomes true only after the callback has been registered on a connected service, and
     * onDestroy unregisters the callback only in that case.
     */
    private boolean mServiceBounded = false;
    /**
     * Lets onDestroy unbind only when bindService has actually been called.
     */
    private boolean mBindRequested = false;
    /**
     * Holds one entry per instance that has a theme. Lookups search it linearly by instance id,
     * and every refresh or go-to-today fan-out walks it in order.
     */
    private final ArrayList<SurfaceWidgetInfo> mWidgetThemeList = new ArrayList<SurfaceWidgetInfo>();
    private ISPlannerService mService;
    private static final String HOME_THEME_CHANGED = "com.sec.android.app.themechooser.HOME_THEME_CHANGED";
    private static final int SEND_MSG = 1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * For refresh immediately
     */
    public void needImmediateRefreshInObserver() {
        // Zero makes the next acted-on event change look more than 900 ms after the last one, so
        // its refresh is posted with no delay.
        mLastSyncFeedbackMillis = 0;
    }

    public void onContentRequest(int instance) {
        Log.d(TAG, "[SPlannerSurface] onContentRequest.instance: " + instance);

        // The bind is requested on every content request, through the application context;
        // onDestroy uses the same context and connection to unbind.
        Intent intent = new Intent(ISPlannerService.class.getName());
        intent.setPackage("com.sec.android.widgetapp.SPlannerAppWidget");
        getApplicationContext().bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        mBindRequested = true;

        final ContentResolver cr = getContentResolver();
        // The observers are null after onDestroy, so a request that arrives afterwards registers
        // neither of them.
        if (mEventChangeObserver != null) {
            cr.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, mEventChangeObserver);
        }
        if (mTzObserver != null) {
            cr.registerContentObserver(CalendarContract.CalendarCache.URI, true, mTzObserver);
        }

        // Preferences are loaded before the theme is created and asked for its content.
        SPlannerPreferenceManager.fetchEntirePreference(getApplicationContext());

        SurfaceWidgetProviderInfo info = getProviderInfo(instance);
        if (info != null) {
            mThemeName = info.getThemeName();
        }

        // Whatever the theme's onContentRequest returns is handed to setContentView as this
        // instance's content.
        int contentView = setWidgetTheme(instance);

        super.setContentView(instance, contentView);
    }

    protected void onFinishInflate(int instanceId, View view) {
        // Inflation for an instance that has no theme entry is ignored.
        if (getWidgetTheme(instanceId) != null) {
            getWidgetTheme(instanceId).onFinishInflate(instanceId, view);
        }
    }

    public SurfaceWidgetRenderer createRenderer(Context context, Resources resource,
                                                int instanceId, Handler handler) {
        // Each instance gets its own renderer, whose content description is today's date.
        return new SPlannerSurfaceWidgetRenderer(context, resource, instanceId, handler);
    }

    /**
     * setContentView
     * set widget theme
     *
     * @param instanceId
     */
    private int setWidgetTheme(int instanceId) {
        // A repeated request replaces the instance's earlier theme.
        destroyWidgetTheme(instanceId);
        WidgetTheme theme;
        // Example: "Today" or "Today_mini" gives the today theme, and the two transparent names go
        // through TransparentConnector. Any other name, including null, falls back to MonthTheme.
        if ("Today".equals(mThemeName) || "Today_mini".equals(mThemeName)) {
            theme = new TodayTheme(this);
        } else if ("TransparentMonth".equals(mThemeName)) {
            theme = TransparentConnector.getTransparentMonthTheme(this);
        } else if ("Transparent_Today_mini".equals(mThemeName)) {
            theme = TransparentConnector.getTransparentMiniTodayTheme(this);
        } else {
            theme = new MonthTheme(this);
        }

        SurfaceWidgetInfo widgetInfo = new SurfaceWidgetInfo(theme, instanceId);
        // Each instance has one entry, and lookups search this list by instance id.
        mWidgetThemeList.add(widgetInfo);
        Log.d(TAG, "[SPlannerSurface] setWidgetTheme.instance : " + instanceId + ", mThemeName: " + mThemeName);
        // The entry is already in the list at this point, so getWidgetTheme finds this theme while
        // it builds its content.
        return theme.onContentRequest();
    }

    public void relayout(int instanceId) {
        handleLayoutViewsMessage(instanceId);
    }

    @Override
    public Handler createUIHandler() {
        return super.createUIHandler();
    }

    @Override
    protected void onResume(int instanceId) {
        super.onResume(instanceId);
        if (getWidgetTheme(instanceId) != null) {
            getWidgetTheme(instanceId).onResume(instanceId);

            // Sent only when the instance has a theme. REFRESH_WIDGETS is also one of the values
            // that the service handler treats as a refresh trigger.
            Intent intent = new Intent();
            intent.setAction("REFRESH_WIDGETS");
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause(int instanceId) {
        super.onPause(instanceId);
        if (getWidgetTheme(instanceId) != null) {
            getWidgetTheme(instanceId).onPause(instanceId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On other products a configuration change is only logged and is not passed to the
        // superclass.
        if (mProductName.startsWith("mega2lte")) {
            super.onConfigurationChanged(newConfig);
        }
        Log.d(TAG, "[SPlannerSurface] onConfigurationChanged");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[SPlannerSurface] all calendar widget instances are removed from idle ");
        // Observers go first, then the service callback and its handler, then the binding, and the
        // flags are reset last.
        final ContentResolver cr = getContentResolver();
        if (cr != null) {
            cr.unregisterContentObserver(mEventChangeObserver);
            cr.unregisterContentObserver(mTzObserver);
        }

        if (mServiceBounded && mService != null) {
            try {
                mService.unregisterCallback(mCallback);
                // With mServiceHandler null, a callback still in flight drops its value, because
                // valueChanged checks the handler for null.
                if (mServiceHandler != null) {
                    mServiceHandler.removeCallbacksAndMessages(null);
                    mServiceHandler = null;
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // unbind is guarded by the request flag.
        if (mBindRequested) {
            getApplicationContext().unbindService(mServiceConnection);
            mBindRequested = false;
        }
        mServiceBounded = false;

        // Nulled observers make a later onContentRequest skip registration.
        mEventChangeObserver = null;
        mTzObserver = null;
        super.onDestroy();
    }

    @Override
    public void onDestroy(int instance, boolean isRemovedFromIdle) {
        Log.d(TAG, "[SPlannerSurface] onDestroy.instance: " + instance + ", isRemovedFromIdle : " + isRemovedFromIdle);
        // The theme is destroyed and its entry removed before the superclass handles the instance.
        if (getWidgetTheme(instance) != null) {
            destroyWidgetTheme(instance);
        }
        super.onDestroy(instance, isRemovedFromIdle);
    }

    /**
     * get widget theme with instanceId
     *
     * @param instanceId
     */
    private WidgetTheme getWidgetTheme(int instanceId) {
        // Returns null when no theme has been set for this instance.
        if (mWidgetThemeList == null || mWidgetThemeList.size() == 0) {
            Log.d(TAG, "widgetthemeList is null or size is 0!");
            return null;
        }
        int arrayIndex = -1;
        // Stops at the first entry with this id; when no entry matches, the index stays -1 and the
        // method returns null.
        for (int i = 0; i < mWidgetThemeList.size(); i++) {
            if (instanceId == mWidgetThemeList.get(i).mInstanceId) {
                arrayIndex = i;
                break;
            }
        }

        return arrayIndex < 0 ? null : mWidgetThemeList.get(arrayIndex).mTheme;
    }

    /**
     * destroy widgetTheme
     *
     * @param instanceId
     */
    private void destroyWidgetTheme(int instanceId) {
        // An empty list or an unknown id does nothing.
        if (mWidgetThemeList == null || mWidgetThemeList.size() == 0) {
            Log.d(TAG, "widgetThemeList is null or size is 0!");
            return;
        }
        int arrayIndex = -1;
        for (int i = 0; i < mWidgetThemeList.size(); i++) {
            if (instanceId == mWidgetThemeList.get(i).mInstanceId) {
                arrayIndex = i;
                break;
            }
        }
        if (arrayIndex < 0) {
            return;
        }

        SurfaceWidgetInfo widgetInfo = mWidgetThemeList.get(arrayIndex);
        if (widgetInfo != null) {
            // The theme is told to destroy itself before its entry is removed; after that,
            // getWidgetTheme returns null for this id.
            widgetInfo.mTheme.onThemeDestroy();
        }
        mWidgetThemeList.remove(arrayIndex);
    }

    public void onTrimMemory(int instanceId) {
        Log.e(TAG, "[SPlannerSurface]onTrimMemory");
    }

    /**
     * Pairs a theme with its instance id; both fields are set only in the constructor.
     */
    private static class SurfaceWidgetInfo {
        public WidgetTheme mTheme;
        public int mInstanceId;

        public SurfaceWidgetInfo(WidgetTheme widgetTheme, int id) {
            mTheme = widgetTheme;
            mInstanceId = id;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface returns null for a null binder. In that case no callback is registered
            // and mServiceBounded stays false.
            mService = ISPlannerService.Stub.asInterface(service);
            if (mService == null) {
                Log.e(TAG, "ISPlannerSService is null. So, service is not bounded.");
            } else {
                try {
                    mService.registerCallback(mCallback);
                    // Set only after registration succeeds; a RemoteException leaves it false.
                    mServiceBounded = true;
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The callback is not registered again here. With mServiceBounded false, onDestroy
            // skips unregisterCallback.
            mService = null;
            mServiceBounded = false;
        }
    };

    private final ISPlannerServiceCallback mCallback = new ISPlannerServiceCallback.Stub() {
        @Override
        public void valueChanged(String value) throws RemoteException {
            // Runs on a binder thread. The message is obtained from mHandler, but sendMessage
            // re-targets it to mServiceHandler, so handleMessage below processes it on that
            // handler's thread.
            if (mServiceHandler != null && mHandler != null) {
                mServiceHandler.sendMessage(mHandler.obtainMessage(SEND_MSG, value));
            }
        }
    };

    /**
     * Turns the strings reported by the service into theme actions: a refresh for seven values,
     * go-to-today for a date change, and nothing for any other value.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_MSG: {
                    String value = (String) msg.obj;
                    Log.d(TAG, "[SPlannerSurfaceWidget.handleMessage] value: " + value);
                    if ("com.sec.android.intent.CHANGE_SHARE".equals(value)
                            || Intent.ACTION_TIMEZONE_CHANGED.equals(value)
                            || Intent.ACTION_TIME_CHANGED.equals(value)
                            || "clock.date_format_changed".equals(value)
                            || HOME_THEME_CHANGED.equals(value)
                            || "com.sec.android.widgetapp.SPlannerAppWidget.PERMISSION_CHANGED".equals(value)
                            || "REFRESH_WIDGETS".equals(value)) {
                        // Preferences are reloaded at once, while the themes are refreshed only
                        // after the delay below.
                        SPlannerPreferenceManager.fetchEntirePreference(getApplicationContext());
                        // Only time and timezone changes ask each theme to go to today before it
                        // refreshes.
                        final boolean isTimezoneOrTimeChanged = value.equals(Intent.ACTION_TIMEZONE_CHANGED)
                                || value.equals(Intent.ACTION_TIME_CHANGED);
                        Handler refreshHandler = new Handler();
                        // Runs 200 ms later, and the list is checked again then because instances
                        // may have been removed in between. Example: after a timezone change, each
                        // theme gets setNeedGoToToday(true) and then onRefresh.
                        refreshHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mWidgetThemeList == null || mWidgetThemeList.size() == 0) {
                                    return;
                                }
                                for (int i = 0; i < mWidgetThemeList.size(); i++) {
                                    if (mWidgetThemeList.get(i).mTheme != null) {
                                        if (isTimezoneOrTimeChanged) {
                                            mWidgetThemeList.get(i).mTheme.setNeedGoToToday(isTimezoneOrTimeChanged);
                                        }
                                        mWidgetThemeList.get(i).mTheme.onRefresh();
                                    }
                                }
                            }
                        }, 200);

                    } else if (Intent.ACTION_DATE_CHANGED.equals(value)) {
                        // A date change moves each theme straight to today, immediately and
                        // without reloading preferences.
                        if (mWidgetThemeList == null || mWidgetThemeList.size() == 0) {
                            return;
                        }
                        for (int i = 0; i < mWidgetThemeList.size(); i++) {
                            if (mWidgetThemeList.get(i).mTheme != null) {
                                mWidgetThemeList.get(i).mTheme.onGoToToday();
                            }
                        }
                        return;
                    }

                    // Any other value is ignored.
                    return;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private ContentObserver mEventChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {

            // The list is never null, so widgetCount is its size. With no instances that size is 0
            // and every change passes the check below.
            int widgetCount = 1;
            if (mWidgetThemeList != null) {
                widgetCount = mWidgetThemeList.size();
            }

            mCheckRefreshCount++;

            // Acts once per round of widgetCount calls. Example: with three instances, the first
            // two calls only raise the count, and the third resets it to 0 and schedules a
            // refresh.
            if (mCheckRefreshCount >= widgetCount) {
                mCheckRefreshCount = 0;

                long currentFeedbackMillis = System.currentTimeMillis();
                // Example: the last action was at 10,000 ms and now it is 10,500 ms. The gap of
                // 500 is not above 900, so the refresh waits 900 ms; a gap of 1,200 posts it at
                // once.
                if (currentFeedbackMillis - mLastSyncFeedbackMillis > 900) {
                    mRefreshDelay = 0;
                } else {
                    mRefreshDelay = 900;
                }

                mLastSyncFeedbackMillis = currentFeedbackMillis;

                // Removing the pending runnable first keeps at most one refresh queued, so each
                // new qualifying change pushes it back.
                mHandler.removeCallbacks(mRefreshFromDBChangeRunnable);
                mHandler.postDelayed(mRefreshFromDBChangeRunnable, mRefreshDelay);
            }

            return;
        }
    };

    private int mCheckRefreshCount = 0;
    private long mLastSyncFeedbackMillis = 0;
    private int mRefreshDelay = 100;

    private Runnable mRefreshFromDBChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWidgetThemeList == null || mWidgetThemeList.size() == 0) {
                Log.d(TAG, "there are no widget to refresh");
                return;
            }

            // Preferences are reread once and then every listed theme refreshes.
            SPlannerPreferenceManager.fetchEntirePreference(getApplicationContext());

            for (int i = 0; i < mWidgetThemeList.size(); i++) {

                WidgetTheme theme = mWidgetThemeList.get(i).mTheme;
                if (theme != null) {
                    theme.onRefresh();
                }
            }
        }
    };

    private ContentObserver mTzObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mWidgetThemeList.size() == 0 || mWidgetThemeList == null) {
                return;
            }
            // Only raises this flag in CalendarUtils, and only when at least one instance exists;
            // no refresh is triggered here.
            CalendarUtils.mFirstTZRequest = true;
            return;
        }
    };

    /**
     * Uses the calendar permission group. With isForce, it launches the permission activity. Otherwise it only
     * records a grant, and a missing grant is not recorded.
     */
    public void checkPermission(boolean isForce) {
        // Both branches use the permission list of the calendar group looked up by its request
        // code.
        RuntimePermissionInfo reqRuntimePermissions = RuntimePermissionList.getInstance().getPermissionInfoWith(RuntimePermissionList.REQ_CODE_CALENDAR_GROUP);

        if (isForce) {
            LaunchPermissionActivity.launchPermissionActivity(
                    getApplicationContext(), reqRuntimePermissions.getPermissions(), RuntimePermissionList.REQ_CODE_CALENDAR_GROUP);
        } else {
            // just check
            final boolean isGrantedCalendarPermission = PermissionHelper.hasPermissions(
                    getApplicationContext(), reqRuntimePermissions.getPermissions());
            if (isGrantedCalendarPermission) {
                LaunchPermissionActivity.setIsGrantedCalendarPermission(true);
            }
        }
    }

}
