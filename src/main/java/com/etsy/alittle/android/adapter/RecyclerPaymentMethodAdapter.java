/*
 * Lists payment methods for the user to pick from. Each row shows the method's display name and a
 * check mark when its method string matches the current selection. The CB_3X method with at least
 * three scheduled payments also shows a financing schedule and an info icon that opens a dialog
 * with the threshold and fees. Tapping a row passes its method to the selection callback.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.entity.common.PaymentMethods;
import com.etsy.alittle.android.fragment.common.InfoDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.DateUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class RecyclerPaymentMethodAdapter extends RecyclerSimpleListAdapter<Carts.PaymentMethod>
{
	/**
	 * Prefix of the info dialog's fragment tag.
	 */
	private static final String TAG = RecyclerPaymentMethodAdapter.class.getSimpleName();

	public RecyclerPaymentMethodAdapter(Fragment fragment, Carts.PaymentMethod currentSelected, OnItemSelected<Carts.PaymentMethod> onItemSelected)
	{
		super(fragment, currentSelected, onItemSelected);
	}

	@Override
	public long getItemId(int position)
	{
		// The id comes from the item's hashCode, so two methods with equal hash codes get the same
		// id.
		return items.get(position).hashCode();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		RecyclerView.ViewHolder viewHolder;

		// In this adapter the item row is view type 3; other types are built by the base adapter.
		if (viewType == 3)
		{
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_payment_method, viewGroup, false);
			viewHolder = new HolderItem(view);
		}
		else
		{
			viewHolder = super.onCreateViewHolder(viewGroup, viewType);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		super.onBindViewHolder(viewHolder, position);

		// Unlike the entity adapters, this one binds items without checking whether a user is
		// logged in.
		if (viewHolder instanceof Footer || viewHolder instanceof Header)
		{
			return;
		}

		final Carts.PaymentMethod model = items.get(position);

		if (viewHolder instanceof HolderItem)
		{
			HolderItem holder = (HolderItem)viewHolder;

			holder.name.setText(model.getDisplayMethod());

			ArrayList<Carts.PaymentMethod.ScheduledPayment> scheduledPayments = model.getScheduledPayments();

			// Financing applies only to the CB_3X method with at least three payments. The details
			// text then reads three entries, so the schedule must hold at least three payments or
			// get(1) and get(2) throw.
			boolean isFinancing = (StringUtil.equals(model.getMethod(), PaymentMethods.Type.CB_3X.getName())
					&& scheduledPayments != null
					&& scheduledPayments.size() >= 3);

			if (isFinancing)
			{
				// Five values fill the format: the amount and date of payments 0 and 1, then only
				// the date of payment 2.
				holder.details.setText(
						StringUtil.format(
								mFragment.getString(R.string.cart_order_dialog_payment_method_adapter_financing_details),
								StringUtil.formattedPrice(scheduledPayments.get(0).getAmount()), DateUtil.getFormattedLongDate(scheduledPayments.get(0).getDate().getDate()),
								StringUtil.formattedPrice(scheduledPayments.get(1).getAmount()), DateUtil.getFormattedLongDate(scheduledPayments.get(1).getDate().getDate()),
								DateUtil.getFormattedLongDate(scheduledPayments.get(2).getDate().getDate()))
				);
				holder.details.setVisibility(View.VISIBLE);
				// The dialog reads the threshold and fees from this row's model when the icon is
				// tapped.
				CompatUtil.setOnClickListener(holder.info, new TrackingOnClickListener()
				{
					@Override
					public void onViewClick(View v)
					{
						new InfoDialogFragment().show(
								mFragment.getString(R.string.cart_order_dialog_financing_details_title),
								StringUtil.format(
										mFragment.getString(R.string.cart_order_dialog_financing_details_content),
										StringUtil.formattedPrice(model.getThreshold()),
										model.getFeesBase()
								),
								mFragment.getChildFragmentManager(),
								TAG + "." + InfoDialogFragment.TAG);
					}
				});
				holder.info.setVisibility(View.VISIBLE);
			}
			else
			{
				// Recycled rows may have shown financing before, so the text, listener and
				// visibility are all reset.
				holder.details.setText(null);
				holder.details.setVisibility(View.GONE);
				CompatUtil.setOnClickListener(holder.info, null);
				holder.info.setVisibility(View.GONE);
			}

			// With no current selection, no check is shown; INVISIBLE keeps the check's space in
			// the layout, so names stay aligned.
			holder.check.setVisibility((mCurrentSelected != null && model.getMethod().equals(mCurrentSelected.getMethod()) ? View.VISIBLE : View.INVISIBLE));

			CompatUtil.setOnClickListener(holder.layout, new TrackingOnClickListener()
			{
				@Override
				public void onViewClick(View v)
				{
					// This adapter never changes mCurrentSelected itself; the check moves only
					// when the callback's owner updates the selection and the list rebinds.
					mOnItemSelected.onSelect(model);
				}
			});
		}
	}

	@Override
	public void addMarker()
	{
		// Passes an empty PaymentMethod as the placeholder item to the base marker logic.
		addMarker(new Carts.PaymentMethod());
	}

	@Override
	public void addHeaderView(View view)
	{
		addHeaderView(new Carts.PaymentMethod(), view);
	}

	/**
	 * Row views for a payment method, injected by id from the item_payment_method layout.
	 */
	private static final class HolderItem extends RecyclerBaseViewHolder
	{
		@InjectView(R.id.item_payment_method_layout)
		public View layout;
		@InjectView(R.id.item_payment_icon_info)
		public View info;
		@InjectView(R.id.item_payment_name)
		public TextView name;
		@InjectView(R.id.item_payment_details)
		public TextView details;
		@InjectView(R.id.item_payment_check)
		public View check;

		private HolderItem(View itemView)
		{
			super(itemView);
		}
	}
}
