/*
 * Callback told the URL of an image once that image has loaded.
 */
package com.etsy.alittle.android.listener;

public interface OnImageLoadedListener {
    public void imageLoaded(String url);
}
