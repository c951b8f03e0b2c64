/*
 * Copies the broadcast's "key" and "value" extras into the "preferfromCalendar" store, where the
 * Utils preference getters read them.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class calendarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.SetPreferenceFromCalendar(context, intent.getStringExtra("key"), intent.getStringExtra("value"));
    }

}
