/*
 * Shows paged product search results as a grid or a single-column list, and supplies the filter
 * dialog with facets. onCreate reads the feature flags, where a config value is replaced by an
 * experiment variable whenever that variable is non-null, and creates the filter dialog.
 * onViewCreated then builds the optional context header, the placeholder and the filter button.
 * loadData copies the sort, query and numeric filters into the search manager's DTO and requests
 * the current page. On success it appends items, rebuilds the facets for the dialog and sends
 * analytics, while the isLoading and noPageLeft flags keep page requests one at a time.
 */
package com.etsy.alittle.android.fragment.search;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.apptimize.ApptimizeVar;
import com.etsy.alittle.android.activity.SearchActivity;
import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.adapter.RecyclerSearchProductAdapter;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.algolia.AnalyticsProduct;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.entity.algolia.Products;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;
import com.etsy.alittle.android.lib.logger.AnalyticsLogAttribute;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.lib.util.AdHocEventBuilder;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.AnalyticsUtil;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.EntityConvert;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import roboguice.inject.InjectView;

/**
 * SearchProductsFragment is a filterable products fragment used to show search result products
 */
public class SearchProductsFragment extends AbstractFilterableProductsFragment {

    private static final String TAG = SearchProductsFragment.class.getSimpleName();

    /**
     * Created in onCreate and registered in mFilterDialogs. loadData and setNumericFilters read it
     * without a null check, so they depend on onCreate having run first.
     */
    private SearchFiltersDialogFragment searchFilterDialog;
    /**
     * Current display mode. It starts from mStartSingleColumnEnabled, is flipped by
     * toggleDisplayMode and decides getColumnNumber.
     */
    private boolean mIsSingleColumn;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the update methods check it before
     * use.
     */
    private MenuItem mDisplayModeMenuItem;
    private MenuItem mFilterMenuItem;
    private boolean mStartSingleColumnEnabled;
    private boolean mShowDisplayModeEnabled;
    private boolean mShowFilterMenuItemEnabled;
    /**
     * Created with a null default, so a null value() means there is no override and the config
     * flag stands.
     */
    private static ApptimizeVar<Boolean> mApptimizeStartSingleColumnEnabled = ApptimizeVar.createBoolean("apptimizeStartSingleColumnEnabled", null);
    private static ApptimizeVar<Boolean> mApptimizeShowDisplayModeEnabled = ApptimizeVar.createBoolean("apptimizeShowDisplayModeEnabled", null);
    private static ApptimizeVar<Boolean> mApptimizeShowFilterMenuItemEnabled = ApptimizeVar.createBoolean("apptimizeShowFilterMenuItemEnabled", null);
    private String contextTitle;
    private String contextSubtitle;

    @InjectView(R.id.filter_button)
    private FloatingActionButton mFilterButton;

    /**
     * Must be called before onViewCreated, because addContextHeader reads the title only there.
     */
    public void setContextTitle(String contextTitle) {
        this.contextTitle = contextTitle;
    }

    public void setContextSubtitle(String contextSubtitle) {
        this.contextSubtitle = contextSubtitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getFeatureFlags();
        // Runs after getFeatureFlags, since the initial mode depends on the flag it has just
        // resolved.
        mIsSingleColumn = mStartSingleColumnEnabled;
        searchFilterDialog = new SearchFiltersDialogFragment();
        mFilterDialogs.add(searchFilterDialog);
    }

