/*
 * Sets the semibold font on each tab's title right after the tab is added, by finding the tab's
 * view inside the layout and applying the typeface to its text views.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittlemarket.android.R;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * TabLayout whose tab titles use the app's semibold font, which Calligraphy does not apply to
 * tabs created in code.
 */
public class StyledTabLayout extends TabLayout {

    public StyledTabLayout(Context context) {
        super(context);
    }

    public StyledTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        // The string resource holds the asset path as given, so unlike TypefaceSpan no folder is
        // prepended. The font is looked up again for each added tab.
        Typeface typeface = TypefaceUtils.load(getContext().getAssets(), getResources().getString(R.string.font_OpenSans_Semibold));
        // The first child holds one view per tab, in tab order.
        ViewGroup tabView = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(position);
        for (int i = 0; i < tabView.getChildCount(); i++) {
            // Only TextView children are styled, so any other child of the tab view is left alone.
            if (tabView.getChildAt(i) instanceof TextView) {
                ((TextView) tabView.getChildAt(i)).setTypeface(typeface);
            }
        }
    }
}
