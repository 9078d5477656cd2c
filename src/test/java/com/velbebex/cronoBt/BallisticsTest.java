/*
 * Drives the ballistic calculator screen with typed inputs and compares its outputs with closed
 * forms from plain physics. The outputs checked are the arrays the screen exposes after a Table
 * click and those of the table screen that click opens. calc() stores the unit preference, builds
 * the activity from a fixed launch Intent and fills the fields in a fixed order; table() presses
 * the table button and follows the started activity. The checks cover the drag-free limit,
 * step-wise time under drag, crosswind drift, the match between metric and imperial, the
 * slant-angle correction and rejected input.
 */
package com.velbebex.cronoBt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.velbebex.cronoBt.Balistic.BalisticaActivity;
import com.velbebex.cronoBt.Balistic.TablesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rules of the ballistic calculator and table, checked against plain physics. */
@RunWith(RobolectricTestRunner.class)
public class BallisticsTest {

    /**
     * Standard gravity in m/s², and one minute of angle in radians.
     */
    static final double G = 9.80665, MOA = Math.PI / 180 / 60;

    /**
     * The calculator as the main screen opens it (unit "0" metric, else imperial), with the fields
     * typed: velocity, weight, BC, zero, temperature, sight height, wind, step, rows.
     */
    static BalisticaActivity calc(String unit, String... f) {
        // commit() is synchronous, so the unit is stored before the activity is created below.
        PreferenceManager.getDefaultSharedPreferences(ToolScreensTest.app()).edit().putString("unita_misura", unit).commit();
        Intent in = new Intent(ToolScreensTest.app(), BalisticaActivity.class).putExtra("vel", 280.0)
                .putExtra("peso", 0.547).putExtra("uni", "g").putExtra("desc", "JSB").putExtra("arma", "LGU");
        BalisticaActivity b = Robolectric.buildActivity(BalisticaActivity.class, in).setup().get();
        int[] ids = {R.id.scr_edit_vel, R.id.scr_edit_peso, R.id.scr_edit_cb, R.id.scr_edit_zero, R.id.scr_edit_temp,
                R.id.scr_edit_ottica, R.id.scr_edit_vento, R.id.scr_edit_passo, R.id.scr_edit_righe};
        // Only as many fields as values are given are set, following the order of ids; the
        // remaining fields keep their initial content.
        for (int i = 0; i < f.length; i++) ToolScreensTest.set(b, ids[i], f[i]);
        return b;
    }

    static TablesActivity table(BalisticaActivity b) {
        b.findViewById(R.id.scr_b_tabella).performClick();
        return ToolScreensTest.follow(b, TablesActivity.class);
    }

    @Test
    public void rule_trajectoryFollowsVacuumLimitAndTimeIsRangeOverMeanSpeed() {
        // a huge BC: no drag, so drop = g x² / 2v², time = x / v, speed and energy stay
        BalisticaActivity b = calc("0", "280", "0.547", "100000", "20", "15", "5", "0", "10", "10");
        b.findViewById(R.id.scr_b_tabella).performClick();
        for (int i = 1; i <= 10; i++) {
            double x = 10 * i;
            assertEquals(-G * x * x / (2 * 280 * 280) * 100, b.drop[i], 0.01);
            assertEquals(x / 280, b.tempo[i], 1e-4);
            assertEquals(280, b.speed[i], 0.01);
        }
        // Index 2 is 20 m, the zero range, where the path must cross the line of sight.
        assertEquals(0, b.path[2], 0.01);
        // G1 drag with BC 0.020: slower and slower, time = sum of step / mean speed of the step
        b = calc("0", "280", "0.547", "0.020", "20", "15", "5", "0", "10", "10");
        b.findViewById(R.id.scr_b_tabella).performClick();
        double t = 0;
        for (int i = 1; i <= 10; i++) {
            // Trapezoidal time: each 10 m step takes its length over the mean of the speeds at its
            // two ends; the 0.5 % tolerance leaves room for the screen's own integration scheme.
            t += 10 / ((b.speed[i - 1] + b.speed[i]) / 2);
            assertEquals(t, b.tempo[i], t * 0.005);
            assertTrue(b.speed[i] < b.speed[i - 1] && b.drop[i] < b.drop[i - 1]);
            // 0.547 g is 0.000547 kg, so with speed in m/s the energy is in joules.
            assertEquals(0.5 * 0.000547 * b.speed[i] * b.speed[i], b.energy[i], 1e-9);
            // Path in cm is turned into metres and divided by the range to give an angle in
            // radians, then MOA; at an eighth of a MOA per click the correction is −MOA / 0.125.
            assertEquals(b.path[i] / 100 / (10 * i) / MOA, b.moa[i], 1e-9);
            assertEquals(-b.moa[i] / 0.125, b.clkMoa[i], 1e-9);
        }
        // a separate flat-fire integration (dv/dx = -k Cd v, standard air at 15 °C): 135.5 m/s, 0.529 s
        assertEquals(135.5, b.speed[10], 0.7);
        assertEquals(0.529, b.tempo[10], 0.003);
    }

