/*
 * Runs the username/password login dialog, which is opened from the connection dialog with a
 * finish listener and a Google sign-in service. Manual form submission and a stored Google
 * credential both only show a child loading dialog. Its display callback then runs loadData, which
 * sends the login request and sets the loader's status. Dismissal after a success status reloads
 * the host activity. On success the typed credentials are saved through the Google service. A back
 * button and a password-recovery link complete the dialog.
 */
package com.etsy.alittle.android.fragment.connection;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.AnalyticsLogAttribute;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.lib.util.AdHocEventBuilder;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.GoogleSignInService;
import com.etsy.alittle.android.util.AnalyticsUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.FormUtil;
import com.etsy.alittlemarket.android.R;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class LoginDialogFragment extends TrackingAbstractBaseDialogFragment {

    public static final String TAG = LoginDialogFragment.class.getSimpleName();

    @InjectView(R.id.dialog_title)
    private TextView mTitle;

    @InjectView(R.id.dialog_login_username)
    private EditText mTextUsername;

    @InjectView(R.id.dialog_login_password)
    private EditText mTextPassword;

    @InjectView(R.id.dialog_login_button)
    private TextView mConnect;

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;

    @InjectView(R.id.dialog_login_password_recovery)
    private TextView mPasswordRecovery;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    @Inject
    private PasswordRecoveryDialogFragment mPasswordRecoveryDialogFragment;

    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    private String mMissingParamsErrorString;

    @InjectResource(R.string.all_error_login)
    private String mConnectionErrorString;

    @InjectResource(R.string.connection_success_message)
    private String mConnectionSuccessString;

    @InjectResource(R.string.error_no_connection)
    private String mNetworkErrorString;

    private OnFinishListener mOnFinishListener;
    /**
     * Set only through show. onViewCreated calls retrieveCredential on it without a null check, so
     * callers must open this dialog through that show method with a non-null service.
     */
    private GoogleSignInService mGoogleSignInService;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsUtil.sendScreen((AbstractBaseActivity) getActivity(), getTrackingName());

        // Taps outside the dialog do not close it; the back button below is the way out.
        getDialog().setCanceledOnTouchOutside(false);

        mTitle.setText(R.string.login_dialog_title);

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override public void onViewClick(View v) {
                // This dismissal does not fail if the fragment state has already been saved.
                dismissAllowingStateLoss();
            }
        });

        setContentActions();
        setForm();

        // A retrieved credential fills both fields and shows the loader, and the loader's display
        // callback then logs in automatically with those values.
        mGoogleSignInService.retrieveCredential(new GoogleSignInService.OnCredentialRetrieved() {
            @Override
            public void onRetrieved(Credential credential) {
                mTextUsername.setText(credential.getId());
                mTextPassword.setText(credential.getPassword());
                mLoadingDialog.show(getChildFragmentManager()
                        , TAG + "." + LoadingDialogFragment.TAG);
            }
        });
    }

    private void setContentActions() {
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override public void onLoadingDialogDisplayed() {
                // Every login starts here, so the request is sent only after the loader is on
                // screen, whether the user submitted the form or a credential was restored.
                loadData();
            }

            @Override public void onLoadingDialogDismissed() {
                // Status 3 is the success value set in onResponse, so failed attempts close
                // without reloading the activity.
                if (mLoadingDialog.getStatus() == 3) {
                    AbstractBaseActivity baseActivity = ((AbstractBaseActivity) getActivity());
                    if (baseActivity != null) {
                        if (baseActivity instanceof HomeActivity) {
                            baseActivity.setWasLogged(true);
                        }
                        baseActivity.reloadAfterLoginOrLogout(mOnFinishListener);
                    }
                }
            }
        });

        CompatUtil.setOnClickListener(mPasswordRecovery, new TrackingOnClickListener() {
            @Override public void onViewClick(View v) {
                // Only shows recovery while attached, since getChildFragmentManager needs an
                // attached fragment.
                if(isAdded()) {
                    mPasswordRecoveryDialogFragment.show(getChildFragmentManager()
                            , TAG + "." + PasswordRecoveryDialogFragment.TAG);
                }
            }
        });
    }

    private void setForm() {
        // FormUtil is given the fields under these keys and the connect button. Its onFinish only
        // shows the loader, and loadData reads the fields afterwards.
        HashMap<String, EditText> mapFields = new HashMap<>();
        mapFields.put("emailAndUsername", mTextUsername);
        mapFields.put("password", mTextPassword);

        new FormUtil(mapFields, mConnect, new OnFinishListener() {
            @Override public void onFinish() {
                if (isAdded()) {
                    mLoadingDialog.show(getChildFragmentManager()
                            , TAG + "." + LoadingDialogFragment.TAG);
                }
            }
        });
    }

    public void loadData() {
        // Both values are trimmed, so "  bob " is sent as "bob", and leading or trailing spaces in
        // the password are dropped too.
        final String username = mTextUsername.getText().toString().trim();
        final String password = mTextPassword.getText().toString().trim();

        // If either value is empty after trimming, no request is sent and the loader gets status 0
        // with the missing-parameters message.
        if (!username.isEmpty() && !password.isEmpty()) {
            AccountService.login(username, password, new DAOCallback<User>() {
                @Override
                public Fragment getSourceFragment() {
                    return LoginDialogFragment.this;
                }

                @Override
                public Request.Priority getRequestPriority() {
                    return Request.Priority.IMMEDIATE;
                }

                @Override public void onResponse(User user) {
                    mLoadingDialog.setStatus(3
                            , mConnectionSuccessString);
                    new AdHocEventBuilder("Signed In")
                            .addAttribute(AnalyticsLogAttribute.WITH_EXTERNAL_ACCOUNT, 0).send();
                    AnalyticsService.sendEvent(AnalyticsService.Category.USER
                            , "login_succeeded"
                            , AnalyticsService.Gesture.NONE
                            , null, user.isSeller());

                    // Credentials are saved only after the server accepts them, and the trimmed
                    // values are stored.
                    if (mGoogleSignInService != null) {
                        mGoogleSignInService.saveCredential(username, password);
                    }
                }

                @Override public void onAPIError(ApiException error) {
                    mLoadingDialog.setStatus(0, mConnectionErrorString);
                    AnalyticsService.sendEvent(AnalyticsService.Category.USER
                            , "login_failed"
                            , AnalyticsService.Gesture.NONE);
                }

                @Override public void onRequestError(VolleyError error) {
                    mLoadingDialog.setStatus(0, mNetworkErrorString);
                }
            });
        } else {
            mLoadingDialog.setStatus(0, mMissingParamsErrorString);
        }
    }

    public void show(final OnFinishListener callback, final GoogleSignInService googleSignInService
            , FragmentManager fragmentManager, String tag) {
        // Both values must be set before super.show, because onViewCreated uses the service and
        // the dismissal listener uses the callback.
        mOnFinishListener = callback;
        mGoogleSignInService = googleSignInService;
        super.show(fragmentManager, tag);
    }

    @Override
    @NonNull
    public String getTrackingName() {
        return "Viewed Signin";
    }
}
