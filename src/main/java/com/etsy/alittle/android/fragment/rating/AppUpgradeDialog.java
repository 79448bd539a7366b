/*
 * Feedback form reached after a low app rating, where the user writes a message that is sent as a
 * support ticket. The submit button is active only while a user is logged in, has an email, and
 * the trimmed text is non-empty. Submitting shows an injected loading dialog. Once that dialog
 * reports it is displayed, createTicket sends the message using form and collaborator ids from the
 * "RateApp" config, and the response sets the loading dialog's status. Its dismissal reports the
 * finish listener, and closing this dialog also dismisses a parent AppRatingDialog.
 */
package com.etsy.alittle.android.fragment.rating;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.zendesk.Ticket;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ZendeskService;
import com.etsy.alittle.android.ui.animation.BounceAnimation;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.Collections;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class AppUpgradeDialog extends AbstractRatingFragment {
    public static final String TAG = AppUpgradeDialog.class.getSimpleName();

    @InjectResource(R.string.zendesk_form_message_sent)
    private String mMessageSentString;
    @InjectResource(R.string.feedback_subject)
    private String mFeedbackSubjectString;

    @InjectView(R.id.app_upgrade_edit_view)
    private EditText mAppUpgradeEditText;
    @InjectView(R.id.app_upgrade_button)
    private TextView mAppUpgradeBtn;

    /**
     * Injected rather than built here. Its state listener, set in onViewCreated, is what starts
     * the ticket request and ends the flow.
     */
    @Inject
    protected LoadingDialogFragment mLoadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_app_upgrade;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set submit button color
        updateSubmitButton();
        // Set a listener for text edition
        mAppUpgradeEditText.addTextChangedListener(new TextWatcher() {
            // Empty method
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Empty method
            public void afterTextChanged(Editable v) {}

            // Re-checked on each text change, so whitespace-only input keeps the button inactive.
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                updateSubmitButton();
            }
        });
        // Loading dialog
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            // Starting the request here rather than in the click handler ties it to the moment the
            // loading dialog is on screen, where the response's status is later shown.
            @Override
            public void onLoadingDialogDisplayed() {
                // Create the ticket
                createTicket();
            }

            @Override
            public void onLoadingDialogDismissed() {
                // The finish listener is reported when the loading dialog closes, after the result
                // has been shown, not when this form closes.
                if (onDialogFinishedListener != null) onDialogFinishedListener.onFinish();
            }
        });
    }

    /**
     * Mirrors the rating dialog's button logic. When inactive, a click bounces the text field.
     * When active, a click only shows the loading dialog, and the request starts from that
     * dialog's displayed callback.
     */
    private void updateSubmitButton() {
        if (!canSubmit()) {
            mAppUpgradeBtn.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorMainLight), PorterDuff.Mode.SRC_IN);
            mAppUpgradeBtn.setClickable(false);
            CompatUtil.setOnClickListener(mAppUpgradeBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    BounceAnimation.startBounceAnimation(mAppUpgradeEditText);
                }
            }, false);
        } else {
            mAppUpgradeBtn.getBackground().clearColorFilter();
            mAppUpgradeBtn.setClickable(true);
            CompatUtil.setOnClickListener(mAppUpgradeBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    mLoadingDialog.show(getChildFragmentManager(), LoadingDialogFragment.TAG + "." + TAG);
                }
            });
        }
    }

    /**
     * getCurrentUser is read only after userIsLogged returns true. Input such as "   " trims to
     * empty and so does not count as a message.
     */
    private boolean canSubmit() {
        return AccountService.userIsLogged()
                && AccountService.getCurrentUser().getEmail() != null
                && !mAppUpgradeEditText.getText().toString().trim().isEmpty();
    }

    private void createTicket() {

        // The event value is the trimmed message length, so "  hi  " logs 2.
        AnalyticsService.sendEvent(AnalyticsService.Category.RATING, "feedback_form_length", AnalyticsService.Gesture.NONE, null, mAppUpgradeEditText.getText().toString().trim().length());

        // The RateApp config is looked up on every submission, not once per class, and its two
        // child entries supply the form id and the collaborator id list.
        Config rateAppConfig = ConfigService.getConfigByKeys("RateApp");
        Config rateAppFeedbackFormIdConfig = rateAppConfig.getConfigByKey("feedbackFormId");
        Config rateAppFeedbackCollaboratorIdsConfig = rateAppConfig.getConfigByKey("feedbackCollaboratorIds");
        // The ticket carries the localized subject, the trimmed message, a single "app_rating"
        // tag, and the current user's email and username.
        ZendeskService.createTicket(rateAppFeedbackFormIdConfig.getIntValue(), rateAppFeedbackCollaboratorIdsConfig.getIntList(),
                mFeedbackSubjectString, mAppUpgradeEditText.getText().toString().trim(), null, Collections.singletonList("app_rating"),
                AccountService.getCurrentUser().getEmail(), AccountService.getCurrentUser().getUsername(), new DAOCallback<Ticket>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return AppUpgradeDialog.this;
                    }

                    @Override
                    public void onResponse(Ticket response) {
                        // A successful response sets status 3 with the sent message. Both error
                        // paths set status 0, and the API error also passes the exception along.
                        mLoadingDialog.setStatus(3, mMessageSentString);
                    }

                    @Override
                    public void onAPIError(ApiException error) {
                        mLoadingDialog.setStatus(0, error);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        mLoadingDialog.setStatus(0);
                    }
                });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Closing this child also dismisses the parent AppRatingDialog, whose own onDismiss then
        // calls its finish listener while it is attached.
        if (getParentFragment() instanceof AppRatingDialog) ((AppRatingDialog) getParentFragment()).dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onCancel(dialog);

        if (getParentFragment() instanceof AppRatingDialog) ((AppRatingDialog) getParentFragment()).dismiss();
    }
}
