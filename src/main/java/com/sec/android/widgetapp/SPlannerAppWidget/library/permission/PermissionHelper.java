/*
 * Static helpers for runtime permissions: they check whether a set of permissions is granted,
 * check a grant-result array, and build and show an alert dialog that names the missing
 * permission's group and offers a button to the app's system settings page. The popup path first
 * sets LaunchPermissionActivity's popup flag, then narrows the requested permissions to the
 * missing ones, fills the dialog's icon and label from the group of the first missing permission,
 * and keeps the created dialog in a static field.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.activity.LaunchPermissionActivity;

import java.util.ArrayList;

public class PermissionHelper {

	private static final String TAG = "PermissionHelper";
    private static final String PACKAGE_URI_PREFIX = "package:";

	private static AlertDialog mRequestDialog = null;

	/**
	 * Shared buffer for neededPermissions, cleared at the start of each call; only the array
	 * copied out of it is returned.
	 */
	private static ArrayList<String> mPermissionList = new ArrayList<String>();

	/**
	 * Stops at the first permission not granted and returns false; an empty array returns true.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "hasPermissions return false : "+permission);
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps input order: given {A, B} where only A is granted, the result is {B}; if all are
	 * granted the result is empty.
	 */
	public static String[] neededPermissions(Context context, String[] permissions) {
		mPermissionList.clear();
		for (String element : permissions) {
			if (ContextCompat.checkSelfPermission(context, element) != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(element);
			}
		}

		return mPermissionList.toArray(new String[mPermissionList.size()]);
	}

	/**
	 * Only PERMISSION_DENIED counts as failure, so an empty results array gives true.
	 */
	public static boolean hasAllPermissionGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Display Dialog if all permission requests is not accepted
	 * 
	 * @param activity
	 *            Activity where does display Dialog
	 * @param permissions
	 *            Permission which dialog returns whether permission is granted
	 *            or not
	 * @param finishActivityAfterCancel
	 *            Finish activity if user press the cancel button
	 * @return AlertDialog
	 */
	public static AlertDialog getPermissionRequestPopup(final Activity activity, String[] permissions,
														   final boolean finishActivityAfterCancel) {
		// Delegates with forOpening set to false.
		return getPermissionRequestPopup(activity, permissions, finishActivityAfterCancel,false);
	}

	/**
	 * Display Dialog if all permission requests is not accepted
	 * 
	 * @param activity
	 *            Activity where does display Dialog
	 * @param permissions
	 *            Permission which dialog returns whether permission is granted
	 *            or not
	 * @param finishActivityAfterCancel
	 *            Finish activity if user press the cancel button
	 * @return AlertDialog
	 */
	@SuppressWarnings("deprecation")
	public static AlertDialog getPermissionRequestPopup(final Activity activity, String[] permissions,
			final boolean finishActivityAfterCancel,boolean forOpening) {
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		// The flag is set before the checks below, so it stays set even when this method returns
		// null; in the shown code only the dismiss listener in LaunchPermissionActivity clears it.
		LaunchPermissionActivity.markPermissionRequestPopup();
		// The argument is replaced by just the missing permissions; if none are missing the array
		// is empty, setPermissionList returns false and no dialog is built.
		permissions = neededPermissions(activity, permissions);

		// requestDialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// View
		final LinearLayout permissionView = (LinearLayout) LayoutInflater.from(activity).inflate(
				R.layout.permission_list_body, null);

		ImageView permissionIcon = (ImageView) permissionView.findViewById(R.id.permission_icon);
		TextView permissionName = (TextView) permissionView.findViewById(R.id.permission_name);
		// Only the group of the first missing permission is shown, however many are missing.
		boolean getCompleted = setPermissionList(activity, permissions, permissionIcon, permissionName);
		if (!getCompleted) {
			return null;
		}

		TextView permissionBody = (TextView) permissionView.findViewById(R.id.body_message);
		permissionBody.setText(activity.getResources().getString(R.string.go_to_setting_to_get_permission, activity.getResources().getString(R.string.app_name)));

		builder.setView(permissionView);
		builder.setPositiveButton(R.string.menu_preferences, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens this app's details page through a "package:" URI; catching
				// ActivityNotFoundException keeps a missing settings screen from crashing the
				// click handler.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(PACKAGE_URI_PREFIX + activity.getPackageName()));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
				// Leaving through settings, through cancel or through the cancel listener all
				// finish the activity in the same way when finishActivityAfterCancel is true.
				if (finishActivityAfterCancel) {
					activity.finish();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finishActivityAfterCancel) {
					activity.finish();
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (finishActivityAfterCancel) {
					activity.finish();
				}
			}
		});

		// The back key and touches outside do not close the dialog, so the user has to pick one of
		// the two buttons.
		builder.setCancelable(false);
		mRequestDialog = builder.create();
		mRequestDialog.setCanceledOnTouchOutside(false);

		// The dialog is shown here, so callers get back a dialog that is already visible.
		if (mRequestDialog != null && !mRequestDialog.isShowing()) {
			mRequestDialog.show();
		}

		return mRequestDialog;
	}

	/**
	 * Returns false for an empty list, missing views or a null PackageManager. If the permission
	 * or group lookup throws NameNotFoundException, the trace is printed and the views get a null
	 * label and icon, yet true is still returned.
	 */
	private static boolean setPermissionList(Activity activity, String[] permissions, ImageView permissionIcon,
			TextView permissionName) {
		if (permissions == null || permissions.length == 0 || permissionIcon == null || permissionName == null) {
			return false;
		}

		PackageManager pm = null;
		String groupName = null;
		Drawable groupIcon = null;

		try {
			pm = activity.getPackageManager();
			if (pm == null) {
				return false;
			}
			PermissionInfo pi = pm.getPermissionInfo(permissions[0], PackageManager.GET_PERMISSIONS);
			PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
			groupName = activity.getResources().getString(pgi.labelRes);

			// An icon id of 0 means the group has no icon, which leaves groupIcon null and clears
			// the image.
			if (pgi.icon != 0) {
				groupIcon = pgi.loadIcon(pm);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		permissionName.setText(groupName);
		permissionIcon.setImageDrawable(groupIcon);

		return true;
	}
}
