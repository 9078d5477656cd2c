package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not available here): one line of a LineChart, its points and its
 * look. The chart draws the line, its circles and values, and its legend square. The short
 * setters keep the names the app's chart screens call.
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

    /** setValues: replaces the points. */
    public void A0(List<Entry> values) {
        this.values = values;
    }

    public void setMode(Mode mode) {
    }

    /** setCubicIntensity: how round a CUBIC_BEZIER line is (not drawn here). */
    public void M0(float intensity) {
    }

    /** setDrawFilled: area under the line filled (not drawn here). */
    public void D0(boolean filled) {
    }

    /** setFillColor (not drawn here). */
    public void F0(int color) {
    }

    /** setFillAlpha, 0..255 (not drawn here). */
    public void E0(int alpha) {
    }

    /** setFillDrawable: fill with this drawable instead of the fill colour (not drawn here). */
    public void G0(Drawable drawable) {
    }

    /** setDrawCircles: a circle on each point. */
    public void O0(boolean enabled) {
        drawCircles = enabled;
    }

    /** setDrawCircleHole (not drawn here). */
    public void N0(boolean enabled) {
    }

    /** setCircleRadius, in pixels. */
    public void L0(float radius) {
        circleRadius = radius;
    }

    /** setCircleColor. */
    public void K0(int color) {
        circleColor = color;
    }

    /** setDrawHorizontalHighlightIndicator: line across a touched point (not drawn here). */
    public void C0(boolean enabled) {
    }

    /** setColor: the line's colour. */
    public void r0(int color) {
        this.color = color;
    }

    /** setLineWidth, in pixels. */
    public void H0(float width) {
        lineWidth = width;
    }

    /** enableDashedLine: dashes of lineLength with gaps of spaceLength, starting at phase. */
    public void I0(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /** setDrawValues: the y value written at each point. */
    public void s0(boolean enabled) {
        drawValues = enabled;
    }

    /** setValueTextSize, in pixels as the callers pass it. */
    public void v0(float size) {
        valueTextSize = size;
    }

    /** setValueTextColor. */
    public void u0(int color) {
        valueTextColor = color;
    }

    /** setFormSize: size of this set's legend square; 0 hides it. */
    public void t0(float size) {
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
