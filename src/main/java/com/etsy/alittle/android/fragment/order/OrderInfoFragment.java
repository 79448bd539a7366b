/*
 * Shows the details of one order and lets the user act on it. The order is fetched by the id the
 * hosting activity holds, and the code decides whether the current user is its seller. From that
 * single response it rebuilds the title, info rows, alerts, action buttons, shipping and payment
 * rows, the contact button and the product list. The row-building methods clear their containers
 * first, so a reload replaces rows instead of appending them. Reloads come from the error
 * placeholder, from a counters-changed local broadcast, from a successful action once its loading
 * dialog closes, and from a sent message. The broadcast receiver lives from onViewCreated to
 * onDestroyView.
 */
package com.etsy.alittle.android.fragment.order;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.OrderInfoActivity;
import com.etsy.alittle.android.adapter.RecyclerOrderProductAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.common.PaymentMethods;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.messaging.AbstractAddConversationDialogFragment;
import com.etsy.alittle.android.fragment.messaging.AddOrderConversationDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.OrderService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittle.android.util.TextViewUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Loads everything in one request and feeds the order's entries to the inherited recycler list;
 * the LinearLayout containers hold the hand-built rows.
 */
public class OrderInfoFragment extends AbstractInfiniteLoadingVerticalFragment<Order.Entry> {

    private static final String TAG = OrderInfoFragment.class.getSimpleName();
    
    @InjectResource(R.string.order_info_title_with_number)
    private String mTitleString;

    @InjectResource(R.string.error_no_connection)
    private String mNoConnectionError;

    @InjectView(R.id.list_order_alerts)
    private LinearLayout mListOrderAlerts;

    @InjectView(R.id.list_order_info)
    private LinearLayout mListOrderInfo;

    @InjectView(R.id.list_order_actions)
    private LinearLayout mListOrderActions;

    @InjectView(R.id.list_shipping_info)
    private LinearLayout mListShippingInfo;

    @InjectView(R.id.list_payment_info)
    private LinearLayout mListPaymentInfo;

    @InjectView(R.id.contact_user)
    private TextView mContactUserBtn;

    private OrderInfoActivity mActivity;
    /**
     * True only when a user is logged in, the order has a seller, and the current user's id equals
     * that seller's id. It is recomputed on every response and chooses the counter to watch, the
     * drawer position, and whether buyer-only alerts are added.
     */
    private boolean sales;
    private BroadcastReceiver mLocalCountersReceiver;

    @Inject
    private AddOrderConversationDialogFragment mContactDialog;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    @Inject
    private OrderActionFormDialogFragment mOrderActionDialog;

    @Inject
    private OrderEvaluationFormDialogFragment mOrderEvaluationDialog;

    public boolean isSales() {return sales;}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the base class's page-by-page loading, because loadData fetches the whole
        // order and its entries at once.
        mInfiniteLoadActivated = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = (OrderInfoActivity) getActivity();
        // The error-click handler below removes the placeholder from this view before retrying.
        mViewToHide = refreshLayout;

        mRecyclerView.setNestedScrollingEnabled(false);

        // The adapter gets this fragment so product rows can reach it.
        init(new RecyclerOrderProductAdapter(OrderInfoFragment.this));

