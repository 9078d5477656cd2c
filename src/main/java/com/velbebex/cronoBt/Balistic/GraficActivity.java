/*
 * Draws a line chart of heights (cm or in) against distances (m or yd), both passed as arrays in
 * the launching intent, with an optional pair of dashed lines forming a band of chosen height
 * centred on zero. The user can save the chart image or email it. onCreate reads the intent extras
 * and the default shared preferences, styles the chart, fixes the vertical bounds from the
 * heights, then calls updateSeries to build the data sets. The menu toggles and the band dialog
 * store their choice in preferences, clear the chart and call updateSeries again, so each redraw
 * uses the current fields. Sending first saves the image to the gallery, then shares it through a
 * FileProvider URI.
 */
package com.velbebex.cronoBt.Balistic;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.velbebex.cronoBt.R;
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

public class GraficActivity extends AppCompatActivity {

    private LineChart lineChart;
    /**
     * Replaced in onCreate by the intent's "ordinata" array. Entry i pairs with distances[i], and
     * only the first pointCount entries are read.
     */
    private double[] ordinates = new double[1000];
    private double[] distances = new double[1000];
    /**
     * Set in onCreate from the trimmed "ogiva" extra. Used with weaponName to build file names,
     * the email subject and the chart label.
     */
    private String projectileType = "";
    /**
     * "0" selects metric units (m on x, cm on y and in the band dialog). Any other value selects
     * yd and in.
     */
    public String units = "";
    public String weaponName = "";
    /**
     * Restored from preference "value". When true, updateSeries draws point circles and value
     * labels on the main curve.
     */
    public boolean showValues = false;
    /**
     * Full height of the band. The dashed lines sit at plus and minus half of it. The default 5 is
     * overwritten in onCreate by the stored "kill" preference.
     */
    public double killDistance = 5d;
    /**
     * Starts at 0, so it works as a floor for the height search in onCreate. If every height is
     * negative, maxValue stays 0.
     */
    public double maxValue = 0;
    public double minValue = 0;
    public String xUnit = "";
    public String yUnit = "";
    /**
     * Restored from preference "zona". It decides whether updateSeries adds the two band data
     * sets.
     */
    public boolean showZone = false;
    public boolean keepScreenOn = true;
    Button killButton;
    Button saveButton;
    Button cancelButton;
    View fileNameView;
    View killView;
    EditText fileNameEdit;
    EditText killEdit;
    TextView killUnitText;
    LayoutInflater layoutInflater;
    /**
     * Used by the band dialog to store "kill". The menu toggles replace it with a fresh editor
     * before writing.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    /**
     * Read from the "len" extra, with a default of 0. With 0, neither the curve nor the band gets
     * any entries.
     */
    public int pointCount;
    //filename image
    public String fileName;
    //chart title
    public String chartLabel;

    // date string for file names and chart title
    private String formatDate(int type) {
        // Each call builds a new formatter for the current moment in the device locale. Type 0
        // joins month and year with an underscore, type 1 with a space, and type 2 gives
        // day-month-year digits. Any other type returns the empty string. Each pattern starts with
        // a space because every caller appends the result after " -".
        String data = "";
        if (type == 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(" dd MMM_yyyy HH.mm", Locale.getDefault());
            data = sdf.format(new Date());
        }
        if (type == 1) {
            SimpleDateFormat sdf = new SimpleDateFormat(" dd MMM yyyy HH.mm", Locale.getDefault());
            data = sdf.format(new Date());

        }
        if (type == 2) {
            SimpleDateFormat sdf = new SimpleDateFormat(" dd-MM-yy", Locale.getDefault());
            data = sdf.format(new Date());

        }
        return data;
    }

