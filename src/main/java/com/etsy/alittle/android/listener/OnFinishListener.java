/*
 * Parameterless completion callback, which the add-to-cart click listener builds and calls at
 * once.
 */
package com.etsy.alittle.android.listener;

public interface OnFinishListener
{
	public void onFinish();
}
