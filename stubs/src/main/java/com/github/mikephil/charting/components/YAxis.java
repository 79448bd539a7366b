// Stand-in for MPAndroidChart's YAxis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class YAxis extends AxisBase {

    /** Space under the lowest value, in percent of the range, when no minimum is set. */
    private float spaceBottom = 10f;
    /** NaN when the lowest value and the space bottom decide. */
    private float axisMinValue = Float.NaN;
    private YAxisValueFormatter valueFormatter;
}
