package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.event.EventFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///events/{id}", "alm://event/{id}"})
public class EventActivity extends TrackingAbstractBaseActivity {
    private int mEventId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(EventFragment.newInstance(mEventId));
    }

    protected String getScreenName() {
        return "event";
    }

    public void handleDeeplink() {
        mEventId = Integer.valueOf(getIntent().getStringExtra("id"));
    }
}