    @Test
    public void rule_crosswindDriftFollowsLagRule() {
        // Didion's lag rule: drift = wind × (time − range / muzzle speed)
        BalisticaActivity b = calc("0", "280", "0.547", "0.020", "20", "15", "5", "2", "10", "5");
        b.findViewById(R.id.scr_b_tabella).performClick();
        for (int i = 1; i <= 5; i++) {
            // Extra flight time over the drag-free time at muzzle speed, times the 2 m/s wind, in
            // cm; 2 % tolerance.
            double lag = 2 * (b.tempo[i] - 10.0 * i / 280) * 100;
            assertEquals(lag, b.dev[i], lag * 0.02);
        }
    }

    @Test
    public void rule_imperialTableMatchesMetricOneAndAimPointsKeepTheirClicks() {
        // the same shot in both unit systems: 280 m/s, 0.547 g, zero 20 m, 15 °C, sight 5 cm, step 10 m
        TablesActivity m = table(calc("0", "280", "0.547", "0.020", "20", "15", "5", "0", "10", "8"));
        // The imperial inputs are the metric ones converted: 280 m/s = 918.6352 fps, 0.547 g ≈
        // 8.44151 gr, 20 m ≈ 21.87227 yd, 15 °C = 59 °F, 5 cm ≈ 1.968504 in, 10 m ≈ 10.93613 yd.
        TablesActivity y = table(calc("1", "918.6352", "8.44151", "0.020", "21.87227", "59", "1.968504", "0",
                "10.93613", "8"));
        for (int i = 0; i < 8; i++) {
            assertEquals(m.speeds[i] * 3.2808399, y.speeds[i], 0.05);
            // Metric drops are in cm and imperial ones in inches, just as speeds are m/s versus
            // fps and energies J versus ft-lb.
            assertEquals(m.drops[i] / 2.54, y.drops[i], 0.01);
            assertEquals(m.energies[i] * 0.737562149, y.energies[i], 0.005);
            // clicks are angles: the same whatever the length unit
            assertEquals(m.clickMoas[i], y.clickMoas[i], 0.02);
            assertEquals(m.aimPoint35[i], y.aimPoint35[i], 0.02);
        }
        // rifleman's rule: at 35° the drop shrinks by 1 - cos 35°
        double fix = -m.drops[7] / 100 / m.ranges[7] / MOA * (1 - Math.cos(Math.toRadians(35))) / 0.125;
        assertEquals(m.clickMoas[7] - fix, m.aimPoint35[7], fix * 0.01);
    }

    @Test
    public void rule_badInputShowsToastAndOpensNothing() {
        // Four bad inputs: zero velocity, an empty weight, a zero BC and zero rows. Each must
        // raise the error toast and start no activity from either button.
        for (String[] f : new String[][]{{"0"}, {"280", ""}, {"280", "0.547", "0"}, {"280", "0.547", "0.02", "20", "15", "5", "0", "10", "0"}}) {
            BalisticaActivity b = calc("0", f);
            b.findViewById(R.id.scr_b_tabella).performClick();
            b.findViewById(R.id.scr_b_grafico).performClick();
            assertEquals(b.getString(R.string.scr_valori_errati), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(b).getNextStartedActivity());
        }
    }
}
