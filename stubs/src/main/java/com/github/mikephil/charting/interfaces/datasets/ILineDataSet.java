// Stand-in for MPAndroidChart's ILineDataSet: what a line chart draws a data set with.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {

    List<Entry> getEntries();

    int getColor();

    float getLineWidth();

    boolean isDrawCircles();

    int getCircleColor();

    float getCircleRadius();

    boolean isDrawCircleHole();
}
