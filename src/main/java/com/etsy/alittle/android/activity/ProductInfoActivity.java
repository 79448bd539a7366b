package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.common.ShippingFees;
import com.etsy.alittle.android.fragment.product.ProductInfoFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * A product's shipping fees, passed by the product page as the "data" param.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///products/{id}/details"})
public class ProductInfoActivity extends TrackingAbstractBaseActivity {
    private ShippingFees mShippingFees;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(new ProductInfoFragment());
    }

    protected String getScreenName() {
        return "product_info";
    }

    public void handleDeeplink() {
        mShippingFees = Navigator.readParam(getIntent(), "data", ShippingFees.class);
    }

    public ShippingFees getShippingFees() {
        return mShippingFees;
    }
}
