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

    private LegendForm form = LegendForm.SQUARE;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private boolean drawInside = false;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    /** setDrawInside: legend inside the plot area instead of below it (kept; drawn below). */
    public void H(boolean inside) {
        drawInside = inside;
    }
}
