/*
 * Binds SPlannerService through its ISPlannerService action, the way a client in another component
 * would. It checks that each broadcast the service listens for reaches a registered callback as
 * its action string, in the order sent. It also checks that nothing arrives after the callback is
 * unregistered. The shadow application is told which binder answers the bind intent. The main
 * looper is idled after each step, so that queued connections and broadcasts are delivered.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerService;
import com.sec.android.widgetapp.SPlannerAppWidget.ISPlannerServiceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPlannerServiceTest {
    private static final String[] ACTIONS = {Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED,
            "com.sec.android.widgetapp.SPlannerAppWidget.PERMISSION_CHANGED", "REFRESH_WIDGETS"};

    /** Bound by its action as the surface widget binds it, the service relays each broadcast. */
    @Test
    public void relaysBroadcastsToCallbacksUntilUnregistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The binder is taken straight from the created service with a null intent, then given to
        // the shadow, so that bindService hands back this same object.
        IBinder binder = Robolectric.buildService(SPlannerService.class).create().get().onBind(null);
        Intent bind = new Intent(ISPlannerService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SPlannerService.class), binder);
        final IBinder[] bound = new IBinder[1];
        app.bindService(bind, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, so bound[0] stays null until
        // the looper is idled.
        idle();
        ISPlannerService service = ISPlannerService.Stub.asInterface(bound[0]);

        final List<String> received = new ArrayList<String>();
        ISPlannerServiceCallback callback = new ISPlannerServiceCallback.Stub() {
            public void valueChanged(String value) {
                received.add(value);
            }
        };
        service.registerCallback(callback);
        for (String action : ACTIONS) {
            app.sendBroadcast(new Intent(action));
            // Idling after each send delivers every broadcast before the next one, which keeps
            // received in the same order as ACTIONS.
            idle();
        }
        assertEquals(Arrays.asList(ACTIONS), received);

        service.unregisterCallback(callback);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        // The count is expected to stay at four: the TIME_CHANGED broadcast sent after
        // unregistering adds nothing.
        assertEquals(ACTIONS.length, received.size());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
