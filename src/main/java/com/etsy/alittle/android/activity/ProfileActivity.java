package com.etsy.alittle.android.activity;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * A seller's page: shows the seller's profile (ProfileInfoFragment, hence the parent class).
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///sellers/{seller_id}", "alm://shop/{seller_id}", "alm://seller/shop/{sellerName}-{seller_id}.html"})
public class ProfileActivity extends ProfileInfoActivity {
    protected String getScreenName() {
        return "profile";
    }

    public void handleDeeplink() {
        setUserId(getIntent().getStringExtra("seller_id"));
    }
}
