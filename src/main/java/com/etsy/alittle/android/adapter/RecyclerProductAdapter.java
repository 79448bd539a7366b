/*
 * Binds products into a span-based grid of cards showing picture, title, price, an optional promo,
 * a like button, and optional add-to-cart and shop-name views. onCreateViewHolder builds a
 * HolderProduct for view type 0 and leaves other types to the superclass. onBindViewHolder fills
 * that holder from the inherited items list and wires clicks that send analytics and navigate to
 * the product or seller screen. itemIds collects product ids in the order addAll receives them and
 * is reset by removeAll; product clicks read it by list position with any header row subtracted.
 * getSpanByPosition splits a 12-span row among getColumnNumber columns.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnAddCartProductClickListener;
import com.etsy.alittle.android.listener.OnLikeProductClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.DynamicHeightImageView;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class RecyclerProductAdapter extends RecyclerGridAdapter<Product> {

    /**
     * Holds the views of one product card. The constructor reads ivProductPicture straight after
     * super(itemView), so the injected fields must already be set by then; a height ratio of 1.0
     * matches the square picture requested in handleLoadPicture.
     */
    public class HolderProduct extends RecyclerGridViewHolder {

        @InjectView(R.id.product_image)
        public DynamicHeightImageView ivProductPicture;
        @InjectView(R.id.product_price)
        public PriceTextView tvProductPrice;
        @InjectView(R.id.product_discount_price_promo)
        public TextView tvProductDiscountPricePromo;
        @InjectView(R.id.product_name)
        public TextView tvProductName;
        @InjectView(R.id.product_shop_name)
        public HidableTextView tvProductShopName;
        @InjectView(R.id.product_free_shipping_fee)
        public HidableTextView htvFreeShippingFee;
        @InjectView(R.id.product_add_cart_button)
        public ImageView btnAddCart;
        @InjectView(R.id.product_like_button)
        public ImageView btnLike;
        @InjectView(R.id.item_product_layout)
        public View vLayout;

        public HolderProduct(final View itemView) {
            super(itemView);
            ivProductPicture.setHeightRatio(1.0);
        }
    }

    private static final String TAG = RecyclerProductAdapter.class.getSimpleName();
    /**
     * Product ids indexed by position within the product list, which is the adapter position minus
     * the header row, so it must stay aligned with the products in items.
     */
    private ArrayList<Integer> itemIds = new ArrayList<>();
    /**
     * Read once when the adapter is built, so a later change to the flag does not reach an
     * existing adapter.
     */
    private boolean isAddToCartFromFavoritesEnabled = ConfigService.isFeatureEnabled("AddToCartFromFavorites");

    public RecyclerProductAdapter(final Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    /**
     * Taken from a resource so the column count can differ per device configuration; it must
     * divide getSpanCount evenly.
     */
    protected int getColumnNumber() {
        return mFragment.getResources().getInteger(R.integer.column_number_products);
    }

    protected int getViewHolderLayoutId() {
        return R.layout.item_product;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            // Type 0 is a product card; header, footer and any other types are built by the
            // superclass.
            case 0:
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(getViewHolderLayoutId(), viewGroup, false);
                holder = new HolderProduct(view);
                break;
            default:
                holder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        super.onBindViewHolder(viewHolder, position);

        // Header and footer rows carry no product data, so binding stops after the superclass has
        // handled them.
        if (viewHolder instanceof Footer || viewHolder instanceof Header) {
            return;
        }

        // Header and marker rows are placeholder Product entries in items, so the adapter position
        // indexes items directly.
        final Product model = items.get(position);

        if (viewHolder instanceof HolderProduct) {
            final HolderProduct holder = (HolderProduct) viewHolder;

            holder.tvProductName.setText(model.getTitle());
            holder.tvProductPrice.setSingleText(model.getPrice(), model.getDiscountPrice());
            // The promo label shows only for a positive promo value; zero or negative hides it.
            holder.tvProductDiscountPricePromo.setVisibility(model.getPromo() > 0 ? View.VISIBLE : View.GONE);
            holder.tvProductDiscountPricePromo.setText(model.getDisplayPromo());

            CompatUtil.setOnClickListener(holder.btnLike, new OnLikeProductClickListener(mFragment, model, holder.btnLike, "product_listing"), false);

            // btnAddCart and tvProductShopName may be absent from the inflated layout, because
            // subclasses can change it through getViewHolderLayoutId, so both are null-checked.
            if (holder.btnAddCart != null) {
                holder.btnAddCart.setVisibility(isAddToCartFromFavoritesEnabled ? View.VISIBLE : View.GONE);
                holder.btnAddCart.setOnClickListener(new OnAddCartProductClickListener(mFragment, model, holder.btnAddCart));
            }

            CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(final View v) {
                    // Uses the position captured at bind time. For example, with a header, adapter
                    // position 3 becomes product index 2, which is used both for analytics and for
                    // the itemIds lookup.
                    final int posInProductList = position - (hasHeader() ? 1 : 0);

                    AnalyticsService.sendProductClickEvent(model,
                            AnalyticsService.ProductList.fromSource(mFragment),
                            posInProductList);

                    Navigator.navigate(mActivity, "alm:///products", new Navigator.Param(
                            "product_id",
                            itemIds.get(posInProductList)));
                }
            });

            if (holder.tvProductShopName != null) {

                holder.tvProductShopName.setText(model.getSellerNickname());

                CompatUtil.setOnClickListener(holder.tvProductShopName, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        AnalyticsService.sendEvent(AnalyticsService.Category.SHOP,
                                "view_from_vignette",
                                AnalyticsService.Gesture.TAP);

                        // The seller id comes from the bound model, not from itemIds, so no
                        // position arithmetic is needed here.
                        Navigator.navigate(holder.itemView.getContext(), "alm:///sellers/{seller_id}",
                                new Navigator.Param("seller_id", model.getSellerId()));
                    }
                });

            }

            // Kept in an overridable method so subclasses can load the picture differently.
            handleLoadPicture(model, holder);
        }
    }

    protected void handleLoadPicture(final Product model, final HolderProduct holder) {
        ProductPictureUtil.loadSquare(model, holder.ivProductPicture);
    }

    @Override
    public int getSpanByPosition(int position) {
        int span;

        final int viewType = getItemViewType(position);

        if (viewType == 0) {
            // A card takes 12 / columns spans. For example, 3 columns give 4 spans per card and 4
            // columns give 3.
            span = getSpanCount() / getColumnNumber();
        } else if (viewType == 2 || viewType == 1) {
            // Types 1 and 2 fill the whole row. Unknown types are logged and also fill the whole
            // row, so the grid still lays out.
            span = getSpanCount();
        } else {
            Logger.e(TAG, "this type is not handled yet.");
            span = getSpanCount();
        }

        return span;
    }

    @Override
    public int getSpanCount() {
        // 12 divides evenly by 2, 3 and 4 columns, so getSpanByPosition gives each cell a whole number of spans
        return 12;
    }

    @Override
    public void addMarker() {
        // An empty Product stands in for the marker row so that items stays a list of Product.
        addMarker(new Product());
    }

    @Override
    public void addHeaderView(final View headerView) {
        // Like the marker, the header occupies an empty Product entry in items, which is why
        // product positions are shifted by one when a header exists.
        addHeaderView(new Product(), headerView);
    }

    @Override
    public void addAll(final List<Product> listProduct) {
        super.addAll(listProduct);

        // Points footerPosition at the last entry of items after appending. For example, 20
        // entries give 19.
        footerPosition = this.items.size() - 1;

        // Ids are appended, never cleared here, so successive pages accumulate in the same order
        // as items.
        for (final Product lp : listProduct) {
            itemIds.add(lp.getId());
        }

        // One impressions event per batch, covering only the newly added products.
        AnalyticsService.sendProductImpressionsEvent(listProduct,
                AnalyticsService.ProductList.fromSource(mFragment));
    }

    @Override
    public void removeAll(final boolean removeHeader) {
        super.removeAll(removeHeader);
        // Replaced with an empty list so the next addAll fills ids from index 0 again.
        itemIds = new ArrayList<>();
    }
}
