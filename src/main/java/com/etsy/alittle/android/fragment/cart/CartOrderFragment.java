/*
 * Runs the order-review step of a cart checkout. It loads the user's carts and fills a recycler
 * header with totals, addresses, gift vouchers and the chosen payment method, with one row per
 * shop cart below it, and then starts checkout. Each server call (reload, edit, delete, checkout)
 * is started from the onLoadingDialogDisplayed callback of its own injected LoadingDialogFragment,
 * so showing a dialog is what sends the request. Responses go through reloadContent, which resets
 * the error flags, rebuilds the form and items and sets the dialog status. Fields such as mCart,
 * mVoucher and mMoveToFavorites are set before a dialog is shown and read by its listener. Header
 * views are only looked up after the header's first layout, and the form-filling methods need
 * those lookups to have run.
 */
package com.etsy.alittle.android.fragment.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.CartActivity;
import com.etsy.alittle.android.activity.CartPaymentMethodsActivity;
import com.etsy.alittle.android.adapter.RecyclerCartOrderAdapter;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.cart.GiftVoucher;
import com.etsy.alittle.android.entity.common.PaymentMethods;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.InfoDialogFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.BranchService;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.ExcerptLayout;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CartStepIndicatorUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.DateUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Uses mRootView, mRecyclerView, adapter, hasLoadedOnce and the marker, placeholder and item
 * helpers inherited from AbstractCartFragment.
 */
public class CartOrderFragment extends AbstractCartFragment {

    /**
     * Serves as the log tag and as part of the fragment-manager tags of the delete and
     * financing-info dialogs.
     */
    private static final String TAG = CartOrderFragment.class.getSimpleName();

    /**
     * Format string filled with the product count and a plural suffix in setRecapInfo.
     */
    @InjectResource(R.string.cart_total_products)
    private String totalCreationText;
    /**
     * Opening text of each voucher's excerpt; fillHeader appends the voucher code after a blank
     * line when there is one.
     */
    @InjectResource(R.string.cart_order_gift_card)
    private String giftCardText;
    @InjectResource(R.string.order_billing_address)
    private String orderBillingAddressText;
    @InjectResource(R.string.order_shipping_address)
    private String orderShippingAddressText;
    @InjectResource(R.string.cart_order_discount)
    private String reductionText;
    /**
     * Status text shown by getLoadingDialog while a reload started by loadData runs.
     */
    @InjectResource(R.string.cart_loading_dialog_content)
    private String waitingLoadingCartText;

    /**
     * Each loading dialog gets its own listener in initLoadingDialogs, and showing it is what
     * starts its request.
     */
    @Inject
    private LoadingDialogFragment getLoadingDialog;
    @Inject
    private LoadingDialogFragment editLoadingDialog;
    @Inject
    private LoadingDialogFragment deleteLoadingDialog;
    @Inject
    private LoadingDialogFragment checkoutDialog;
    @Inject
    private ExpeditionDialogFragment expeditionDialog;
    @Inject
    private BuyerMessageDialogFragment buyerMessageDialog;
    @Inject
    private CodePromoDialogFragment codePromoMessageDialog;
    /**
     * Injected from the fragment layout rather than the header, so setNextStepAction can attach
     * its listener before the header has been laid out.
     */
    @InjectView(R.id.btn_next_step)
    private ViewGroup btnNextStep;

    /**
     * True when an address is missing, the carts carry a global error, or a shop or product has a
     * non-warning error; goNext is set to its negation at the end of handleErrors.
     */
    private boolean hasAnError;
    /**
     * Set when the response lacks a shipping or billing address; it takes priority over every
     * other case in the next-step click.
     */
    private boolean addressError;
    private CartActivity mActivity;
    /**
     * Field and value passed to CartService.editCart when editLoadingDialog is shown, together
     * with mCartId.
     */
    private CartDAO.Param mParam;
    private String mValue;
    private MaterialDialog errorDialog;
    /**
     * Holds the checkout result between the request finishing and checkoutDialog being dismissed,
     * where it decides which page comes next.
     */
    private Carts mCheckoutResponse;

    private MaterialDialog mDeleteVoucherDialog;
    /**
     * Shop cart chosen by remove(); the delete listener sends it to removeFromCart and then clears
     * it.
     */
    private Cart mCart;
    /**
     * Reset to 0 in onCreate and passed as the cart id to editCart.
     */
    private int mCartId;

    private boolean goNext;
    /**
     * Adapter position of the first shop cart with a blocking error, or -1 for none; it is the
     * cart index plus one because position 0 holds the header.
     */
    private int errorPosition;
    /**
     * Copied from deleteCartAction once the removal goes ahead, and passed to removeFromCart.
     */
    private boolean mMoveToFavorites;
    /**
     * Voucher picked for deletion; while it is non-null, the delete dialog removes this voucher
     * instead of mCart.
     */
    private GiftVoucher mVoucher;
    /**
     * Latest response from reloadContent, read by every method that fills the form.
     */
    private Carts mCarts;
    /**
     * Method string of the chosen payment method. It is set by setPaymentInfo or by the
     * payment-methods screen result, and sent with the checkout request.
     */
    private String paymentMethodId;

