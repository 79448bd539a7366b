package com.etsy.alittle.android.lib.util;

import android.app.ActivityManager;
import android.content.Context;

import com.etsy.alittle.android.util.Logger;

import java.util.Iterator;
import java.util.List;

public class RuntimeUtil {
	
	private static final String TAG = RuntimeUtil.class.getSimpleName();
	
	/**
	 * Checks to see if the module is running in a remote process
	 * @param context The context of the the activity (or other module component)
	 * @return True if a service of this process runs in the ":sync" process
	 */
	public static boolean isRemoteService(Context context) { 
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks at most 500 running services.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(500);
	    Iterator<ActivityManager.RunningServiceInfo> iService = services.iterator();
	    // Only services in this process count, and only when the process name ends with ":sync".
	    // An empty list gives false.
	    int pId = android.os.Process.myPid();
	 
	    while (iService.hasNext()) {
	        ActivityManager.RunningServiceInfo info = iService.next();
	        try {
	            if (info.pid == pId
	                    && info.process != null
	                    && info.process.endsWith(":sync")) {
	                return true;
	            }
	        } catch (Exception e) {
	        	Logger.e(TAG, "getProcessName Exception: " + e.getMessage(), e);
	        }
	    }
	 
	    return false;
	}
}
