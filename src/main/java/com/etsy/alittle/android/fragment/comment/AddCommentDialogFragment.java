/*
 * Dialog for writing a comment on a product. show records the product id; the send button opens
 * the loading dialog, and the request is sent only once that dialog reports it is displayed. The
 * request result sets the loading dialog's status: 0 with an error message, or 3 with the success
 * text. When the loading dialog is dismissed with status 3, the new comment goes to the listener
 * and this dialog closes; after an error it stays open. onDismiss clears the text and the stored
 * comment, so the next show starts empty.
 */
package com.etsy.alittle.android.fragment.comment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.comment.Comment;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnCommentSentListener;
import com.etsy.alittle.android.service.CommentService;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class AddCommentDialogFragment extends TrackingAbstractBaseDialogFragment {

	public static final String TAG = AddCommentDialogFragment.class.getSimpleName();
	@Inject
	private LoadingDialogFragment mLoadingDialog;
	@InjectView(R.id.dialog_back_button)
	private ViewGroup mBack;
	@InjectView(R.id.dialog_title)
	private TextView mTitle;
	@InjectView(R.id.add_comment_button)
	private TextView mSendButton;
	@InjectView(R.id.add_comment_content)
	private EditText mContent;
	@InjectResource(R.string.add_comment_dialog_new_comment_sent)
	private String mSuccessString;
	@InjectResource(R.string.api_error_MISSING_PARAMETERS)
	private String mMissingParamsErrorString;
	@InjectResource(R.string.error_no_connection)
	private String mConnectionErrorString;
	@InjectResource(R.string.add_comment_dialog_new_comment)
	private String mTitleString;
	/**
	 * Set only by show(int, FragmentManager, String). A plain DialogFragment show leaves the
	 * previous id in place, or 0 if none was set.
	 */
	private int mProductId;

	private OnCommentSentListener onCommentSentListener;

	/**
	 * Holds the comment returned by the server from the success response until the loading dialog
	 * is dismissed. onDismiss resets it to null.
	 */
	private Comment mNewComment;

	public void setOnCommentSentListener(
			OnCommentSentListener onCommentSentListener) {
		this.onCommentSentListener = onCommentSentListener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_add_comment;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Setup title
		mTitle.setText(mTitleString);
		// Setup button to close
		CompatUtil.setOnClickListener(mBack, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		CompatUtil.setOnClickListener(mSendButton, new TrackingOnClickListener() {
			@Override
			public void onViewClick(View v) {
				sendComment();
			}
		});

		// Sending waits for onLoadingDialogDisplayed, so the status set by realSendComment always
		// lands on a loading dialog that is already showing.
		mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
			@Override
			public void onLoadingDialogDisplayed() {
				realSendComment();
			}

			@Override
			public void onLoadingDialogDismissed() {
				// status 3: comment sent successfully
				if (mLoadingDialog.getStatus() == 3) {
					if (onCommentSentListener != null && mNewComment != null) {
						onCommentSentListener.showComment(mNewComment);
					}
					dismissAllowingStateLoss();
				}
			}
		});
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mContent.setText("");
		mNewComment = null;
	}


	public void show(int productId, FragmentManager manager, String tag) {
		mProductId = productId;
		super.show(manager, tag);
	}

	/**
	 * Only opens the loading dialog; the request itself starts from the displayed callback set up
	 * in onViewCreated.
	 */
	private void sendComment() {
		mLoadingDialog.show(getChildFragmentManager(), "sendCommentDialog");
	}

	private void realSendComment() {
		// Trimming makes input of only spaces count as empty: "   " becomes "", which sets status
		// 0 with the missing-parameters message and sends no request.
		final String content = mContent.getText().toString().trim();
		// status 0: error, status 3: success
		if (content.isEmpty())
		{
			mLoadingDialog.setStatus(0,
					mMissingParamsErrorString);
		} else {
			CommentService.add(mProductId, content, new DAOCallback<Comment>() {
				@Override
				public Fragment getSourceFragment() {
					return AddCommentDialogFragment.this;
				}

				@Override
				public void onResponse(Comment response) {
					// Stored before status 3 is set, so the comment is ready when the dismissal
					// callback passes it to the listener.
					mNewComment = response;
					mLoadingDialog.setStatus(3,
							mSuccessString);
				}
				@Override
				public void onAPIError(ApiException<Comment> error) {
					// An API error passes the exception itself to the loading dialog, while a
					// request failure shows the fixed no-connection text.
					mLoadingDialog.setStatus(0,
							error);
				}
				@Override
				public void onRequestError(VolleyError error) {
					mLoadingDialog.setStatus(0,
							mConnectionErrorString);
				}
			});
		}
	}
}
