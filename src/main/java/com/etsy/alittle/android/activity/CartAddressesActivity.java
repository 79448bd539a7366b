package com.etsy.alittle.android.activity;

import android.support.v4.app.Fragment;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.fragment.cart.CartAddressesFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * The address list with its Add action, whose pick becomes the cart's billing or shipping address.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///cart/addresses"})
public class CartAddressesActivity extends AddressesActivity {
    // -1 when the cart has no address of this kind yet.
    private int mAddressId = -1;
    // Which cart address (billing or shipping) the chosen one becomes.
    private CartDAO.Param mParam;

    public int getAddressId() {
        return mAddressId;
    }

    public CartDAO.Param getParam() {
        return mParam;
    }

    protected Fragment newList() {
        return new CartAddressesFragment();
    }

    protected String getScreenName() {
        return "cart_addresses";
    }

    public void handleDeeplink() {
        if (getIntent().getStringExtra("id") != null) {
            mAddressId = Integer.valueOf(getIntent().getStringExtra("id"));
        }
        mParam = CartDAO.Param.fromString(getIntent().getStringExtra("cartParam"));
    }
}
