package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart (not available here): what the chart's axes, description and legend
 * have in common.
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 30f;
    private float xOffset = 5f;

    /** Drawn or not. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** In pixels as the callers pass it. */
    public void setTextSize(float size) {
        // Stored unconverted; the library takes dp and keeps it between 6 and 24.
        textSize = size;
    }

    /** Distance from the chart's side, in pixels. */
    public void setXOffset(float offset) {
        xOffset = offset;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public float getXOffset() {
        return xOffset;
    }
}
