/*
 * Shows the shipping modes as a selectable list in a dialog, grouped under header items. The modes
 * are fetched from the static info service once and kept in AppInstance, so later dialogs fill
 * straight from that cache. Picking a mode passes it to the onItemSelected listener and closes the
 * dialog. A failed fetch shows an error whose action retries the load.
 */
package com.etsy.alittle.android.fragment.shippingfee;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerShippingModeAdapter;
import com.etsy.alittle.android.adapter.RecyclerSimpleListAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractSimpleListDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.StaticInfoService;

public class ShippingModesDialogFragment extends AbstractSimpleListDialogFragment<ShippingFee.ShippingMode>
{

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The adapter is created and given a loading marker before the superclass's onViewCreated
		// runs, so mAdapter is already set there.
		mAdapter = new RecyclerShippingModeAdapter(this, mCurrentItem, new RecyclerSimpleListAdapter.OnItemSelected<ShippingFee.ShippingMode>()
		{
			@Override
			public void onSelect(ShippingFee.ShippingMode selected)
			{
				ShippingModesDialogFragment.this.onItemSelected.onSelect(selected);
				// dismissAllowingStateLoss avoids an exception if the selection arrives after the
				// fragment's state has been saved.
				dismissAllowingStateLoss();
			}
		});
		mAdapter.addMarker();

		super.onViewCreated(view, savedInstanceState);

		loadData();
	}

	private void loadData()
	{
		// Only fetches when nothing is cached yet; otherwise the list fills at once.
		if (AppInstance.getShippingModes() == null)
		{
			mAdapter.addMarker();

			StaticInfoService.getShippingModes(new DAOCallback<ShippingFee.ShippingModes>()
			{
				@Override
				public Fragment getSourceFragment()
				{
					return ShippingModesDialogFragment.this;
				}

				@Override
				public void onResponse(ShippingFee.ShippingModes response)
				{
					AppInstance.setShippingModes(response);
					fillData();
				}

				@Override
				public void onAPIError(ApiException<ShippingFee.ShippingModes> error)
				{
					addError();
				}

				@Override
				public void onRequestError(VolleyError error)
				{
					addError();
				}
			});
		}
		else
		{
			fillData();
		}
	}

	private void addError()
	{
		if (mAdapter != null)
		{
			// The retry action shows the loading marker again and repeats loadData.
			mAdapter.setErrorAction(new TrackingOnClickListener()
			{
				@Override
				public void onViewClick(View v)
				{
					mAdapter.addMarker();
					loadData();
				}
			});
		}
	}

	private void fillData()
	{
		int elements = 0;
		if (AppInstance.getShippingModes() != null) {
			for (ShippingFee.ShippingModes.Modes modes : AppInstance.getShippingModes().getItems())
			{
				// Group header item followed by its modes
				ShippingFee.ShippingMode group = new ShippingFee.ShippingMode();
				group.setId(-4);
				group.setLabel(modes.getGroupLabel());
				mAdapter.addItem(group, false);
				mAdapter.addAll(modes.getShippingModes(), false);
				// Each group adds its modes plus one header: groups of 3 and 2 modes give 4 + 3 =
				// 7 items, reported as one range inserted from position 0.
				elements = elements + (modes.getShippingModes().size() + 1);
			}
		}
		mAdapter.notifyItemRangeInserted(0, elements);
	}
}
