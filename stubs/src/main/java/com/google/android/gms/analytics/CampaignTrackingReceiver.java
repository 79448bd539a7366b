// Stand-in for Google Play services' CampaignTrackingReceiver: the stand-in analytics keep no
// install campaign, so the referrer broadcast is ignored.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
