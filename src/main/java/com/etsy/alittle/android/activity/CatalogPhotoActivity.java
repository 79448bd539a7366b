package com.etsy.alittle.android.activity;

import android.os.Bundle;

import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.fragment.catalog.CatalogPhotoFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
public class CatalogPhotoActivity extends TrackingAbstractBaseActivity {
    private CatalogPhotoFragment mFragment;
    // A modifiable list: the fragment pads it with empty slots.
    private List<ProductStates.Picture> mPictures;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(mFragment = CatalogPhotoFragment.newInstance(mPictures));
    }

    protected String getScreenName() {
        return "catalog_photo";
    }

    public void handleDeeplink() {
        ProductStates.Picture[] pictures = Navigator.readParam(getIntent(), "data", ProductStates.Picture[].class);
        mPictures = pictures == null ? null : new ArrayList<>(Arrays.asList(pictures));
    }

    // The fragment warns about unsaved pictures, then calls onSuperBackPressed.
    public void onBackPressed() {
        mFragment.onActionBack();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
