// Stand-in for MPAndroidChart's ChartData: the x labels and the data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.List;

import lombok.Getter;

@Getter
public abstract class ChartData<T> {

    private final List<String> xVals;
    private final List<T> dataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public abstract List<? extends Entry> getEntries(int dataSetIndex);
}
