/*
 * Shows a chart of a series of shots that another screen passes in through the Intent: speeds,
 * time gaps between shots, and optional temperature and pressure readings held as strings.
 * onCreate reads the extras and saved preferences, sets up the chart once, and computes counts and
 * min/max ranges in two passes before updateChartData builds the data sets, because the right-axis
 * limits come from those fields. Velocity is drawn against the left axis, and temperature or
 * pressure against the right axis. The x axis shows either elapsed time or shot number. Menu
 * toggles save their flag to the default SharedPreferences, clear the chart and rebuild it, while
 * the other menu items save or share the chart image.
 */
package com.velbebex.cronoBt;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class Grafico extends AppCompatActivity {
    /**
     * Replaced in onCreate by the Intent extras; index i of the speed, gap, temperature and
     * pressure arrays always describes the same shot, and each must hold at least shotCount
     * entries.
     */
    private double[] velocities = new double[2000];
    private long[] deltas = new long[2000];
    /**
     * An empty string means no reading for that shot, and every loop skips it; a non-empty one
     * must parse as a double once commas are turned into points.
     */
    private ArrayList<String> temperatures = new ArrayList<>();
    private ArrayList<String> pressures = new ArrayList<>();
    private String weaponName = "";
    /**
     * Display flags loaded from preferences in onCreate and flipped by the menu; the menu keeps
     * showTemperature and showPressure from both being switched on.
     */
    public boolean showValues = true;
    private boolean shotNumberAxis = false;
    public boolean keepScreenOn = true;
    public boolean showPressure = false;
    public boolean showTemperature = false;

    /**
     * Maxima start at 0.0 and only rise, so a series with only negative readings keeps a maximum
     * of 0.0; onCreate then pads all four values before they become right-axis limits.
     */
    public double maxTemperature = 0.0;
    public double maxPressure = 0.0;
    public double minTemperature = 0.0;
    public double minPressure = 0.0;

    public double maxSpeed = 0.0;
    public double minSpeed = 0.0;

    /**
     * temperatureCount and pressureCount count non-empty readings and deltaCount counts gaps above
     * zero; the menu disables a series under two readings and forces the shot axis when deltaCount
     * is zero.
     */
    public int shotCount;
    public int temperatureCount = 0;
    public int pressureCount = 0;
    public int deltaCount = 0;

    /**
     * Ten percent of the smallest pressure, taken off the lower pressure limit in onCreate.
     */
    public double pressurePadding = 0.0;

    private LineChart chart;

    // name of the exported image file
    public String fileName;
    /**
     * Trimmed value of the "ogiva" extra, joined to weaponName in the chart title and in every
     * image name.
     */
    public String warhead;

    ActionBar actionBar;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Kept from onCreateOptionsMenu so the temperature and pressure handlers can find and uncheck
     * the other item.
     */
    Menu menu;
    /**
     * Dialog views are inflated fresh on each showSaveDialog call, and the listeners read
     * fileNameInput when they run.
     */
    LayoutInflater inflater;
    View dialogView;
    EditText fileNameInput;
    Button saveButton, cancelButton;

    /**
     * Returns the current local time as text with a leading space, so it reads well after the " -"
     * that callers append; format 0 is day, short month name, underscore, year, hour.minute,
     * format 1 is day-month-two-digit-year, hour.minute, and any other code gives an empty string.
     */
    private String formatTimestamp(int iFormat){
        String sData = "";
        if (iFormat == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(" dd MMM_yyyy HH.mm", Locale.getDefault());
            sData = sdf.format(new Date());
        }
        if (iFormat == 1) {
            SimpleDateFormat sdf = new SimpleDateFormat(" dd-MM-yy HH.mm", Locale.getDefault());
            sData = sdf.format(new Date());
        }
        return sData;
    }

    /**
     * Opens a modal dialog that asks for a file name, then writes the chart image through the
     * chart library, first to the gallery and then by the path method, with a toast for each
     * result.
     */
    private void showSaveDialog() {

        // Only a preset; the save listener overwrites fileName with whatever the user typed.
        fileName = weaponName + " - " + warhead;

        dialogView = inflater.inflate(R.layout.file_nome, null);
        fileNameInput = dialogView.findViewById(R.id.editNomeFile);
        saveButton = dialogView.findViewById(R.id.salva_ok);
        cancelButton = dialogView.findViewById(R.id.salva_cancella);

        // A view can have only one parent, so it is detached from any earlier one before it goes
        // into the new dialog.
        if (dialogView != null) {
            ViewGroup parent = (ViewGroup)dialogView.getParent();
            if (parent != null) {
                parent.removeView(dialogView);
            }
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Not cancellable, so the dialog closes only through one of its two buttons.
        alertDialog.setCancelable(false);
        alertDialog.setView(dialogView);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { alertDialog.dismiss(); }});

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileName = fileNameInput.getText().toString();
                // A blank name falls back to weapon, warhead and a timestamp in format 0.
                if (fileName.length() < 1) {
                    // no file name entered
                    fileName = weaponName + " - " + warhead + " -" + formatTimestamp(0);
                }
                // 85 is the quality argument of the library's save call; when the gallery save
                // fails, saveToPath with an empty path is tried next.
                if (chart.saveToGallery(fileName, 85)) {
                    Toast.makeText(getApplicationContext(), R.string.sav_ok_gallery, Toast.LENGTH_SHORT).show();
                } else {
                    // alternative save method
                    if (chart.saveToPath(fileName, "")) {
                        Toast.makeText(getApplicationContext(), R.string.sav_ok_root, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.sav_fallito, Toast.LENGTH_SHORT).show();
                    }
                }
                // The dialog closes whether or not the save worked; the toast reports the result.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Builds one speed entry per shot and, when their flag is on, one temperature or pressure
     * entry for each non-empty reading, all on the same x value. It then either swaps the values
     * into the existing data sets or builds and styles new ones.
     */
    private void updateChartData(int shotCount) {

        int i;
        float xValue, velocity, temperature, pressure;
        long timeElapsed = 0;

        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Entry> tEntries = new ArrayList<>();
        ArrayList<Entry> pEntries = new ArrayList<>();

        if (!shotNumberAxis) {
            // uses time axis
            for (i = 0; i < shotCount; i++) {
                // Running sum of the gaps, so each x is the time since the first gap, which the
                // axis formatter reads as milliseconds; gaps 0, 1500, 2000 give x values 0, 1500
                // and 3500.
                timeElapsed = timeElapsed + deltas[i];
                xValue = timeElapsed;
                velocity = (float) velocities[i];
                entries.add(new Entry(xValue, velocity));
                if (showTemperature) {
                    // Shots without a reading get no point, so the temperature line joins only the
                    // shots that were measured.
                    if (!temperatures.get(i).isEmpty()) {
                        temperature = Double.valueOf(temperatures.get(i)).floatValue();
                        tEntries.add(new Entry(xValue, temperature));
                    }
                }
                if (showPressure) {
                    if (!pressures.get(i).isEmpty()) {
                        pressure = Double.valueOf(pressures.get(i)).floatValue();
                        pEntries.add(new Entry(xValue, pressure));
                    }
                }
            }
        } else {
            // uses shot # axis
            for (i = 0; i < shotCount; i++) {
                // Shots are numbered from 1, so shot index 0 sits at x = 1.
                xValue = i + 1;
                velocity = (float) velocities[i];
                entries.add(new Entry(xValue, velocity));
                if (showTemperature) {
                    if (!temperatures.get(i).isEmpty()) {
                        temperature = Double.valueOf(temperatures.get(i)).floatValue();
                        tEntries.add(new Entry(xValue, temperature));
                    }
                }
                if (showPressure) {
                    if (!pressures.get(i).isEmpty()) {
                        pressure = Double.valueOf(pressures.get(i)).floatValue();
                        pEntries.add(new Entry(xValue, pressure));
                    }
                }
            }
        }

        LineDataSet dataSet;
        // Reuse path: it expects data sets at indexes 1 and 2 beside the speed set. The menu
        // handlers clear the chart before calling, which removes its data, so they always reach
        // the build branch below.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet tDataSet = (LineDataSet) chart.getData().getDataSetByIndex(1);
            LineDataSet pDataSet = (LineDataSet) chart.getData().getDataSetByIndex(2);
            dataSet.setValues(entries);
            tDataSet.setValues(tEntries);
            pDataSet.setValues(pEntries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {

            // speed
            dataSet = new LineDataSet(entries, getString(R.string.tiri));

            // temperature
            LineDataSet tDataSet;
            tDataSet = new LineDataSet(tEntries, getString(R.string.temperatura));

            // pressure
            LineDataSet pDataSet = new LineDataSet(pEntries, getString(R.string.pressione));

            // adjust right axis
            chart.getAxisRight().setEnabled(false);
            if (showTemperature && temperatureCount > 1) {
                chart.getAxisRight().setAxisMinimum((float) minTemperature);
                chart.getAxisRight().setAxisMaximum((float) maxTemperature);
                chart.getAxisRight().setTextColor(getResources().getColor(R.color.graf_t_txt));
                chart.getAxisRight().setEnabled(true);
            }
            // If both flags were set, this block runs last, so the pressure range and color win.
            if (showPressure && pressureCount > 1) {
                chart.getAxisRight().setAxisMinimum((float) minPressure);
                chart.getAxisRight().setAxisMaximum((float) maxPressure);
                chart.getAxisRight().setTextColor(getResources().getColor(R.color.graf_p_txt));
                chart.getAxisRight().setEnabled(true);
            }
            // With no right-hand series the left grid lines are switched on; the blocks below
            // switch them off whenever a temperature or pressure series has points.
            if (!showPressure && !showTemperature) {
                chart.getAxisRight().setEnabled(false);
                chart.getAxisLeft().setDrawGridLines(true);
            }

            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setDrawFilled(true);
            dataSet.setDrawCircles(true);
            dataSet.setLineWidth(2.0f);
            dataSet.setCircleRadius(2.0f);
            dataSet.setCircleColor(Color.BLUE);
            dataSet.setCircleRadius(2.0f);
            dataSet.setColor(getResources().getColor(R.color.graf_tiri));
            dataSet.setFillColor(getResources().getColor(R.color.colorPrimaryDark));
            dataSet.setFillAlpha(100);
            dataSet.setDrawHorizontalHighlightIndicator(false);

            dataSet.setValueTextSize(getResources().getDimension(R.dimen.graft_text));
            dataSet.setValueTextColor(getResources().getColor(R.color.nero));
            // Speed always uses the left axis, which onCreate padded to the speed range.
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setDrawCircleHole(true);

            // adjust axis layout of the temperature curve
            if (!tEntries.isEmpty()) {
                chart.getAxisLeft().setDrawGridLines(false);
            }

            // temperature
            tDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            tDataSet.setCubicIntensity(0.1f);
            tDataSet.setDrawFilled(false);
            tDataSet.setDrawCircles(true);
            tDataSet.setLineWidth(2.0f);
            tDataSet.setCircleRadius(2.0f);
            tDataSet.setCircleColor(getResources().getColor(R.color.graf_t_txt));
            tDataSet.setColor(getResources().getColor(R.color.graf_tempe));
            tDataSet.setFillAlpha(100);

            tDataSet.setValueTextSize(getResources().getDimension(R.dimen.graft_text));
            tDataSet.setValueTextColor(getResources().getColor(R.color.graf_t_txt)); // value text color
            tDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT); // plotted against the right axis
            tDataSet.setDrawCircleHole(false);

            // adjust axis layout of the pressure curve
            if (!pEntries.isEmpty()) {
                chart.getAxisLeft().setDrawGridLines(false);
            }

            // pressure
            pDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            pDataSet.setCubicIntensity(0.1f);
            pDataSet.setDrawFilled(false);
            pDataSet.setDrawCircles(true);
            pDataSet.setLineWidth(2.0f);
            pDataSet.setCircleRadius(2.0f);
            pDataSet.setCircleColor(getResources().getColor(R.color.graf_p_txt));
            pDataSet.setColor(getResources().getColor(R.color.graf_press));
            pDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            pDataSet.setFillAlpha(100);

            pDataSet.setValueTextSize(getResources().getDimension(R.dimen.graft_text));
            pDataSet.setValueTextColor(getResources().getColor(R.color.graf_p_txt)); // value text color
            pDataSet.setDrawCircleHole(false);

            // One preference controls value labels on all three series.
            if (showValues) {
                pDataSet.setDrawValues(true);  // draw values
                tDataSet.setDrawValues(true);  // draw values
                dataSet.setDrawValues(true);  // draw values
            } else {
                pDataSet.setDrawValues(false);
                tDataSet.setDrawValues(false);
                dataSet.setDrawValues(false);
            }

            dataSet.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_grafica));

            // Speed is always the first data set; temperature or pressure is added only while its
            // flag is on, so the number of sets can be one or two.
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            if (showTemperature) {
                dataSets.add(tDataSet);
            }
            if (showPressure) {
                dataSets.add(pDataSet);
            }

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            // set data
            chart.setData(data);
        }
    }

    // x axis labels: elapsed time (HH:mm:ss above one hour, else mm:ss) or shot number
    public void updateXAxisFormatter() {

        XAxis xAxis = chart.getXAxis();
        final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        final SimpleDateFormat shortTimeFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // Both formatters use UTC so that a millisecond count prints as a duration rather than a
        // local clock time.
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        shortTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        xAxis.setGranularityEnabled(true);

        if (!shotNumberAxis) {
            // x axis = time axis
            xAxis.setGranularity(10f);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {

                    String axisLabel;
                    // Values above 3600000 ms (one hour) use HH:mm:ss, smaller ones mm:ss. In both
                    // cases the elapsed milliseconds are printed as a clock time in UTC, so no
                    // zone offset is added.
                    if (value > 3600000f) {
                        // For example, 3725000 ms prints as 01:02:05.
                        axisLabel = timeFormatter.format(new Date((long) value));
                    } else {
                        // For example, 95000 ms prints as 01:35.
                        axisLabel = shortTimeFormatter.format(new Date((long) value));
                    }
                    return  axisLabel;
                }
            });
        } else {
            // x axis = shot# axis
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    // The cast drops any fraction, so a label at 3.0 shows as 3.
                    return String.format(Locale.getDefault(), "%d", (int) value);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_grafic);

        actionBar = getSupportActionBar();
        // Throws at once if the theme provides no action bar, instead of failing on the next line.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.grafico);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // These keys are the same ones the menu handlers write, so choices carry over to the next
        // visit.
        showValues = prefs.getBoolean("value", true);
        shotNumberAxis = prefs.getBoolean("xtime", false);
        showTemperature = prefs.getBoolean("tabi", false);
        showPressure = prefs.getBoolean("pabi", false);
        keepScreenOn = prefs.getBoolean("illumina", true);
        if (keepScreenOn) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

        Intent receivedIntent = getIntent();
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The caller must supply the "velocity", "delta", "temp", "pres" and "ogiva" extras; an
        // absent "tir" gives 0 shots, so the loops below do nothing and every range stays 0.0.
        velocities = receivedIntent.getDoubleArrayExtra("velocity");
        shotCount= receivedIntent.getIntExtra("tir", 0);
        deltas = receivedIntent.getLongArrayExtra("delta");
        temperatures = receivedIntent.getStringArrayListExtra("temp");
        pressures = receivedIntent.getStringArrayListExtra("pres");
        // Readings typed with a decimal comma are read with a point.
        temperatures.replaceAll(reading -> reading.replace(",", "."));
        pressures.replaceAll(reading -> reading.replace(",", "."));
        weaponName = receivedIntent.getStringExtra("arma");
        // Throws NullPointerException if the "ogiva" extra is missing.
        warhead = Objects.requireNonNull(receivedIntent.getStringExtra("ogiva")).trim();

        chart = findViewById(R.id.chart);

        // left Y axis = speed
        YAxis leftAxis = chart.getAxisLeft();
        // right Y axis = temperature/pressure
        YAxis rightAxis = chart.getAxisRight();
        // X axis = time (or shot numbers)
        XAxis axisX = chart.getXAxis();

        // The description text uses the short date format 1.
        String chartTitle = weaponName + " - " + warhead + " -" + formatTimestamp(1);
        // graph description (title)
        Description chartDescription = chart.getDescription();
        chartDescription.setText(chartTitle);
        chartDescription.setTextSize(getResources().getDimension(R.dimen.graft_text_leg));
        chartDescription.setTextAlign(Paint.Align.RIGHT);
        chartDescription.setTextColor(getResources().getColor(R.color.nero));

        // ----- additional chart options (zoom and associated) ----
        chart.setDrawGridBackground(true);
        chart.setTouchEnabled(true);
        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(true);

        axisX.setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.setGridBackgroundColor(getResources().getColor(R.color.bal_fondo_campi));
        chart.setBackgroundColor(getResources().getColor(R.color.graf_cornice));
        // ----- End additional chart options (zoom and associated) ----

        // ----- (left side) axis ----
        leftAxis.setTextSize(getResources().getDimension(R.dimen.graft_text_ax));
        leftAxis.setTextColor(getResources().getColor(R.color.colorPrimary));

        // ----- right side axis ----
        rightAxis.setTextSize(getResources().getDimension(R.dimen.graft_text_ax));
        rightAxis.setTextColor(Color.RED);
        // Sets up a 150 ms horizontal reveal animation with cubic easing.
        chart.animateX(150, Easing.EaseInOutCubic);

        // ----- (bottom) x-axis - label formatting is in updateXAxisFormatter -----
        axisX.setPosition(XAxis.XAxisPosition.BOTTOM);
        axisX.setTextSize(getResources().getDimension(R.dimen.graft_text_ax));
        // axis text color
        axisX.setTextColor(getResources().getColor(R.color.nero));
        axisX.setDrawAxisLine(true);
        axisX.setDrawGridLines(true);
        axisX.setCenterAxisLabels(false);

        // Installs the formatter for the stored axis type; it runs again below if the time axis
        // turns out to be unusable.
        updateXAxisFormatter();

        // ----- text label (legend) ----
        Legend chartLegend = chart.getLegend();
        chartLegend.setTextSize(getResources().getDimension(R.dimen.graft_text_leg));
        chartLegend.setTextColor(getResources().getColor(R.color.nero));
        chartLegend.setForm(Legend.LegendForm.SQUARE);
        chartLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        chartLegend.setDrawInside(false);
        chartLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        chartLegend.setXOffset(10f);

        int i;
        // First pass: counts readings and positive gaps, and finds the maxima.
        for (i = 0; i < shotCount; i++) {
            if (deltas[i] > 0) {
                deltaCount = deltaCount + 1;
            }
            if (velocities[i] > maxSpeed) { maxSpeed = velocities[i]; }

            if (!temperatures.get(i).isEmpty()) {
                temperatureCount = temperatureCount + 1;
                double temperature = Double.valueOf(temperatures.get(i));
                if (temperature > maxTemperature) {
                    maxTemperature = temperature;
                }
            }
            if (!pressures.get(i).isEmpty()) {
                pressureCount = pressureCount + 1;
                double pressure = Double.valueOf(pressures.get(i));
                if (pressure > maxPressure) {
                    maxPressure = pressure;
                }
            }
        }

        // Minima start at the maxima so the second pass can only lower them; a series with no
        // readings ends with minimum and maximum both 0.0.
        minSpeed = maxSpeed;
        minTemperature = maxTemperature;
        minPressure = maxPressure;
        for (i = 0; i < shotCount; i++) {
            if (velocities[i] < minSpeed) {
                minSpeed = velocities[i];
            }
            if (!temperatures.get(i).isEmpty()) {
                double temperature = Double.valueOf(temperatures.get(i));
                if (temperature < minTemperature) { minTemperature = temperature; }
            }

            if (!pressures.get(i).isEmpty()) {
                double pressure = Double.valueOf(pressures.get(i));
                if (pressure < minPressure) {
                    minPressure = pressure; }
            }
        }

        // For example, temperatures from 18 to 24 give a right axis from 16 to 29.
        minTemperature = minTemperature - 2; // give a little bit of room
        maxTemperature = maxTemperature + 5;
        // For example, pressures from 95 to 110 give a padding of 9.5, so the axis runs from 85.5
        // to 126.5; a minimum of zero or below is not lowered, because it is not greater than its
        // own tenth.
        pressurePadding = 0.1 * minPressure;
        if (minPressure > pressurePadding) {
            minPressure = minPressure - pressurePadding;
        }
        maxPressure = maxPressure + 0.15 * maxPressure;

        // Pressure limits are set even when neither series is shown; updateChartData then keeps
        // the right axis hidden.
        if (showTemperature) {
            rightAxis.setAxisMinimum((float) minTemperature);
            rightAxis.setAxisMaximum((float) maxTemperature);
        } else {
            rightAxis.setAxisMinimum((float) minPressure);
            rightAxis.setAxisMaximum((float) maxPressure);
        }

        // left axis (speed) range with some padding
        double speedPadding = 0.12 * minSpeed;
        if (minSpeed > speedPadding) { leftAxis.setAxisMinimum((float) (minSpeed - speedPadding)); }
        leftAxis.setAxisMaximum((float) (maxSpeed + 0.06 * maxSpeed));

        // Forced to the shot-number axis when there is no positive gap; this choice is not written
        // to preferences.
        if (deltaCount == 0) {  // time axis not reliable - switch to shot count
            shotNumberAxis = true;
            updateXAxisFormatter();
        }

        // data construction for chart view
        updateChartData(shotCount);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for the temperature and pressure handlers, which look up each other's items.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_line, menu);

        MenuItem valuesView = menu.findItem(R.id.vedi_speed);
        MenuItem xAxisType = menu.findItem(R.id.vedi_tempo);
        MenuItem tempView = menu.findItem(R.id.temperatura);
        MenuItem pressView = menu.findItem(R.id.pressione);
        // Checks first reflect the stored preferences; the availability checks below can then
        // override them.
        valuesView.setChecked(showValues);
        xAxisType.setChecked(shotNumberAxis);
        tempView.setChecked(showTemperature);
        pressView.setChecked(showPressure);
        // Fewer than two readings disables the option and clears the flag; the chart already drawn
        // in onCreate is not rebuilt here, so the change shows at the next rebuild and is not
        // saved.
        if (temperatureCount < 2) {
            showTemperature = false;
            tempView.setEnabled(false);
            tempView.setChecked(false);
        }
        if (pressureCount < 2) {
            showPressure = false;
            pressView.setEnabled(false);
            pressView.setChecked(false);
        }
        // Same fallback as in onCreate, and the menu item is locked so the time axis cannot be
        // chosen.
        if (deltaCount == 0) {  // time axis not reliable - switch to shot count and disable option
            shotNumberAxis = true;
            xAxisType.setEnabled(false);
            xAxisType.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nId = item.getItemId();
        // Quick save, with no dialog, named with weapon, warhead and a date in format 1, using the
        // same gallery-then-path fallback as the dialog.
        if (nId == R.id.actionSave) {

            String imageName = weaponName + " - " + warhead + " -" + formatTimestamp(1);
            if (chart.saveToGallery(imageName, 85)) {
                Toast.makeText(getApplicationContext(), R.string.sav_ok_gallery, Toast.LENGTH_SHORT).show();
            } else {
                // alternative save method
                if (chart.saveToPath(imageName, "")) {
                    Toast.makeText(getApplicationContext(), R.string.sav_ok_root, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.sav_fallito, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

        if (nId == R.id.actionSend) {

            // The share name ends in ".png", and the File is built as a DCIM path with that name,
            // which FileProvider then turns into a content URI.
            String imageName = weaponName + " - " + warhead + " -" + formatTimestamp(0) + ".png";
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/" + imageName);

            // Sharing happens only after a successful gallery save; on failure nothing is shown,
            // but the item still counts as handled.
            if (chart.saveToGallery(imageName,85)) {

                // The stored "email" preference, empty by default, fills the recipient field.
                String emailMittente = prefs.getString("email", "");
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailMittente});
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, imageName);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Graphic image " + weaponName + " - " + warhead + " -" + formatTimestamp(1) );
                // The read grant covers URIs in the ClipData, so the clip must carry the same URI
                // for the chosen app to be able to open the image.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under one of its configured paths, or this call throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(this, "com.velbebex.cronoBt.provider", file);
                shareIntent.setClipData(ClipData.newRawUri("", uri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_send_image)));
            }
            return true;
        }

        // Toggles value labels on every series, saves the choice, and rebuilds the chart so the
        // build branch applies it.
        if (nId == R.id.vedi_speed) {
            if (item.isChecked()) {
                showValues = false;
                item.setChecked(false);
            } else {
                showValues = true;
                item.setChecked(true);
            }
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("value", showValues).apply();

            chart.clear();
            updateChartData(shotCount);

            return true;
        }

        // The formatter is replaced before the data is rebuilt, so the new x values and their
        // labels use the same axis type.
        if (nId == R.id.vedi_tempo) {
            if (item.isChecked()) {
                shotNumberAxis = false;
                item.setChecked(false);
            } else {
                shotNumberAxis = true;
                item.setChecked(true);
            }
            prefsEditor.putBoolean("xtime", shotNumberAxis).apply();

            updateXAxisFormatter();

            chart.clear();
            updateChartData(shotCount);

            return true;
        }

        // Temperature and pressure are exclusive from the menu: turning one on turns the other
        // flag off and unchecks its item, and both flags are saved.
        if (nId == R.id.temperatura) {
            MenuItem pressViewItem = menu.findItem(R.id.pressione);
            if (item.isChecked()) {
                showTemperature = false;
                item.setChecked(false);
            } else {
                showTemperature = true;
                showPressure = false;
                item.setChecked(true);
                if (pressViewItem.isChecked()) {
                    pressViewItem.setChecked(false);
                }
            }
            prefsEditor.putBoolean("tabi", showTemperature).apply();
            prefsEditor.putBoolean("pabi", showPressure).apply();

            chart.clear();
            updateChartData(shotCount);

            return true;
        }

        // Mirror of the temperature handler with the two series swapped.
        if (nId == R.id.pressione) {
            MenuItem tempViewItem = menu.findItem(R.id.temperatura);
            if (item.isChecked()) {
                showPressure = false;
                item.setChecked(false);
            } else {
                showPressure = true;
                showTemperature = false;
                item.setChecked(true);
                if (tempViewItem.isChecked()) {
                    tempViewItem.setChecked(false);
                }
            }
            prefsEditor.putBoolean("pabi", showPressure).apply();
            prefsEditor.putBoolean("tabi", showTemperature).apply();

            chart.clear();
            updateChartData(shotCount);

            return true;
        }

        // Save with a user-chosen name through the dialog.
        if (nId == R.id.actionSalvaNome) {

            showSaveDialog();
            return true;
        }

        // Items not handled here return false, so normal menu handling can continue.
        return false;
    }
}
