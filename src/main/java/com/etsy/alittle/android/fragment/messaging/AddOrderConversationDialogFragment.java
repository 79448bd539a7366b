/*
 * Conversation dialog about an order, with a read-only subject built from the order id.
 * sendMessage trims the content, refuses empty text locally and otherwise calls MessagingService.
 * The outcome maps to loading dialog status 3 on success or 0 with an error message. The order is
 * supplied through show.
 */
package com.etsy.alittle.android.fragment.messaging;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.service.MessagingService;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectResource;

public class AddOrderConversationDialogFragment extends AbstractAddConversationDialogFragment {
    private static final String TAG = AddOrderConversationDialogFragment.class.getSimpleName();

    @InjectResource(R.string.order_add_order_conversation_dialog_subject)
    private String mSubjectString;

    @InjectResource(R.string.conversation_retry_send_message_dialog_title)
    private String mErrorString;

    @InjectResource(R.string.error_no_connection)
    private String mNetworkErrorString;

    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    private String mMissingParamsErrorString;

    @InjectResource(R.string.shop_add_conversation_dialog_success)
    private String mSuccessString;

    /**
     * Assigned in show right after super.show; the show transaction commits later, so
     * onViewCreated normally finds it set.
     */
    private Order mOrder;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lock subject
        mSubject.setClickable(false);
        // Clicks and focus are turned off so the subject text cannot be edited.
        mSubject.setFocusable(false);
        mSubject.setFocusableInTouchMode(false);
        mSubject.clearFocus();

        if (mOrder != null) {
            // The order id is turned into text and formatted into the subject template.
            mSubject.setText(String.format(mSubjectString, String.valueOf(mOrder.getId()).trim()));
        }
    }

    @Override
    protected void sendMessage() {
        super.sendMessage();

        // Trimmed so that whitespace-only input counts as empty, e.g. "   " becomes "".
        final String content = mContent.getText().toString().trim();


        // Check before sending API call !
        if (content.isEmpty()) {
            // Status 0 shows the missing-parameter message, and no request is sent.
            mLoadingDialog.setStatus(0, mMissingParamsErrorString);
        } else {
            MessagingService.addConversationFromOrder(mOrder, content, new DAOCallback<Conversation>() {
                @Override
                public Fragment getSourceFragment() {
                    return AddOrderConversationDialogFragment.this;
                }

                @Override
                public void onResponse(Conversation response) {
                    // Status 3 is the value onLoadingDialogDismissed checks before notifying the
                    // listener and closing.
                    mLoadingDialog.setStatus(3, mSuccessString);
                }

                @Override
                public void onAPIError(ApiException error) {
                    // An error answer from the API gets the retry message.
                    mLoadingDialog.setStatus(0, mErrorString);
                }

                @Override
                public void onRequestError(VolleyError error) {
                    // A transport failure gets the no-connection message instead.
                    mLoadingDialog.setStatus(0, mNetworkErrorString);
                }
            });
        }
    }

    public void show(Order order, FragmentManager fm) {
        super.show(fm, TAG);
        // Stored after the show call, which still comes before the view is built.
        mOrder = order;
    }
}
