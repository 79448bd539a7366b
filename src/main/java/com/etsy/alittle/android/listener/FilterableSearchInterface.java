package com.etsy.alittle.android.listener;

import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;

/**
 * Implemented by screens that host a filterable products list.
 */
public interface FilterableSearchInterface {

	/** 
	 * Called when a category keyword is submitted
	 * @param categorySearchTerm The category keyword that was submitted
	 */
	public void onCategorySubmit(String categorySearchTerm);
	
	/** Returns the current products fragment
	 *  @return The active products fragment
	 */
	public AbstractFilterableProductsFragment getProductsFragment();
}
