package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not available here): one line of a LineChart, its points and its
 * look. The chart draws the line, its circles and values, and its legend square.
 */
public class LineDataSet implements ILineDataSet {

    /** How the points are joined; this stand-in draws every mode as straight segments. */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private List<Entry> values;
    private final String label;
    private boolean drawCircles = true;
    private float circleRadius = 4f;
    private int circleColor = Color.BLUE;
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private DashPathEffect dashPathEffect;
    private boolean drawValues = true;
    private float valueTextSize = 20f;
    private int valueTextColor = Color.BLACK;
    private float formSize = Float.NaN;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    /** Replaces the points. */
    public void setValues(List<Entry> values) {
        this.values = values;
    }

    /**
     * Ignored here, while MPAndroidChart's LineDataSet stores the mode.
     */
    public void setMode(Mode mode) {
    }

    /** How round a CUBIC_BEZIER line is (not drawn here). */
    public void setCubicIntensity(float intensity) {
    }

    /** Area under the line filled (not drawn here). */
    public void setDrawFilled(boolean filled) {
    }

    /** setFillColor (not drawn here). */
    public void setFillColor(int color) {
    }

    /** 0..255 (not drawn here). */
    public void setFillAlpha(int alpha) {
    }

    /** Fill with this drawable instead of the fill colour (not drawn here). */
    public void setFillDrawable(Drawable drawable) {
    }

    /** A circle on each point. */
    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    /** setDrawCircleHole (not drawn here). */
    public void setDrawCircleHole(boolean enabled) {
    }

    /** In pixels. */
    public void setCircleRadius(float radius) {
        // Stored as given with no check; MPAndroidChart's rejects radii below 1 and converts dp to
        // pixels.
        circleRadius = radius;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /** Line across a touched point (not drawn here). */
    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    /** The line's colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** In pixels. */
    public void setLineWidth(float width) {
        // Stored as given; MPAndroidChart's clamps the width to 0..10 and converts dp to pixels.
        lineWidth = width;
    }

    /** Dashes of lineLength with gaps of spaceLength, starting at phase. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /** The y value written at each point. */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** In pixels as the callers pass it. */
    public void setValueTextSize(float size) {
        // MPAndroidChart's converts this from dp to pixels; this stub keeps the raw number.
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    /** Size of this set's legend square; 0 hides it. */
    public void setFormSize(float size) {
        formSize = size;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public float getFormSize() {
        return formSize;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }
}
