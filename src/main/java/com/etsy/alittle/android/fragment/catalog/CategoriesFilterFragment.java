/*
 * First level of the category picker: fills its list from the root of the category tree in the app
 * metadata as soon as its view exists. When the metadata or its tree is null or empty, the list is
 * left unchanged.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.view.View;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.metadata.Category;
import com.etsy.alittle.android.ui.LoaderUtil;

import java.util.List;

/**
 * Categories filter step 1
 *
 */
public class CategoriesFilterFragment extends AbstractCategoriesFilterFragment {

    private static final String TAG = CategoriesFilterFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadData();
    }

    /**
     * Populate adapter with available categories (first step)
     *
     * @param categories
     */
    private void fillData(List<Category> categories) {
        // Empty current items
        emptyItems();

        // Items are cleared just before being added, so calling loadData again replaces the list
        // instead of duplicating entries.
        mFilterAdapter.addAll(categories);
    }

    @Override
    public void loadData() {
        // Loading marker
        LoaderUtil.addLoadingMarker(getActivity().getLayoutInflater(), mViewToHide);

        // Fill categories
        if (AppInstance.getMetadata() != null &&
                AppInstance.getMetadata().getCategoriesTree() != null &&
                !AppInstance.getMetadata().getCategoriesTree().isEmpty()) {
            fillData(AppInstance.getMetadata().getCategoriesTree());
        }

        // Loading marker
        removeMarker();
    }

}
