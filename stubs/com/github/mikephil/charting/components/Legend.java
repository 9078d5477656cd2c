package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not available here): the chart's legend, one coloured square and
 * label per named data set, in a row below the chart.
 */
public class Legend extends ComponentBase {

    /** Shape drawn before each label; the app uses squares. */
    public enum LegendForm { SQUARE }

    public enum LegendOrientation { HORIZONTAL }

    public enum LegendHorizontalAlignment { LEFT }

    /**
     * Setters ignore their arguments here; MPAndroidChart's Legend stores them for layout.
     */
    public void setForm(LegendForm form) {
    }

    public void setOrientation(LegendOrientation orientation) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    /** Legend inside the plot area instead of below it (drawn below here). */
    public void setDrawInside(boolean inside) {
    }
}
