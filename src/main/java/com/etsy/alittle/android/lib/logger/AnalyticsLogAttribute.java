/*
 * Lists every property name an analytics event may carry. Each constant is flagged private or not,
 * and its toString gives the key it is logged under.
 */
package com.etsy.alittle.android.lib.logger;

import java.util.Locale;

/**
 * Names of the properties an analytics log can carry. Each is logged under its lowercase name,
 * e.g. PRODUCT_SEARCH_QUERY as "product_search_query". Private attributes are set by the logging
 * classes themselves and can't be supplied by tracked objects.
 */
public enum AnalyticsLogAttribute {
    /**
     * Every attribute from EVENT_NAME through VIEW_ACTION is private; none from CONVERSATION_ID
     * onward is.
     */
    EVENT_NAME(true),
    EVENT_TYPE(true),
    PRIMARY_EVENT(true),
    EPOCH_MS(true),
    APP_INITIAL_START_TIME(true),
    APP_START_TIME(true),
    APP_FOREGROUND_TIME(true),
    ORIENTATION(true),
    SCREEN_DENSITY(true),
    PAGE_GUID(true),
    PARENT_PAGE_GUID(true),
    IS_SURFACED(true),
    IS_RESUME(true),
    VIEW_NAME(true),
    VIEW_ACTION(true),
    CONVERSATION_ID(false),
    LISTING_ID(false),
    PRODUCT_ID(false),
    SELLER_ID(false),
    SHOP_ID(false),
    URL(false),
    WITH_EXTERNAL_ACCOUNT(false),
    PRODUCT_SEARCH_QUERY(false),
    PRODUCT_SEARCH_QUERY_AFTER_REMOVAL(false),
    PRODUCT_SEARCH_SORT(false),
    PRODUCT_SEARCH_FACETS(false),
    PRODUCT_SEARCH_FACETS_FILTERS(false),
    PRODUCT_SEARCH_PROCESSING_TIME(false),
    PRODUCT_SEARCH_RESULTS_COUNT(false),
    PRODUCT_SEARCH_PAGE(false),
    PRODUCT_SEARCH_PAGES_COUNT(false),
    PRODUCT_SEARCH_SHOPS(false),
    PRODUCT_SEARCH_SHOPS_COUNT(false),
    PRODUCT_SEARCH_RESULTS(false),
    EVENT_LABEL(false),
    EVENT_VALUE(false);

    private final boolean mIsPrivate;

    /**
     * The flag is fixed per constant and is read only through isPrivate.
     */
    AnalyticsLogAttribute(boolean isPrivate) {
        mIsPrivate = isPrivate;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    /**
     * The name the attribute is logged under.
     */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
