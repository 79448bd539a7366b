/*
 * Renders the search filter list as one row per Facet, where rows built by the static factory
 * methods carry a negative id that getItemViewType turns back into a view type. onCreateViewHolder
 * and onBindViewHolder then pick a layout and binding per type. The shared filter state lives in
 * mFilterDialog: binding reads it, while the range, switch and click listeners write to it and
 * reset and refresh the products fragment. Plain facet, sort and shop status rows show a summary
 * of the current selection and open the facet item page when tapped.
 */
package com.etsy.alittle.android.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dto.search.SearchDTO;
import com.etsy.alittle.android.entity.algolia.Facets;
import com.etsy.alittle.android.entity.algolia.Facets.Facet;
import com.etsy.alittle.android.entity.algolia.Facets.Facet.FacetItem;
import com.etsy.alittle.android.fragment.search.SearchFiltersDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnRangeListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerSearchFacetAdapter extends RecyclerEntityAdapter<Facet> {
	private static final String TAG = RecyclerSearchFacetAdapter.class.getSimpleName();

	/**
	 * Passed to the price range listener as its "all" label, next to MAX_PRICE.
	 */
	@InjectResource(R.string.search_filters_price_all)
	private String         mPriceAllString;
	/**
	 * Passed to the size range listener as its "all" label, next to MAX_SIZE.
	 */
	@InjectResource(R.string.serach_filters_size_all)
	private String         mSizeAllString;

	/**
	 * Holds the filter state that bindings read and listeners write. It also gives access to the
	 * products fragment and the facet item page.
	 */
	private SearchFiltersDialogFragment mFilterDialog;

	public RecyclerSearchFacetAdapter(Fragment fragment, SearchFiltersDialogFragment dialog) {
		super(fragment.getActivity(), fragment);

		mFilterDialog = dialog;
		setHasStableIds(false);
	}

	/**
	 * Holder for both the price row (type 3) and the size row (type 4). displayText is the
	 * formatted range that onRangeChanged copies into the dialog.
	 */
	public static final class HolderRangeBar extends RecyclerBaseViewHolder {
		@InjectView(R.id.range_bar)   public RangeBar rbRangeBar;
		@InjectView(R.id.info_text)      public TextView  tvRangeName;
		@InjectView(R.id.info_secondary) public TextView  tvRangeSelected;
		public String displayText;

		/**
		 * Bound to the main looper, so updateDisplay may be called off the UI thread while the
		 * TextView is still touched only on the main thread.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				tvRangeSelected.setText(displayText);
			}
		};

		public void updateDisplay() {
			// Dropping any pending runnable before posting leaves at most one update queued. A
			// burst of calls during a drag therefore ends in one setText with the latest
			// displayText.
			handler.removeCallbacks(runnable);
			handler.post(runnable);
		}

		public HolderRangeBar(View itemView) {
			super(itemView);
		}
	}

	public static final class HolderSubHeader extends RecyclerBaseViewHolder {
		@InjectView(R.id.info_text) public TextView tvInfoText;

		public HolderSubHeader(View itemView) {
			super(itemView);
		}
	}

	public static final class HolderFilterSales extends RecyclerBaseViewHolder {
		@InjectView(R.id.info_text)        public TextView    tvFilterName;
		@InjectView(R.id.info_switch)       public SwitchCompat   btnSwitch;
		@InjectView(R.id.item_switch_layout) public ViewGroup vLayout;

		public HolderFilterSales(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Holder for plain facet (0), sort (6) and shop status (8) rows: a name, a summary of the
	 * selection, and a tappable layout.
	 */
	public static final class HolderFilter extends RecyclerBaseViewHolder {
		@InjectView(R.id.info_text)  public TextView tvFilterName;
		@InjectView(R.id.info_secondary) public TextView tvFilterSelected;
		@InjectView(R.id.item_filter_layout) public ViewGroup vgLayout;

		public HolderFilter(View itemView) {
			super(itemView);
		}
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder;
		// View types are 3 price, 4 size, 5 sub header, 6 sort, 7 sales switch, 8 shop status and
		// 0 plain facet. Any other type is created by the superclass.
		if (viewType == 3 || viewType == 4) {
			// price or size range
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_range_bar, viewGroup, false);
			holder = new HolderRangeBar(itemView);

		} else if (viewType == 0 || viewType == 6 || viewType == 8) {
			// plain facet, sort or shop status
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_filter, viewGroup, false);
			holder = new HolderFilter(itemView);
		} else if (viewType == 7) {
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_info_switch, viewGroup, false);
			holder = new HolderFilterSales(itemView);
		} else if (viewType == 5) {
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sub_title, viewGroup, false);
			holder = new HolderSubHeader(itemView);
		} else {
			holder = super.onCreateViewHolder(viewGroup, viewType);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		super.onBindViewHolder(viewHolder, position);
		// Header and footer rows are fully bound by the superclass call above.
		if (viewHolder instanceof Footer || viewHolder instanceof RecyclerEntityAdapter.Header) {
			return;
		}
		if (viewHolder instanceof HolderRangeBar) {
			final HolderRangeBar holder = (HolderRangeBar) viewHolder;
			// Range rows ignore the model at this position; their pins and labels come from the
			// dialog's stored bounds.
			if (holder.getItemViewType() == 3) {
				bindPrice(holder);
			} else if (holder.getItemViewType() == 4) {
				bindSize(holder);
			}
			return;
		}

		final Facet model = items.get(position);
		if (viewHolder instanceof HolderSubHeader) {
			HolderSubHeader holder = (HolderSubHeader) viewHolder;
			holder.tvInfoText.setText(model.getName());

		} else if (viewHolder instanceof HolderFilter) {
			bindFilter((HolderFilter) viewHolder, model);

		} else if (viewHolder instanceof HolderFilterSales) {
			bindSales((HolderFilterSales) viewHolder, model);
		}
	}

	private void bindSize(final HolderRangeBar holder) {
		holder.tvRangeName.setText(holder.itemView.getContext().getString(R.string.search_filter_size));
		// minRangeValue and maxRangeValue are fields of OnRangeListener. onRangeChanged stores
		// them and the holder's displayText into the dialog, and onReload resets and refreshes the
		// product results.
		holder.rbRangeBar.setOnRangeBarChangeListener(new OnRangeListener(holder, SearchFiltersDialogFragment.MAX_SIZE, mSizeAllString) {

			@Override
			public String formatter(float size) {
				return StringUtil.format(StringUtil.formattedSize(size));
			}

			@Override
			public void onReload() {
				mFilterDialog.getProductsFragment().reset(false);
				mFilterDialog.getProductsFragment().refreshData();
			}

			@Override
			public void onRangeChanged(int minPosition, int maxPosition, String minValue, String maxValue) {
				mFilterDialog.setSizeText(holder.displayText);

				// The float bounds are truncated to int, so a value of 12.7 is stored as 12.
				mFilterDialog.setMinSize((int) minRangeValue);
				mFilterDialog.setMaxSize((int) maxRangeValue);
			}
		});
		// Placing the pins from the dialog's bounds makes a recycled holder show the current
		// filter instead of its previous position.
		holder.rbRangeBar.setRangePinsByValue(mFilterDialog.getMinSize(), mFilterDialog.getMaxSize());
	}
	private void bindPrice(final HolderRangeBar holder) {
		holder.tvRangeName.setText(holder.itemView.getContext().getString(R.string.price));
		// Same wiring as bindSize, but with the price bound, the price formatter and the dialog's
		// price setters.
		holder.rbRangeBar.setOnRangeBarChangeListener(new OnRangeListener(holder, SearchFiltersDialogFragment.MAX_PRICE, mPriceAllString) {

			@Override
			public String formatter(float price) {
				return StringUtil.format(StringUtil.formattedPrice(price));
			}

			@Override
			public void onReload() {
				mFilterDialog.getProductsFragment().reset(false);
				mFilterDialog.getProductsFragment().refreshData();
			}

			@Override
			public void onRangeChanged(int minPosition, int maxPosition, String minValue, String maxValue) {
				mFilterDialog.setPriceText(holder.displayText);

				mFilterDialog.setMinPrice((int) minRangeValue);
				mFilterDialog.setMaxPrice((int) maxRangeValue);
			}
		});
		holder.rbRangeBar.setRangePinsByValue(mFilterDialog.getMinPrice(), mFilterDialog.getMaxPrice());
	}

	private void bindSales(HolderFilterSales holder, final Facet model) {
		holder.btnSwitch.setChecked(mFilterDialog.isOnlySales());
		holder.btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is stored first, so the reset and refresh that follow load products
				// with the new promo setting.
				mFilterDialog.setOnlySales(isChecked);

				mFilterDialog.getProductsFragment().reset(false);
				mFilterDialog.getProductsFragment().refreshData();
			}
		});

		holder.tvFilterName.setText(AppInstance.getContext().getString(R.string.search_filters_promo_only));
		// Tapping the row, outside the switch, opens the facet item page loaded with this model.
		CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				mFilterDialog.getFacetItemFragment().setLoadData(model);
				mFilterDialog.changePage(false);
			}
		});
	}

	private void bindFilter(final HolderFilter holder, final Facet model) {

		// Second and third category levels get no row of their own. Their selection is summarized
		// on the categoriesIds.first row by setFilterSelected.
		holder.vgLayout.setVisibility(model.getName().equals("categoriesIds.second")||model.getName().equals("categoriesIds.third") ? View.GONE : View.VISIBLE);

		int resource;
		// Only "unit" and "styleId" map to fixed strings. Every other facet name is looked up as a
		// resource name, and resource stays 0 to choose that path.
		switch (model.getName()) {
			case "unit":       resource = R.string.unit; break;
			case "styleId":    resource = R.string.form; break;
			default:           resource = 0;
		}

		if (resource > 0) {
			holder.tvFilterName.setText(mActivity.getString(resource));
		} else {
			holder.tvFilterName.setText(StringUtil.getStringByResourceName(model.getName()));
		}

		setFilterSelected(holder, model);
		CompatUtil.setOnClickListener(holder.vgLayout, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				mFilterDialog.getFacetItemFragment().setLoadData(model);
				mFilterDialog.changePage(false);
			}
		});
	}

	/**
	 * Builds the summary text. A sort row shows the dialog's sort, and a shop status row shows the
	 * display value of the search manager's shopStatus filter. The first category level shows only
	 * the deepest selected level, and other facets join their selected values.
	 */
	private void setFilterSelected(HolderFilter holder, Facet model) {
		StringBuilder sbSelected = new StringBuilder();
		// When items is null only the price check below can add text, so most rows get an empty
		// summary.
		if (model.getItems() != null) {
			switch (holder.getItemViewType()) {
				case 6:
					sbSelected.append(mFilterDialog.getSort());
					break;
				case 8:
					String value = mFilterDialog.getProductsFragment().getSearchManager().containsFacetFilter("shopStatus");
					sbSelected.append(SearchDTO.ShopStatus.displayValue(value));
					break;
			}

			if (model.getName().equals("categoriesIds.first")) {
				List<Facet.FacetItem> selects = new ArrayList<>();
				for (Facet.FacetItem item : model.getItems()) {
					if (item.isSelected()) {
						selects.add(item);
					}
				}

				// The last selected item is formatted with the key of its level. With two selected
				// items, the second is formatted under categoriesIds.second. Four or more selected
				// add nothing.
				if (selects.size() == 1) {
					sbSelected.append(Facets.stringFilterName(model.getName(), selects.get(0).getName()));
				} else if (selects.size() == 2) {
					sbSelected.append(Facets.stringFilterName("categoriesIds.second", selects.get(1).getName()));
				} else if (selects.size() == 3) {
					sbSelected.append(Facets.stringFilterName("categoriesIds.third", selects.get(2).getName()));
				}
			} else {
				for (Facet.FacetItem item : model.getItems()) {
					if (item.isSelected()) {
						// Separator rule: selected values "a" and "b" give "A, B", each formatted
						// by stringFilterName. The comma also follows any text already appended
						// for types 6 or 8.
						if (sbSelected.length() != 0) {
							sbSelected.append(", ");
						}
						sbSelected.append(Facets.stringFilterName(model.getName(), item.getName()));
					}
				}
			}
		}

		// A row whose name equals the localized price string shows the dialog's stored price text.
		if (model.getName().equals(mFragment.getString(R.string.price))) {
			sbSelected.append(mFilterDialog.getPriceText());
		}

		holder.tvFilterSelected.setText(sbSelected);
	}

	@Override
	public void addMarker() {
		// Markers and headers take an empty Facet, so items keeps one entry per adapter position
		// and items.get(position) stays aligned.
		addMarker(new Facet());
	}

	@Override
	public void addHeaderView(View view) {
		addHeaderView(new Facet(), view);
	}

	/**
	 * The sort row gets view type 6 and one item per entry of array_sort. Each item is tagged
	 * "sort", so the item adapter binds it as a single choice against the dialog's sort.
	 */
	public static Facet addSort() {
		Facet model = addFacet(6);
		model.setName(AppInstance.getContext().getString(R.string.sort_by));

		List<FacetItem> items = new ArrayList<>();
		String[] array = AppInstance.getContext().getResources().getStringArray(R.array.array_sort);
		for (String item : array) {
			FacetItem facetItem = new FacetItem();
			facetItem.setFacetName("sort");
			facetItem.setName(item);
			items.add(facetItem);
		}
		model.setItems(items);

		return model;
	}

	/**
	 * The sales row gets view type 7 and one item per ShopStatus value, each tagged "sales".
	 */
	public static Facet addSales() {
		Facet model = addFacet(7);
		model.setName("sales");

		List<FacetItem> items = new ArrayList<>();
		for (SearchDTO.ShopStatus status: SearchDTO.ShopStatus.values()) {
			FacetItem facetItem = new FacetItem();
			facetItem.setFacetName("sales");
			facetItem.setName(status.getName());
			items.add(facetItem);
		}
		model.setItems(items);

		return model;
	}

	/**
	 * The shop status row gets view type 8 and the same ShopStatus items, but tagged "shopStatus",
	 * so the item adapter shows their plain display values.
	 */
	public static Facet addShopStatus() {
		Facet model = addFacet(8);
		model.setName(AppInstance.getContext().getString(R.string.search_filters_shop_status));

		List<FacetItem> items = new ArrayList<>();
		for (SearchDTO.ShopStatus status: SearchDTO.ShopStatus.values()) {
			FacetItem facetItem = new FacetItem();
			facetItem.setFacetName("shopStatus");
			facetItem.setName(status.getName());
			items.add(facetItem);
		}
		model.setItems(items);

		return model;
	}

	public static Facet addPrice() {
		// Price and size rows carry no items; their contents come from the dialog at bind time.
		return addFacet(3);
	}

	public static Facet addSize() {
		return addFacet(4);
	}

	public static Facet addSubTitle(String title) {
		Facet models = new Facet();
		// Id -5 becomes view type 5, the sub header.
		models.setId(-5);
		models.setName(title);

		return models;
	}

	// Synthetic entries carry their view type as a negative id
	private static Facet addFacet(int resource) {
		Facet models = new Facet();
		// For example, addFacet(6) gives id -6, which getItemViewType maps back to view type 6.
		models.setId(-resource);

		return models;
	}

	@Override
	public int getItemViewType(int position) {
		Facet facet = items.get(position);
		int itemViewType = super.getItemViewType(position);
		// Only rows the superclass reports as type 0 with a non-null id are remapped. Ids -3 to -8
		// become types 3 to 8, and any other id keeps the superclass type.
		if (itemViewType == 0 && facet.getId() != null) {
			if (facet.getId() == -3) {
				return 3;

			} else if (facet.getId() == -4) {
				return 4;

			} else if (facet.getId() == -5) {
				return 5;

			} else if (facet.getId() == -6) {
				return 6;

			} else if (facet.getId() == -7) {
				return 7;

			} else if (facet.getId() == -8) {
				return 8;
			}
		}
		return itemViewType;
	}
}
