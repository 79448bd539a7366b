/*
 * Shows the items of one facet inside its parent ProfileFilterDialogFragment. The facet is built
 * from one or more named facets in the search manager of the dialog's products fragment. onCreate
 * takes the parent dialog, onViewCreated sets up the adapter and both buttons and then loads the
 * dialog's facet names, and the dialog can call loadDataWithFacet again whenever the facets
 * change. The name "sort" gives a fixed sort facet. Other names are merged into a single facet
 * with duplicate items left out, and the result is sorted before display.
 */
package com.etsy.alittle.android.fragment.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.adapter.RecyclerProfileFacetItemAdapter;
import com.etsy.alittle.android.adapter.RecyclerSearchFacetAdapter;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.fragment.common.AbstractFacetItemsFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.SearchManager;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import roboguice.inject.InjectView;

public class ProfileFacetItemsFragment extends AbstractFacetItemsFragment {

    private static final String TAG = ProfileFacetItemsFragment.class.getSimpleName();
    /**
     * Created in onViewCreated; loadData uses it whenever a facet was found.
     */
    private RecyclerProfileFacetItemAdapter mSearchItemAdapter;

    @InjectView(R.id.dialog_back)
    private ImageView mBackImage;

    @InjectView(R.id.btn_validate_filters)
    private TextView mValidate;

    private ProfileFilterDialogFragment mFilterDialog;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_facet_single_facet_item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment must be a child of a ProfileFilterDialogFragment, or this cast throws.
        mFilterDialog = (ProfileFilterDialogFragment) getParentFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackImage.setImageResource(R.drawable.ic_cancel);

        mSearchItemAdapter = new RecyclerProfileFacetItemAdapter(this, mFilterDialog);
        init(mSearchItemAdapter);
        mRecyclerView.setItemAnimator(null);

        // The back button and the validate button both just close the parent dialog.
        // dismissAllowingStateLoss avoids an exception when the dialog's state has already been
        // saved.
        CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mFilterDialog.dismissAllowingStateLoss();
            }
        });

        CompatUtil.setOnClickListener(mValidate, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mFilterDialog.dismissAllowingStateLoss();
            }
        });

        loadDataWithFacet(mFilterDialog.getFacetNames());
    }

    @Override
    public void loadData() {
        // facet stays null when none of the names matched a facet, and then nothing is shown.
        if (facet != null) {
            mSearchItemAdapter.setFacetName(facet.getName());
            // Sorts this fragment's own list: a copy of the search manager's items, or the sort
            // facet's.
            Collections.sort(facet.getItems());
            super.loadData();
        }
    }

    public void loadDataWithFacet(String[] facetNames) {
        final SearchManager searchManager = mFilterDialog.getProductsFragment().getSearchManager();
        // Cleared so that each call builds its facet from scratch instead of adding to the last
        // result.
        facet = null;
        for (String facetName : facetNames) {
            switch (facetName) {
                case "sort":
                    // Replaces whatever was merged so far; a name listed after "sort" has its
                    // items merged into the sort facet's list.
                    facet = RecyclerSearchFacetAdapter.addSort();
                    break;
                default:
                    // Merge the items of the first matching facet into the current one
                    for (Facets.Facet f : searchManager.getFacets().getFacets()) {
                        if (facetName.equals(f.getName())) {
                            if (facet == null) {
                                // A copy, so that merging leaves the search manager's facet as it is.
                                facet = new Facets.Facet();
                                facet.setName(f.getName());
                                facet.setItems(new ArrayList<>(f.getItems()));
                            } else {
                                // For example, names {"a","b"} where "a" has items X,Y and "b" has
                                // Y,Z give a facet named "a" with X,Y,Z. An item counts as a
                                // duplicate when compareTo returns 0 against any item already
                                // present.
                                for (Facets.Facet.FacetItem fi : f.getItems()) {
                                    boolean exists = false;
                                    for (final Facets.Facet.FacetItem facetItem : facet.getItems()) {
                                        if (facetItem.compareTo(fi) == 0) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        facet.getItems().add(fi);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
            }
        }
        // The title comes from the first name, so an empty array throws here.
        setTitle(facetNames[0]);
        loadData();
    }
}
