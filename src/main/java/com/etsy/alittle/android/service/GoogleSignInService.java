/*
 * Handles Google account sign-in and saved password credentials for one FragmentActivity. The
 * constructor builds an auto-managed Google API client with the sign-in and credentials APIs.
 * onSignedIn launches the sign-in intent. The host activity must pass its results to
 * onActivityResult, which exchanges the returned server auth code for an access token over HTTP
 * and hands the token to the sign-in listener. Saving, retrieving and hint-picking credentials run
 * only when the SmartLock feature flag is on and the client is connected; a chosen credential goes
 * to the stored OnCredentialRetrieved callback. Request codes 1000, 1001 and 1003 select branches
 * in onActivityResult, and code 1002 is used for the save resolution.
 */
package com.etsy.alittle.android.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.auth.GoogleToken;
import com.etsy.alittle.android.listener.OnSignedInListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Passed as the connection-failure listener to enableAutoManage in the constructor.
 */
public class GoogleSignInService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleSignInService.class.getSimpleName();

    private GoogleApiClient mGoogleApiClient;
    private FragmentActivity mActivity;
    /**
     * Both values come from string resources. The client id requests the server auth code, and
     * both values are sent in the token exchange.
     */
    private final String mClientId;
    private final String mClientSecret;
    /**
     * Set by onSignedIn and read on OkHttp's worker thread when the token response arrives.
     */
    private OnSignedInListener mOnSignedInListener;
    /**
     * Shared by retrieveCredential and retrieveCredentialHints. Each call replaces the previous
     * listener, and both picker results feed into it.
     */
    private OnCredentialRetrieved mOnCredentialsRetrieved;

    public interface OnCredentialRetrieved {
        void onRetrieved(Credential onCredentialsRetrieved);
    }

    /**
     * Checked at the start of each credential method rather than once in the constructor.
     */
    private boolean isSmartLockActivated() {
        return ConfigService.isFeatureEnabled("SmartLock");
    }

    /**
     * enableAutoManage ties the client to this activity's lifecycle, and the library connects it
     * automatically. The library allows only one auto-managed client per id for an activity, so a
     * second instance for the same activity needs onDestroy to run on the first one.
     */
    public GoogleSignInService(FragmentActivity activity) {
        this.mActivity = activity;
        this.mClientId = mActivity.getString(R.string.google_auth_client_id);
        this.mClientSecret = mActivity.getString(R.string.google_auth_client_secret);
        // The sign-in options request the user's email and a server auth code tied to the
        // configured client id; the code is exchanged for a token later.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(mClientId)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to Google Sign-In (options above) and the Credentials API.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .enableAutoManage(mActivity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    /**
     * Stores the listener and starts the sign-in activity at once. The token is delivered later,
     * and only if the exchange returns a non-blank access token.
     */
    public void onSignedIn(OnSignedInListener onSignedInListener) {
        mOnSignedInListener = onSignedInListener;
        retrieveGoogleAccount();
    }

    private void retrieveGoogleAccount() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The host activity must forward the result of request 1000 to onActivityResult.
        mActivity.startActivityForResult(signInIntent, 1000);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 1000 && data != null) {
            // Parsed whatever the result code is, because the sign-in result carries its own
            // success status.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (mGoogleApiClient.isConnected()) {
                // Clears the selected default account and reconnects, so the next sign-in intent
                // asks for an account again instead of reusing this one.
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            }

            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    // Exchange the server auth code for an access token
                    String authCode = acct.getServerAuthCode();
                    // A successful result with an account triggers one token request. An
                    // unsuccessful result ends here, and the listener is not called.
                    getAccessToken(authCode);
                }
            }
        }

        // Lorsque l'on sélectionne un Credential par le CredentialPickerIntent
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Code 1001 is the resolution started by resolveResult. The chosen credential is read
            // from the standard extra and passed to the stored listener.
            Credential credential = data.getParcelableExtra(
                    Credential.EXTRA_KEY);
            onCredentialRetrieved(credential);
        }

        // Lorsque l'on sélectionne un Credential par le HintPickerIntent
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            // Code 1003 is the hint picker launched by retrieveCredentialHints; it is handled the
            // same way as 1001.
            Credential credential = data.getParcelableExtra(
                    Credential.EXTRA_KEY);
            onCredentialRetrieved(credential);
        }

    }

    public void onDestroy() {
        if (mGoogleApiClient != null) {
            // Releases the auto-managed binding for this activity, then disconnects if the client
            // is still connected.
            mGoogleApiClient.stopAutoManage(mActivity);

            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    private void getAccessToken(String authCode) {
        // A new client is used for each exchange. enqueue runs the request in the background, and
        // its callbacks arrive on OkHttp's worker thread, not the main thread.
        OkHttpClient client = new OkHttpClient();

        // The form body for the OAuth 2.0 authorization_code grant, carrying the app's client id,
        // its client secret and the auth code.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("grant_type", "authorization_code")
                .add("client_id", mClientId)
                .add("client_secret", mClientSecret)
                .add("redirect_uri", "")
                .add("code", authCode)
                .build();

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/oauth2/v4/token")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.e(TAG, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The HTTP status is not checked. The body is mapped to GoogleToken; a body
                    // with no access token leads to no listener call, and parse errors are caught
                    // and logged.
                    GoogleToken googleToken = JacksonRequest.getObjectMapper().readValue(response.body().bytes(), GoogleToken.class);
                    if (mOnSignedInListener != null && !StringUtil.isNullOrBlank(googleToken.getAccessToken())) {
                        // Runs on the worker thread, so a listener that touches views must switch
                        // to the main thread itself.
                        mOnSignedInListener.onSignedIn(googleToken.getAccessToken());
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
            }
        });
    }

    /**
     * Sauvegarde du credentiel de l'utilisateur.
     */
    public void saveCredential(String mail, String password) {
        // Nothing is saved when the flag is off or the client is not connected, and the caller is
        // not told in either case.
        if (isSmartLockActivated()) {
            final Credential credential = new Credential.Builder(mail)
                    .setPassword(password)
                    .build();

            if (mGoogleApiClient.isConnected()) {
                Auth.CredentialsApi.save(mGoogleApiClient, credential).setResultCallback(
                        new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    Logger.d(TAG, "SAVE: OK");
                                } else {

                                    if (status.hasResolution()) {
                                        try {
                                            // A failed save that offers a resolution starts that
                                            // resolution with code 1002. A failure without a
                                            // resolution ends here without a log.
                                            status.startResolutionForResult(mActivity, 1002);
                                        } catch (IntentSender.SendIntentException e) {
                                            Logger.e(TAG, "STATUS: Failed to send resolution.");
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Récupération du credentiel grace à l'email et au mot de passe
     */
    public void retrieveCredential(OnCredentialRetrieved onCredentialsRetrieved) {
        if (isSmartLockActivated()) {
            // Stored before the request, so both a direct result and a later picker result reach
            // the same listener.
            mOnCredentialsRetrieved = onCredentialsRetrieved;
            // Requests password credentials as well as credentials of the Google account type.
            CredentialRequest credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .setAccountTypes("https://accounts.google.com")
                    .build();

            if (mGoogleApiClient.isConnected()) {
                // Turns off automatic sign-in before each request, so a saved credential is not
                // applied without the user's involvement.
                Auth.CredentialsApi.disableAutoSignIn(mGoogleApiClient);

                Auth.CredentialsApi.request(mGoogleApiClient, credentialRequest).setResultCallback(
                        new ResultCallback<CredentialRequestResult>() {
                            @Override
                            public void onResult(CredentialRequestResult credentialRequestResult) {
                                if (credentialRequestResult.getStatus().isSuccess()) {
                                    // A credential that comes back directly goes to the listener
                                    // without any picker.
                                    onCredentialRetrieved(credentialRequestResult.getCredential());
                                } else {
                                    // Try to resolve the request. This may prompt the user
                                    // to pick a credential.
                                    resolveResult(credentialRequestResult.getStatus());
                                }

                            }
                        });
            }
        }
    }

    /**
     * Récupération du credentiel via une autre methode que le simple Request
     */
    public void retrieveCredentialHints(OnCredentialRetrieved onCredentialsRetrieved) {
        if (isSmartLockActivated()) {
            mOnCredentialsRetrieved = onCredentialsRetrieved;
            // The hint picker offers email-address identifiers with a cancel button. A cancelled
            // pick returns a result other than OK, so the listener is not called.
            HintRequest hintRequest = new HintRequest.Builder()
                    .setHintPickerConfig(new CredentialPickerConfig.Builder()
                            .setShowCancelButton(true)
                            .build())
                    .setEmailAddressIdentifierSupported(true)
                    .setAccountTypes("https://accounts.google.com")
                    .build();

            if (mGoogleApiClient.isConnected()) {
                PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                        mGoogleApiClient, hintRequest);
                try {
                    // Launched with code 1003; onActivityResult passes an OK result from it to the
                    // listener.
                    mActivity.startIntentSenderForResult(intent.getIntentSender(), 1003, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    /**
     * Relays the credential to whichever listener the last retrieve call stored, and does nothing
     * if none was stored.
     */
    private void onCredentialRetrieved(Credential credential) {
        if (mOnCredentialsRetrieved != null) {
            mOnCredentialsRetrieved.onRetrieved(credential);
        }
    }

    private void resolveResult(Status status) {
        // Only RESOLUTION_REQUIRED is resolved, by starting the library's flow with code 1001. Any
        // other status is just logged.
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            try {
                status.startResolutionForResult(mActivity, 1001);
            } catch (IntentSender.SendIntentException e) {
                Logger.e(TAG, "STATUS: Failed to send resolution.", e);
            }
        } else {
            Logger.e(TAG, "STATUS: Unsuccessful credential request.");
        }
    }

    /**
     * Logs the connection hint bundle.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.d(TAG, bundle);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Logs the suspension cause code.
        Logger.e(TAG, cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logs the failure. Later calls then find isConnected false and skip their work.
        Logger.e(TAG, connectionResult);
    }
}
