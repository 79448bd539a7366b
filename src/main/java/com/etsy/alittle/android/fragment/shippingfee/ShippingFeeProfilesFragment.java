/*
 * Lists shipping fee profiles in a vertical list, loading them from the shipping fee service
 * through the infinite-loading base class. onViewCreated sets the empty placeholder, installs an
 * adapter built with the selected product and starts the first load. refreshData resets the base
 * state and loads again. Edited or new profiles are pushed in with updateProfile, and
 * getSelectedProfile reads back the chosen one.
 */
package com.etsy.alittle.android.fragment.shippingfee;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerShippingFeeProfileAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.product.CategoriesProduct;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfiles;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.service.ShippingFeeService;
import com.etsy.alittlemarket.android.R;

public class ShippingFeeProfilesFragment extends AbstractInfiniteLoadingVerticalFragment<ShippingFeeProfile>
{

	private static final String TAG = ShippingFeeProfilesFragment.class.getSimpleName();

	private CategoriesProduct selectedProduct;

	public void setSelectedProduct(CategoriesProduct selectedProduct)
	{
		this.selectedProduct = selectedProduct;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cleared after super.onCreate, so this screen starts with infinite loading off whatever
		// the base class set.
		mInfiniteLoadActivated = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		setPlaceholder(R.drawable.ic_shop, getString(R.string.all_placeholder_empty_title), getString(R.string.shipping_profiles_placeholder_subtitle));
		init(new RecyclerShippingFeeProfileAdapter(this, selectedProduct));

		loadData();
	}

	@Override
	public void refreshData()
	{
		resetData();
		loadData();
	}

	@Override
	public void loadData()
	{
		// Skips the call while a request is in flight or once a null or empty page has been seen.
		if (!isLoading && !noPageLeft)
		{
			addMarker();
			isLoading = true;

			ShippingFeeService.getProfiles(new DAOCallback<ShippingFeeProfiles>()
			{
				@Override
				public Fragment getSourceFragment()
				{
					return ShippingFeeProfilesFragment.this;
				}

				@Override
				public void onResponse(ShippingFeeProfiles response)
				{
					// On a refresh the old items are removed here, when the new response arrives.
					if (isRefreshing())
					{
						emptyItems();
					}

					// A null or empty result list ends paging; a non-empty one is appended using
					// the service's page size.
					if (response.getResults() != null)
					{
						if (response.getResults().isEmpty())
						{
							noPageLeft = true;
						}
						else
						{
							addItems(response.getResults(), ShippingFeeService.getProfilesHitsPerPage());
						}
					}
					else
					{
						noPageLeft = true;
					}

					// This bookkeeping runs for every successful response, even an empty one, so
					// currentPage advances and the loading flag is released.
					removeMarker();
					handlePlaceholder();
					currentPage++;
					isLoading = false;
				}

				@Override
				public void onAPIError(ApiException<ShippingFeeProfiles> error)
				{
					addError(error.getStatusCode());
				}

				@Override
				public void onRequestError(VolleyError error)
				{
					addError(error);
				}
			});
		}
	}

	private void addNewProfile(ShippingFeeProfile profile)
	{
		adapter.addItem(profile);
	}

	/**
	 * Matches by id; a known profile gets its title and fees copied in place and is redrawn, and
	 * an unknown one is appended. A null profile is ignored.
	 */
	public void updateProfile(ShippingFeeProfile profile)
	{
		boolean found = false;
		if (profile != null)
		{
			int i = 0;
			for (ShippingFeeProfile sfp : adapter.getItems())
			{
				if (!sfp.getId().equals(profile.getId()))
				{
					i++;
					continue;
				}

				ShippingFeeProfile p = adapter.getItems().get(i);
				p.setTitle(profile.getTitle());
				p.setFees(profile.getFees());

				adapter.notifyItemChanged(i);

				found = true;
				break;
			}

			if (!found)
			{
				addNewProfile(profile);
			}
		}
	}

	/**
	 * Returns the first entity item flagged as selected, or null if none is.
	 */
	public ShippingFeeProfile getSelectedProfile()
	{
		ShippingFeeProfile res = null;
		for (ShippingFeeProfile p : adapter.getEntityItems())
		{
			if (p.isSelected())
			{
				res = p;
				break;
			}
		}
		return res;
	}
}
