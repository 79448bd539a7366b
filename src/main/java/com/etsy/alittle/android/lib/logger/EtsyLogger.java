package com.etsy.alittle.android.lib.logger;

import android.content.Intent;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The EtsyLogger class schedules uploads of the analytics logs.
 */
public class EtsyLogger {

    private static final String TAG = EtsyLogger.class.getSimpleName();
    private static final EtsyLogger INSTANCE = new EtsyLogger();

    /**
     * Replaced on each foreground and cancelled on background. A cancelled Timer cannot be reused,
     * so a new one is always created.
     */
    private Timer mTimer;

    /**
     * Private constructor
     */
    private EtsyLogger() {
    }

    /**
     * Sends logs to the web server, if there are any. This process is asynchronous so this method
     * can be called from the UI thread.
     */
    private void uploadLogs() {
        // Failures to start the service are only logged, so a timer tick or a background
        // transition never throws.
        try {
            Intent myIntent = new Intent(AppInstance.getContext(), AnalyticsUploadService.class);
            AppInstance.getContext().startService(myIntent);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * To be called when the App goes to the foreground
     *
     * @param restarted true if the app has been in foreground and background previously
     */
    public static void onForeground(boolean restarted) {
        LogSessionManager lsm = LogSessionManager.getInstance(AppInstance.getContext());
        lsm.setAppForegroundTimeToNow();
        if (!restarted) {
            lsm.setAppStartedTimeToNow();
        }
        if (ConfigService.isFeatureEnabled("NativeAnalyticsShouldUpload")) {
            INSTANCE.mTimer = new Timer();
            // The config value is in seconds; 60 becomes 60000 ms. The multiplication is done in
            // int before widening to long.
            long timerExpiresAt = ConfigService.getConfigByKeys("NativeAnalyticsUploadPeriodSeconds").getIntValue() * 1000;
            // A fresh launch uploads at once. A return from background waits one full period
            // first.
            INSTANCE.mTimer.scheduleAtFixedRate(INSTANCE.new UploadTask(), restarted ? timerExpiresAt : 0, timerExpiresAt);
        }
    }

    /**
     * To be called when the App goes in the background.
     */
    public static void onBackground() {
        if (ConfigService.isFeatureEnabled("NativeAnalyticsShouldUpload")) {
            if (INSTANCE.mTimer != null) {
                INSTANCE.mTimer.cancel();
            }
            if (ConfigService.isFeatureEnabled("NativeAnalyticsShouldUploadWhenAppBackgrounded")) {
                INSTANCE.uploadLogs();
            }
        }
    }

    private class UploadTask extends TimerTask {

        @Override
        public void run() {
            uploadLogs();
        }
    }
}
