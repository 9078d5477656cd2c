package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Stand-in for MPAndroidChart (not available here): turns an axis value into its label. The app
 * gives its own as anonymous subclasses.
 */
public abstract class ValueFormatter {

    /** The label shown on the axis for this value. */
    public abstract String getAxisLabel(float value, AxisBase axis);
}
