/*
 * Shows one paginated list of sales orders for a single status filter, loaded page by page through
 * OrderService. It lives inside SalesTabFragment, which it reads once the view exists. The parent
 * tells it which tab is current and checks whether the filters returned by the server still match
 * the tabs on screen. The isLoading and noPageLeft flags, the currentPage counter and the loading
 * marker are inherited state. loadData sets isLoading and the callbacks clear it. A
 * counters-changed broadcast that names sales triggers a refresh.
 */
package com.etsy.alittle.android.fragment.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.order.Orders;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.service.OrderService;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;

public class SalesOrdersFragment extends AbstractOrdersFragment {

    private SalesTabFragment mParentFragment;

    /**
     * Stores the server status key and its display label under these argument keys. loadData uses
     * fields of the same names: the key as the status filter, and the label to match the parent's
     * current tab.
     */
    public static SalesOrdersFragment newInstance(String currentStatus, String currentStatusString) {
        SalesOrdersFragment f = new SalesOrdersFragment();

        Bundle args = new Bundle();
        args.putString("currentStatus", currentStatus);
        args.putString("currentStatusString", currentStatusString);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setLocalCountersReceiver() {
        mLocalCountersReceiver = LocalBroadcastService.registerCountersChanged(getActivity(), new LocalBroadcastService.OnCountersChangedFinishListener() {
            @Override
            public void onFinish(ArrayList<String> changedCounters) {
                // Only a change that lists sales reloads. The refreshing state is set first, and
                // onResponse empties the existing items whenever isRefreshing() reports true, so
                // the reload replaces the list instead of extending it.
                if (changedCounters.contains("sales")) {
                    setRefreshing(true);
                    refreshData();
                }
            }
        });
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request callbacks dereference this reference, so responses are expected only after
        // it is set. Hosting this fragment under any other parent makes the cast throw.
        mParentFragment = (SalesTabFragment) getParentFragment();

    }

    @Override
    public void loadData() {
        // Prevents overlapping requests and fetching past the end. A page that comes back empty,
        // or with null orders, sets noPageLeft.
        if (isLoading || noPageLeft) {
            return;
        }

        addMarker();

        isLoading = true;

        // Require data from DAO
        OrderService.getOrders(
                currentPage,
                "sales",
                currentStatus,
                new DAOCallback<Orders>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return SalesOrdersFragment.this;
                    }

                    @Override
                    public Request.Priority getRequestPriority() {

                        // The request gets HIGH priority once this list has loaded before and its
                        // label equals the tab the parent reports as current. Otherwise the
                        // callback's default is used. For example, with the tab labelled "Paid
                        // (3)" selected, that tab's reloads outrank loads for the other tabs.
                        return hasLoadedOnce && mParentFragment.getCurrentStatus().equals(currentStatusString)
                                ? Request.Priority.HIGH
                                : super.getRequestPriority();
                    }

                    @Override
                    public void onResponse(final Orders response) {
                        // The response is used only when meta is present and the parent finds its
                        // filter set unchanged. If the filters changed, the parent has already
                        // reset its tabs and started a new load, and this response is dropped
                        // without touching currentPage or isLoading.
                        if (response.getMeta() != null && !mParentFragment.checkIfStatesChanged(response.getMeta().getFilters())) {
                            if (isRefreshing()) {
                                emptyItems();
                            }
                            if (response.getOrders() != null) {
                                if (response.getOrders().isEmpty()) {
                                    // An empty page marks the end of the list. A non-empty page is
                                    // appended together with OrderService's hits-per-page value.
                                    noPageLeft = true;
                                } else {
                                    addItems(response.getOrders(), OrderService.getOrdersHitsPerPage());
                                }
                            } else {
                                noPageLeft = true;
                            }

                            removeMarker();
                            handlePlaceholder();

                            // The page counter advances only after an accepted response, so a
                            // failed page is requested again by the next loadData.
                            currentPage++;
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onAPIError(final ApiException<Orders> error) {
                        // Errors clear the loading flag but leave currentPage and noPageLeft as
                        // they were, so a retry asks for the same page.
                        isLoading = false;
                        removeMarker();
                        addError(error.getStatusCode());
                    }

                    @Override
                    public void onRequestError(final VolleyError error) {
                        isLoading = false;
                        removeMarker();
                        addError(error);
                    }
                }
        );
    }

    @Override
    protected void fillPage() {
        fillPage(R.drawable.ic_sales, R.string.sales_placeholder_connected_title, R.string.sales_placeholder_not_connected_title);
    }
}
