/*
 * Hosts two tabs, online and offline, each a CatalogFragment, together with an options menu for
 * adding a product and opening the filters. loadData builds both pages, adds them to the base tab
 * adapter and links the tab layout to the pager. The filter action forwards catalogMeta, supplied
 * by the owner through setCatalogMeta, as the "data" parameter of the search route. refreshTabs
 * forces every page to reload.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.etsy.alittle.android.entity.seller.Catalog;
import com.etsy.alittle.android.fragment.common.AbstractTabFragment;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;

/**
 * Online and Offline catalog tab view holder
 *
 */
public class CatalogTabFragment extends AbstractTabFragment<CatalogFragment> {

    private static final String TAG = CatalogTabFragment.class.getSimpleName();

    /**
     * Passed to the search screen by the filter menu action; remains null until setCatalogMeta is
     * called.
     */
    private Catalog.Meta catalogMeta;
    public void setCatalogMeta(Catalog.Meta catalogMeta) {
        this.catalogMeta = catalogMeta;
    }

    @InjectResource(R.string.catalog_status_online)
    private String mOnlineString;
    @InjectResource(R.string.catalog_status_offline)
    private String mOfflineString;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup menu
        setHasOptionsMenu(true);
    }

    @Override
    public void loadData() {
        List<Pair<String, CatalogFragment>> pages = new ArrayList<>();

        // The string given to newInstance selects which list each page shows; the order the pairs
        // are added sets the tab order, online first.
        CatalogFragment onlineFragment = CatalogFragment.newInstance("online");
        CatalogFragment offlineFragment = CatalogFragment.newInstance("offline");

        pages.add(new Pair<>(mOnlineString, onlineFragment));
        pages.add(new Pair<>(mOfflineString, offlineFragment));

        adapter.addPages(pages);

        // Runs after addPages so the tabs are built from the pages just added, with titles taken
        // from the pair labels.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Iterate all the tabs to refresh the current disposable items
     */
    public void refreshTabs() {
        // Counts the pages through the pager's adapter and calls setRefreshing(true) on each
        // before refreshData, so each page reloads in refreshing mode.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            CatalogFragment cp = (CatalogFragment) adapter.getItem(i);
            cp.setRefreshing(true);
            cp.refreshData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.catalog, menu);
        // Both menu icons are tinted with the theme's textColorSecondary so they match the toolbar
        // text.
        ColorUtil.colorizeIconWithAttr(getContext(), menu, R.id.action_add_product, android.R.attr.textColorSecondary);
        ColorUtil.colorizeIconWithAttr(getContext(), menu, R.id.action_filter, android.R.attr.textColorSecondary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two handled items return true to consume the event; any other item falls through to
        // the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_add_product:
                Navigator.navigate(getContext(), "alm:///catalog/products/new");
                break;
            case R.id.action_filter:
                Navigator.navigate(getContext(), "alm:///catalog/search",
                        new Navigator.Param("data", catalogMeta));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
