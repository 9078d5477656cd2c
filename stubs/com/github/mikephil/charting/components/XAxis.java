package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not available here): the chart's horizontal axis.
 */
public class XAxis extends AxisBase {

    /** Where the labels go; the app uses only the bottom. */
    public enum XAxisPosition { BOTTOM }

    /** Labels are always drawn at the bottom. */
    public void setPosition(XAxisPosition position) {
    }
}
