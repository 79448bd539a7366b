/*
 * Lets the user pick a payment method from a list supplied as JSON. newInstance stores the current
 * item and the list as JSON strings in the arguments and keeps the listener in a field.
 * onViewCreated parses both strings with the shared Jackson mapper and, only when both parse,
 * builds the adapter and fills it from the parsed list. A selection updates the current item and
 * is forwarded to the listener. No network request is made.
 */
package com.etsy.alittle.android.fragment.cart;

import android.os.Bundle;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerPaymentMethodAdapter;
import com.etsy.alittle.android.adapter.RecyclerSimpleListAdapter;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CartPaymentMethodsFragment extends AbstractInfiniteLoadingVerticalFragment<Carts.PaymentMethod> {
    private static final String TAG = CartPaymentMethodsFragment.class.getSimpleName();

    private ArrayList<Carts.PaymentMethod> mItems;
    private Carts.PaymentMethod mCurrentItem;
    private OnItemSelected onItemSelected;

    public void setOnItemSelected(OnItemSelected onItemSelected) {
        this.onItemSelected = onItemSelected;
    }

    public static CartPaymentMethodsFragment newInstance(String currentItemString, String itemsString, OnItemSelected onItemSelected) {
        Bundle args = new Bundle();
        args.putString("extras_cart_current_item", currentItemString);
        args.putString("extras_cart_items", itemsString);

        CartPaymentMethodsFragment fragment = new CartPaymentMethodsFragment();
        fragment.setArguments(args);
        // The listener lives only in a field; the arguments carry just the two JSON strings.
        fragment.setOnItemSelected(onItemSelected);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The flag is set before super.onViewCreated so the base class already sees it off while
        // setting up the view.
        refreshActivated = false;
        super.onViewCreated(view, savedInstanceState);

        getArgs();

        // If either value failed to parse or was missing, no adapter is built and nothing is
        // loaded.
        if (mCurrentItem != null && mItems != null) {
            init(new RecyclerPaymentMethodAdapter(
                    this,
                    mCurrentItem,
                    new RecyclerSimpleListAdapter.OnItemSelected<Carts.PaymentMethod>() {
                        @Override
                        public void onSelect(Carts.PaymentMethod selected) {
                            mCurrentItem = selected;
                            // The adapter's choice is stored locally before it reaches the
                            // caller's listener.
                            onItemSelected.onSelect(selected);
                        }
            }));
            loadData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cart_payment_methods;
    }

    @Override
    public void refreshData() {

    }

    private void getArgs() {
        if (getArguments() != null) {
            // A missing key yields null.
            String currentItemString = getArguments().getString("extras_cart_current_item", null);
            String itemsString = getArguments().getString("extras_cart_items", null);

            try {
                // A parse failure is only logged. If the current item parses but the list does
                // not, mItems stays null and onViewCreated shows nothing.
                mCurrentItem = JacksonRequest.getObjectMapper().readValue(currentItemString, Carts.PaymentMethod.class);
                mItems = JacksonRequest.getObjectMapper().readValue(
                        itemsString,
                        JacksonRequest.getObjectMapper().getTypeFactory().constructCollectionType(List.class, Carts.PaymentMethod.class));

            } catch (IOException e) {
                Logger.e(TAG, e);
            }
        }
    }

    @Override
    public void loadData() {
        // The adapter is emptied before the parsed list is added, so calling this again does not
        // duplicate items; the true argument is passed through unchanged.
        adapter.removeAll(true);
        adapter.addAll(mItems);
    }

    public interface OnItemSelected {
        void onSelect(Carts.PaymentMethod selected);
    }
}
