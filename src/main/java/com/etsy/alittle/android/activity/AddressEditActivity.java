package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.address.EditAddressFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///addresses/{id}/edit"})
public class AddressEditActivity extends TrackingAbstractBaseActivity {
    // The address as the JSON the list passes in "data".
    private String mAddress;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(EditAddressFragment.newInstance(mAddress));
    }

    protected String getScreenName() {
        return "address_edit";
    }

    public void handleDeeplink() {
        mAddress = getIntent().getStringExtra("data");
    }
}
