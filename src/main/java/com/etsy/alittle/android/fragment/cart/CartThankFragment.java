/*
 * Shows the last cart step after an order is placed: a list of the placed orders, then the sellers
 * of those orders, then suggested sellers, under a header with the buyer's email and, for cheque
 * or wire transfer payments, how to pay. setData must run before loadData so the summary can be
 * fetched for the right order container. The response is used once for analytics, then feeds the
 * adapter's seller markers, the header and the list rows. Header views are looked up in a layout
 * callback, so they must be bound before fillHeader runs.
 */
package com.etsy.alittle.android.fragment.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerCartThankAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.entity.address.Address;
import com.etsy.alittle.android.entity.cart.Summary;
import com.etsy.alittle.android.entity.common.PaymentMethods;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.entity.user.User;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractVerticalFragment;
import com.etsy.alittle.android.fragment.rating.AppRatingDialog;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.BranchService;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittle.android.util.CartStepIndicatorUtil;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;

public class CartThankFragment extends AbstractVerticalFragment<AbstractEntity<Integer>> {

	private static final String TAG = CartThankFragment.class.getSimpleName();

	@InjectResource(R.string.cart_thank_message_sent_to)
	private String messageSentToText;
	@InjectResource(R.string.cart_thank_to_finalize_order_send_check_from_to)
	private String finalizeCheckText;
	@InjectResource(R.string.cart_thank_check_info)
	private String checkInfoText;
	@InjectResource(R.string.cart_thank_wire_transfer_info)
	private String wireTransferText;
	@InjectResource(R.string.cart_thank_to_finalize_order_send_wire_transfer_from_to)
	private String finalizeWireTransferText;


	/**
	 * Order container to summarize; set by setData and reset to -1 after the first accepted
	 * response, which makes the analytics guard in onResponse fail on any later response.
	 */
	private int mOrderContainerId;
	/**
	 * When true, sendCheckoutEvent also reports checkout step 4 before step 5.
	 */
	private boolean mIsRedirect;
	/**
	 * Last accepted summary, read by sendCheckoutEvent for its orders.
	 */
	private Summary mResponse;

	/**
	 * Header views stay null until the header's layout callback in onViewCreated assigns them.
	 */
	private ViewGroup vgOrderInfoLayout;
	private TextView tvMessageSentTo;
	private TextView tvOrderInfo;
	private TextView tvOrderInfoSecondary;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page becomes visible, asks the rating dialog to show under the VIEW_APPEAR
		// condition, with a tag that joins the condition, the dialog's TAG and this class's TAG
		// with dots.
		if (isVisibleToUser) {
			AppRatingDialog.showRatingDialogContains(AppRatingDialog.RateAppCondition.VIEW_APPEAR, getChildFragmentManager(), AppRatingDialog.RateAppCondition.VIEW_APPEAR + "." + AppRatingDialog.TAG + "." + TAG);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		addMarker();

		init(new RecyclerCartThankAdapter(this));

		// Inflated with the list as parent for layout params but not attached, since the adapter
		// adds it as the header row.
		final View header = getActivity().getLayoutInflater().inflate(R.layout.header_cart_thank, mRecyclerView, false);
		adapter.addHeaderView(header);
		// View lookups wait for the header's global layout pass; 3 is passed as the step indicator
		// selection.
		CompatUtil.addOnGlobalLayoutListener(header, new OnFinishListener() {
			@Override
			public void onFinish() {
				CartStepIndicatorUtil.setSelection(header, 3);
				vgOrderInfoLayout = (ViewGroup)header.findViewById(R.id.order_info_layout);
				tvMessageSentTo = (TextView)header.findViewById(R.id.message_sent_to);
				tvOrderInfo = (TextView)header.findViewById(R.id.order_info);
				tvOrderInfoSecondary = (TextView)header.findViewById(R.id.order_info_secondary);
			}
		});
	}

