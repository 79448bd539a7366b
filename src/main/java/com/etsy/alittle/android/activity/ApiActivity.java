package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.fragment.product.ProductsFragment;
import com.etsy.alittle.android.fragment.profile.ShopsFragment;
import com.etsy.alittle.android.fragment.profile.ShopsGridFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * Lists what a home widget's API link returns; its fragments read the link from getUrlData.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///api"})
public class ApiActivity extends TrackingAbstractBaseActivity {
    private UrlData mUrlData;
    private String mTitle;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActivityTitle(mTitle);
        loadContainerFragment(getFragment());
    }

    protected String getScreenName() {
        return "api";
    }

    public void handleDeeplink() {
        mUrlData = Navigator.readParam(getIntent(), "data", UrlData.class);
        mTitle = getIntent().getStringExtra("title");
    }

    public UrlData getUrlData() {
        return mUrlData;
    }

    // The target type tells which list the link returns: sellers or products, as typed items or not.
    private Fragment getFragment() {
        switch (String.valueOf(mUrlData.getTargetType())) {
            case "seller":
                return new ShopsGridFragment();
            case "sellers":
                return new ShopsFragment();
            case "products":
                return ProductsFragment.newInstance(false);
            default:
                return ProductsFragment.newInstance(true);
        }
    }
}
