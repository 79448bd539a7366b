/*
 * Callback receiving selected category ids together with the matching selected category items.
 */
package com.etsy.alittle.android.listener;

import com.etsy.alittle.android.entity.common.SimpleItem;

import java.util.List;

public interface OnCategoriesChangedListener {
	public void categoriesChanged(List<String> selectedIds, List<SimpleItem> selectedCategories);
}
