/*
 * Binds one item_cart row per Cart; marker and header rows come from the entity adapter base. The
 * base class's item view type 0 is turned into 3 so that onCreateViewHolder builds a HolderCart
 * for it. onBindViewHolder fills the cart-level errors, the seller header, the product rows
 * through the overridable fillProduct, the destination, the selected expedition and the total.
 * Every click is passed to the CartRecapFragment, which opens the dialogs, removes items and holds
 * the one-shot flag that asks a bound row to scroll to its faulty product. Destinations stay empty
 * until setCountries supplies the code-to-name map.
 */
package com.etsy.alittle.android.adapter;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.common.Country;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.fragment.cart.CartRecapFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.CustomHashMap;
import com.etsy.alittle.android.util.ProductPictureUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Cart recap rows: one row per seller's cart, listing its products (filled by fillProduct), its
 * destination and its shipping mode. Blocking errors found by the recap fragment are scrolled to.
 */
public abstract class AbstractRecyclerProductCartAdapter extends RecyclerEntityAdapter<Cart> {

    private static final String TAG = AbstractRecyclerProductCartAdapter.class.getSimpleName();

    /**
     * colorGood paints a free expedition price, colorBad the missing-mode text and colorNormal a
     * paid price; all three go to tvExpeditionPrice.
     */
    @InjectResource(R.color.colorMain)
    private int colorGood;
    @InjectResource(R.color.alittle_red)
    private int colorBad;
    @InjectResource(R.color.alittle_gray_light)
    private int colorNormal;
    @InjectResource(R.string.all_free_f)
    private String freeText;
    @InjectResource(R.string.cart_error_no_expedition_mode)
    private String noExpeditionModeText;

    /**
     * Receives every dialog and remove request from the rows and owns the state that says which
     * cart and product row to scroll to.
     */
    protected CartRecapFragment mRecapFragment;
    /**
     * Delivery countries, keyed by country code.
     */
    private CustomHashMap mCountries;

    /**
     * Takes its activity from the fragment, so the fragment must already be attached; otherwise
     * getActivity() gives null.
     */
    public AbstractRecyclerProductCartAdapter(CartRecapFragment fragment) {
        super(fragment.getActivity(), fragment);
        mRecapFragment = fragment;
    }

    /**
     * Until this is called, the destination text is set to null and the destination button does
     * nothing.
     */
    public void setCountries(CustomHashMap countries) {
        mCountries = countries;
    }

