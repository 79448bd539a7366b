package com.etsy.alittle.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.etsy.alittle.android.fragment.product.CategoryProductsFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_base)
@DeepLink({"alm:///favorite-categories/products"})
public class CategoryProductsActivity extends TrackingAbstractBaseActivity {
    private ArrayList<Integer> mCategoryIds;

    public static void startActivity(Activity activity, ArrayList<Integer> categoryIds) {
        Navigator.navigate(activity, "alm:///favorite-categories/products", new Navigator.Param("categoryIds", categoryIds));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadContainerFragment(CategoryProductsFragment.newInstance(mCategoryIds));
    }

    protected String getScreenName() {
        return "favorite_categories_products";
    }

    @SuppressWarnings("unchecked")
    public void handleDeeplink() {
        mCategoryIds = Navigator.readParam(getIntent(), "categoryIds", ArrayList.class);
    }
}
