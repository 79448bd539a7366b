/*
 * Wraps the platform recent-suggestions provider. Queries are written through
 * SearchRecentSuggestions and read back as a Cursor from a content URI under the same authority.
 * Callers check the cursor with moveToFirstAndCheckIsEmpty before reading the current row's query.
 */
package com.etsy.alittle.android.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.provider.RecentSearchesProvider;

/**
 * Stores, reads and clears the queries of RecentSearchesProvider.
 */
public class RecentSearchesUtil {

    // Must match the authority RecentSearchesProvider sets up.
    private static final String AUTHORITY = "com.etsy.alittlemarket.android.provider.RecentSearchesProvider";

    /**
     * Stored queries matching the given text, newest first; a blank query gives all of them.
     */
    public static Cursor getCursor(String query) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + android.app.SearchManager.SUGGEST_URI_PATH_QUERY);
        return AppInstance.getContext().getContentResolver()
                .query(uri, null, null, new String[]{query}, null);
    }

    /**
     * True when the cursor is null or has no row; otherwise it is left on the first row.
     */
    public static boolean moveToFirstAndCheckIsEmpty(Cursor cursor) {
        // The null check comes first, so a failed query counts as empty rather than throwing.
        return cursor == null || !cursor.moveToFirst();
    }

    public static String getCurrentRecentSearch(Cursor cursor) {
        // The cursor must already sit on a row, and it must have the standard query column.
        return cursor.getString(cursor.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_QUERY));
    }

    public static void saveQuery(String query) {
        // The mode flag must be the one the provider was set up with, or the saved rows won't
        // match its columns. The null second argument stores no second display line.
        new SearchRecentSuggestions(AppInstance.getContext(), AUTHORITY,
                RecentSearchesProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
    }

    public static void clearHistory() {
        new SearchRecentSuggestions(AppInstance.getContext(), AUTHORITY,
                RecentSearchesProvider.DATABASE_MODE_QUERIES).clearHistory();
    }
}
