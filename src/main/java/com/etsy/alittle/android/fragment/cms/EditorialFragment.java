/*
 * Shows one editorial page as a grid of widgets. newInstance stores the content id in the
 * arguments, and onViewCreated reads it, installs the editorial adapter through init and starts
 * loadData. A successful CmsService response sets the activity title, stores a share URL that
 * rebuilds the options menu, sends a display analytics event on the first fill, and passes the
 * widgets to the adapter through fillData. refreshData resets the list and loads again. Favorite
 * product and favorite seller broadcasts rebind every item while valuesFromLocalBroadcast is set.
 */
package com.etsy.alittle.android.fragment.cms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerEditorialItemAdapter;
import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.adapter.RecyclerGridAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.cms.EditorialContent;
import com.etsy.alittle.android.entity.home.Widget;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.CmsService;
import com.etsy.alittle.android.service.LocalBroadcastService;
import com.etsy.alittle.android.ui.GridItemDecoration;
import com.etsy.alittle.android.util.ColorUtil;
import com.etsy.alittle.android.util.ShareUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.List;

public class EditorialFragment extends AbstractInfiniteLoadingVerticalFragment<Widget.Template.AdditionalContent.Item> {

	/**
	 * Content id taken from the "id" argument in onViewCreated; loadData sends it to CmsService,
	 * so it must be read before the first load.
	 */
	private String mId;
	/**
	 * Stays null until a response carries a non-blank share URL; it decides both whether the share
	 * item is visible and what it shares.
	 */
	private String mShareUrl;
	/**
	 * Created once and kept across init calls, so the same instance can be removed before it is
	 * added again.
	 */
	private RecyclerView.ItemDecoration mGridItemDecoration;

	public static EditorialFragment newInstance(String id) {
		Bundle args = new Bundle();
		args.putString("id", id);
		EditorialFragment fragment = new EditorialFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Casts the adapter to RecyclerEditorialItemAdapter, so it only works with the adapter
	 * installed in onViewCreated. Setting hasLoadedOnce after the fill is what stops setContent
	 * from sending the display event again.
	 */
	protected void fillData (List<Widget> widgets) {
		((RecyclerEditorialItemAdapter)adapter).addWidgets(widgets);
		handlePlaceholder();
		hasLoadedOnce = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// loadData requests the whole content for mId in one call with no page number, so the base
		// class's infinite-loading flag is cleared here.
		mInfiniteLoadActivated = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		mId = getArguments().getString("id");
		init(new RecyclerEditorialItemAdapter(this));
		loadData();
	}

	@Override
	protected void init(RecyclerEntityAdapter<Widget.Template.AdditionalContent.Item> entityAdapter) {
		adapter = entityAdapter;

		if (mGridItemDecoration == null) {
			mGridItemDecoration = new GridItemDecoration(getResources().getDimensionPixelSize(R.dimen.space_normal),
					((RecyclerGridAdapter)adapter).getSpanCount());
		}

		GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), ((RecyclerGridAdapter)adapter).getSpanCount());
		mGridLayoutManager.setSpanSizeLookup(((RecyclerGridAdapter)adapter).getSpanSizeLookup());
		currentPage = mFirstPage;
		mGridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
		mGridLayoutManager.scrollToPosition(0);
		mRecyclerView.setLayoutManager(mGridLayoutManager);

		// Removing before adding keeps the spacing from stacking. If init ran twice without this
		// line, the decoration would be attached twice and every gap would double.
		mRecyclerView.removeItemDecoration(mGridItemDecoration);
		mRecyclerView.addItemDecoration(mGridItemDecoration);

