/*
 * Shows a registration dialog that collects a username, an email and a password, then registers
 * the account through the account service. Callers open it through the custom show overload, which
 * stores the finish listener and the sign-in service that later steps rely on. Pressing the
 * register button makes FormUtil's finish callback show a child loading dialog, and that dialog's
 * displayed event runs loadData. Outcomes are written onto the loading dialog as a status and
 * message, and analytics events are sent for success and for API failure. When the loading dialog
 * is dismissed with status 3, the host activity reloads for the new login, while credential hints
 * may prefill the email field in the meantime.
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

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractBaseActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.Session;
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

/**
 * Fragment for providing user the ability to register to the app
 * <p/>
 * User provides informations
 * <p/>
 * The email field is prefilled from retrieved credential hints
 */
public class RegistrationDialogFragment extends TrackingAbstractBaseDialogFragment {

    public static final String TAG = RegistrationDialogFragment.class.getSimpleName();

    /**
     * Set only by the custom show method and forwarded to the activity's reload after a successful
     * registration.
     */
    private OnFinishListener mOnFinishListener;
    /**
     * Set only by the custom show method; setContentActions uses it during onViewCreated, so it
     * must be stored before the view is created.
     */
    private GoogleSignInService mGoogleSignInService;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;
    @InjectView(R.id.dialog_title)
    private TextView mTitle;
    @InjectView(R.id.dialog_register_button)
    private TextView mRegister;
    @InjectView(R.id.dialog_register_username)
    private EditText mTextUsername;
    @InjectView(R.id.dialog_register_email)
    private EditText mTextEmail;
    @InjectView(R.id.dialog_register_password)
    private EditText mTextPassword;

    @InjectResource(R.string.connection_success_message)
    private String mSuccessString;
    @InjectResource(R.string.error_no_connection)
    private String mNetworkErrorString;
    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    private String mMissingParamsErrorString;

    /*
     * Base Methods
     */

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_registration;
    }

    @NonNull
    @Override
    public String getTrackingName() {
        // Screen name that onViewCreated sends to analytics.
        return "Viewed Registration";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity is cast to AbstractBaseActivity here and again on success, so this dialog
        // needs a host of that type.
        AnalyticsUtil.sendScreen((AbstractBaseActivity) getActivity(), getTrackingName());

        getDialog().setCanceledOnTouchOutside(false);

        mTitle.setText(R.string.registration_dialog_register);

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // The loading dialog listener is installed before setForm wires the button that shows the
        // loading dialog.
        setContentActions();
        setForm();
    }

    /*
     * Private Methods
     */

    /**
     * Set the content actions
     */
    private void setContentActions() {
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                loadData();
            }

            @Override
            public void onLoadingDialogDismissed() {
                // 3 is the status set on a successful response
                if (mLoadingDialog.getStatus() == 3) {
                    // Only a HomeActivity host records the success as a login, but every host then
                    // reloads.
                    AbstractBaseActivity baseActivity = (AbstractBaseActivity) getActivity();
                    if(baseActivity instanceof HomeActivity){
                        baseActivity.setWasLogged(true);
                    }
                    // The listener stored by the custom show is passed on to the activity's
                    // reload.
                    baseActivity.reloadAfterLoginOrLogout(mOnFinishListener);
                }
            }
        });

        // Hints are fetched while the user may already be typing, and a hint that arrives replaces
        // whatever is in the email field.
        mGoogleSignInService.retrieveCredentialHints(new GoogleSignInService.OnCredentialRetrieved() {
            @Override
            public void onRetrieved(Credential credential) {
                // The hint may come back after the dialog is gone, so the views are touched only
                // while the fragment is attached.
                if(isAdded()){
                    mTextEmail.setText(credential.getId());
                    // Once the email is supplied, focus moves to the username field.
                    mTextUsername.requestFocus();
                }
            }
        });
    }

    /**
     * Validate the form and call the API accordingly
     */
    private void setForm() {
        HashMap<String, EditText> mapFields = new HashMap<>();
        mapFields.put("email", mTextEmail);
        mapFields.put("username", mTextUsername);
        // All three fields go to FormUtil under these keys, together with the register button.
        mapFields.put("password", mTextPassword);

        new FormUtil(mapFields, mRegister, new OnFinishListener() {
            @Override
            public void onFinish() {
                if(isAdded()){
                    // The child fragment manager is used only inside the isAdded check, and the
                    // tag joins both simple names with a dot.
                    mLoadingDialog.show(getChildFragmentManager(), TAG + '.' + LoadingDialogFragment.TAG);
                }
            }
        });
    }

    /*
     * Loaders
     */

    public void loadData() {
        String username = mTextUsername.getText().toString().trim();
        String email = mTextEmail.getText().toString().trim();
        // All three values are trimmed, including the password, so leading and trailing spaces are
        // never sent.
        String password = mTextPassword.getText().toString().trim();

        // Any blank field skips the request; for example, a username made only of spaces trims to
        // empty and goes straight to the missing-parameters status.
        if (!username.isEmpty() && !email.isEmpty() && !password.isEmpty()) {

            AccountService.register(email, username, password, new DAOCallback<Session>() {
                @Override
                public Fragment getSourceFragment() {
                    return RegistrationDialogFragment.this;
                }

                @Override
                public void onResponse(Session response) {
                    mLoadingDialog.setStatus(3, mSuccessString);

                    // Success sends two events: an ad hoc Registered event with
                    // WITH_EXTERNAL_ACCOUNT set to 0, and signup_succeeded in the user category.
                    new AdHocEventBuilder("Registered")
                            .addAttribute(AnalyticsLogAttribute.WITH_EXTERNAL_ACCOUNT, 0)
                            .send();

                    AnalyticsService.sendEvent(
                            AnalyticsService.Category.USER,
                            "signup_succeeded",
                            AnalyticsService.Gesture.NONE);
                }

                @Override
                public void onAPIError(ApiException error) {
                    // The API error's string resource becomes the shown message, and signup_failed
                    // is logged only on this path.
                    mLoadingDialog.setStatus(0, getString(error.getError().getRes()));

                    AnalyticsService.sendEvent(
                            AnalyticsService.Category.USER,
                            "signup_failed",
                            AnalyticsService.Gesture.NONE);

                }

                @Override
                public void onRequestError(VolleyError error) {
                    // Network failures set the same status 0 as API errors but send no analytics
                    // event.
                    mLoadingDialog.setStatus(0, mNetworkErrorString);
                }

            });

        } else {
            // With a blank field no request is made, and the loading dialog gets status 0 with the
            // missing-parameters message directly.
            mLoadingDialog.setStatus(0, mMissingParamsErrorString);
        }
    }


    /**
     * Callers must open the dialog with this overload rather than the inherited show, because
     * onViewCreated and the success path use both stored references.
     */
    public void show(OnFinishListener onFinishListener, GoogleSignInService googleSignInService, FragmentManager manager, String tag) {
        mOnFinishListener = onFinishListener;
        mGoogleSignInService = googleSignInService;
        // The fields are assigned before super.show, so they are already set when the view is
        // created.
        super.show(manager, tag);
    }
}
