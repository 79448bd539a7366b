/*
 * Binds the entries of one order into rows that show the product picture, title, quantity, an
 * optional size and the amount. Tapping the picture opens that product's route. Header and footer
 * rows, and all rows while no user is logged in, get only the base class binding.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.order.Order;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.PriceTextView;
import com.etsy.alittle.android.ui.view.RoundedImageView;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class RecyclerOrderProductAdapter extends RecyclerEntityAdapter<Order.Entry>
{
	/**
	 * The fragment's activity and the fragment itself go to the base adapter, whose mActivity is
	 * used for navigation.
	 */
	public RecyclerOrderProductAdapter(Fragment fragment)
	{
		super(fragment.getActivity(), fragment);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		RecyclerView.ViewHolder viewHolder;

		// View type 0 is an entry row; other types are built by the base adapter.
		if (viewType == 0)
		{
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_order_product, viewGroup, false);
			viewHolder = new HolderOrderProduct(view);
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

		// Besides skipping header, footer and logged-out rows, this return keeps the cast below
		// from failing on holders that are not HolderOrderProduct.
		if (viewHolder instanceof Footer || viewHolder instanceof Header || !AccountService.userIsLogged())
		{
			return;
		}

		final Order.Entry model = items.get(position);

		final HolderOrderProduct holder = (HolderOrderProduct)viewHolder;

		// The 236x236 variance is used whenever a first picture has it; otherwise null is loaded.
		holder.ivPicture.load((model.getProduct().getFirstPicture() != null
				&& model.getProduct().getFirstPicture().getVariances() != null
				&& model.getProduct().getFirstPicture().getVariances().get("_236x236") != null
				? model.getProduct().getFirstPicture().getVariances().get("_236x236").getUrl()
				: null));
		holder.tvTitle.setText(model.getProduct().getTitle());
		holder.tvQuantity.setText(String.valueOf(model.getQuantity()));
		// The size is the first value the size map yields when iterated; it stays null when the
		// map is null or empty.
		String size = null;
		if (model.getSize() != null
				&& model.getSize().values().iterator().hasNext())
		{
			size = model.getSize().values().iterator().next();
		}
		// A null or blank size hides its frame, and the text is still set so a recycled row loses
		// its old size.
		holder.sizeLayout.setVisibility(StringUtil.isNullOrBlank(size) ? View.GONE : View.VISIBLE);
		holder.tvSize.setText(size);
		holder.ptvPrice.setText(model.getAmount());

		// Only the picture is clickable, not the whole row.
		CompatUtil.setOnClickListener(holder.ivPicture, new TrackingOnClickListener()
		{
			@Override
			public void onViewClick(View v)
			{
				Navigator.navigate(mActivity, "alm:///products/{product_id}",
						new Navigator.Param("product_id", model.getProduct().getId()));
			}
		});
	}

	@Override
	public void addMarker()
	{
		// Passes an empty Order.Entry as the placeholder item to the base marker logic.
		addMarker(new Order.Entry());
	}

	@Override
	public void addHeaderView(View view)
	{
		addHeaderView(new Order.Entry(), view);
	}

	/**
	 * Row views for an entry, injected by id from the item_order_product layout.
	 */
	private static class HolderOrderProduct extends RecyclerBaseViewHolder
	{
		@InjectView(R.id.product_picture)
		public RoundedImageView ivPicture;

		@InjectView(R.id.product_title)
		public TextView tvTitle;

		@InjectView(R.id.product_size)
		public TextView tvSize;

		@InjectView(R.id.product_size_frame)
		public View sizeLayout;

		@InjectView(R.id.product_quantity)
		public TextView tvQuantity;

		@InjectView(R.id.product_amount)
		public PriceTextView ptvPrice;

		public HolderOrderProduct(View itemView)
		{
			super(itemView);
		}
	}
}
