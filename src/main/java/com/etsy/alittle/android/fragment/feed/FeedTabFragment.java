/*
 * Hosts the feed, favorite products and favorite shops pages as tabs over a ViewPager. The three
 * child fragments are created once in onCreate with their tracking names. loadData rebuilds the
 * tabs every time the view is created, and mCurrentItem keeps a requested tab until the pager
 * exists.
 */
package com.etsy.alittle.android.fragment.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;

import com.etsy.alittle.android.fragment.common.AbstractTabFragment;
import com.etsy.alittlemarket.android.R;

import java.util.Arrays;

public class FeedTabFragment extends AbstractTabFragment {
    private static final String TAG = FeedTabFragment.class.getSimpleName();

    private FeedFragment mFeedFragment;
    private FavoriteProductsFragment mFavoriteProductsFragment;
    private FavoriteShopsFragment mFavoriteShopsFragment;
    /**
     * Page index in the order added: 0 feed, 1 products, 2 shops.
     */
    private int mCurrentItem = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in loadData, so the same instances are reused each time the
        // pages are rebuilt.
        mFeedFragment = new FeedFragment();
        mFeedFragment.setTrackingName("favorites_feed");
        mFavoriteProductsFragment = new FavoriteProductsFragment();
        mFavoriteProductsFragment.setTrackingName("favorites_products");
        mFavoriteShopsFragment = new FavoriteShopsFragment();
        mFavoriteShopsFragment.setTrackingName("favorites_shops");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadData();
    }

    @Override
    public void loadData() {
        // Runs on every view creation, so the tabs are reset before the pages are added again.
        resetTabs();

        adapter.addPages(Arrays.asList(
                new Pair<String, Fragment>(getString(R.string.feed_header_title), mFeedFragment),
                new Pair<String, Fragment>(getString(R.string.favorite_products_title), mFavoriteProductsFragment),
                new Pair<String, Fragment>(getString(R.string.favorite_shops_title), mFavoriteShopsFragment)
        ));
        // With three pages, a limit of 2 keeps both other pages alive, so their loaded content
        // survives swiping.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);

        // Applied after setup, so a tab chosen earlier through setCurrentItem takes effect.
        viewPager.setCurrentItem(mCurrentItem);
    }

    public void setCurrentItem(int currentItem) {
        mCurrentItem = currentItem;

        // Before the view exists only the index is stored, and loadData applies it later.
        if (viewPager != null) {
            viewPager.setCurrentItem(currentItem);
        }
    }
}
