/*
 * Callback interface with one method, called when progress has finished.
 */
package com.etsy.alittle.android.listener;

public interface OnProgressFinished {
    void onProgressFinished();
}
