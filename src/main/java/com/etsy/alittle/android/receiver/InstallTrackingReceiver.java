/*
 * Fans one install broadcast out to two listeners, the Google Analytics CampaignTrackingReceiver
 * and then Branch's InstallListener, passing each the same context and intent.
 */
package com.etsy.alittle.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import io.branch.referral.InstallListener;

public class InstallTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
        new InstallListener().onReceive(context, intent);
    }

}
