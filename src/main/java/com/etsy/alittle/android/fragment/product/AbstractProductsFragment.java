/*
 * Base grid of products. Once the view exists it installs the adapter from getInitAdapter, a
 * product adapter unless a subclass overrides it. A refresh clears the loaded data before calling
 * the subclass's loadData. It also listens for favorite-product broadcasts and redraws every bound
 * item when one arrives.
 */
package com.etsy.alittle.android.fragment.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.adapter.RecyclerProductAdapter;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.fragment.profile.GridFragment;
import com.etsy.alittle.android.service.LocalBroadcastService;

public abstract class AbstractProductsFragment extends GridFragment<Product> {
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set adapter
        init(getInitAdapter());
    }

    @Override
    public void refreshData() {
        // Order matters: the data is reset before the subclass load starts, so the load runs
        // against the reset state rather than the old list.
        resetData();
        loadData();
    }

    protected RecyclerEntityAdapter<Product> getInitAdapter() {
        return new RecyclerProductAdapter(this);
    }

    @Override
    protected void setLocalBroadcastReceivers() {
        mLocalProductReceiver = LocalBroadcastService.registerFavoriteProduct(getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no adapter the grid has not been initialised yet, so there is nothing to
                // redraw and the broadcast is ignored.
                if (adapter != null) {
                    // Set before the redraw so the rebinds triggered by notifyDataSetChanged can
                    // tell the change came from a broadcast; it is cleared after the next layout
                    // pass.
                    valuesFromLocalBroadcast = true;
                    adapter.notifyDataSetChanged();
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            valuesFromLocalBroadcast = false;
                        }
                    });

                }
            }
        });
    }
}
