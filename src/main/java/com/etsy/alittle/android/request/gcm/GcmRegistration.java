package com.etsy.alittle.android.request.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.AppboyService;
import com.etsy.alittle.android.service.GoogleApiService;
import com.etsy.alittle.android.service.NotificationService;
import com.etsy.alittle.android.util.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Handles the GCM registration of the device.
 *
 */
public class GcmRegistration {
  private static final String TAG = GcmRegistration.class.getSimpleName();

  private Activity mActivity;
  private GoogleCloudMessaging gcm;
  private String mRegId;

  public GcmRegistration(final Activity activity) {
    mActivity = activity;
  }

  public void registerGcmId() {
    if (mActivity != null) {
      GoogleApiService.checkGooglePlayServices(mActivity, new OnFinishListener() {
        @Override
        public void onFinish() {
          gcm = GoogleCloudMessaging.getInstance(mActivity);
          mRegId = getRegistrationId();

          // An empty id means none is stored, or it was stored under another version code, so a
          // new registration is made.
          if (mRegId.isEmpty()) {
            registerInBackground();
          } else {
            // A stored id is still sent to Appboy and to the backend on every start.
            AppboyService.registerPushMessages(mRegId);
            sendRegistrationIdToBackend();
          }
        }
      });
    }
  }

  /**
   * Gets the current registration ID for application on GCM service, if there is one.
   *
   * @return registration ID, or empty string if there is no existing
   *         registration ID.
   */
  private String getRegistrationId() {
    final SharedPreferences prefs = getGCMPreferences();
    String registrationId = prefs.getString("registrationId", "");
    if (registrationId.isEmpty()) {
      Logger.i(TAG, "device-token not found");
      return "";
    }
    // Check if app was updated; a registration ID stored by another
    // app version is not used.
    int registeredVersion = prefs.getInt("AppVersionCode", Integer.MIN_VALUE);
    // The version code has to match the value written in storeRegistrationId; if it changes in one
    // place only, a new registration happens on every start.
    if (registeredVersion != 4060299) {
      Logger.i(TAG, "App version changed");
      return "";
    }
    return registrationId;
  }

  /** @return Application's {@code SharedPreferences}. */
  public static SharedPreferences getGCMPreferences() {
    // Shares the preferences file named by HomeActivity.TAG, so these keys must not clash with the
    // keys HomeActivity uses.
    return AppInstance.getContext().getSharedPreferences(HomeActivity.TAG, Context.MODE_PRIVATE);
  }

  /**
   * Registers the application with GCM servers asynchronously.
   *
   * Stores the registration ID and the app versionCode in the application's
   * shared preferences.
   */
  private void registerInBackground() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(final Void... params) {
        String msg;
        try {
          // gcm can be null when this runs without registerGcmId having set it first.
          if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(mActivity);
          }
          // This blocks on the network, so it must stay off the main thread.
          mRegId = gcm.register("YOUR_GCM_SENDER_ID");
          msg = "device-token created : " + mRegId;
          Logger.i(TAG, "device-token created");
          AnalyticsService.sendEvent(AnalyticsService.Category.APP,
              "app_registered_push_notification", AnalyticsService.Gesture.NONE);
          // The id is stored before it is sent anywhere, so a failure in a later step does not
          // force a new registration.
          storeRegistrationId(mRegId);
          AppboyService.registerPushMessages(mRegId);

          sendRegistrationIdToBackend();
        } catch (IOException ex) {
          msg = "Error :" + ex.getMessage();
          Logger.e(TAG, msg);
          AnalyticsService.sendEvent(AnalyticsService.Category.APP,
              "app_failed_to_register_push_notification", AnalyticsService.Gesture.NONE);
        }
        return msg;
      }

      @Override
      protected void onPostExecute(String msg) {
        super.onPostExecute(msg);
      }
    }.execute();
  }

  /**
   * Sends the registration ID to the backend.
   */
  private void sendRegistrationIdToBackend() {
    NotificationService.setDeviceToken(mRegId);
  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * {@code SharedPreferences}.
   * @param regId registration ID
   */
  private void storeRegistrationId(String regId) {
    final SharedPreferences prefs = getGCMPreferences();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registrationId", regId);
    // The same value that getRegistrationId checks for.
    editor.putInt("AppVersionCode", 4060299);
    editor.apply();
  }
}
