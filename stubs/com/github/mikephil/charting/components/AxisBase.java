package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart (not available here): an axis of the chart (x, left y or right y).
 * Without a range of its own it takes the range of its data.
 */
public abstract class AxisBase extends ComponentBase {

    private Float axisMinimum;
    private Float axisMaximum;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float granularity = 1f;
    private boolean granularityEnabled = false;
    private ValueFormatter valueFormatter;

    /** Fixed top of the range. */
    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** Fixed bottom of the range. */
    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** Labels between grid lines instead of on them (not drawn here). */
    public void setCenterAxisLabels(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /** Smallest step between two labels, used when granularity is enabled. */
    public void setGranularity(float step) {
        granularity = step;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The range's bottom: the fixed one, else dataMin. */
    public float getAxisMinimum(float dataMin) {
        return axisMinimum != null ? axisMinimum : dataMin;
    }

    /** The range's top: the fixed one, else dataMax. */
    public float getAxisMaximum(float dataMax) {
        return axisMaximum != null ? axisMaximum : dataMax;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /**
     * Step between labels for about labelCount labels over range: 1, 2 or 5 times a power of ten,
     * so that labels at its multiples name their own values; kept to the granularity.
     */
    public float getLabelStep(float range, int labelCount) {
        double power = Math.pow(10, Math.floor(Math.log10(range / labelCount)));
        double fraction = range / labelCount / power;
        float step = (float) ((fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power);
        if (granularityEnabled && granularity > 0f) {
            step = Math.max(granularity, (float) Math.ceil(step / granularity) * granularity);
        }
        return step;
    }

    /** The label for value: from the value formatter, else the whole number. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getAxisLabel(value, this);
        }
        // Without a formatter the label is the rounded whole number here; the library's default
        // formatter keeps decimals when the label step is below one.
        return String.valueOf(Math.round(value));
    }
}
