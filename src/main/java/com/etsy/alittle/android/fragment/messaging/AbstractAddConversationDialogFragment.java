/*
 * Base dialog for writing a new conversation message; subclasses lock and fill the subject and
 * perform the request. The send button only shows the loading dialog. Once that dialog is
 * displayed it calls back into onLoadingDialogDisplayed, which runs sendMessage, and the subclass
 * then sets a final status. When the loading dialog is dismissed with status 3, the listener is
 * told and this dialog closes, clearing the content.
 */
package com.etsy.alittle.android.fragment.messaging;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public abstract class AbstractAddConversationDialogFragment extends TrackingAbstractBaseDialogFragment implements LoadingDialogListener {
    private static final String TAG = AbstractAddConversationDialogFragment.class.getSimpleName();

    @InjectView(R.id.dialog_back_button)
    protected ViewGroup mBack;

    @InjectView(R.id.dialog_title)
    protected TextView mTitle;

    @InjectView(R.id.add_conversation_content)
    protected EditText mContent;

    @InjectView(R.id.add_conversation_subject)
    protected EditText mSubject;

    @InjectView(R.id.add_conversation_send_message_button)
    protected TextView mSendMessage;

    /**
     * Reports display and dismissal back to this class through LoadingDialogListener, once
     * registered in onViewCreated.
     */
    @Inject
    protected LoadingDialogFragment mLoadingDialog;

    @InjectResource(R.string.shop_add_conversation_dialog_title)
    private String mTitleString;

    /**
     * Optional; set through the setter and checked for null before use.
     */
    protected OnMessageSentListener mOnMessageSentListener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_add_conversation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle.setText(mTitleString);

        CompatUtil.setOnClickListener(mSendMessage, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Sending doesn't start here; it starts from onLoadingDialogDisplayed once the
                // dialog is on screen.
                mLoadingDialog.show(getChildFragmentManager(), "addConversationDialog");
            }
        });

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (mLoadingDialog.isVisible()) {
                    mLoadingDialog.dismissAllowingStateLoss();
                }
                // Calls the base dismissal directly instead of the overridden dismiss, so reset is
                // skipped and the typed content is kept.
                dismissAllowingStateLoss();
            }
        });

        // Without this registration neither callback arrives, and no message is ever sent.
        mLoadingDialog.setOnDialogStateChangedListener(this);
    }

    public void setMOnMessageSentListener(OnMessageSentListener onMessageSentListener) {
        mOnMessageSentListener = onMessageSentListener;
    }

    @Override
    public void onLoadingDialogDismissed() {
        // status 3: message sent successfully
        if (mLoadingDialog.getStatus() == 3) {
            // Any other status, such as 0 set on errors, leaves this dialog open so the user can
            // edit and try again.
            if (mOnMessageSentListener != null) {
                mOnMessageSentListener.onMessageSent();
            }
            dismiss();
        }
    }

    @Override
    public void onLoadingDialogDisplayed() {
        sendMessage();
    }

    @Override
    public void dismiss() {
        // Only the content is cleared; the subject stays as the subclass set it.
        reset();
        super.dismissAllowingStateLoss();
    }

    protected void reset() {
        mContent.setText("");
    }

    protected void sendMessage() {
        // Subclasses call this first and then replace the status with 0 or 3 once the outcome is
        // known.
        mLoadingDialog.setStatus(1, getString(R.string.conversation_sending));
    }

    public interface OnMessageSentListener {
        void onMessageSent();
    }

}
