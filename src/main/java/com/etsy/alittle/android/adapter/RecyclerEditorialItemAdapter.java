/*
 * Flattens server-described widgets into one RecyclerView list of grid cells and binds each cell.
 * addWidgets resets the shared id counter and the category toggle, then addWidget turns each
 * widget into a header item, its content (sellers, products, categories, one horizontal product
 * strip or one card) and a footer item, and appends them in a single addAll. getItemViewType maps
 * each item class to a view type, onCreateViewHolder inflates the matching holder,
 * getSpanByPosition sets how many of the 12 grid spans it takes, and onBindViewHolder fills it and
 * wires clicks that send analytics events and navigate through Navigator routes. Footer and card
 * taps go through startRedirection, which chooses search, API, web or deeplink navigation from the
 * widget's URL data.
 */
package com.etsy.alittle.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.etsy.alittle.android.activity.CategoryProductsActivity;
import com.etsy.alittle.android.activity.HomeActivity;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.common.AlittleButtonThemes;
import com.etsy.alittle.android.entity.home.UrlData;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnLikeCategoryClickListener;
import com.etsy.alittle.android.listener.OnLikeProductClickListener;
import com.etsy.alittle.android.listener.OnLikeSellerClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.AlittleTextView;
import com.etsy.alittle.android.ui.view.CircledImageView;
import com.etsy.alittle.android.ui.view.DynamicHeightImageView;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.PicturesRelativeLayout;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittle.android.util.RatingBarUtil;
import com.etsy.alittle.android.util.ScreenshotUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * All kinds of row (header, footer, seller, product, category, horizontal strip, card) live in the
 * same items list as subclasses of this item type, and the item's class decides its view type.
 */
public class RecyclerEditorialItemAdapter extends RecyclerGridAdapter<Widget.Template.AdditionalContent.Item> {
    private static final String TAG = RecyclerEditorialItemAdapter.class.getSimpleName();
    /**
     * Column counts are integer resources read once, when the class loads, through the application
     * context. getSpanByPosition divides the 12 spans by these counts.
     */
    private static final int COLUMN_NUMBER_PRODUCTS = AppInstance.getContext().getResources().getInteger(R.integer.column_number_products);
    private static final int COLUMN_NUMBER_SELLERS = AppInstance.getContext().getResources().getInteger(R.integer.column_number_sellers);
    private static final int COLUMN_NUMBER_CATEGORIES = AppInstance.getContext().getResources().getInteger(R.integer.column_number_categories);
    /**
     * Running counter that gives every header, content item and footer its own list id, in build
     * order. addWidgets resets it to 0. The id is returned by getItemId and is used to detect when
     * a horizontal strip holder now shows a different list.
     */
    private int mCurrItemId;
    /**
     * One adapter-wide flag. False keeps category grids collapsed behind a "see more" cell and
     * true shows every category. It serves all category widgets at once, and addWidgets sets it
     * back to collapsed.
     */
    private boolean mToggleCategories;
    /**
     * Saved liked-category flags, keyed by the category id as a string, read when no user is
     * logged in. Field initialisers run after the superclass constructor returns, so this relies
     * on mActivity having been set there.
     */
    private SharedPreferences mSharedLikedCategories = mActivity.getSharedPreferences(mActivity.getString(R.string.shared_prefs_liked_categories), Context.MODE_PRIVATE);

    @Override
    public int getSpanCount() {
        // 12 divides evenly by 1, 2, 3, 4 and 6, so those column counts fill a row exactly.
        return 12;
    }

    /**
     * Full-width types take all 12 spans: header 4, footer 3, strip 8, card 9, and types 1 and 2,
     * which can only come from the superclass's getItemViewType. Grid types take 12 divided by
     * their column count, so 3 seller columns give 4 spans each. Integer division means a count of
     * 5 gives 2 spans and leaves 2 spans of each row empty.
     */
    @Override
    public int getSpanByPosition(int position) {
        int type = getItemViewType(position);

        if (type == 5) {
            return getSpanCount() / COLUMN_NUMBER_SELLERS;
        } else if (type == 6) {
            return getSpanCount() / COLUMN_NUMBER_PRODUCTS;
        } else if (type == 7) {
            return getSpanCount() / COLUMN_NUMBER_CATEGORIES;
        } else if (type == 4 || type == 3 || type == 8 || type == 9) {
            return getSpanCount();
        } else if (type == 2 || type == 1) {
            return getSpanCount();
        } else {
            // An unknown type falls back to a full row, so the item is still laid out.
            Logger.e(TAG, "this type is not handled yet.");
            return getSpanCount();
        }
    }

