/*
 * Checks that Google Play services are available before letting a caller go on. On success it runs
 * the stored finish listener. On an error the user can resolve, it shows the library's error
 * dialog, and cancelling that dialog restarts the check. Otherwise it shows the error text in a
 * long toast. The listener lives in one shared static field, so each check replaces the listener
 * from an earlier call. onActivityResult with request code 1 either finishes or checks again.
 */
package com.etsy.alittle.android.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiService {

    private static final String TAG = GoogleApiService.class.getSimpleName();

    public static final GoogleApiService INSTANCE = new GoogleApiService();

    private OnFinishListener mCallback;

    /**
     * The listener is stored before checking so that onActivityResult can find it, whether it is
     * called directly below or by the host after the error dialog.
     */
    public static void checkGooglePlayServices(final Activity activity, final OnFinishListener callback) {
        INSTANCE.mCallback = callback;

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // The result code decides which of the three branches below runs.
        final int code = api.isGooglePlayServicesAvailable(activity);

        DialogInterface.OnCancelListener onErrorDialogCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GoogleApiService.checkGooglePlayServices(activity, callback);
            }
        };

        try {
            if (code == ConnectionResult.SUCCESS) {
                // Success reuses the activity-result path with code 1 and RESULT_OK, so the
                // listener, if set, runs right away on this call.
                onActivityResult(activity, 1, Activity.RESULT_OK);
            } else if (api.isUserResolvableError(code) && api.showErrorDialogFragment(activity, code, 1, onErrorDialogCancel)) {
                // The error dialog lets the user resolve the problem
            } else {
                // An error that cannot be resolved only shows a toast; the listener is not called.
                String str = GoogleApiAvailability.getInstance().getErrorString(code);
                Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
            }
        } catch (IllegalStateException ex) {
            // An IllegalStateException from these calls is logged and not rethrown, and the
            // listener is not called in that case.
            Logger.e(TAG, ex);
        }
    }

    /**
     * An overload with no listener. It also clears any listener stored by an earlier call.
     */
    public static void checkGooglePlayServices(Activity activity) {
        checkGooglePlayServices(activity, null);
    }

    /**
     * Only request code 1, the code given to the error dialog, is handled. Any result other than
     * RESULT_OK restarts the check with the stored listener.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (INSTANCE.mCallback != null) {
                    INSTANCE.mCallback.onFinish();
                }
            } else {
                checkGooglePlayServices(activity, INSTANCE.mCallback);
            }
        }
    }
}
