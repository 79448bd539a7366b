package com.etsy.alittle.android.listener;

/**
 * Notified after a sign-in completes.
 */
public interface OnSignedInListener {
    /**
     * Called when the user has signed in
     * @param event: the event name
     */
    void onSignedIn(String event);
}
