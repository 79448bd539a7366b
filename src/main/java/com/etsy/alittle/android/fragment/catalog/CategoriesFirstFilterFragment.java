/*
 * Second level of the category picker: shows the children of the category passed in by the dialog,
 * under that category's title. setCategory stores the category and reloads at once, so mTitle must
 * already be bound when the dialog calls it. getCategory later supplies the first id when the user
 * submits from a deeper level.
 */
package com.etsy.alittle.android.fragment.catalog;

import com.etsy.alittle.android.entity.metadata.Category;
import com.etsy.alittlemarket.android.R;

/**
 * Categories filter step 2
 *
 */
public class CategoriesFirstFilterFragment extends AbstractCategoriesFilterFragment {

    private static final String TAG = CategoriesFirstFilterFragment.class.getSimpleName();

    private Category category;
    public Category getCategory() {
        return category;
    }
    public void setCategory(Category category) {
        // Dereferences category before storing it, so a null argument throws here and leaves the
        // previous category in place.
        mTitle.setText(category.getTitle());
        this.category = category;
        loadData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_categories_sub_filters;
    }

    /**
     * Populate adapter with available sub-categories (second step)
     *
     */
    @Override
    public void loadData() {
        // Does nothing until setCategory has run; each call clears the list first, so picking
        // another parent replaces the children instead of appending.
        if (category != null) {
            // Empty current items
            emptyItems();

            // Set title
            mTitle.setText(category.getTitle());

            // Fill sub-categories
            mFilterAdapter.addAll(category.getCategories());
        }
    }

}