    /**
     * Each row's stable id is its cart id.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).getCartId();
    }

    /**
     * Markers and headers carry an empty Cart, so items keeps a single element type.
     */
    @Override
    public void addMarker() {
        addMarker(new Cart());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Cart(), view);
    }

    /**
     * Only type 0 from the base class is remapped. For example, 0 becomes 3, while header, footer
     * or marker types pass through unchanged.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        return viewType == 0 ? 3 : viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 3 is the only type this class inflates; every other type is left to the base class.
        if (viewType == 3) {
            return new HolderCart(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart, viewGroup, false));
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Header and footer holders were already filled by the base class. Every other holder is
        // cast to HolderCart below.
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;

        final Cart model = items.get(position);
        final HolderCart holder = (HolderCart) viewHolder;

        // Errors and warnings are joined one per line; any level other than "warning" is an error.
        StringBuilder sbError = new StringBuilder();
        StringBuilder sbWarning = new StringBuilder();
        // Any level other than exactly "warning" counts as an error. For example, [warning "A",
        // error "B", info "C"] gives the error text "B\nC" and the warning text "A".
        for (com.etsy.alittle.android.entity.cart.Error e : model.getErrors()) {
            StringBuilder sb = e.getLevel().equals("warning") ? sbWarning : sbError;
            if (sb.length() != 0) sb.append("\n");
            sb.append(e.getLabel());
        }
        holder.htvErrorCart.setText(sbError.toString());
        holder.htvWarningCart.setText(sbWarning.toString());

        holder.tvSellerName.setText(model.getSeller().getUsername());
        // A cart with exactly one product gets the singular menu titles. A cart with a null
        // product list counts as multiple.
        final boolean isSingleItem = model.getProducts() != null && model.getProducts().size() == 1;
        // Tapping the header opens the whole-cart remove menu, anchored on the overflow button,
        // with a null product.
        CompatUtil.setOnClickListener(holder.header, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                showRemoveMenu(holder.vgOverflowBtn, model, null, isSingleItem);
            }
        });

        // Product rows are rebuilt on every bind because holders are recycled.
        holder.llProducts.removeAllViews();
        if (model.getProducts() != null) {
            for (Cart.CartProduct cp : model.getProducts()) {
                View cartProductItem = mActivity.getLayoutInflater().inflate(R.layout.item_cart_product, holder.llProducts, false);
                fillProduct(mRecapFragment, cartProductItem, holder, model, cp);
                holder.llProducts.addView(cartProductItem);
            }
        }

        // Shows the display name for the selected country code.
        holder.tvDestination.setText(mCountries != null ? mCountries.get(model.getSelectedDeliveryCountryCode()) : null);
        CompatUtil.setOnClickListener(holder.vgDestinationBtn, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                if (mCountries == null) return;
                // Rebuilt on each click. Each Country's name is the code key and its displayName
                // is the map value, so the dialog receives codes it can match against
                // getSelectedDeliveryCountryCode.
                ArrayList<Country> countries = new ArrayList<>();
                for (Map.Entry<String, String> entry : mCountries.entrySet()) {
                    Country country = new Country();
                    country.setName(entry.getKey());
                    country.setDisplayName(entry.getValue());
                    countries.add(country);
                }
                mRecapFragment.showDestinationDialog(countries, model.getSelectedDeliveryCountryCode());
            }
        });

        // Only the first selected expedition is shown; its index opens the expedition dialog.
        int selectedPosition = -1;
        List<Cart.Expedition> expeditions = model.getExpeditions();
        if (expeditions != null) {
            // The loop stops at the first selected entry. For example, flags [false, true, true]
            // give selectedPosition 1.
            for (int j = 0; j < expeditions.size() && selectedPosition == -1; j++) {
                if (expeditions.get(j).isSelected()) selectedPosition = j;
            }
        }
        // With no selected mode, the price field shows the error text in red and the button's
        // click listener is removed. This stops a recycled row from keeping another cart's
        // listener.
        if (selectedPosition == -1) {
            holder.tvExpeditionMode.setText("");
            holder.tvExpeditionPrice.setTextColor(colorBad);
            holder.tvExpeditionPrice.setText(noExpeditionModeText);
            holder.vgExpeditionBtn.setOnClickListener(null);
        } else {
            final Cart.Expedition expedition = expeditions.get(selectedPosition);
            holder.tvExpeditionMode.setText(expedition.getLabel());
            // A price of zero or less shows the free text in colorGood. For example, 4.5 shows
            // formattedPrice(4.5) in colorNormal.
            holder.tvExpeditionPrice.setTextColor(expedition.getPrice() > 0.0f ? colorNormal : colorGood);
            holder.tvExpeditionPrice.setText(expedition.getPrice() > 0.0f ? StringUtil.formattedPrice(expedition.getPrice()) : freeText);
            // A final copy so the click listener can capture the index.
            final int selected = selectedPosition;
            CompatUtil.setOnClickListener(holder.vgExpeditionBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Reads the cart's expeditions when clicked, not when bound.
                    mRecapFragment.showExpeditionDialog(model.getCartId(), model.getExpeditions(), selected);
                }
            });
        }

        holder.tvTotal.setText(StringUtil.formattedPrice(model.getTotal()));

        // After the next-step button jumped to this cart, the faulty product is scrolled into view.
        if (mRecapFragment.isGoError() && position == mRecapFragment.getErrorPosition()) {
            // The flag is cleared first so that later binds of this row do not scroll again.
            mRecapFragment.setGoError(false);
            // getChildAt gives null when the inner index is past the last product row; in that
            // case nothing scrolls.
            final View errorProduct = holder.llProducts.getChildAt(mRecapFragment.getInnerErrorPosition());
            if (errorProduct != null) {
                // Waits for layout so that getTop() returns measured offsets.
                CompatUtil.addOnGlobalLayoutListener(errorProduct, new OnFinishListener() {
                    @Override
                    public void onFinish() {
                        // Scrolls by the product list's top within the cart row plus the faulty
                        // row's top within the list.
                        mRecapFragment.getRecyclerView().smoothScrollBy(0, holder.llProducts.getTop() + errorProduct.getTop());
                    }
                });
            }
        }
    }

    /**
     * Fills one product row of a cart: picture, title, price, quantity, errors and remove menu.
     */
    protected void fillProduct(final CartRecapFragment recapFragment, final View cartProductItem, final HolderCart holder,
                               final Cart model, final Cart.CartProduct cp) {
        // The product is used without a null check, so each CartProduct must carry one.
        final Product product = cp.getProduct();
        RoundedImageView ivPicture = (RoundedImageView) cartProductItem.findViewById(R.id.product_picture);
        TextView tvTitle = (TextView) cartProductItem.findViewById(R.id.product_title);
        TextView tvPrice = (TextView) cartProductItem.findViewById(R.id.product_price);
        TextView tvQuantity = (TextView) cartProductItem.findViewById(R.id.product_text_quantity);
        HidableTextView htvError = (HidableTextView) cartProductItem.findViewById(R.id.error_product);
        final View vRemove = cartProductItem.findViewById(R.id.cart_product_remove);

        ProductPictureUtil.loadSquare(product, ivPicture.getImageView());
        tvTitle.setText(product.getTitle());
        tvPrice.setText(StringUtil.formattedPrice(cp.getTotalPrice()));
        tvQuantity.setText(String.valueOf(cp.getSelectedQuantity()));

        // Size errors are shown next to the size selector by the subclass.
        StringBuilder sbError = new StringBuilder();
        for (com.etsy.alittle.android.entity.cart.Error e : cp.getErrors()) {
            // For example, errors [size_missing, "Sold out"] show only "Sold out".
            if ("cart_entry.size_missing".equals(e.getType()) || "cart_entry.not_allowed_size".equals(e.getType())) continue;
            if (sbError.length() != 0) sbError.append("\n");
            sbError.append(e.getLabel());
        }
        htvError.setText(sbError.toString());

        CompatUtil.setOnClickListener(ivPicture, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Opens the product page through the deep-link navigator, filling {product_id}
                // from the product id.
                Navigator.navigate(mActivity, "alm:///products/{product_id}", new Navigator.Param("product_id", product.getId()));
            }
        });
        CompatUtil.setOnClickListener(vRemove, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // A single product is removed, so the menu always uses singular titles and passes
                // a null cart.
                showRemoveMenu(vRemove, null, product, true);
            }
        });
    }

    /**
     * Removes a whole cart (product null) or one product (cart null), plainly or to the favorites.
     */
    private void showRemoveMenu(View anchor, final Cart cart, final Product product, boolean isSingleItem) {
        // Exactly one of cart and product is expected to be non-null. Both menu actions call the
        // fragment's remove with that pair and differ only in whether the item moves to the
        // favorites.
        final PopupMenu popup = new PopupMenu(mActivity, anchor);
        popup.getMenuInflater().inflate(R.menu.cart_simple, popup.getMenu());
        popup.getMenu().findItem(R.id.action_remove_from_cart).setTitle(isSingleItem ? R.string.cart_action_remove_product : R.string.cart_action_remove_products);
        MenuItem moveToFavorites = popup.getMenu().findItem(R.id.action_move_to_favorites);
        // The move-to-favorites entry is hidden unless the "CartProductFavorite" feature is
        // enabled.
        moveToFavorites.setVisible(ConfigService.isFeatureEnabled("CartProductFavorite"));
        moveToFavorites.setTitle(isSingleItem ? R.string.cart_action_move_product_to_favorites : R.string.cart_action_move_products_to_favorites);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_remove_from_cart:
                        // Returning true marks the click as handled. Any unknown item returns
                        // false.
                        mRecapFragment.remove(cart, product, false);
                        return true;
                    case R.id.action_move_to_favorites:
                        mRecapFragment.remove(cart, product, true);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Views of one item_cart row, injected by id. The product rows inside llProducts are not kept
     * here, because fillProduct looks them up on each bind.
     */
    public static final class HolderCart extends RecyclerBaseViewHolder {
        @InjectView(R.id.seller_name)
        public TextView tvSellerName;
        @InjectView(R.id.header)
        public View header;
        @InjectView(R.id.product_remove)
        public View vgOverflowBtn;
        @InjectView(R.id.error_cart)
        public HidableTextView htvErrorCart;
        @InjectView(R.id.warning_cart)
        public HidableTextView htvWarningCart;
        @InjectView(R.id.products)
        public LinearLayout llProducts;
        @InjectView(R.id.destination_button)
        public ViewGroup vgDestinationBtn;
        @InjectView(R.id.destination)
        public TextView tvDestination;
        @InjectView(R.id.expedition_button)
        public ViewGroup vgExpeditionBtn;
        @InjectView(R.id.expedition_mode)
        public TextView tvExpeditionMode;
        @InjectView(R.id.expedition_price)
        public TextView tvExpeditionPrice;
        @InjectView(R.id.total)
        public TextView tvTotal;
        /**
         * Set when the user touches a spinner, so only real picks send a cart edit.
         */
        public boolean canSelect;

        public HolderCart(View item) {
            super(item);
        }
    }
}
