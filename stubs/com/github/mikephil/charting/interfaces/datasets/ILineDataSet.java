package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not available here): a line data set as the chart reads it to draw.
 */
public interface ILineDataSet {

    /**
     * MPAndroidChart's interfaces lack this; they read points through getEntryCount and
     * getEntryForIndex.
     */
    List<Entry> getValues();

    String getLabel();

    int getColor();

    float getLineWidth();

    /** Dashes of the line, null for a solid line. */
    DashPathEffect getDashPathEffect();

    boolean isDrawCirclesEnabled();

    float getCircleRadius();

    int getCircleColor();

    boolean isDrawValuesEnabled();

    float getValueTextSize();

    int getValueTextColor();

    /** Size of the legend square, NaN for the legend's text size. */
    float getFormSize();

    YAxis.AxisDependency getAxisDependency();
}
