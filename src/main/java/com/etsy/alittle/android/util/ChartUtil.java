/*
 * Configures MPAndroidChart bar and line charts for one stat series: shared axis styling, a value
 * formatter, analytics listeners and a marker balloon. It then fills in one entry per data point,
 * each labelled with a short date. Each public setter runs initChart before filling data, because
 * initChart ends with clear(), which would discard any data set earlier. The fill methods then
 * call setPlaceholder, which shows a per-stat message only when no point is above zero. The stat
 * key drives both the y-axis and marker formatting and the placeholder resource name.
 */
package com.etsy.alittle.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.view.BalloonMarkerView;
import com.etsy.alittlemarket.android.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ChartUtil {

    private static final String TAG = ChartUtil.class.getSimpleName();

    public static void setBarChart(final Context context, BarChart barChart, final TextView placeholderTextView,
                                   final int period, final Stats.Results.NumberStat data) {
        initChart(context, barChart, data);
        barChart.setDrawValueAboveBar(false);
        barChart.setDrawBarShadow(false);
        fillBarData(context, barChart, placeholderTextView, period, data);
    }

    public static void setLineChart(final Context context, LineChart lineChart, final TextView placeholderTextView,
                                    final int period, final Stats.Results.NumberStat data) {
        initChart(context, lineChart, data);
        fillLineData(context, lineChart, placeholderTextView, period, data);
    }

    private static void fillLineData(final Context context, LineChart lineChart, final TextView placeholderTextView,
                                     final int period, final Stats.Results.NumberStat data) {
        boolean hasData = false;
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Entry> averageVals = new ArrayList<>();
        // The average is read once from the metadata and repeated at every x index, so it draws as
        // a flat horizontal line across the chart.
        final float averageValue = data.getMetadata().getAvg().floatValue();

        for (int i = 0; i < data.getData().size(); i++) {
            // Point i is labelled with the date period - i days back. With period 7 and seven
            // points, index 0 is seven days ago and index 6 is yesterday. The date is also stored
            // as the entry's data, and the selection listener later sends it with the analytics
            // event.
            final String date = DateUtil.getRelativeShortDate(period - i);
            final Entry value = new Entry(data.getData().get(i).getValue()
                    .floatValue(), i, date);
            yVals.add(value);
            averageVals.add(new Entry(averageValue, i, date));
            xVals.add(date);
            // hasData turns true only on a strictly positive value, so a series of all zeros still
            // gets a placeholder even though its lines are drawn.
            if (value.getVal() > 0) {
                hasData = true;
            }
        }

        // With no points, no data is set, and the chart stays blank because initChart empties the
        // no-data texts.
        if (!yVals.isEmpty()) {
            final LineDataSet lineDataSet = new LineDataSet(yVals, "");
            lineDataSet.setColor(ContextCompat.getColor(context, R.color.alittle_blue));
            lineDataSet.setCircleColor(ContextCompat.getColor(context, R.color.alittle_blue));
            lineDataSet.setDrawValues(false);
            lineDataSet.setDrawCircleHole(false);
            lineDataSet.setLineWidth(2.0f);
            lineDataSet.setCircleRadius(4.0f);
            final LineDataSet averageLineDataSet = new LineDataSet(averageVals, "");
            averageLineDataSet.setColor(ContextCompat.getColor(context, R.color.colorMain));
            averageLineDataSet.setDrawValues(false);
            averageLineDataSet.setDrawCircles(false);
            averageLineDataSet.setLineWidth(2.0f);
            final List<ILineDataSet> dataSets = new ArrayList<>();
            // The average set is added first, so the value set sits at index 1. That index is what
            // onValueSelected reports as dataSetIndex.
            dataSets.add(averageLineDataSet);
            dataSets.add(lineDataSet);
            lineChart.setData(new LineData(xVals, dataSets));
        }
        setPlaceholder(placeholderTextView, data, hasData);
    }

    private static void fillBarData(final Context context, BarChart barChart, final TextView placeholderTextView,
                                    final int period, final Stats.Results.NumberStat data) {
        boolean hasData = false;
        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();

        // The dates work as in the line chart: index i maps to period - i days back, and the date
        // is kept on the entry for analytics.
        for (int i = 0; i < data.getData().size(); i++) {
            final String date = DateUtil.getRelativeShortDate(period - i);
            final BarEntry value = new BarEntry(data.getData().get(i).getValue()
                    .floatValue(), i, date);
            yVals.add(value);
            xVals.add(date);
            if (value.getVal() > 0) {
                hasData = true;
            }
        }

        if (!yVals.isEmpty()) {
            final BarDataSet barDataSet = new BarDataSet(yVals, "");
            barDataSet.setColor(ContextCompat.getColor(context, R.color.alittle_blue));
            barDataSet.setDrawValues(false);
            barChart.setData(new BarData(xVals, barDataSet));
        }
        setPlaceholder(placeholderTextView, data, hasData);
    }

    /**
     * Display a placeholder on "no data"
     *
     * @param placeholder the TextView to set text
     * @param model
     */
    public static void setPlaceholder(final TextView placeholder, final Stats.Results.Stat model,
                                      final boolean hasData) {
        // The resource name is the stat key plus "_placeholder" and is looked up by name at
        // runtime. A placeholder for a new stat therefore needs only a string resource with that
        // name.
        final String placeholderName = model.getKey() + "_placeholder";
        final String placeholderText = StringUtil.getStringByResourceName(placeholderName);
        placeholder.setText(placeholderText);
        // The placeholder is hidden when the lookup returns the name itself, which is read as "no
        // such text", or when the series has a positive value. Otherwise it is shown.
        placeholder.setVisibility(placeholderText.equals(placeholderName) || hasData ? View.GONE : View.VISIBLE);
    }

    /**
     * Customize the {@link BarLineChartBase}
     *
     * @param context
     * @param chart
     */
    private static void initChart(final Context context, BarLineChartBase chart, final Stats.Results.NumberStat data) {
        final XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_OpenSans_Regular)));
        xAxis.setGridColor(ContextCompat.getColor(context, R.color.alittle_border));
        xAxis.setYOffset(2.0f);

        final YAxis yAxis = chart.getAxisLeft();
        // Zero bottom space and a minimum of 0 pin the y axis baseline at zero, so bars and lines
        // start from the bottom edge.
        yAxis.setSpaceBottom(0f);
        yAxis.setAxisMinValue(0f);
        yAxis.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_OpenSans_Regular)));
        yAxis.setGridColor(ContextCompat.getColor(context, R.color.alittle_border));
        // One formatter serves both the axis labels and the marker balloon, so both show values
        // through Stats.Results.getDisplayValue for this stat key.
        YAxisValueFormatter formatter = new YAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return Stats.Results.getDisplayValue(data.getKey(), value);
            }
        };
        yAxis.setValueFormatter(formatter);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawGridBackground(false);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setDescription("");
        // The empty no-data texts keep the chart blank while it has no data; any message is shown
        // by the placeholder TextView instead.
        chart.setNoDataText("");
        chart.setNoDataTextDescription("");

        // Event names follow the chart type. A LineChart gives chart_chart_value_selected, a
        // BarChart gives bar_chart_value_selected, and any other subclass gives
        // unknown_chart_value_selected. The same prefix applies to the unselected event.
        String chartTag = "unknown";
        if (chart instanceof LineChart) {
            chartTag = "chart";
        } else if (chart instanceof BarChart) {
            chartTag = "bar";
        }
        final String valueSelectedEventName = chartTag + "_chart_value_selected";
        final String valueUnselectedEventName = chartTag + "_chart_value_unselected";

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
                // The label is the entry's date string and the value is the data set index. On a
                // line chart, a tap on the value line reports 1 and a tap on the average line
                // reports 0.
                AnalyticsService.sendEvent(AnalyticsService.Category.STATS, valueSelectedEventName,
                        AnalyticsService.Gesture.TAP, String.valueOf(entry.getData()), dataSetIndex);
            }

            @Override
            public void onNothingSelected() {
                AnalyticsService.sendEvent(AnalyticsService.Category.STATS, valueUnselectedEventName,
                        AnalyticsService.Gesture.TAP);
            }
        });

        chart.setMarkerView(new BalloonMarkerView(context, formatter));
        chart.setDrawMarkerViews(true);
        // clear() removes any earlier data, which is why callers fill the chart only after
        // initChart. animateY then starts a 500 ms animation along the y axis.
        chart.clear();
        chart.animateY(500);
    }
}
