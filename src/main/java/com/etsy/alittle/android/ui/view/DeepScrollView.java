/*
 * Scrolls smoothly to a view nested at any depth by adding up its top offsets through each parent
 * until this scroll view is reached.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView able to scroll to any descendant, not only a direct child.
 */
public class DeepScrollView extends ScrollView {

    public DeepScrollView(Context context) {
        super(context);
    }

    public DeepScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeepScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view must be a descendant of this scroll view.
     */
    public void scrollToDeepChild(View child) {
        int top = 0;
        // Sums the offsets of each parent up to this view to get the child's top in the content.
        for (View v = child; v != this; v = (View) v.getParent()) {
            // getTop is relative to the parent: a child 40 px into a layout that sits 300 px down
            // gives 340.
            top += v.getTop();
        }
        smoothScrollTo(0, top);
    }
}
