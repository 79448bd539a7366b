/*
 * Hands the multiple-choice base dialog a color adapter, built from the dialog itself and the item
 * list, selected items and selection limit that the base holds.
 */
package com.etsy.alittle.android.fragment.common;

import com.etsy.alittle.android.adapter.RecyclerColorItemAdapter;

/**
 * Multiple choice dialog whose items are colors, each shown with its swatch.
 */
public class ColorsDialogFragment extends MultipleSimpleItemsDialogFragment {
    public static final String TAG = ColorsDialogFragment.class.getSimpleName();

    @Override
    protected void initAdapter() {
        mAdapter = new RecyclerColorItemAdapter(this, mItems, mSelectedItems, mMaxItem);
    }
}
