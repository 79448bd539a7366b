/*
 * Static facade over one eagerly built SuggestionsDAO. get forwards the query text and returns
 * Suggestions asynchronously through the callback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.search.SuggestionsDAO;
import com.etsy.alittle.android.entity.algolia.Suggestions;

public class SuggestionsService {
	private static final SuggestionsService INSTANCE = new SuggestionsService();
	private final SuggestionsDAO mSuggestionsDAO;

	private SuggestionsService() {
		mSuggestionsDAO = new SuggestionsDAO();
	}

	public static void get(String query, final DAOCallback<Suggestions> callback) {
		INSTANCE.mSuggestionsDAO.get(query, callback);
	}
}