		mRecyclerView.setAdapter(adapter);
	}

	@Override
	public void loadData () {
		// Each of the three callbacks below clears isLoading, so a failed request does not leave
		// the fragment stuck as loading.
		addMarker();
		isLoading = true;
		CmsService.getEditorialContent(mId, new DAOCallback<EditorialContent>() {

			@Override
			public Fragment getSourceFragment() {
				return EditorialFragment.this;
			}

			@Override
			public void onResponse(EditorialContent response) {
				// Old items are cleared only once the new response arrives, so during a refresh
				// the previous content stays on screen while the request is pending.
				if (isRefreshing()) {
					emptyItems();
				}
				removeMarker();
				if (response != null && response.getWidgets() != null) {
					// A response can arrive after the fragment has left its activity. In that case
					// the content is dropped, but isLoading is still cleared below.
					if (isAdded() && !isDetached()) {
						setContent(response);
					}
				} else {
					addError();
				}
				isLoading = false;
			}
			@Override
			public void onAPIError(ApiException<EditorialContent> error) {
				addError(error.getStatusCode());
				isLoading = false;
			}
			@Override
			public void onRequestError(VolleyError error) {
				addError(error);
				isLoading = false;
			}
		});
	}

	/**
	 * Each context field is optional, and blank values are skipped, so an old title or share URL
	 * is never overwritten with an empty one.
	 */
	private void setContent (EditorialContent response) {
		if (response.getContext() != null) {
			if (!StringUtil.isNullOrBlank(response.getContext().getViewTitle())) {
				getBaseActivity().setActivityTitle(response.getContext().getViewTitle());
			}
			if (!StringUtil.isNullOrBlank(response.getContext().getShareUrl())) {
				mShareUrl = response.getContext().getShareUrl();
				if (getBaseActivity() != null) {
					// This makes onCreateOptionsMenu run again, so the share item becomes visible
					// once mShareUrl is set.
					getBaseActivity().invalidateOptionsMenu();
				}
			}
			// The event is sent only while hasLoadedOnce is still false; fillData sets it to true
			// at the end of the first fill.
			if (!StringUtil.isNullOrBlank(response.getContext().getSlug()) && !hasLoadedOnce) {
				AnalyticsService.sendEvent(AnalyticsService.Category.EDITORIAL, "display_editorial", AnalyticsService.Gesture.TAP,
						response.getContext().getSlug());
			}
		}
		fillData(response.getWidgets());
	}

	@Override
	public void refreshData () {
		resetData();
		loadData();
	}


	@Override
	protected void setLocalBroadcastReceivers() {
		// Favoriting a product or a seller elsewhere only triggers a rebind of the current items;
		// no new request is made.
		mLocalProductReceiver = LocalBroadcastService.registerFavoriteProduct(getContext(), new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (adapter != null) {
					// The flag is set now and reset after the next layout pass, posted to the
					// view's queue, so it still holds while the rebinds from notifyDataSetChanged
					// run.
					valuesFromLocalBroadcast = true;
					adapter.notifyDataSetChanged();
					mRecyclerView.post(new Runnable() {
						@Override
						public void run() {
							valuesFromLocalBroadcast = false;
						}
					});
				}
			}
		});
		mLocalSellerReceiver = LocalBroadcastService.registerFavoriteSeller(getContext(), new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (adapter != null) {
					valuesFromLocalBroadcast = true;
					adapter.notifyDataSetChanged();
					mRecyclerView.post(new Runnable() {
						@Override
						public void run() {
							valuesFromLocalBroadcast = false;
						}
					});
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The share item stays hidden while mShareUrl is blank, and it is re-evaluated whenever
		// setContent invalidates the menu.
		inflater.inflate(R.menu.editorial, menu);

		if (getBaseActivity() != null) {
			menu.findItem(R.id.action_share).setVisible(!StringUtil.isNullOrBlank(mShareUrl));

			ColorUtil.colorizeIconWithAttr(getContext(), menu, R.id.action_share, android.R.attr.textColorSecondary);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The share action is reported as handled even when there is no URL to share; any other
		// item goes to the superclass.
		case R.id.action_share:
			if (!StringUtil.isNullOrBlank(mShareUrl)) {
				ShareUtil.share(null, mShareUrl, getActivity(), AnalyticsService.Category.EDITORIAL);
			}
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
