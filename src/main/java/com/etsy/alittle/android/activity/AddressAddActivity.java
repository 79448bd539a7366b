package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.address.AddAddressFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///addresses/new"})
public class AddressAddActivity extends TrackingAbstractBaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(new AddAddressFragment());
    }

    protected String getScreenName() {
        return "address_add";
    }

    public void handleDeeplink() {
    }
}
