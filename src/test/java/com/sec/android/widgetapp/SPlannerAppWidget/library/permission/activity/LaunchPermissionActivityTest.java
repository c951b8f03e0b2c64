/*
 * Drives LaunchPermissionActivity through three outcomes for the calendar permission set with
 * request code 1: a grant, a permanent refusal, and permissions already held. Each test gets a
 * start intent, either from the static launcher or from a tap on the surface widget's permission
 * button. It builds the activity from that intent with Robolectric and calls
 * onRequestPermissionsResult directly with the chosen results. The static
 * isGetPermissionRequestPopup flag outlives each activity and is shared by all tests.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.SurfaceWidgetExample;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.RuntimePermissionList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SurfaceWidgetExample.DeviceViewAnimator.class, SurfaceWidgetExample.DeviceAsyncQueryHandler.class})
public class LaunchPermissionActivityTest {
    // The action sent after a grant; the refusal test checks that it is not sent.
    private static final String PERMISSION_CHANGED = "com.sec.android.widgetapp.SPlannerAppWidget.PERMISSION_CHANGED";
    /** The set the surface widget asks for (request code 1): READ_CALENDAR and WRITE_CALENDAR. */
    private final String[] perms = RuntimePermissionList.getInstance().getPermissionInfoWith(1).getPermissions();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset before every test so a value left by one test cannot change how the next activity
        // behaves.
        LaunchPermissionActivity.isGetPermissionRequestPopup = false;
    }

    /** The permission screen is started, the user grants, the widgets are told. */
    @Test
    public void launchesAndBroadcastsOnGrant() {
        // A true result means the permissions were missing and the permission screen was started;
        // with them held, the launcher returns false.
        assertTrue(LaunchPermissionActivity.launchPermissionActivity(app, perms, 1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchPermissionActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        // Masking with the three flags checks that each is set, while still allowing the intent to
        // carry other flags.
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(Arrays.equals(perms, started.getStringArrayExtra("permissions")));

        LaunchPermissionActivity activity = Robolectric.buildActivity(LaunchPermissionActivity.class, started)
                .setup().get();
        // Setting up the activity is enough for it to request exactly the permissions it was
        // handed in the "permissions" extra.
        assertEquals(Arrays.asList(perms), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The shadow grant keeps the app's real permission state in step with the GRANTED results
        // passed to the callback below.
        shadowOf(app).grantPermissions(perms);
        activity.onRequestPermissionsResult(1, perms,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(PERMISSION_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }

    /** Refused with "don't ask again": the popup names the group and leads to this app's settings page. */
    @Test
    public void permanentDenialShowsSettingsPopup() {
        // From the surface widget's start: a month instance without the permissions asks for them.
        SurfaceWidgetExample.Home home = SurfaceWidgetExample.start(false);
        int month = home.host.add("Month");
        home.host.resume(month);
        SurfaceWidgetExample.settle();
        // The tap on the month instance's permission button is what starts the permission screen
        // here, instead of the static launcher.
        SurfaceWidgetExample.tap(home, month, R.id.permission_view_next_button);
        Intent intent = shadowOf(app).getNextStartedActivity();
        LaunchPermissionActivity activity = Robolectric.buildActivity(LaunchPermissionActivity.class, intent)
                .setup().get();
        // Removes the activity's own permission request from the queue, so the next read returns
        // the settings intent started from the dialog.
        shadowOf(activity).getNextStartedActivity(); // the system's permission request
        activity.onRequestPermissionsResult(1, perms,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // With both refused, the activity stays open behind a showing dialog and sends no change
        // broadcast.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> PERMISSION_CHANGED.equals(i.getAction())));
        // The dialog names the group with the platform's own calendar label, looked up by resource
        // name in the android package.
        assertEquals(app.getString(app.getResources().getIdentifier("permgrouplab_calendar", "string", "android")),
                ((TextView) dialog.findViewById(R.id.permission_name)).getText().toString());
        TextView body = dialog.findViewById(R.id.body_message);
        assertEquals(app.getString(R.string.go_to_setting_to_get_permission, app.getString(R.string.app_name)),
                body.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled after the click so any posted work runs before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // Leaving for the settings page finishes the activity and leaves the static popup flag
        // false.
        assertTrue(activity.isFinishing());
        assertFalse(LaunchPermissionActivity.isGetPermissionRequestPopup);
    }

    /** Already granted, nothing is started; the screen itself only says so. */
    @Test
    public void grantedStartsNothing() {
        shadowOf(app).grantPermissions(perms);
        assertFalse(LaunchPermissionActivity.launchPermissionActivity(app, perms, 1));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The activity is also built directly, as if it had been started anyway, to check that it
        // requests nothing and only shows a toast.
        Intent intent = new Intent(app, LaunchPermissionActivity.class).putExtra("permissions", perms);
        LaunchPermissionActivity activity = Robolectric.buildActivity(LaunchPermissionActivity.class, intent)
                .setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission is already granted"));
    }
}
