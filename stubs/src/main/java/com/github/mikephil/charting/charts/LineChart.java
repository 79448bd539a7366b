// Stand-in for MPAndroidChart's LineChart: each data set is a line through its values, with circles.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPos(int xIndex) {
        return content.left + content.width() * xIndex / Math.max(1, getData().getXVals().size() - 1);
    }

    /**
     * Lines are straight segments with no fill, dashes or value labels, whereas LineChart can draw
     * cubic curves, filled areas and value texts.
     */
    @Override
    protected void drawValues(Canvas canvas) {
        for (ILineDataSet dataSet : getData().getDataSets()) {
            Path path = new Path();
            for (Entry entry : dataSet.getEntries()) {
                if (path.isEmpty()) {
                    path.moveTo(xPos(entry.getXIndex()), yPos(entry.getVal()));
                } else {
                    path.lineTo(xPos(entry.getXIndex()), yPos(entry.getVal()));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dataSet.getLineWidth() * density);
            paint.setColor(dataSet.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            if (dataSet.isDrawCircles()) {
                float radius = dataSet.getCircleRadius() * density;
                for (Entry entry : dataSet.getEntries()) {
                    float x = xPos(entry.getXIndex());
                    float y = yPos(entry.getVal());
                    paint.setColor(dataSet.getCircleColor());
                    canvas.drawCircle(x, y, radius, paint);
                    if (dataSet.isDrawCircleHole()) {
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(x, y, radius / 2, paint);
                    }
                }
            }
        }
    }
}
