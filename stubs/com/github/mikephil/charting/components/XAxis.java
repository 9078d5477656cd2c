package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not available here): the chart's horizontal axis.
 */
public class XAxis extends AxisBase {

    /** Where the labels go; the app uses only the bottom. */
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
