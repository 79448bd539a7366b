package com.etsy.alittle.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.fragment.cart.CartPaymentMethodsFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///cart/payment_methods"})
public class CartPaymentMethodsActivity extends TrackingAbstractBaseActivity {
    // Both as JSON: the selected method and the list to choose from.
    private String mCurrentItem;
    private String mItems;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(CartPaymentMethodsFragment.newInstance(mCurrentItem, mItems,
                new CartPaymentMethodsFragment.OnItemSelected() {
                    @Override
                    public void onSelect(Carts.PaymentMethod selected) {
                        // CartOrderFragment reads the chosen method id under request code 44.
                        Navigator.navigateBackToResult(CartPaymentMethodsActivity.this, Activity.RESULT_OK,
                                new Navigator.Param("param_cart_current_item", selected.getMethod()));
                    }
                }));
    }

    protected String getScreenName() {
        return "cart_payment_methods";
    }

    public void handleDeeplink() {
        mCurrentItem = getIntent().getStringExtra("param_cart_current_item");
        mItems = getIntent().getStringExtra("param_cart_items");
    }
}
