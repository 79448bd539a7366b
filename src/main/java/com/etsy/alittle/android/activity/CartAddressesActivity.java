package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.fragment.cart.CartAddressesFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///cart/addresses"})
public class CartAddressesActivity extends TrackingAbstractBaseActivity {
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(new CartAddressesFragment());
    }

    protected String getScreenName() {
        return "cart_addresses";
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shipping_profiles, menu);
        return true;
    }

    // The list's Add action opens the new address form; the list reloads when it comes back.
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_add) {
            return super.onOptionsItemSelected(item);
        }
        Navigator.navigate(this, "alm:///addresses/new");
        return true;
    }

    public void handleDeeplink() {
        if (getIntent().getStringExtra("id") != null) {
            mAddressId = Integer.valueOf(getIntent().getStringExtra("id"));
        }
        mParam = CartDAO.Param.fromString(getIntent().getStringExtra("cartParam"));
    }
}
