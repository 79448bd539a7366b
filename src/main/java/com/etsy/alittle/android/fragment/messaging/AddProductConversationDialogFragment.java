/*
 * Conversation dialog about a product, with a read-only subject built from the product title.
 * sendMessage checks that a product was given and that the trimmed content is not empty before
 * calling MessagingService. The outcome maps to loading dialog status 3 with a success text, or 0
 * with a retry or no-connection message. The product is supplied through show.
 */
package com.etsy.alittle.android.fragment.messaging;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.messaging.Conversation;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.service.MessagingService;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectResource;

public class AddProductConversationDialogFragment extends AbstractAddConversationDialogFragment {
    private static final String TAG = AddProductConversationDialogFragment.class.getSimpleName();

    @InjectResource(R.string.product_add_product_conversation_dialog_subject)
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
     * Set in show after super.show; while it is null, sendMessage fails with status 0 and no
     * message.
     */
    private Product mProduct;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Lock subject
        mSubject.setClickable(false);
        // Clicks and focus are turned off so the subject stays read-only.
        mSubject.setFocusable(false);
        mSubject.setFocusableInTouchMode(false);
        mSubject.clearFocus();

        if (mProduct != null) {
            // Only filled when a product was given, using the trimmed title in the subject
            // template.
            mSubject.setText(String.format(mSubjectString, mProduct.getTitle().trim()));
        }
    }

    @Override
    protected void sendMessage() {
        super.sendMessage();

        // Trimmed so that whitespace-only input counts as empty.
        final String content = mContent.getText().toString().trim();

        // A missing product ends the send with a bare status 0 before the content is even checked.
        if (mProduct == null) {
            mLoadingDialog.setStatus(0);
        } else if (content.isEmpty()) {
            // Check before sending API call !
            mLoadingDialog.setStatus(0, mMissingParamsErrorString);
        } else {
            // Reached only with a product and non-empty content.
            MessagingService.addConversationFromProduct(mProduct, content, new DAOCallback<Conversation>() {
                @Override
                public Fragment getSourceFragment() {
                    return AddProductConversationDialogFragment.this;
                }

                @Override
                public void onResponse(Conversation response) {
                    // Status 3 makes onLoadingDialogDismissed notify the listener and close this
                    // dialog.
                    mLoadingDialog.setStatus(3, mSuccessString);
                }

                @Override
                public void onAPIError(ApiException error) {
                    // An API error answer gets the retry message.
                    mLoadingDialog.setStatus(0, mErrorString);
                }

                @Override
                public void onRequestError(VolleyError error) {
                    // A transport failure gets the no-connection message.
                    mLoadingDialog.setStatus(0, mNetworkErrorString);
                }
            });
        }
    }

    public void show(Product product, FragmentManager fm) {
        super.show(fm, TAG);
        // Stored after the show call, which still comes before the view is built.
        mProduct = product;
    }
}
