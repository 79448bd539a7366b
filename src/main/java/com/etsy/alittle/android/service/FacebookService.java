/*
 * Wraps the Facebook SDK login flow. init must run first: it initializes the SDK and creates the
 * callback manager that both button setup and result forwarding use. A button view is wired to
 * request the profile and email read permissions. The host must pass its activity results to
 * onActivityResult so that the SDK can deliver the login outcome to the registered callback.
 */
package com.etsy.alittle.android.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookService {

    /**
     * Built when the class is first touched; its constructor reads the application context from
     * AppInstance at that moment.
     */
    private final static FacebookService INSTANCE = new FacebookService();

    private Context mContext;
    private CallbackManager mCallbackManager;

    private FacebookService() {
        mContext = AppInstance.getContext();
    }

    /**
     * Returns the shared instance so the call can be chained. Calling it again creates a new
     * callback manager, replacing the one that earlier buttons registered with.
     */
    public static FacebookService init() {
        return INSTANCE.initInternal();
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return INSTANCE.onActivityResultInternal(requestCode, resultCode, data);
    }

    public static void initFacebookLoginButton(View view, final Fragment fragment, FacebookCallback<LoginResult> callbackLogin) {
        INSTANCE.initFacebookLoginButtonInternal(view, fragment, callbackLogin);
    }

    private FacebookService initInternal() {
        FacebookSdk.sdkInitialize(mContext);
        mCallbackManager = CallbackManager.Factory.create();

        return this;
    }

    private boolean onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        // Returns true when the SDK's callback manager handled this request code; a false result
        // means the code belongs to something else.
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void initFacebookLoginButtonInternal(View view, final Fragment fragment, FacebookCallback<LoginResult> callbackLogin) {
        // The login callback is bound through the shared callback manager, so it fires only once
        // activity results are forwarded to onActivityResult.
        LoginManager.getInstance().registerCallback(mCallbackManager, callbackLogin);

        CompatUtil.setOnClickListener(view, new TrackingOnClickListener() {

            @Override
            public void onViewClick(View view) {
                // Starts login from the fragment's host activity, read at click time, asking for
                // the public_profile and email read permissions.
                LoginManager.getInstance().logInWithReadPermissions(fragment.getActivity(), Arrays.asList("public_profile", "email"));
            }
        });
    }
}
