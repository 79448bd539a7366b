/*
 * Holds the state of one product search: the SearchDTO request sent to SearchService, the UrlData
 * it may be built from, the Facets shown for filtering, and the text query. Facet selection lives
 * in two places: as "facet:value" strings in the DTO's facet filter list, and as selected flags on
 * the Facets items. updateFacets copies the strings onto the flags when new facets arrive. Changes
 * made through modifyFacetItem, replaceFacetItem and setCategory end in the subclass hook
 * onModifyFacetItem. search sends whatever the DTO holds at that moment, together with the
 * requested page.
 */
package com.etsy.alittle.android.util;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.entity.algolia.Products;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.service.SearchService;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SearchManager {

    private static final String TAG = SearchManager.class.getSimpleName();

    // The search dto used in request
    private SearchDTO searchDTO;
    // The url params used to populate the searchDTO
    private UrlData urlData;
    // The facets whose items get marked as selected from the facet filters
    private Facets facets;
    // The current textual search
    private String query;
    // For default display when filters are empty
    private String allCategoryString;
    private String defaultSortString;
    // Marks whether the url data has been provided from outside
    private boolean externalUrlData;

    public boolean isExternalUrlData() {
        return externalUrlData;
    }

    public void setExternalUrlData(boolean externalUrlData) {
        this.externalUrlData = externalUrlData;
    }

    public Facets getFacets() {
        return facets;
    }

    public String getQuery() {
        return query;
    }

    public SearchDTO getSearchDTO() {
        return searchDTO;
    }

    public UrlData getUrlData() {
        return urlData;
    }

    public SearchManager() {
        initSearchDTO();
        urlData = new UrlData();
        facets = new Facets();
        facets.setFacets(new ArrayList<Facets.Facet>());
        // Both default labels are read from app resources here, so the application context must
        // already be available when a subclass is constructed.
        allCategoryString = AppInstance.getContext().getString(R.string.shop_filter_value_default);
        defaultSortString = AppInstance.getContext().getString(R.string.shop_sort_value_default);
    }

    /**
     * The payload replaces the DTO outright, and its null lists are filled with empty ones so that
     * later add, remove and clear calls have a list to work on. When urlData or its payload is
     * null, the field is still assigned but the DTO and query stay as they were.
     */
    public void setUrlData(UrlData urlData) {
        this.urlData = urlData;
        if (this.urlData != null && urlData.getPayloadData() != null) {
            searchDTO = urlData.getPayloadData();
            if (searchDTO != null) {
                if (searchDTO.getFacetFilters() == null) {
                    searchDTO.setFacetFilters(new ArrayList<String>());
                }
                if (searchDTO.getNumericFilters() == null) {
                    searchDTO.setNumericFilters(new ArrayList<String>());
                }
                if (searchDTO.getFacets() == null) {
                    searchDTO.setFacets(new ArrayList<String>());
                }
                query = searchDTO.getQuery();
            }
        }
    }

    public void search(int page, DAOCallback<Products> searchCallback) {
        SearchService.search(page, searchDTO, searchCallback);
    }

    /**
     * Builds a fresh DTO with fixed lang and site and empty filter lists, which drops any previous
     * query, filters and sort from the DTO. The query field of this class is left untouched.
     */
    public void initSearchDTO() {
        searchDTO = new SearchDTO();
        searchDTO.setLang("fr");
        searchDTO.setSite("alm");
        searchDTO.setFacetFilters(new ArrayList<String>());
        searchDTO.setNumericFilters(new ArrayList<String>());
        searchDTO.setFacets(new ArrayList<String>());
    }

    /**
     * Each item's selected flag is then recomputed from the DTO filters, so a new facet response
     * shows the current selection.
     */
    public void setFacets(Facets facets) {
        this.facets = facets;
        updateFacets();
    }

    /**
     * Clearing first means a new text search drops all facet and numeric filters. updateQuery
     * alone keeps them.
     */
    public void setQuery(String query) {
        clear();
        updateQuery(query);
    }

    /**
     * Starts over from an empty search with only a top-level category selected, and fires the hook
     * through modifyFacetItem.
     */
    public void setCategory(String categoryId) {
        clear();
        modifyFacetItem("categoriesIds.first", categoryId, true);
    }

    /**
     * Works on a copy, so the DTO list is never changed here. A filter that matches an item is
     * removed from the copy so it can select only one item. While an item is being checked, every
     * filter tested before its match sets the item to unselected. If the copy is already empty,
     * the inner loop does not run and the item keeps its previous flag.
     */
    private void updateFacets() {
        List<String> facetFilters = new ArrayList<>(searchDTO.getFacetFilters());
        for (Facets.Facet f : this.facets.getFacets()) {
            if (f.getItems() != null) {
                for (Facets.Facet.FacetItem fi : f.getItems()) {
                    Iterator<String> iterator = facetFilters.iterator();
                    while (iterator.hasNext()) {
                        String facetFilter = iterator.next();
                        // A value containing ':' splits into more than two parts and never
                        // matches. For example, "a:b:c" gives three parts.
                        String[] facetString = facetFilter.split(":");
                        if (facetString.length == 2 && facetString[0].equals(fi.getFacetName()) && facetString[1].equals(fi.getName())) {
                            fi.setSelected(true);
                            iterator.remove();
                            break;
                        } else {
                            fi.setSelected(false);
                        }
                    }
                }
            }
        }
    }

    public boolean containsFacetFilter(String facet, String facetName) {
        for (String filter : searchDTO.getFacetFilters()) {
            String[] facetString = filter.split(":");
            if (facetString.length == 2 && facetString[0].equals(facet) && facetString[1].equals(facetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value part of the first filter for that facet, or null. For example, with
     * ["color:red","color:blue"] and "color", it returns "red".
     */
    public String containsFacetFilter(String facet) {
        for (String filter : searchDTO.getFacetFilters()) {
            String[] facetString = filter.split(":");
            if (facetString.length == 2 && facetString[0].equals(facet)) {
                return facetString[1];
            }
        }
        return null;
    }

    /**
     * removeFacetFilter drops only the first filter of that facet. A null item clears that one
     * filter and still notifies the subclass, passing null and false.
     */
    public void replaceFacetItem(String facet, String facetItem) {
        removeFacetFilter(facet);
        if (facetItem != null) {
            modifyFacetItem(facet, facetItem, true);
        } else {
            onModifyFacetItem(facet, null, false);
        }
    }

    /**
     * Looks up the displayed facet by name, then its item by name, and builds the filter string
     * from the item's own facet name. Deselecting through a found item also drops the child
     * category levels. When no item matches, the raw arguments are used instead. For example,
     * modifyFacetItem("categoriesIds.first", "12", true) with no facets loaded adds
     * "categoriesIds.first:12".
     */
    public void modifyFacetItem(String facet, String facetItem, boolean selected) {
        String facetString;
        boolean facetItemFound = false;
        if (!facets.getFacets().isEmpty()) {
            for (Facets.Facet f : facets.getFacets()) {
                if (StringUtil.equals(f.getName(), facet)) {
                    if (f.getItems() != null) {
                        for (Facets.Facet.FacetItem fi : f.getItems()) {
                            if (StringUtil.equals(fi.getName(), facetItem)) {
                                facetItemFound = true;
                                facetString = String.format("%s:%s", fi.getFacetName(), fi.getName());
                                if (selected) {
                                    searchDTO.getFacetFilters().add(facetString);
                                } else {
                                    searchDTO.getFacetFilters().remove(facetString);
                                    removeChildCategories(fi);
                                }
                                break;
                            }
                        }
                    }
                    // Only the first facet with a matching name is searched, even if the item is
                    // not among its items.
                    break;
                }
            }
        }
        if (!facetItemFound) {
            facetString = String.format("%s:%s", facet, facetItem);
            if (selected) {
                searchDTO.getFacetFilters().add(facetString);
            } else {
                searchDTO.getFacetFilters().remove(facetString);
            }
        }
        onModifyFacetItem(facet, facetItem, selected);
    }

    /**
     * Category levels nest first, then second, then third. Deselecting a level removes one filter
     * from each deeper level.
     */
    private void removeChildCategories(Facets.Facet.FacetItem facetItem) {
        if ("categoriesIds.second".equals(facetItem.getFacetName())) {
            removeFacetFilter("categoriesIds.third");
        }
        if ("categoriesIds.first".equals(facetItem.getFacetName())) {
            removeFacetFilter("categoriesIds.second");
            removeFacetFilter("categoriesIds.third");
        }
    }

    /**
     * Removes only the first filter whose facet part equals the argument, then swaps the shortened
     * copy into the DTO. After that call the DTO holds a new list object. It returns false,
     * leaving the DTO list as it was, when nothing matched.
     */
    private boolean removeFacetFilter(String facet) {
        List<String> facetFilters = new ArrayList<>(searchDTO.getFacetFilters());
        Iterator<String> iterator = facetFilters.iterator();
        while (iterator.hasNext()) {
            String facetFilter = iterator.next();
            String[] facetString = facetFilter.split(":");
            if (facetString.length == 2 && facetString[0].equals(facet)) {
                iterator.remove();
                searchDTO.setFacetFilters(facetFilters);
                return true;
            }
        }
        return false;
    }

    /**
     * Joins, with commas, the display names of each filter whose facet part contains "categories".
     * For example, ["categoriesIds.first:3","color:red"] yields only the name for category 3. With
     * no such filter, it returns the default "all" label.
     */
    public String getCategoriesString() {
        StringBuilder sb = new StringBuilder();
        List<String> facetFilters = searchDTO.getFacetFilters();
        if (facetFilters != null && !facetFilters.isEmpty()) {
            for (String filter : searchDTO.getFacetFilters()) {
                String[] facetResult = filter.split(":");
                if (facetResult[0].contains("categories")) {
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }
                    sb.append(Facets.stringFilterName(facetResult[0], facetResult[1]));
                }
            }
        }
        return sb.length() != 0 ? sb.toString() : allCategoryString;
    }

    public String getSortString() {
        return searchDTO.getSort() != null ? searchDTO.getSort().getDisplayValue() : defaultSortString;
    }

    /**
     * Sets the query on both the field and the DTO and leaves the filters untouched.
     */
    public void updateQuery(String query) {
        this.query = query;
        searchDTO.setQuery(this.query);
    }

    /**
     * Resets the query, the facet filters with their item flags, and the numeric filters. Lang,
     * site and sort in the DTO are kept.
     */
    public void clear() {
        resetQuery();
        resetFacetFilters();
        searchDTO.setNumericFilters(new ArrayList<String>());
    }

    private void resetQuery() {
        query = null;
        searchDTO.setQuery(null);
    }

    /**
     * Counts the filter list held by the Facets object, not the DTO's. It returns 0 when either of
     * them is null.
     */
    public int getFacetsCount() {
        return facets != null && facets.getFacetFilters() != null ? facets.getFacetFilters().size() : 0;
    }

    /**
     * Unselects every displayed item, then empties the DTO filter list in place, so the list
     * object is kept.
     */
    private void resetFacetFilters() {
        if (facets.getFacets() != null) {
            for (Facets.Facet facet : facets.getFacets()) {
                if (facet.getItems() != null) {
                    for (Facets.Facet.FacetItem item : facet.getItems()) {
                        item.setSelected(false);
                    }
                }
            }
        }
        searchDTO.getFacetFilters().clear();
    }

    //-------------------------------------------------------------------------------------------------
    // Called after a facet item has been modified
    //-------------------------------------------------------------------------------------------------

    protected abstract void onModifyFacetItem(String facet, String facetItem, boolean selected);
}
