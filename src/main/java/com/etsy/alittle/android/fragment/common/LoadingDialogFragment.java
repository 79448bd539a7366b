/*
 * Modal status popup with a waiting wheel, a progress wheel, a done view, an error view and a line
 * of text. setStatus switches between them by numeric code and sets whether the user may cancel;
 * for error and done it also schedules a dismissal through the injected Handler, with a delay that
 * grows with the text length. setProgress drives the progress wheel and reports when it reaches
 * its target. The optional listener is told when the view is created and when the dialog is
 * dismissed.
 */
package com.etsy.alittle.android.fragment.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnProgressFinished;
import com.etsy.alittle.android.ui.view.HidableTextView;
import com.etsy.alittle.android.util.FloatUtil;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;
import com.pnikosis.materialishprogress.ProgressWheel;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class LoadingDialogFragment extends TrackingAbstractBaseDialogFragment {

    public static final String TAG = LoadingDialogFragment.class.getSimpleName();
    @InjectView(R.id.popup_done) private View mViewDone;
    @InjectView(R.id.popup_waiting) private ProgressWheel mViewWaiting;
    @InjectView(R.id.popup_progress) private ProgressWheel mViewProgress;
    @InjectView(R.id.popup_error) private View mViewError;
    @InjectView(R.id.popup_custom_text) private HidableTextView mCustomText;
    @InjectResource(R.string.loading_dialog_done) private String mDoneString;
    @InjectResource(R.string.loading_dialog_error) private String mErrorString;

    @Inject private Handler mHandler;

    private Runnable mDismissRunnable;

    /**
     * Holds the last code applied by setStatus; it stays 0 until setStatus first runs, which
     * onViewCreated does with 1.
     */
    private int status;

    private LoadingDialogListener onDialogStateChangedListener;

    @InjectView(R.id.popup_view_layout) private ViewGroup mViewLayout;
    
    public void setOnDialogStateChangedListener(LoadingDialogListener onDialogStateChangedListener) {
        this.onDialogStateChangedListener = onDialogStateChangedListener;
    }
    
    public int getStatus() {
	return status;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_loading;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	// start in the waiting state
	this.setStatus(1);

	// Created once per view, so dismissWithDelay and onDismiss post and remove the same instance.
	mDismissRunnable = new Runnable() {
	    @Override
	    public void run() {
		dismissAllowingStateLoss();
	    } 
	};
	
	if (onDialogStateChangedListener != null) {
	   onDialogStateChangedListener.onLoadingDialogDisplayed();
	}
    }

    @Override
    public void onStart() {
	super.onStart();
	final Dialog dialog = getDialog();
	if (dialog != null) {
	    // Sizes the window to its content in both directions, done here after the dialog has been
	    // created.
	    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
	// Handler.removeCallbacks drops every pending post of this runnable, so a delayed dismiss
	// queued by an error or done status cannot run after the dialog is gone.
	mHandler.removeCallbacks(mDismissRunnable);
	
	super.onDismiss(dialog);
	
	if (onDialogStateChangedListener != null) {
	    onDialogStateChangedListener.onLoadingDialogDismissed();
	}
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	final Dialog dialog = super.onCreateDialog(savedInstanceState);

	dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

	return dialog;
    }

    public void setStatus(int status) {
	setStatus(status, (String) null);
    }

    /**
     * Does nothing unless the fragment is added, since getString needs it. The message is the
     * details; if those are blank, the error message is used. If the result equals the
     * api_error_NONE string and the error message is non-blank, the error message is used instead.
     * For example, blank details with error message "Timeout" give "Timeout".
     */
    public void setStatus(int status, ApiException error) {
	if (isAdded()) {
	    String errorMessage;

	    errorMessage = error.getDetails();

	    if (StringUtil.isNullOrBlank(errorMessage)) {
		errorMessage = error.getErrorMessage();
	    }

	    if (getString(R.string.api_error_NONE).equals(errorMessage) && !StringUtil.isNullOrBlank(error.getErrorMessage())) {
		errorMessage = error.getErrorMessage();
	    }

	    this.setStatus(status, errorMessage);
	}
    }

    public void setStatus(int status, String customText) {
	// These views exist only after onViewCreated has injected them, so calls made earlier are
	// logged and ignored, leaving status unchanged.
	if (mViewDone == null || mViewWaiting == null || mViewProgress == null || mViewError == null) {
	    Logger.e(TAG, "The dialog has not been opened. Try calling the show method before.");
	    return;
	}

	this.status = status;

	switch (status) {
	    case 0: {
		// error
		if (customText != null) {
		    mCustomText.setText(customText);
		} else {
		    mCustomText.setText(mErrorString);
		}
		mViewDone.setVisibility(View.INVISIBLE);
		mViewWaiting.setVisibility(View.INVISIBLE);
		mViewProgress.setVisibility(View.INVISIBLE);
		mViewError.setVisibility(View.VISIBLE);

		// Error and done let the user cancel, while waiting and progress block cancelling until
		// the state changes.
		setCancelable(true);

		dismissWithDelay();
		break;
	    }
	    case 1: {
		// waiting
		if (customText != null) {
		    mCustomText.setText(customText);
		} else {
		    mCustomText.setText(null);
		}
		mViewDone.setVisibility(View.INVISIBLE);
		mViewWaiting.setVisibility(View.VISIBLE);
		mViewProgress.setVisibility(View.INVISIBLE);
		mViewError.setVisibility(View.INVISIBLE);

		setCancelable(false);
		break;
	    }
	    case 2: {
		// progress, not done yet
		if (customText != null) {
		    mCustomText.setText(customText);
		} else {
		    mCustomText.setText(null);
		}
		mViewDone.setVisibility(View.INVISIBLE);
		mViewWaiting.setVisibility(View.INVISIBLE);
		mViewProgress.setVisibility(View.VISIBLE);
		mViewError.setVisibility(View.INVISIBLE);

		setCancelable(false);

		// replace the progress wheel with a fresh copy
		mViewLayout.removeView(mViewProgress);
		mViewProgress = copyProgressWheel(mViewProgress);
		mViewLayout.addView(mViewProgress, 0);
		break;
	    }
	    case 3: {
		// done
		if (customText != null) {
		    mCustomText.setText(customText);
		} else {
		    mCustomText.setText(mDoneString);
		}
		mViewDone.setVisibility(View.VISIBLE);
		mViewWaiting.setVisibility(View.INVISIBLE);
		mViewProgress.setVisibility(View.INVISIBLE);
		mViewError.setVisibility(View.INVISIBLE);

		setCancelable(true);

		dismissWithDelay();
		break;
	    }
	    case 4: {
		// no UI
		setCancelable(true);

		this.dismissAllowingStateLoss();
		break;
	    }
	    default: {
		Logger.e(TAG, "No status found");
		break;
	    }
	}
    }

    /**
     * Integer division drops the remainder: a 23-character text gives 23 / 5 = 4, then 4 * 300 +
     * 2000 = 3200 ms. Each call posts one more run of the same runnable.
     */
    private void dismissWithDelay() {
	// 300 ms per 5 characters + 2 seconds base
	int delay = mCustomText.getText().length() / 5 * 300 + 2000;
	mHandler.postDelayed(mDismissRunnable, delay);
    }

    /**
     * The callback is attached before the progress is set, so the update caused by this call is
     * seen. It calls onProgressFinished when the wheel reports exactly the reformatted target,
     * then detaches itself. It acts on whichever wheel mViewProgress holds, so a later
     * setStatus(2) swaps in a new wheel and drops this callback.
     */
    public void setProgress(float currProgress, String text, final OnProgressFinished onProgressFinished) {
        // Set progress reformatted
        final float currProgressFraction = FloatUtil.reformat(currProgress);

        // Set callback listener
        mViewProgress.setCallback(new ProgressWheel.ProgressCallback() {
                    @Override
                    public void onProgressUpdate(float progress) {
                        if (progress == currProgressFraction) {
                            onProgressFinished.onProgressFinished();
                            mViewProgress.setCallback(null);
                        }
                    }
                }
        );

        // Set the progress and text
        mViewProgress.setProgress(currProgressFraction);
        mCustomText.setText(text);
    }
    
    /**
     * Copies only the bar colour, bar width, circle radius and layout parameters from the old
     * wheel, and always turns on linear progress.
     */
    private ProgressWheel copyProgressWheel(ProgressWheel viewProgress) {
	ProgressWheel pw = new ProgressWheel(getContext());
	pw.setBarColor(viewProgress.getBarColor());
	pw.setBarWidth(viewProgress.getBarWidth());
	pw.setCircleRadius(viewProgress.getCircleRadius());
	pw.setLayoutParams(viewProgress.getLayoutParams());
	pw.setLinearProgress(true);
	return pw;
    }
}
