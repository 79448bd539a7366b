package com.etsy.alittle.android.listener;

/**
 * Notified as a loading dialog appears and disappears.
 */
public interface LoadingDialogListener {
	/** Called when the loading dialog is displayed */
	public void onLoadingDialogDisplayed();
	
	/** Called when the loading dialog dismissed */
	public void onLoadingDialogDismissed();
}
