/*
 * Binds orders into list rows that show the other party's username, the date, the total, either
 * the status or one action button, the first product's title and the product pictures. Tapping a
 * row logs an analytics event and opens the order route. Tapping the action button goes to
 * executeAction, which either runs the action behind the loading dialog and refreshes the owning
 * fragment on success, or opens a form dialog for the order. The injected dialogs serve every row,
 * so each direct action replaces the loading dialog's listener. Header and footer rows, and all
 * rows while no user is logged in, get only the base class binding.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.entity.product.Product;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.order.AbstractOrdersFragment;
import com.etsy.alittle.android.fragment.order.OrderActionFormDialogFragment;
import com.etsy.alittle.android.fragment.order.OrderEvaluationFormDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.OrderService;
import com.etsy.alittle.android.ui.view.FormattedDateTextView;
import com.etsy.alittle.android.ui.view.PicturesRelativeLayout;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class RecyclerOrderAdapter extends RecyclerEntityAdapter<Order>
{
	/**
	 * Error text shown in the loading dialog when the request fails without an API response.
	 */
	@InjectResource(R.string.error_no_connection)
	private String mNoConnectionError;

	/**
	 * Format string that receives the entry count of an order with more than one entry.
	 */
	@InjectResource(R.string.order_several_items)
	private String mSeveralOrdersString;

	/**
	 * One loading dialog is reused for every direct action, and executeAction replaces its state
	 * listener each time it runs.
	 */
	@Inject
	private LoadingDialogFragment mLoadingDialog;

	@Inject
	private OrderActionFormDialogFragment mOrderActionDialog;

	@Inject
	private OrderEvaluationFormDialogFragment mOrderEvaluationDialog;

	/**
	 * Owning fragment: it is the source fragment for request callbacks, its child fragment manager
	 * hosts all three dialogs, and it is refreshed after a successful action.
	 */
	private AbstractOrdersFragment mFragment;

	public RecyclerOrderAdapter(AbstractOrdersFragment fragment)
	{
		super(fragment.getActivity(), fragment);
		mFragment = fragment;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		RecyclerView.ViewHolder viewHolder;

		// View type 0 is an order row; any other type is built by the base adapter.
		if (viewType == 0)
		{
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_order, viewGroup, false);
			viewHolder = new HolderOrder(view);
		}
		else
		{
			viewHolder = super.onCreateViewHolder(viewGroup, viewType);
		}

		return viewHolder;
	}

	@Override
	public void addMarker()
	{
		// Passes an empty Order as the placeholder item to the base marker logic.
		addMarker(new Order());
	}

	@Override
	public void addHeaderView(View view)
	{
		addHeaderView(new Order(), view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
	{
		super.onBindViewHolder(viewHolder, position);

		// This guard also keeps the HolderOrder cast below from failing on header and footer
		// holders.
		if (viewHolder instanceof Footer || viewHolder instanceof Header || !AccountService.userIsLogged())
		{
			return;
		}

		final Order model = items.get(position);

		final HolderOrder holder = (HolderOrder)viewHolder;

		// When the current user is the seller, the row shows the buyer's name and tracks a sale;
		// otherwise it shows the seller's name and tracks a purchase.
		final boolean isSelf = AccountService.isCurrentUser(model.getSeller().getId());

		holder.tvBuyer.setText(isSelf ? model.getBuyer().getUsername() : model.getSeller().getUsername());

		holder.fdtvDate.setText(model.getDate().getDate(), FormattedDateTextView.Format.SAME_DAY_TIME);

		holder.ptvPrice.setText(model.getMeta().getTotal());

		holder.tvStatus.setText(model.getStatusLabel());

		// Holders are recycled, so both views are reset before the loop, or a button from an
		// earlier order could stay on this row.
		holder.flActionButton.setVisibility(View.GONE);
		holder.tvStatus.setVisibility(View.VISIBLE);

		// Only the first action with importance level 0 becomes the button, and the break stops
		// there; if there is no such action, the status stays visible.
		for (final Order.Action action : model.getActions())
		{
			if (action.getImportanceLevel() == 0)
			{
				holder.tvStatus.setVisibility(View.GONE);
				holder.flActionButton.setVisibility(View.VISIBLE);
				holder.tvActionButton.setText(action.getLabel());
				CompatUtil.setOnClickListener(holder.tvActionButton, new TrackingOnClickListener()
				{
					@Override
					public void onViewClick(View v)
					{
						executeAction(model, action);
					}
				});
				break;
			}
		}

		// Example: with 3 entries, the first title gets one centred line and the count text is
		// formatted with 3; a single entry hides the count text and gives the title two
		// top-aligned lines.
		int entriesCount = model.getEntries().size();
		if (entriesCount > 0)
		{
			holder.tvFirstProductTitle.setText(model.getEntries().get(0).getProduct().getTitle());
		}

		if (entriesCount == 1)
		{
			holder.tvSeveralOrdersText.setVisibility(View.GONE);
			holder.tvFirstProductTitle.setMaxLines(2);
			holder.tvFirstProductTitle.setGravity(Gravity.TOP);
		}
		else
		{
			holder.tvSeveralOrdersText.setText(String.format(mSeveralOrdersString, entriesCount));
			holder.tvSeveralOrdersText.setVisibility(View.VISIBLE);
			holder.tvFirstProductTitle.setMaxLines(1);
			holder.tvFirstProductTitle.setGravity(Gravity.CENTER_VERTICAL);
		}

		List<Product> productList = new ArrayList<Product>();

		for (Order.Entry entry : model.getEntries())
		{
			productList.add(entry.getProduct());
		}

		holder.prlSellerPictures.setProductsImages(productList);

		CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener()
		{
			// Computed once per bind and shared by the tracked attributes and the analytics event.
			String label = isSelf ? "view_sale_details" : "view_purchase_details";

			@Override
			public void onPreTrack()
			{
				addEventLabelTrackedAttribute(label);
				// The position captured at bind time is the tracked value.
				addEventValueTrackedAttribute(position);
			}

			@Override
			public void onViewClick(View v)
			{
				// Failures while sending the event or navigating are printed rather than thrown
				// from the click handler.
				try
				{
					AnalyticsService.sendEvent(AnalyticsService.Category.USER, label,
							AnalyticsService.Gesture.TAP, null, position);
					// The order id fills the {id} placeholder of the order route.
					Navigator.navigate(mActivity, "alm:///orders/{id}", new Navigator.Param("id", (Number)model.getId()));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Chooses one of three paths: an action with no optional or required fields runs at once; an
	 * "evaluate_order" action with fields opens the evaluation form; any other action opens the
	 * generic action form.
	 */
	private void executeAction(final Order order, final Order.Action action)
	{
		if (action.getOptionalFields().isEmpty() && action.getRequiredFields().isEmpty())
		{
			mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener()
			{
				@Override
				public void onLoadingDialogDisplayed()
				{
					// The request starts only once the dialog reports it is displayed, so the
					// dialog is on screen before any callback sets its status.
					OrderService.executeAction(order.getId(), action.getType(), null, new DAOCallback<Order>()
					{
						@Override
						public Fragment getSourceFragment()
						{
							return mFragment;
						}

						@Override
						public void onResponse(Order response)
						{
							// 3: action succeeded
							mLoadingDialog.setStatus(3);
						}

						@Override
						public void onAPIError(ApiException error)
						{
							// Status 0 marks failure and carries the API error for display.
							mLoadingDialog.setStatus(0, error);
						}

						@Override
						public void onRequestError(VolleyError error)
						{
							mLoadingDialog.setStatus(0, mNoConnectionError);
						}
					});
				}

				@Override
				public void onLoadingDialogDismissed()
				{
					// The list is refreshed only when the dialog closes after a success (status
					// 3); after a failure the rows stay as they are.
					if (mLoadingDialog.getStatus() == 3)
					{
						mFragment.setRefreshing(true);
						mFragment.refreshData();
					}
				}
			});

			// The listener above has to be set before this call, because showing the dialog is
			// what triggers the request.
			mLoadingDialog.show(mFragment.getChildFragmentManager(), "orderDialog");
		}
		else if (action.getType().equals("evaluate_order"))
		{
			mOrderEvaluationDialog.show(order, action, mFragment.getChildFragmentManager(), "orderEvaluationDialog");
		}
		else
		{
			mOrderActionDialog.show(order, action, mFragment.getChildFragmentManager(), "orderActionDialog");
		}
	}

	/**
	 * Row views for an order, injected by id from the item_order layout.
	 */
	public static class HolderOrder extends RecyclerBaseViewHolder
	{
		@InjectView(R.id.order_status)
		TextView tvStatus;

		@InjectView(R.id.order_action_frame)
		FrameLayout flActionButton;

		@InjectView(R.id.order_action_button)
		TextView tvActionButton;

		@InjectView(R.id.order_buyer)
		TextView tvBuyer;

		@InjectView(R.id.order_date)
		FormattedDateTextView fdtvDate;

		@InjectView(R.id.order_price)
		PriceTextView ptvPrice;

		@InjectView(R.id.order_first_product_title)
		TextView tvFirstProductTitle;

		@InjectView(R.id.order_several_orders_text)
		TextView tvSeveralOrdersText;

		@InjectView(R.id.product_photos_layout)
		PicturesRelativeLayout prlSellerPictures;

		@InjectView(R.id.item_order_layout)
		View vLayout;

		public HolderOrder(View itemView)
		{
			super(itemView);
		}
	}
}