	@Override
	public void loadData() {
		CartService.getSummary(String.valueOf(mOrderContainerId), new DAOCallback<Summary>() {

			@Override
			public Fragment getSourceFragment() {
				return CartThankFragment.this;
			}

			@Override
			public void onResponse(Summary response) {
				// Analytics are sent only for a real container id and a summary with a container;
				// setting the id to -1 afterwards keeps a reload from sending the checkout and
				// transaction events again.
				if (mOrderContainerId > -1 && response != null && response.getOrderContainer() != null) {
					mResponse = response;
					sendCheckoutEvent();
					AnalyticsService.sendTransactionEvents(response.getOrderContainer());
					mOrderContainerId = -1;
				}

				// Old rows are cleared before rebuilding so a reload does not duplicate them.
				emptyItems();

				// Rows go in as orders, then sellers of those orders, then suggested sellers;
				// nothing is added when the response or its seller suggestions is null.
				List<AbstractEntity<Integer>> entities = new ArrayList<AbstractEntity<Integer>>();
				if (response != null && response.getSellerSuggestions() != null) {
					List<User> orderSellers = response.getSellerSuggestions().getOrderSellers();
					// The adapter learns the first order seller's id and whether more than one
					// seller got orders, e.g. sellers with ids 12 and 40 give first 12 and
					// multiple true.
					if (orderSellers != null && !orderSellers.isEmpty()) {
						((RecyclerCartThankAdapter) adapter).setCartOrderSellerFirst(orderSellers.get(0).getId().intValue());
						((RecyclerCartThankAdapter) adapter).setCartOrderSellerMultiple(orderSellers.size() > 1);
					}
					List<User> suggestedSellers = response.getSellerSuggestions().getSuggestedSellers();
					if (suggestedSellers != null && !suggestedSellers.isEmpty()) {
						((RecyclerCartThankAdapter) adapter).setCartSuggestedSellerFirst(suggestedSellers.get(0).getId().intValue());
					}
					// Orders are added only inside this branch, so they appear only when seller
					// suggestions are present.
					entities.addAll(response.getOrderContainer().getOrders());
					if (orderSellers != null) {
						entities.addAll(orderSellers);
					}
					if (suggestedSellers != null) {
						entities.addAll(suggestedSellers);
					}
				}

				fillHeader(response);

				// The loading marker added in onViewCreated is removed only after the rows are in,
				// then the placeholder state is updated.
				addItems(entities);
				removeMarker();
				handlePlaceholder();
			}

			@Override
			public void onAPIError(ApiException<Summary> error) {
				removeMarker();
				addError(error.getStatusCode());
			}

			@Override
			public void onRequestError(VolleyError error) {
				removeMarker();
				addError(error);
			}
		});
	}

	/**
	 * Only the first order drives the payment instructions; other orders do not change the header.
	 */
	public void fillHeader(Summary response) {
		// The email comes from the signed-in account, not from the summary.
		tvMessageSentTo.setText(String.format(messageSentToText, AccountService.getCurrentUser().getEmail()));

		Order firstOrder = null;
		if(response.getOrderContainer().getOrders() != null) {
			firstOrder = response.getOrderContainer().getOrders().get(0);
		}

		// The info block is shown only for payment method ids CHEQUE and VIREMENT; any other id, a
		// missing method or a null order list hides it.
		if (firstOrder != null && firstOrder.getPaymentMethod() != null && (firstOrder.getPaymentMethod().getId().equals("CHEQUE") || firstOrder.getPaymentMethod().getId().equals("VIREMENT"))) {
			vgOrderInfoLayout.setVisibility(View.VISIBLE);
			if (firstOrder.getPaymentMethod().getId().equals("VIREMENT") ) {
				// Wire transfer details come from the seller's bank info; when it is null the two
				// text views keep whatever text they already held.
				PaymentMethods.Rib wireTransferInfo = firstOrder.getSeller().getAvailablePaymentMethods().getRib();

				if (wireTransferInfo != null) {
					// The template receives the main color as an int and the formatted order
					// total, and the result is parsed as HTML.
					tvOrderInfo.setText(Html.fromHtml(String.format(finalizeWireTransferText, ContextCompat.getColor(getContext(), R.color.colorMain), StringUtil.formattedPrice(firstOrder.getMeta().getTotal()))));
					tvOrderInfoSecondary.setText(String.format(wireTransferText, wireTransferInfo.getHolderName(), wireTransferInfo.getBankName(), wireTransferInfo.getBic(), wireTransferInfo.getIban()));
				}
			} else if(firstOrder.getPaymentMethod().getId().equals("CHEQUE")) {
				Address address = firstOrder.getSeller().getAvailablePaymentMethods().getAddress();
				tvOrderInfo.setText(Html.fromHtml(String.format(finalizeCheckText, ContextCompat.getColor(getContext(), R.color.colorMain), StringUtil.formattedPrice(firstOrder.getMeta().getTotal()))));
				// The payee line uses the company name and falls back to the full name when the
				// company name is null or empty.
				tvOrderInfoSecondary.setText(String.format(checkInfoText, address.getCompanyName() != null && !address.getCompanyName().isEmpty() ? address.getCompanyName() : address.getFullName(), address.getAddress(), address.getFullAddress()));
			}
		} else {
			vgOrderInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Must be called before loadData, which sends orderContainerId as a string.
	 */
	public void setData(int orderContainerId, boolean isRedirect) {
		mOrderContainerId = orderContainerId;
		mIsRedirect = isRedirect;
	}

	/**
	 * Collects the product of every entry of every order in mResponse, so mResponse must be set
	 * first.
	 */
	public void sendCheckoutEvent() {
		List<Product> products = new ArrayList<Product>();
		for (Order o : mResponse.getOrderContainer().getOrders()) {
			for (Order.Entry e : o.getEntries()) {
				products.add(e.getProduct());
			}
		}

		// A redirected checkout reports step 4 and then step 5 with the same products, otherwise
		// only step 5; the Branch purchase event is logged in both cases.
		if (mIsRedirect) {
			AnalyticsService.sendCheckoutEvent(products, 4, null);
		}
		AnalyticsService.sendCheckoutEvent(products, 5, null);

		BranchService.logEvent("Purchased");
	}
}
