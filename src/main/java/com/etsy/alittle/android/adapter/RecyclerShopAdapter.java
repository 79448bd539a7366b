/*
 * Lists sellers, each with an avatar, a username, a seller like button and a horizontal strip of
 * up to PRODUCT_NUMBER_BY_SELLER of the seller's latest products. onBindViewHolder hands the row
 * to the static fillHolder, which shows or hides each product slot and records each product id in
 * productsPlace by slot index. onBindViewHolder then attaches tap handlers that read those ids to
 * open the product page. Each tap also sends timing analytics measured from the moment the adapter
 * was created, and a one-time first-tap timing is guarded by mAnalyticsFirstClick.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnLikeProductClickListener;
import com.etsy.alittle.android.listener.OnLikeSellerClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.Date;

import roboguice.inject.InjectView;

public class RecyclerShopAdapter extends RecyclerEntityAdapter<User> {

	@SuppressWarnings({"UnusedDeclaration"})
	private static final String TAG = RecyclerShopAdapter.class.getSimpleName();
	/**
	 * Read once from resources when the class loads; every Holder array is sized by it, so the
	 * products container in the layout must have at least this many children.
	 */
	private static final int PRODUCT_NUMBER_BY_SELLER = AppInstance.getContext().getResources().getInteger(R.integer.shop_horizontal_product_number);

	// Analytics
	private boolean mAnalyticsFirstClick = false;
	/**
	 * Taken when the adapter is built; every tap timing is the difference between the tap time and
	 * this value.
	 */
	private long mAnalyticsStartTime = new Date().getTime();


	public RecyclerShopAdapter(final Activity activity, Fragment fragment) {
		super(activity, fragment);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder;
		if (viewType == 0) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shop_cart, viewGroup, false);
			holder = new Holder(view);
		} else {
			holder = super.onCreateViewHolder(viewGroup, viewType);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);
		if (!(holder instanceof Footer) && !(holder instanceof Header)) {
			final User model = items.get(position);
			final Holder holderShop = (Holder) holder;
			// A new list for each bind, so a recycled holder never opens product ids left over
			// from the seller it showed before.
			final ArrayList<Integer> productsPlace = new ArrayList<Integer>();
			fillHolder(holderShop, model, mFragment, productsPlace);

			// set listener on each product image
			for (int i = 0; i < PRODUCT_NUMBER_BY_SELLER && model.getLastProducts() != null && i < model.getLastProducts().size(); i++) {
				final int productIndex = i;
				// The tap target is the image's grandparent, so the whole product cell is
				// clickable, not only the image.
				final View imageParent = (View) holderShop.tvProductImages[i].getParent().getParent();
				CompatUtil.setOnClickListener(imageParent, new TrackingOnClickListener() {
					@SuppressWarnings("ConstantConditions")
					@Override
					public void onViewClick(View view) {
						// The first-tap timing is sent once for each adapter instance; the general
						// tap timing is sent on every tap.
						if (!mAnalyticsFirstClick) {
							AnalyticsService.sendTiming(AnalyticsService.Category.SHOP, new Date().getTime() - mAnalyticsStartTime,
									"time_to_first_tap_shop", "Time to first tap a shop");
							mAnalyticsFirstClick = true;
						}
						AnalyticsService.sendTiming(AnalyticsService.Category.SHOP, new Date().getTime() - mAnalyticsStartTime,
								"time_to_tap_shop", "Time to tap a shop");
						AnalyticsService.sendProductClickEvent(model.getLastProducts().get(productIndex),
								AnalyticsService.ProductList.fromSource(mFragment), productIndex);
						// productsPlace holds, at productIndex, the id that fillHolder stored for
						// the same slot.
						Navigator.navigate(mActivity, "alm:///products", new Navigator.Param("product_id", productsPlace.get(productIndex)));
					}
				});
			}
		}
	}

	/**
	 * Static and given the fragment as a parameter, so it reads no adapter state; productsPlace
	 * must be empty when it is passed in.
	 */
	public static void fillHolder(final Holder holderShop, final User model, final Fragment fragment, final ArrayList<Integer> productsPlace) {
		for (int i = 0; i < PRODUCT_NUMBER_BY_SELLER; i++) {
			// Slots beyond the seller's products are hidden; for example, with four slots and two
			// products, slots 0 and 1 show and slots 2 and 3 are gone.
			if (model.getLastProducts() != null && i < model.getLastProducts().size()) {
				holderShop.layouts[i].setVisibility(View.VISIBLE);
				// add(i, ...) works because i runs up from 0 over contiguous slots, so it always
				// equals the current list size.
				productsPlace.add(i, model.getLastProducts().get(i).getId());
			} else {
				holderShop.layouts[i].setVisibility(View.GONE);
			}
		}
		// Recycled holders keep their scroll offset, so the strip is moved back to the start on
		// each bind.
		holderShop.scrollView.smoothScrollTo(0, 0);
		holderShop.ivInfoImage.load(model.getAvatarUrl());
		CompatUtil.setOnClickListener((View) holderShop.ivInfoImage.getParent(), new TrackingOnClickListener() {
			@Override
			public void onViewClick(View view) {
				Navigator.navigate(fragment.getContext(), "alm:///sellers/{seller_id}", new Navigator.Param("seller_id", model.getId()));
			}
		});
		holderShop.tvInfoText.setText(model.getUsername());
		CompatUtil.setOnClickListener(holderShop.btnLike, new OnLikeSellerClickListener(fragment, model, holderShop.btnLike, "horizontal_product_listing"), false);


		// set image and description
		for (int i = 0; i < PRODUCT_NUMBER_BY_SELLER && model.getLastProducts() != null && i < model.getLastProducts().size(); i++) {
			Product product = model.getLastProducts().get(i);
			// The image source is the first picture, then the Algolia picture; a product with
			// neither has its slot hidden, though its text and like button are still set.
			if (product.getFirstPicture() != null) {
				holderShop.layouts[i].setVisibility(View.VISIBLE);
				ProductPictureUtil.loadSquare(product, holderShop.tvProductImages[i]);
			} else if (product.getAlgoliaPicture() != null ) {
				holderShop.layouts[i].setVisibility(View.VISIBLE);
				ImageService.load(product.getAlgoliaPicture(), holderShop.tvProductImages[i]);
			}
			else {
				holderShop.layouts[i].setVisibility(View.GONE);
			}
			CompatUtil.setOnClickListener(holderShop.btnLikes[i], new OnLikeProductClickListener(fragment, product, holderShop.btnLikes[i],
					"horizontal_product_listing"), false);
			holderShop.tvProductNames[i].setText(product.getTitle());
			holderShop.tvProductPrices[i].setSingleText(product.getPrice(), product.getDiscountPrice());
			// The promo label is shown only when the promo value is above zero.
			holderShop.tvProductPromos[i].setVisibility(product.getPromo() > 0 ? View.VISIBLE : View.GONE);
			holderShop.tvProductPromos[i].setText(product.getDisplayPromo());
		}
		holderShop.ivSellerImage.load(model.getAvatarUrl());
		CompatUtil.setOnClickListener((View) holderShop.ivSellerImage.getParent(), new TrackingOnClickListener() {
			@Override
			public void onViewClick(View view) {
				Navigator.navigate(fragment.getContext(), "alm:///sellers/{seller_id}", new Navigator.Param("seller_id", model.getId()));
			}
		});
		// Impressions for every product in the list are sent on each bind, including ones beyond
		// the visible slots.
		if (model.getLastProducts() != null) {
			AnalyticsService.sendProductImpressionsEvent(model.getLastProducts(), AnalyticsService.ProductList.fromSource(fragment));
		}
	}

	@Override
	public void addMarker() {
		addMarker(new User());
	}

	@Override
	public void addHeaderView(View view) {
		addHeaderView(new User(), view);
	}

	/**
	 * Holds a seller row, whose product slot views are looked up by hand into parallel arrays
	 * indexed by slot.
	 */
	public static class Holder extends RecyclerBaseViewHolder {
		@InjectView(R.id.item_shop_cart_title)
		public HidableTextView htvShopCartTitle;
		@InjectView(R.id.info_text)
		public TextView tvInfoText;
		@InjectView(R.id.info_image)
		public RoundedImageView ivInfoImage;
		@InjectView(R.id.seller_image)
		public RoundedImageView ivSellerImage;
		@InjectView(R.id.product_like_button)
		public ImageView btnLike;
		@InjectView(R.id.scroll_view)
		public HorizontalScrollView scrollView;

		// contain all the views that represent the product
		public ViewGroup[] layouts = new ViewGroup[PRODUCT_NUMBER_BY_SELLER];
		public TextView[] tvProductNames = new TextView[PRODUCT_NUMBER_BY_SELLER];
		public ImageView[] btnLikes = new ImageView[PRODUCT_NUMBER_BY_SELLER];
		public ImageView[] tvProductImages = new ImageView[PRODUCT_NUMBER_BY_SELLER];
		public PriceTextView[] tvProductPrices = new PriceTextView[PRODUCT_NUMBER_BY_SELLER];
		public TextView[] tvProductPromos = new TextView[PRODUCT_NUMBER_BY_SELLER];

		public Holder(final View itemView) {
			super(itemView);
			for (int i = 0; i < PRODUCT_NUMBER_BY_SELLER; i++) {
				// Slot i is the i-th child of the products container, and each slot's views are
				// found inside that child.
				layouts[i] = (ViewGroup) ((ViewGroup) itemView.findViewById(R.id.products)).getChildAt(i);
				tvProductNames[i] = (TextView) layouts[i].findViewById(R.id.product_name);
				btnLikes[i] = (ImageView) layouts[i].findViewById(R.id.product_like_button);
				tvProductImages[i] = (ImageView) layouts[i].findViewById(R.id.product_image);
				tvProductPrices[i] = (PriceTextView) layouts[i].findViewById(R.id.product_price);
				tvProductPromos[i] = (TextView) layouts[i].findViewById(R.id.product_discount_price_promo);
			}
		}
	}
}
