/*
 * Horizontal product strip for one shop, filled from fragment arguments rather than a request. A
 * JSON "user_products" string is parsed with the shared Jackson mapper, "user_url" is handed to
 * addGoShop, and "userId" goes to the adapter in initAdapter. A favourite-product broadcast makes
 * the adapter redraw with valuesFromLocalBroadcast raised.
 */
package com.etsy.alittle.android.fragment.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerShopProductsAdapter;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.io.IOException;

public class HorizontalShopFragment extends AbstractHorizontalFragment {
    private static final String TAG = HorizontalShopFragment.class.getSimpleName();
    private Products mProducts;
    private String mUserUrl;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty or missing "user_products" string skips parsing. A parse failure is only logged
        // and leaves mProducts as it was, so loadData is not reached when it is still null.
        if (getArguments() != null && !getArguments().getString("user_products", "").isEmpty()) {
            try {
                mProducts = JacksonRequest.getObjectMapper().readValue(getArguments().getString("user_products"), Products.class);
            } catch (IOException e) {
                Logger.e(TAG, "Error on JacksonRequest read value.");
            }
        }

        if (getArguments() != null) {
            mUserUrl = getArguments().getString("user_url", "");
        }

        if (mProducts != null) {
            loadData();
        }
    }

    /**
     * Expects mProducts to be non-null, which onViewCreated checks before calling. Products are
     * added first, then the addGoShop entry built from mUserUrl, then removeMarker is called.
     */
    public void loadData() {
        if (mProducts.getProducts() != null) {
            ((RecyclerShopProductsAdapter) mAdapter).addAll(mProducts.getProducts());
        }
        ((RecyclerShopProductsAdapter) mAdapter).addGoShop(mUserUrl);
        mAdapter.removeMarker();
    }

    @Override
    public void initAdapter() {
        // getArguments() must be non-null here; a missing "userId" is passed to the adapter as 0.
        mAdapter = new RecyclerShopProductsAdapter(this, getArguments().getInt("userId", 0));
        mRecyclerView.setAdapter(mAdapter);
        // Start padding uses the normal spacing and end padding the small one, with none at top or
        // bottom.
        mRecyclerView.setPadding(getResources().getDimensionPixelSize(R.dimen.space_normal), 0, getResources().getDimensionPixelSize(R.dimen.space_small), 0);
    }

    @Override
    protected void setLocalBroadcastReceivers() {
        // The returned receiver is kept in mLocalProductReceiver, a field of the parent class.
        mLocalProductReceiver = LocalBroadcastService.registerFavoriteProduct(getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mAdapter != null) {
                    // The flag is set before the redraw and cleared after the posted layout pass, so
                    // only bindings triggered by the broadcast see it as true.
                    valuesFromLocalBroadcast = true;
                    mAdapter.notifyDataSetChanged();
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
