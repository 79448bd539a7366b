package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.about.AboutFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///about"})
public class AboutActivity extends TrackingAbstractBaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadFragment();
    }

    protected String getScreenName() {
        return "about";
    }

    // The link carries nothing to read, so the hook the base calls before super.onCreate does
    // nothing here.
    public void handleDeeplink() {
    }

    public void loadFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new AboutFragment());
        fragmentTransaction.commitAllowingStateLoss();
    }
}
