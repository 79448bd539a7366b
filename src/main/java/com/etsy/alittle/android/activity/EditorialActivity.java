package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.cms.EditorialFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm://content/{id}"})
public class EditorialActivity extends TrackingAbstractBaseActivity {
    private String mId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(EditorialFragment.newInstance(mId));
    }

    protected String getScreenName() {
        return "editorial";
    }

    public void handleDeeplink() {
        mId = getIntent().getStringExtra("id");
    }
}
