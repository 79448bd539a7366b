package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.account.CategoriesFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///favorite-categories"})
public class CategoriesActivity extends TrackingAbstractBaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(new CategoriesFragment());
    }

    protected String getScreenName() {
        return "favorite_categories";
    }

    public void handleDeeplink() {
    }
}
