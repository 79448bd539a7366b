// Stand-in for MPAndroidChart's BarLineChartBase: a chart view keeping its data and axes. It draws
// the left axis grid and labels, the x labels, the values (subclasses) and the marker of the value
// tapped, which goes to the listener; tapping it again clears the selection. Zoom, legend,
// description and the right axis are kept, not drawn.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import lombok.Getter;
import lombok.Setter;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {

    /**
     * The left axis always gets five labels here, whereas MPAndroidChart's YAxis lets the label
     * count be set.
     */
    private static final int Y_LABEL_COUNT = 5;

    @Getter
    private final XAxis xAxis = new XAxis();
    @Getter
    private final YAxis axisLeft = new YAxis();
    @Getter
    private final YAxis axisRight = new YAxis();
    @Getter
    private final Legend legend = new Legend();
    @Getter
    private T data;
    @Setter
    private boolean doubleTapToZoomEnabled = true;
    /**
     * Kept but never read, so no grid background is painted, whereas the library fills the content
     * area when this is true.
     */
    @Setter
    private boolean drawGridBackground = true;
    @Setter
    private String description = "";
    @Setter
    private String noDataText = "No chart data available.";
    @Setter
    private String noDataTextDescription;
    @Setter
    private OnChartValueSelectedListener onChartValueSelectedListener;
    @Setter
    private MarkerView markerView;
    @Setter
    private boolean drawMarkerViews = true;
    private Highlight highlight;
    private Entry highlightedEntry;
    /** Share of the values' heights drawn, raised from 0 to 1 by animateY. */
    private float phaseY = 1f;
    private float yMin;
    private float yMax;
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF content = new RectF();

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** The x position of an x index inside the content rect. */
    protected abstract float xPos(int xIndex);

    protected abstract void drawValues(Canvas canvas);

    /** The y position of a value, its height scaled by the animation phase. */
    protected float yPos(float value) {
        return yPos(value, phaseY);
    }

    private float yPos(float value, float phase) {
        return content.bottom - (value - yMin) * phase * content.height() / (yMax - yMin);
    }

    private String yLabel(float value) {
        return axisLeft.getValueFormatter() != null
                ? axisLeft.getValueFormatter().getFormattedValue(value, axisLeft) : String.valueOf(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(10 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(density);
        if (data == null) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + 1.5f * paint.getTextSize(), paint);
            }
            return;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            for (Entry entry : data.getEntries(i)) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        yMin = Float.isNaN(axisLeft.getAxisMinValue()) ? min - (max - min) * axisLeft.getSpaceBottom() / 100f
                : axisLeft.getAxisMinValue();
        // No space is added above the highest value, whereas MPAndroidChart's YAxis adds its
        // spaceTop share of the range there.
        yMax = max > yMin ? max : yMin + 1;

        float labelWidth = 0;
        if (axisLeft.isEnabled()) {
            paint.setTypeface(axisLeft.getTypeface());
            for (int i = 0; i < Y_LABEL_COUNT; i++) {
                labelWidth = Math.max(labelWidth, paint.measureText(yLabel(yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1))));
            }
        }
        float xLabelHeight = xAxis.isEnabled() ? paint.getTextSize() + (xAxis.getYOffset() + 4) * density : 0;
        content.set(getPaddingLeft() + labelWidth + 4 * density, getPaddingTop() + paint.getTextSize(),
                getWidth() - getPaddingRight() - 8 * density, getHeight() - getPaddingBottom() - xLabelHeight);

        if (axisLeft.isEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < Y_LABEL_COUNT; i++) {
                float value = yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1);
                float y = yPos(value, 1f);
                paint.setColor(axisLeft.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(yLabel(value), content.left - 4 * density, y + paint.getTextSize() / 3, paint);
            }
        }
        if (xAxis.isEnabled() && !data.getXVals().isEmpty()) {
            paint.setTypeface(xAxis.getTypeface());
            paint.setTextAlign(Paint.Align.CENTER);
            int count = data.getXVals().size();
            float widest = 0;
            for (String label : data.getXVals()) {
                widest = Math.max(widest, paint.measureText(label) + 8 * density);
            }
            int step = Math.max(1, (int) Math.ceil(count * widest / content.width()));
            for (int i = 0; i < count; i += step) {
                float x = xPos(i);
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(data.getXVals().get(i), x, content.bottom + xLabelHeight - 2 * density, paint);
            }
        }
        drawValues(canvas);

        if (drawMarkerViews && markerView != null && highlight != null) {
            float x = xPos(highlightedEntry.getXIndex());
            float y = yPos(highlightedEntry.getVal());
            markerView.refreshContent(highlightedEntry, highlight);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            markerView.measure(unspecified, unspecified);
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            canvas.save();
            canvas.translate(x + markerView.getXOffset(x), y + markerView.getYOffset(y));
            markerView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            select(event.getX(), event.getY());
        }
        return true;
    }

    /** Selects the value nearest to the x position, then to the y position. */
    private void select(float x, float y) {
        Entry nearest = null;
        int nearestSet = -1;
        float nearestDx = 0;
        float nearestDy = 0;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            for (Entry entry : data.getEntries(i)) {
                float dx = Math.abs(xPos(entry.getXIndex()) - x);
                float dy = Math.abs(yPos(entry.getVal()) - y);
                if (nearest == null || dx < nearestDx || (dx == nearestDx && dy < nearestDy)) {
                    nearest = entry;
                    nearestSet = i;
                    nearestDx = dx;
                    nearestDy = dy;
                }
            }
        }
        if (nearest == null) {
            return;
        }
        if (highlight != null && highlight.getXIndex() == nearest.getXIndex() && highlight.getDataSetIndex() == nearestSet) {
            highlight = null;
            if (onChartValueSelectedListener != null) {
                onChartValueSelectedListener.onNothingSelected();
            }
        } else {
            highlight = new Highlight(nearest.getXIndex(), nearestSet);
            highlightedEntry = nearest;
            if (onChartValueSelectedListener != null) {
                onChartValueSelectedListener.onValueSelected(nearest, nearestSet, highlight);
            }
        }
        invalidate();
    }
}
