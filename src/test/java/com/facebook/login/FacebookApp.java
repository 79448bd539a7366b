/*
 * Builds the result intent that the Facebook SDK's login fragment reads back. answer takes the
 * request out of the intent the SDK started, makes an access token for it and wraps the token as a
 * result under the fragment's result key.
 */
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

/**
 * The device's Facebook app, the host's part of the login: it answers the login request that the
 * SDK started it with by the user's access token, as the SDK's own login screen returns it. In this
 * package because the SDK's result members are package-private.
 */
public class FacebookApp {

    public static Intent answer(Intent started, String token) {
        LoginClient.Request request = started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The application id and permissions come from the request, so the token matches what was
        // asked for. The user id is fixed, and the other arguments are null.
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "facebook-user",
                request.getPermissions(), null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
