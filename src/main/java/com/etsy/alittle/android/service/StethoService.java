package com.etsy.alittle.android.service;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.facebook.stetho.Stetho;

/**
 * Gates the Stetho debugging bridge on the "Stetho" config feature, which RequestService also
 * reads to choose its HTTP stack.
 */
public class StethoService {
	public static void init() {
		if (isActivated()) {
			Stetho.initializeWithDefaults(AppInstance.getContext());
		}
	}

	public static boolean isActivated() {
		return ConfigService.isFeatureEnabled("Stetho");
	}
}