        setError(new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                LoaderUtil.removePlaceholder(mViewToHide);
                loadData();
            }
        });

        mLocalCountersReceiver = LocalBroadcastService.registerCountersChanged(getActivity(),
                new LocalBroadcastService.OnCountersChangedFinishListener() {
            @Override
            public void onFinish(ArrayList<String> changedCounters) {
                // Before the first response sales is still false, so only a "purchases" change
                // triggers a reload until the role is known.
                if (changedCounters.contains(sales ? "sales" : "purchases")) {
                    setRefreshing(true);
                    refreshData();
                }
            }
        });

        loadData();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away so a late broadcast cannot call refreshData
        // against destroyed views.
        LocalBroadcastService.unregisterReceiver(getActivity(), mLocalCountersReceiver);
        super.onDestroyView();
    }

    @Override
    public void loadData() {
        // The loading marker added here is removed in each of the three callbacks, whatever the
        // outcome.
        addMarker();
        OrderService.getOrder(mActivity.getOrderId(), new DAOCallback<Order>() {
            @Override
            public Fragment getSourceFragment() {return OrderInfoFragment.this;}

            @Override
            public void onResponse(Order response) {
                // Must run before fillActivityData and fillData, which both read sales. Example: a
                // logged-in user with id 42 viewing an order whose seller id is 42 gets true; a
                // null seller or a logged-out user gets false.
                sales = AccountService.userIsLogged() && response.getSeller() != null
                        && AccountService.getCurrentUser().getId().equals(response.getSeller().getId());

                fillActivityData(response);
                fillData(response);
                removeMarker();
            }

            @Override
            public void onAPIError(ApiException<Order> error) {
                removeMarker();
                addError(error.getStatusCode());
            }

            @Override
            public void onRequestError(VolleyError error) {
                removeMarker();
                addError(error);
            }
        });
    }

    @Override
    public void refreshData() {
        // A single order has no paging state to reset, so refreshing is simply a fresh load.
        loadData();
    }

    protected void fillActivityData(Order response) {
        // The title resource is a format string that takes the order id.
        mActivity.setActivityTitle(String.format(mTitleString, response.getId()));

        // The subtitle names the other party: the buyer's username when the current user is the
        // seller, otherwise the seller's. It is set only when both parties are present.
        if (AccountService.userIsLogged() && response.getBuyer() != null && response.getSeller() != null) {
            mActivity.setActivitySubtitle(AccountService.getCurrentUser().getId().equals(response.getSeller().getId())
                    ? response.getBuyer().getUsername() : response.getSeller().getUsername());
        }

        // Drawer position 6 is used for sales and 3 for purchases.
        mActivity.setHomeDrawerBasePosition(sales ? 6 : 3);
    }

    protected void fillData(final Order order) {
        // When no user is logged in or the order has no buyer, none of the sections are touched
        // and the previous rows stay as they were.
        if (AccountService.userIsLogged() && order.getBuyer() != null) {

            setOrderInfo(order);
            setOrderDetails(order);
            setShippingInfo(order);
            setPaymentInfo(order);
            setContactAction(order);
            setProductList(order);

            // onResponse also removes the marker right after this, so this call only matters when
            // fillData is reached by another path.
            if (refreshLayout != null) {
                removeMarker();
            }
        }
    }

    private void setOrderInfo(final Order order) {
        mListOrderInfo.removeAllViews();
        // Insertion order fixes the row order as number, status, date, estimated date, then party.
        // Keys are localized labels, and the loop below recognises rows by comparing keys with the
        // same string resources.
        LinkedHashMap<String, String> orderInfoList = new LinkedHashMap<>();

        if (order.getId() != null) {
            orderInfoList.put(getString(R.string.order_number), String.valueOf(order.getId()));
        }

        if (order.getStatusLabel() != null) {
            orderInfoList.put(getString(R.string.order_status), order.getStatusLabel());
        }

        if (order.getDate() != null) {
            orderInfoList.put(getString(R.string.order_date), DateFormat.getDateInstance().format(order.getDate().getDate()));
        }

        if (order.getDateOrderReceivedEstimated() != null) {
            orderInfoList.put(getString(R.string.order_estimated_date_shipping), DateFormat.getDateInstance().format(order.getDateOrderReceivedEstimated().getDate()));
        }

        // A seller row appears when a seller exists and is not the current user; otherwise the
        // buyer row appears if there is a buyer. A seller viewing their own sale therefore sees
        // the buyer.
        if (order.getSeller() != null && !AccountService.isCurrentUser(order.getSeller().getId())) {
            orderInfoList.put(getString(R.string.order_info_seller), order.getSeller().getUsername());
        } else if (order.getBuyer() != null) {
            orderInfoList.put(getString(R.string.order_buyer), order.getBuyer().getUsername());
        }

        for (Map.Entry<String, String> info : orderInfoList.entrySet()) {
            View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_info, mListOrderInfo, false);
            TextView textTitle = (TextView) rowView.findViewById(R.id.info_text);
            TextView textValue = (TextView) rowView.findViewById(R.id.info_secondary);
            textTitle.setText(info.getKey());
            textValue.setText(info.getValue());

            // Only the seller row is highlighted and clickable; it opens that seller's page.
            if (getString(R.string.order_info_seller).equals(info.getKey())) {
                textValue.setTextColor(ContextCompat.getColor(getContext(), R.color.alittle_blue));
                CompatUtil.setOnClickListener(rowView, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        Navigator.navigate(getActivity(), "alm:///sellers/{seller_id}",
                                new Navigator.Param("seller_id", order.getSeller().getId()));
                    }
                });
            }

            if (getString(R.string.order_number).equals(info.getKey())) {
                // The order number and buyer name values can be selected, each tagged with its own
                // key.
                TextViewUtil.setTextIsSelectable(rowView, textValue, "order.order_id");
            } else if (getString(R.string.order_buyer).equals(info.getKey())) {
                TextViewUtil.setTextIsSelectable(rowView, textValue, "order.buyer_name");
            } else if (getString(R.string.order_estimated_date_shipping).equals(info.getKey())) {
                // A past estimated date, earlier than the current time, is shown in red; a future
                // one uses the primary text colour.
                textValue.setTextColor(ContextCompat.getColor(getContext(),
                        order.getDateOrderReceivedEstimated().getDate().before(new Date()) ? R.color.alittle_red : R.color.textColorPrimary));
            }

            mListOrderInfo.addView(rowView);
        }
    }

    private void setOrderDetails(final Order order) {
        mListOrderAlerts.removeAllViews();
        mListOrderActions.removeAllViews();

        // Each action can add both an alert, if the order has a message for its type, and a
        // button.
        for (final Order.Action action : order.getActions()) {
            addAlert(order, action);
            addAction(order, action);
        }

        // For buyers with scheduled payments, a made-up action with importance -1 and the CB_3X
        // type adds a neutral alert. It goes straight to addAlert, so no button is created for it.
        if (!sales) {
            if (order.getScheduledPayments() != null && !order.getScheduledPayments().isEmpty()) {
                Order.Action action = new Order.Action();
                action.setImportanceLevel(-1);
                action.setType(Order.Type.CB_3X.getName());
                addAlert(order, action);
            }
        }
    }

    private void addAlert(final Order order, final Order.Action action) {
        // An alert row exists only when the order has a non-blank info message for this action
        // type.
        String infoMessage = order.getInfoMessageByType(action.getType());
        if (!StringUtil.isNullOrBlank(infoMessage)) {
            View rowView = mActivity.getLayoutInflater().inflate(R.layout.order_alert, null, false);
            TextView orderAlert = (TextView)rowView.findViewById(R.id.order_info_alert);
            orderAlert.setText(infoMessage);
            orderAlert.setVisibility(View.VISIBLE);
            int background;
            int textColor;

            // Importance -1 gives a neutral border with primary text, 0 gives red, and any other
            // value gives blue.
            switch (action.getImportanceLevel()) {
                case -1:
                    background = R.drawable.item_border;
                    textColor = R.color.textColorPrimary;
                    break;
                case 0:
                    background = R.drawable.item_border_red;
                    textColor = R.color.alittle_red;
                    break;
                default:
                    background = R.drawable.item_border_blue;
                    textColor = R.color.alittle_blue;
                    break;

            }
            CompatUtil.setBackground(orderAlert, ContextCompat.getDrawable(getContext(), background));
            orderAlert.setTextColor(ContextCompat.getColor(getContext(), textColor));
            mListOrderAlerts.addView(rowView);
        }
    }

    private void addAction(final Order order, final Order.Action action) {
        // Importance 0 gets the primary button style; every other level gets the secondary one.
        View rowView = mActivity.getLayoutInflater().inflate(action.getImportanceLevel() == 0 ?
                R.layout.order_action_button_primary : R.layout.order_action_button_secondary, null, false);
        TextView button = (TextView)rowView.findViewById(R.id.order_action_button);

        button.setText(action.getLabel());

        CompatUtil.setOnClickListener(button, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Actions that ask for no fields run at once behind the loading dialog; any other
                // action opens a form dialog.
                if (action.getOptionalFields().isEmpty() && action.getRequiredFields().isEmpty()) {
                    // we can execute the action immediately
                    mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
                        @Override
                        public void onLoadingDialogDisplayed() {
                            // we can execute the action immediately
                            OrderService.executeAction(order.getId(), action.getType(), null, new DAOCallback<Order>() {
                                @Override
                                public Fragment getSourceFragment() {
                                    return OrderInfoFragment.this;
                                }

                                @Override
                                public void onResponse(Order response) {
                                    // Status 3 marks success; on dismissal it is the only status
                                    // that triggers a reload.
                                    mLoadingDialog.setStatus(3);
                                }

                                @Override
                                public void onAPIError(ApiException error) {
                                    // Status 0 marks failure and carries either the API error or
                                    // the no-connection message.
                                    mLoadingDialog.setStatus(0, error);
                                }

                                @Override
                                public void onRequestError(VolleyError error) {
                                    mLoadingDialog.setStatus(0, mNoConnectionError);
                                }
                            });
                        }

                        @Override
                        public void onLoadingDialogDismissed() {
                            // A reload happens only after a successful action, so a failed one
                            // leaves the rows as they are.
                            if (mLoadingDialog.getStatus() == 3) {
                                setRefreshing(true);
                                refreshData();
                            }
                        }
                    });
                    mLoadingDialog.show(getChildFragmentManager(), "orderInfoDetailsDialog");
                } else {
                    // The "evaluate_order" type gets the evaluation form; every other action with
                    // fields uses the generic action form.
                    if (action.getType().equals("evaluate_order")) {
                        mOrderEvaluationDialog.show(order, action, getChildFragmentManager(), "orderEvaluationDialog");
                    } else {
                        mOrderActionDialog.show(order, action, getChildFragmentManager(), "orderActionDialog");
                    }
                }
            }
        });
        mListOrderActions.addView(rowView);
    }

    private void setShippingInfo(final Order order) {
        mListShippingInfo.removeAllViews();
        LinkedHashMap<String, String> shippingInfoList = new LinkedHashMap<>();

        // Rows appear in the order mode, tracking number, address, each only when its value is
        // present.
        if (order.getExpedition() != null) {
            shippingInfoList.put(getString(R.string.order_shipping_mode), order.getExpedition().getLabel());
        }

        if (order.getTrackingNumber() != null) {
            shippingInfoList.put(getString(R.string.order_tracking_number), order.getTrackingNumber());
        }
        if (order.getShippingAddress() != null) {
            // The empty value is never shown; addAddress builds the address row from the Address
            // object.
            shippingInfoList.put(getString(R.string.order_shipping_address), "");
        }

        for (Map.Entry<String, String> info : shippingInfoList.entrySet()) {
            View rowView;
            if (getString(R.string.order_shipping_address).equals(info.getKey())) {
                rowView = addAddress(info.getKey(), order.getShippingAddress(), mListShippingInfo, "order.shipping_address");
            } else {
                rowView = mActivity.getLayoutInflater().inflate(R.layout.item_info, mListShippingInfo, false);
                TextView textTitle = (TextView) rowView.findViewById(R.id.info_text);
                TextView textValue = (TextView) rowView.findViewById(R.id.info_secondary);
                // The tracking number value is selectable; null is passed because no containing
                // row is given for it.
                if (getString(R.string.order_tracking_number).equals(info.getKey())) {TextViewUtil.setTextIsSelectable(null, textValue, "order.tracking_number");}
                textTitle.setText(info.getKey());
                textValue.setText(info.getValue());
            }
            mListShippingInfo.addView(rowView);
        }
    }

    private void setPaymentInfo(final Order order) {
        mListPaymentInfo.removeAllViews();
        LinkedHashMap<String, String> paymentInfoList = new LinkedHashMap<>();

        if (order.getPaymentMethod() != null) {
            // The payment method id is turned into a readable name, and each word is capitalised.
            paymentInfoList.put(getString(R.string.order_payment_mode), WordUtils.capitalize(PaymentMethods.prettyPaymentMethod(order.getPaymentMethod().getId())));
        }

        if (order.getMeta() != null) {
            // A shipping total above zero is shown as a price; zero or less shows the
            // free-shipping label.
            paymentInfoList.put(getString(R.string.order_delivery_price),
                    order.getMeta().getTotalShipping() > 0f ? StringUtil.formattedPrice(order.getMeta().getTotalShipping())
                            : getString(R.string.order_free_shipping));
            paymentInfoList.put(getString(R.string.order_total_price), StringUtil.formattedPrice(order.getMeta().getTotal()));
        }

        if (order.getBillingAddress() != null) {
            paymentInfoList.put(getString(R.string.order_billing_address), "");
        }

        for (Map.Entry<String, String> info : paymentInfoList.entrySet()) {
            View rowView;
            if (getString(R.string.order_billing_address).equals(info.getKey())) {
                rowView = addAddress(info.getKey(), order.getBillingAddress(), mListPaymentInfo, "order.billing_address");
            } else {
                rowView = mActivity.getLayoutInflater().inflate(R.layout.item_info, mListPaymentInfo, false);
                TextView textTitle = (TextView) rowView.findViewById(R.id.info_text);
                TextView textValue = (TextView) rowView.findViewById(R.id.info_secondary);
                textTitle.setText(info.getKey());
                textValue.setText(info.getValue());

                // && binds tighter than ||, so the colour applies to the total row, and to the
                // delivery row only when it reads as free shipping.
                if (getString(R.string.order_total_price).equals(info.getKey()) ||
                        getString(R.string.order_delivery_price).equals(info.getKey()) && getString(R.string.order_free_shipping).equals(info.getValue())) {
                    textValue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorMain));
                }

                if (getString(R.string.order_total_price).equals(info.getKey())) {
                    String totalToPayAmount = info.getValue();
                    // When scheduled payments add up to more than zero, their total is shown
                    // instead of the order total. If getTotalScheduledPayments returns 0, the
                    // order total stays.
                    float totalScheduledPayments = order.getTotalScheduledPayments();
                    if (totalScheduledPayments > 0) {
                        totalToPayAmount = StringUtil.formattedPrice(totalScheduledPayments);
                    }

                    // Html.fromHtml is used so the amount is shown in bold.
                    textValue.setText(Html.fromHtml(String.format("<strong>%s</strong>", totalToPayAmount)));
                }
            }
            mListPaymentInfo.addView(rowView);
        }
    }

    private void setContactAction(final Order order) {

        // An existing conversation is opened directly; otherwise the button opens the dialog for
        // starting one about this order.
        if (order.getConversationId() != null) {
            mContactUserBtn.setText(getString(R.string.order_action_see_conversation));

            CompatUtil.setOnClickListener(mContactUserBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    Navigator.navigate(getContext(),
                            "alm:///conversations/{conversation_id}",
                            new Navigator.Param("conversation_id", order.getConversationId()));
                }
            });
        } else {
            // The button addresses whichever party the current user is not, and the buyer when
            // there is no seller.
            if (order.getSeller() != null && !AccountService.isCurrentUser(order.getSeller().getId())) {
                mContactUserBtn.setText(getString(R.string.order_action_contact_seller));
            } else {
                mContactUserBtn.setText(getString(R.string.order_action_contact_buyer));
            }

            AbstractAddConversationDialogFragment.OnMessageSentListener listener = new AbstractAddConversationDialogFragment.OnMessageSentListener() {
                @Override
                public void onMessageSent() {
                    setRefreshing(true);
                    refreshData();
                }
            };
            // The listener is set again on every fill, so a message sent from the dialog reloads
            // the order.
            mContactDialog.setMOnMessageSentListener(listener);

            CompatUtil.setOnClickListener(mContactUserBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    mContactDialog.show(order, getChildFragmentManager());
                }
            });
        }
    }

    /**
     * Inflates an address row without attaching it, so the caller can add it to rootView. The
     * address text is selectable under the given key and is built from the address's styled text.
     */
    private View addAddress(String title, Address address, ViewGroup rootView, String action) {
        View rowView = mActivity.getLayoutInflater().inflate(R.layout.item_address_info, rootView, false);
        HidableTextView textTitle = (HidableTextView) rowView.findViewById(R.id.info_address_title);
        TextView tvAddressValue = (TextView) rowView.findViewById(R.id.info_address_value);
        textTitle.setText(title);
        TextViewUtil.setTextIsSelectable(null, tvAddressValue, action);
        tvAddressValue.setText(address.getSpannable(getContext()));

        return rowView;
    }

    private void setProductList(final Order order) {
        // Old entries are cleared first so a reload does not duplicate products; nothing is added
        // for a null or empty entry list.
        emptyItems();
        List<Order.Entry> entryList = order.getEntries();
        if (entryList != null && !entryList.isEmpty()) {
            adapter.addAll(order.getEntries());
        }
    }
}
