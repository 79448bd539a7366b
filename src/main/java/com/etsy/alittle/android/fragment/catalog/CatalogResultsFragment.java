/*
 * Shows a paged list of catalog results for the current filters and query, along with an HTML
 * summary line that describes those filters. Callers supply catalogMeta and the query through the
 * setters. loadData does nothing until catalogMeta is set. Each load writes the summary, adds a
 * loading marker, sets isLoading and requests currentPage from CatalogService. The callback then
 * appends results or sets noPageLeft, and advances the page. refreshData and resetAndRefreshData
 * both reset through the base class before reloading; the second also empties the list at once and
 * clears hasLoadedOnce.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.SearchCatalogActivity;
import com.etsy.alittle.android.adapter.RecyclerCatalogAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.seller.Catalog;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.CatalogService;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

/**
 * Fragment that renders a list of catalog products coming {@link Catalog#getResults()} based on the query provided
 *
 */
public class CatalogResultsFragment extends AbstractCatalogFragment {

    private static final String TAG = CatalogResultsFragment.class.getSimpleName();

    private SearchCatalogActivity mSearchCatalogActivity;

    @InjectView(R.id.catalog_search_summary)
    private TextView tvSearchSummary;

    /**
     * Free-text search term passed unchanged to CatalogService on every page request.
     */
    private String query;

    /**
     * Holds the selected state, sort setting and category; loadData returns early while this is
     * null, so nothing loads before setCatalogMeta is called.
     */
    private Catalog.Meta catalogMeta;

    /**
     * Set search meta
     *
     * @param catalogMeta
     */
    public void setCatalogMeta(Catalog.Meta catalogMeta) {
        this.catalogMeta = catalogMeta;
    }

    /**
     * Set query
     *
     * @param query
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_catalog_result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast needs the hosting activity to be a SearchCatalogActivity, otherwise it throws
        // ClassCastException; the placeholder action below relies on it.
        mSearchCatalogActivity = (SearchCatalogActivity) getActivity();

        // The placeholder's action button calls backToFilters on the host activity, so an empty
        // result leads the user back to changing filters.
        setPlaceholder(R.drawable.ic_products,
                getString(R.string.catalog_search_placeholder_title),
                getString(R.string.catalog_search_placeholder_subtitle),
                getString(R.string.catalog_search_placeholder_action),
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        mSearchCatalogActivity.backToFilters();
                    }
                });

        init(new RecyclerCatalogAdapter(this));
    }

    @Override
    public void refreshData() {
        // Keeps the current items and hasLoadedOnce, so when isRefreshing is set the old list
        // stays visible until onResponse empties it.
        resetData();
        loadData();
    }

    /**
     * Reset data and refresh it
     */
    public void resetAndRefreshData() {
        // Unlike refreshData, this clears the list immediately and marks the fragment as never
        // loaded before fetching again.
        resetData();

        hasLoadedOnce = false;
        emptyItems();

        loadData();
    }

    /**
     * Edit catalog item quantity
     */
    @Override
    public void onEditQuantity() {
        // reload from beginning
        resetAndRefreshData();
    }

    @Override
    public void loadData() {
        // Lets only one request run at a time, stops paging once a page came back empty or null,
        // and waits for catalogMeta.
        if (isLoading || noPageLeft || catalogMeta == null) return;

        // Output search summary
        String summaryString;
        // Four summary formats, chosen by two tests: whether the state name is "_all" and whether
        // the category title equals the localized all-categories string. For example, state "_all"
        // with a specific category uses the status_all_with_category format with the capitalized
        // "all" status, the lower-cased sort label and the lower-cased category title. Each
        // inserted value is preceded by the colorMain colour int.
        if (catalogMeta.getSelectedState().getName().equals("_all")) {
            if (catalogMeta.getSelectedCategory().getTitle().equals(getString(R.string.catalog_category_all))) {
                summaryString = StringUtil.format(getString(R.string.catalog_search_summary_status_all),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        StringUtil.capitalize(getString(R.string.catalog_status_all)),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedSortSetting().getLabel().toLowerCase());
            } else {
                summaryString = StringUtil.format(getString(R.string.catalog_search_summary_status_all_with_category),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        StringUtil.capitalize(getString(R.string.catalog_status_all)),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedSortSetting().getLabel().toLowerCase(),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedCategory().getTitle().toLowerCase());
            }
        } else {
            if (catalogMeta.getSelectedCategory().getTitle().equals(getString(R.string.catalog_category_all))) {
                summaryString = StringUtil.format(getString(R.string.catalog_search_summary),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedState().getLabel().toLowerCase(),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedSortSetting().getLabel().toLowerCase());
            } else {
                summaryString = StringUtil.format(getString(R.string.catalog_search_summary_with_category),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedState().getLabel().toLowerCase(),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedSortSetting().getLabel().toLowerCase(),
                        ContextCompat.getColor(getContext(), R.color.colorMain),
                        catalogMeta.getSelectedCategory().getTitle().toLowerCase());
            }
        }
        // Html.fromHtml renders the formatted string, so the markup built into the summary formats
        // is applied to the TextView.
        tvSearchSummary.setText(Html.fromHtml(summaryString));

        // Add temporary loading marker in list
        addMarker();

        // Flag loading
        isLoading = true;

        // Load catalog items
        CatalogService.getCatalog(currentPage,
                catalogMeta.getSelectedState().getResultState(),
                catalogMeta.getSelectedSortSetting(),
                catalogMeta.getSelectedCategory(),
                query,
                new DAOCallback<Catalog>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return CatalogResultsFragment.this;
                    }

                    @Override
                    public void onResponse(Catalog data) {
                        // On a refresh, the previous items are dropped only when the new page
                        // arrives, so a slow response never leaves a blank list.
                        if (isRefreshing()) {
                            emptyItems();
                        }

                        // Response validation
                        // Is empty?
                        if (data.getResults() != null) {
                            // A null or empty result list ends paging through noPageLeft;
                            // currentPage is still incremented below either way.
                            if (data.getResults().isEmpty()) {
                                // Flag no more page to load
                                noPageLeft = true;
                            } else {
                                // Add results
                                addItems(data.getResults());
                            }
                        } else {
                            // Flag no more page to load
                            noPageLeft = true;
                        }

                        // Remove loading marker
                        removeMarker();

                        // Refresh
                        handlePlaceholder();

                        // Update page
                        currentPage++;

                        // Flag no loading
                        isLoading = false;
                    }

                    // Errors leave currentPage and noPageLeft unchanged, so a later loadData
                    // retries the same page.
                    @Override
                    public void onAPIError(ApiException<Catalog> e) {
                        // Flag no loading
                        isLoading = false;

                        // Remove loading marker
                        removeMarker();

                        // Add error marker
                        addError(e.getStatusCode());
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        // Flag no loading
                        isLoading = false;

                        // Remove loading marker
                        removeMarker();

                        // Add error marker
                        addError(error);
                    }
                }
        );
    }


}
