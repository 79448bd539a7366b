/*
 * Lists a product's shipping fees in a vertical RecyclerView. The data comes straight from the
 * hosting ProductInfoActivity, with no request. The loading marker is added and then removed at
 * once, because loadData completes synchronously.
 */
package com.etsy.alittle.android.fragment.product;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.activity.ProductInfoActivity;
import com.etsy.alittle.android.adapter.RecyclerFeesAdapter;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class ProductInfoFragment extends AbstractLoadingFragment {

    private static final String TAG = ProductInfoFragment.class.getSimpleName();

    @InjectView(R.id.fees_recycler_view)
    private RecyclerView mRecyclerView;

    private ProductInfoActivity mActivity;

    private RecyclerFeesAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_product_info;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewToHide = mRecyclerView;

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new RecyclerFeesAdapter();

        mRecyclerView.setAdapter(mAdapter);

        // The cast requires the host to be a ProductInfoActivity. loadData reads from it, so it
        // must be assigned before the call below.
        mActivity = (ProductInfoActivity) getActivity();

        addMarker();
        loadData();
    }

    @Override
    public void loadData() {
        // Both the fees wrapper and its inner list are checked. When either is null the list stays
        // empty, but the marker is still removed.
        if (mActivity.getShippingFees().getFees() != null && mActivity.getShippingFees().getFees().getFees() != null) {
            mAdapter.addAll(mActivity.getShippingFees().getFees().getFees());
        }
        removeMarker();
    }
}
