package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.fragment.shippingfee.ShippingFeeFormFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
public class ShippingFeeFormActivity extends TrackingAbstractBaseActivity {
    private int mProfileId;
    // Null for a new fee.
    private ShippingFee mFee;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ShippingFeeFormFragment fragment = new ShippingFeeFormFragment();
        fragment.setProfileId(mProfileId);
        fragment.setCurrentFee(mFee);
        loadContainerFragment(fragment);
    }

    protected String getScreenName() {
        return "shipping_fee_form";
    }

    public void handleDeeplink() {
        mProfileId = Integer.valueOf(getIntent().getStringExtra("id"));
        mFee = Navigator.readParam(getIntent(), "data", ShippingFee.class);
    }
}
