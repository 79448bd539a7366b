/*
 * Callback that receives a Bitmap when an operation producing it finishes.
 */
package com.etsy.alittle.android.listener;

import android.graphics.Bitmap;

public interface OnBitmapFinishListener
{
	public void onFinish(Bitmap bitmap);
}
