// Stand-in for MPAndroidChart's BarChart: one bar per value, centred on its x label.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import lombok.Setter;

@Setter
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawValueAboveBar = true;
    private boolean drawBarShadow;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPos(int xIndex) {
        return content.left + content.width() * (xIndex + 0.5f) / getData().getXVals().size();
    }

    @Override
    protected void drawValues(Canvas canvas) {
        float halfWidth = 0.4f * content.width() / getData().getXVals().size();
        for (BarDataSet dataSet : getData().getDataSets()) {
            paint.setColor(dataSet.getColor());
            for (BarEntry entry : dataSet.getEntries()) {
                float x = xPos(entry.getXIndex());
                canvas.drawRect(x - halfWidth, yPos(entry.getVal()), x + halfWidth, content.bottom, paint);
            }
        }
    }
}
