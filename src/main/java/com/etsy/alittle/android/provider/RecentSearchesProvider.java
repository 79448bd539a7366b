package com.etsy.alittle.android.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * A custom SearchRecentSuggestionsProvider to track all recent searches user made on the app
 */
public class RecentSearchesProvider extends SearchRecentSuggestionsProvider {
    /**
     * The authority string has to match the provider's declared authority; changing it orphans the
     * stored query history. DATABASE_MODE_QUERIES records only the query text, with no second
     * line.
     */
    public RecentSearchesProvider() {
        setupSuggestions("com.etsy.alittlemarket.android.provider.RecentSearchesProvider", DATABASE_MODE_QUERIES);
    }
}
