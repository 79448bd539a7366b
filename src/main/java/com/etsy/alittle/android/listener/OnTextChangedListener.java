/*
 * Callback interface that receives a text value whenever it changes.
 */
package com.etsy.alittle.android.listener;

public interface OnTextChangedListener {
    void textChanged(String text);
}
