/*
 * Shows a seller's products in a RecyclerView, with an optional row that links to the seller's
 * shop. Each row is a Product whose id picks its view type: -1 gives type 1 (progress marker), -3
 * gives type 3 (shop link), -2 gives type 2, and any other id gives type 0 (product card). Type 2
 * and unknown types are built by the superclass. addGoShop stores the shop image URL that binding
 * of the shop row reads, so it must run before that row is bound. Tapping the shop row logs
 * analytics and navigates to the seller page.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerShopProductsAdapter extends RecyclerProductAdapter {

    private static final String TAG = RecyclerShopProductsAdapter.class.getSimpleName();

    /**
     * Seller id used for navigation. 0 means unset, and then the first listed product's seller id
     * is used instead.
     */
    private int mShopId;

    /**
     * Image URL for the shop row, set only by addGoShop. A null or empty value leaves the picture
     * unloaded and logs an error at bind time.
     */
    private String mShopUrl;

    public RecyclerShopProductsAdapter(final Fragment fragment, final int shopId) {
        super(fragment);
        this.mShopId = shopId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product_small, viewGroup, false);
            viewHolder = new HolderProduct(itemView);
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_go_shop_small, viewGroup, false);
            viewHolder = new HolderShop(itemView);
        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.marker_progress_small, viewGroup, false);
            viewHolder = new Footer(itemView);
        } else {
            // Type 2 and any type not handled here fall through to the superclass.
            viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The superclass binds first, so product cards are filled there; this method adds only the
        // shop-row behaviour.
        super.onBindViewHolder(viewHolder, position);
        // Marker and header rows need nothing further here, so no model is read for them.
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;

        // For the shop row this is the placeholder Product with id -3, and it is what the click
        // event reports.
        final Product model = items.get(position);

        if (viewHolder instanceof HolderShop) {
            final HolderShop holder = (HolderShop) viewHolder;
            if (mShopUrl != null && !mShopUrl.isEmpty()) {
                holder.ivSellerPicture.load(mShopUrl);
            } else {
                Logger.e(TAG, "the variable mShopUrl must be set before loading the image.");
            }
            CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // With an empty list there is no product to fall back on for the seller id, so
                    // the tap does nothing.
                    if (items.size() != 0) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.SHOP, "view_from_seller_last_products", AnalyticsService.Gesture.TAP);
                        // Send product click event
                        AnalyticsService.sendProductClickEvent(model, AnalyticsService.ProductList.SAME_SELLER, position);
                        // Example: with shopId 0 and a first product from seller 42, the tap opens
                        // seller 42.
                        int sellerId = (mShopId != 0) ? mShopId : items.get(0).getSellerId();
                        Navigator.navigate(mActivity,
                                "alm:///sellers/{seller_id}",
                                new Navigator.Param("seller_id", sellerId));
                    }
                }
            });
        }
    }

    @Override
    protected void handleLoadPicture(Product model, HolderProduct holder) {
        // Product cards in this list use the square variant of the product picture.
        ProductPictureUtil.loadSquare(model, holder.ivProductPicture);
    }

    @Override
    public void addMarker() {
        // A blank Product serves as the marker row's entity, because the list holds only Products.
        addMarker(new Product());
    }

    @Override
    public void addHeaderView(final View view) {
        addHeaderView(new Product(), view);
    }

    public void addGoShop(String shopUrl) {
        this.mShopUrl = shopUrl;
        Product shop = new Product();
        // -3 is the id that getItemViewType maps to the shop row.
        shop.setId(-3);
        // The entry at footerPosition moves down one slot, and footerPosition is then reset to the
        // last index. Example: 6 items with footerPosition 5 become 7 items, with the shop row at
        // 5 and footerPosition 6.
        items.add(footerPosition, shop);
        footerPosition = items.size() - 1;
        // A full refresh rebinds every row, including the new shop row that reads mShopUrl.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Product model = items.get(position);
        return (model.getId() == -1) ? 1 : (model.getId() == -2) ? 2 : (model.getId() == -3) ? 3 : 0;
    }


    /**
     * Holder for the shop link row. vLayout receives the tap and ivSellerPicture shows the shop
     * image.
     */
    public static final class HolderShop extends RecyclerBaseViewHolder {

        @InjectView(R.id.item_go_seller_shop_layout)
        public View vLayout;

        @InjectView(R.id.seller_image)
        public RoundedImageView ivSellerPicture;

        public HolderShop(View itemView) {
            super(itemView);
        }
    }
}
