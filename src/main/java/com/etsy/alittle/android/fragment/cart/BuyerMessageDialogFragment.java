/*
 * Dialog for editing one cart's buyer message. Callers use show(cartId, message, ...) so the id
 * and prefilled text are set before the view exists. Pressing save shows the injected loading
 * dialog in the parent cart fragment's child manager. That dialog's displayed callback sends the
 * edit through CartService and passes the response, together with the same dialog, to the parent's
 * reloadContent. When the loading dialog is dismissed with status 4 this dialog closes as well;
 * error callbacks set status 0 instead.
 */
package com.etsy.alittle.android.fragment.cart;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class BuyerMessageDialogFragment extends TrackingAbstractBaseDialogFragment {
    public static final String TAG = BuyerMessageDialogFragment.class.getSimpleName();

    @InjectView(R.id.dialog_title)
    private TextView mTitle;
    @InjectResource(R.string.cart_buyer_message_dialog_title)
    private String mTitleString;
    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;
    @InjectView(R.id.dialog_submit_button)
    private TextView mSave;
    @Inject
    private LoadingDialogFragment mLoadingDialog;
    private int mCartId;
    private String mBuyerMessage;
    private AbstractCartFragment mCartFragment;
    @InjectView(R.id.message_content)
    private EditText etMessageContent;

    /**
     * Use this overload rather than plain show; otherwise the cart id stays 0 and the prefilled
     * message stays null.
     */
    public void show(int cartId, String buyerMessage, FragmentManager manager, String tag) {
        mCartId = cartId;
        mBuyerMessage = buyerMessage;
        super.show(manager, tag);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_buyer_message;
    }

    /////////////////
    /// Lifecycle ///
    /////////////////
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle.setText(mTitleString);

        // Back closes the loading dialog first if it is showing, then this dialog, allowing state
        // loss so it works even after state is saved.
        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (mLoadingDialog.isVisible()) {
                    mLoadingDialog.dismissAllowingStateLoss();
                }
                dismissAllowingStateLoss();
            }
        });

        // The text is placed through CompatUtil's global-layout hook rather than directly in
        // onViewCreated.
        CompatUtil.addOnGlobalLayoutListener(etMessageContent, new OnFinishListener() {
            @Override
            public void onFinish() {
                etMessageContent.setText(mBuyerMessage);
            }
        });

        // The parent must be an AbstractCartFragment, since any other parent throws
        // ClassCastException here. With no parent the field is null and the save click fails.
        mCartFragment = (AbstractCartFragment) getParentFragment();

        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // The request is sent only after the loading dialog is on screen. The message is
                // trimmed, and 0 is passed through unchanged.
                CartService.editCart(mCartId, 0, CartDAO.Param.BUYER_MESSAGE, etMessageContent.getText().toString().trim(), new DAOCallback<Carts>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return BuyerMessageDialogFragment.this;
                    }

                    @Override
                    public void onResponse(Carts order) {
                        // On success the parent owns the rest of the flow and receives the loading
                        // dialog so it can update it.
                        mCartFragment.reloadContent(mLoadingDialog, order);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        // A network failure sets status 0 with no error object, whereas an API
                        // error carries its exception.
                        mLoadingDialog.setStatus(0);
                    }

                    @Override
                    public void onAPIError(ApiException error) {
                        mLoadingDialog.setStatus(0, error);
                    }
                });
            }

            @Override
            public void onLoadingDialogDismissed() {
                // Only status 4 closes this dialog; any other status leaves the message open for
                // another try.
                if (mLoadingDialog.getStatus() == 4) {
                    dismissAllowingStateLoss();
                }
            }
        });

        CompatUtil.setOnClickListener(mSave, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // The loading dialog is attached to the parent's child manager under the tag
                // "saveDialog", not to this dialog's manager.
                mLoadingDialog.show(mCartFragment.getChildFragmentManager(), "saveDialog");
            }
        });
    }

    //////////////////////////////////
    /// DialogFragment Overriden  ///
    //////////////////////////////////
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing on dismiss means the next show starts from the message passed to show, which
        // the layout hook fills in.
        etMessageContent.setText("");
    }
}
