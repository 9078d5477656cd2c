package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not available here): one of the chart's two vertical axes.
 */
public class YAxis extends AxisBase {

    /** The vertical axis a data set is plotted against. */
    public enum AxisDependency { LEFT, RIGHT }
}
