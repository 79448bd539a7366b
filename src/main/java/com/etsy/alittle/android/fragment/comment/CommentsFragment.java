/*
 * Paged list of a product's comments, with an entry point for adding one. onViewCreated reads the
 * product id, starts paging at page 1, installs the comment adapter, and connects the injected
 * add-comment dialog so a sent comment is inserted at the top. It then loads the first page.
 * loadData fetches currentPage and advances it only on success; isLoading and noPageLeft gate
 * repeated calls. Each response also updates the activity title with the total comment count.
 */
package com.etsy.alittle.android.fragment.comment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.adapter.RecyclerCommentAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.comment.Comment;
import com.etsy.alittle.android.entity.comment.Comments;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.listener.OnCommentSentListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.CommentService;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

public class CommentsFragment extends AbstractInfiniteLoadingVerticalFragment<Comment> {
	private int mProductId;

	@Inject
	private AddCommentDialogFragment mAddCommentDialog;
	
	public static CommentsFragment newInstance(int productId) {
		CommentsFragment fragment = new CommentsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("productId", productId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProductId = getArguments().getInt("productId");
		// Comment pages are numbered from 1, and this is set before init and the first loadData
		// run.
		mFirstPage = 1;

		init(new RecyclerCommentAdapter(getActivity(), this));

		mAddCommentDialog.setOnCommentSentListener(new OnCommentSentListener() {
			@Override
			public void showComment(Comment comment) {
				// The new comment is inserted locally at position 0 and the list scrolls to it,
				// without reloading or changing currentPage.
				adapter.addItem(0, comment);
				mRecyclerView.smoothScrollToPosition(0);
			}
		});

		loadData();
	}

	@Override
	public void refreshData() {
		resetData();
		loadData();
	}
	
	public void showAddCommentDialog() {
		OnFinishListener callback = new OnFinishListener() {
			@Override
			public void onFinish() {
				mAddCommentDialog.show(mProductId, getChildFragmentManager(),
						AddCommentDialogFragment.TAG);
			}
		};
		// checkAskLoginDialog is given the callback that opens the dialog, so the dialog opens
		// only when that callback runs.
		getBaseActivity().checkAskLoginDialog(callback);
	}

	@Override
	public void loadData() {
		// Calls made while a request is in flight, or after the last page, are ignored, so
		// repeated scroll triggers cannot fetch the same page twice.
		if (!isLoading && !noPageLeft) {
			addMarker();
			isLoading = true;
			CommentService.get(mProductId, currentPage, new DAOCallback<Comments>() {

				@Override
				public Fragment getSourceFragment() {
					return CommentsFragment.this;
				}

				@Override
				public void onResponse(Comments response) {
					if (isRefreshing()) {
						emptyItems();
					}
					// The page size from CommentService is passed along with the comments.
					addItems(response.getComments(), CommentService.getHitsPerPage());

					if (response.getMeta() != null) {
						// Only a total above 1 picks the plural label: a total of 5 gives the
						// plural label with "(5)", while 1 or 0 use the singular label, for
						// example "(1)".
						getBaseActivity().setActivityTitle(
								StringUtil.format("%s (%d)",
										response.getMeta().getTotal() > 1 ? CommentsFragment.this.getString(R.string.product_comments)
												: CommentsFragment.this.getString(R.string.product_comment),
												response.getMeta().getTotal()));
					}

					removeMarker();
					handlePlaceholder();
					// The page number advances only after a successful response, so a failed page
					// is requested again with the same number on the next loadData.
					currentPage++;
					isLoading = false;
				}
				@Override
				public void onAPIError(ApiException<Comments> error) {
					// Clearing isLoading and the marker here lets a later loadData retry the same
					// currentPage.
					isLoading = false;
					removeMarker();
					addError(error.getStatusCode());
				}
				@Override
				public void onRequestError(VolleyError error) {
					isLoading = false;
					removeMarker();
					addError(error);
				}
			});
		}
	}
}
