/*
 * Lists the items of one search facet as checkable rows. A tap toggles the row's check mark,
 * records the new state in the products fragment's search manager and reloads the products.
 * getItemViewType sends items with a null id, or any id other than -1 and -2, to the facet row
 * Holder, and leaves -1 and -2 to the parent adapter's view holders. Subclasses supply the
 * analytics action through getEventAction. facetName prefixes every tracked and sent label, and
 * prints as "null" while unset.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.fragment.common.AbstractFacetItemsFragment;
import com.etsy.alittle.android.fragment.common.AbstractFilterDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.CircledImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public abstract class RecyclerFacetItemAdapter extends RecyclerEntityAdapter<Facets.Facet.FacetItem> {

	private static final String TAG = RecyclerFacetItemAdapter.class.getSimpleName();

    public String getFacetName() {
        return facetName;
    }

    public void setFacetName(String facetName) {
        this.facetName = facetName;
    }

    protected AbstractFilterDialogFragment mFilterDialog;

	protected String facetName;

	public RecyclerFacetItemAdapter(Fragment fragment, AbstractFilterDialogFragment dialog) {
        super(fragment.getActivity(), fragment);
		mFilterDialog = dialog;
	}

    @Override
	public long getItemId(int position) {

		// Ids come from the item's hashCode, so two items that hash alike share an id.
		return items.get(position).hashCode();
	} 

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		RecyclerView.ViewHolder holder = null;

		// creates our custom view holder
		if (viewType == 0) {
			// gets the view for our recycled object
			View recycledView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_facet_item, viewGroup, false);

			// puts it into our view holder
			holder = new Holder(recycledView);

			// otherwise we use the default behavior
		} else {

			// Any type other than 0, such as 1 for an id of -1, is built by the parent adapter.
			holder = super.onCreateViewHolder(viewGroup, viewType);

		}

		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

		super.onBindViewHolder(viewHolder, position);

		// if our viewType is not the default one
		if (!(viewHolder instanceof Footer) && !(viewHolder instanceof Header)) {

			// grabs the item from our row
			final Facets.Facet.FacetItem model = items.get(position);

			// grabs our easy access view holder object
			final Holder holder = (Holder)viewHolder;

            // The check mark is reset from the model on each bind, because a recycled holder may
            // still show the previous row's state.
            holder.tvItemCheck.setVisibility(model.isSelected()?View.VISIBLE:View.GONE);
            // Facet rows never show an image here.
            holder.ivItemImage.setVisibility(View.GONE);

            CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
                @Override
                public void onPreTrack() {
                    // With facetName "size" and item "M", the tracked label is "size.M".
                    addEventLabelTrackedAttribute(facetName + "." + model.getName());
                }

                @Override
                public void onViewClick(View v) {
                    // onFacetItemClick toggles the check first, so the visibility read on the next
                    // line is the new selection: a hidden mark that becomes visible sends true to
                    // modifyFacetItem.
                    onFacetItemClick(model, position, holder);

                    mFilterDialog.getProductsFragment().getSearchManager().modifyFacetItem(model.getFacetName(), model.getName(), holder.tvItemCheck.getVisibility() == View.VISIBLE);

                    startReload();
                }
            });

		}

	}

    public void startReload() {
        // mFragment must be an AbstractFacetItemsFragment or this cast throws. Its view to hide
        // gets a loading marker before the products fragment is reset and asked to refresh.
        LoaderUtil.addLoadingMarkerImage(mFragment.getActivity().getLayoutInflater(), ((AbstractFacetItemsFragment) mFragment).getViewToHide());

        mFilterDialog.getProductsFragment().reset(false);
        mFilterDialog.getProductsFragment().refreshData();
    }

    protected void onFacetItemClick(Facets.Facet.FacetItem model, int position, final Holder holder) {
        // The analytics label uses the same facetName.name form as the tracked click label.
        AnalyticsService.sendEvent(AnalyticsService.Category.SEARCH, getEventAction(), AnalyticsService.Gesture.TAP, facetName + "." + model.getName(), position);

        // Flips the mark between GONE and VISIBLE; the caller reads it afterwards as the selection
        // to apply.
        holder.tvItemCheck.setVisibility(holder.tvItemCheck.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

        LoaderUtil.addLoadingMarkerImage(mFragment.getActivity().getLayoutInflater(), ((AbstractFacetItemsFragment) mFragment).getViewToHide());

    }

	@Override
	public int getItemViewType(int position) {

		final Facets.Facet.FacetItem model = items.get(position);

		// The null test comes first, so the id is only unboxed for the -1 and -2 comparisons once
		// it is set; any other id falls back to 0.
		return
			model.getId() == null ? 0 :
			model.getId() == -1 ? 1 :
            model.getId() == -2 ? 2 :	0;
	}

	/*
	 * 
	 * Overriding methods from parent class
	 * 
	 */

	/**
	 * create a marker with an empty model
	 */
	public void addMarker() {
		addMarker(new Facets.Facet.FacetItem());
	}
	
	/**
	 * add an header view with an empty model
	 */
	public void addHeaderView(View headerView) {
		addHeaderView(new Facets.Facet.FacetItem(), headerView);
	}

	/**
	 * Views of the facet row, injected by id from item_facet_item.
	 */
	public static final class Holder extends RecyclerBaseViewHolder {

        @InjectView(R.id.item_facet_layout)
        public View vLayout;

        @InjectView(R.id.info_image)
		public CircledImageView ivItemImage;

		@InjectView(R.id.info_text)
		public TextView tvItemName;
	
		@InjectView(R.id.btn_check)
		public ImageView tvItemCheck;

		public Holder(View itemView) {
			super(itemView);
		}

	}

    /**
     * Action name for the search analytics event sent on each facet click.
     */
    protected abstract String getEventAction();
}
