/*
 * Shows a dialog where the user enters an email address and asks the account service to send a
 * password recovery. Pressing the recovery button makes FormUtil's finish callback show a child
 * loading dialog. Once that dialog reports it is displayed, loadData sends the request, and each
 * outcome is written back onto the loading dialog as a status code and message. When the loading
 * dialog is later dismissed, this dialog closes itself only if the stored status is 3.
 */
package com.etsy.alittle.android.fragment.connection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.FormUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Fragment for providing user the ability to recover password
 * <p/>
 * User provides email address
 */
public class PasswordRecoveryDialogFragment extends TrackingAbstractBaseDialogFragment {

    public static final String TAG = PasswordRecoveryDialogFragment.class.getSimpleName();

    /**
     * Child dialog that carries the request status from loadData to the dismissal listener; it is
     * the only state shared between those steps.
     */
    @Inject
    private LoadingDialogFragment mLoadingDialog;

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;
    @InjectView(R.id.dialog_title)
    private TextView mTitle;
    @InjectView(R.id.dialog_password_recovery_button)
    private TextView mRecoverPassword;
    @InjectView(R.id.dialog_password_recovery_email)
    private EditText mTextEmail;

    @InjectResource(R.string.password_recover_success_message)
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
        return R.layout.dialog_password_recovery;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping outside is disabled, so this dialog closes only through the back button or after
        // a successful recovery.
        getDialog().setCanceledOnTouchOutside(false);

        mTitle.setText(R.string.recovery_dialog_title);

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Allowing state loss avoids the exception that a plain dismiss raises if the
                // click is handled after the host has saved its state.
                dismissAllowingStateLoss();
            }
        });

        // The loading dialog listener must be in place before setForm wires the button, because
        // that button is what shows the loading dialog and so triggers loadData.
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
                // The request starts here rather than on the button press, so it always runs while
                // the loading dialog is on screen.
                loadData();
            }

            @Override
            public void onLoadingDialogDismissed() {
                // 3 is the status set on a successful response
                if (mLoadingDialog.getStatus() == 3) {
                    // Any other status, such as the 0 set on every failure path below, leaves this
                    // dialog open so the user can correct the email and retry.
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Validate the form and call the API accordingly
     */
    private void setForm() {
        HashMap<String, EditText> mapFields = new HashMap<>();
        // Only the email field is handed to FormUtil, keyed by name, together with the recovery
        // button.
        mapFields.put("email", mTextEmail);

        new FormUtil(mapFields, mRecoverPassword, new OnFinishListener() {
            @Override
            public void onFinish() {
                // The callback may arrive after the fragment has been detached, so the child
                // fragment manager is used only while the fragment is attached.
                if(isAdded()){
                    // The child tag joins both simple names, for example
                    // "PasswordRecoveryDialogFragment." followed by LoadingDialogFragment.TAG.
                    mLoadingDialog.show(getChildFragmentManager(), TAG + '.' + LoadingDialogFragment.TAG);
                }
            }
        });
    }

    /*
     * Loaders
     */

    /**
     * Call the API to recover password
     */
    public void loadData() {
        // The email is trimmed, so input made only of spaces counts as empty.
        String username = mTextEmail.getText().toString().trim();

        if (!username.isEmpty()) {
            AccountService.recoverPassword(username, new DAOCallback<User>() {
                @Override
                public Fragment getSourceFragment() {
                    return PasswordRecoveryDialogFragment.this;
                }

                @Override
                public void onResponse(User response) {
                    mLoadingDialog.setStatus(3, mSuccessString);
                }

                @Override
                public void onAPIError(ApiException error) {
                    // API errors carry a string resource id, which is resolved here into the
                    // message the loading dialog shows.
                    mLoadingDialog.setStatus(0, getString(error.getError().getRes()));
                }

                @Override
                public void onRequestError(VolleyError error) {
                    // Any Volley transport failure shows the same no-connection message, whatever
                    // its cause.
                    mLoadingDialog.setStatus(0, mNetworkErrorString);
                }
            });
        } else {
            // With an empty email no request is sent, and the loading dialog gets status 0 and the
            // missing-parameters message straight away.
            mLoadingDialog.setStatus(0, mMissingParamsErrorString);
        }
    }

}
