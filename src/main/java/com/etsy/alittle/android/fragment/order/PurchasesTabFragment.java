/*
 * Builds a two-tab purchases screen. It creates one child orders list for current purchases and
 * one for finished purchases, each with its status key and injected label. It then hands the title
 * and fragment pairs to the inherited adapter and ties the tab strip to the pager.
 */
package com.etsy.alittle.android.fragment.order;

import android.util.Pair;

import com.etsy.alittle.android.fragment.common.AbstractTabFragment;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;

public class PurchasesTabFragment extends AbstractTabFragment<PurchasesOrdersFragment> {

    @InjectResource(R.string.purchases_status_current)
    private String mCurrentString;

    @InjectResource(R.string.purchases_status_finished)
    private String mFinishedString;

    @Override
    public void loadData() {
        List<Pair<String, PurchasesOrdersFragment>> pages = new ArrayList<>();

        // Create fragments
        PurchasesOrdersFragment currents = PurchasesOrdersFragment.newInstance("current", mCurrentString);
        PurchasesOrdersFragment finished = PurchasesOrdersFragment.newInstance("finished", mFinishedString);

        // Add titles and fragments
        pages.add(new Pair<>(mCurrentString, currents));
        // Pages are added in this order, so the current tab comes first and the finished tab
        // second.
        pages.add(new Pair<>(mFinishedString, finished));

        // Add pages
        adapter.addPages(pages);

        // TabLayout - ViewPager bundle
        tabLayout.setupWithViewPager(viewPager);
    }
}
