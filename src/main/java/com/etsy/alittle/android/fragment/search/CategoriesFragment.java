/*
 * Lists the category tree held in the app's metadata, in a vertical list with infinite loading and
 * pull-to-refresh turned off. The whole tree is added in one step whenever loadData runs without a
 * load in progress. Picking a category passes its id to the hosting activity's onCategorySubmit.
 * The activity must implement FilterableSearchInterface, or the cast throws.
 */
package com.etsy.alittle.android.fragment.search;

import android.os.Bundle;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerCategoriesAdapter;
import com.etsy.alittle.android.adapter.RecyclerSimpleListAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.metadata.Category;
import com.etsy.alittle.android.entity.metadata.Metadata;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.listener.FilterableSearchInterface;

public class CategoriesFragment extends AbstractInfiniteLoadingVerticalFragment<Category> {

    private static final String TAG = CategoriesFragment.class.getSimpleName();

    public CategoriesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are cleared in onCreate, before the view and adapter exist, because the full
        // list comes from metadata at once.
        mInfiniteLoadActivated = false;
        refreshActivated = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init
        init(new RecyclerCategoriesAdapter(this, new RecyclerSimpleListAdapter.OnItemSelected<Category>() {
            @Override
            public void onSelect(Category selected) {
                ((FilterableSearchInterface) getActivity()).onCategorySubmit(selected.getId());
            }
        }));

        loadData();
    }

    @Override
    public void refreshData() {
        // Refreshing only stops the spinner; the list is not reloaded.
        setRefreshing(false);
    }

    @Override
    public void loadData() {
        // If the metadata or its category tree is null, the marker added here stays and the list
        // keeps its previous items.
        if (!isLoading) {
            addMarker();

            final Metadata metadata = AppInstance.getMetadata();

            if (metadata != null && metadata.getCategoriesTree() != null) {
                // We empty list items
                emptyItems();

                addItems(metadata.getCategoriesTree());

                removeMarker();

                handlePlaceholder();
                isLoading = false;
            }
        }
    }

}
