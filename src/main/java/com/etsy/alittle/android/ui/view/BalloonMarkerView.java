/*
 * Chart marker that shows an entry's attached data as a date line and its value, formatted by the
 * given formatter, in a balloon drawn above the highlighted point.
 */
package com.etsy.alittle.android.ui.view;

import android.content.Context;
import android.widget.TextView;

import com.etsy.alittlemarket.android.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

public class BalloonMarkerView extends MarkerView {

    private TextView mDate;
    private TextView mValue;

    private YAxisValueFormatter mValueFormatter;

    public BalloonMarkerView(Context context, YAxisValueFormatter valueFormatter) {
        super(context, R.layout.balloon_marker_view);

        mDate = ((TextView) findViewById(R.id.balloon_date));
        mValue = ((TextView) findViewById(R.id.balloon_value));

        mValueFormatter = valueFormatter;
    }

    // callbacks every time we redraw the View
    @Override
    public void refreshContent(Entry entry, Highlight highlight) {

        // String.valueOf turns a null data object into the text "null".
        mDate.setText(String.valueOf(entry.getData()));
        mValue.setText(mValueFormatter.getFormattedValue(entry.getVal(), null));
    }

    @Override
    public int getXOffset(float xpos) {
        // center the marker horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        int arrowSize = getContext().getResources().getDimensionPixelSize(R.dimen.arrow_size);

        // Lifts the balloon its full height above the point, then lowers it by half the arrow
        // size: height 80 and arrow 20 give -70.
        return -getHeight() + arrowSize / 2;
    }
}
