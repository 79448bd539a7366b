/*
 * Starts the Fabric SDK with the Crashlytics and Answers kits using the application context. It
 * does nothing if Fabric is already initialized, so repeated calls are harmless.
 */
package com.etsy.alittle.android.service;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.etsy.alittle.android.app.AppInstance;

import io.fabric.sdk.android.Fabric;

public class FabricService {

    public static void init() {
        if (!Fabric.isInitialized()) {
            Fabric.with(AppInstance.getContext(), new Crashlytics(), new Answers());
        }
    }
}
