// Stand-in for Google Play services' GoogleApiAvailability: the stand-in services are always
// present, so the check answers SUCCESS and no error needs resolving.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        // This always answers false, unlike Play services, which answers true for codes such as a
        // missing, outdated or disabled service.
        return false;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return false;
    }

    public String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
