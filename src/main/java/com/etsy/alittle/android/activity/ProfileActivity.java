/*
 * Shows a seller's products for the link's seller_id and loads the seller through SellerService at
 * the same time. The id travels from handleDeeplink into the products fragment in onCreate. The
 * loaded User is kept in mSeller, and its username becomes the title. Menu actions read that
 * shared state, and category searches that arrive through FilterableSearchInterface are forwarded
 * to the products fragment.
 */
package com.etsy.alittle.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.airbnb.deeplinkdispatch.DeepLink;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;
import com.etsy.alittle.android.fragment.profile.ProfileProductsFragment;
import com.etsy.alittle.android.fragment.reporting.SellerReportDialogFragment;
import com.etsy.alittle.android.listener.FilterableSearchInterface;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.SellerService;
import com.etsy.alittle.android.util.ShareUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.ContentView;

/**
 * A seller's shop: its products (ProfileProductsFragment) under the seller's name, with the
 * seller's details, sharing and reporting in the menu once the seller is loaded.
 */
@ContentView(R.layout.activity_base)
@DeepLink({"alm:///sellers/{seller_id}", "alm://shop/{seller_id}", "alm://seller/shop/{sellerName}-{seller_id}.html"})
public class ProfileActivity extends TrackingAbstractBaseActivity implements FilterableSearchInterface {
    private int mSellerId;
    // Null until SellerService answers. It stays null after an API or request error, because both
    // of those callbacks do nothing.
    private User mSeller;
    private ProfileProductsFragment mProductsFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProductsFragment = ProfileProductsFragment.newInstance(mSellerId);
        loadContainerFragment(mProductsFragment);
        // Sent right after the fragment is loaded, so products and seller load side by side; the
        // title changes only when the answer arrives.
        SellerService.get(mSellerId, new DAOCallback<User>() {
            @Override
            public Fragment getSourceFragment() {
                return mProductsFragment;
            }

            @Override
            public void onResponse(User response) {
                mSeller = response;
                setActivityTitle(response.getUsername());
            }

            @Override
            public void onAPIError(ApiException<User> error) {
            }

            @Override
            public void onRequestError(VolleyError error) {
            }
        });
    }

    protected String getScreenName() {
        return "profile";
    }

    public void handleDeeplink() {
        try {
            mSellerId = Integer.valueOf(getIntent().getStringExtra("seller_id"));
        } catch (NumberFormatException e) {
            handleMalformedDeeplink();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_details) {
            // Needs only the id, so it works before the seller loads. The "{id}" in the link
            // template is paired with mSellerId by the Param named "id".
            Navigator.navigate(this, "alm:///sellers/{id}/details", new Navigator.Param("id", mSellerId));
        } else if (item.getItemId() == R.id.action_share && mSeller != null) {
            ShareUtil.share(mSeller, ShareUtil.getBranchObject(mSeller), this);
        } else if (item.getItemId() == R.id.action_report && mSeller != null) {
            new SellerReportDialogFragment().show(mSeller, getSupportFragmentManager());
        }
        // Every item, whether handled here or not, is also passed to the base class, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCategorySubmit(String categorySearchTerm) {
        // The category is set before refreshData so that the reload searches with it.
        mProductsFragment.getSearchManager().setCategory(categorySearchTerm);
        mProductsFragment.refreshData();
    }

    @Override
    public AbstractFilterableProductsFragment getProductsFragment() {
        return mProductsFragment;
    }
}
