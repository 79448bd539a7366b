/*
 * Shows the items of one search facet in a vertical list under a title. setLoadData stores the
 * facet, clears the list, adds the facet's items and removes the loading marker, then sets the
 * title from the facet name. A few known names map to fixed string resources, and any other name
 * is looked up as a resource name. onViewCreated records the recycler view as viewToHide, which is
 * exposed through getViewToHide.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

/**
 * Fragment which shows a list of facet items.
 */
public abstract class AbstractFacetItemsFragment extends AbstractVerticalFragment<Facets.Facet.FacetItem> {

    @SuppressWarnings("unused") private static final String TAG = AbstractFacetItemsFragment.class.getSimpleName();

    @InjectView(R.id.dialog_back_button)
    protected ViewGroup mBack;

    @InjectView(R.id.dialog_title)
    protected TextView mTitle;

    protected Facets.Facet facet;

    protected ViewGroup viewToHide;

    public ViewGroup getViewToHide() {
        return viewToHide;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_facet_item;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewToHide = mRecyclerView;
    }

    /**
     * Expects facet to be set already, as setLoadData does; facet.getItems() is called without a
     * null check.
     */
    @Override
    public void loadData() {

        // Remove the items
        emptyItems();

        // Add the new items
        addItems(facet.getItems());

        // Remove the marker
        removeMarker();
    }

    public void setLoadData(Facets.Facet facet) {
        this.facet = facet;

        // The items load before the title is set; both read the facet just stored.
        loadData();
        setTitle(facet.getName());
    }

    protected void setTitle(String facetName) {
        // A switch on a String throws NullPointerException for a null name. For "sales", the title
        // depends on whether the app metadata reports a little week.
        switch (facetName) {
            case "sales":
                mTitle.setText(AppInstance.getMetadata().isLittleWeek()
                        ? getString(R.string.all_little_week) : getString(R.string.search_filters_promo));
                break;
            case "sort":
                mTitle.setText(getString(R.string.sort_by));
                break;
            case "unit":
                mTitle.setText(getString(R.string.unit));
                break;
            case "styleId":
                mTitle.setText(getString(R.string.form));
                break;
            default:
                // Names that match no case, for example a facet named "color", are resolved by
                // looking up a string resource with that name.
                mTitle.setText(StringUtil.getStringByResourceName(facetName));
                break;
        }
    }
}
