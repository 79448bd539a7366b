/*
 * Feeds a 12-span grid of mixed seller and product cards, plus the header, footer and marker rows
 * that the parent adapter handles. getItemViewType turns the parent's plain type 0 into 3 for a
 * SellerItem or 4 for a ProductItem. onCreateViewHolder inflates the matching card layout for
 * those types, and getSpanByPosition sizes each row from the same type. onBindViewHolder fills the
 * card and wires its like, seller and product clicks. The three methods must stay in step, because
 * binding casts the holder by the model's class, not by the view type.
 */
package com.etsy.alittle.android.adapter;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnLikeProductClickListener;
import com.etsy.alittle.android.listener.OnLikeSellerClickListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.PicturesRelativeLayout;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittle.android.util.RatingBarUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerTypedItemAdapter extends RecyclerGridAdapter<Widget.Template.AdditionalContent.TypedItem> {
    private static final String TAG = RecyclerTypedItemAdapter.class.getSimpleName();
    /**
     * Both column counts are read once, when the class is first loaded, through
     * AppInstance.getContext(). That context is only set in AppInstance.onCreate, so this class
     * must not load earlier. Each count must be a positive divisor of the 12 spans. For example, 3
     * columns give span 4 each, while 5 would give span 2 and fit 6 cards per row instead of 5. A
     * count of 0 would throw ArithmeticException in getSpanByPosition.
     */
    private static final int COLUMN_NUMBER_PRODUCTS = AppInstance.getContext().getResources().
                                getInteger(R.integer.column_number_products);
    private static final int COLUMN_NUMBER_SELLERS = AppInstance.getContext().getResources().
                                getInteger(R.integer.column_number_sellers);

    public RecyclerTypedItemAdapter(Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    @Override
    public long getItemId(int position) {
        // The row position indexes items directly. addMarker and addHeaderView pass a placeholder
        // item along with their rows.
        return items.get(position).getItemId();
    }

    @Override
    public int getSpanCount() {
        // 12 divides evenly by 1, 2, 3, 4 and 6, so column counts among those fill a row exactly.
        return 12;
    }

    @Override
    public int getSpanByPosition(int position) {
        int type = getItemViewType(position);
        int spanSize;

        // view types: 3 = seller, 4 = product, 1 and 2 take the full row
        if (type == 3) {
            // Example: with 12 spans and 2 seller columns, each seller card takes 12 / 2 = 6
            // spans.
            spanSize = getSpanCount() / (COLUMN_NUMBER_SELLERS);
        } else if (type == 4) {
            spanSize = getSpanCount() / (COLUMN_NUMBER_PRODUCTS);
        } else if (type  == 2
                || type  == 1) {
            spanSize = getSpanCount();
        } else {
            // Any other type, such as the 0 that getItemViewType keeps for a model that is neither
            // seller nor product, is logged and still given a full row.
            Logger.e(TAG, "this type is not handled yet.");
            spanSize = getSpanCount();
        }

        return spanSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Only types 3 and 4 get their own layouts here. Every other type, including an unmapped
        // 0, is built by the parent adapter.
        if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_seller_small, parent, false);
            viewHolder = new HolderSeller(v);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_small, parent, false);
            viewHolder = new HolderProduct(v);
        } else {
            viewHolder = super.onCreateViewHolder(parent, viewType);
        }

        return viewHolder;
    }

    @Override
    public void addMarker() {
        // The marker is backed by an empty TypedItem, which is neither a SellerItem nor a
        // ProductItem, so onBindViewHolder fills nothing for it.
        addMarker(new Widget.Template.AdditionalContent.TypedItem());
    }

    @Override
    public void addHeaderView(View header) {
        // Same pattern as addMarker: the header view is paired with an empty placeholder item.
        addHeaderView(new Widget.Template.AdditionalContent.TypedItem(), header);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The parent binds first. Header and footer holders have nothing more to fill, and
        // returning early keeps them out of the casts below.
        super.onBindViewHolder(holder, position);
        if (holder instanceof RecyclerEntityAdapter.Footer || holder instanceof RecyclerEntityAdapter.Header) {
            return;
        }
        final Widget.Template.AdditionalContent.TypedItem model = items.get(position);

        // The holder casts below rely on getItemViewType having mapped this same model class to 3
        // or 4, so that onCreateViewHolder built the matching holder.
        if (model instanceof Widget.Template.AdditionalContent.SellerItem) {
            final User sellerModel = ((Widget.Template.AdditionalContent.SellerItem) items.get(position)).getItem();
            final HolderSeller viewHolder = (HolderSeller) holder;

            // Every field is set on each bind, because RecyclerView reuses holders across
            // positions and a holder would otherwise keep the previous item's values.
            viewHolder.firstListPosition = items.get(position).getFirstListPosition();

            viewHolder.ivSellerImage.load(sellerModel.getAvatarUrl());
            viewHolder.tvSellerName.setText(sellerModel.getUsername());
            RatingBarUtil.setRatingBarColors(mActivity, viewHolder.rbSellerRating);
            // A rating of 0 or less hides the bar.
            viewHolder.rbSellerRating.setVisibility(sellerModel.getRatingValue() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.rbSellerRating.setRating(sellerModel.getRatingValue());

            CompatUtil.setOnClickListener(viewHolder.btnLike,
                    new OnLikeSellerClickListener(mFragment, sellerModel, viewHolder.btnLike, "seller_listing", true), false);
            CompatUtil.setOnClickListener(viewHolder.cvSellerLayout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // The seller's id fills the {seller_id} placeholder of the route.
                    Navigator.navigate(mActivity, "alm:///sellers/{seller_id}", new Navigator.Param("seller_id", sellerModel.getId()));
                }
            });
            viewHolder.prlSellerPictures.setProductsImages(sellerModel.getLastProducts());

        } else if (model instanceof Widget.Template.AdditionalContent.ProductItem) {
            final Product productModel = ((Widget.Template.AdditionalContent.ProductItem) items.get(position)).getItem();
            final HolderProduct viewHolder = (HolderProduct) holder;

            viewHolder.firstListPosition = items.get(position).getFirstListPosition();

            viewHolder.tvProductName.setText(productModel.getTitle());
            viewHolder.tvProductPrice.setSingleText(productModel.getPrice(), productModel.getDiscountPrice());
            viewHolder.tvProductShopName.setText(productModel.getSellerNickname());

            CompatUtil.setOnClickListener(viewHolder.btnLike, new OnLikeProductClickListener(mFragment, productModel, viewHolder.btnLike, "product_listing"), false);
            // Color.parseColor throws IllegalArgumentException if the picture's main colour string
            // is not a valid colour.
            if (productModel.getFirstPicture() != null) {
                viewHolder.ivProductPicture.setBackgroundColor(ColorUtil.lighten(Color
                        .parseColor(productModel.getFirstPicture().getMainColor())));

                // A picture without a "_236x236" variance leaves the view cleared.
                ProductPictureUtil.loadSquare(productModel, viewHolder.ivProductPicture);
            }

            // Tapping the shop name opens the seller by the product's seller id, while tapping the
            // card opens the product itself.
            CompatUtil.setOnClickListener(viewHolder.tvProductShopName, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    Navigator.navigate(mActivity, "alm:///sellers/{seller_id}",
                            new Navigator.Param("seller_id", productModel.getSellerId()));
                }
            });
            CompatUtil.setOnClickListener(viewHolder.cvProductLayout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // model.getId() is the id of the TypedItem at this position, used here as the
                    // product id.
                    Navigator.navigate(mActivity, "alm:///products/{product_id}", new Navigator.Param("product_id", model.getId()));
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        Widget.Template.AdditionalContent.TypedItem model = items.get(position);

        // The parent decides header, footer and marker types first; only its plain type 0 is split
        // further.
        int type = super.getItemViewType(position);
        // 0 is a plain item; map it to seller (3) or product (4)
        if (type == 0) {
            if (model instanceof Widget.Template.AdditionalContent.SellerItem) {
                type = 3;
            } else if (model instanceof Widget.Template.AdditionalContent.ProductItem) {
                type = 4;
            } else {
                // An item of any other class keeps type 0 and is logged. onCreateViewHolder then
                // falls back to the parent, and getSpanByPosition gives it a full row.
                Logger.e(TAG, "this type is not handled yet.");
            }
        }
        return type;
    }

    public static final class HolderProduct extends RecyclerGridAdapter.RecyclerGridViewHolder {
        @InjectView(R.id.item_product_layout)
        public CardView cvProductLayout;
        @InjectView(R.id.product_image)
        public ImageView ivProductPicture;
        @InjectView(R.id.product_name)
        public TextView tvProductName;
        public ImageView btnLike;
        @InjectView(R.id.product_price)
        public PriceTextView tvProductPrice;
        @InjectView(R.id.product_shop_name)
        public HidableTextView tvProductShopName;

        public HolderProduct(View itemView) {
            super(itemView);
            btnLike = (ImageView) itemView.findViewById(R.id.product_like_button);
        }
    }

    /**
     * Mirrors HolderProduct for seller cards; its btnLike is looked up by the seller like-button
     * id.
     */
    public static class HolderSeller extends RecyclerGridAdapter.RecyclerGridViewHolder {
        @InjectView(R.id.item_seller_layout)
        public CardView cvSellerLayout;
        @InjectView(R.id.seller_image)
        public RoundedImageView ivSellerImage;
        @InjectView(R.id.seller_name)
        public TextView tvSellerName;
        @InjectView(R.id.seller_rating_bar)
        public RatingBar rbSellerRating;
        @InjectView(R.id.product_photos_layout)
        public PicturesRelativeLayout prlSellerPictures;
        public ImageView btnLike;

        public HolderSeller(View itemView) {
            super(itemView);
            btnLike = (ImageView) itemView.findViewById(R.id.seller_like_button);
        }
    }
}
