/*
 * Shows the catalog search filters: status, sort and category spinners filled from a catalog
 * response's metadata, plus a search button that hands off to the host SearchCatalogActivity.
 * onViewCreated checks the host, wires the button and calls loadData. A successful response stores
 * the metadata, and fillData builds the spinners from it. Each spinner writes its choice back into
 * the shared Catalog.Meta by clearing every selected flag in its list and setting the one at the
 * chosen position, so the activity sees the selection when submit runs.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.SearchCatalogActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.seller.Catalog;
import com.etsy.alittle.android.entity.seller.Category;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractRefreshLoadingFragment;
import com.etsy.alittle.android.fragment.search.CategoriesFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.CatalogService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class CatalogFiltersFragment extends AbstractRefreshLoadingFragment {

    private static final String TAG = CategoriesFragment.class.getSimpleName();
    @InjectView(R.id.catalog_categories_spinner)
    private Spinner spCategories;
    @InjectView(R.id.catalog_sort_spinner)
    private Spinner spSort;
    @InjectView(R.id.catalog_status_spinner)
    private Spinner spStatus;
    @InjectView(R.id.catalog_search_button)
    private TextView btnSearch;

    /**
     * Metadata from the last successful load, and the object the spinner listeners mutate; it is
     * null until then, which keeps the search button inert.
     */
    private Catalog.Meta catalogMeta;
    private SearchCatalogActivity mSearchCatalogActivity;

    public Catalog.Meta getCatalogMeta() {
        return catalogMeta;
    }

    public void setCatalogMeta(Catalog.Meta catalogMeta) {
        this.catalogMeta = catalogMeta;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_catalog_filters;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get activity
        if (getActivity() instanceof SearchCatalogActivity) {
            mSearchCatalogActivity = (SearchCatalogActivity) getActivity();
        } else {
            Logger.e(TAG, "Activity must be a SearchCatalogActivity instance.");
            getActivity().finish();
        }
        mViewToHide = refreshLayout;


        CompatUtil.setOnClickListener(btnSearch, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Submitting waits until metadata has arrived, since the spinners only get content
                // in fillData.
                if (catalogMeta != null) {
                    mSearchCatalogActivity.submit();
                }
            }
        });

        loadData();
    }

    @Override
    public void refreshData() {
        // A refresh just reloads the metadata; there is no list of items to reset.
        loadData();
    }

    @Override
    public void loadData() {
        // isLoading drops repeat calls while a request is pending; the success path and both error
        // paths clear it.
        if (!isLoading) {
            addMarker();
            isLoading = true;
            // Page 0 is requested with no state filter, since only the response's metadata is used
            // here.
            CatalogService.getCatalog(0, null, new DAOCallback<Catalog>() {
                @Override
                public Fragment getSourceFragment() {
                    return CatalogFiltersFragment.this;
                }

                @Override
                public void onResponse(Catalog response) {
                    // A response without metadata leaves the previous metadata and spinners as
                    // they were.
                    if (response.getMeta() != null) {
                        catalogMeta = response.getMeta();
                        fillData();
                    }
                    removeMarker();
                    isLoading = false;
                }

                @Override
                public void onAPIError(ApiException<Catalog> error) {
                    isLoading = false;
                    removeMarker();
                    // API errors report only their status code, while request errors pass the
                    // VolleyError itself.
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

    /**
     * Each spinner's labels must line up index for index with the list its listener updates,
     * because the selected position indexes that list directly. A label list longer than its
     * backing list would make get(i) throw IndexOutOfBoundsException.
     */
    private void fillData() {
        // Status
        spStatus.setAdapter(new ArrayAdapter<>(
                getContext(),
                R.layout.spinner_item_primary,
                catalogMeta.getLabelState()
        ));
        spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Example: choosing position 2 clears every state's flag and then marks state 2,
                // so exactly one state is selected.
                for (Catalog.Meta.State state : catalogMeta.getStates()) {
                    state.setSelected(false);
                }

                catalogMeta.getStates().get(i).setSelected(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Sort
        spSort.setAdapter(new ArrayAdapter<>(
                getContext(),
                R.layout.spinner_item_primary,
                catalogMeta.getLabelSortSettings()
        ));
        spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same pattern as the status spinner: the sort setting at the chosen position
                // becomes the only selected one.
                for (Catalog.SortSetting sortSetting : catalogMeta.getSortSettings()) {
                    sortSetting.setSelected(false);
                }

                catalogMeta.getSortSettings().get(i).setSelected(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Categories
        spCategories.setAdapter(new ArrayAdapter<>(
                getContext(),
                R.layout.spinner_item_primary,
                catalogMeta.getLabelCategories()
        ));
        spCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The category labels index into getAllCategories, so both must list categories in
                // the same order.
                for (Category category : catalogMeta.getAllCategories()) {
                    category.setSelected(false);
                }

                catalogMeta.getAllCategories().get(i).setSelected(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
}
