/*
 * Static facade over a single SearchDAO created with the class. search forwards the page number,
 * criteria and callback unchanged, and results arrive asynchronously as Products through the
 * DAOCallback.
 */
package com.etsy.alittle.android.service;

import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.search.SearchDAO;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.algolia.Products;

public class SearchService {
	private static final SearchService INSTANCE = new SearchService();
	private final SearchDAO mSearchDAO;

	private SearchService() {
		mSearchDAO = new SearchDAO();
	}

	public static void search(int pageNumber, SearchDTO searchDTO, final DAOCallback<Products> callback) {
		INSTANCE.mSearchDAO.search(pageNumber, searchDTO, callback);
	}
}
