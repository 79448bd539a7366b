/*
 * Runs a dialog where the user grades the other party of an order and writes a comment, then sends
 * both through OrderService. The caller must open it with show(order, action, fm, tag), because
 * onViewCreated and init read mOrder and mAction. Pressing send shows the loading dialog; only
 * once it is displayed does sendData check the input and start the request. The request callback
 * records the outcome as a loading-dialog status. When the loading dialog is dismissed with status
 * 3, the parent's order counters are broadcast and this dialog closes; any other status leaves the
 * form open.
 */
package com.etsy.alittle.android.fragment.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.OrderService;
import com.etsy.alittle.android.ui.view.PicturesRelativeLayout;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.RatingBarUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class OrderEvaluationFormDialogFragment extends TrackingAbstractBaseDialogFragment {

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;

    @InjectView(R.id.dialog_title)
    private TextView mTitle;

    @InjectView(R.id.order_user)
    private TextView mUserName;

    @InjectView(R.id.order_evaluation_button)
    private TextView mSendButton;

    @InjectView(R.id.order_evaluation_rating_bar)
    private RatingBar mRatingBar;

    @InjectView(R.id.order_evaluation_rating_label)
    private TextView mRatingLabel;

    @InjectView(R.id.order_evaluation_comment)
    private EditText mComment;

    @InjectView(R.id.order_first_product_title)
    private TextView mOrderFirstProduct;

    @InjectView(R.id.order_several_orders_text)
    private TextView mOrderSeveralProducts;

    @InjectView(R.id.product_photos_layout)
    private PicturesRelativeLayout mSellerPictures;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    @InjectResource(R.string.order_several_items)
    private String mSeveralOrdersString;

    @InjectResource(R.string.error_no_connection)
    private String mNoConnectionError;

    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    private String mMissingParamsString;

    /**
     * Both are assigned only in show(order, action, fm, tag) and are read without null checks, so
     * they must be set before the view is created.
     */
    private Order mOrder;
    private Order.Action mAction;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_order_evaluation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // dismissAllowingStateLoss closes the dialog even if the host's state has already
                // been saved, instead of throwing.
                dismissAllowingStateLoss();
            }
        });

        mTitle.setText(mAction.getLabel());

        // Sending waits for the loading dialog to be displayed, so the request never starts before
        // its progress UI is on screen.
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                sendData();
            }

            @Override
            public void onLoadingDialogDismissed() {
                // status 3 is set once the evaluation was sent successfully
                if (mLoadingDialog.getStatus() == 3) {

                    Fragment parent = getParentFragment();
                    String counterChanged = null;

                    // The counter name comes from the parent type: a SalesOrdersFragment gives
                    // "sales" and any other AbstractOrdersFragment gives "purchases", while an
                    // OrderInfoFragment decides through isSales(). Any other parent sends no
                    // broadcast, but the dialog still closes.
                    if (parent instanceof AbstractOrdersFragment) {
                        AbstractOrdersFragment parentFragment = (AbstractOrdersFragment) parent;
                        counterChanged = (parentFragment instanceof SalesOrdersFragment) ? "sales" : "purchases";
                    } else if (parent instanceof OrderInfoFragment) {
                        OrderInfoFragment parentFragment = (OrderInfoFragment) parent;
                        counterChanged = parentFragment.isSales() ? "sales" : "purchases";
                    }

                    if (counterChanged != null) {
                        LocalBroadcastService.sendCountersChanged(getContext(), counterChanged);
                    }

                    dismissAllowingStateLoss();
                }
            }
        });

        CompatUtil.setOnClickListener(mSendButton, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // The loading dialog lives in the child fragment manager, so it belongs to this
                // dialog rather than the activity.
                mLoadingDialog.show(getChildFragmentManager(), "orderEvaluationSendDialog");
            }
        });

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is ignored, so the label and hint also follow ratings set from code.
                setRatingLabel();
            }
        });

        init();
    }

    /**
     * The fields are stored before super.show so they are in place when onViewCreated runs.
     */
    public void show(Order order, Order.Action action, FragmentManager fm, String tag) {
        mOrder = order;
        mAction = action;
        super.show(fm, tag);
    }

    private void sendData() {

        HashMap<String, String> params = new HashMap<String, String>();

        // The cast drops any fraction, so 3.5 stars is sent as 3 and an unrated bar gives 0.
        int rate = (int) mRatingBar.getRating();

        // status 0 marks a failed request
        if (mComment.getText().toString().trim().isEmpty() || rate < 1 || rate > 5) {
            // A comment that is blank or only spaces, or a rate of 0, stops here without a
            // request. For example, "  " trims to empty.
            mLoadingDialog.setStatus(0, mMissingParamsString);
            return;
        }

        // The grade is sent as text, e.g. 4 becomes "4", with the trimmed comment.
        params.put("grade", String.valueOf(rate));
        params.put("comment", mComment.getText().toString().trim());

        // The analytics event is sent after validation passes but before the request's outcome is
        // known.
        AnalyticsService.sendEvent(AnalyticsService.Category.ORDERS, "evaluate_order", AnalyticsService.Gesture.NONE, mAction.getType());

        // The order id is narrowed to int before the call.
        OrderService.executeAction(mOrder.getId().intValue(),
                mAction.getType(),
                params,
                new DAOCallback<Order>() {

                    @Override
                    public Fragment getSourceFragment() {
                        return OrderEvaluationFormDialogFragment.this;
                    }

                    @Override
                    public void onResponse(Order response) {
                        // The general counter refresh goes out first. Status 3 then makes the
                        // dismiss listener send the parent-specific counter change and close the
                        // form.
                        LocalBroadcastService.sendCounters(getActivity(), true);
                        mLoadingDialog.setStatus(3);
                    }

                    @Override
                    public void onAPIError(ApiException exception) {
                        // API errors hand the exception itself to the loading dialog, while
                        // network failures below show the fixed no-connection text.
                        mLoadingDialog.setStatus(0, exception);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        mLoadingDialog.setStatus(0, mNoConnectionError);
                    }

                }
        );
    }

    private void init() {
        List<Product> products = new ArrayList<>();

        int entriesCount = mOrder.getEntries().size();

        // The first product's title is shown only when the order has at least one entry.
        if (entriesCount > 0) {
            mOrderFirstProduct.setText(mOrder.getEntries().get(0).getProduct().getTitle());
        }

        // With exactly one entry, the "several" line is hidden and the title may span two lines.
        // Any other count, including 0, shows the formatted text, e.g. 3 entries gives
        // mSeveralOrdersString with 3, and a one-line centred title.
        if (entriesCount == 1) {
            mOrderSeveralProducts.setVisibility(View.GONE);
            mOrderFirstProduct.setMaxLines(2);
            mOrderFirstProduct.setGravity(Gravity.TOP);
        } else {
            mOrderSeveralProducts.setText(String.format(mSeveralOrdersString, entriesCount));
            mOrderSeveralProducts.setVisibility(View.VISIBLE);
            mOrderFirstProduct.setMaxLines(1);
            mOrderFirstProduct.setGravity(Gravity.CENTER_VERTICAL);
        }

        // Every entry's product goes to the picture layout, not just the first.
        for (Order.Entry entry : mOrder.getEntries()) {
            products.add(entry.getProduct());
        }

        mSellerPictures.setProductsImages(products);

        // Shows the counterpart: when the current user is the buyer the seller's name appears,
        // otherwise the buyer's.
        mUserName.setText(AccountService.isCurrentUser(mOrder.getBuyer().getId()) ? mOrder.getSeller().getAccountUsername() : mOrder.getBuyer().getAccountUsername());

        // Set before the possible early return, so a form with no earlier evaluation still shows
        // the texts for rating 0.
        setRatingLabel();

        RatingBarUtil.setRatingBarColors(getContext(), mRatingBar);

        // Without an evaluation already given, the form stays empty.
        if (mOrder.getEvaluations() == null || mOrder.getEvaluations().getGiven() == null) {
            return;
        }

        float rate = mOrder.getEvaluations().getGiven().getGrade();
        String message = mOrder.getEvaluations().getGiven().getMessage();
        // Prefills the earlier grade and message. The label is refreshed afterwards so it matches
        // the prefilled grade.
        mRatingBar.setRating(rate);
        mComment.setText(message);
        setRatingLabel();
    }

    private void setRatingLabel() {
        // The rating is truncated, so 4.5 uses case 4. A value outside 0 to 5 reaches the default
        // and leaves the label and hint unchanged.
        switch ((int) mRatingBar.getRating()) {
            case 0:
                mRatingLabel.setText(R.string.order_evaluation_form_dialog_value_0);
                mComment.setHint(R.string.order_evaluation_form_dialog_hint_0);
                break;
            case 1:
                mRatingLabel.setText(R.string.order_evaluation_form_dialog_value_1);
                mComment.setHint(R.string.order_evaluation_form_dialog_hint_1);
                break;
            case 2:
                mRatingLabel.setText(R.string.order_evaluation_form_dialog_value_2);
                mComment.setHint(R.string.order_evaluation_form_dialog_hint_2);
                break;
            case 3:
                mRatingLabel.setText(R.string.order_evaluation_form_dialog_value_3);
                mComment.setHint(R.string.order_evaluation_form_dialog_hint_3);
                break;
            case 4:
                mRatingLabel.setText(R.string.order_evaluation_form_dialog_value_4);
                mComment.setHint(R.string.order_evaluation_form_dialog_hint_4);
                break;
            case 5:
                mRatingLabel.setText(R.string.order_evaluation_form_dialog_value_5);
                mComment.setHint(R.string.order_evaluation_form_dialog_hint_5);
                break;
            default:
                break;
        }
    }
}
