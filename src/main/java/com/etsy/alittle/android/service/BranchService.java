package com.etsy.alittle.android.service;

import android.app.Activity;
import android.content.Context;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for Branch
 */
public class BranchService {

  private static final String TAG = BranchService.class.getCanonicalName();

  private static final BranchService INSTANCE = new BranchService();
  private final boolean isBranchEnabled;
  private final boolean isBranchLogEventsEnabled;

  private BranchService() {
    isBranchEnabled = ConfigService.isFeatureEnabled("Branch");
    // Event logging also needs Branch itself enabled, so the logEvents sub-flag alone has no
    // effect.
    isBranchLogEventsEnabled = isBranchEnabled && ConfigService.isFeatureEnabled("Branch", "logEvents");
  }

  public static void init(Context context) {
    if (INSTANCE.isBranchEnabled) {
      if (isBranchTestMode(context)) {
        Branch.getTestInstance(context);
      } else {
        Branch.getAutoInstance(context);
      }
    }
  }

  public static void startSession(final Activity activity) {
    if (INSTANCE.isBranchEnabled) {
      Branch branch;
      if (isBranchTestMode(activity)) {
        branch = Branch.getTestInstance(activity);
      } else {
        // Live mode expects the instance that init created with getAutoInstance.
        branch = Branch.getInstance();
      }
      // Initiate Branch Session
      Branch.BranchReferralInitListener initListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
          if (error == null && referringParams != null && referringParams.has("$deeplink_path")) {
            try {
              String deeplinkPath = referringParams.getString("$deeplink_path");
              String deeplinkPathStripped = getDeeplink(deeplinkPath);
              if (!StringUtil.isNullOrBlank(deeplinkPathStripped)) {
                Navigator.navigate(activity, deeplinkPathStripped);
              }
            } catch (JSONException e) {
              Logger.e(TAG, e);
            }
          }
        }
      };
      // The activity's intent URI is passed so Branch can read the link that opened it.
      branch.initSession(initListener, activity.getIntent().getData(), activity);
    }
  }

  private static String getDeeplink(String path) {
    String deeplink = path;
    // Add the alm:// scheme to the uri
    if (!StringUtil.isNullOrBlank(deeplink) && !deeplink.startsWith("alm://")) {
      deeplink = "alm://" + deeplink;
    }
    return deeplink;
  }

  /**
   * Logs a custom event to Branch
   * @param name the event name
   */
  public static void logEvent(String name) {
    if (INSTANCE.isBranchLogEventsEnabled) {
      Branch.getAutoInstance(AppInstance.getContext()).userCompletedAction(name);
    }
  }

  private static boolean isBranchTestMode(Context context) {
    return context.getResources().getBoolean(R.bool.branch_test_mode);
  }

}
