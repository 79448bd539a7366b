/*
 * Dialog that hosts a single ProfileFacetItemsFragment for the facet names passed to newInstance.
 * onCreate reads those names from the arguments, and onViewCreated installs the child fragment,
 * which reads them back through getFacetNames. notifyFacetsChanged makes the child reload when the
 * facets change. show opens the dialog only when the given products fragment has at least one
 * facet.
 */
package com.etsy.alittle.android.fragment.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.etsy.alittle.android.fragment.common.AbstractFilterDialogFragment;
import com.etsy.alittle.android.fragment.common.AbstractFilterableProductsFragment;
import com.etsy.alittlemarket.android.R;

public class ProfileFilterDialogFragment extends AbstractFilterDialogFragment {


    public static final String TAG = ProfileFilterDialogFragment.class.getSimpleName();
    /**
     * Null until onViewCreated, which is why notifyFacetsChanged checks it.
     */
    private ProfileFacetItemsFragment facetItemsFragment;

    private String[] facetNames;

    /**
     * Read by the child fragment; null until onCreate has read the arguments.
     */
    public String[] getFacetNames() {
        return facetNames;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_profile_filter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        facetItemsFragment = new ProfileFacetItemsFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, facetItemsFragment);
        // Allowing state loss avoids an exception when the view is created after the host's state
        // has been saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Returns without showing anything when the fragment is null or its search manager has no
     * facets, or an empty list of them, so there is nothing to filter.
     */
    public void show(AbstractFilterableProductsFragment fragment, FragmentManager fragmentManager, String tag) {
        if (fragment != null && fragment.getSearchManager().getFacets() != null
                && !fragment.getSearchManager().getFacets().getFacets().isEmpty()) {
            super.show(fragmentManager, tag);
        }
    }

    @Override
    protected void notifyFacetsChanged() {
        // The child reloads only while it is attached and the names are known, so updates that
        // arrive before setup or after removal are skipped.
        if (facetItemsFragment != null && facetItemsFragment.isAdded()
                && facetNames != null) {
            facetItemsFragment.loadDataWithFacet(facetNames);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; a dialog created any other way has no arguments,
        // and this call then fails.
        facetNames = getArguments().getStringArray("facet_names");
    }

    public static ProfileFilterDialogFragment newInstance(String... facetItems) {
        final Bundle args = new Bundle();
        // Varargs with no values store an empty array, which the child cannot title from.
        args.putStringArray("facet_names", facetItems);
        final ProfileFilterDialogFragment fragment = new ProfileFilterDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
