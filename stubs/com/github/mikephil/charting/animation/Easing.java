/*
 * Only the cubic in-out curve is here, where the library has many; its formula is the library's.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/**
 * Stand-in for MPAndroidChart (not available here): easing curves for the chart's intro
 * animation. Only the one the app uses.
 */
public class Easing {

    /** An easing curve: maps elapsed time 0..1 to progress 0..1. */
    public interface EasingFunction extends TimeInterpolator {
    }

    /** Slow start, fast middle, slow end (cubic). */
    public static final EasingFunction EaseInOutCubic = new EasingFunction() {
        @Override
        public float getInterpolation(float input) {
            float t = input * 2f;
            if (t < 1f) {
                return 0.5f * t * t * t;
            }
            t -= 2f;
            return 0.5f * (t * t * t + 2f);
        }
    };
}
