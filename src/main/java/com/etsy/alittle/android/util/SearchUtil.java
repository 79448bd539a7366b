package com.etsy.alittle.android.util;

import android.net.Uri;
import android.os.Bundle;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.config.Config;
import com.etsy.alittle.android.entity.config.Configs;
import com.etsy.alittle.android.entity.home.UrlData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SearchUtil {

    private static final String TAG = SearchUtil.class.getSimpleName();

    // Static copy of accepted filters
    private static final HashMap<String, String> FILTERS = getFilters();

    /**
     * This method construct an UrlData Payload given :
     * - A Uri (with QueryParameters filters and addtional data)
     * - A Bundle (with an optional query)
     *
     * @param dataUri: Uri resulting from deeplink or push intents
     * @param extras: Bundle that may contain a query
     *
     * @return: UrlData object or null.
     *          If the created urlData contains no valid payload then null is returned
     */
    public static UrlData paramsToUrlData(Uri dataUri, Bundle extras) {
        UrlData paramsUrlData = new UrlData();
        SearchDTO searchDTO = new SearchDTO();

        boolean hasParamsUrlData = false;
        boolean displaySearch = false;

        // Init payload
        searchDTO.setLang("fr");
        searchDTO.setSite("alm");

        // Add filters from the query of the uri i.e. material and color
        if (addFilters(searchDTO, dataUri)) {
            hasParamsUrlData = true;
        }

        // Add category slug from the specific query i.e. accessoires
        if (setCategorySlug(searchDTO, dataUri.getQueryParameter(("cat_slug")))) {
            hasParamsUrlData = true;
            // Only a category slug sets the search display flag; filters or a query alone do not.
            displaySearch = true;
        }

        // Add query from uri "query", extras "query", uri "search_name" or uri "text"
        if (setQuery(searchDTO, dataUri, extras)) {
            hasParamsUrlData = true;
        }

        paramsUrlData.setSearch(displaySearch);
        paramsUrlData.setPayloadData(searchDTO);
        if (!hasParamsUrlData) {
            paramsUrlData = null;
        }

        return paramsUrlData;
    }

    /**
     * Adds filters from the uri query to the given SearchDTO
     */
    private static boolean addFilters(SearchDTO searchDTO, Uri dataUri) {
        boolean hasParamsUrlData = false;
        if (dataUri.getQuery() != null) {
            String[] params = dataUri.getQuery().split("&");
            for (String param : params) {
                // A value that contains '=' gives more than two parts and the whole parameter is
                // skipped. The parameters are not URL-decoded.
                String[] values = param.split("=");
                if (values.length == 2) {
                    String key = values[0];
                    String value = values[1];
                    // The operator is whatever is left once the key and value are removed,
                    // normally "=". A value that also appears inside the key can strip that key
                    // text too and change the result.
                    String operator = param.replace(key, "").replace(value, "");

                    // Add Special cases
                    if (key.contains("_min")) {
                        operator = ">=";
                    } else if (key.contains("_max")) {
                        operator = "<=";
                    }
                    if ("discount_range".equals(key)) {
                        operator = ">=";
                        // Only the lower bound of a range is kept, for example "20-50" gives >=
                        // 20. Input that is not a pair starting with an integer is dropped.
                        String[] valueParts = value.split("-");
                        if (valueParts.length != 2 || !StringUtil.isInteger(valueParts[0])) {
                            continue;
                        } else {
                            value = valueParts[0];
                        }
                    }
                    // Add the filters to the dto and return true if filters are not null or blank before adding
                    if (addFilterToUrlData(searchDTO, getAlgoliaKey(key), value, operator)) {
                        hasParamsUrlData = true;
                    }
                }
            }
        }
        return hasParamsUrlData;
    }

    /**
     * Given the key of the filter as in the query, we return the value of the algolia facet filters
     */
    public static String getAlgoliaKey(String key) {
        // A "[]" suffix for array parameters is removed, so "color[]" and "color" look up the same
        // entry. Keys that are not in the config return null and are later rejected.
        String filterKey = key.replace("[]", "");
        for (Map.Entry<String, String> f : FILTERS.entrySet()) {
            if (f.getKey().equals(filterKey)) {
                return f.getValue();
            }
        }
        return null;
    }

    /**
     * Given the key value pair from the query command, we add them to a filter list of the given dto
     * @return True if the addition has been done successfully
     */
    private static boolean addFilterToUrlData(SearchDTO searchDTO, String key, String value, String operator) {
        if (!StringUtil.isNullOrBlank(key) && !StringUtil.isNullOrBlank(value)) {
            if (searchDTO.getFacetFilters() == null) {
                searchDTO.setFacetFilters(new ArrayList<String>());
            }
            if ("=".equals(operator)) {
                searchDTO.getFacetFilters().add(key + ":" + value);
            } else {
                try {
                    // Numeric filters need integer values. A value that does not parse is logged
                    // and counts as not added.
                    searchDTO.addNumericFilter(key, operator, Integer.valueOf(value));
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Set the query on the search dto
     *
     * @param searchDTO: Search object filled and provided in data payload of the return urlData
     * @param dataUri: Uri that may contain the query in "query", "search_name" or "text"
     *                 An extras query takes precedence over "search_name" and "text"
     * @param extras: Bundle that may contain a query in "query"
     *
     * @return True if the query has been set
     */
    private static boolean setQuery(SearchDTO searchDTO, Uri dataUri, Bundle extras) {
        String query = dataUri.getQueryParameter("query");

        // Get extras query if applicable
        if (StringUtil.isNullOrBlank(query) && extras != null) {
            query = extras.getString("query");
        }

        // Get search_name query if the previous one does not exist
        if (StringUtil.isNullOrBlank(query)) {
            query = dataUri.getQueryParameter("search_name");
        }

        // Get text query if it does not exist for a search
        if (StringUtil.isNullOrBlank(query)) {
            query = dataUri.getQueryParameter("text");
        }

        // The query is set even when it is null or blank, but only a non-blank one counts as data.
        searchDTO.setQuery(query);
        return !StringUtil.isNullOrBlank(query);
    }

    /**
     * Set the category slug if the parameter is not null or blank
     *
     * @param searchDTO: Search object filled and provided in data payload of the return urlData
     * @param catSlug: String that represents the value part of the query i.e. category name
     *
     * @return True if the catSlug has been successfully added
     */
    private static boolean setCategorySlug(SearchDTO searchDTO, String catSlug) {
        if (!StringUtil.isNullOrBlank(catSlug)) {
            searchDTO.addCategoryBySlug(catSlug);
            return true;
        }
        return false;
    }

    /**
     * Retrieve from the config all the filters accepted for an Algolia Search
     */
    private static HashMap<String, String> getFilters() {
        Config configFilters = ConfigService.getConfigByKeys("Search", "deeplinkFilters");
        LinkedList<Configs> configsList = configFilters.getConfigsList();
        HashMap<String, String> filters = new HashMap<>();
        if (configsList != null) {
            for (Configs configs : configsList) {
                if (configs.getConfigMap() != null) {
                    for (Map.Entry<String, Config> entry : configs.getConfigMap().entrySet()) {
                        String key = entry.getKey();
                        // A config entry with a null value causes a NullPointerException here;
                        // blank keys and values are skipped.
                        String value = entry.getValue().getStringValue();
                        if (!StringUtil.isNullOrBlank(key) && !StringUtil.isNullOrBlank(value)) {
                            filters.put(key, value);
                        }
                    }
                }
            }
        }
        return filters;
    }
}
