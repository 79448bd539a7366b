/*
 * Lists catalog products, each row showing a picture, title, id, quantity button and price, and
 * opening the product's catalog page on tap. View type 0 rows use HolderOrder, and every other
 * type goes to the base adapter. A single injected quantity dialog serves every row: a row's
 * quantity button shows it for that product, and any text change in it calls onEditQuantity on the
 * owning catalog fragment.
 */
package com.etsy.alittle.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.etsy.alittle.android.entity.common.AlittleButtonThemes;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.fragment.catalog.AbstractCatalogFragment;
import com.etsy.alittle.android.fragment.catalog.CatalogProductQuantityDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnTextChangedListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.AlittleTextView;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.ui.view.StrikedPriceTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class RecyclerCatalogAdapter extends RecyclerEntityAdapter<Product> {

    private static final String TAG = RecyclerCatalogAdapter.class
            .getSimpleName();

    /**
     * Views of one catalog product row.
     */
    public static class HolderOrder extends RecyclerBaseViewHolder {

        @InjectView(R.id.catalog_product_image)
        RoundedImageView ivProductImage;

        @InjectView(R.id.catalog_product_title)
        TextView tvProductTitle;

        @InjectView(R.id.catalog_product_id)
        TextView tvProductId;

        @InjectView(R.id.catalog_product_amount_frame)
        FrameLayout flProductAmount;

        @InjectView(R.id.catalog_product_discount_price)
        StrikedPriceTextView tvProductDiscountPrice;

        @InjectView(R.id.catalog_product_price)
        PriceTextView tvProductPrice;

        @InjectView(R.id.catalog_layout)
        View vLayout;

        public HolderOrder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by all rows; each show call passes the tapped product.
     */
    @Inject
    private CatalogProductQuantityDialogFragment mQuantityDialog;

    public RecyclerCatalogAdapter(final AbstractCatalogFragment fragment) {
        super(fragment.getActivity(), fragment);
        // Registered once here, so every quantity edit reaches the fragment's onEditQuantity.
        mQuantityDialog
                .setOnTextChangedListener(new OnTextChangedListener() {
                    @Override
                    public void textChanged(final String newValue) {
                        fragment.onEditQuantity();
                    }
                });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                      int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 is a product row; other types come from the base adapter.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.item_catalog, viewGroup, false);
            holder = new HolderOrder(v);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return holder;
    }

    @Override
    public void addMarker() {
        // An empty Product is the entity stored for the marker row.
        addMarker(new Product());
    }

    @Override
    public void addHeaderView(View headerView) {
        // An empty Product is likewise the entity stored for the header row.
        super.addHeaderView(new Product(), headerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
            final int position) {
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof RecyclerEntityAdapter.Footer
                || viewHolder instanceof RecyclerEntityAdapter.Header) {
            // NOP.
        } else {
            final Product model = items.get(position);
            // Any holder that is not a header or footer is treated as a product row.
            HolderOrder holder = (HolderOrder) viewHolder;
            // Without a first picture or its "_236x236" variance, null is passed to load.
            holder.ivProductImage
                    .load(model.getFirstPicture() != null
                                    && model.getFirstPicture().getVariances() != null
                                    && model.getFirstPicture().getVariances().get("_236x236") != null
                            ? model
                                    .getFirstPicture()
                                    .getVariances()
                                    .get("_236x236")
                                    .getUrl()
                            : null);
            holder.tvProductTitle.setText(model.getTitle());
            // The id text comes from the catalog_id format string.
            holder.tvProductId.setText(StringUtil.format(mFragment.getString(R.string.catalog_id), model.getId()));
            // A new quantity button is built on each bind. A quantity of 0 uses the WARNING color
            // and any other quantity, such as 5, uses ACTION. Tapping it opens the quantity dialog
            // for this product.
            final AlittleTextView tv = new AlittleTextView(
                    mFragment.getContext(), AlittleButtonThemes.Style.HOLLOW,
                    model.getQuantityAvailable() == 0 ? AlittleButtonThemes.Color.WARNING : AlittleButtonThemes.Color.ACTION,
                    StringUtil.format(mFragment.getString(R.string.catalog_quantity), model.getQuantityAvailable()), true,
                    new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View view) {
                            mQuantityDialog.show(model, mFragment.getChildFragmentManager(), "quantityCatalogDialog");
                        }
                    });
            // Cleared first because the holder may be recycled and would otherwise keep the
            // previous row's button alongside the new one.
            holder.flProductAmount.removeAllViews();
            holder.flProductAmount.addView(tv);

			// On sale or pre-sale, both price views get the price and discount price and the
			// struck view is shown; a null meta counts as no sale.
			if (model.getMeta() != null
					&& (model.getMeta().isSales() || model.getMeta()
							.isPreSales())) {
				holder.tvProductDiscountPrice.setVisibility(View.VISIBLE);
				holder.tvProductPrice.setText(model.getPrice(),
						model.getDiscountPrice());
				holder.tvProductDiscountPrice.setText(model.getPrice(),
						model.getDiscountPrice());
			} else {
			    // Without a sale, the plain formatted price is shown and the struck view is
			    // emptied and hidden, which also resets a recycled holder that showed a sale.
			    holder.tvProductPrice.setText(StringUtil.formattedPrice(model.getPrice()));
                holder.tvProductDiscountPrice
                        .setText((String) null);
                holder.tvProductDiscountPrice
                        .setVisibility(View.GONE);
            }

            // A tap anywhere on the row opens the catalog product page, filling {id} with the
            // product id.
            CompatUtil.setOnClickListener(holder.vLayout,
                    new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            Navigator.navigate(mActivity,
                                    "alm:///catalog/products/{id}", new Navigator.Param(
                                            "id", model.getId()));
                        }
                    });
        }
    }
}
