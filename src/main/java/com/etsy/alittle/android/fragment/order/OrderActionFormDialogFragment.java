/*
 * Presents a form dialog that runs one action on an order and then tells the app which order
 * counter changed. show(order, action, ...) stores the order and action. onViewCreated builds one
 * text input per required and optional field. The send button opens a loading dialog, and the
 * loading dialog being displayed triggers sendData. sendData checks the required inputs, collects
 * the parameters and calls OrderService.executeAction, whose callbacks set the loading dialog's
 * status. When the loading dialog closes with the success status, a "sales" or "purchases" counter
 * change is broadcast based on the parent fragment, and the form closes. If the dialog is
 * recreated without show, it closes itself in onResume.
 */
package com.etsy.alittle.android.fragment.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.OrderService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class OrderActionFormDialogFragment extends TrackingAbstractBaseDialogFragment {

    @InjectView(R.id.dialog_title)
    private TextView mTitle;

    @InjectView(R.id.dialog_back_button)
    private ViewGroup mBack;

    @InjectView(R.id.dialog_order_action_container)
    private LinearLayout mFieldsContainer;

    @InjectView(R.id.dialog_order_action_button)
    private TextView mSendButton;

    /**
     * Maps each action field to its input. It is filled in onViewCreated, cleared in show and read
     * by sendData.
     */
    private HashMap<Order.Action.Field, EditText> mFieldValues = new HashMap<>();

    /**
     * Set only by show. When the dialog is restored without a show call, this stays null and
     * onResume dismisses the dialog.
     */
    private Order.Action mAction;
    private Order mOrder;

    @InjectResource(R.string.error_no_connection)
    private String mNoConnectionError;

    @InjectResource(R.string.api_error_MISSING_PARAMETERS)
    private String mMissingParamsString;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_order_action;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button closes the dialog at any time, even before any request.
        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Without an order and action no form is built; onResume then closes the dialog.
        if (mAction != null && mOrder != null) {
            mTitle.setText(mAction.getLabel());

            // The sequence is: the send button shows the loading dialog, its display runs
            // sendData, a callback sets the status, and the loading dialog's dismissal brings
            // control back here to check that status.
            mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
                @Override
                public void onLoadingDialogDisplayed() {
                    sendData();
                }

                @Override
                public void onLoadingDialogDismissed() {
                    // 3: action executed successfully
                    if (mLoadingDialog.getStatus() == 3) {
                        String counterChanged = null;

                        Fragment parent = getParentFragment();

                        if (parent instanceof AbstractOrdersFragment) {
                            AbstractOrdersFragment parentFragment = (AbstractOrdersFragment)parent;

                            // A SalesOrdersFragment parent changes "sales", and any other
                            // AbstractOrdersFragment changes "purchases". A parent of any other
                            // type leaves the value null, so nothing is broadcast.
                            if (parentFragment instanceof SalesOrdersFragment) {
                                counterChanged = "sales";
                            } else {
                                counterChanged = "purchases";
                            }
                        } else if (parent instanceof OrderInfoFragment) {
                            OrderInfoFragment parentFragment = (OrderInfoFragment)parent;

                            // Update the right parent fragment, depending on the fragment identity
                            if (parentFragment.isSales()) {
                                counterChanged = "sales";
                            } else {
                                counterChanged = "purchases";
                            }
                        }

                        // Warn all fragments we've changed a counter
                        if (counterChanged != null) {
                            LocalBroadcastService.sendCountersChanged(getContext(), counterChanged);
                        }

                        // Only on success; on any other status the form stays open with its
                        // entered values so the user can correct them and send again.
                        dismissAllowingStateLoss();
                    }
                }
            });

            CompatUtil.setOnClickListener(mSendButton, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Nothing is sent here; sending starts when the loading dialog reports it is
                    // displayed.
                    mLoadingDialog.show(getChildFragmentManager(), "orderActionSendDialog");
                }
            });

            // Add required fields
            mFieldsContainer.removeAllViews();
            // Required inputs get the "required" hint. A "comment" field gets four lines, and
            // every other required field gets one line plus input type 64.
            for (Order.Action.Field field : mAction.getRequiredFields()) {
                View fieldView = getActivity().getLayoutInflater().inflate(R.layout.order_action_field, mFieldsContainer, false);
                TextView title = (TextView)fieldView.findViewById(R.id.order_action_field_label);
                EditText value = (EditText)fieldView.findViewById(R.id.order_action_field_value);

                title.setText(field.getLabel());
                value.setHint(R.string.all_required);

                if (field.getName().equals("comment")) {
                    value.setLines(4);
                    value.setMaxLines(4);
                } else {
                    value.setLines(1);
                    value.setMaxLines(1);
                    value.setInputType(64);
                }

                // sendData later reads this input through the same field key.
                mFieldValues.put(field, value);

                mFieldsContainer.addView(fieldView);
            }

            // Add optional fields
            for (Order.Action.Field field : mAction.getOptionalFields()) {
                // Optional fields are built like the required ones, but they get the "optional"
                // hint and keep the default input type.
                View fieldView = getActivity().getLayoutInflater().inflate(R.layout.order_action_field, mFieldsContainer, false);
                TextView title = (TextView)fieldView.findViewById(R.id.order_action_field_label);
                EditText value = (EditText)fieldView.findViewById(R.id.order_action_field_value);

                title.setText(field.getLabel());
                value.setHint(R.string.all_optional);

                if (field.getName().equals("comment")) {
                    value.setLines(4);
                    value.setMaxLines(4);
                } else {
                    value.setLines(1);
                    value.setMaxLines(1);
                }

                mFieldValues.put(field, value);

                mFieldsContainer.addView(fieldView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers a dialog that was recreated without show, whose order and action are therefore
        // missing.
        if (mAction == null || mOrder == null) {
            dismissAllowingStateLoss();
        }
    }

    public void show(Order order, Order.Action action, FragmentManager manager, String tag) {
        mOrder = order;
        mAction = action;
        // Drops the inputs from any earlier use so that sendData only sees the fields built for
        // this action.
        mFieldValues.clear();

        super.show(manager, tag);
    }

    private void sendData() {
        HashMap<String, String> params = new HashMap<>();

        // Check required fields
        for (Order.Action.Field field : mAction.getRequiredFields()) {
            // A required field with no input is skipped rather than counted as missing.
            if (mFieldValues.get(field) == null) {
                continue;
            }

            // Whitespace-only text counts as empty; for example, "  " trims to "". The first blank
            // required field sets status 0 with the missing-parameters message and sends no
            // request.
            if (mFieldValues.get(field).getText().toString().trim().isEmpty()) {
                mLoadingDialog.setStatus(0, mMissingParamsString);
                return;
            } else {
                params.put(field.getName(), mFieldValues.get(field).getText().toString().trim());
            }
        }

        // Add optional fields if present
        for (Order.Action.Field field : mAction.getOptionalFields()) {
            // A blank optional field is left out of the parameters entirely.
            if (mFieldValues.get(field) != null && !mFieldValues.get(field).getText().toString().trim().isEmpty()) {
                params.put(field.getName(), mFieldValues.get(field).getText().toString().trim());
            }
        }

        // The analytics event is recorded before the outcome of the request is known.
        AnalyticsService.sendEvent(AnalyticsService.Category.ORDERS, "execute_action", AnalyticsService.Gesture.NONE, mAction.getType());
        OrderService.executeAction(mOrder.getId(), mAction.getType(), params, new DAOCallback<Order>() {
            @Override
            public Fragment getSourceFragment() {
                return OrderActionFormDialogFragment.this;
            }

            @Override
            public void onResponse(Order response) {
                // Counters are refreshed, then status 3 lets the dismissal listener broadcast the
                // counter change and close the form.
                LocalBroadcastService.sendCounters(getActivity(), true);
                mLoadingDialog.setStatus(3);
            }

            @Override
            public void onAPIError(ApiException error) {
                // Status 0 with the API error keeps the form open.
                mLoadingDialog.setStatus(0, error);
            }

            @Override
            public void onRequestError(VolleyError error) {
                // Any request failure is reported with the no-connection message.
                mLoadingDialog.setStatus(0, mNoConnectionError);
            }
        });
    }
}
