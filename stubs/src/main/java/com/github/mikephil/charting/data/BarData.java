// Stand-in for MPAndroidChart's BarData.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }

    @Override
    public List<BarEntry> getEntries(int dataSetIndex) {
        return getDataSets().get(dataSetIndex).getEntries();
    }
}
