/*
 * Binds the value rows on the facet item page. Items of "sort", "sales" and "shopStatus" are
 * single-choice rows: the check mark follows the dialog's sort or the search manager's shopStatus
 * filter. Tapping an unchecked one stores the choice, reports the click, reloads results and
 * redraws the list. Other items show a formatted name, a color swatch for colorsIds and
 * indentation for deeper category levels.
 */
package com.etsy.alittle.android.adapter;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.entity.algolia.Facets.Facet;
import com.etsy.alittle.android.fragment.common.AbstractFilterDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.SearchManager;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

public class RecyclerSearchFacetItemAdapter extends RecyclerFacetItemAdapter {
	private static final String TAG = RecyclerSearchFacetItemAdapter.class.getSimpleName();

	protected int indentPadding;

	public RecyclerSearchFacetItemAdapter(Fragment fragment, AbstractFilterDialogFragment dialog) {
		super(fragment, dialog);

		// One small spacing unit; second-level categories are indented once and third-level
		// categories twice.
		indentPadding = fragment.getResources().getDimensionPixelSize(R.dimen.space_small);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		super.onBindViewHolder(viewHolder, position);
		if (viewHolder instanceof Footer || viewHolder instanceof Header) {
			return;
		}

		final Facet.FacetItem model = items.get(position);
		final Holder          holder = (Holder) viewHolder;

		if (model.getFacetName().equals("sort") || model.getFacetName().equals("sales") || model.getFacetName().equals("shopStatus")) {
			bindSelect(position, model, holder);
		} else {
			final String name = Facets.stringFilterName(model.getFacetName(), model.getName());
			// The row is hidden when stringFilterName returns the raw value unchanged.
			holder.vLayout.setVisibility(model.getName().equals(name) ? View.GONE : View.VISIBLE);

			// Checks the adapter's facetName field rather than the item's own facet name.
			if (facetName.equals("colorsIds")) {
				bindColors(model, holder);
			}
			bindItemName(model, holder);
		}
	}

	protected void bindItemName(Facet.FacetItem model, Holder holder) {
		String name;
		int    padding = 0;
		// Items with no facet name of their own fall back to the adapter's facetName and get no
		// indentation.
		if (model.getFacetName() != null) {
			if (model.getFacetName().equals("categoriesIds.second")) {
				padding = indentPadding;
			} else if (model.getFacetName().equals("categoriesIds.third")) {
				padding = indentPadding*2;
			}
			name = Facets.stringFilterName(model.getFacetName(), model.getName());
		} else {
			name = Facets.stringFilterName(facetName, model.getName());
		}

		holder.tvItemName.setText(name);
		// Padding is always set, so a recycled holder loses any indentation left from a deeper
		// category.
		holder.tvItemName.setPadding(padding, 0, 0, 0);
	}

	private void bindColors(Facet.FacetItem model, Holder holder) {
		holder.ivItemImage.setVisibility(View.VISIBLE);
		holder.ivItemImage.setBorderColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.alittle_bg));

		// The multicolor value uses a drawable. Any other name is parsed as a color string, for
		// example "#FF0000".
		if (Facet.FacetItem.MULTICOLOR.equals(model.getName())) {
			holder.ivItemImage.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(),R.drawable.multicolor));
		} else {
			holder.ivItemImage.setColor(Color.parseColor(model.getName()));
		}
	}

	@Override
	protected String getEventAction() {
		return "search_facet";
	}

	private void bindSelect(final int position, final Facet.FacetItem model, final Holder holder) {
		// Resets visibility and padding because the holder may have been recycled from the other
		// branch.
		holder.vLayout.setVisibility(View.VISIBLE);
		holder.tvItemName.setPadding(0, 0, 0, 0);

		final SearchManager searchManager = mFilterDialog.getProductsFragment().getSearchManager();
		switch (model.getFacetName()) {
			case "sort":
				holder.tvItemName.setText(model.getName());
				holder.tvItemCheck.setVisibility(model.getName().equals(mFilterDialog.getSort()) ? View.VISIBLE : View.GONE);
				break;
			case "sales":
				holder.tvItemName.setText(SearchDTO.ShopStatus.displayPromoValue(model.getName()));
				setShopStatusCheckVisibility(model, holder, searchManager);
				break;
			case "shopStatus":
				holder.tvItemName.setText(SearchDTO.ShopStatus.displayValue(model.getName()));
				setShopStatusCheckVisibility(model, holder, searchManager);
				break;
		}
		holder.ivItemImage.setVisibility(View.GONE);

		CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				// Tapping the row that is already checked does nothing, so a single choice can be
				// changed but not cleared.
				if (holder.tvItemCheck.getVisibility() != View.VISIBLE) {
					switch (model.getFacetName()) {
						case "sort":
							mFilterDialog.setSort(model.getName());
							break;
						case "sales":
						case "shopStatus":
							// Both "sales" and "shopStatus" rows write the same "shopStatus"
							// facet, so they share one selection.
							searchManager.replaceFacetItem("shopStatus", model.getName());
							break;
					}
					onFacetItemClick(model, position, holder);

					startReload();
					// Redraws every row so the check mark moves from the old choice to the new
					// one.
					notifyDataSetChanged();
				}
			}
		});
	}

	private void setShopStatusCheckVisibility(Facet.FacetItem model, Holder holder, SearchManager searchManager) {
		// The ALL row is checked when no shopStatus filter is set. Any other row is checked only
		// when the filter holds its value.
		boolean isAllShopStatus = StringUtil.equals(SearchDTO.ShopStatus.ALL.getName(), model.getName());
		holder.tvItemCheck.setVisibility((isAllShopStatus && searchManager.containsFacetFilter("shopStatus") == null)
				|| searchManager.containsFacetFilter("shopStatus", model.getName())
				? View.VISIBLE : View.GONE);
	}
}
