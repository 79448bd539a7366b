// Stand-in for MPAndroidChart's XAxis: the labels are drawn under the chart.
package com.github.mikephil.charting.components;

import lombok.Setter;

@Setter
public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
}
