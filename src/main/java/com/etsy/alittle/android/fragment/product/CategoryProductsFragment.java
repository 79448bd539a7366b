/*
 * Grid of products drawn from a list of category ids passed in the arguments. The ids are read
 * once the view exists, with an empty list as the default, and the first load starts immediately.
 * Each HomeService response is appended to the grid. The inherited isLoading and noPageLeft flags
 * keep requests from overlapping, and every callback clears isLoading.
 */
package com.etsy.alittle.android.fragment.product;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.service.HomeService;

import java.util.ArrayList;

public class CategoryProductsFragment extends AbstractProductsFragment {

    private static final String TAG = CategoryProductsFragment.class.getSimpleName();

    private ArrayList<Integer> mCategoryIds;

    public static CategoryProductsFragment newInstance(ArrayList<Integer> categoryIds) {
        CategoryProductsFragment f = new CategoryProductsFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("categoryIds", categoryIds);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing arguments and a missing list both end with an empty id list, so the request is
        // never given null ids.
        if(getArguments() != null) {
            mCategoryIds = getArguments().getIntegerArrayList("categoryIds");
        }

        if(mCategoryIds == null) {
            mCategoryIds = new ArrayList<>();
        }

        loadData();
    }

    @Override
    public void loadData() {
        // Returns early while a request is pending or once the list has been marked complete.
        if (isLoading || noPageLeft) {
            return;
        }

        isLoading = true;

        addMarker();

        // Require data from DAO
        HomeService.getCategoryProducts(
                mCategoryIds,
                new DAOCallback<Products>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return CategoryProductsFragment.this;
                    }

                    @Override
                    public void onResponse(final Products response) {
                        // A refresh empties the grid before appending, so refreshed results
                        // replace the old items instead of duplicating them.
                        if (isRefreshing()) {
                            emptyItems();
                        }

                        // Unlike the orders list, the items are added without a page-size value.
                        addItems(response.getResults());

                        removeMarker();

                        handlePlaceholder();

                        currentPage++;
                        isLoading = false;
                    }

                    @Override
                    public void onAPIError(final ApiException<Products> error) {
                        // Clearing the flag lets a later loadData retry. The marker is replaced by
                        // an error built from the HTTP status code here, or from the Volley error
                        // below.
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
}
