/*
 * Builds the sales screen's tabs from the server. It requests the first page of sales orders with
 * no status filter and reads the filter list in the response metadata. For each filter that has
 * orders it creates a tab with a SalesOrdersFragment, labelled with the order count. The last
 * filter list received is kept so that child lists can compare the filters in their own responses;
 * a mismatch resets the tabs and runs this load again. When no filter has orders, a placeholder is
 * shown whose action repeats the load.
 */
package com.etsy.alittle.android.fragment.order;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.order.Orders;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractTabFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.OrderService;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

public class SalesTabFragment extends AbstractTabFragment<SalesOrdersFragment> {

    private static final String TAG = SalesTabFragment.class.getSimpleName();

    private List<Orders.Meta.Filter> mCurrentFilters;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        mViewToHide = view.findViewById(R.id.pager);

        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // This placeholder is shown when no tab has orders. Its action reruns loadData to fetch
        // the filters again.
        setPlaceholder(
                R.drawable.ic_sales,
                getString(R.string.sales_placeholder_connected_title),
                null,
                getString(R.string.sales_placeholder_action),
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        loadData();
                    }
                }
        );
    }

    /**
     * Uses List.equals, so both order and each filter's equals matter. Before the first response
     * mCurrentFilters is null, so any non-null list counts as changed. A return value of true
     * tells the calling child to discard its own response.
     */
    public boolean checkIfStatesChanged(final List<Orders.Meta.Filter> newFilters) {
        boolean hasChanged = false;
        if (!newFilters.equals(mCurrentFilters)) {
            resetTabs();
            loadData();

            hasChanged = true;
        }

        return hasChanged;
    }

    @Override
    public void loadData() {
        // Requests page 1 with a null status only to read the filter metadata; the orders in this
        // response are not displayed.
        addMarker();

        // Require data from DAO
        OrderService.getOrders(
                1,
                "sales",
                null,
                new DAOCallback<Orders>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return SalesTabFragment.this;
                    }

                    @Override
                    public void onResponse(final Orders response) {
                        removeMarker();

                        // Create fragments
                        List<Pair<String, SalesOrdersFragment>> pages = new ArrayList<>();
                        // Add titles and fragments
                        if (response.getMeta() != null) {
                            mCurrentFilters = response.getMeta().getFilters();
                            for (Orders.Meta.Filter filter : mCurrentFilters) {
                                // The tab title is the filter label plus its total. For example,
                                // label "Shipped" with total 4 gives "Shipped (4)". The same
                                // string becomes the child's status label, which the child
                                // compares with the current tab.
                                String label = filter.getLabel() + " (" + filter.getTotal() + ")";
                                SalesOrdersFragment sale = SalesOrdersFragment.newInstance(filter.getType(), label);
                                // A fragment is created for every filter, but only filters with a
                                // positive total become tabs. A filter with 0 orders has no tab
                                // while mCurrentFilters still lists it.
                                if (filter.getTotal() > 0) {
                                    pages.add(new Pair<>(label, sale));
                                }
                            }

                            // Old tabs are cleared before the new pages are added, so repeated
                            // loads, including those started by checkIfStatesChanged, do not
                            // duplicate pages.
                            resetTabs();
                            // Add pages
                            adapter.addPages(pages);
                            // Keeps every tab alive off screen: with 3 pages the limit is 2, so
                            // all three lists stay loaded. With 0 or 1 pages the value falls below
                            // 1, and ViewPager replaces it with its default of 1.
                            viewPager.setOffscreenPageLimit(pages.size() - 1);
                            tabLayout.setupWithViewPager(viewPager);
                            if (adapter.getCount() == 0) {
                                addPlaceholder();
                            } else {
                                removePlaceholder();
                            }
                        } else {
                            // Without metadata no tabs can be built, so the response is reported
                            // as a 400 error.
                            addError(400);
                        }
                    }

                    @Override
                    public void onAPIError(final ApiException<Orders> error) {
                        addError(error.getStatusCode());
                    }

                    @Override
                    public void onRequestError(final VolleyError error) {
                        addError(error);
                    }
                }
        );
    }
}