    /**
     * Resolves each of the three flags the same way: read the config value, then replace it with
     * the experiment variable if that variable returns non-null. For example, config true with
     * variable false gives false, and config true with variable null stays true.
     */
    protected void getFeatureFlags() {
        mStartSingleColumnEnabled = ConfigService.isFeatureEnabled("SearchIterations", "startSingleColumn");
        Boolean isApptimizeStartSingleColumnEnabled = mApptimizeStartSingleColumnEnabled.value();
        if (isApptimizeStartSingleColumnEnabled != null) {
            mStartSingleColumnEnabled = isApptimizeStartSingleColumnEnabled;
        }
        mShowDisplayModeEnabled = ConfigService.isFeatureEnabled("SearchIterations", "showDisplayMode");
        Boolean isApptimizeShowDisplayModeEnabled = mApptimizeShowDisplayModeEnabled.value();
        if (isApptimizeShowDisplayModeEnabled != null) {
            mShowDisplayModeEnabled = isApptimizeShowDisplayModeEnabled;
        }
        mShowFilterMenuItemEnabled = ConfigService.isFeatureEnabled("SearchIterations", "showActionFilterMenuItem");
        Boolean isShowFilterMenuItemEnabled = mApptimizeShowFilterMenuItemEnabled.value();
        if (isShowFilterMenuItemEnabled != null) {
            mShowFilterMenuItemEnabled = isShowFilterMenuItemEnabled;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_products;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView.setItemAnimator(null);
        addContextHeader();
        updatePlaceholder();
        // This may do nothing if the menu does not exist yet; onCreateOptionsMenu applies the icon
        // again once it does.
        updateDisplayModeMenuItem();
        setFilterButton();
    }

    @Override
    protected void resetData() {
        super.resetData();
        // When the menu-item variant is on, a reset also hides the floating button.
        if (mShowFilterMenuItemEnabled && mFilterButton != null) {
            mFilterButton.hide();
        }
    }

    private void setFilterButton() {
        // Only one filter entry point is shown. When the menu item is enabled the button is GONE.
        // Otherwise it is VISIBLE but immediately hidden, and onResponse shows it once the first
        // results arrive.
        mFilterButton.setVisibility(mShowFilterMenuItemEnabled ? View.GONE : View.VISIBLE);
        if (!mShowFilterMenuItemEnabled) {
            mFilterButton.hide();
            CompatUtil.setTint(mFilterButton, R.color.alittle_white);
            mFilterButton.setOnClickListener(new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    showFilterDialog();
                }
            });
        }
    }

    private void showFilterDialog() {
        if (searchFilterDialog != null) {
            searchFilterDialog.show(getChildFragmentManager(), SearchFiltersDialogFragment.TAG);
            AnalyticsService.sendEvent(AnalyticsService.Category.APP, "action_filter", AnalyticsService.Gesture.TAP);
        }
    }

    /**
     * Single-column mode always gives 1. Grid mode takes the count from the column_number_products
     * integer resource, which can vary by configuration.
     */
    private int getColumnNumber() {
        return mIsSingleColumn ? 1 : getContext().getResources().getInteger(R.integer.column_number_products);
    }

    private void toggleDisplayMode() {
        // The icon and the layout are refreshed after the flip, so both reflect the new mode.
        mIsSingleColumn = !mIsSingleColumn;
        updateDisplayModeMenuItem();
        updateFilterMenuItem();
        updateLayout();
    }

    protected void updateLayout() {
        ((RecyclerSearchProductAdapter)adapter).setColumnNumber(getColumnNumber());
        setItemDecoration();
        adapter.notifyDataSetChanged();
    }

    private void updateDisplayModeMenuItem() {
        if (mDisplayModeMenuItem != null) {
            // The icon shows the mode a tap would switch to: a grid icon while in list mode, and a
            // list icon while in grid mode.
            mDisplayModeMenuItem.setIcon(mIsSingleColumn ? R.drawable.ic_action_display_grid : R.drawable.ic_action_display_list);
            ColorUtil.colorizeIconWithAttr(getContext(), mDisplayModeMenuItem, android.R.attr.textColorSecondary);
        }
    }

    private void updateFilterMenuItem() {
        if (mFilterMenuItem != null) {
            // The filter menu item visibility follows its feature flag, whatever the display mode.
            mFilterMenuItem.setVisible(mShowFilterMenuItemEnabled);
        }
    }

    private void addContextHeader() {
        // The header is added only when the marketing-context flag is on and at least one of title
        // or subtitle is non-blank. A missing one is still set, even if blank.
        if (ConfigService.isFeatureEnabled("SearchMarketingContext") && (!StringUtil.isNullOrBlank(contextTitle) || !StringUtil.isNullOrBlank(contextSubtitle))) {
            View contextHeader = getActivity().getLayoutInflater().inflate(R.layout.item_widget_header, mRecyclerView, false);
            int padding = getResources().getDimensionPixelSize(R.dimen.space_normal);
            // Padding is applied to the top and both sides but not the bottom, so the header sits
            // directly on the first row.
            contextHeader.findViewById(R.id.widget_header_layout).setPadding(padding, padding, padding, 0);
            ((HidableTextView)contextHeader.findViewById(R.id.widget_title)).setText(contextTitle);
            ((HidableTextView)contextHeader.findViewById(R.id.widget_subtitle)).setText(contextSubtitle);
            adapter.addHeaderView(contextHeader);
        }
    }

    private void updatePlaceholder() {
        // The placeholder offers a "browse categories" action only when the user actually
        // searched, through search URL data or a non-blank query. Otherwise it shows text only.
        // The action casts the host to SearchActivity.
        if ((searchManager.getUrlData() != null && searchManager.getUrlData().isSearch()) || !StringUtil.isNullOrBlank(searchManager.getQuery())) {
            setPlaceholder(R.drawable.ic_search, getString(R.string.all_placeholder_empty_title), getString(R.string.search_placeholder_subtitle), getString(R.string.search_placeholder_action), new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    ((SearchActivity) getActivity()).selectCategories();
                }
            });
        } else {
            setPlaceholder(R.drawable.ic_search, getString(R.string.all_placeholder_empty_title), getString(R.string.search_placeholder_subtitle));
        }
    }

    /**
     * Refresh page (clear list and rebuild)
     */
    @Override
    public void refreshData() {
        // The placeholder is removed and paging reset before reloading. reset(false) is expected
        // to clear the paging state that loadData's guard checks.
        LoaderUtil.removePlaceholder(mViewToHide);
        reset(false);
        loadData();
    }

    @Override
    protected RecyclerEntityAdapter<Product> getInitAdapter() {
        return new RecyclerSearchProductAdapter(SearchProductsFragment.this, getColumnNumber());
    }

    @Override
    public void loadData() {
        // Ignores calls while a request is in flight or after the last page. Each path through the
        // callbacks sets isLoading back to false.
        if (isLoading || noPageLeft) {
            return;
        }
        addMarker();
        isLoading = true;
        // The sort is read from the dialog on every load, so a sort changed in the dialog takes
        // effect on the next request.
        searchManager.getSearchDTO().setSortFilter(SearchDTO.Sort.Type.fromString(searchFilterDialog.getSort()));
        // A blank query leaves whatever query the DTO already holds.
        if (!StringUtil.isNullOrBlank(searchManager.getQuery())) {
            searchManager.getSearchDTO().setQuery(searchManager.getQuery());
        }

        setNumericFilters();

        // Keeps a reference to the DTO used for this request, for analytics in the callback.
        final SearchDTO currSearchDTO = searchManager.getSearchDTO();

        searchManager.search(currentPage, new DAOCallback<Products>() {

            @Override
            public Fragment getSourceFragment() {
                return SearchProductsFragment.this;
            }

            @Override
            public void onResponse(Products response) {
                // On a refresh the old items are cleared here, at response time, so the list is
                // not emptied while the request is pending.
                if (isRefreshing()) {
                    emptyItems();
                }
                com.etsy.alittle.android.entity.product.Products products = EntityConvert.algoliaToProducts(response);
                if (products.getProducts() != null) {
                    addItems(products.getProducts());
                    // In the floating-button variant, the button is revealed only after a page
                    // with products arrives.
                    if (!mShowFilterMenuItemEnabled && mFilterButton != null && !mFilterButton.isShown()) {
                        mFilterButton.show();
                    }
                }

                removeMarker();
                updatePlaceholder();
                handlePlaceholder();
                // The facets are stored before the dialog is notified, so the dialog reads the new
                // set.
                searchManager.setFacets(getFacets(products));
                searchFilterDialog.notifyFacetsChanged();

                // currentPage is still 0 here for the first page. The search summary is therefore
                // sent once per new search, with that page's product count.
                if (currentPage == 0 && products.getProducts() != null) {
                    AnalyticsUtil.sendSearch(currSearchDTO, products.getProducts().size());
                }
                SearchProductsFragment.this.trackSearchEvent(currSearchDTO, response);
                removeMarker();
                // The page advances only on success, so a failed request retries the same page
                // next time.
                currentPage++;
                isLoading = false;
            }

            @Override
            public void onAPIError(ApiException<Products> error) {
                removeMarker();
                isLoading = false;
                addError(error.getStatusCode());
            }

            @Override
            public void onRequestError(VolleyError error) {
                removeMarker();
                isLoading = false;
                addError(error);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_products, menu);
        mFilterMenuItem = menu.findItem(R.id.action_filter);
        // Both items' visibility follows their flags at creation time. Their icons are set after
        // the items are found.
        mFilterMenuItem.setVisible(mShowFilterMenuItemEnabled);
        mDisplayModeMenuItem = menu.findItem(R.id.action_display_mode);
        mDisplayModeMenuItem.setVisible(mShowDisplayModeEnabled);
        updateDisplayModeMenuItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned even when this method handled the item itself.
        boolean opOptionsItemSelected = super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_display_mode) {
            toggleDisplayMode();
            AnalyticsService.sendEvent(AnalyticsService.Category.APP, "action_display_mode", AnalyticsService.Gesture.TAP);
        } else if (item.getItemId() == R.id.action_filter) {
            showFilterDialog();
            AnalyticsService.sendEvent(AnalyticsService.Category.APP, "action_filter", AnalyticsService.Gesture.TAP);
        }
        return opOptionsItemSelected;
    }

    /**
     * Builds the "Searched for Listing" event from the raw hits. Shop ids and analytics products
     * are collected in hit order, so both lists line up index by index. Without the
     * gold-properties flag, the event is sent with no attributes.
     */
    private void trackSearchEvent(SearchDTO searchDTO, Products products) {
        ArrayList<AnalyticsProduct> productList = new ArrayList<>();
        ArrayList<Integer> shopIds = new ArrayList<>();
        if (products.getHits() != null) {
            for (com.etsy.alittle.android.entity.algolia.Product p : products.getHits()) {
                shopIds.add(p.getSellerId());
                productList.add(getAnalyticsProduct(p));
            }
        }
        SearchDTO.Sort sort = searchDTO.getSort();
        // A missing sort is logged as a default Sort object rather than null.
        if (sort == null) {
            sort = new SearchDTO.Sort();
        }

        AdHocEventBuilder searchForListingEvent = new AdHocEventBuilder("Searched for Listing");
        if (ConfigService.isFeatureEnabled("SearchListingGoldEventProperties")) {
            searchForListingEvent
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_QUERY, products.getQuery())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_QUERY_AFTER_REMOVAL, products.getQueryAfterRemoval())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_SORT, sort)
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_FACETS, searchDTO.getFormattedFacetNames())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_FACETS_FILTERS, searchDTO.getFormattedFacetFilters())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_PROCESSING_TIME, products.getProcessingTime())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_RESULTS_COUNT, products.getNbHits())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_PAGE, products.getPage())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_PAGES_COUNT, products.getNbPages())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_SHOPS, shopIds)
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_SHOPS_COUNT, products.getNbShops())
                .addAttribute(AnalyticsLogAttribute.PRODUCT_SEARCH_RESULTS, productList);
        }
        searchForListingEvent.send(true);
    }

    private AnalyticsProduct getAnalyticsProduct(com.etsy.alittle.android.entity.algolia.Product p) {
        AnalyticsProduct product = new AnalyticsProduct();
        product.setId(p.getObjectID());
        // Looks up the hit's position in the adapter. This works because onResponse adds the
        // page's items before calling trackSearchEvent.
        product.setPosition(adapter.getItemPositionById(p.getObjectID()));
        product.setShop(p.getSellerId());
        product.setPrice(p.getPrice());
        product.setPromotionalPrice(p.getPromotionalPrice());
        // createdAt is in seconds, so it is scaled to milliseconds and turned into whole days,
        // rounded down. For example, a gap of 172,800,000 ms gives 2, and 1.9 days gives 1.
        product.setAge(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - (p.getCreatedAt() * 1000L)));
        product.setCreatedAt(p.getCreatedAt());
        product.setNbFavorites(p.getNbFavorites());
        ArrayList<com.etsy.alittle.android.entity.algolia.Product.Scores.Score> scores = new ArrayList<>();
        // Collects at most two scores, first and second, and skips either one if it is null.
        if (p.getScores() != null) {
            if (p.getScores().getFirst() != null) {
                scores.add(p.getScores().getFirst());
            }
            if (p.getScores().getSecond() != null) {
                scores.add(p.getScores().getSecond());
            }
        }
        ArrayList<AnalyticsProduct.Score> analyticsProductScores = new ArrayList<>();
        for (com.etsy.alittle.android.entity.algolia.Product.Scores.Score score : scores) {
            AnalyticsProduct.Score analyticsProductScore = new AnalyticsProduct.Score();
            analyticsProductScore.setScorePopularity(score.getPopularity());
            // Each numeric score field is parsed only when its string is non-blank; otherwise that
            // field is left unset.
            if (!StringUtil.isNullOrBlank(score.getScoreTime())) {
                analyticsProductScore.setScoreTime(Long.parseLong(score.getScoreTime()));
            }
            com.etsy.alittle.android.entity.algolia.Product.Scores.Score.ScoreProduct scoreProduct = score.getScoreProduct();
            if (scoreProduct != null && !StringUtil.isNullOrBlank(scoreProduct.getScore())) {
                analyticsProductScore.setScoreProduct(Long.parseLong(scoreProduct.getScore()));
            }
            com.etsy.alittle.android.entity.algolia.Product.Scores.Score.ScoreShop scoreShop = score.getScoreShop();
            if (scoreShop != null && !StringUtil.isNullOrBlank(scoreShop.getScore())) {
                analyticsProductScore.setScoreShop(Long.parseLong(scoreShop.getScore()));
            }
            analyticsProductScores.add(analyticsProductScore);
        }
        product.setScores(analyticsProductScores);
        return product;
    }

    private void setNumericFilters() {
        // When the search came from an external URL, the DTO's filters are first copied into the
        // dialog and the flag is cleared. This way the values written back just below come from
        // the URL, and the copy happens only once.
        if (searchManager.isExternalUrlData()) {
            setNumericFiltersInDialog();
            searchManager.setExternalUrlData(false);
        }
        // Each call rebuilds the DTO's price, size and sales filters from the dialog's current
        // values, with the maximum price and size taken from integer resources.
        searchManager.getSearchDTO().addRangedPriceNumericFilter(searchFilterDialog.getMinPrice(), searchFilterDialog.getMaxPrice(), getResources().getInteger(R.integer.max_price));
        searchManager.getSearchDTO().addRangedSizeNumericFilter(searchFilterDialog.getMinSize(), searchFilterDialog.getMaxSize(), getResources().getInteger(R.integer.max_size));
        searchManager.getSearchDTO().addSalesNumericFilter("1", searchFilterDialog.isOnlySales());
    }

    private void setNumericFiltersInDialog() {
        Float salesNumericFilter = searchManager.getSearchDTO().getSalesNumericFilter();
        // Only-sales is on exactly when the DTO has a sales filter.
        searchFilterDialog.setOnlySales(salesNumericFilter != null);
        Float maxPriceNumericFilter = searchManager.getSearchDTO().getMaxPriceNumericFilter();
        // A null bound leaves the dialog's value unchanged. Float values are truncated, so 49.9
        // becomes 49.
        if (maxPriceNumericFilter != null) {
            searchFilterDialog.setMaxPrice(maxPriceNumericFilter.intValue());
        }
        Float minPriceNumericFilter = searchManager.getSearchDTO().getMinPriceNumericFilter();
        if (minPriceNumericFilter != null) {
            searchFilterDialog.setMinPrice(minPriceNumericFilter.intValue());
        }
        Float maxSizeNumericFilter = searchManager.getSearchDTO().getMaxSizeNumericFilter();
        if (maxSizeNumericFilter != null) {
            searchFilterDialog.setMaxSize(maxSizeNumericFilter.intValue());
        }
        Float minSizeNumericFilter = searchManager.getSearchDTO().getMinSizeNumericFilter();
        if (minSizeNumericFilter != null) {
            searchFilterDialog.setMinSize(minSizeNumericFilter.intValue());
        }
    }

    /**
     * Rebuilds the facet list for the dialog. The first-level category facet becomes a placeholder
     * list into which the selected branch's lower levels are inserted. Colors and other facets are
     * sorted and appended in arrival order.
     */
    private Facets getFacets(com.etsy.alittle.android.entity.product.Products response) {
        ArrayList<Facets.Facet> facetArrayList = new ArrayList<>();
        boolean hasSelectedSecondCat = false;
        boolean hasSelectedThirdCat = false;
        if (response.getFacets() != null && response.getFacets().getFacets() != null) {
            // This placeholder stays in use, and is later left out, if no "categoriesIds.first"
            // facet arrives.
            Facets.Facet categories = new Facets.Facet();
            for (Facets.Facet facet : response.getFacets().getFacets()) {
                switch(facet.getName()) {
                    // Flatten the categories facet by putting the subcategories under their top-level categories.
                    case "categories":
                        // The raw "categories" facet is dropped.
                        break;
                    case "categoriesIds.first":
                        categories = facet; //categoriesIds.first
                        break;
                    case "categoriesIds.second":
                        if (!hasSelectedSecondCat) {
                            facetArrayList.add(facet); //categoriesIds.second
                            // Finds the first-level item whose filter "categoriesIds.first:<name>"
                            // is selected and inserts all second-level items right after it. For
                            // example, with items [A, B] and filter "categoriesIds.first:A", the
                            // result is [A, a1, a2, B]. The second-level facet is also kept as its
                            // own entry.
                            for (int i=0; i<categories.getItems().size(); i++) {
                                if (searchManager.getSearchDTO().getFacetFilters().contains("categoriesIds.first"+":"+categories.getItems().get(i).getName())) {
                                    categories.getItems().addAll(i+1, facet.getItems());
                                    hasSelectedSecondCat = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case "categoriesIds.third":
                        if (!hasSelectedThirdCat) {
                            facetArrayList.add(facet); //categoriesIds.third
                            // Works the same way one level down. It searches the merged list,
                            // which now includes the second-level items, for a selected
                            // "categoriesIds.second:<name>" item.
                            for (int i=0; i<categories.getItems().size(); i++) {
                                if (searchManager.getSearchDTO().getFacetFilters().contains("categoriesIds.second"+":"+categories.getItems().get(i).getName())) {
                                    categories.getItems().addAll(i+1, facet.getItems());
                                    hasSelectedThirdCat = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case "colorsIds": //clean colors list
                        Collections.sort(facet.getItems());
                        ArrayList<Facets.Facet.FacetItem> itemArrayList = new ArrayList<>();
                        // Keeps MULTICOLOR and any name Color.parseColor accepts. Names it rejects
                        // are logged and dropped from the list.
                        for (Facets.Facet.FacetItem item : facet.getItems()) {
                            if (Facets.Facet.FacetItem.MULTICOLOR.equals(item.getName())) {
                                itemArrayList.add(item);
                            } else {
                                try {
                                    Color.parseColor(item.getName());
                                    itemArrayList.add(item);
                                } catch (IllegalArgumentException e) {
                                    Logger.e(TAG, "Could not parse color " + item.getName());
                                }
                            }
                        }
                        facet.setItems(itemArrayList);
                        // Adding at index size() is the same as appending.
                        facetArrayList.add(facetArrayList.size(), facet);
                        break;
                    default:
                        Collections.sort(facet.getItems());
                        facetArrayList.add(facetArrayList.size(), facet); //other facets
                        break;
                }
            }
            // The merged category facet goes first, at index 0, but only if a first-level facet
            // with items was found.
            if (categories.getName() != null && categories.getItems() != null) {
                facetArrayList.add(0, categories); //first categories.first, then categories.second, then categories.third, and finally others
            }
        }
        Facets facets = new Facets();
        facets.setFacets(facetArrayList);
        return facets;
    }
}