    public RecyclerEditorialItemAdapter(Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    /**
     * Uses the list id given to the item when its widget was built, not its position.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getListId();
    }

    /**
     * Inflates one layout per view type from getItemViewType. Any other type is created by the
     * superclass.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 5) {
            View sellerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_seller_small, viewGroup, false);
            holder = new HolderSeller(sellerView);
        } else if (viewType == 6) {
            View productView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product, viewGroup, false);
            holder = new HolderProduct(productView);
        } else if (viewType == 7) {
            View categoryView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_category_home, viewGroup, false);
            holder = new HolderCategory(categoryView);
        } else if (viewType == 8) {
            View horizontalProductsView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_horizontal_list, viewGroup, false);
            holder = new HolderHorizontalProducts(horizontalProductsView);
        } else if (viewType == 9) {
            View cardView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_widget_card, viewGroup, false);
            holder = new HolderCard(cardView);
        } else if (viewType == 4) {
            View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_widget_header, viewGroup, false);
            holder = new HolderHeader(headerView);
        } else if (viewType == 3) {
            View footerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_widget_footer, viewGroup, false);
            holder = new HolderFooter(footerView);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return holder;
    }

    /**
     * The marker row's model is a new empty base Item, since every row needs an entry in items.
     * Its type is left to the superclass.
     */
    @Override
    public void addMarker() {
        addMarker(new Widget.Template.AdditionalContent.Item());
    }

    /**
     * The header view also gets an empty base Item as its entry in items.
     */
    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Widget.Template.AdditionalContent.Item(), view);
    }

    /**
     * Binding picks a branch by the item's class, not the view type, and casts the holder to the
     * class that onCreateViewHolder made for that item. getItemViewType and these branches must
     * stay in step, or the cast fails.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The superclass binds first. Its own Footer and Header holders need nothing more here.
        super.onBindViewHolder(viewHolder, position);

        if (viewHolder instanceof Footer || viewHolder instanceof Header) {
            return;
        }

        final Widget.Template.AdditionalContent.Item model = items.get(position);

        if (model instanceof Widget.Template.AdditionalContent.SellerItem) {
            final User sellerModel = ((Widget.Template.AdditionalContent.SellerItem) items.get(position)).getItem();

            HolderSeller holder = (HolderSeller) viewHolder;
            // firstListPosition is the adapter item count recorded when the widget was built. It
            // is kept on the holder for offset checks such as toggleCategories.
            holder.firstListPosition = items.get(position).getFirstListPosition();

            holder.ivSellerImage.load(sellerModel.getAvatarUrl());
            holder.tvSellerName.setText(sellerModel.getUsername());

            RatingBarUtil.setRatingBarColors(mActivity, holder.rbSellerRating);
            // A seller with a rating of 0 or less has the bar hidden entirely rather than showing
            // empty stars.
            holder.rbSellerRating.setVisibility(sellerModel.getRatingValue() > 0 ? View.VISIBLE : View.GONE);
            holder.rbSellerRating.setRating(sellerModel.getRatingValue());

            // The like listener's tracking label is the lower-cased category name plus a suffix:
            // "home_seller_listing" inside HomeActivity and "editorial_seller_listing" elsewhere.
            CompatUtil.setOnClickListener(
                    holder.btnLike,
                    new OnLikeSellerClickListener(
                            mFragment,
                            sellerModel,
                            holder.btnLike,
                            getCurrentCategory().name().toLowerCase() + "_seller_listing",
                            true),
                    false);

            // Listeners are replaced on every bind, so a recycled holder never keeps the previous
            // row's seller.
            CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
                @Override
                public void onPreTrack() {
                    addEventLabelTrackedAttribute(model.getWidgetTitle());
                }

                @Override
                public void onViewClick(View v) {
                    // Send analytics
                    AnalyticsService.sendEvent(getCurrentCategory(), "display_widget.seller", AnalyticsService.Gesture.TAP, model.getWidgetTitle());

                    // Navigate
                    Navigator.navigate(mActivity, "alm:///sellers/{seller_id}", new Navigator.Param("seller_id", sellerModel.getId()));
                }
            });

            // Fills the strip with pictures of the seller's latest products.
            holder.prlSellerPictures.setProductsImages(sellerModel.getLastProducts());
        } else if (model instanceof Widget.Template.AdditionalContent.ProductItem) {
            final Product productModel = ((Widget.Template.AdditionalContent.ProductItem) items.get(position)).getItem();

            HolderProduct holder = (HolderProduct) viewHolder;
            holder.firstListPosition = items.get(position).getFirstListPosition();

            holder.tvProductName.setText(productModel.getTitle());

            // Regular and discounted price go to one view, which formats both.
            holder.tvProductPrice.setSingleText(productModel.getPrice(), productModel.getDiscountPrice());

            holder.tvProductShopName.setText(productModel.getSellerNickname());

            // The promo text shows only when the promo value is positive. Its text is set even
            // while it is hidden.
            holder.tvProductPromo.setVisibility(productModel.getPromo() > 0 ? View.VISIBLE : View.GONE);
            holder.tvProductPromo.setText(productModel.getDisplayPromo());

            // Same labelling rule as for sellers, giving "home_product_listing" or
            // "editorial_product_listing".
            CompatUtil.setOnClickListener(
                    holder.btnLike,
                    new OnLikeProductClickListener(mFragment, productModel, holder.btnLike, getCurrentCategory().name().toLowerCase() + "_product_listing"),
                    false);

            ProductPictureUtil.loadSquare(productModel, holder.ivProductPicture);

            // Tapping the shop name opens the seller page instead of the product, and sends its
            // own analytics action.
            CompatUtil.setOnClickListener(holder.tvProductShopName, new TrackingOnClickListener() {
                @Override
                public void onPreTrack() {
                    addEventLabelTrackedAttribute(model.getWidgetTitle());
                }

                @Override
                public void onViewClick(View v) {
                    // Send analytics
                    AnalyticsService.sendEvent(getCurrentCategory(), "display_widget.title_seller", AnalyticsService.Gesture.TAP, model.getWidgetTitle());

                    // open seller page
                    Navigator.navigate(mActivity, "alm:///sellers/{seller_id}", new Navigator.Param("seller_id", productModel.getSellerId()));
                }
            });

            CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
                @Override
                public void onPreTrack() {
                    addEventLabelTrackedAttribute(model.getWidgetTitle());
                }
                
                // A product tap sends a product-click event first, with the bind-time adapter
                // position and the list kind from getProductListCategory. It then sends the widget
                // tap event and opens the product page.
                @Override
                public void onViewClick(View v) {
                    // send analytics
                    AnalyticsService.sendProductClickEvent(productModel, getProductListCategory(), position);
                    AnalyticsService.sendEvent(getCurrentCategory(), "display_widget.product", AnalyticsService.Gesture.TAP, model.getWidgetTitle());

                    // Navigate
                    Navigator.navigate(mActivity, "alm:///products/{product_id}", new Navigator.Param("product_id", productModel.getId()));
                }
            });
        } else if (model instanceof Widget.Template.AdditionalContent.CategoryItem) {
            final Widget.Template.AdditionalContent.CategoryItem categoryModel = (Widget.Template.AdditionalContent.CategoryItem) items.get(position);

            HolderCategory holder = (HolderCategory) viewHolder;
            holder.firstListPosition = items.get(position).getFirstListPosition();

            // toggleCategories hides cells past the collapse point or turns one into the "see
            // more" cell. When it returns true, the name, picture and like state are left unbound.
            if (toggleCategories(holder))
                return;

            // The like badge colours are set on every bind, and vgLike shows only for selected
            // categories. INVISIBLE keeps the badge's layout space, so the cell size does not
            // change.
            holder.rimCategoryLike.setColor(ContextCompat.getColor(mFragment.getContext(), R.color.colorMain));
            holder.rimCategoryLike.setBorderColor(ContextCompat.getColor(mFragment.getContext(),R.color.colorMain));
            holder.vgLike.setVisibility(categoryModel.getCategory().isSelected() ? View.VISIBLE : View.INVISIBLE);
            // Tapping the whole card toggles the like. The listener receives the badge views so it
            // can update them itself.
            CompatUtil.setOnClickListener(
                    holder.cvCategoryLayout,
                    new OnLikeCategoryClickListener(mActivity, mFragment, categoryModel.getCategory(), holder.vgLike, holder.rimCategoryLike, true));

            if (categoryModel.getCategory() != null) {
                holder.tvCategoryName.setText(categoryModel.getCategory().getShortTitle());

                if (categoryModel.getCategory().getPlaceholderImage() != null) {
                    // A height ratio of 1 keeps the picture square, matching the 270x270 variance
                    // it loads.
                    holder.ivCategoryPicture.setHeightRatio(1);
                    ImageService.load(categoryModel.getCategory().getPlaceholderImage().getVariances().get("270x270").getUrl(),
                            holder.ivCategoryPicture);
                }
            }
        } else if (model instanceof Widget.Template.AdditionalContent.ProductsItem) {
            Widget.Template.AdditionalContent.ProductsItem listItem = (Widget.Template.AdditionalContent.ProductsItem) items.get(position);

            HolderHorizontalProducts holder = (HolderHorizontalProducts) viewHolder;
            holder.firstListPosition = items.get(position).getFirstListPosition();

            // Reuse path: the strip already holds rows for this same list, so only the like
            // listeners are rebuilt, with the current Product objects, and the scroll position is
            // kept. It reads child i for product i, so it relies on one child per product, in
            // product order, which is how the rebuild path below creates them.
            if (holder.llFragment.getChildCount() > 0 && model.getListId() == holder.listId) {
                for (int i = 0; i < listItem.getProducts().size(); i++) {
                    View productView = holder.llFragment.getChildAt(i);

                    ImageView btnLike = (ImageView) productView.findViewById(R.id.product_like_button);

                    Product p = listItem.getProducts().get(i);
                    CompatUtil.setOnClickListener(
                            btnLike,
                            new OnLikeProductClickListener(mFragment, p, btnLike, getCurrentCategory().name().toLowerCase() + "_horizontal_product_listing"),
                            false);
                }
            } else {
                // A recycled holder that now shows a different list scrolls back to the start.
                // Rebuilding the same list after its rows were cleared keeps the scroll position.
                if (model.getListId() != holder.listId) {
                    holder.hsvFragment.scrollTo(0, 0);
                }

                holder.listId = model.getListId();
                // Rows are rebuilt from scratch: one item_product_small per product, in product
                // order.
                holder.llFragment.removeAllViews();

                List<Integer> productIds = new ArrayList<>();
                for (Product p : listItem.getProducts()) {
                    productIds.add(p.getId());
                }

                for (int i = 0; i < listItem.getProducts().size(); i++) {
                    View productView = LayoutInflater.from(mActivity).inflate(R.layout.item_product_small, holder.llFragment, false);

                    ImageView ivProductPicture = (ImageView) productView.findViewById(R.id.product_image);
                    TextView tvProductName = (TextView) productView.findViewById(R.id.product_name);
                    PriceTextView tvProductPrice = (PriceTextView) productView.findViewById(R.id.product_price);
                    TextView tvProductPromo = (TextView) productView.findViewById(R.id.product_discount_price_promo);
                    ImageView btnLike = (ImageView) productView.findViewById(R.id.product_like_button);
                    
                    final Product p = listItem.getProducts().get(i);

                    tvProductName.setText(p.getTitle());

                    tvProductPrice.setSingleText(p.getPrice(), p.getDiscountPrice());

                    tvProductPromo.setVisibility(p.getPromo() > 0 ? View.VISIBLE : View.GONE);
                    tvProductPromo.setText(p.getDisplayPromo());

                    // The label suffix here is "_horizontal_product_listing", so the strip's likes
                    // are tracked apart from grid likes.
                    CompatUtil.setOnClickListener(
                            btnLike,
                            new OnLikeProductClickListener(mFragment, p, btnLike, getCurrentCategory().name().toLowerCase() + "_horizontal_product_listing"),
                            false);

                    ProductPictureUtil.loadSquare(p, ivProductPicture);

                    CompatUtil.setOnClickListener(productView, new TrackingOnClickListener() {
                        @Override
                        public void onPreTrack() {
                            addEventLabelTrackedAttribute(model.getWidgetTitle());
                        }

                        @Override
                        public void onViewClick(View v) {
                            AnalyticsService.sendEvent(getCurrentCategory(), "display_widget.product", AnalyticsService.Gesture.TAP, model.getWidgetTitle());
                            Navigator.navigate(mActivity, "alm:///products", new Navigator.Param("product_id", p.getId()));
                        }
                    });

                    // Rows go into the LinearLayout inside the HorizontalScrollView, so the strip
                    // scrolls instead of wrapping.
                    holder.llFragment.addView(productView);
                }
            }
        } else if (model instanceof Widget.Template.AdditionalContent.CardItem) {
            Widget.Template.AdditionalContent.CardItem cardItem = (Widget.Template.AdditionalContent.CardItem) items.get(position);

            HolderCard holder = (HolderCard) viewHolder;
            holder.firstListPosition = items.get(position).getFirstListPosition();

            // The 0.7 height ratio is applied only when there is a picture URL to load.
            if (cardItem.getPictureUrl() != null) {
                ImageService.load(cardItem.getPictureUrl(), holder.ivCardPicture);
                holder.ivCardPicture.setHeightRatio(0.7f);
            }

            // The title and subtitle block is hidden only when both are null or empty.
            holder.vgCardInfo.setVisibility(((cardItem.getTitle() != null && !cardItem.getTitle().isEmpty()) ||
                    (cardItem.getSubtitle() != null && !cardItem.getSubtitle().isEmpty())) ? View.VISIBLE : View.GONE);

            holder.tvCardTitle.setText(cardItem.getTitle());
            holder.tvCardSubtitle.setText(cardItem.getSubtitle());

            // Worked example: a card that is not full width, in a widget with neither title nor
            // subtitle, gets space_normal on the left, top and right and 0 at the bottom. With a
            // widget title or subtitle the top padding becomes 0, because a header row sits above.
            // A full-width card gets no padding at all.
            int space = cardItem.isFullWidth() ? 0 : mFragment.getResources().getDimensionPixelSize(R.dimen.space_normal);
            boolean hasHeader = !StringUtil.isNullOrBlank(cardItem.getWidgetTitle()) || !StringUtil.isNullOrBlank(cardItem.getWidgetSubtitle());
            holder.vgCardFrame.setPadding(space, hasHeader ? 0 : space, space, 0);

            // Only the picture is clickable. Its listener is the one built in addWidget, which
            // calls startRedirection.
            CompatUtil.setOnClickListener(holder.ivCardPicture, cardItem.getOnClickAction());
        } else if (model instanceof Widget.Template.AdditionalContent.HeaderItem) {
            Widget.Template.AdditionalContent.HeaderItem headerModel = (Widget.Template.AdditionalContent.HeaderItem) items.get(position);

            HolderHeader holder = (HolderHeader) viewHolder;
            holder.firstListPosition = headerModel.getFirstListPosition();

            holder.htvTitle.setText(headerModel.getTitle());
            holder.htvSubtitle.setText(headerModel.getSubtitle());

            // The whole header collapses when both title and subtitle are null or empty, so a
            // widget with no header text takes no space.
            boolean display = (headerModel.getTitle() != null && !headerModel.getTitle().isEmpty()) ||
                    (headerModel.getSubtitle() != null && !headerModel.getSubtitle().isEmpty());
            holder.vgLayout.setVisibility(display ? View.VISIBLE : View.GONE);
        } else if (model instanceof Widget.Template.AdditionalContent.FooterItem) {
            Widget.Template.AdditionalContent.FooterItem footerModel = (Widget.Template.AdditionalContent.FooterItem) items.get(position);

            HolderFooter holder = (HolderFooter) viewHolder;
            holder.firstListPosition = footerModel.getFirstListPosition();

            // A new button view is built on each bind from the item's style, colour, name and
            // click action. The container is emptied first, so a recycled footer never shows two
            // buttons or the previous widget's button.
            if (footerModel.getButtonName() != null && !footerModel.getButtonName().isEmpty()) {
                AlittleTextView tv = new AlittleTextView(mFragment.getContext(),
                        AlittleButtonThemes.Style.getType(footerModel.getButtonStyle()),
                        AlittleButtonThemes.Color.getType(footerModel.getButtonColor()),
                        footerModel.getButtonName(),
                        false,
                        footerModel.getOnClickAction());

                holder.vgFooter.removeAllViews();
                holder.vgFooter.addView(tv);
            } else {
                holder.vgFooter.removeAllViews();
            }

            // The top padding drops to 0 only for the liked-categories footer (changingPadding)
            // while categories are collapsed. Every other case gets space_normal on all four
            // sides.
            int space = mFragment.getResources().getDimensionPixelSize(R.dimen.space_normal);
            holder.vgFooter.setPadding(space,
                    (footerModel.isChangingPadding() && !mToggleCategories) ? 0 : space,
                    space,
                    space);

            // A footer with no button name takes no space.
            holder.vgFooter.setVisibility(footerModel.getButtonName() != null && !footerModel.getButtonName().isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    private AnalyticsService.ProductList getProductListCategory() {
        return getCurrentCategory() == AnalyticsService.Category.HOME ? AnalyticsService.ProductList.HOME : AnalyticsService.ProductList.EDITORIAL;
    }

    @NonNull
    private AnalyticsService.Category getCurrentCategory() {
        return (mActivity != null && mActivity instanceof HomeActivity) ? AnalyticsService.Category.HOME : AnalyticsService.Category.EDITORIAL;
    }

    // Returns true when the category cell must not be bound (it is collapsed or shows the "see more" tile)
    private boolean toggleCategories(final HolderCategory holder) {
        // Starts out as "skip". Only the branches that show a normal, bound category cell clear
        // it.
        boolean skip = true;
        // With 3 category columns the see-more offset is 3 * 2 - 1 = 5. Offsets are measured from
        // firstListPosition, which is the item count taken before the widget's rows were added.
        final int positionShowMore = COLUMN_NUMBER_CATEGORIES * 2 - 1;

        // At the see-more offset while collapsed, the card stays visible under the see-more
        // overlay. The overlay's minimum height is set to the picture height, and binding is
        // skipped.
        if ((holder.getLayoutPosition() - holder.firstListPosition) == positionShowMore) {
            if (!mToggleCategories){
                holder.vgCategorySeeMore.setVisibility(View.VISIBLE);
                holder.vgCategorySeeMore.setMinimumHeight(holder.ivCategoryPicture.getHeight());

                CompatUtil.setOnClickListener(holder.vgCategorySeeMore, new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Expanding lasts until addWidgets resets the flag. notifyDataSetChanged
                        // rebinds every cell, so hidden categories reappear and the overlay goes
                        // away.
                        mToggleCategories = true;
                        notifyDataSetChanged();
                    }
                });

                holder.cvCategoryLayout.setVisibility(View.VISIBLE);
            } else {
                holder.cvCategoryLayout.setVisibility(View.VISIBLE);
                holder.vgCategorySeeMore.setVisibility(View.GONE);
                skip = false;
            }
        } else if ((holder.getLayoutPosition() - holder.firstListPosition) > positionShowMore) {
            holder.vgCategorySeeMore.setVisibility(View.GONE);
            if (!mToggleCategories) {
                holder.cvCategoryLayout.setVisibility(View.GONE);
            } else {
                holder.cvCategoryLayout.setVisibility(View.VISIBLE);
                skip = false;
            }
        } else {
            // Cells before the see-more offset are always shown and bound.
            holder.cvCategoryLayout.setVisibility(View.VISIBLE);
            holder.vgCategorySeeMore.setVisibility(View.GONE);
            skip = false;
        }
        return skip;
    }

    /**
     * Runs on footer-button and card taps. It does nothing unless the widget has URL data with a
     * provider. Otherwise it sends one tap event and then navigates according to the provider
     * type.
     */
    private void startRedirection(Widget widget) {
        if (widget.getUrlData() != null &&
                widget.getUrlData().getUrlDataProvider() != null) {

            String action;
            String label = widget.getTitle();

            // Example: a card with target type "shop" sends the action
            // "display_card_content.shop". The label changes from the widget title to the card's
            // own title when that title is not blank. Other widgets send "display_urldata."
            // followed by the provider string.
            if (Widget.Type.getType(widget.getWidgetType()).equals(Widget.Type.CARD)) {
                action = "display_card_content";
                if (!StringUtil.isNullOrBlank(widget.getUrlData().getTargetType())) {
                    action += "." + widget.getUrlData().getTargetType();
                }

                if (widget.getTemplate() != null &&
                        widget.getTemplate().getAdditionalContent() != null &&
                        !StringUtil.isNullOrBlank(widget.getTemplate().getAdditionalContent().getTitle())) {
                    label = widget.getTemplate().getAdditionalContent().getTitle();
                }
            } else {
                action = "display_urldata." + widget.getUrlData().getUrlDataProvider();
            }

            AnalyticsService.sendEvent(getCurrentCategory(), action, AnalyticsService.Gesture.TAP, label);

            // A provider type with no case here still sends the event but navigates nowhere.
            switch(UrlData.Type.getType(widget.getUrlData().getUrlDataProvider())) {
                case API:
                    startApi(widget);
                    break;
                case DEEPLINK:
                    startDeeplink(widget);
                    break;
                case SEARCH:
                    startSearch(widget);
                    break;
                case WEBVIEW:
                    startWeb(widget);
                    break;
            }
        }
    }

    /**
     * Passes the whole URL data object to the search route. The title is the template's
     * details-view title, or an empty string when there is no template.
     */
    private void startSearch(Widget widget){
        Navigator.navigate(mActivity, "alm:///search",
                new Navigator.Param("data", widget.getUrlData()),
                new Navigator.Param("title", widget.getTemplate() != null ? widget.getTemplate().getDetailsViewTitle() : ""));
    }

    /**
     * Same parameters as startSearch, sent to the API route instead.
     */
    private void startApi(Widget widget){
        Navigator.navigate(mActivity, "alm:///api",
                new Navigator.Param("data", widget.getUrlData()),
                new Navigator.Param("title", widget.getTemplate() != null ? widget.getTemplate().getDetailsViewTitle() : ""));
    }

    /**
     * A missing link or details-view title is replaced by an empty string.
     */
    private void startWeb(Widget widget){
        Navigator.navigate(mActivity, "alm:///web",
                new Navigator.Param("url", widget.getUrlData().getLink() != null ? widget.getUrlData().getLink() : ""),
                new Navigator.Param("title", widget.getTemplate().getDetailsViewTitle() != null ? widget.getTemplate().getDetailsViewTitle() : ""));
    }

    private void startDeeplink(Widget widget){
        // A null or empty deeplink is ignored.
        if (widget.getUrlData().getDeeplink() != null && !widget.getUrlData().getDeeplink().isEmpty()) {
            Navigator.navigate(mActivity, widget.getUrlData().getDeeplink());
        }
    }

    /**
     * Resets the id counter and collapses categories, then appends each widget's rows. Items
     * already in the adapter are not removed.
     */
    public void addWidgets(List<Widget> widgets) {
        mCurrItemId = 0;
        mToggleCategories = false;
        for (Widget widget : widgets) {
            addWidget(widget);
        }
    }

    /**
     * Builds all of a widget's rows in widgetItems and adds them with one addAll at the end. This
     * keeps getItemCount() at the pre-widget count while each item's firstListPosition is set. A
     * null widget, template or additional content adds nothing.
     */
    private void addWidget(Widget widget) {
        int columnNumberLikedProducts = COLUMN_NUMBER_PRODUCTS;
        int columnNumberLikedSellers = COLUMN_NUMBER_SELLERS;

        if (widget != null &&
                widget.getTemplate() != null &&
                widget.getTemplate().getAdditionalContent() != null) {
            final ArrayList<Widget.Template.AdditionalContent.Item> widgetItems = new ArrayList<>();

            // The template name is checked first. Only templates that are neither an items list
            // nor a horizontal strip fall through to the widget type.
            switch (Widget.Template.Name.getType(widget.getTemplate().getName())) {
                case ITEMS_LIST:
                    boolean itemsCanBeDisplayed = widget.getTemplate().getAdditionalContent().getItems() != null &&
                            !widget.getTemplate().getAdditionalContent().getItems().isEmpty();

                    // An items list is shown only when it is non-empty and its first item is a
                    // product or a seller. The first item's class decides for the whole list: when
                    // it is a product, every item is cast to ProductItem below.
                    if (itemsCanBeDisplayed) {
                        final Widget.Template.AdditionalContent.Item firstItem = widget.getTemplate().getAdditionalContent().getItems().get(0);
                        boolean firstItemIsAProduct = firstItem instanceof Widget.Template.AdditionalContent.ProductItem;
                        itemsCanBeDisplayed = firstItemIsAProduct || firstItem instanceof Widget.Template.AdditionalContent.SellerItem;

                        if (itemsCanBeDisplayed) {
                            // "advance screenshot" mode
                            List<Product> products = new ArrayList<>();
                            if (firstItemIsAProduct && ConfigService.isFeatureEnabled("ScreenshotMode")) {
                                widget.getTemplate().getAdditionalContent().setItems(ScreenshotUtil.setProductList(products));
                            }
                             // end of "advance screenshot" mode

                            widgetItems.add(createHeader(widget));
                            // Every item gets an id, the pre-widget count and the widget title,
                            // even items that getColumnSized trims away below, so trimmed items
                            // still use up ids.
                            for (Widget.Template.AdditionalContent.Item item : widget.getTemplate().getAdditionalContent().getItems()) {
                                item.setListId(mCurrItemId++);
                                item.setFirstListPosition(getItemCount());
                                item.setWidgetTitle(widget.getTitle());
                                // collect products for the impressions event
                                if (firstItemIsAProduct)
                                    products.add(((Widget.Template.AdditionalContent.ProductItem)item).getItem());
                            }
                            // Products use the product column count and sellers the seller count,
                            // so a list longer than one row shows only full rows.
                            widgetItems.addAll(getColumnSized(widget.getTemplate().getAdditionalContent().getItems(),
                                    firstItemIsAProduct ? columnNumberLikedProducts : columnNumberLikedSellers));
                            widgetItems.add(createFooter(widget));
                            // Impressions are sent once per built widget, at build time. They
                            // cover every product collected above, including any that were
                            // trimmed.
                            if (firstItemIsAProduct)
                                AnalyticsService.sendProductImpressionsEvent(products, getProductListCategory());
                        }
                    }
                    break;
                case HORIZONTAL_PRODUCTS:
                    boolean horizontalProductsCanBeDisplayed = widget.getTemplate().getAdditionalContent().getProducts() != null &&
                            !widget.getTemplate().getAdditionalContent().getProducts().isEmpty();

                    if (horizontalProductsCanBeDisplayed) {
                        widgetItems.add(createHeader(widget));
                        // All the products go into one ProductsItem, so the whole strip is a
                        // single full-width row.
                        final Widget.Template.AdditionalContent.ProductsItem horizontalListItem = new Widget.Template.AdditionalContent.ProductsItem();

                        horizontalListItem.setListId(mCurrItemId++);
                        horizontalListItem.setFirstListPosition(getItemCount());
                        horizontalListItem.setWidgetTitle(widget.getTitle());

                        horizontalListItem.setProducts(widget.getTemplate().getAdditionalContent().getProducts());
                        widgetItems.add(horizontalListItem);
                        widgetItems.add(createFooter(widget));
                    }
                    break;
                default:
                    // A widget whose template matched neither case and that has no widget type
                    // adds nothing.
                    if (widget.getWidgetType() == null) break;

                    switch (Widget.Type.getType(widget.getWidgetType())) {
                        case CARD:
                            // A card needs URL data with a provider, at least one picture URL, and
                            // something to open: a valid deeplink, a non-blank link, or payload
                            // data.
                            boolean cardCanBeDisplayed = widget.getUrlData() != null &&
                                    widget.getUrlData().getUrlDataProvider() != null &&
                                    widget.getPictureUrls() != null &&
                                    !widget.getPictureUrls().isEmpty() &&
                                    (isValidDeeplink(widget.getUrlData().getDeeplink()) ||
                                            !StringUtil.isNullOrBlank(widget.getUrlData().getLink()) ||
                                            widget.getUrlData().getPayloadData() != null);

                            if (cardCanBeDisplayed) {
                                // Only the four listed provider types produce a card. Any other
                                // type logs a warning and adds no rows.
                                switch (UrlData.Type.getType(widget.getUrlData().getUrlDataProvider())) {
                                    case API:
                                    case DEEPLINK:
                                    case SEARCH:
                                    case WEBVIEW:
                                        if (widget.getTemplate() != null && widget.getTemplate().getAdditionalContent() != null) {
                                            widgetItems.add(createHeader(widget));

                                            Widget.Template.AdditionalContent.CardItem cardItem = new Widget.Template.AdditionalContent.CardItem();
                                            cardItem.setListId(mCurrItemId++);
                                            cardItem.setFirstListPosition(getItemCount());
                                            cardItem.setWidgetTitle(widget.getTitle());
                                            cardItem.setWidgetSubtitle(widget.getSubtitle());

                                            cardItem.setTitle(widget.getTemplate().getAdditionalContent().getTitle());
                                            cardItem.setSubtitle(widget.getTemplate().getAdditionalContent().getSubtitle());

                                            // Only the first picture URL is used.
                                            cardItem.setPictureUrl(widget.getPictureUrls().get(0));

                                            // Card taps go through the same startRedirection as
                                            // the footer button.
                                            cardItem.setOnClickAction(new TrackingOnClickListener() {
                                                @Override
                                                public void onPreTrack() {
                                                    addEventLabelTrackedAttribute(widget.getTitle());
                                                }

                                                @Override
                                                public void onViewClick(View v) {
                                                    startRedirection(widget);
                                                }
                                            });

                                            cardItem.setFullWidth(widget.getTemplate().isFullWidth());
                                            widgetItems.add(cardItem);

                                            widgetItems.add(createFooter(widget));
                                        }
                                        break;
                                    default:
                                        Logger.w(TAG, "There is no existing widget for this type");
                                        break;
                                }
                            }
                            break;
                        case LIKED_CATEGORIES:
                            // Categories get a header, one cell per category, and a footer whose
                            // button collects the selected ones.
                            if (widget.getTemplate().getAdditionalContent().getCategories() != null && !widget.getTemplate().getAdditionalContent().getCategories().isEmpty()) {
                                widgetItems.add(createHeader(widget));
                                // Recorded before the categories are added, this is still the
                                // pre-widget count. The footer uses it to find the widget's range
                                // in the adapter list.
                                int firstPosition = getItemCount();

                                // clear preferences if a user is logged
                                if (AccountService.userIsLogged()) {
                                    // Logged-in users take their selection from the server's
                                    // isSelected flag, so locally saved choices are cleared on
                                    // each build of this widget.
                                    mSharedLikedCategories.edit().clear().apply();
                                }

                                for (Widget.Template.AdditionalContent.Item item : widget.getTemplate().getAdditionalContent().getCategories()) {
                                    item.setListId(mCurrItemId++);
                                    item.setFirstListPosition(getItemCount());
                                    item.setWidgetTitle(widget.getTitle());

                                    // When logged out, each item is cast to CategoryItem without a
                                    // check, so the list must hold only category items. A category
                                    // missing from the preferences counts as not selected.
                                    if (AccountService.userIsLogged()) {
                                        if (item instanceof Widget.Template.AdditionalContent.CategoryItem) {
                                            ((Widget.Template.AdditionalContent.CategoryItem)item).getCategory().setSelected(((Widget.Template.AdditionalContent.CategoryItem)item).isSelected());
                                        }
                                    } else {
                                        // filling the current list corresponding to saved shared preferences
                                        ((Widget.Template.AdditionalContent.CategoryItem)item).getCategory().setSelected(
                                                mSharedLikedCategories.getBoolean(
                                                        String.valueOf(((Widget.Template.AdditionalContent.CategoryItem)item).getCategory().getId()), false));
                                    }
                                }
                                widgetItems.addAll(widget.getTemplate().getAdditionalContent().getCategories());
                                // The footer covers the range [firstPosition, firstPosition +
                                // number of categories). For example, a pre-widget count of 10 and
                                // 6 categories gives subList(10, 16) at tap time.
                                widgetItems.add(createFooter(widget, firstPosition, firstPosition + widget.getTemplate().getAdditionalContent().getCategories().size()));
                            }
                            break;
                    }
                    break;
            }

            addAll(widgetItems);
        }
    }

    private boolean isValidDeeplink(String deeplink) {
        return !StringUtil.isNullOrBlank(deeplink) &&
                (!deeplink.startsWith("alm://content") || ConfigService.isFeatureEnabled("ContentCMS"));
    }

    /**
     * Trims a list longer than one row down to whole rows: 7 items in 3 columns become 6, and 9
     * stay 9. A list of 3 or fewer is returned as is, so it may leave a row partly filled. The
     * trimmed result is a subList view of the original list, not a copy.
     */
    private List<Widget.Template.AdditionalContent.TypedItem> getColumnSized(final List<Widget.Template.AdditionalContent.TypedItem> items, int columnNumberForItems) {
        int size = items.size();
        return size > columnNumberForItems ? items.subList(0, size - size % columnNumberForItems) : items;
    }

    /**
     * Headers take the next id and copy the widget's title and subtitle. Empty ones are hidden at
     * bind time.
     */
    private Widget.Template.AdditionalContent.HeaderItem createHeader(final Widget widget) {
        final Widget.Template.AdditionalContent.HeaderItem headerItem = new Widget.Template.AdditionalContent.HeaderItem();
        headerItem.setListId(mCurrItemId++);
        headerItem.setTitle(widget.getTitle());
        headerItem.setSubtitle(widget.getSubtitle());

        return headerItem;
    }

    /**
     * Footer used by every widget kind except liked categories. Its button redirects the same way
     * as a card tap.
     */
    private Widget.Template.AdditionalContent.FooterItem createFooter(final Widget widget) {
        final Widget.Template.AdditionalContent.FooterItem footerItem = new Widget.Template.AdditionalContent.FooterItem();
        footerItem.setListId(mCurrItemId++);

        footerItem.setButtonName(widget.getButtonTitle());
        footerItem.setButtonColor(widget.getTemplate().getButtonColor());
        footerItem.setButtonStyle(widget.getTemplate().getButtonStyle());

        footerItem.setOnClickAction(new TrackingOnClickListener() {
            @Override
            public void onPreTrack() {
                addEventLabelTrackedAttribute(widget.getTitle());
            }

            @Override
            public void onViewClick(View v) {
                startRedirection(widget);
            }
        });

        return footerItem;
    }

    /**
     * Liked-categories footer. It sets changingPadding, and on tap it scans adapter items in
     * [firstItem, lastItem) for selected categories. With none selected it shows the
     * missing-category dialog. Otherwise it opens CategoryProductsActivity with the ids and sends
     * a suggestions event.
     */
    private Widget.Template.AdditionalContent.FooterItem createFooter(final Widget widget, final int firstItem, final int lastItem) {
        final Widget.Template.AdditionalContent.FooterItem footerItem = new Widget.Template.AdditionalContent.FooterItem();
        footerItem.setListId(mCurrItemId++);
        footerItem.setChangingPadding(true);

        footerItem.setButtonName(widget.getButtonTitle());
        footerItem.setButtonColor(widget.getTemplate().getButtonColor());
        footerItem.setButtonStyle(widget.getTemplate().getButtonStyle());

        footerItem.setOnClickAction(new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                final ArrayList<Integer> categoryIds = new ArrayList<>();

                // Reads the live adapter list at tap time, so the latest like toggles are seen.
                // Rows in the range that are not categories are skipped.
                for (Widget.Template.AdditionalContent.Item item : getItems().subList(firstItem, lastItem)) {
                    if (item instanceof Widget.Template.AdditionalContent.CategoryItem) {
                        final Widget.Template.AdditionalContent.CategoryItem catItem = (Widget.Template.AdditionalContent.CategoryItem) item;
                        if (catItem.getCategory()!= null && catItem.getCategory().isSelected()) {
                            categoryIds.add(((Widget.Template.AdditionalContent.CategoryItem) item).getCategory().getId());
                        }
                    }
                }

                if (categoryIds.isEmpty()) {
                    Dialog.createMissingCategoryDialog(mActivity).show();
                } else {
                    CategoryProductsActivity.startActivity(mActivity, categoryIds);
                    AnalyticsService.sendEvent(getCurrentCategory(), "display_category_suggestions", AnalyticsService.Gesture.TAP);
                }
            }
        });

        return footerItem;
    }

    /**
     * The superclass type is kept unless it is 0. Type 0 rows get a type by class: seller 5,
     * product 6, category 7, strip 8, card 9, header 4, footer 3. An unknown class is logged and
     * stays 0.
     */
    @Override
    public int getItemViewType(int position) {
        Widget.Template.AdditionalContent.Item model = items.get(position);
        int type = super.getItemViewType(position);

        if (type == 0) {
            if (model instanceof Widget.Template.AdditionalContent.SellerItem) {
                type = 5;
            } else if (model instanceof Widget.Template.AdditionalContent.ProductItem) {
                type = 6;
            } else if (model instanceof Widget.Template.AdditionalContent.CategoryItem) {
                type = 7;
            } else if (model instanceof Widget.Template.AdditionalContent.ProductsItem) {
                type = 8;
            } else if (model instanceof Widget.Template.AdditionalContent.CardItem) {
                type = 9;
            } else if (model instanceof Widget.Template.AdditionalContent.HeaderItem) {
                type = 4;
            } else if (model instanceof Widget.Template.AdditionalContent.FooterItem) {
                type = 3;
            } else {
                Logger.e(TAG, "this type is not handled yet.");
            }
        }
        return type;
    }

    /**
     * Each holder is a plain container of views annotated for RoboGuice injection by id.
     * firstListPosition comes from RecyclerGridViewHolder.
     */
    public static class HolderSeller extends RecyclerGridViewHolder {
        @InjectView(R.id.seller_image)
        public RoundedImageView ivSellerImage;

        @InjectView(R.id.seller_name)
        public TextView tvSellerName;

        @InjectView(R.id.seller_like_button)
        public ImageView btnLike;

        @InjectView(R.id.seller_rating_bar)
        public RatingBar rbSellerRating;

        @InjectView(R.id.product_photos_layout)
        public PicturesRelativeLayout prlSellerPictures;

        @InjectView(R.id.item_seller_layout)
        public View vLayout;

        public HolderSeller(View itemView) {
            super(itemView);

        }
    }

    public static final class HolderProduct extends RecyclerGridViewHolder {

        @InjectView(R.id.product_image)
        public DynamicHeightImageView ivProductPicture;

        @InjectView(R.id.product_name)
        public TextView tvProductName;

        @InjectView(R.id.product_price)
        public PriceTextView tvProductPrice;

        @InjectView(R.id.product_discount_price_promo)
        public TextView tvProductPromo;

        @InjectView(R.id.product_shop_name)
        public HidableTextView tvProductShopName;

        @InjectView(R.id.product_like_button)
        public ImageView btnLike;

        @InjectView(R.id.item_product_layout)
        public View vLayout;

        public HolderProduct(View itemView) {
            super(itemView);
        }
    }

    public static final class HolderCategory extends RecyclerGridViewHolder {
        @InjectView(R.id.category_card_view)
        public CardView cvCategoryLayout;

        @InjectView(R.id.category_image)
        public DynamicHeightImageView ivCategoryPicture;

        @InjectView(R.id.category_name)
        public TextView tvCategoryName;

        @InjectView(R.id.category_like_background)
        public CircledImageView rimCategoryLike;

        @InjectView(R.id.category_like_layout)
        public ViewGroup vgLike;

        @InjectView(R.id.category_see_more)
        public ViewGroup vgCategorySeeMore;

        public HolderCategory (View itemView) {
            super(itemView);
        }
    }

    public static final class HolderHorizontalProducts extends RecyclerGridViewHolder {
        @InjectView(R.id.horizontal_list)
        public LinearLayout llFragment;

        @InjectView(R.id.horizontal_list_scroll_view)
        public HorizontalScrollView hsvFragment;

        /**
         * Id of the list whose rows are currently in llFragment. onBindViewHolder compares it with
         * the item's list id to decide between reusing and rebuilding the strip.
         */
        public int listId;

        public HolderHorizontalProducts(View itemView) {
            super(itemView);
        }
    }

    public static final class HolderCard extends RecyclerGridViewHolder {
        @InjectView(R.id.card_picture)
        public DynamicHeightImageView ivCardPicture;

        @InjectView(R.id.card_info)
        public ViewGroup vgCardInfo;

        @InjectView(R.id.card_title)
        public HidableTextView tvCardTitle;

        @InjectView(R.id.card_subtitle)
        public HidableTextView tvCardSubtitle;

        @InjectView(R.id.card_frame)
        public ViewGroup vgCardFrame;

        public HolderCard(View itemView) {
            super(itemView);
        }
    }

    public static final class HolderHeader extends RecyclerGridViewHolder {
        @InjectView(R.id.widget_header_layout)
        public ViewGroup vgLayout;

        @InjectView(R.id.widget_title)
        public HidableTextView htvTitle;

        @InjectView(R.id.widget_subtitle)
        public HidableTextView htvSubtitle;

        public HolderHeader(View itemView) {
            super(itemView);
        }
    }

    /**
     * The footer button is added and removed at bind time, so this container holds at most that
     * one view.
     */
    public static final class HolderFooter extends RecyclerGridViewHolder {
        @InjectView(R.id.widget_footer)
        public ViewGroup vgFooter;

        public HolderFooter (View itemView) {
            super(itemView);
        }
    }
}
