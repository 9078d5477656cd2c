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

    /** setAxisMaximum: fixed top of the range. */
    public void F(float max) {
        axisMaximum = max;
    }

    /** setAxisMinimum: fixed bottom of the range. */
    public void G(float min) {
        axisMinimum = min;
    }

    /** setCenterAxisLabels: labels between grid lines instead of on them (not drawn here). */
    public void H(boolean enabled) {
    }

    /** setDrawAxisLine. */
    public void I(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** setDrawGridLines. */
    public void J(boolean enabled) {
        drawGridLines = enabled;
    }

    /** setDrawLabels. */
    public void K(boolean enabled) {
        drawLabels = enabled;
    }

    /** setGranularity: smallest step between two labels, used when granularity is enabled. */
    public void L(float step) {
        granularity = step;
    }

    /** setGranularityEnabled. */
    public void M(boolean enabled) {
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
        return String.valueOf(Math.round(value));
    }
}
