// Stand-in for Google Play services' Status: a status code; the stand-in services offer no
// resolution (no prompt to show), so startResolutionForResult does nothing.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class Status implements Result {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == CommonStatusCodes.SUCCESS;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