    // Views
    private HidableTextView htvErrorGeneral;
    private ViewGroup btnTotalProduct;
    private TextView tvTotalProduct;
    private TextView tvTotalAmountProduct;
    private TextView tvExpeditionPrice;
    private TextView tvTitlePayment;
    private TextView tvAmountTotal;
    private TextView tvFinancingFeeValue;
    private TextView tvOrderBillingNoAddresses;
    private HidableTextView tvOrderBillingAddressInfoTitle;
    private TextView tvOrderBillingAddressValue;
    private ViewGroup vgOrderBillingAddress;
    private ViewGroup vgOrderShippingAddress;
    private TextView tvOrderShippingNoAddresses;
    private HidableTextView tvOrderShippingAddressInfoTitle;
    private TextView tvOrderShippingAddressValue;
    private LinearLayout llGiftVouchers;
    private ViewGroup btnPaymentMethod;
    private TextView tvEmptyPaymentMethod;
    private TextView tvPaymentMethodValue;
    private TextView btnAddCodePromo;

    private ViewGroup layoutCBx3Help;
    private ViewGroup llFinancingFee;
    private TextView tvCBx3Help;


    /**
     * Sends the checkout analytics event each time the page becomes visible, but only after the
     * first load; the first event comes from reloadContent once the adapter holds carts.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && hasLoadedOnce) {
            sendCheckoutEvent();
        }
    }

    /**
     * Resets the state flags so a recreated fragment starts with no errors, no error position, no
     * voucher and the inherited infinite-load flag off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCartId = 0;
        hasAnError = false;
        addressError = false;
        errorPosition = -1;
        goNext = false;
        mVoucher = null;
        mInfiniteLoadActivated = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the activity's inflater instead of the given one; the superclass call is what makes
        // mRootView ready to return.
        super.onCreateView(this.getActivity().getLayoutInflater(), container, savedInstanceState);
        // The host must be a CartActivity, whose selectPaymentPage and selectThankPage are called
        // after a successful checkout.
        mActivity = (CartActivity) getActivity();
        return mRootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cart_order;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Placeholder shown when there are no carts; its action goes back to the home screen at
        // tab position 0.
        setPlaceholder(R.drawable.ic_cart,
                CartOrderFragment.this.getString(R.string.cart_placeholder_title),
                CartOrderFragment.this.getString(R.string.cart_placeholder_subtitle),
                CartOrderFragment.this.getString(R.string.cart_placeholder_action),
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        Navigator.navigate(CartOrderFragment.this.mActivity, "alm://home", new Navigator.Param(
                                "position", 0));
                    }
                });

        mViewToHide = mRootView.findViewById(R.id.container_layout);

        // The adapter must exist before fillContent, because addHeader adds the header to it.
        init(new RecyclerCartOrderAdapter(CartOrderFragment.this));

        fillContent();
    }

    /**
     * Listeners for all dialogs are set before any of them can be shown, and the header is added
     * last so the list starts scrolled to it.
     */
    private void fillContent() {
        // Shows the loading marker until reloadContent removes it, or until getData's error paths
        // call removeMarker.
        addMarker();
        initMaterialDialogs();
        initLoadingDialogs();
        setNextStepAction();
        addHeader();

        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Header fields stay null until the header's first global layout fires, so fillForm and
     * fillHeader can only run safely after that lookup.
     */
    private void addHeader() {
        final View header = getActivity().getLayoutInflater().inflate(
                R.layout.header_cart_order, mRecyclerView, false);

        adapter.addHeaderView(header);

        CompatUtil.addOnGlobalLayoutListener(header, new OnFinishListener() {
            @Override
            public void onFinish() {
                // Selects index 1 in the header's step indicator.
                CartStepIndicatorUtil.setSelection(header, 1);

                htvErrorGeneral = (HidableTextView) header.findViewById(R.id.error_general);

                btnTotalProduct = (ViewGroup) header.findViewById(R.id.button_product_total);
                tvTotalProduct = (TextView) header.findViewById(R.id.product_total);

                llFinancingFee = (ViewGroup) header.findViewById(R.id.financing_fee_layout);
                tvFinancingFeeValue = (TextView) header.findViewById(R.id.financing_fee_value);

                tvTotalAmountProduct = (TextView) header.findViewById(R.id.product_total_amount);
                tvExpeditionPrice = (TextView) header.findViewById(R.id.expedition_price);
                llGiftVouchers = (LinearLayout) header.findViewById(R.id.gift_vouchers);

                tvAmountTotal = (TextView) header.findViewById(R.id.total);

                tvTitlePayment = (TextView) header.findViewById(R.id.title_payment);
                vgOrderBillingAddress = (ViewGroup) header.findViewById(R.id.order_billing_address);
                tvOrderBillingNoAddresses = (TextView) vgOrderBillingAddress.findViewById(R.id.no_addresses);
                tvOrderBillingAddressInfoTitle = (HidableTextView) vgOrderBillingAddress.findViewById(R
                        .id.info_address_title);
                tvOrderBillingAddressValue = (TextView) vgOrderBillingAddress.findViewById(R.id.info_address_value);

                btnPaymentMethod = (ViewGroup) header.findViewById(R.id.button_payment_method);
                tvPaymentMethodValue = (TextView) header.findViewById(R.id.payment_value);
                tvEmptyPaymentMethod = (TextView) header.findViewById(R.id.no_payment);

                vgOrderShippingAddress = (ViewGroup) header.findViewById(R.id.order_shipping_address);
                tvOrderShippingNoAddresses = (TextView) vgOrderShippingAddress.findViewById(R.id.no_addresses);
                tvOrderShippingAddressInfoTitle = (HidableTextView) vgOrderShippingAddress.findViewById(R.id
                        .info_address_title);
                tvOrderShippingAddressValue = (TextView) vgOrderShippingAddress.findViewById(R.id.info_address_value);

                btnAddCodePromo = (TextView) header.findViewById(R.id.button_add_code_promo);
                layoutCBx3Help = (ViewGroup) header.findViewById(R.id.layout_cbx3_help);
                tvCBx3Help = (TextView) header.findViewById(R.id.text_cbx3_help);

                // The promo-code button opens the code dialog as a child fragment of this page.
                CompatUtil.setOnClickListener(btnAddCodePromo, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        codePromoMessageDialog.show(getChildFragmentManager(),
                                CodePromoDialogFragment.TAG);
                    }
                });
            }
        });
    }

    private void setNextStepAction() {
        // The click checks the cases in this order: scroll to the addresses, scroll to the first
        // failing shop, or check out. When only a global error is set, none of these match and the
        // tap does nothing.
        CompatUtil.setOnClickListener(btnNextStep, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (addressError) {
                    mRecyclerView.stopScroll();
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                            mRecyclerView.getLayoutManager();
                    // The negative offset moves the header up by the payment title's top. For
                    // example, a title 400px into the header puts the header at -400, which brings
                    // the title to the top edge.
                    linearLayoutManager.scrollToPositionWithOffset(0, -tvTitlePayment.getTop());
                } else if (errorPosition != -1) {
                    mRecyclerView.stopScroll();
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                            mRecyclerView.getLayoutManager();
                    // errorPosition already counts the header, so it scrolls straight to the
                    // failing shop row.
                    linearLayoutManager.scrollToPositionWithOffset(errorPosition, 0);
                } else if (goNext) {
                    // Showing checkoutDialog triggers its displayed callback, which sends the
                    // checkout request.
                    checkoutDialog.show(getChildFragmentManager(), "checkoutDialog");
                }
            }
        });
    }

    /**
     * Refreshes the totals, then the addresses and payment. The payment step runs setRecapInfo
     * again, so the totals end up matching the chosen method.
     */
    private void fillForm() {
        setRecapInfo();
        setPaymentAndDeliveryInfo();
    }

    /**
     * Adds up selected quantities, product amounts and shipping amounts over all shop carts. For
     * example, carts with quantities 2 and 1 and product amounts 20 and 10 give 3 products and 30.
     */
    private void setRecapInfo() {
        int totalProduct = 0;
        float totalPrice = 0f;
        float expeditionPrice = 0f;
        if (mCarts.getCarts() != null) {
            for (Cart c : mCarts.getCarts()) {
                for (Cart.CartProduct cp : c.getProducts()) {
                    totalProduct += cp.getSelectedQuantity();
                }
                totalPrice += c.getProductsAmount();
                expeditionPrice += c.getShippingAmount();
            }
        }
        // The plural suffix is "s" only above one, so 0 and 1 get none.
        tvTotalProduct.setText(String.format(
                totalCreationText, totalProduct, (totalProduct > 1 ? "s" : "")));
        // Re-attached on every call; it scrolls so the first shop cart, at position 1 just under
        // the header, is at the top.
        CompatUtil.setOnClickListener(btnTotalProduct, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (!adapter.isEmpty()) {
                    mRecyclerView.stopScroll();
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    linearLayoutManager.scrollToPositionWithOffset(1, 0);
                }
            }
        });

        // With a financing method, the total becomes the scheduled total when that is positive.
        // For example, 100 still to pay with a 103 schedule gives a fee of 3 and a total of 103.
        float totalToPay = mCarts.getAmountStillToPay();
        if (isFinancing(paymentMethodId)) {
            // Looks up the method at the index of paymentMethodId, so the selected id has to be in
            // the current list.
            final Carts.PaymentMethod paymentMethod = mCarts.getPaymentMethods().get(
                    mCarts.getPaymentMethodPositionById(paymentMethodId));
            float totalSchedule = paymentMethod.getTotalScheduledPayments();
            float financingFee = totalSchedule - totalToPay;
            totalToPay = totalSchedule > 0 ? totalSchedule : totalToPay;
            // The fee row is only made visible when this feature flag is on; otherwise its
            // visibility is left as it was.
            if (ConfigService.isFeatureEnabled("Financing", "cartSummaryDetail")) {
                llFinancingFee.setVisibility(View.VISIBLE);
                tvFinancingFeeValue.setText(StringUtil.formattedPrice(financingFee));
            }
        } else {
            llFinancingFee.setVisibility(View.GONE);
        }

        tvTotalAmountProduct.setText(StringUtil.formattedPrice(totalPrice));
        tvExpeditionPrice.setText(StringUtil.formattedPrice(expeditionPrice));
        tvAmountTotal.setText(StringUtil.formattedPrice(totalToPay));
    }

    private void setPaymentAndDeliveryInfo() {
        setBillingInfo();
        setPaymentInfo();
        setShippingInfo();
    }

    /**
     * An address without a first name counts as missing. It is then replaced in mCarts by an empty
     * Address so getSpannable below still has an object.
     */
    private void setBillingInfo() {
        if (mCarts.getBillingAddress() != null && mCarts.getBillingAddress().getFirstname() != null) {
            tvOrderBillingNoAddresses.setVisibility(View.GONE);
        } else {
            mCarts.setBillingAddress(new Address());
            tvOrderBillingNoAddresses.setVisibility(View.VISIBLE);
        }
        tvOrderBillingAddressInfoTitle.setText(orderBillingAddressText);
        tvOrderBillingAddressValue.setText(mCarts.getBillingAddress().getSpannable(getContext()));

    }

    private void setPaymentInfo() {
        // With no payment methods, the selection is cleared and the empty-payment text replaces
        // the button.
        if (mCarts.getPaymentMethods() != null && !mCarts.getPaymentMethods().isEmpty()) {
            tvEmptyPaymentMethod.setVisibility(View.GONE);
            btnPaymentMethod.setVisibility(View.VISIBLE);


            // A method is picked when none is selected yet. A selected CB_3X is also replaced when
            // the new list no longer offers CB_3X.
            boolean needUpdate = (paymentMethodId == null);
            final boolean isFinancing = isFinancing(paymentMethodId);

            if (!needUpdate && isFinancing) {
                boolean hasCB3x = false;
                for (Carts.PaymentMethod paymentMethod : mCarts.getPaymentMethods()) {
                    boolean isCB3x = StringUtil.equals(paymentMethod.getMethod(),
                            PaymentMethods.Type.CB_3X.getName());
                    if (isCB3x) {
                        hasCB3x = true;
                        break;
                    }
                }
                needUpdate = !hasCB3x;
            }

            if (needUpdate) {
                // The first method in the list is the default choice.
                paymentMethodId = mCarts.getPaymentMethods().get(0).getMethod();
            }
            // Must run after paymentMethodId is settled, because it looks up that method in
            // mCarts.
            updatePaymentInfo();

            // Passes the current method and the full list as JSON to the payment-methods screen;
            // the chosen id comes back through onActivityResult.
            CompatUtil.setOnClickListener(btnPaymentMethod, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    String currentPaymentMethodString = null;
                    String paymentMethodsString = null;
                    try {
                        currentPaymentMethodString = JacksonRequest.getObjectMapper().writeValueAsString(
                                mCarts.getPaymentMethods().get(mCarts.getPaymentMethodPositionById(paymentMethodId)));
                        paymentMethodsString = JacksonRequest.getObjectMapper().writeValueAsString(
                                mCarts.getPaymentMethods());
                    } catch (JsonProcessingException e) {
                        Logger.e(TAG, e);
                    }

                    // If serialization threw, both strings stay null and the tap leaves the screen
                    // unopened.
                    if (StringUtil.isNullOrBlank(currentPaymentMethodString)
                            || StringUtil.isNullOrBlank(paymentMethodsString)) {
                        return;
                    }

                    // 44: request code of the payment methods screen
                    Navigator.navigateForResult(getActivity(),
                            44, CartPaymentMethodsActivity.class,
                            new Navigator.Param("param_cart_current_item",
                                    currentPaymentMethodString),
                            new Navigator.Param("param_cart_items",
                                    paymentMethodsString));
                }
            });

            // A tap on the value text acts like a tap on the payment-method button.
            CompatUtil.setOnClickListener(tvPaymentMethodValue, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    btnPaymentMethod.performClick();
                }
            });
        } else {
            // With no methods, the checkout request is sent with a null method id.
            paymentMethodId = null;
            btnPaymentMethod.setVisibility(View.GONE);
            tvEmptyPaymentMethod.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the method label, the financing block and the totals for the current
     * paymentMethodId. Called from setPaymentInfo and onActivityResult.
     */
    private void updatePaymentInfo() {
        tvPaymentMethodValue.setText(Carts.PaymentMethod.getDisplayMethod(paymentMethodId));
        setFinancingInfo();
        setRecapInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with this request code and a non-blank id changes the selection;
        // cancelling keeps the previous method.
        if (requestCode == 44 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String currId = data.getStringExtra("param_cart_current_item");
                if (!StringUtil.isNullOrBlank(currId)) {
                    paymentMethodId = currId;
                    updatePaymentInfo();
                }
            }
        }
    }

    /**
     * Same handling as setBillingInfo, applied to the shipping address.
     */
    private void setShippingInfo() {
        if (mCarts.getShippingAddress() != null && mCarts.getShippingAddress().getFirstname() != null) {
            tvOrderShippingNoAddresses.setVisibility(View.GONE);
        } else {
            mCarts.setShippingAddress(new Address());
            tvOrderShippingNoAddresses.setVisibility(View.VISIBLE);
        }
        tvOrderShippingAddressInfoTitle.setText(orderShippingAddressText);
        tvOrderShippingAddressValue.setText(mCarts.getShippingAddress().getSpannable(getContext()));
    }

    /**
     * The help block shows only for CB_3X and only when at least three scheduled payments exist.
     * The method lookup and click listener run for any method.
     */
    private void setFinancingInfo() {
        boolean isFinancing = isFinancing(paymentMethodId);
        layoutCBx3Help.setVisibility(isFinancing ? View.VISIBLE : View.GONE);
        final Carts.PaymentMethod paymentMethod = mCarts.getPaymentMethods().get(
                mCarts.getPaymentMethodPositionById(paymentMethodId));
        ArrayList<Carts.PaymentMethod.ScheduledPayment> scheduledPayments =
                paymentMethod.getScheduledPayments();

        if (scheduledPayments != null && scheduledPayments.size() >= 3) {
            // Entries 0, 1 and 2 are all read, so the details need three scheduled payments.
            tvCBx3Help.setText(Html.fromHtml(StringUtil.format(
                    getString(R.string.cart_order_financing_details),
                    StringUtil.formattedPrice(scheduledPayments.get(0).getAmount()),
                    DateUtil.getFormattedLongDate(scheduledPayments.get(0).getDate().getDate()),
                    StringUtil.formattedPrice(scheduledPayments.get(1).getAmount()),
                    DateUtil.getFormattedLongDate(scheduledPayments.get(1).getDate().getDate()),
                    StringUtil.formattedPrice(scheduledPayments.get(2).getAmount()),
                    DateUtil.getFormattedLongDate(scheduledPayments.get(2).getDate().getDate()))));
        } else {
            layoutCBx3Help.setVisibility(View.GONE);
        }
        CompatUtil.setOnClickListener(layoutCBx3Help, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // The dialog text is filled with the method's threshold as a price and its fees
                // base.
                new InfoDialogFragment().show(
                        getString(R.string.cart_order_dialog_financing_details_title),
                        StringUtil.format(
                                getString(R.string.cart_order_dialog_financing_details_content),
                                StringUtil.formattedPrice(paymentMethod.getThreshold()),
                                paymentMethod.getFeesBase()), getChildFragmentManager(), TAG + "." + InfoDialogFragment
                                .TAG);
            }
        });
    }

    /**
     * True only when the given id equals the CB_3X method name.
     */
    private boolean isFinancing(String paymentMethodId) {
        return StringUtil.equals(paymentMethodId, PaymentMethods.Type.CB_3X.getName());
    }

    private void initMaterialDialogs() {
        // Confirming the delete dialog shows deleteLoadingDialog, whose displayed callback removes
        // mVoucher.
        mDeleteVoucherDialog = Dialog.createDeleteDialog(getContext(),
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteLoadingDialog.show(getChildFragmentManager(),
                                "DeleteVoucher." + TAG + "." + LoadingDialogFragment.TAG);
                        mDeleteVoucherDialog.dismiss();
                    }
                });

        // Not cancelable, so the user has to press OK, which reloads the cart.
        errorDialog = new MaterialDialog.Builder(mActivity)
                .title(R.string.cart_payment_title)
                .cancelable(false)
                .positiveText(R.string.all_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadData();
                        dialog.dismiss();
                    }
                })
                .build();
    }

    /**
     * Moving the cart to favorites first goes through the login check, which runs the listener
     * afterwards; plain removal runs it at once. mMoveToFavorites is only set when the removal
     * actually proceeds.
     */
    private void deleteCartAction(final boolean moveToFavorites) {
        OnFinishListener onFinishListener = new OnFinishListener() {
            @Override
            public void onFinish() {
                mMoveToFavorites = moveToFavorites;
                AnalyticsService.sendEvent(AnalyticsService.Category.CART, "delete_shop",
                        AnalyticsService.Gesture.TAP, mMoveToFavorites ? "add_to_favorites" : "removed");
                deleteLoadingDialog.show(getChildFragmentManager(), "DeleteShopProducts." + TAG + "." +
                        LoadingDialogFragment.TAG);
            }
        };
        if (moveToFavorites) {
            getBaseActivity().checkAskLoginDialog(onFinishListener);
        } else {
            onFinishListener.onFinish();
        }
    }

    private void initLoadingDialogs() {
        // loadData shows this dialog on later loads, and its display starts getData.
        getLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                getData();
            }

            @Override
            public void onLoadingDialogDismissed() {
            }

        });

        editLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {

            @Override
            public void onLoadingDialogDisplayed() {
                // The edit response is applied through reloadContent, which also sets this
                // dialog's final status.
                CartService.editCart(mCartId, 0, mParam, mValue, new
                        DAOCallback<Carts>() {
                            @Override
                            public Fragment getSourceFragment() {
                                return CartOrderFragment.this;
                            }

                            @Override
                            public void onResponse(Carts item) {
                                reloadContent(editLoadingDialog, item);
                            }

                            @Override
                            public void onAPIError(ApiException error) {
                                // API errors pass the exception to the dialog; network errors set
                                // the same status without it.
                                editLoadingDialog.setStatus(0, error);
                            }

                            @Override
                            public void onRequestError(VolleyError error) {
                                editLoadingDialog.setStatus(0);
                            }
                        });
            }

            @Override
            public void onLoadingDialogDismissed() {
            }

        });

        deleteLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {

            @Override
            public void onLoadingDialogDisplayed() {
                // A pending voucher takes priority over a cart removal.
                if (mVoucher != null) {
                    AnalyticsService.sendEvent(AnalyticsService.Category.CART, "delete_promo_code",
                            AnalyticsService.Gesture.TAP);
                    CartService.removeVoucher(mVoucher.getId(), mVoucher.getVoucherType(), new
                            DAOCallback<Carts>() {

                                @Override
                                public Fragment getSourceFragment() {
                                    return CartOrderFragment.this;
                                }

                                @Override
                                public void onResponse(Carts item) {
                                    reloadContent(deleteLoadingDialog, item);
                                }

                                @Override
                                public void onAPIError(ApiException error) {
                                    deleteLoadingDialog.setStatus(0, error);
                                }

                                @Override
                                public void onRequestError(VolleyError error) {
                                    deleteLoadingDialog.setStatus(0);
                                }
                            });
                    // Cleared once the request has started, so the next delete falls back to
                    // removing mCart unless a voucher is picked again.
                    mVoucher = null;
                } else {
                    CartService.removeFromCart(mCart, null, mMoveToFavorites, new
                            DAOCallback<Carts>() {

                                @Override
                                public Fragment getSourceFragment() {
                                    return CartOrderFragment.this;
                                }

                                @Override
                                public void onResponse(Carts item) {
                                    reloadContent(deleteLoadingDialog, item);
                                }

                                @Override
                                public void onAPIError(ApiException error) {
                                    deleteLoadingDialog.setStatus(0, error);
                                }

                                @Override
                                public void onRequestError(VolleyError error) {
                                    deleteLoadingDialog.setStatus(0);
                                }
                            });
                    // Cleared once the request has started; the callback reloads the form from the
                    // server's response.
                    mCart = null;
                }
            }

            @Override
            public void onLoadingDialogDismissed() {
            }

        });

        // Cleared so a stale result cannot pass the check in onLoadingDialogDismissed.
        mCheckoutResponse = null;
        checkoutDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {

            @Override
            public void onLoadingDialogDisplayed() {
                CartService.checkout(paymentMethodId, new DAOCallback<Carts>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return CartOrderFragment.this;
                    }

                    @Override
                    public void onResponse(Carts carts) {
                        // The response is stored before the status changes. On dismissal, the next
                        // page only opens when the status is 4 and a response exists, so failed
                        // checkouts stay on this page.
                        mCheckoutResponse = carts;
                        checkoutDialog.setStatus(4);
                    }

                    @Override
                    public void onAPIError(ApiException error) {
                        checkoutDialog.setStatus(0, error);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        checkoutDialog.setStatus(0);
                    }
                });
            }

            @Override
            public void onLoadingDialogDismissed() {
                if (checkoutDialog.getStatus() == 4 &&
                        mCheckoutResponse != null) {

                    sendCheckoutOptionEvent();

                    // Collects the products of every shop cart in the adapter, skipping carts
                    // without products, for the payment page.
                    List<Product> products = new ArrayList<>();
                    for (Cart cart : adapter.getEntityItems()) {
                        if (cart.getProducts() != null) {
                            for (Cart.CartProduct cp : cart.getProducts()) {
                                products.add(cp.getProduct());
                            }
                        }
                    }

                    BranchService.logEvent("Purchase Started");
                    // A redirecting response opens the payment page with its URL; otherwise the
                    // order goes straight to the thank-you page.
                    if (mCheckoutResponse.isRedirection()) {
                        mActivity.selectPaymentPage(mCheckoutResponse.getUrl(),
                                mCheckoutResponse.getOrderContainerId(),
                                products);
                    } else {
                        mActivity.selectThankPage(mCheckoutResponse.getOrderContainerId(), true);
                    }
                }
            }
        });

    }

    /**
     * Reports checkout step 3 with every product currently shown in the adapter.
     */
    public void sendCheckoutEvent() {
        List<Product> products = new ArrayList<>();
        for (Cart cart : adapter.getEntityItems()) {
            if (cart.getProducts() != null) {
                for (Cart.CartProduct cp : cart.getProducts()) {
                    products.add(cp.getProduct());
                }
            }
        }
        AnalyticsService.sendCheckoutEvent(products, 3, null);
    }

    /**
     * Reports the chosen payment method for checkout step 3.
     */
    private void sendCheckoutOptionEvent() {
        AnalyticsService.sendCheckoutOptionEvent(3, paymentMethodId);
    }


    /**
     * Shows the expedition chooser as a child dialog of this page.
     */
    public void showExpeditionDialog(int cartId, List<Cart.Expedition> expeditions, int position) {
        expeditionDialog.show(cartId, expeditions, position, getChildFragmentManager(), DestinationDialogFragment.TAG);
    }

    public void showBuyerMessageDialog(int cartId, String buyerMessage) {
        buyerMessageDialog.show(cartId, buyerMessage, getChildFragmentManager(), DestinationDialogFragment.TAG);
    }

    @Override
    public void refreshData() {
        loadData();
        setRefreshing(false);
    }

    @Override
    public void loadData() {
        if (hasLoadedOnce) {
            getLoadingDialog.show(getChildFragmentManager(), "getLoadingDialog");
            getLoadingDialog.setStatus(1, waitingLoadingCartText);
        } else {
            getData();
        }

    }

    public void getData() {
        // Fetches the carts for the order page; a successful response goes through reloadContent
        // with getLoadingDialog as the dialog to finish.
        CartService.getCart(CartDAO.Page.ORDER, new DAOCallback<Carts>() {
            @Override
            public Fragment getSourceFragment() {
                return CartOrderFragment.this;
            }

            @Override
            public void onResponse(Carts carts) {
                reloadContent(getLoadingDialog, carts);
            }

            @Override
            public void onAPIError(ApiException<Carts> error) {
                // On failure the marker is removed and an error view is added. The dialog status
                // is only set when the dialog is showing, which is not the case on the first load.
                removeMarker();
                addError(error.getStatusCode());
                if (getLoadingDialog.getShowsDialog()) {
                    getLoadingDialog.setStatus(0, error);
                }
            }

            @Override
            public void onRequestError(VolleyError error) {
                removeMarker();
                addError(error);
                if (getLoadingDialog.getShowsDialog()) {
                    getLoadingDialog.setStatus(0);
                }
            }
        });
    }

    @Override
    public void reloadContent(LoadingDialogFragment currentLoadingDialog, final Carts carts) {
        // The flags are reset first so errors from the previous response do not carry over.
        hasAnError = false;
        addressError = false;
        goNext = false;
        emptyItems();

        // A response missing either address sets both flags, so the next-step button scrolls to
        // the addresses.
        if (carts != null && (carts.getShippingAddress() == null || carts.getBillingAddress() == null)) {
            hasAnError = true;
            addressError = true;
        }

        mCarts = carts;
        // fillForm runs before the null check on getCarts.
        fillForm();
        if (carts != null && carts.getCarts() != null) {
            fillHeader(carts);
            // The items, the header vouchers and the error scan are only rebuilt when the response
            // has a cart list.
            addItems(carts.getCarts(), CartService.getCartsHitsPerPage());
            handleErrors(carts);
            // The first load sends the checkout event here, because setUserVisibleHint skips it
            // until hasLoadedOnce is set.
            if (!hasLoadedOnce) {
                sendCheckoutEvent();
            }
        }

        LoaderUtil.removeLoadingMarker(mViewToHide);
        handlePlaceholder();

        if (currentLoadingDialog.getShowsDialog()) {
            currentLoadingDialog.setStatus(4);
        }
    }

    private void fillHeader(final Carts carts) {
        TextView tvDiscount;

        // Old voucher rows are removed first so reloads do not duplicate them.
        llGiftVouchers.removeAllViews();
        for (final GiftVoucher v : carts.getGiftVouchers()) {
            final View vRow = getActivity().getLayoutInflater().inflate(R.layout.item_expend_discount,
                    llGiftVouchers, false);

            // For example, a voucher with a code shows the gift-card text, a blank line, then the
            // code.
            StringBuilder s = new StringBuilder(giftCardText);
            if (v.getCode() != null) {
                s.append("\n\n");
                s.append(v.getCode());
            }

            tvDiscount = (TextView) vRow.findViewById(R.id.discount);
            tvDiscount.setText(v.getGiftAmount());

            CompatUtil.setOnClickListener(vRow.findViewById(R.id.delete_button), new TrackingOnClickListener() {
                @Override
                public void onViewClick(View view) {
                    // Stores the voucher for deleteLoadingDialog's listener before asking for
                    // confirmation.
                    mVoucher = v;
                    mDeleteVoucherDialog.show();
                }
            });

            ExcerptLayout excerptVoucher = (ExcerptLayout) vRow.findViewById(R.id.excerpt_layout);
            excerptVoucher.setAnalytics(AnalyticsService.Category.CART, "read_more_discount_info");
            excerptVoucher.setContent(s.toString());

            llGiftVouchers.addView(vRow);
        }

        // Opens the address list with the current address id, or -1 when it has none (as with the
        // empty Address put in by setBillingInfo), plus which cart field the chosen address should
        // fill.
        CompatUtil.setOnClickListener(vgOrderBillingAddress, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View view) {
                List<Navigator.Param> params = new ArrayList<Navigator.Param>();
                if (carts.getBillingAddress() != null) {
                    params.add(new Navigator.Param("id",
                            carts.getBillingAddress().getId() == null ? -1 :
                                    carts.getBillingAddress().getId()));
                }
                params.add(new Navigator.Param("cartParam",
                        CartDAO.Param.BILLING_ADDRESS_ID.getValue()));
                Navigator.navigate(getContext(), "alm:///cart/addresses",
                        params.toArray(new Navigator.Param[params.size()]));
            }
        });

        // Same as the billing click, but tells the address screen to fill the shipping address.
        CompatUtil.setOnClickListener(vgOrderShippingAddress, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View view) {
                List<Navigator.Param> params = new ArrayList<Navigator.Param>();
                if (carts.getShippingAddress() != null) {
                    params.add(new Navigator.Param("id",
                            carts.getShippingAddress().getId() == null ? -1 :
                                    carts.getShippingAddress().getId()));
                }
                params.add(new Navigator.Param("cartParam",
                        CartDAO.Param.SHIPPING_ADDRESS_ID.getValue()));
                Navigator.navigate(getContext(), "alm:///cart/addresses",
                        params.toArray(new Navigator.Param[params.size()]));
            }
        });
    }

    private void handleErrors(Carts carts) {
        // Global errors are joined with newlines into the header's error text.
        htvErrorGeneral.setText(null);
        StringBuilder sbError = new StringBuilder();
        for (com.etsy.alittle.android.entity.cart.Error e : carts.getErrors()) {
            if (sbError.length() != 0) {
                sbError.append("\n");
            }
            sbError.append(e.getLabel());
        }
        // Any global error marks the page as failing, scrolls to the top and skips the per-shop
        // scan below.
        if (sbError.length() > 0) {
            hasAnError = true;
            mRecyclerView.smoothScrollToPosition(0);
        }
        htvErrorGeneral.setText(sbError.toString());

        boolean hasError = false;
        errorPosition = -1;
        if (!hasAnError) {
            // Stops at the first shop whose own errors or product errors include a level other
            // than "warning". For example, a shop at index 0 with only warnings and a shop at
            // index 1 with one product error give errorPosition 2.
            for (int i = 0; i < carts.getCarts().size() && !hasError; i++) {
                for (com.etsy.alittle.android.entity.cart.Error e : carts.getCarts().get(i).getErrors()) {
                    if (!e.getLevel().equals("warning")) {
                        errorPosition = i + 1;
                        hasError = true;
                        break;
                    }
                }

                // The shop's product errors are checked after its own, whatever those were.
                if (carts.getCarts().get(i).getProducts() != null) {
                    for (Cart.CartProduct cp : carts.getCarts().get(i).getProducts()) {
                        if (hasError) {
                            break;
                        }
                        for (com.etsy.alittle.android.entity.cart.Error ee : cp.getErrors()) {
                            if (!ee.getLevel().equals("warning")) {
                                errorPosition = i + 1;
                                hasError = true;
                                break;
                            }
                        }
                    }
                }

                if (hasError) {
                    break;
                }
            }
        }

        if (hasError) {
            hasAnError = true;
        }
        // Checkout is allowed only when no address, global or blocking shop error was found.
        goNext = !hasAnError;
    }

    /**
     * Stores the cart for the delete listener, then starts the removal through deleteCartAction.
     */
    public void remove(Cart cart, boolean moveToFavorites) {
        mCart = cart;
        deleteCartAction(moveToFavorites);
    }

    /**
     * Mentions the financing threshold in the message when one is given, and uses a generic
     * payment error otherwise. Nothing is shown until initMaterialDialogs has built the dialog.
     */
    public void showErrorDialog(String financingEligibilityThreshold) {
        if (errorDialog != null) {
            if (!StringUtil.isNullOrBlank(financingEligibilityThreshold)) {
                errorDialog.setContent(StringUtil.format(getString(
                        R.string.cart_order_dialog_payment_error_financing_content),
                        financingEligibilityThreshold));
            } else {
                errorDialog.setContent(R.string.cart_thank_dialog_payment_error_content);
            }
            errorDialog.show();
        }
    }

}
