/*
 * Shows the user's categories in a grid, loaded from HomeService with the grid base class's
 * refreshActivated flag cleared. Before the items reach the adapter, each item's selected flag is
 * copied onto its category, and a refresh replaces the shown items rather than appending.
 */
package com.etsy.alittle.android.fragment.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerGridCategoriesAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.profile.GridFragment;
import com.etsy.alittle.android.service.HomeService;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends GridFragment<Widget.Template.AdditionalContent.Item> {

    private static final String TAG = CategoriesFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshActivated = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(new RecyclerGridCategoriesAdapter(this));
        loadData();
    }

    @Override
    public void loadData() {
        // The marker is added only for a load that is not a refresh; the request below is sent
        // even when a load is already running.
        if(!isLoading) {
            isLoading = true;
            if (!isRefreshing()) {
                addMarker();
            }
        }
        HomeService.getCategories(new DAOCallback<Widget.Template.AdditionalContent.CategoryItems>() {
            @Override
            public Fragment getSourceFragment() {
                return CategoriesFragment.this;
            }
            @Override
            public void onResponse(Widget.Template.AdditionalContent.CategoryItems categoryItems) {
                // A refresh empties the grid first, so the response replaces the old items instead
                // of appending to them.
                if (isRefreshing()) {
                    emptyItems();
                }
                List<Widget.Template.AdditionalContent.Item> items = new ArrayList<>();
                // A response with no item list still reaches the adapter as an empty list and
                // clears the loading state.
                if(categoryItems.getItems() != null) {
                    for (Widget.Template.AdditionalContent.CategoryItem catItem : categoryItems.getItems()) {
                        // Copies each item's selection onto its category, where the adapter can
                        // read it.
                        catItem.getCategory().setSelected(catItem.isSelected());
                    }
                    items.addAll(categoryItems.getItems());
                }
                ((RecyclerGridCategoriesAdapter) adapter).addCategories(items);
                removeMarker();
                isLoading = false;
            }
            @Override
            public void onAPIError(ApiException<Widget.Template.AdditionalContent.CategoryItems> apiException) {
                // Both failure paths clear the loading state and marker before showing the error,
                // so a later loadData can add the marker again.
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
        });
    }
}
