package com.etsy.alittle.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.fragment.catalog.CatalogProductFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import java.util.Arrays;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///catalog/products/new", "alm:///catalog/products/{id}"})
public class CatalogProductActivity extends TrackingAbstractBaseActivity {
    private static final int REQUEST_SHIPPING_FEE_PROFILE = 100;
    private static final int REQUEST_PHOTOS = 101;
    private CatalogProductFragment mFragment;
    private Integer mProductId;
    // A duplicated product, as JSON.
    private String mProductCopy;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without an id or a copy, the form is for a new product.
        loadContainerFragment(mFragment = mProductId != null
                ? CatalogProductFragment.newInstance(mProductId)
                : CatalogProductFragment.newInstance(mProductCopy));
    }

    protected String getScreenName() {
        return "catalog_product";
    }

    public void handleDeeplink() {
        try {
            String id = getIntent().getStringExtra("id");
            mProductId = id == null ? null : Integer.valueOf(id);
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
        mProductCopy = getIntent().getStringExtra("catalogProduct");
    }

    public void startPhotoActivity() {
        Navigator.navigateForResult(this, REQUEST_PHOTOS, CatalogPhotoActivity.class,
                new Navigator.Param("data", mFragment.getCurrProduct().getPictures()));
    }

    // The fragment warns about unsaved changes, then calls onSuperBackPressed.
    public void onBackPressed() {
        mFragment.actionOnBack();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SHIPPING_FEE_PROFILE) {
            mFragment.onActivityResult(Navigator.readParam(data, "data", ShippingFeeProfile.class));
        } else if (requestCode == REQUEST_PHOTOS) {
            mFragment.setData(Arrays.asList(Navigator.readParam(data, "data", ProductStates.Picture[].class)));
        }
    }
}
