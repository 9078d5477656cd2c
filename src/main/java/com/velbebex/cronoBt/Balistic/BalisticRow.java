/*
 * Immutable holder of one table row: the constructor takes every cell as ready text, and the
 * getters hand it back unchanged, with no parsing, rounding or unit handling. Since all nineteen
 * parameters are Strings, the compiler cannot catch two swapped arguments, so every constructor
 * call must follow the declared order exactly.
 */
package com.velbebex.cronoBt.Balistic;

/**
 * One row of the ballistic table: 19 text cells in the order TablesActivity passes them (range,
 * velocity, energy, drop, path, MoA, Mil, click 0°, clicks 10° to 35°, drift in length, MoA, Mil
 * and clicks, time). The cells are already formatted, so every getter returns text.
 */
public class BalisticRow {
    /**
     * All fields are final, so a row cannot change after construction; showing different values
     * needs a new row.
     */
    private final String range;
    private final String velocity;
    private final String energy;
    private final String totalDrop;
    private final String path;
    private final String moa;
    private final String mil;
    private final String clickMoa;
    /**
     * One click column per angle; the fields hold no angle themselves, only the text given in that
     * argument position.
     */
    private final String click10;
    private final String click15;
    private final String click20;
    private final String click25;
    private final String click30;
    private final String click35;
    /**
     * The drift cells mirror the drop cells: length, MoA, Mil, then clicks.
     */
    private final String deviationTotal;
    private final String deviationMoa;
    private final String deviationMil;
    private final String clickDeviation;
    private final String time;

    /**
     * Each argument is stored as it is, with no check, so a null cell comes back from its getter
     * as null.
     */
    public BalisticRow(String range, String velocity, String energy, String totalDrop, String path,
                       String moa, String mil, String clickMoa, String click10, String click15,
                       String click20, String click25, String click30, String click35,
                       String deviationTotal, String deviationMoa, String deviationMil,
                       String clickDeviation, String time) {
        this.range = range;
        this.velocity = velocity;
        this.energy = energy;
        this.totalDrop = totalDrop;
        this.path = path;
        this.moa = moa;
        this.mil = mil;
        this.clickMoa = clickMoa;
        this.click10 = click10;
        this.click15 = click15;
        this.click20 = click20;
        this.click25 = click25;
        this.click30 = click30;
        this.click35 = click35;
        this.deviationTotal = deviationTotal;
        this.deviationMoa = deviationMoa;
        this.deviationMil = deviationMil;
        this.clickDeviation = clickDeviation;
        this.time = time;
    }

    /**
     * Every getter returns the stored text directly, without copying or formatting it.
     */
    public String getRange() {
        return range;
    }

    public String getVelocity() {
        return velocity;
    }

    public String getEnergy() {
        return energy;
    }

    public String getTotalDrop() {
        return totalDrop;
    }

    public String getPath() {
        return path;
    }

    public String getMoa() {
        return moa;
    }

    public String getMil() {
        return mil;
    }

    public String getClickMoa() {
        return clickMoa;
    }

    public String getClick10() {
        return click10;
    }

    public String getClick15() {
        return click15;
    }

    public String getClick20() {
        return click20;
    }

    public String getClick25() {
        return click25;
    }

    public String getClick30() {
        return click30;
    }

    public String getClick35() {
        return click35;
    }

    public String getDeviationTotal() {
        return deviationTotal;
    }

    public String getDeviationMoa() {
        return deviationMoa;
    }

    public String getDeviationMil() {
        return deviationMil;
    }

    public String getClickDeviation() {
        return clickDeviation;
    }

    public String getTime() {
        return time;
    }
}
