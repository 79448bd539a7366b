package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.order.OrderInfoFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///orders/{id}", "alm://order/{id}"})
public class OrderInfoActivity extends TrackingAbstractBaseActivity {
    private int mOrderId;

    public int getOrderId() {
        return mOrderId;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(new OrderInfoFragment());
    }

    protected String getScreenName() {
        return "order_info";
    }

    public void handleDeeplink() {
        try {
            mOrderId = Integer.valueOf(getIntent().getStringExtra("id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
    }
}
