/*
 * Lists the current user's purchase orders for one status as a tab page, loading one page per
 * request. newInstance puts the status code and status label in the arguments. The parent tab
 * fragment, found in onCreateView, is asked for its current status so the visible tab's reloads
 * get top priority. loadData refuses to run while a request is pending or after an empty or null
 * page has marked the end. Each successful page advances currentPage. A counters-changed broadcast
 * naming "purchases" refreshes the list.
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

public class PurchasesOrdersFragment extends AbstractOrdersFragment {

    private PurchasesTabFragment mParentFragment;

    /**
     * @param currentStatus the status code, used for DAO calls
     * @param currentStatusString the status String, compared with the parent's current status to set the request priority
     */
    public static PurchasesOrdersFragment newInstance(String currentStatus, String currentStatusString) {
        PurchasesOrdersFragment f = new PurchasesOrdersFragment();

        Bundle args = new Bundle();
        args.putString("currentStatus", currentStatus);
        args.putString("currentStatusString", currentStatusString);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must be a PurchasesTabFragment, or this cast fails; loadData later reads its
        // current status to choose the request priority.
        mParentFragment = (PurchasesTabFragment) getParentFragment();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setLocalCountersReceiver() {
        mLocalCountersReceiver = LocalBroadcastService.registerCountersChanged(getActivity(),
                new LocalBroadcastService.OnCountersChangedFinishListener() {
                    @Override
                    public void onFinish(ArrayList<String> changedCounters) {
                        // Only purchase counter changes matter here; other counters are ignored.
                        if (changedCounters.contains("purchases")) {
                            setRefreshing(true);
                            refreshData();
                        }
                    }
                });
    }

    @Override
    public void loadData() {
        // The guard stops overlapping requests and requests past the last page. isLoading is reset
        // in every callback so a later call can proceed.
        if (!isLoading && !noPageLeft) {
            addMarker();
            isLoading = true;
            OrderService.getOrders(currentPage, "purchases", currentStatus, new DAOCallback<Orders>() {
                @Override
                public Fragment getSourceFragment() {
                    return PurchasesOrdersFragment.this;
                }

                @Override
                public Request.Priority getRequestPriority() {
                    //If this fragment already loaded data and its status is the parent's current one, this request is set with a high priority
                    return hasLoadedOnce && mParentFragment.getCurrentStatus().equals(currentStatusString) ? Request.Priority.IMMEDIATE : super.getRequestPriority();
                }

                @Override
                public void onResponse(Orders response) {
                    // While refreshing, the old items are cleared only when the new page arrives,
                    // so the list is not left empty while waiting.
                    if (isRefreshing()) {
                        emptyItems();
                    }

                    if (response.getOrders() != null) {
                        if (response.getOrders().isEmpty()) {
                            noPageLeft = true; // no more page, we won't try next pages
                        } else {
                            // The page size is passed along with the items.
                            addItems(response.getOrders(), OrderService.getOrdersHitsPerPage());
                        }
                    } else {
                        noPageLeft = true; // no more page, we won't try next pages
                    }

                    removeMarker();

                    handlePlaceholder();

                    // The page number advances only on success; after an error it stays the same,
                    // so a retry asks for the same page again.
                    currentPage++;
                    isLoading = false;
                }

                @Override
                public void onAPIError(ApiException<Orders> error) {
                    isLoading = false;
                    removeMarker();
                    addError(error.getStatusCode());
                }

                @Override
                public void onRequestError(VolleyError error) {
                    isLoading = false;
                    removeMarker();
                    addError(error);
                }
            });
        }
    }

    @Override
    protected void fillPage() {
        // Supplies the purchases icon and the two title strings for the empty-state placeholder;
        // the base class chooses between the connected and not-connected titles.
        fillPage(R.drawable.ic_purchases, R.string.purchases_placeholder_connected_title,
                R.string.purchases_placeholder_not_connected_title);
    }
}
