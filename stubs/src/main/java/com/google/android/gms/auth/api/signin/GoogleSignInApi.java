// Stand-in for Google Play services' GoogleSignInApi. The sign-in intent has action
// "com.google.android.gms.auth.api.signin.SIGN_IN". A result intent
// signs an account in when it carries the String extra "serverAuthCode"; without it the result
// is unsuccessful (no account).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String serverAuthCode = data.getStringExtra("serverAuthCode");
        return new GoogleSignInResult(serverAuthCode != null ? new GoogleSignInAccount(serverAuthCode) : null);
    }
}
