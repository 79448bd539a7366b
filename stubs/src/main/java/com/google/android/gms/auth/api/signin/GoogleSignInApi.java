// Stand-in for Google Play services' GoogleSignInApi. The sign-in intent carries the client's
// options as extras "serverClientId" (String) and "requestEmail" (boolean). A result intent
// signs an account in when it carries the String extra "serverAuthCode"; without it the result
// is unsuccessful (no account).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (options != null) {
            intent.putExtra("serverClientId", options.mServerClientId).putExtra("requestEmail", options.mRequestEmail);
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String serverAuthCode = data.getStringExtra("serverAuthCode");
        return new GoogleSignInResult(serverAuthCode != null ? new GoogleSignInAccount(serverAuthCode) : null);
    }
}
