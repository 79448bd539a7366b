package com.etsy.alittle.android.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.etsy.alittle.android.util.Logger;

public class NetworkUtil {
    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Queries the active network of this device.
     *
     * @param context Context of the currently running application.
     * @return <code>true</code> if the active network is connected,
     *         <code>false</code> otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context gives false.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Failures from the connectivity query are logged and not rethrown.
        try {
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        if (activeNetworkInfo != null) {
	            return activeNetworkInfo.isConnected();
	        }
        } catch (Exception e) {
        	Logger.e(TAG, e);
        }
       
        return false;
    }

}
