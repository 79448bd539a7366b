/*
 * Edits one shipping fee profile: a title field plus a list of fees. The profile is created when
 * it has no id and updated otherwise. The caller sets the profile before the view is built;
 * onViewCreated fills the title and fee list from it and appends a placeholder entry at the end.
 * Saving runs through the loading dialog: launchSave shows it, and its displayed callback calls
 * save, which validates the title and calls add or edit. Those set a dialog status from the
 * service response, and a dismissal with status 3 or 4 hands the saved profile to the listener
 * passed to launchSave, or returns it to the previous screen as the "data" result.
 */
package com.etsy.alittle.android.fragment.shippingfee;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerShippingFeeAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.shipping.ShippingFee;
import com.etsy.alittle.android.entity.shipping.ShippingFeeProfile;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.service.ShippingFeeService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ShippingFeeProfileFormFragment extends TrackingAbstractBaseFragment
{

	/**
	 * Holds the profile's fees followed by one trailing placeholder whose id is ADD;
	 * updateCurrentProfile and addNewMode both rely on that last slot.
	 */
	private RecyclerShippingFeeAdapter mAdapter;
	private EditText mTitle;

	@InjectResource(R.string.api_error_MISSING_PARAMETERS)
	private String mMissingFieldsError;
	@InjectResource(R.string.error_no_connection)
	private String mNoConnectionError;
	@InjectResource(R.string.shipping_profile_add_title_label)
	private String mTitleLabel;

	@InjectView(R.id.shipping_profile_container_layout)
	private ViewGroup mContainerLayout;
	@InjectView(R.id.shipping_profile_modes)
	private RecyclerView mShippingModesRecyclerView;
	@InjectView(R.id.shipping_profile_title)
	private View mTitleLayout;
	@InjectView(R.id.shipping_profile_add_save_button)
	private View mSaveButton;

	@Inject
	private LoadingDialogFragment mSaveLoadingDialog;

	/**
	 * Overwritten on every launchSave call, possibly with null; when null, a finished save
	 * navigates back instead of calling a listener, and add() picks status 3 rather than 4.
	 */
	private OnSaveFinishedListener mOnSaveFinishedListener;

	public interface OnSaveFinishedListener
	{
		void onSaveFinished(ShippingFeeProfile result);
	}

	/**
	 * Must be set, and non-null, before onViewCreated, which reads its id and hands it to the
	 * adapter; replaced by the server's copy after each successful add or edit.
	 */
	private ShippingFeeProfile currentProfile;

	public ShippingFeeProfile getCurrentProfile()
	{
		return currentProfile;
	}

	public void setCurrentProfile(ShippingFeeProfile profile)
	{
		this.currentProfile = profile;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_shipping_fee_profile_form;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		initRecyclerView();

		mTitle = (EditText) mTitleLayout.findViewById(R.id.info_secondary);
		((TextView) mTitleLayout.findViewById(R.id.info_text)).setText(mTitleLabel);

		// Both focus listeners hide the soft keyboard on any focus change, whether focus is gained
		// or lost.
		mContainerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		mTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Pressing done clears the title's focus and clicks the container; the handler reports the
		// event as handled only for that action.
		mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					v.clearFocus();
					mContainerLayout.performClick();
					handled = true;
				}
				return handled;
			}
		});

		CompatUtil.setOnClickListener(mSaveButton, new TrackingOnClickListener()
		{
			@Override
			public void onViewClick(View v)
			{
				launchSave(null);
			}
		});

		mSaveLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener()
		{
			@Override
			public void onLoadingDialogDisplayed()
			{
				save();
			}

			@Override
			public void onLoadingDialogDismissed()
			{
				// Only statuses 3 and 4, set by add or edit on success, end the form; any other
				// status on dismissal, such as 0 from a failed save, leaves the user on it.
				if (mSaveLoadingDialog.getStatus() == 3
						|| mSaveLoadingDialog.getStatus() == 4)
				{
					if (mOnSaveFinishedListener != null)
					{
						mOnSaveFinishedListener.onSaveFinished(currentProfile);
					}
					else
					{
						Navigator.navigateBackToResult(getActivity(), Activity.RESULT_OK, new Navigator.Param("data", currentProfile));
					}
				}
			}
		});

		// A profile with no id is new, so there is no title or fee list to show yet.
		if (currentProfile.getId() != null)
		{
			mTitle.setText(currentProfile.getTitle());
			mAdapter.addAll(currentProfile.getFees(), false);
		}

		// Trailing placeholder item used as the "add" entry
		ShippingFee newFee = new ShippingFee();
		// Added after any existing fees, so the placeholder is the final adapter item.
		newFee.setId(ADD);
		mAdapter.addItem(newFee, false);

		// A single full refresh follows all the additions above.
		mAdapter.notifyDataSetChanged();
	}

	private void initRecyclerView()
	{
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		mAdapter = new RecyclerShippingFeeAdapter(this, currentProfile);

		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mShippingModesRecyclerView.setLayoutManager(layoutManager);
		mShippingModesRecyclerView.setHasFixedSize(true);
		mShippingModesRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Public entry point for saving; the save button passes null, and other callers can pass a
	 * listener to receive the saved profile instead of navigating back. The request itself only
	 * starts once the dialog reports it is displayed.
	 */
	public void launchSave(OnSaveFinishedListener listener)
	{
		mOnSaveFinishedListener = listener;
		mSaveLoadingDialog.show(getChildFragmentManager(), "formShippingProfileSaveDialog");
	}

	private void save()
	{
		// Writes the trimmed title back into the field, so add and edit send it trimmed and a
		// title of only spaces counts as empty.
		mTitle.setText(mTitle.getText().toString().trim());

		if (mTitle.getText().toString().isEmpty())
		{
			// Status 0 with the missing-fields message; no request is sent.
			mSaveLoadingDialog.setStatus(0, mMissingFieldsError);
		}
		else if (currentProfile.getId() == null)
		{
			add();
		}
		else
		{
			edit();
		}
	}

	private void add()
	{
		ShippingFeeService.addProfile(mTitle.getText().toString(), new DAOCallback<ShippingFeeProfile>()
		{
			@Override
			public Fragment getSourceFragment()
			{
				return ShippingFeeProfileFormFragment.this;
			}

			@Override
			public void onResponse(ShippingFeeProfile response)
			{
				currentProfile = response;
				// Without a listener the dialog gets status 3, and with one it gets status 4; both
				// count as success on dismissal.
				if (mOnSaveFinishedListener == null)
				{
					mSaveLoadingDialog.setStatus(3);
				}
				else
				{
					mSaveLoadingDialog.setStatus(4);
				}
			}

			@Override
			public void onAPIError(ApiException<ShippingFeeProfile> error)
			{
				// A validation message for the title field is shown in preference to the generic
				// API error.
				String err = error.getResponse().getValidationErrors().get("title");
				if (err == null)
				{
					mSaveLoadingDialog.setStatus(0, error);
				}
				else
				{
					mSaveLoadingDialog.setStatus(0, err);
				}
			}

			@Override
			public void onRequestError(VolleyError error)
			{
				// Any transport failure is reported as having no connection.
				mSaveLoadingDialog.setStatus(0, mNoConnectionError);
			}
		});
	}

	private void edit()
	{
		// Same flow as add, but it sends the existing id and always ends with status 3, whether or
		// not a listener is set.
		ShippingFeeService.updateProfile(currentProfile.getId(), mTitle.getText().toString(), new DAOCallback<ShippingFeeProfile>()
		{
			@Override
			public Fragment getSourceFragment()
			{
				return ShippingFeeProfileFormFragment.this;
			}

			@Override
			public void onResponse(ShippingFeeProfile response)
			{
				currentProfile = response;
				mSaveLoadingDialog.setStatus(3);
			}

			@Override
			public void onAPIError(ApiException<ShippingFeeProfile> error)
			{
				String err = error.getResponse().getValidationErrors().get("title");
				if (err == null)
				{
					mSaveLoadingDialog.setStatus(0, error);
				}
				else
				{
					mSaveLoadingDialog.setStatus(0, err);
				}
			}

			@Override
			public void onRequestError(VolleyError error)
			{
				mSaveLoadingDialog.setStatus(0, mNoConnectionError);
			}
		});
	}

	/**
	 * Id that marks the trailing placeholder fee.
	 */
	private static final int ADD = -4;

	public void updateCurrentProfile()
	{
		if (mAdapter != null && mAdapter.getEntityItems() != null)
		{
			// Drops the last item, the placeholder, before storing the fees: with fees A and B the
			// adapter holds A, B and the placeholder, count 3, and subList(0, 2) keeps A and B.
			currentProfile.setFees(mAdapter.getEntityItems().subList(0, mAdapter.getEntityItemCount() - 1));
		}
	}

	private void addNewMode(ShippingFee mode)
	{
		// Inserts at index count - 1, just before the placeholder, so the add entry stays last.
		mAdapter.addItem(mAdapter.getEntityItemCount() - 1, mode);
	}

	/**
	 * Matches by id against the adapter items; a match has its fields copied in place and is
	 * redrawn, otherwise the fee is inserted as a new mode. A null fee is ignored.
	 */
	public void updateMode(ShippingFee fee)
	{
		boolean found = false;
		if (fee != null)
		{
			int i = 0;
			for (ShippingFee _fee : mAdapter.getItems())
			{
				if (!_fee.getId().equals(fee.getId()))
				{
					i++;
					continue;
				}

				// i counts the skipped items, so here it is the matching item's position, which
				// notifyItemChanged needs.
				ShippingFee f = mAdapter.getItems().get(i);
				f.setAdditionalPrice(fee.getAdditionalPrice());
				f.setCountry(fee.getCountry());
				f.setPrice(fee.getPrice());
				f.setShippingMode(fee.getShippingMode());
				f.setWeight(fee.getWeight());

				mAdapter.notifyItemChanged(i);

				found = true;
				break;
			}

			if (!found)
			{
				addNewMode(fee);
			}
		}
	}

}
