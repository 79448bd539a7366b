/*
 * Fills the list shown after a cart purchase, mixing order summaries, seller shop rows and one
 * closing actions row in a single RecyclerView. getItemViewType turns rows that the base adapter
 * reports as type 0 into 3 for an Order, 4 for a User and 5 for the Order whose id is -5.
 * onCreateViewHolder inflates a layout for each of these types, and onBindViewHolder fills the
 * matching holder, leaving header and footer to the base class. Each addAll call appends one Order
 * with id -5, and that Order becomes the actions row. The three setters supply the section titles
 * on shop rows and choose singular or plural wording, so they should be called before rows are
 * bound.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.fragment.rating.AppRatingDialog;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerCartThankAdapter extends
        RecyclerEntityAdapter<AbstractEntity<Integer>> {

    /**
     * Last segment of the fragment tag given to the rating dialog from the actions row.
     */
    private static final String TAG = RecyclerCartThankAdapter.class
            .getSimpleName();

    /**
     * Format string that receives the order id.
     */
    @InjectResource(R.string.order_info_title_with_number)
    String mOrderNumberText;

    /**
     * The singular and plural forms take, in order, the entry count, a color int and the seller's
     * username, and the formatted result is parsed as HTML.
     */
    @InjectResource(R.string.order_info_product_from)
    String mOrderDetailsValueFromText;

    @InjectResource(R.string.order_info_products_from)
    String mOrderDetailsValuePluralFromText;

    /**
     * Receives the estimated date, already formatted with the default DateFormat date instance.
     */
    @InjectResource(R.string.order_estimated_at_date_shipping)
    String mOrderEstimatedShippingDateText;

    /**
     * Title for the first ordered seller's shop row; the plural form below replaces it when
     * cartOrderSellerMultiple is true.
     */
    @InjectResource(R.string.cart_thank_follow_seller)
    String mTitleCartOrderSellerText;

    @InjectResource(R.string.cart_thank_follow_sellers)
    String mTitleCartOrderSellersText;

    /**
     * Title for the first suggested seller's shop row.
     */
    @InjectResource(R.string.cart_thank_suggested_sellers)
    String mTitleCartSuggestedSellersText;

    /**
     * User ids of the shop rows that open the ordered and suggested seller sections; until the
     * setters run, the first is -1 and the second is the int default 0.
     */
    private int cartOrderSellerFirst = -1,
            cartSuggestedSellerFirst;

    /**
     * When true, the plural seller title and the orders link text are used instead of the singular
     * ones.
     */
    private boolean cartOrderSellerMultiple = false;

    public void setCartOrderSellerFirst(final int cartOrderSellerFirst) {
        this.cartOrderSellerFirst = cartOrderSellerFirst;
    }

    public void setCartSuggestedSellerFirst(final int cartSuggestedSellerFirst) {
        this.cartSuggestedSellerFirst = cartSuggestedSellerFirst;
    }

    public void setCartOrderSellerMultiple(
            final boolean cartOrderSellerMultiple) {
        this.cartOrderSellerMultiple = cartOrderSellerMultiple;
    }

    /**
     * The fragment's activity becomes the base adapter's context; the fragment itself is used
     * later for its child fragment manager.
     */
    public RecyclerCartThankAdapter(final Fragment fragment) {
        super(fragment.getActivity(), fragment);
    }

    @Override
    public long getItemId(final int position) {
        // Ids come straight from the entities, so the actions placeholder reports -5.
        return items.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            final ViewGroup viewGroup, final int viewType) {
        final RecyclerView.ViewHolder holder;
        // Types 3, 4 and 5 come from getItemViewType; every other type is built by the base
        // adapter.
        if (viewType == 3) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_cart_thank_order, viewGroup, false);
            holder = new HolderOrder(view);
        } else if (viewType == 4) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_shop_cart, viewGroup, false);
            // Shop rows reuse RecyclerShopAdapter's holder so that RecyclerShopAdapter.fillHolder
            // can fill them.
            holder = new RecyclerShopAdapter.Holder(view);
        } else if (viewType == 5) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_cart_thank_actions, viewGroup, false);
            holder = new HolderActions(view);
        } else {
            holder = super.onCreateViewHolder(viewGroup, viewType);
        }
        return holder;
    }

    @Override
    public void addMarker() {
        // An empty Cart is the entity stored for the marker row, because the list holds
        // AbstractEntity<Integer> items.
        addMarker(new Cart());
    }

    @Override
    public void addHeaderView(final View headerView) {
        // An empty Cart is likewise the entity stored for the header row.
        addHeaderView(new Cart(), headerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
                                 final int position) {
        // The base adapter binds first; header and footer rows need nothing more here.
        super.onBindViewHolder(viewHolder, position);
        if (viewHolder instanceof RecyclerEntityAdapter.Footer
                || viewHolder instanceof RecyclerEntityAdapter.Header) {
            //NOP.
        } else if (viewHolder instanceof HolderOrder) {
            final Order model = (Order) items.get(position);
            final HolderOrder holder = (HolderOrder) viewHolder;
            holder.tvOrderNumber.setText(String.format(mOrderNumberText,
                    model.getId()));
            // With more than one entry the plural string is used; for three entries, the plural
            // format receives 3, the alittle_blue color and the seller's username.
            holder.tvOrderDetailsValue
                    .setText(Html.fromHtml(String
                            .format(model.getEntries().size() > 1 ? mOrderDetailsValuePluralFromText
                                            : mOrderDetailsValueFromText,
                                    model.getEntries().size(),
                                    ContextCompat.getColor(mActivity,
                                            R.color.alittle_blue),
                                    model.getSeller().getUsername())));
            // Null when the order has no estimated date; otherwise the date is formatted in the
            // default locale's date style.
            final String estimatedShippingDate = model
                    .getDateOrderReceivedEstimated() != null ? String.format(
                    mOrderEstimatedShippingDateText, DateFormat
                            .getDateInstance().format(
                                    model.getDateOrderReceivedEstimated()
                                            .getDate())) : null;
            holder.tvOrderEstimatedShippingDate.setText(estimatedShippingDate);
        } else if (viewHolder instanceof RecyclerShopAdapter.Holder) {
            final User model = (User) items.get(position);
            final RecyclerShopAdapter.Holder holder = (RecyclerShopAdapter.Holder) viewHolder;

            // A user id equal to cartOrderSellerFirst gets the ordered-seller title, and this
            // check wins if both fields match. An id equal to cartSuggestedSellerFirst gets the
            // suggested title. Any other row clears the title, because the holder may be recycled
            // from a row that had one.
            if (cartOrderSellerFirst == model.getId()) {
                holder.htvShopCartTitle
                        .setText(cartOrderSellerMultiple ? mTitleCartOrderSellersText
                                : mTitleCartOrderSellerText);
            } else if (cartSuggestedSellerFirst == model.getId()) {
                holder.htvShopCartTitle.setText(mTitleCartSuggestedSellersText);
            } else {
                holder.htvShopCartTitle.setText(null);
            }

            // Handed to fillHolder and read only when a product slot is tapped, as the product_id
            // at that slot's index.
            final ArrayList<Integer> productsPlace = new ArrayList<>();

            RecyclerShopAdapter.fillHolder(holder, model, mFragment,
                    productsPlace);

            // Number of product slots a shop row shows, read from resources.
            final int max = AppInstance
                    .getContext()
                    .getResources()
                    .getInteger(R.integer.shop_horizontal_product_number);

            // The number of slots bound is limited by both max and the count of last products.
            // With max 4 and two products, only slots 0 and 1 get listeners, and a null product
            // list binds none. Each listener goes on the image's grandparent view.
            for (int i = 0; i < max && model.getLastProducts() != null && i < model.getLastProducts().size(); i++) {
                // Final copy of the index so the anonymous listener can capture it.
                final int j = i;
                CompatUtil.setOnClickListener((View) holder.tvProductImages[i]
                                .getParent().getParent(),
                        new TrackingOnClickListener() {
                            @Override
                            public void onViewClick(final View view) {
                                // The tap is logged before navigating to the product.
                                AnalyticsService.sendEvent(
                                        AnalyticsService.Category.CART,
                                        "navigate_to_product",
                                        AnalyticsService.Gesture.TAP);
                                Navigator.navigate(mActivity,
                                        "alm:///products", new Navigator.Param(
                                                "product_id", productsPlace.get(j)));
                            }
                        });
            }
        } else if (viewHolder instanceof HolderActions) {
            final HolderActions holder = (HolderActions) viewHolder;
            // Going home first offers the rating dialog under CONTINUE_SHOPPING, and navigation to
            // home position 0 lives in the OnFinishListener handed to it. The dialog tag joins the
            // condition, the dialog's TAG and this adapter's TAG with dots.
            CompatUtil.setOnClickListener(holder.btnGoToHome,
                    new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(final View view) {
                            AppRatingDialog.showRatingDialogContains(AppRatingDialog.RateAppCondition.CONTINUE_SHOPPING,  new OnFinishListener() {
										@Override
										public void onFinish() {
											Navigator.navigate(mActivity, "alm://home", new Navigator.Param("position",
			                                        0));
										}}, mFragment.getChildFragmentManager(), 
                                            AppRatingDialog.RateAppCondition.CONTINUE_SHOPPING + "." + AppRatingDialog.TAG + "." + RecyclerCartThankAdapter.TAG);
                        }
                    });

            // The link text follows cartOrderSellerMultiple: plural when true, singular otherwise.
            holder.tvGoToOrder
                    .setText(cartOrderSellerMultiple ? R.string.cart_thank_link_go_to_orders
                            : R.string.cart_thank_link_go_to_order);
            CompatUtil.setOnClickListener(holder.tvGoToOrder,
                    new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(final View view) {
                        	// Same pattern for purchases: the DISPLAY_PURCHASES condition, then
                        	// home position 3 from the finish listener.
                        	AppRatingDialog.showRatingDialogContains(AppRatingDialog.RateAppCondition.DISPLAY_PURCHASES, new OnFinishListener() {
								@Override
								public void onFinish() {
									 Navigator.navigate(mActivity, "alm://home", new Navigator.Param("position",
				                                     3));
								} 
                            
                        }, mFragment.getChildFragmentManager(), 
                          AppRatingDialog.RateAppCondition.DISPLAY_PURCHASES + "." + AppRatingDialog.TAG + "." + RecyclerCartThankAdapter.TAG);
                        }
                    });
        }
    }

    @Override
    public int getItemViewType(final int position) {
        final AbstractEntity<Integer> model = items.get(position);
        // Only rows the base adapter types as 0 are remapped, so its header, footer and other
        // types stay as they are.
        int type = super.getItemViewType(position);

        if (type == 0) {
            // A User becomes a shop row (4), and an Order becomes the actions row (5) when its id
            // is -5 or an order row (3) otherwise. Any other entity keeps type 0 and is built by
            // the base adapter.
            if (model instanceof User) {
                type = 4;
            } else if (model instanceof Order) {
                type = model.getId() == -5 ? 5
                        : 3;
            }
        }

        return type;
    }

    /**
     * @see RecyclerEntityAdapter#addAll(java.util.List)
     */
    @Override
    public void addAll(final List<AbstractEntity<Integer>> modelList) {
        // The marker is removed before inserting so the new rows land at footerPosition.
        removeMarker();

        // Placeholder order with id -5 is rendered as the actions row.
        final Order order = new Order();
        order.setId(-5);
        // The placeholder is added to the caller's own list, so it is counted both in the inserted
        // range and in the footerPosition shift.
        modelList.add(order);

        // Rows go in just before the footer: with footerPosition 6 and three entities plus the
        // placeholder, items 6 to 9 are inserted and footerPosition becomes 10.
        items.addAll(footerPosition, modelList);

        notifyItemRangeInserted(footerPosition, modelList.size());

        footerPosition += modelList.size();
    }

    /**
     * Views of one order row, bound in onBindViewHolder from an Order.
     */
    public static final class HolderOrder extends RecyclerBaseViewHolder {

        @InjectView(R.id.order_number)
        public TextView tvOrderNumber;

        @InjectView(R.id.order_details_value_from)
        public TextView tvOrderDetailsValue;

        @InjectView(R.id.order_estimated_at_date_shipping)
        public HidableTextView tvOrderEstimatedShippingDate;

        public HolderOrder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Views of the actions row: a button back to home and a link to the order or orders.
     */
    public static final class HolderActions extends RecyclerBaseViewHolder {

        @InjectView(R.id.btn_go_to_home)
        public TextView btnGoToHome;

        @InjectView(R.id.link_go_to_order)
        public TextView tvGoToOrder;

        public HolderActions(final View itemView) {
            super(itemView);
        }
    }
}