    // set value zone width
    private void showKillDialog() {
        // A new view and dialog are built on every call, so the killView, killButton and killEdit
        // fields always refer to the latest dialog.
        killView = layoutInflater.inflate(R.layout.balistica_alert_kill, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog cannot be cancelled and has no cancel button. It closes only after a number
        // is parsed successfully, either from the button or from the keyboard's done action.
        dialog.setCancelable(false);
        dialog.setView(killView);
        killUnitText = killView.findViewById(R.id.text_uni_kill);
        killButton = killView.findViewById(R.id.b_kill);
        killEdit = killView.findViewById(R.id.edit_kill);

        // remove view from parent if present
        if (killView != null) {
            ViewGroup parentViewGroup = (ViewGroup) killView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(killView);
            }
        }
        killButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String killText = killEdit.getText().toString();
                // Accepts a decimal comma. Empty or non-numeric text keeps the dialog open.
                killText = killText.replace(",", ".");
                try {
                    killDistance = Double.parseDouble(killText);
                } catch (NumberFormatException e) {
                    return;
                }
                // The normalized text is stored, not the double, and onCreate parses it again.
                // Only text that has already parsed reaches this point, so that later parse
                // succeeds. Example: "7,5" is stored as "7.5", which puts the band lines at 3.75
                // and -3.75.
                preferencesEditor.putString("kill", (killText));
                preferencesEditor.apply();
                dialog.dismiss();
                //redraw chart
                lineChart.clear();
                // clear() drops the chart's data, so updateSeries takes its rebuild branch and
                // applies the new killDistance along with the current showZone and showValues.
                updateSeries(pointCount);
            }
        });
        // The unit label follows the same "0" test that selects yUnit in onCreate, so the band
        // height is entered in the y axis unit.
        if (units.equals("0")) {
            killUnitText.setText(R.string.cm);
        } else {
            killUnitText.setText(R.string.inch);
        }
        // Prefills the current value, so confirming without editing keeps the band unchanged.
        killEdit.setText(String.valueOf(killDistance));
        dialog.show();
        // entering from keybord
        killEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same parsing as the button listener. Returning false on a parse failure leaves
                // the dialog open and lets the editor handle the action normally.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String killText = killEdit.getText().toString();
                    killText = killText.replace(",", ".");
                    try {
                        killDistance = Double.parseDouble(killText);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    preferencesEditor.putString("kill", (killText));
                    preferencesEditor.apply();
                    dialog.dismiss();
                    //redraw chart
                    lineChart.clear();
                    updateSeries(pointCount);

                }
                // Returns false even after a successful update, so the keyboard's default handling
                // for the done action still runs.
                return false;
            }
        });

    }

    //show save dialog
    private void showSaveDialog() {

        // image file name
        fileName = weaponName + " - " + projectileType;

        // fileName holds the weapon-projectile default only until the save button replaces it with
        // the typed text.
        fileNameView = layoutInflater.inflate(R.layout.file_nome, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog cannot be cancelled, so it closes only through the cancel or save button.
        dialog.setCancelable(false);
        dialog.setView(fileNameView);
        fileNameEdit = fileNameView.findViewById(R.id.editNomeFile);
        saveButton = fileNameView.findViewById(R.id.salva_ok);
        cancelButton = fileNameView.findViewById(R.id.salva_cancella);

        // remove view from parent if present
        if (fileNameView != null) {
            ViewGroup parentViewGroup = (ViewGroup) fileNameView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(fileNameView);
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed text is used as given. Only an empty field falls back to the generated
                // name with the minute-level date.
                fileName = fileNameEdit.getText().toString();
                //if saving with no title add format date
                if (fileName.length() < 1) {
                    fileName = weaponName + " - " + projectileType + " -" + formatDate(0);
                }
                // save chart
                if (lineChart.saveToGallery(fileName, 85)) {
                    Toast.makeText(getApplicationContext(), R.string.sav_ok_gallery, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.sav_fallito, Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed whether or not saving worked. The toast is the only sign
                // of which outcome happened.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //configure axes
    public void configureAxes() {

        // The formatters below read xUnit and yUnit each time a label is drawn, not once here. So
        // those fields must hold their final value before the chart renders; onCreate sets them
        // just before calling this.
        AxisBase xAxis = lineChart.getXAxis();

        xAxis.setGranularityEnabled(true);
        // Granularity 10 keeps x labels at least 10 distance units apart, even when the user zooms
        // in.
        xAxis.setGranularity(10f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Casting to int truncates toward zero before the unit is appended. In metric,
                // 47.9 becomes "47m" here, and -3.6 on a y axis becomes "-3cm".
                return String.format(Locale.getDefault(), "%d" + xUnit, (int) value);
            }

        });
        AxisBase leftAxis = lineChart.getAxisLeft();
        AxisBase rightAxis = lineChart.getAxisRight();

        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {

                return String.format(Locale.getDefault(), "%d" + yUnit, (int) value);
            }
        });
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {

                return String.format(Locale.getDefault(), "%d" + yUnit, (int) value);
            }
        });


    }

    // update chart series
    public void updateSeries(int puntitotali) {

        // The loop below is bounded by puntitotali, while the band end point uses the pointCount
        // field. Every caller shown passes pointCount, so the two agree.
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<Entry> upkill = new ArrayList<>();
        ArrayList<Entry> downkill = new ArrayList<>();
        // The guard keeps pointCount - 1 at 0 or above before it is used as an index.
        if (pointCount >= 1) {

            try {
                // Each band line has just two points, running from the first to the last plotted
                // distance at half the band height. Example: killDistance 5 with distances from 0
                // to 300 gives lines from (0, 2.5) to (300, 2.5) and from (0, -2.5) to (300,
                // -2.5).
                upkill.add(new Entry((float) (distances[0]), (float) (killDistance / 2)));
                upkill.add(new Entry((float) (distances[pointCount - 1]), (float) (killDistance / 2)));
                downkill.add(new Entry((float) (distances[0]), (float) (-killDistance / 2)));
                downkill.add(new Entry((float) (distances[pointCount - 1]), (float) (-killDistance / 2)));
            } catch (ArrayIndexOutOfBoundsException aix) {
                // If pointCount exceeds an array's length, the exception is logged and the band
                // lists keep whatever entries were added before it.
                aix.printStackTrace();
            }
        }
        for (int i = 0; i < puntitotali; i++) {
            // distances[i] becomes x and ordinates[i] becomes y, both narrowed to float for the
            // chart.
            float x = (float) distances[i];
            float y = (float) ordinates[i];
            values.add(new Entry(x, y));

        }
        // create a dataset and give it a type
        if ((lineChart.getData() != null) && (lineChart.getData().getDataSetCount() > 0)) {

            // Reuses data sets by the position they were added in below: 0 is the curve, 1 and 2
            // are the band lines. Each caller shown clears the chart first, so in those paths the
            // rebuild branch runs instead.
            LineDataSet pathSet = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            LineDataSet upperKillSet = (LineDataSet) lineChart.getData().getDataSetByIndex(1);
            LineDataSet lowerKillSet = (LineDataSet) lineChart.getData().getDataSetByIndex(2);
            pathSet.setValues(values);
            upperKillSet.setValues(upkill);
            lowerKillSet.setValues(downkill);
            // Both notifications are needed. The data recomputes its value bounds, and the chart
            // then recomputes its axes and layout from them.
            lineChart.getData().notifyDataChanged();

            lineChart.notifyDataSetChanged();
        } else {

            // pathSet
            LineDataSet pathSet = new LineDataSet(values, chartLabel);
            // Cubic Bezier mode smooths the curve between the sampled points. Circles and values
            // start off and are turned on below only when showValues is set.
            pathSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            pathSet.setDrawFilled(true);
            pathSet.setDrawCircles(false);
            pathSet.setLineWidth(2f);
            pathSet.setCircleRadius(2f);
            pathSet.setCircleColor(Color.BLUE);
            pathSet.setColor(getResources().getColor(R.color.bal_graf_linea));
            pathSet.setFillColor(getResources().getColor(R.color.bal_graf_fill));
            pathSet.setFillAlpha(100);
            pathSet.setDrawHorizontalHighlightIndicator(false);
            pathSet.setValueTextSize(getResources().getDimension(R.dimen.graft_text));
            pathSet.setValueTextColor(getResources().getColor(R.color.bal_linea_value));
            pathSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            pathSet.setDrawCircleHole(true);
            pathSet.setDrawValues(false);
            // upperKillSet
            LineDataSet upperKillSet = new LineDataSet(upkill, "");
            // Linear mode keeps each two-point band line straight. The fill uses red at alpha 20
            // out of 255, so the band stays faint behind the curve.
            upperKillSet.setMode(LineDataSet.Mode.LINEAR);
            upperKillSet.setDrawFilled(true);
            upperKillSet.setFillColor(Color.RED);
            upperKillSet.setFillAlpha(20);
            upperKillSet.setLineWidth(1f);
            upperKillSet.setDrawCircles(false);
            // Dashes are 14 long with gaps of 10, starting at phase 0. The lower line below uses
            // the same pattern.
            upperKillSet.enableDashedLine(14f, 10f, 0f);
            upperKillSet.setColor(getResources().getColor(R.color.bal_kill_linea));
            upperKillSet.setDrawHorizontalHighlightIndicator(false);
            upperKillSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            upperKillSet.setDrawValues(false);
            // A zero form size draws no legend square for this set, so the legend shows only the
            // curve's label.
            upperKillSet.setFormSize(0f);
            //lowerKillSet
            LineDataSet lowerKillSet = new LineDataSet(downkill, null);
            lowerKillSet.setMode(LineDataSet.Mode.LINEAR);
            lowerKillSet.setDrawFilled(true);
            lowerKillSet.setFillColor(Color.RED);
            lowerKillSet.setFillAlpha(20);
            lowerKillSet.setLineWidth(1f);
            lowerKillSet.setDrawCircles(false);
            lowerKillSet.enableDashedLine(14f, 10f, 0f);
            lowerKillSet.setColor(getResources().getColor(R.color.bal_kill_linea));
            lowerKillSet.setDrawHorizontalHighlightIndicator(false);
            lowerKillSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            lowerKillSet.setDrawValues(false);
            lowerKillSet.setFormSize(0f);
            // Applied after the defaults, so it overrides the two false settings made on pathSet
            // above.
            if (showValues) {
                pathSet.setDrawValues(true);
                pathSet.setDrawCircles(true);
            }
            // create a data object with the data sets
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(pathSet);
            // The band sets are added only when showZone is true, so positions 1 and 2 exist only
            // in that case.
            if (showZone) {
                dataSets.add(upperKillSet);
                dataSets.add(lowerKillSet);
            }
            // Wraps the sets in one LineData. setData then replaces whatever the chart held
            // before.
            LineData data = new LineData(dataSets);

            //set data
            lineChart.setData(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //remove statusBar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before findViewById can find the chart below.
        setContentView(R.layout.balistica_grafico);
        // set up the action bar
        ActionBar ab = getSupportActionBar();
        // requireNonNull throws if the activity's theme provides no action bar.
        Objects.requireNonNull(ab).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        ab.setTitle(R.string.grafico);
        // saved preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        showValues = preferences.getBoolean("value", false);
        showZone = preferences.getBoolean("zona", false);
        String kill = preferences.getString("kill", "5.0");
        // restore values
        assert kill != null;
        // Normalizes a decimal comma before parsing. The default "5.0" parses to 5.
        kill = kill.replace(",", ".");
        // parseDouble throws NumberFormatException on stored text that is not numeric. Text
        // written by the band dialog has already parsed once.
        killDistance = Double.parseDouble(kill);

        layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        //retrive keep screen on settings
        keepScreenOn = preferences.getBoolean("illumina", true);
        // Preference "illumina" defaults to true, so the screen stays on unless the user turned it
        // off.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //retrive intent
        Intent in = getIntent();
        // Both arrays must hold at least "len" values, because the height search and updateSeries
        // index them up to pointCount - 1.
        ordinates = in.getDoubleArrayExtra("ordinata");
        pointCount = in.getIntExtra("len", 0);
        distances = in.getDoubleArrayExtra("dist");
        // The "unita" extra must be present, because units.equals is called on it below and in the
        // band dialog.
        units = in.getStringExtra("unita");
        // requireNonNull makes a missing "ogiva" extra fail here rather than later when names are
        // built.
        projectileType = Objects.requireNonNull(in.getStringExtra("ogiva")).trim();
        weaponName = in.getStringExtra("arma");

        lineChart = findViewById(R.id.chart);
        YAxis leftAxis = lineChart.getAxisLeft();
        YAxis rightAxis = lineChart.getAxisRight();
        XAxis xAxis = lineChart.getXAxis();

        //chart title
        chartLabel = weaponName + " - " + projectileType + " -" + formatDate(2);
        // chart description
        Description description = lineChart.getDescription();
        // An empty description text leaves the chart without a description label; the data set
        // label acts as the title in the legend.
        description.setText("");
        description.setTextSize(getResources().getDimension(R.dimen.graft_text_leg));
        description.setTextColor(getResources().getColor(R.color.nero));

        // enable touch, drag and scaling
        lineChart.setDrawGridBackground(true);
        // Touch must be enabled for the drag and scale settings below to have any effect.
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(true);
        //X axis position
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        //grid color
        lineChart.setGridBackgroundColor(getResources().getColor(R.color.bal_fondo_campi));
        // animate the chart
        lineChart.animateX(150, Easing.EaseInOutCubic);

        //background color
        lineChart.setBackgroundColor(getResources().getColor(R.color.graf_cornice));
        // axis text sizes and colors
        leftAxis.setTextSize(getResources().getDimension(R.dimen.graft_text_ax));
        leftAxis.setTextColor(getResources().getColor(R.color.colorPrimary));
        rightAxis.setTextSize(getResources().getDimension(R.dimen.graft_text_ax));
        rightAxis.setTextColor(Color.BLUE);
        rightAxis.setTextColor(getResources().getColor(R.color.colorPrimary));
        xAxis.setTextColor(getResources().getColor(R.color.nero));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(getResources().getDimension(R.dimen.graft_text_ax));
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setCenterAxisLabels(false);
        xAxis.setDrawLabels(true);
        // axix unit
        if (units.equals("0")) {
            // These units must be set before configureAxes installs the label formatters that read
            // them.
            xUnit = "m";
            yUnit = "cm";
        } else {
            xUnit = "yd";
            yUnit = "in";
        }
        // set axes
        configureAxes();

        //legend layout
        Legend legend = lineChart.getLegend();
        legend.setTextSize(getResources().getDimension(R.dimen.graft_text_leg));
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setTextColor(getResources().getColor(R.color.nero));
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setXOffset(10f);

        // find the biggest value
        for (int i = 0; i < pointCount; i++) {
            // Searches the first pointCount heights for the largest value, starting from
            // maxValue's initial 0.
            if (ordinates[i] > maxValue) {
                maxValue = ordinates[i];
            }
        }
        // The minimum search starts from the maximum, so any smaller height replaces it.
        minValue = maxValue;
        // find the smallest value
        for (int i = 0; i < pointCount; i++) {
            if (ordinates[i] < minValue) {
                minValue = ordinates[i];
            }
        }
        // set axis bounds
        double passo = minValue * 0.1;
        // The lower bound is minValue plus 10 percent of itself, and the upper bound is maxValue
        // plus this margin. Example: min -20 and max 3 give passo -2 and an axis minimum of -22.
        // The margin is 3 + 2 + 2 = 7, so the axis maximum is 10. Both y axes get the same bounds,
        // so their labels line up.
        double controlloquota = maxValue + 2 + Math.abs(minValue * 0.1);
        leftAxis.setAxisMinimum((float) (minValue + passo));
        leftAxis.setAxisMaximum((float) (maxValue + controlloquota));
        rightAxis.setAxisMinimum((float) (minValue + passo));
        rightAxis.setAxisMaximum((float) (maxValue + controlloquota));

        // make chart
        updateSeries(pointCount);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bal_grafic, menu);
        // Masks out every configuration bit except the screen size class, so only that class is
        // compared in the switch.
        int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        float proportion = 1;
        // Large screens scale titles by 1.5 and extra-large screens by 1.8; all other sizes keep
        // 1.
        switch (layoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                proportion = 1.5f;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                proportion = 1.8f;
                break;
            default:
                proportion = 1;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            // requireNonNull requires every menu item to have a title. Each title is wrapped in a
            // span covering its full length, so the whole text is scaled.
            String title = Objects.requireNonNull(menu.getItem(i).getTitle()).toString();
            SpannableString spanString = new SpannableString(title);
            int end = spanString.length();
            spanString.setSpan(new RelativeSizeSpan(proportion), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(spanString);
        }
        MenuItem zona = menu.findItem(R.id.zona);
        MenuItem valori = menu.findItem(R.id.valori);
        // Sets the check marks from the restored fields, so the toggles start in sync with the
        // chart. Both items must exist in the menu resource, or these calls throw.
        zona.setChecked(showZone);
        valori.setChecked(showValues);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.actionSave) {

            // Uses format type 1, which has a space between month and year, for the automatic save
            // name.
            String fileNameDate = weaponName + " - " + projectileType + " -" + formatDate(1);
            // save image to disk
            if (lineChart.saveToGallery(fileNameDate, 85)) {
                Toast.makeText(getApplicationContext(), R.string.sav_ok_gallery, Toast.LENGTH_SHORT).show();
            } else {
                //if cannot save to gallery try to save directly to emulated sdcard
                if (lineChart.saveToPath(fileNameDate, "")) {
                    // saveToPath with an empty subpath is tried only when saving to the gallery
                    // has failed. A separate message reports success on this route.
                    Toast.makeText(getApplicationContext(), R.string.sav_ok_root, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.sav_fallito, Toast.LENGTH_SHORT).show();
                }
            }
            // Returns true so the click counts as handled, whichever save outcome occurred.
            return true;
        }

        //email action

        if (id == R.id.actionSend) {
            // Creazione immagine grafico
            final String fileNameImage = weaponName + " - " + projectileType + " -" + formatDate(0) + ".png";
            // The name is computed once, so imageFile and the saveToGallery call below use the
            // same date string even if the minute changes in between.
            final File imageFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/" + fileNameImage);
            // save image to disk
            if (lineChart.saveToGallery(fileNameImage, 85)) {

                // Without a stored "email" preference, the recipient list holds one empty string.
                final String email = preferences.getString("email", "");

                Intent iEmail = new Intent(Intent.ACTION_SEND);
                iEmail.setType("image/png");
                iEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                iEmail.putExtra(Intent.EXTRA_SUBJECT, fileNameImage);
                iEmail.putExtra(Intent.EXTRA_TEXT, "Graphic image " + weaponName + " - " + projectileType + " -" + formatDate(1));
                // The read grant covers the URI placed in the ClipData below, so the app chosen in
                // the chooser can open the image.
                iEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //launch send email intent
                Uri uri = FileProvider.getUriForFile(this, "com.velbebex.cronoBt.provider", imageFile);
                // The same URI goes both into the ClipData and into EXTRA_STREAM, where mail apps
                // look for the attachment.
                ClipData clip = ClipData.newRawUri("", uri);
                iEmail.setClipData(clip);
                iEmail.putExtra(Intent.EXTRA_STREAM, uri);

                // A chooser is shown, so the user picks the sending app each time.
                startActivity(Intent.createChooser(iEmail, getString(R.string.menu_send_image)));
            }
            // If saving to the gallery fails, nothing is sent and no message is shown, yet the
            // click still counts as handled.
            return true;
        }
        if (id == R.id.actionSalvaNome) {
            // Opens the naming dialog. Saving there happens only when the user confirms.
            showSaveDialog();
            return true;
        }
        if (id == R.id.ieam_val_zone) {

            // Opens the band height dialog. The chart is redrawn only after a valid value is
            // entered there.
            showKillDialog();
            return true;
        }
        // toggle kill zone
        if (id == R.id.zona) {
            // Flips the field and the check mark together, based on the item's current check
            // state.
            if (item.isChecked()) {
                showZone = false;
                item.setChecked(false);
            } else {
                showZone = true;
                item.setChecked(true);
            }
            // A fresh editor is taken before writing, then applied, so the choice persists for the
            // next launch.
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("zona", showZone);
            preferencesEditor.apply();
            // Clearing first makes updateSeries rebuild the data sets, which is where showZone
            // decides whether the band sets are added.
            lineChart.clear();
            updateSeries(pointCount);
            return true;
        }

        // toggle value labels
        if (id == R.id.valori) {
            // Same flip-store-rebuild sequence as the band toggle above, but for the value labels
            // and circles on the curve.
            if (item.isChecked()) {
                showValues = false;
                item.setChecked(false);
            } else {
                showValues = true;
                item.setChecked(true);
            }
            preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("value", showValues);
            preferencesEditor.apply();
            lineChart.clear();
            updateSeries(pointCount);
            return true;
        }
        // Returns false for items not handled here, so other handlers can still process them.
        return false;

    }


}
