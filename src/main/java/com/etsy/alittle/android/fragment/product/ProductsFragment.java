/*
 * Loads pages of products from the link in the host activity's UrlData and adds them to the
 * inherited list, one page per call. The "isTypedItem" argument chooses between a plain product
 * endpoint and a typed-items endpoint whose results are filtered down to products. The isLoading
 * and noPageLeft flags stop overlapping or pointless requests. currentPage moves forward only on a
 * successful response, so after a failure the next call asks for the same page again.
 * onViewCreated must run before loadData, because loadData reads mUrlData, which is set there.
 */
package com.etsy.alittle.android.fragment.product;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.ApiActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.entity.home.Widget.Template.AdditionalContent.ProductItem;
import com.etsy.alittle.android.entity.home.Widget.Template.AdditionalContent.TypedItem;
import com.etsy.alittle.android.entity.home.Widget.Template.AdditionalContent.TypedItems;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.product.Products;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.service.HomeApiService;

import java.util.ArrayList;

/**
 * A simple {@link AbstractProductsFragment} subclass that gets the list of
 * products it has to display.
 */
public class ProductsFragment extends AbstractProductsFragment {
    private static final String TAG = ProductsFragment.class.getSimpleName();

    /**
     * Set in onViewCreated and read on every load, so a call to loadData before the view exists
     * fails on a null reference.
     */
    private UrlData mUrlData;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProductsFragment.
     */
    public static ProductsFragment newInstance(boolean isTypedItem) {
        final ProductsFragment f = new ProductsFragment();
        final Bundle bundle = new Bundle();
        // Stored under the key that loadData reads; when the key is absent from the bundle,
        // loadData falls back to true and takes the typed-items branch.
        bundle.putBoolean("isTypedItem", isTypedItem);
        f.setArguments(bundle);
        return f;
    }

    public ProductsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an ApiActivity, or this cast throws.
        final ApiActivity activity = (ApiActivity) getActivity();
        mUrlData = activity.getUrlData();
        // The first page loads as soon as the view exists; later pages come from further calls to
        // loadData.
        loadData();
    }

    @Override
    public void loadData() {
        // Only load if we are not already loading and there are pages left
        if (!isLoading && !noPageLeft) {
            // Set before the request goes out, so calls made while it is in flight are ignored
            // until one of the callbacks clears the flag.
            isLoading = true;
            // Every callback path below calls removeMarker, which pairs with this call.
            addMarker();
            // Only an explicit false selects the plain product endpoint.
            if (!getArguments().getBoolean("isTypedItem", true)) {
                HomeApiService.getProducts(mUrlData.getMethod(),
                        mUrlData.getLink(), mUrlData.getAdditionalHeaders(),
                        currentPage, new DAOCallback<Products>() {
                            @Override
                            public Fragment getSourceFragment() {
                                return ProductsFragment.this;
                            }

                            @Override
                            public void onResponse(Products response) {
                                // On a refresh, the old items are cleared first, so this page
                                // replaces the list instead of being added to its end.
                                if (isRefreshing()) emptyItems();
                                addItems(response.getResults());
                                removeMarker();
                                handlePlaceholder();
                                // Advanced only here, after a successful response, so the next
                                // call asks for the following page.
                                currentPage++;
                                isLoading = false;
                            }

                            @Override
                            public void onAPIError(ApiException<Products> apiException) {
                                // currentPage is left as it is, so the next call to loadData
                                // requests the same page again.
                                isLoading = false;
                                removeMarker();
                                addError(apiException.getStatusCode());
                            }

                            @Override
                            public void onRequestError(VolleyError volleyError) {
                                isLoading = false;
                                removeMarker();
                                addError(volleyError);
                            }
                        }
                );
            } else {
                HomeApiService.getTypedItems(mUrlData.getMethod(),
                        mUrlData.getLink(), mUrlData.getAdditionalHeaders(),
                        currentPage, new DAOCallback<TypedItems>() {
                            @Override
                            public Fragment getSourceFragment() {
                                return ProductsFragment.this;
                            }

                            @Override
                            public void onResponse(TypedItems typedItemsData) {
                                if (isRefreshing())
                                    emptyItems();

                                // Runs after the refresh clear above, so a refresh that gets a
                                // null body ends with an empty list and an error with code 0.
                                if (typedItemsData == null) {
                                    isLoading = false;
                                    removeMarker();
                                    addError(0);
                                    return;
                                }

                                // When results are null, nothing is added, but the page still
                                // counts as loaded and currentPage still advances.
                                if (typedItemsData.getResults() != null) {
                                    ArrayList<Product> products = new ArrayList<>();
                                    for (TypedItem ti : typedItemsData.getResults()) {
                                        // Only ProductItem entries are kept. For example, 10
                                        // results with 3 products add just 3 items, and a page
                                        // with no products adds none while still advancing the
                                        // page.
                                        if (ti instanceof ProductItem) {
                                            products.add(((ProductItem) ti).getItem());
                                        }
                                    }
                                    addItems(products);
                                }
                                removeMarker();
                                handlePlaceholder();
                                currentPage++;
                                isLoading = false;
                            }

                            @Override
                            public void onAPIError(ApiException<TypedItems> apiException) {
                                // As in the product branch, an error keeps currentPage where it
                                // is, so the same page is fetched again next time.
                                isLoading = false;
                                removeMarker();
                                addError(apiException.getStatusCode());
                            }

                            @Override
                            public void onRequestError(VolleyError volleyError) {
                                isLoading = false;
                                removeMarker();
                                addError(volleyError);
                            }
                        }
                );
            }
        }
    }
}
