/*
 * Callback interface that receives the whole list of texts after a change.
 */
package com.etsy.alittle.android.listener;

import java.util.List;

public interface OnTextListChangedListener {
    public void textListChanged(List<String> text);
}
