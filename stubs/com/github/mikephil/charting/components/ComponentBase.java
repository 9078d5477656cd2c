package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart (not available here): what the chart's axes, description and legend
 * have in common. The one-letter setters keep the names the app's chart screens call.
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 30f;
    private float xOffset = 5f;

    /** setEnabled: drawn or not. */
    public void g(boolean enabled) {
        this.enabled = enabled;
    }

    /** setTextColor. */
    public void h(int color) {
        textColor = color;
    }

    /** setTextSize, in pixels as the callers pass it. */
    public void i(float size) {
        textSize = size;
    }

    /** setXOffset: distance from the chart's side, in pixels. */
    public void j(float offset) {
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
