/*
 * Base for the order list fragments, which load orders page by page into a RecyclerOrderAdapter.
 * onCreateView reads the status from the arguments, lets the superclass build the view and has the
 * subclass register its counters receiver. onViewCreated attaches the adapter and calls the
 * subclass's fillPage. That fillPage is expected to call the three-argument helper with its own
 * placeholder resources. The helper loads data when logged in, or empties the list and shows a
 * login prompt otherwise. onDestroy unregisters the receiver.
 */
package com.etsy.alittle.android.fragment.order;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittle.android.adapter.RecyclerOrderAdapter;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittlemarket.android.R;

public abstract class AbstractOrdersFragment extends AbstractInfiniteLoadingVerticalFragment<Order> {
    /**
     * Assigned by the subclass in setLocalCountersReceiver and released in onDestroy.
     */
    protected BroadcastReceiver mLocalCountersReceiver;

    /**
     * Read from the "currentStatus" argument; null when there are no arguments or the key is
     * absent.
     */
    protected String currentStatus;
    protected String currentStatusString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pages are numbered from 1, set before the superclass builds the view.
        mFirstPage = 1;

        if (getArguments() != null) {
            currentStatus = getArguments().getString("currentStatus", null);
            currentStatusString = getArguments().getString("currentStatusString", null);
        }

        // Uses the activity's inflater rather than the one passed in. The return below sends back
        // the inherited mRootView, not the superclass's return value.
        super.onCreateView(getActivity().getLayoutInflater(), container, savedInstanceState);

        // Called once per view creation, after the superclass has set up the view.
        setLocalCountersReceiver();

        return mRootView;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastService.unregisterReceiver(getContext(), mLocalCountersReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(new RecyclerOrderAdapter(this));
        fillPage();
    }

    protected void fillPage(final int placeholderId, final int placeholderTitleId, final int notConnectedTitleId) {
        // getString needs an attached fragment, so nothing happens once the fragment has been
        // detached.
        if (isAdded()) {
            if (AccountService.userIsLogged()) {
                setPlaceholder(placeholderId, getString(placeholderTitleId), null);
                loadData();
            } else {
                setPlaceholder(R.drawable.ic_purchases, getString(notConnectedTitleId), null,
                        getString(R.string.connection_connect),
                        new TrackingOnClickListener() {
                            @Override
                            public void onViewClick(View v) {
                                getBaseActivity().checkAskLoginDialog(null);
                            }
                        });
                // Clears any orders already listed so that a logged-out user sees only the login
                // placeholder.
                adapter.removeAll(true);
                handlePlaceholder();
                setRefreshing(false);
            }
        }
    }

    @Override
    public void refreshData() {
        resetData();
        fillPage();
    }

    /**
     * Subclasses register their receiver here and store it in mLocalCountersReceiver.
     */
    protected abstract void setLocalCountersReceiver();

    /**
     * Subclasses call fillPage(int, int, int) with their own placeholder and title resources.
     */
    protected abstract void fillPage();
}
