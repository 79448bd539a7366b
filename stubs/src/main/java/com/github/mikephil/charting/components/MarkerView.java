// Stand-in for MPAndroidChart's MarkerView: a layout the chart draws at the selected value.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public abstract void refreshContent(Entry entry, Highlight highlight);

    /** Horizontal shift, in pixels, of the marker from the value's point at xpos. */
    public abstract int getXOffset(float xpos);

    public abstract int getYOffset(float ypos);
}
