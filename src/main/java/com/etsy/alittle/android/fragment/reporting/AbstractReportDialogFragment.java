/*
 * Shows a report dialog from the report layout and sends the trimmed reason, the link and an
 * optional email to ReportService, for the report type and id that a subclass puts in mType and
 * mResourceId. Pressing send only shows the injected loading dialog. The request starts from that
 * dialog's displayed callback, and the status set by the response callbacks decides what happens
 * when it closes. After a successful send the inputs are cleared and this dialog is dismissed;
 * after an error it stays open with the text kept. The shown subclasses call this onViewCreated
 * first and then fill the about rows, whose secondary lines it has already cut to one ellipsized
 * line.
 */
package com.etsy.alittle.android.fragment.reporting;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.common.Empties;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.ReportService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class AbstractReportDialogFragment extends TrackingAbstractBaseDialogFragment {

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;
    @InjectView(R.id.dialog_title)
    private TextView mTitle;
    @InjectView(R.id.report_email_frame)
    private LinearLayout mEmailFrame;
    @InjectView(R.id.report_email)
    private EditText mEmail;
    @InjectView(R.id.report_reason)
    private EditText mReason;
    @InjectView(R.id.report_link)
    private EditText mLink;
    @InjectView(R.id.report_about)
    protected LinearLayout mAboutLayout;
    @InjectView(R.id.report_about_seller)
    protected LinearLayout mAboutSellerLayout;
    @InjectView(R.id.report_button)
    private TextView mSendButton;

    @InjectResource(R.string.product_report_dialog_title)
    private String mTitleString;
    @InjectResource(R.string.product_report_dialog_success)
    private String mSuccessString;
    @InjectResource(R.string.error_no_connection)
    private String mConnectionErrorString;
    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    private String mMissingFieldsString;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    /**
     * Set by subclasses, the type in their constructor and the id in their show method, and passed
     * unchanged to ReportService.send.
     */
    protected String mType;
    protected int mResourceId;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_report;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle.setText(mTitleString);
        // A logged-in user's account email is read at send time, so the email input is hidden for
        // them.
        if (AccountService.userIsLogged()) mEmailFrame.setVisibility(View.GONE);

        // Each about row's secondary line is limited to one line ending in an ellipsis, so a long
        // title or username stays on one row.
        TextView about = (TextView) mAboutLayout.findViewById(R.id.info_secondary);
        about.setLines(1);
        about.setEllipsize(TextUtils.TruncateAt.END);

        TextView aboutSeller = (TextView) mAboutSellerLayout.findViewById(R.id.info_secondary);
        aboutSeller.setLines(1);
        aboutSeller.setEllipsize(TextUtils.TruncateAt.END);

        // Send message
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // The request goes out only once the loading dialog is on screen, so the
                // callbacks' status updates act on a dialog that is already showing.
                realSendReport();
            }

            @Override
            public void onLoadingDialogDismissed() {
                // Status 3 is the value onResponse sets. Only then are the fields cleared and the
                // report dialog closed, so after status 0 the user can retry with the same text.
                if (mLoadingDialog.getStatus() == 3) {
                    mEmail.setText("");
                    mReason.setText("");
                    mLink.setText("");
                    dismissAllowingStateLoss();
                }
            }
        });

        // Cancel message
        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Send message
        CompatUtil.setOnClickListener(mSendButton, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                sendReport();
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires window features to be requested before content is added, so the title
        // bar is removed while the dialog is created; the layout carries its own title view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    protected void sendReport() {
        // The loading dialog lives in this fragment's child manager under the tag reportDialog,
        // and realSendReport runs from its displayed callback.
        mLoadingDialog.show(getChildFragmentManager(), "reportDialog");
    }

    private void realSendReport() {
        final String reason = mReason.getText().toString().trim();
        final String link = mLink.getText().toString().trim();

        // Email stays null when a logged-out user leaves the field blank or only spaces, and the
        // report is then sent without one.
        String email = null;

        if (AccountService.userIsLogged()) {
            email = AccountService.getCurrentUser().getEmail();
        } else if (!mEmail.getText().toString().trim().isEmpty()) {
            email = mEmail.getText().toString().trim();
        }

        // Only the reason is required. An empty or whitespace-only reason sets status 0 with the
        // missing-fields message, and no request is made; an empty link is sent as is.
        if (reason.isEmpty()) {
            mLoadingDialog.setStatus(0, mMissingFieldsString);
        } else {
            ReportService.send(mType, mResourceId, reason, link, email, new DAOCallback<Empties>() {

                @Override
                public Fragment getSourceFragment() {
                    return AbstractReportDialogFragment.this;
                }

                @Override
                public void onResponse(Empties response) {
                    mLoadingDialog.setStatus(3, mSuccessString);
                }

                @Override
                public void onAPIError(ApiException error) {
                    // API errors set status 0 with no message, while network failures pass the
                    // no-connection text.
                    mLoadingDialog.setStatus(0);
                }

                @Override
                public void onRequestError(VolleyError error) {
                    mLoadingDialog.setStatus(0, mConnectionErrorString);
                }
            });
        }
    }

}
