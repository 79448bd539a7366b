/*
 * Binds each seller's Cart into an order-screen card showing its errors and warnings, product
 * count and amount, chosen expedition mode and price, gift and discount vouchers, the total and
 * the buyer message. Row interactions go back to the owning CartOrderFragment: the header menu
 * removes the cart or moves it to favorites, the expedition row opens a picker, and the message
 * field opens a message dialog. Voucher deletion runs in steps that share adapter fields: a delete
 * tap stores the voucher id and type, confirming shows a loading dialog, and that dialog's
 * displayed callback sends the removal request and hands the returned carts to the fragment. Cart
 * rows use view type 3 and HolderCart, while header and footer rows are left to the base adapter.
 */
package com.etsy.alittle.android.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.cart.DiscountVoucher;
import com.etsy.alittle.android.entity.cart.GiftVoucher;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.cart.CartOrderFragment;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.ui.view.ExcerptLayout;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerCartOrderAdapter extends RecyclerEntityAdapter<Cart> {

    private static final String TAG = RecyclerCartOrderAdapter.class.getSimpleName();
    /**
     * Loading dialog whose displayed callback sends the voucher removal request; on failure its
     * status is set to 0.
     */
    @Inject
    private           LoadingDialogFragment mDeleteVoucherDialog;
    @InjectResource (R.string.cart_total_products)
    private           String                totalCreationText;
    @InjectResource (R.color.colorMain)
    private           int                   colorGood;
    @InjectResource (R.color.alittle_red)
    private           int                   colorBad;
    @InjectResource (R.color.alittle_gray_light)
    private           int                   colorNormal;
    @InjectResource (R.color.alittle_gray_lighter_plus)
    private           int                   colorHint;
    @InjectResource (R.string.all_free_f)
    private           String                freeText;
    @InjectResource (R.string.cart_error_no_expedition_mode)
    private           String                noExpeditionModeText;
    @InjectResource (R.string.cart_order_gift_card)
    private           String                giftCardText;
    @InjectResource (R.string.cart_order_discount)
    private           String                discountText;
    @InjectResource (R.string.cart_order_message_seller_dialog_hint)
    private           String                hintBuyerMessageText;

    private CartOrderFragment mOrderFragment;
    private MaterialDialog    mDeleteDialog;
    /**
     * Id of the voucher waiting for deletion, -1 until a delete button is tapped; it and
     * mVoucherType are overwritten by every tap, so the request always uses the last voucher
     * tapped.
     */
    private int               mVoucherId;
    private String            mVoucherType;

    /**
     * The confirmation dialog and the loading listener are built once per adapter and shared by
     * every row's delete buttons.
     */
    public RecyclerCartOrderAdapter(final CartOrderFragment activity) {
        super(activity.getActivity(), activity);
        mOrderFragment = activity;
        mVoucherId = -1;
        mDeleteDialog = Dialog.createDeleteDialog(mActivity, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Confirming only shows the loading dialog; the request starts in
                // onLoadingDialogDisplayed below, so it runs while the progress dialog is on
                // screen.
                mDeleteVoucherDialog.show(mOrderFragment.getChildFragmentManager(), "cartOrderDialog");
                dialog.dismiss();

            }
        });

        mDeleteVoucherDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // The id and type are read when the dialog appears, not when the button was
                // tapped, so they are whatever the last delete tap stored.
                CartService.removeVoucher(mVoucherId, mVoucherType, new DAOCallback<Carts>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return mOrderFragment;
                    }

                    @Override
                    public void onResponse(final Carts response) {
                        // The fragment receives both the loading dialog and the fresh carts, so it
                        // can finish the dialog and reload the list from the response.
                        mOrderFragment.reloadContent(mDeleteVoucherDialog, response);
                    }

                    @Override
                    public void onAPIError(final ApiException error) {
                        // API errors pass the exception to the dialog with status 0, while request
                        // errors below set status 0 with no detail.
                        mDeleteVoucherDialog.setStatus(0, error);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        mDeleteVoucherDialog.setStatus(0);
                    }
                });
            }

            @Override
            public void onLoadingDialogDismissed() {

            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the cart id of the item at that position.
        return items.get(position).getCartId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 3 is what getItemViewType turns a regular row into; any other type, such as header
        // or footer, is built by the base adapter.
        if (viewType == 3) {
            View        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cart_simple, viewGroup, false);
            holder = new HolderCart(view);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return holder;
    }

    @Override
    public void addMarker() {
        // Markers and headers are stored as blank Cart placeholders so the item list holds only
        // Cart objects.
        addMarker(new Cart());
    }

    @Override
    public void addHeaderView(View view) {
        addHeaderView(new Cart(), view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        // Header and footer rows are fully bound by the super call; only cart rows go on to the
        // cast below.
        if (viewHolder instanceof Footer || viewHolder instanceof Header) return;

        final Cart       model  = items.get(i);
        final HolderCart holder = (HolderCart) viewHolder;
        holder.htvErrorCart.setText(null);
        holder.htvWarningCart.setText(null);
        StringBuilder sbError   = new StringBuilder();
        StringBuilder sbWarning = new StringBuilder();
        // Each error goes to the warning text when its level is exactly "warning" and to the error
        // text otherwise; labels are joined by newlines with no leading one, so warning A, error
        // B, warning C give "A\nC" and "B".
        for (com.etsy.alittle.android.entity.cart.Error e : model.getErrors()) {
            if (e.getLevel().equals("warning")) {
                if (sbWarning.length() != 0) {
                    sbWarning.append("\n");
                }
                sbWarning.append(e.getLabel());
            } else {
                if (sbError.length() != 0) {
                    sbError.append("\n");
                }
                sbError.append(e.getLabel());
            }
        }
        holder.htvErrorCart.setText(sbError.toString());
        holder.htvWarningCart.setText(sbWarning.toString());

        holder.tvSellerName.setText(model.getSeller().getUsername());

        // The header listener is set again on each bind because holders are recycled and the menu
        // must act on this row's model.
        CompatUtil.setOnClickListener(holder.header, new TrackingOnClickListener() {
            @Override
            public void onViewClick(final View v) {
                final PopupMenu popup = new PopupMenu(mActivity, holder.vgOverflowBtn);

                final MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.cart_simple, popup.getMenu());
                // Counts product entries, not quantities: one product with quantity 3 still gets
                // the singular wording.
                boolean isSingleItem = model.getProducts() != null && model.getProducts().size() == 1;
                popup.getMenu().findItem(R.id.action_remove_from_cart).setTitle(isSingleItem ? R.string.cart_action_remove_product : R.string.cart_action_remove_products);
                MenuItem moveToFavoritesMenuItem = popup.getMenu().findItem(R.id.action_move_to_favorites);
                // The move-to-favorites entry is shown only when the "CartProductFavorite" feature
                // is enabled in ConfigService.
                moveToFavoritesMenuItem.setVisible(ConfigService.isFeatureEnabled("CartProductFavorite"));
                moveToFavoritesMenuItem.setTitle(isSingleItem ? R.string.cart_action_move_product_to_favorites : R.string.cart_action_move_products_to_favorites);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        boolean consumed = true;
                        // Both actions call mOrderFragment.remove, with true only for the
                        // favorites action; unknown items return false so the click is not
                        // consumed.
                        switch (menuItem.getItemId()) {
                            case R.id.action_remove_from_cart:
                                mOrderFragment.remove(model, false);
                                break;
                            case R.id.action_move_to_favorites:
                                mOrderFragment.remove(model, true);
                                break;
                            default:
                                consumed = false;
                                break;
                        }
                        return consumed;
                    }
                });
                popup.show();
            }
        });

        // Sums the selected quantities: quantities 2 and 1 give 3 with the "s" suffix, a total of
        // 1 gives no suffix, and a null product list leaves 0, also without suffix since the test
        // is greater than 1.
        int total_products = 0;
        if (model.getProducts() != null) {
            for (Cart.CartProduct CartProduct : model.getProducts()) {
                total_products += CartProduct.getSelectedQuantity();
            }
        }
        holder.tvTotalProducts.setText(String.format(totalCreationText, total_products, total_products > 1 ? "s" : ""));

        holder.tvAmountTotalProducts.setText(StringUtil.formattedPrice(model.getProductsAmount()));

        // Reset on every bind because the holder may still carry state from another cart; the
        // first selected expedition wins because of the break.
        holder.selectedPosition = 0;
        holder.hasSetExpedition = false;
        if (model.getExpeditions() != null) {
            for (int j = 0; j < model.getExpeditions().size(); j++) {
                if (model.getExpeditions().get(j).isSelected()) {
                    holder.hasSetExpedition = true;
                    holder.selectedPosition = j;

                    holder.tvExpeditionMode.setText(model.getExpeditions().get(j).getLabel());
                    // A price above zero is shown formatted in the normal color; zero or less
                    // shows the free text in the main color.
                    if (model.getExpeditions().get(j).getPrice() > 0.0f) {
                        holder.tvExpeditionPrice.setTextColor(colorNormal);
                        holder.tvExpeditionPrice.setText(StringUtil.formattedPrice(model.getExpeditions().get(j).getPrice()));
                    } else {
                        holder.tvExpeditionPrice.setTextColor(colorGood);
                        holder.tvExpeditionPrice.setText(freeText);
                    }
                    break;
                }
            }
        }
        // Without a selected mode the price slot shows the missing-mode text in the bad color, and
        // the listener is cleared so a recycled holder cannot open another cart's picker.
        if (!holder.hasSetExpedition) {
            holder.tvExpeditionMode.setText("");
            holder.tvExpeditionPrice.setTextColor(colorBad);
            holder.tvExpeditionPrice.setText(noExpeditionModeText);
            holder.vgExpeditionBtn.setOnClickListener(null);
        } else {
            CompatUtil.setOnClickListener(holder.vgExpeditionBtn, new TrackingOnClickListener() {
                @Override
                public void onViewClick(final View v) {
                    // selectedPosition is read from the holder at click time and tells the picker
                    // which entry is checked.
                    if (model.getExpeditions() != null && model.getExpeditions().size() > 0) {
                        mOrderFragment.showExpeditionDialog(model.getCartId(), model.getExpeditions(), holder.selectedPosition);
                    }
                }
            });
        }

        // Voucher views are added on each bind, so without clearing them a recycled row would keep
        // the vouchers of earlier carts.
        holder.llVouchers.removeAllViews();
        for (int j = 0; j < model.getGiftVouchers().size(); j++) {
            final GiftVoucher g    = model.getGiftVouchers().get(j);
            View              view = mActivity.getLayoutInflater().inflate(R.layout.item_expend_discount, holder.llVouchers, false);


            // The gift card text is the label, followed by a blank line and the code when a code
            // is present.
            StringBuilder s = new StringBuilder(giftCardText);
            if (g.getCode() != null) {
                s.append("\n\n");
                s.append(g.getCode());
            }
            TextView tvVoucherReduction = (TextView) view.findViewById(R.id.discount);
            tvVoucherReduction.setText(g.getGiftAmount());

            // The voucher is captured per view, so a tap stores that voucher's id and type before
            // opening the confirmation dialog.
            CompatUtil.setOnClickListener(view.findViewById(R.id.delete_button), new TrackingOnClickListener() {
                @Override
                public void onViewClick(final View view) {
                    mVoucherId = g.getId();
                    mVoucherType = g.getVoucherType();
                    mDeleteDialog.show();
                }
            });

            ExcerptLayout excerptVoucher = (ExcerptLayout) view.findViewById(R.id.excerpt_layout);
            excerptVoucher.setAnalytics(AnalyticsService.Category.CART, "read_more_discount_info");
            excerptVoucher.setContent(s.toString());
            holder.llVouchers.addView(view);
        }
        for (int j = 0; j < model.getDiscountVouchers().size(); j++) {
            final DiscountVoucher d    = model.getDiscountVouchers().get(j);
            View                  view = mActivity.getLayoutInflater().inflate(R.layout.item_expend_discount, holder.llVouchers, false);

            // The discount label is formatted with the code; the first extra part is preceded by a
            // blank line and the date follows the limit on the next line, so both give
            // "label\n\nlimit\ndate" and only a date gives "label\n\ndate".
            StringBuilder s = new StringBuilder(String.format(discountText, d.getCode()));
            if (d.getLimit() != null) {
                s.append("\n\n");
                s.append(d.getLimit());
            }
            if (d.getDate() != null) {
                if (d.getLimit() != null) {
                    s.append("\n");
                } else {
                    s.append("\n\n");
                }
                s.append(d.getDate());
            }
            // The reduction string is shown as given, with no price formatting, in the same layout
            // as gift vouchers.
            TextView tvVoucherReduction = (TextView) view.findViewById(R.id.discount);
            tvVoucherReduction.setText(d.getReduction());
            CompatUtil.setOnClickListener(view.findViewById(R.id.delete_button), new TrackingOnClickListener() {
                @Override
                public void onViewClick(final View view) {
                    mVoucherId = d.getId();
                    mVoucherType = d.getVoucherType();
                    mDeleteDialog.show();
                }
            });

            ExcerptLayout excerptVoucher = (ExcerptLayout) view.findViewById(R.id.excerpt_layout);
            excerptVoucher.setAnalytics(AnalyticsService.Category.CART, "read_more_discount_info");
            excerptVoucher.setContent(s.toString());
            holder.llVouchers.addView(view);
        }

        // The total comes from the model and is only formatted here, not computed from the parts
        // above.
        holder.tvTotal.setText(StringUtil.formattedPrice(model.getTotal()));

        // Tapping the message field forwards to the button, so both open the same message dialog.
        CompatUtil.setOnClickListener(holder.etBuyerMessage, new TrackingOnClickListener() {
            @Override
            public void onViewClick(final View view) {
                holder.btnBuyerMessage.performClick();
            }
        });
        holder.etBuyerMessage.setText(model.getSpecialInstructions());

        CompatUtil.setOnClickListener(holder.btnBuyerMessage, new TrackingOnClickListener() {
            @Override
            public void onViewClick(final View view) {
                // The field's current text is passed along with the cart id as the dialog's
                // starting content.
                mOrderFragment.showBuyerMessageDialog(model.getCartId(), holder.etBuyerMessage.getText().toString());
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 0 is remapped, so header and footer types from the base adapter pass through
        // unchanged.
        int viewType = super.getItemViewType(position);
        // Regular rows are shown with the cart layout
        if (viewType == 0) {
            viewType = 3;
        }
        return viewType;
    }

    /**
     * Views are bound by id through the InjectView annotations; hasSetExpedition and
     * selectedPosition are plain per-bind state that the click listeners read later.
     */
    public static final class HolderCart extends RecyclerBaseViewHolder {
        @InjectView (R.id.seller_name)
        public TextView                        tvSellerName;
        @InjectView (R.id.header)
        public View                            header;
        @InjectView (R.id.product_remove)
        public View                            vgOverflowBtn;
        @InjectView (R.id.buyer_message)
        public EditText                        etBuyerMessage;
        @InjectView (R.id.total_products)
        public TextView                        tvTotalProducts;
        @InjectView (R.id.amount_total_products)
        public TextView                        tvAmountTotalProducts;
        @InjectView (R.id.expedition_button)
        public ViewGroup                       vgExpeditionBtn;
        @InjectView (R.id.expedition_mode)
        public TextView                        tvExpeditionMode;
        @InjectView (R.id.expedition_price)
        public TextView                        tvExpeditionPrice;
        @InjectView (R.id.total)
        public TextView                        tvTotal;
        /**
         * Set during bind to whether a selected expedition was found; decides between the picker
         * listener and the missing-mode display.
         */
        public boolean                         hasSetExpedition;
        /**
         * Index of the selected expedition, 0 when none is selected.
         */
        public int                             selectedPosition;
        @InjectView (R.id.vouchers)
        public LinearLayout                    llVouchers;
        @InjectView (R.id.btn_buyer_message)
        public ViewGroup                       btnBuyerMessage;
        @InjectView (R.id.error_cart)
        public HidableTextView                 htvErrorCart;
        @InjectView (R.id.warning_cart)
        public HidableTextView                 htvWarningCart;

        public HolderCart(View item) {
            super(item);
        }
    }
}
