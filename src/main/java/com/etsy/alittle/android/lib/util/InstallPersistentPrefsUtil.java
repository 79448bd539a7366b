/*
 * Keeps two per-install identifiers, an installation UUID and a guest id, in one private
 * SharedPreferences file under separate keys. Each getter reads its key, treats a missing key
 * (read back as the empty default) as not yet created, stores a new value from
 * SecurityUtil.generateRandomUUID and returns it, so later calls return the same value.
 */
package com.etsy.alittle.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class InstallPersistentPrefsUtil {
	private static final String TAG = InstallPersistentPrefsUtil.class.getSimpleName();

	public static String getInstallationUUID(Context context) {
	    SharedPreferences sp = context.getSharedPreferences("EtsyInstallPrefs", Context.MODE_PRIVATE);
	    
	    String uuid = sp.getString("UUID", "");
	    
	    if (uuid.isEmpty()) {
	    	// get UUID from SecurityUtil
	    	uuid = SecurityUtil.generateRandomUUID();
	    	
	    	SharedPreferences.Editor editor = sp.edit();
	    	editor.putString("UUID", uuid);
	    	// apply updates the in-memory preferences at once and writes to disk in the
	    	// background, so a second call right away already finds the stored id.
	    	editor.apply();
	    }
	    
	    return uuid;
	}

	public static String getGuestId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("EtsyInstallPrefs", Context.MODE_PRIVATE);

		String uuid = sp.getString("guest_id", "");

		if (uuid.isEmpty()) {
			// get UUID from SecurityUtil
			uuid = SecurityUtil.generateRandomUUID();

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("guest_id", uuid);
			editor.apply();
		}

		return uuid;
	}

}
