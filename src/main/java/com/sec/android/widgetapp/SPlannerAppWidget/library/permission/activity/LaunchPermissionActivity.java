/*
 * Asks the system for the runtime permissions passed in its "permissions" extra. When all are
 * granted it broadcasts a permission-changed action. When a missing permission can no longer be
 * asked for through the system prompt, it shows PermissionHelper's settings dialog instead.
 * Callers start it through launchPermissionActivity, which skips launching when everything is
 * already granted or the request code is marked true. Shared state is held in static fields: the
 * last grant result, the popup flag that PermissionHelper sets and the dismiss listener clears,
 * and the request-code list.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.sec.android.widgetapp.SPlannerAppWidget.library.adt.LongBooleanSparseArrayCompat;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.PermissionHelper;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Log;

public class LaunchPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = "LaunchSettingPermissionActivity";

    /**
     * onRequestPermissionsResult finishes the activity only while this is false, so an open
     * settings popup keeps the activity alive until the popup's own buttons finish it.
     */
    public static boolean isGetPermissionRequestPopup = false;

    private static boolean sIsGrantedCalendarPermission;

    /**
     * Set in requestPermission when any missing permission already needed a rationale before the
     * request; while it is true, the result callback skips the settings popup.
     */
    boolean mNeedToRequestSamsungPermissionPopup = false;

    private static final int REQ_CODE_FIRST = 1;
    private static final String KEY_PERMISSION = "permissions";
	
	/**
	 * Keyed by request code; launchPermissionActivity skips starting the activity when the code
	 * maps to true, and a full grant removes the callback's code.
	 */
	private static LongBooleanSparseArrayCompat mRequestedPermissionList = new LongBooleanSparseArrayCompat();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Requests only on a fresh start, so recreating the activity from saved state does not ask
        // a second time.
        if (savedInstanceState == null) {   // This is the normal startup case
            requestPermission();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Any single denied result makes the stored state false.
        sIsGrantedCalendarPermission = PermissionHelper.hasAllPermissionGranted(grantResults);
        if (!sIsGrantedCalendarPermission) {
            if (!mNeedToRequestSamsungPermissionPopup) {
                String[] permissionslist = PermissionHelper.neededPermissions(getApplicationContext(), permissions);
                for (String s : permissionslist) {
                    // A rationale that is false after a denial marks the permission as no longer
                    // promptable. Example: if the rationale was false before the request and is
                    // still false after the denial, the popup is shown. If it was false before and
                    // is true after, nothing is shown and the activity finishes.
                    if (!shouldShowRequestPermissionRationale(s)) {
                        mNeedToRequestSamsungPermissionPopup = true;
                        break;
                    }
                }
                if (mNeedToRequestSamsungPermissionPopup) {
                    // Passes true, so each of the popup's exits also finishes this activity.
                    AlertDialog permissionPopup = PermissionHelper.getPermissionRequestPopup(this,
                            permissionslist, true);
                    if (permissionPopup != null) {
                        permissionPopup.setCanceledOnTouchOutside(false);
                        permissionPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                isGetPermissionRequestPopup = false;
                            }
                        });
                        permissionPopup.show();
                    }
                } else {
                    finish();
                }
            }
        } else {
			// The code here is REQ_CODE_FIRST, the one requestPermission uses.
			mRequestedPermissionList.remove(requestCode);
            Intent intent = new Intent();
            intent.setAction("com.sec.android.widgetapp.SPlannerAppWidget.PERMISSION_CHANGED");
            sendBroadcast(intent);
        }

        // When PermissionHelper has shown its popup the flag is true and the activity stays open.
        if (!isGetPermissionRequestPopup) {
            finish();
        }
        // Turns off the transition animation for the finish.
        overridePendingTransition(0,0);
    }

    @SuppressLint("NewApi")
    private void requestPermission() {

        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSION);

        // An empty request is treated as a caller error and crashes instead of finishing quietly.
        if (permissions == null || permissions.length == 0)
            throw new RuntimeException("Requested permission is null or empty. You must set it.");

        sIsGrantedCalendarPermission = PermissionHelper.hasPermissions(getApplicationContext(), permissions);
        if (!sIsGrantedCalendarPermission) {
            String[] neededPermissions = PermissionHelper.neededPermissions(getApplicationContext(), permissions);
            mNeedToRequestSamsungPermissionPopup = false;
            for (String s : neededPermissions) {
                // A true rationale means the user denied this permission before without blocking
                // further prompts.
                if (shouldShowRequestPermissionRationale(s)) {
                    mNeedToRequestSamsungPermissionPopup = true;
                    break;
                }
            }

			// Requests the full original array, including the permissions that are already
			// granted.
			ActivityCompat.requestPermissions(this, permissions, REQ_CODE_FIRST);
        } else {
            Toast.makeText(getApplicationContext(), "Permission is already granted. You don't need to request permission.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Throws on an empty array. Returns false only when everything is already granted, and returns
     * true whether it launched the activity or skipped it because the code was marked.
     */
    public static boolean launchPermissionActivity(Context context, String[] permissions, int reqCode) {
        
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("Your requesting permissions have no items. empty or null");
        }

        sIsGrantedCalendarPermission = PermissionHelper.hasPermissions(context, permissions);
        if (sIsGrantedCalendarPermission) {
            Log.d(TAG, "Your requesting permissions are already granted.");
            return false;
        } else if (mRequestedPermissionList.getValue(reqCode)) {
        	Log.d(TAG, "Your requesting code " + reqCode + " is already stacked on the list." + mRequestedPermissionList.toString());
        } else {
            Intent intent = new Intent(context, LaunchPermissionActivity.class);
            intent.putExtra(KEY_PERMISSION, permissions);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context such as a widget provider start
            // this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }

        return true;
    }

    public static boolean getIsGrantedCalendarPermission() {
        return sIsGrantedCalendarPermission;
    }

    public static void setIsGrantedCalendarPermission(boolean isGrantedCalendarPermission) {
        sIsGrantedCalendarPermission = isGrantedCalendarPermission;
    }

    /**
     * Sets isGetPermissionRequestPopup to true.
     */
    public static void markPermissionRequestPopup() {
        isGetPermissionRequestPopup = true;
    }
}
