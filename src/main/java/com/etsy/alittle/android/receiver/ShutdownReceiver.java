package com.etsy.alittle.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.etsy.alittle.android.request.gcm.GcmIntentService;

/**
 * A simple receiver that clears the GCM notification shared preferences when it is triggered.
 */
public class ShutdownReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(GcmIntentService.TAG, Context.MODE_PRIVATE);
        // The whole notification-tracking prefs file is emptied, so every conversation leaves the
        // "mute" list.
        prefs.edit().clear().apply();
    }
}
