/*
 * Runs the sign-in entry dialog: it shows Google and Facebook buttons according to the "SignIn"
 * config, plus links that open the login and registration dialogs and a terms link. Social sign-in
 * obtains a token, shows a child loading dialog and sends the token to AccountService. The request
 * callback then sets the loading dialog's status and message. When the loading dialog is
 * dismissed, a success status makes the host activity reload through the finish listener. The
 * finish listener and the Google service are handed on to the child login and registration
 * dialogs. The isLoadingDialog flag stops a second token from starting a parallel login while one
 * is still shown.
 */
package com.etsy.alittle.android.fragment.connection;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.AnalyticsLogAttribute;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.lib.util.AdHocEventBuilder;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.listener.OnSignedInListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.FacebookService;
import com.etsy.alittle.android.service.GoogleSignInService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.AnalyticsUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ConnectionDialogFragment extends TrackingAbstractBaseDialogFragment {

    public static final String TAG = ConnectionDialogFragment.class.getSimpleName();
    /**
     * Static, so every instance shares it, and each onCreate overwrites it. It is read in
     * setContentActions, which runs from onViewCreated after onCreate has set it.
     */
    private static Config mSignInConfig;

    @InjectView(R.id.dialog_title)
    private TextView mTitle;

    @InjectView(R.id.connection_button_google)
    private View mGoogleLoginButton;

    @InjectView(R.id.connection_button_facebook)
    private View mFacebookLoginButton;

    @InjectView(R.id.connection_button_login)
    private TextView mGoLoginButton;

    @InjectView(R.id.connection_button_register)
    private TextView mGoRegisterButton;

    @InjectView(R.id.connection_label_or)
    private View mLabelOr;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    @Inject
    private LoginDialogFragment mLoginDialogFragment;

    @Inject
    private RegistrationDialogFragment mRegistrationDialogFragment;

    @InjectResource(R.string.all_error_login)
    private String mConnectionErrorString;

    @InjectResource(R.string.connection_success_message)
    private String mConnectionSuccessString;

    @InjectResource(R.string.error_no_connection)
    private String mNetworkErrorString;

    @InjectResource(R.string.registration_dialog_cgu)
    private String mCGUString;

    @InjectResource(R.string.about_cgu_short)
    private String mCGUShortString;

    @InjectResource(R.string.registration_dialog_info_cgu)
    private String mCGUInfoString;

    @InjectView(R.id.dialog_register_CGU)
    private TextView mTextCGU;

    private OnFinishListener mOnFinishListener;

    /*
     * A boolean used to be sure we don't display the loading popup twice
     */
    private boolean isLoadingDialog = false;
    /**
     * Created per instance in onCreate, then given results in onActivityResult and torn down in
     * onDestroy. The login and registration dialogs receive this same instance.
     */
    private GoogleSignInService mGoogleSignInService;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go only to the Google service; the superclass implementation is not
        // called here.
        if (mGoogleSignInService != null) {
            mGoogleSignInService.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleSignInService != null) {
            mGoogleSignInService.onDestroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the hosting activity, so a new dialog instance gets a new service.
        mGoogleSignInService = new GoogleSignInService(getActivity());
        mSignInConfig = ConfigService.getConfigByKeys("SignIn");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_connection;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsUtil.sendScreen((AbstractBaseActivity) getActivity(), getTrackingName());

        mTitle.setText(R.string.connection_dialog_title);

        setContentActions();
    }

    private void setContentActions() {
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
            }

            @Override
            public void onLoadingDialogDismissed() {
                // Status 3 is what the success callback sets, and both error callbacks set 0. The
                // dismissal listener runs in every case, but only a successful login reloads the
                // activity.
                if (mLoadingDialog.getStatus() == 3) {
                    AbstractBaseActivity baseActivity = ((AbstractBaseActivity) getActivity());
                    if (baseActivity instanceof HomeActivity) {
                        // Only HomeActivity is flagged as having logged in before the reload.
                        baseActivity.setWasLogged(true);
                    }
                    if (baseActivity != null) {
                        baseActivity.reloadAfterLoginOrLogout(mOnFinishListener);
                    }
                }
                // Cleared after every dismissal, successful or not, so the next social sign-in can
                // show the loader again.
                isLoadingDialog = false;
            }
        });

        // The provider list picks the visible buttons. For example, ["facebook"] hides Google and
        // shows Facebook and the "or" label, while an empty list hides both buttons and the label.
        List<String> socialSignIn = mSignInConfig.getConfigByKey("providers").getStringList();
        boolean socialSignInNotEmpty = false;

        if (socialSignIn.contains("google")) {
            mGoogleLoginButton.setVisibility(View.VISIBLE);
            socialSignInNotEmpty = true;

            CompatUtil.setOnClickListener(mGoogleLoginButton, new TrackingOnClickListener() {
                @Override public void onViewClick(View v) {
                    mGoogleSignInService.onSignedIn(new OnSignedInListener() {
                        @Override public void onSignedIn(final String token) {
                            // Null tokens are ignored, and so is any token that arrives while a
                            // login is already showing the loader.
                            if (!isLoadingDialog && token != null) {
                                isLoadingDialog = true;
                                // Without an activity the loader is skipped, but the Google login
                                // request is still sent.
                                if (getActivity() != null)
                                    mLoadingDialog.show(getChildFragmentManager()
                                            , TAG + "." + LoadingDialogFragment.TAG);
                                AccountService.loginWithGoogle(token, getDAOCallback("login_with_google"));
                            }
                        }
                    });
                }
            });
        } else {
            mGoogleLoginButton.setVisibility(View.GONE);
        }

        if (socialSignIn.contains("facebook")) {
            mFacebookLoginButton.setVisibility(View.VISIBLE);
            socialSignInNotEmpty = true;

            FacebookService.initFacebookLoginButton(
                    mFacebookLoginButton,
                    this,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            // Same single-flight guard as the Google path, but this path has no
                            // token null check.
                            if (!isLoadingDialog) {
                                isLoadingDialog = true;
                                if (getActivity() != null)
                                    mLoadingDialog.show(getChildFragmentManager()
                                            , TAG + "." + LoadingDialogFragment.TAG);
                                final String accessToken = loginResult.getAccessToken().getToken();
                                AccountService
                                        .loginWithFacebook(accessToken
                                                , getDAOCallback("login_with_facebook"));
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Do nothing
                        }

                        @Override
                        public void onError(FacebookException error) {
                            // Facebook errors are only logged, and no loader or request is
                            // started.
                            Logger.e(TAG, error.getMessage());
                        }
                    });
        } else {
            mFacebookLoginButton.setVisibility(View.GONE);
        }

        // Hide the "Or" text if no social sign in options have been selected
        mLabelOr.setVisibility(socialSignInNotEmpty ? View.VISIBLE : View.GONE);

        CompatUtil.setOnClickListener(mGoLoginButton, new TrackingOnClickListener() {
            @Override public void onViewClick(View v) {
                // The login dialog gets the same finish listener and Google service so its own
                // success can reload the activity and reuse the sign-in service.
                mLoginDialogFragment.show(mOnFinishListener, mGoogleSignInService
                        , getChildFragmentManager(), TAG + "." + LoginDialogFragment.TAG);
            }
        });

        CompatUtil.setOnClickListener(mGoRegisterButton, new TrackingOnClickListener() {
            @Override public void onViewClick(View v) {
                mRegistrationDialogFragment.show(mOnFinishListener, mGoogleSignInService
                        , getChildFragmentManager(), TAG + "." + RegistrationDialogFragment.TAG);
            }
        });

        setCGUInfo();
    }

    /**
     * The label is suffixed only when the host is CartActivity. For example, "login_with_google"
     * becomes "login_with_google_cart", and a blank label becomes plain "cart" with no underscore.
     */
    private DAOCallback<User> getDAOCallback(final String loginSucceedLabel) {
        String label = loginSucceedLabel;
        // If the user logged in from the cart, add a suffix to the label
        if (getActivity() instanceof CartActivity) {
            if (!StringUtil.isNullOrBlank(label)) {
                label += "_";
            }
            label += "cart";
        }
        final String eventLabel = label;
        return new DAOCallback<User>() {
            @Override
            public Fragment getSourceFragment() {
                return ConnectionDialogFragment.this;
            }

            @Override
            public Request.Priority getRequestPriority() {
                return Request.Priority.IMMEDIATE;
            }

            @Override public void onResponse(User user) {
                // Setting status 3 with the success message leads, on dismissal, to the reload
                // branch in the loading dialog listener.
                mLoadingDialog.setStatus(3, mConnectionSuccessString);
                new AdHocEventBuilder("Signed In")
                        .addAttribute(AnalyticsLogAttribute.WITH_EXTERNAL_ACCOUNT,
                                StringUtil.isNullOrBlank(loginSucceedLabel) ? 0 : 1).send();
                AnalyticsService.sendEvent(AnalyticsService.Category.USER
                        , "login_succeeded"
                        , AnalyticsService.Gesture.NONE
                        , eventLabel, user.isSeller());
            }

            @Override public void onAPIError(ApiException<User> error) {
                // An API failure and a network failure both set status 0 but show different
                // messages, and only the API failure sends a "login_failed" event.
                mLoadingDialog.setStatus(0, mConnectionErrorString);
                AnalyticsService.sendEvent(AnalyticsService.Category.USER
                        , "login_failed"
                        , AnalyticsService.Gesture.NONE);
            }

            @Override public void onRequestError(VolleyError error) {
                mLoadingDialog.setStatus(0, mNetworkErrorString);
            }
        };
    }

    private void setCGUInfo() {
        // The short terms text is placed into the info sentence, and the span below then needs it
        // to appear in that result.
        mTextCGU.setText(StringUtil.format(mCGUInfoString, mCGUString));

        SpannableString textCGU = new SpannableString(mTextCGU.getText());
        // Colors the first occurrence of the terms text in the formatted sentence, over the terms
        // text's own length.
        StringUtil.setSpanColor(getContext(), textCGU, R.color.alittle_blue,
                textCGU.toString().indexOf(mCGUString), mCGUString.length());
        mTextCGU.setText(textCGU);

        // The URL is read once when the view is set up and captured by the click listener.
        final String aboutTerms = ConfigService
                .getConfigByKeys("LegalPages", "AboutTermsURL")
                .getStringValue();
        CompatUtil.setOnClickListener(mTextCGU, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                Navigator.navigate(getContext(), "alm:///web",
                        new Navigator.Param("url", aboutTerms),
                        new Navigator.Param("title", mCGUShortString));
            }
        });
    }

    public void show(final OnFinishListener callback, FragmentManager fragmentManager, String tag) {
        // Stored before showing so the dismissal listener and child dialogs use the caller's
        // listener.
        mOnFinishListener = callback;
        super.show(fragmentManager, tag);
    }

    @Override
    @NonNull
    public String getTrackingName() {
        return "connection_dialog";
    }
}
