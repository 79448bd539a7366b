package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.product.ProductFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///products", "alm:///products/{product_id}", "alm://product/{product_id}",
        "alm://{categoryName}/{productName}-{product_id}.html", "alm://sell_display.php?sell_id={product_id}"})
public class ProductActivity extends TrackingAbstractBaseActivity {
    private int mProductId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(ProductFragment.newInstance(mProductId));
    }

    protected String getScreenName() {
        return "product";
    }

    public void handleDeeplink() {
        try {
            mProductId = Integer.valueOf(getIntent().getStringExtra("product_id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
    }
}
