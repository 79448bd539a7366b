/*
 * List dialog for choosing the shipping mode of one cart. show records the cart id and the
 * selected position; init builds the adapter with that position, and when the loading dialog is
 * displayed the adapter's selected expedition id is sent as the cart's SHIPPING_MODE. The returned
 * carts go to the parent cart fragment to reload, and the dialog closes when the loading dialog is
 * dismissed with status 4.
 */
package com.etsy.alittle.android.fragment.cart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerExpeditionAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.dao.cart.CartDAO;
import com.etsy.alittle.android.entity.cart.Cart;
import com.etsy.alittle.android.entity.cart.Carts;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.ListDialogFragment;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.service.CartService;
import com.etsy.alittlemarket.android.R;

import java.util.List;

import roboguice.inject.InjectResource;

/**
 * Expedition dialog fragment.
 */
public class ExpeditionDialogFragment extends ListDialogFragment<Cart.Expedition> {

	public final static String TAG = ExpeditionDialogFragment.class.getSimpleName();

	@InjectResource(R.string.cart_expedition_dialog_title)
	private String mTitleString;

	private AbstractCartFragment mCartFragment;

	/**
	 * Cart whose shipping mode is edited; set by show and sent with each edit.
	 */
	private int mCartId;
	private int mSelectedPosition;

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_expedition;
	}

	@Override
	protected void init() {
		// The cast requires this dialog to be shown as a child of an AbstractCartFragment.
		mCartFragment = (AbstractCartFragment)getParentFragment();
		// Builds the adapter over the base class's mItems and the position recorded by show.
		mAdapter = new RecyclerExpeditionAdapter(mCartFragment, this, mItems, mSelectedPosition);
		mRecyclerView.setAdapter(mAdapter);

		mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				// The expedition id is sent as a string, e.g. id 7 becomes "7", and the second id
				// is 0 here.
				CartService.editCart(mCartId, 0, CartDAO.Param.SHIPPING_MODE, String.valueOf(((RecyclerExpeditionAdapter)mAdapter).getSelectedExpeditionId()), new DAOCallback<Carts>() {
					@Override
					public Fragment getSourceFragment() {
						return ExpeditionDialogFragment.this;
					}

					@Override
					public void onResponse(Carts response) {
						mAdapter.notifyDataSetChanged();
						mCartFragment.reloadContent(mLoadingDialog, response);
					}

					@Override
					public void onAPIError(ApiException error) {
						mLoadingDialog.setStatus(0, error);
					}

					@Override
					public void onRequestError(VolleyError error) {
						mLoadingDialog.setStatus(0);
					}
				});
			}

			@Override
			public void onLoadingDialogDismissed() {
				if (mLoadingDialog.getStatus() == 4) {
					dismissAllowingStateLoss();
				}
			}
		});
	}

	@Override
	protected void submit() {

	}

	/**
	 * Stores the cart id and selected position before passing the list and the injected title to
	 * the base show.
	 */
	public void show(int cartId, List<Cart.Expedition> expeditions, int selectedPosition, FragmentManager manager, String tag) {
		mCartId = cartId;
		mSelectedPosition = selectedPosition;
		super.show(expeditions, mTitleString, manager, tag);
	}
}
