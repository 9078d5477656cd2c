/*
 * Shows a ballistic table passed in through the launching Intent, and lets the user hide columns,
 * save the table as a semicolon-separated CSV file or send it by email. onCreate reads the per-row
 * arrays and bullet data, derives the six angled aim-point columns with computeAimPoints, asks for
 * storage permission and then draws the header and body lists with fillTables. One bit mask,
 * columnMask, is shared by the column dialog, the list adapters and saveCsv: a set bit hides one
 * optional column, and the value is kept in the "select" preference. Menu actions that write a
 * file first check the read permission. Without it they only request it, and
 * onRequestPermissionsResult then either creates the output folder or points the user to the app
 * settings.
 */
package com.velbebex.cronoBt.Balistic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velbebex.cronoBt.R;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import static java.lang.String.format;
import static java.util.Locale.getDefault;
import static java.util.Objects.requireNonNull;

public class TablesActivity extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * Kept for the life of the activity. Each write goes through apply(), so the "select" and
     * "isFirstWrite" values are stored without blocking the UI thread.
     */
    SharedPreferences.Editor prefsEditor;
    CSVWriter csvWriter = null;
    public List<BalisticRow> rows, headerRows;
    /**
     * Parallel per-row arrays: index i of every array describes the same table row, and only
     * indices 0 to rowCount - 1 are read. onCreate replaces most of them with the Intent's arrays,
     * but the six aimPoint arrays keep their length of 2000, so rowCount must stay within that as
     * well as within every Intent array.
     */
    public double[] ranges = new double[2000],
            speeds = new double[2000], tempos = new double[2000], energies = new double[2000],
            drops = new double[2000], paths = new double[2000], moas = new double[2000],
            mils = new double[2000], devTotals = new double[2000], devMoas = new double[2000],
            devMils = new double[2000], clickMoas = new double[2000], aimPoint10 = new double[2000],
            aimPoint15 = new double[2000], aimPoint20 = new double[2000], aimPoint25 = new double[2000],
            aimPoint30 = new double[2000], aimPoint35 = new double[2000],
            clickDevs = new double[2000];
    /**
     * Value of one scope click in MoA. computeAimPoints divides by it, so 0.125 turns a 1 MoA
     * correction into 8 clicks.
     */
    public double
            optMoa = 0.125;

    /**
     * Bit k of columnMask hides one optional column (1 energy, 2 drop, 4 path, 8 MoA, 16 Mil, 32
     * click 0°, 64 to 2048 click 10° to 35°, 4096 to 32768 the drift columns, 65536 time). Range
     * and speed have no bit and are always shown. rowCount is the number of rows that are filled.
     */
    public int columnMask = 0,
            rowCount = 0;
    /**
     * unit "0" selects metric labels and constants; any other value selects the yard/inch/fps set.
     */
    public String unit = "0",
    fileName,
    projectileName = "Ogiva",
    weaponName = "Rifle";
    public EditText editFileName;
    public Button buttonOk, buttonCancel, buttonSwitchOk;
    /**
     * One switch per optional column of the table. A switch is checked exactly when its bit in
     * columnMask is clear, so checked means shown.
     */
    public SwitchCompat switchJ, switchDrop, switchPath, switchClkDev, switchDevMil,
            switchDerMoa, switchDev, switchClk35, switchClk30, switchClk25,
            switchClk20, switchClk15, switchClk10, switchClk, switchMil, switchMoa,
            switchSec;
    public ListView listView, headerListView;

    /**
     * Data rows of the last CSV export, one String array per table row. saveCsv rebuilds it on
     * each call.
     */
    public ArrayList<String[]> csvRows = new ArrayList<>();
    /**
     * Both views are inflated once in onCreate and reused each time their dialog opens, which is
     * why the dialogs detach them from any old parent first.
     */
    View switchView, fileNameView;
    /**
     * Read from the "illumina" preference. When true, onCreate keeps the screen on while the table
     * is shown.
     */
    public boolean illuminate = true;
    /**
     * Bullet and shot data taken from the Intent. They are written only to the CSV header block,
     * not to the on-screen table.
     */
    private double weight = 0.0,
    caliber = 0.0,
    zeroRange = 0.0,
    temperature = 0.0,
    altitude = 0.0,
    ballisticCoefficient = 0.0,
    velocity = 0.0;
    /**
     * Export folder, set in onCreate to Documents/CronoBt/Balistica. ensureDirectory falls back to
     * Documents itself if creating it throws.
     */
    File outputDir;
    /**
     * Mirrors the "isFirstWrite" preference. While true, a denied permission still shows the
     * settings dialog even if the request did not come from the menu.
     */
    private boolean firstWrite = true;
    /**
     * Set when a menu action had to ask for permission first. onRequestPermissionsResult reads it
     * and then clears it.
     */
    private boolean requestedFromMenu = false;
    public AlertDialog switchDialog;
    LayoutInflater inflater;

    /**
     * Asks for a file name and saves the CSV under it through saveCsv(2). The dialog is not
     * cancellable, so only the OK or Cancel button closes it.
     */
    private void showFileNameDialog() {
        fileName = weaponName + " - " + projectileName;
        editFileName = fileNameView.findViewById(R.id.editNomeFile);
        buttonOk = fileNameView.findViewById(R.id.salva_ok);
        buttonCancel = fileNameView.findViewById(R.id.salva_cancella);
        // A View can have only one parent. fileNameView is reused across calls, so it is removed
        // from the previous dialog's container before being set on the new one.
        if (fileNameView != null) {
            ViewGroup parent = (ViewGroup) fileNameView.getParent();
            if (parent != null) {
                parent.removeView(fileNameView);
            }
        }
        final AlertDialog fileNameDialog = new AlertDialog.Builder(this).create();
        fileNameDialog.setCancelable(false);
        fileNameDialog.setView(fileNameView);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileNameDialog.dismiss();
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileName = editFileName.getText().toString();
                // An empty name falls back to weapon, projectile and a timestamp with seconds, so
                // two quick saves still get different names.
                if (fileName.length() < 1) {
                    // l'estensione .csv viene aggiunta da saveCsv(2)
                    fileName = weaponName + " - " + projectileName + " -" + timestamp(0);
                }
                // saveCsv(2) reads the fileName field rather than a parameter, so the field has to
                // be set before this call.
                saveCsv(2);
                fileNameDialog.dismiss();
            }
        });
        fileNameDialog.show();
    }

    /**
     * True when the permission that this Android version uses for media access is granted. Devices
     * up to API 32 (S_V2) check READ_EXTERNAL_STORAGE; newer ones check READ_MEDIA_IMAGES.
     */
    private boolean hasReadPermission() {
        int grant;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            grant = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (grant != PackageManager.PERMISSION_GRANTED) return false;
        } else {
            grant = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
            // Verifica se il permesso è concesso. Restituisce PackageManager.PERMISSION_GRANTED se lo è, altrimenti ritorna PackageManager.PERMISSION_DENIED.
            if (grant != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Shows a two-button dialog. OK runs the given listener, and Cancel has no listener, so it
     * only closes the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclick) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.richiesta_permesso)
                .setMessage(message)
                .setPositiveButton("OK", onclick)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Requests the storage permission with request code 1, which is the code
     * onRequestPermissionsResult checks. If it is already granted, no request is made and the
     * output folder is ensured at once. Up to API 32 the write permission is requested together
     * with the read one.
     */
    private void requestStoragePermission(Activity context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // Controlla se il permesso READ_EXTERNAL_STORAGE è già stato concesso al tuo app
            // Restituisce PackageManager.PERMISSION_GRANTED se lo è, altrimenti ritorna PackageManager.PERMISSION_DENIED
            int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                // Richiedi il permesso se non lo è
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                ensureDirectory();
            }
        } else {
            // Controlla se il permesso READ_MEDIA_IMAGES è già stato concesso al tuo app
            // Restituisce PackageManager.PERMISSION_GRANTED se lo è, altrimenti ritorna PackageManager.PERMISSION_DENIED
            int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
            // E non possiamo leggere le immagini
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                // Richiedi il permesso se non lo è
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1);
            } else {
                ensureDirectory();
            }
        }
    }

    /**
     * Fills the six aimPoint arrays for rows 0 to rowCount - 1 from drops, ranges, clickMoas and
     * optMoa, so those must be loaded first. The drop is converted to MoA at that range and then
     * to clicks. The six lines differ only in the factor, which grows from 0.0152 to 0.18, so the
     * same drop shifts each later column further.
     */
    void computeAimPoints() {
        // one MoA at 100 range units: 2.90888 cm at 100 m, 1.0472 in at 100 yd
        double moaCento = unit.equals("0") ? 2.90888208665722 : 1.0471975511965976;
        // Runs to rowCount, not to the array length, so rows past rowCount keep whatever the
        // arrays held.
        for (int i = 0; i < rowCount; i++) {
            // Each aim point is the 0° click value minus the drop term times -1, so the drop term
            // is in effect added. Example: drops -100, ranges 200, optMoa 0.125 and factor
            // 0.0152 give -100 × 0.0152 / 2 / 2.90888 / 0.125 ≈ -2.09, so clickMoas 10 becomes
            // about 7.9. A zero range divides by zero and gives an infinite value, or NaN when the
            // drop is also zero.
            aimPoint10[i] = clickMoas[i] - drops[i] * 0.0152 / (ranges[i] / 100) / moaCento / optMoa * -1;  // 10°

            // Same formula as the line above with factor 0.034. The result goes to aimPoint15 and
            // ends up in column 9 of the table and the "click 15°" column of the CSV.
            aimPoint15[i] = clickMoas[i] - drops[i] * 0.034 / (ranges[i] / 100) / moaCento / optMoa * -1;  // 15°

            aimPoint20[i] = clickMoas[i] - drops[i] * 0.059 / (ranges[i] / 100) / moaCento / optMoa * -1; // 20°

            aimPoint25[i] = clickMoas[i] - drops[i] * 0.0936 / (ranges[i] / 100) / moaCento / optMoa * -1; // 25°

            aimPoint30[i] = clickMoas[i] - drops[i] * 0.134 / (ranges[i] / 100) / moaCento / optMoa * -1; // 30°

            aimPoint35[i] = clickMoas[i] - drops[i] * 0.18 / (ranges[i] / 100) / moaCento / optMoa * -1; // 35°
        }
    }

    /**
     * Formats the current time in the device locale. Type 0 includes seconds and is used in file
     * names. Type 1 stops at minutes and is used in the CSV header and the email text. Type 2
     * gives the date only. Any other type returns an empty string.
     */
    public String timestamp(int type) {
        String dateStamp = "";
        if (type == 0) {
            // The leading space in types 0 and 1 separates the stamp from the preceding " -" in
            // names, and the time parts are joined by dots, so the result contains no colons.
            SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yy HH.mm.ss", Locale.getDefault());
            dateStamp = (formatter.format(new Date()));
        }
        if (type == 1) {
            SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH.mm", Locale.getDefault());
            dateStamp = (formatter.format(new Date()));
        }
        if (type == 2) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            dateStamp = (formatter.format(new Date()));
        }
        return dateStamp;
    }

    public void sendEmail(File file) {
        // The recipient comes from the "email" preference. When it is unset, the intent carries
        // one empty address and the user fills it in the mail app.
        String email = prefs.getString("email", "");

        Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
        sendEmailIntent.setType("plain/text");
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, weaponName + " - " + projectileName);
        sendEmailIntent.putExtra(Intent.EXTRA_TEXT, weaponName + " - " + projectileName + " -" + timestamp(1));
        // The read grant, the ClipData and EXTRA_STREAM together let the app chosen in the chooser
        // open the content URI without its own storage permission.
        sendEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority string must match the FileProvider declared for this app, and the file has
        // to lie in a path that provider exposes, otherwise getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(this, "com.velbebex.cronoBt.provider", file);
        sendEmailIntent.setClipData(ClipData.newRawUri("", fileUri));
        sendEmailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.invia_email)));
    }

    /**
     * Writes the table as a ';'-separated CSV in outputDir. Type 0 writes with a timestamped name
     * and then opens the email chooser. Type 1 writes with a timestamped name and shows the path.
     * Type 2 uses the fileName field chosen in showFileNameDialog. Cells are first joined with '#'
     * and then split, so every header and data row gets one cell per visible column.
     */
    public void saveCsv(int type) {
        final String csvFileName = weaponName + " - " + projectileName + " -" + timestamp(0) + ".csv";
        // Makes sure the folder exists before a writer is opened in it, since FileWriter fails
        // when a parent directory is missing.
        ensureDirectory();
        // Only used by type 0 and for the email attachment. Type 1 builds the same path again as a
        // string.
        final File sdCardFile = new File(outputDir.getPath() + "/" + csvFileName);

        try {
            if (type == 0) {
                csvWriter = new CSVWriter(new FileWriter(sdCardFile), ';');
            }
            // The success toasts appear as soon as the file is opened, before any row is written.
            // A later IOException adds the failure toasts after them.
            if (type == 1) {
                csvWriter = new CSVWriter(new FileWriter(outputDir.getPath() + "/" + csvFileName), ';');
                Toast.makeText(getApplicationContext(), (R.string.salva_ok), Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), (outputDir + "/" + csvFileName), Toast.LENGTH_LONG).show();
            }

            if (type == 2) {
                String fileNameCsv = fileName + ".csv";
                csvWriter = new CSVWriter(new FileWriter(outputDir.getPath() + "/" + fileNameCsv), ';');
                Toast.makeText(getApplicationContext(), (R.string.salva_ok), Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), (outputDir + "/" + fileNameCsv), Toast.LENGTH_LONG).show();
            }

            // Cleared so that rows from an earlier export in this session do not stay in the list.
            csvRows.clear();
            // Each row starts with range and speed, which are always exported. A '#' and a
            // formatted value are appended only for columns whose mask bit is clear. Numbers use
            // the default locale, so the decimal separator can be a comma, which does not clash
            // with the ';' cell separator.
            for (int i = 0; i < rowCount; i++) {
                StringBuilder selectedColumn = new StringBuilder();
                selectedColumn.append(format(getDefault(), "%.1f", (ranges[i])));
                selectedColumn.append("#");
                selectedColumn.append(format(getDefault(), "%.1f", (speeds[i])));

                // A bit test in the form (mask & b) != b is true when bit b is clear. Example:
                // with columnMask 3, energy and drop are skipped and the next cell is path.
                if ((this.columnMask & 1) != 1) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (energies[i])));
                }
                if ((this.columnMask & 2) != 2) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (drops[i])));
                }
                if ((this.columnMask & 4) != 4) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (paths[i])));
                }
                if ((this.columnMask & 8) != 8) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (moas[i])));
                }
                if ((this.columnMask & 16) != 16) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (mils[i])));
                }
                if ((this.columnMask & 32) != 32) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (clickMoas[i])));
                }
                if ((this.columnMask & 64) != 64) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (aimPoint10[i])));
                }
                if ((this.columnMask & 128) != 128) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (aimPoint15[i])));
                }
                if ((this.columnMask & 256) != 256) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (aimPoint20[i])));
                }
                if ((this.columnMask & 512) != 512) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (aimPoint25[i])));
                }
                if ((this.columnMask & 1024) != 1024) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (aimPoint30[i])));
                }
                if ((this.columnMask & 2048) != 2048) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (aimPoint35[i])));
                }
                if ((this.columnMask & 4096) != 4096) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (devTotals[i])));
                }
                if ((this.columnMask & 8192) != 8192) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (devMoas[i])));
                }
                if ((this.columnMask & 16384) != 16384) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.2f", (devMils[i])));
                }
                if ((this.columnMask & 32768) != 32768) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.1f", (clickDevs[i])));
                }
                if ((this.columnMask & 65536) != 65536) {
                    selectedColumn.append("#");
                    selectedColumn.append(format(getDefault(), "%.3f", (tempos[i])));
                }
                // Formatted numbers never contain '#', so the split gives exactly 2 plus the
                // number of visible optional columns.
                csvRows.add(selectedColumn.toString().split("#"));
            }

            // Three header rows are built in step with the data cells. For every visible optional
            // column, each of them gets one more piece.
            StringBuilder spacerRow = new StringBuilder();
            StringBuilder typeMeasure = new StringBuilder();
            StringBuilder ogiva = new StringBuilder();
            // The projectile name goes in unchanged, so a '#' inside it would be taken as a cell
            // boundary by the split below.
            ogiva.append(projectileName);
            ogiva.append("#");
            ogiva.append(timestamp(1));

            String bulletUnits;
            String[] arrayOfNameElement;
            String[] arrayOfBulletValues;
            String[] arrayOfBulletUnits;
            String[] arrayOfSpacer;
            String[] arrayOfTypeMeasure;
            String[] arrayOfOgiva;

            // This starts with three cells, one more than the two fixed data columns, so the
            // spacer rows are one cell wider than the rest.
            spacerRow.append(" # # ");

            // Columns whose units depend on the unit system are labelled first here, up to PoI. The
            // remaining labels follow the cells' order.
            if (unit.equals("0")) { //    metri
                typeMeasure.append(" m#m/s");
                // Seven units matching the seven bullet values below. The trailing '#' leaves an
                // empty last piece that String.split drops.
                bulletUnits = "g#mm# #m/s#m#C°#m#";
                if ((this.columnMask & 1) != 1) {
                    typeMeasure.append("#joule");
                    spacerRow.append("# ");
                    ogiva.append("# ");
                }
                if ((this.columnMask & 2) != 2) {
                    typeMeasure.append("#drop cm");
                    spacerRow.append("# ");
                    ogiva.append("# ");
                }
                if ((this.columnMask & 4) != 4) {
                    typeMeasure.append("#PoI cm");
                    spacerRow.append("# ");
                    ogiva.append("# ");
                }
            } else { // yards
                typeMeasure.append(" yds#fps");
                // Imperial counterpart of the metric units above, with the same seven positions.
                bulletUnits = "gr#in# #fps#yd#F°#ft#";
                if ((this.columnMask & 1) != 1) {
                    typeMeasure.append("#ft/lb");
                    spacerRow.append("# ");
                    ogiva.append("# ");
                }
                if ((this.columnMask & 2) != 2) {
                    typeMeasure.append("#drop in");
                    spacerRow.append("# ");
                    ogiva.append("# ");
                }
                if ((this.columnMask & 4) != 4) {
                    typeMeasure.append("#PoI in");
                    spacerRow.append("# ");
                    ogiva.append("# ");
                }
            } // fine if unita

            // From here the labels do not depend on the unit system, except the drift distance
            // below.
            if ((this.columnMask & 8) != 8) {
                typeMeasure.append("#MoA");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 16) != 16) {
                typeMeasure.append("#Mil");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 32) != 32) {
                typeMeasure.append("#click 0°");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 64) != 64) {
                typeMeasure.append("#click 10°");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 128) != 128) {
                typeMeasure.append("#click 15°");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 256) != 256) {
                typeMeasure.append("#click 20°");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 512) != 512) {
                typeMeasure.append("#click 25°");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 1024) != 1024) {
                typeMeasure.append("#click 30°");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 2048) != 2048) {
                typeMeasure.append("#click 35°");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 4096) != 4096) {
                // Drift distance is the only later column whose label depends on the unit system.
                typeMeasure.append(unit.equals("0") ? "#dev. cm" : "#dev. in");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 8192) != 8192) {
                typeMeasure.append("#dev. MoA");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 16384) != 16384) {
                typeMeasure.append("#dev. Mil");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 32768) != 32768) {
                typeMeasure.append("#dev. click");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            if ((this.columnMask & 65536) != 65536) {
                typeMeasure.append("#sec.");
                spacerRow.append("# ");
                ogiva.append("# ");
            }

            // Names of the seven bullet values come from a '#'-separated string resource, so its
            // count should match the seven values and units.
            arrayOfNameElement = getString(R.string.dati_file).split("#");

            // Weight, caliber, ballistic coefficient, velocity, zero range, temperature and
            // altitude, in the same order as the unit labels.
            String bulletValues = (format(getDefault(), "%.3f", (weight))) +
                    ("#" + format(getDefault(), "%.3f", (caliber))) +
                    ("#" + format(getDefault(), "%.4f", (ballisticCoefficient))) +
                    ("#" + format(getDefault(), "%.1f", (velocity))) +
                    ("#" + format(getDefault(), "%.1f", (zeroRange))) +
                    ("#" + format(getDefault(), "%.1f", (temperature))) +
                    ("#" + format(getDefault(), "%.1f", (altitude))) + "#";

            // The final '#' would leave an empty eighth piece, and String.split drops trailing
            // empty strings, so seven remain.
            arrayOfBulletValues = bulletValues.split("#");   // 7 elementi

            arrayOfBulletUnits = bulletUnits.split("#");   // 7 elementi

            // Holds 3 plus the number of visible optional columns, because the builder started
            // with " # # ".
            arrayOfSpacer = spacerRow.toString().split("#");   // tanti quanti sono i dati
            arrayOfTypeMeasure = typeMeasure.toString().split("#");
            arrayOfOgiva = ogiva.toString().split("#");

            // File layout: title row, blank row, bullet name, unit and value rows, blank row,
            // column labels, then the data rows.
            csvWriter.writeNext(arrayOfOgiva); // ogiva + data
            csvWriter.writeNext(arrayOfSpacer); // # # ecc...
            csvWriter.writeNext(arrayOfNameElement); // nomi dei dati del proiettile
            csvWriter.writeNext(arrayOfBulletUnits);  // unità dei dati del proiettile
            csvWriter.writeNext(arrayOfBulletValues); // valori dei dati del proiettile
            csvWriter.writeNext(arrayOfSpacer); // # # ecc...
            csvWriter.writeNext(arrayOfTypeMeasure); // m #m/s # joule, ecc

            // The true argument makes the opencsv writer quote every field.
            csvWriter.writeAll(csvRows, true);
            // Closing flushes the buffered text to disk, so the file is complete before it is
            // attached to an email.
            csvWriter.close();
            if (type == 0) {
                sendEmail(sdCardFile);
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), (R.string.save_fallito), Toast.LENGTH_LONG).show();
            Toast.makeText(getApplicationContext(), (e.getMessage()), Toast.LENGTH_LONG).show();
            requestStoragePermission(this);
        }
    }

    /**
     * Builds a new dialog around the shared switchView on each call. The switches are set from
     * columnMask, and closing the dialog either way rebuilds the mask, stores it and redraws the
     * table.
     */
    public void showColumnsDialog() {
        // APERTURA ALERT X PERSONALIZZARE TABELLA
        if (this.switchView != null) {
            ViewGroup parent = (ViewGroup) switchView.getParent();
            if (parent != null) {
                parent.removeView(switchView);
            }
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(this.switchView);
        adb.setCancelable(true);
        switchDialog = adb.create();
        // Each call replaces the listener, so it always dismisses the dialog created in this call.
        buttonSwitchOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask is rebuilt from scratch. Each unchecked switch adds its bit. Example:
                // unchecking only Joule and Sec. gives 1 + 65536 = 65537.
                columnMask = 0;
                if (!switchJ.isChecked()) { // Joule
                    columnMask = columnMask + 1;
                }
                if (!switchDrop.isChecked()) {
                    columnMask = columnMask + 2;
                }
                if (!switchPath.isChecked()) {
                    columnMask = columnMask + 4;
                }
                if (!switchMoa.isChecked()) {
                    columnMask = columnMask + 8;
                }
                if (!switchMil.isChecked()) {
                    columnMask = columnMask + 16;
                }
                if (!switchClk.isChecked()) {
                    columnMask = columnMask + 32;
                }
                if (!switchClk10.isChecked()) {
                    columnMask = columnMask + 64;
                }
                if (!switchClk15.isChecked()) {
                    columnMask = columnMask + 128;
                }
                if (!switchClk20.isChecked()) {
                    columnMask = columnMask + 256;
                }
                if (!switchClk25.isChecked()) {
                    columnMask = columnMask + 512;
                }

                if (!switchClk30.isChecked()) {
                    columnMask = columnMask + 1024;
                }
                if (!switchClk35.isChecked()) {
                    columnMask = columnMask + 2048;
                }
                if (!switchDev.isChecked()) {
                    columnMask = columnMask + 4096;
                }
                if (!switchDerMoa.isChecked()) {
                    columnMask = columnMask + 8192;
                }
                if (!switchDevMil.isChecked()) {
                    columnMask = columnMask + 16384;
                }
                if (!switchClkDev.isChecked()) {
                    columnMask = columnMask + 32768;
                }
                if (!switchSec.isChecked()) {
                    columnMask = columnMask + 65536;
                }
                // Stored under "select", which onCreate reads back, so the choice holds for later
                // tables.
                prefsEditor.putInt("select", columnMask).apply();
                switchDialog.dismiss();
                // Redraws both lists with the new mask. The on-screen table and the next CSV
                // export both use it.
                fillTables();
            }
        });

        // Back or a touch outside the dialog applies the switches the same way as OK, so changes
        // are never thrown away.
        switchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                columnMask = 0;
                if (!switchJ.isChecked()) { // Joule
                    columnMask = columnMask + 1;
                }
                if (!switchDrop.isChecked()) {
                    columnMask = columnMask + 2;
                }
                if (!switchPath.isChecked()) {
                    columnMask = columnMask + 4;
                }
                if (!switchMoa.isChecked()) {
                    columnMask = columnMask + 8;
                }
                if (!switchMil.isChecked()) {
                    columnMask = columnMask + 16;
                }
                if (!switchClk.isChecked()) {
                    columnMask = columnMask + 32;
                }
                if (!switchClk10.isChecked()) {
                    columnMask = columnMask + 64;
                }
                if (!switchClk15.isChecked()) {
                    columnMask = columnMask + 128;
                }
                if (!switchClk20.isChecked()) {
                    columnMask = columnMask + 256;
                }
                if (!switchClk25.isChecked()) {
                    columnMask = columnMask + 512;
                }

                if (!switchClk30.isChecked()) {
                    columnMask = columnMask + 1024;
                }
                if (!switchClk35.isChecked()) {
                    columnMask = columnMask + 2048;
                }
                if (!switchDev.isChecked()) {
                    columnMask = columnMask + 4096;
                }
                if (!switchDerMoa.isChecked()) {
                    columnMask = columnMask + 8192;
                }
                if (!switchDevMil.isChecked()) {
                    columnMask = columnMask + 16384;
                }
                if (!switchClkDev.isChecked()) {
                    columnMask = columnMask + 32768;
                }
                if (!switchSec.isChecked()) {
                    columnMask = columnMask + 65536;
                }
                prefsEditor.putInt("select", columnMask).apply();
                switchDialog.dismiss();
                fillTables();
            }
        });

        // Switches start from the current mask: a clear bit shows as checked.
        switchJ.setChecked((this.columnMask & 1) != 1); // Joule
        switchDrop.setChecked((this.columnMask & 2) != 2);
        switchPath.setChecked((this.columnMask & 4) != 4);
        switchMoa.setChecked((this.columnMask & 8) != 8);
        switchMil.setChecked((this.columnMask & 16) != 16);
        switchClk.setChecked((this.columnMask & 32) != 32);

        switchClk10.setChecked((this.columnMask & 64) != 64);
        switchClk15.setChecked((this.columnMask & 128) != 128);
        switchClk20.setChecked((this.columnMask & 256) != 256);
        switchClk25.setChecked((this.columnMask & 512) != 512);
        switchClk30.setChecked((this.columnMask & 1024) != 1024);
        switchClk35.setChecked((this.columnMask & 2048) != 2048);

        switchDev.setChecked((this.columnMask & 4096) != 4096);
        switchDerMoa.setChecked((this.columnMask & 8192) != 8192);
        switchDevMil.setChecked((this.columnMask & 16384) != 16384);
        switchClkDev.setChecked((this.columnMask & 32768) != 32768);
        switchSec.setChecked((this.columnMask & 65536) != 65536);
        switchDialog.show();
    }

    /**
     * Rebuilds both lists from the arrays and sets new adapters, passing columnMask so the
     * adapters can hide columns. It must run after computeAimPoints, because the aimPoint arrays
     * supply cells 8 to 13.
     */
    public void fillTables() {
        // Cleared first, since this is called again after every column change and would otherwise
        // stack headers.
        headerRows.clear();
        /************************** HEADERS *************************/
        headerRows.add(new BalisticRow(getString(R.string.distanza), getString(R.string.velocit), getString(R.string.energia), getString(R.string.caduta),
                "PoI", "PoI", "PoI", "PoI", "AoS", "AoS", "AoS", "AoS", "AoS", "AoS",
                getString(R.string.deriva), getString(R.string.deriva), getString(R.string.deriva), getString(R.string.deriva), getString(R.string.tempo)));
        // The second header row gives units, or the click angle, for each of the 19 positions in
        // the first row.
        if (unit.equals("0")) { // metri
            headerRows.add(new BalisticRow(" m ", " m/s ", "joule", " cm ", " cm ", " MoA ", " Mil ", "Click 0°", "Click 10°",
                    "Click 15°", "Click 20°", "Click 25°", "Click 30°", "Click 35°", " cm ", " MoA ", " Mil ", "Click", " Sec."));
        } else { // yards
            headerRows.add(new BalisticRow("yard", "fps", "ft/lb", "inch", "inch", " MoA ", " Mil ", "Click 0°", "Click 10°",
                    "Click 15°", "Click 20°", "Click 25°", "Click 30°", "Click 35°", "inch", " MoA ", " Mil ", "Click", "Sec."));
        }
        // DISEGNO HEADER
        headerListView.setAdapter(new PaddedTableAdapter(this, R.layout.balistica_table_row, headerRows, this.columnMask));
        // Cleared for the same reason as the header rows.
        rows.clear();
        for (int i = 0; i < rowCount; i++) {
            String[] dataset;
            // Nineteen cells in the header order: range, speed, energy, drop, path, MoA, Mil,
            // click 0° to 35°, the four drift columns and time.
            dataset =
                    new String[19];
            dataset[0] = format(getDefault(), "%.1f", (ranges[i]));
            dataset[1] = format(getDefault(), "%.1f", (speeds[i]));
            dataset[2] = format(getDefault(), "%.2f", (energies[i]));
            // Drop has two decimals here but one in the CSV export.
            dataset[3] = format(getDefault(), "%.2f", (drops[i]));
            dataset[4] = format(getDefault(), "%.2f", (paths[i]));
            dataset[5] = format(getDefault(), "%.2f", (moas[i]));
            dataset[6] = format(getDefault(), "%.2f", (mils[i]));
            dataset[7] = format(getDefault(), "%.1f", (clickMoas[i]));
            dataset[8] = format(getDefault(), "%.1f", (aimPoint10[i]));
            dataset[9] = format(getDefault(), "%.1f", (aimPoint15[i]));
            dataset[10] = format(getDefault(), "%.1f", (aimPoint20[i]));
            dataset[11] = format(getDefault(), "%.1f", (aimPoint25[i]));
            dataset[12] = format(getDefault(), "%.1f", (aimPoint30[i]));
            dataset[13] = format(getDefault(), "%.1f", (aimPoint35[i]));
            dataset[14] = format(getDefault(), "%.2f", (devTotals[i]));
            dataset[15] = format(getDefault(), "%.2f", (devMoas[i]));
            dataset[16] = format(getDefault(), "%.2f", (devMils[i]));
            dataset[17] = format(getDefault(), "%.1f", (clickDevs[i]));
            dataset[18] = format(getDefault(), "%.3f", (tempos[i]));

            try {
                rows.add(new BalisticRow(dataset[0], dataset[1], dataset[2], dataset[3], dataset[4],
                        dataset[5], dataset[6], dataset[7], dataset[8], dataset[9],
                        dataset[10], dataset[11], dataset[12], dataset[13],
                        dataset[14], dataset[15], dataset[16], dataset[17], dataset[18]));
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }    // nrighe
        // DISEGNO CORPO
        listView.setAdapter(new BalisticTableAdapter(this, R.layout.balistica_table_row, rows, this.columnMask));
    }

    /**
     * Creates the public Documents folder and then outputDir if they are missing, with a toast for
     * each success or failure. If anything throws, outputDir is switched to Documents itself, and
     * later saves go there.
     */
    public void ensureDirectory() { // crea la cartella Documents e quella di output se mancano

        try {
            File documentsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "");

            if (!documentsDir.exists()) {
                if (documentsDir.mkdir()) {
                    Toast.makeText(this, getString(R.string.dir_creata) + outputDir, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Documents " + getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
                }
            }

            // mkdirs also creates the intermediate CronoBt folder, which a single mkdir would not.
            if (!outputDir.exists()) {
                if (outputDir.mkdirs()) {
                    Toast.makeText(this, getString(R.string.dir_creata) + outputDir, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Balistica " + getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // From here on, saves in this activity go straight into Documents until onCreate sets
            // outputDir again.
            outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "");
            Toast.makeText(getApplicationContext(), (getString(R.string.dir_no_creata)), Toast.LENGTH_LONG).show();
            Toast.makeText(getApplicationContext(), (e.getMessage()), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the Intent data must be read before computeAimPoints, and the views,
        // switches and outputDir must exist before fillTables or any save.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balistica_table_layout2);

        ActionBar ab = getSupportActionBar();
        // Throws at once if the theme gives no action bar, instead of failing later.
        requireNonNull(ab).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        ab.setTitle(R.string.tabella);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        Intent intent = getIntent();
        // The Intent keys are used as they stand. Each array replaces the field's default array,
        // and getDoubleArrayExtra returns null for a missing key.
        ranges = intent.getDoubleArrayExtra("range_fps");
        speeds = intent.getDoubleArrayExtra("speed_fps");
        energies = intent.getDoubleArrayExtra("energy_ft");
        drops = intent.getDoubleArrayExtra("drop_in");
        paths = intent.getDoubleArrayExtra("path_in");
        moas = intent.getDoubleArrayExtra("moa");
        mils = intent.getDoubleArrayExtra("mil");
        devTotals = intent.getDoubleArrayExtra("dev_in");
        devMoas = intent.getDoubleArrayExtra("dev_moa");
        devMils = intent.getDoubleArrayExtra("dev_mil");
        clickMoas = intent.getDoubleArrayExtra("clkmoa");
        clickDevs = intent.getDoubleArrayExtra("clkdev");
        tempos = intent.getDoubleArrayExtra("tempo");
        this.weaponName = intent.getStringExtra("arma");
        // Trimmed because the name goes into file names and the CSV title. A missing extra throws
        // here.
        this.projectileName = requireNonNull(intent.getStringExtra("ogiva")).trim();
        this.unit = intent.getStringExtra("unita");
        // Same default as the field, so a missing extra leaves 8 clicks per MoA.
        this.optMoa = intent.getDoubleExtra("optmoa", 0.125D);
        // With no "len" extra rowCount is 0, and every loop draws or exports an empty table.
        this.rowCount = intent.getIntExtra("len", 0);
        // The long default 0L is widened to 0.0.
        this.weight = intent.getDoubleExtra("peso", 0L);
        this.caliber = intent.getDoubleExtra("cal", 0L);
        this.zeroRange = intent.getDoubleExtra("zero", 0L);
        this.temperature = intent.getDoubleExtra("tempera", 0L);
        this.altitude = intent.getDoubleExtra("alt", 0L);
        this.ballisticCoefficient = intent.getDoubleExtra("cb", 0L);
        this.velocity = intent.getDoubleExtra("vel", 0L);
        // 4032 is 64 + 128 + 256 + 512 + 1024 + 2048, so the six angled click columns start hidden
        // and all others are shown.
        this.columnMask = prefs.getInt("select", 4032); // nasconde le colonne click 10°-35°
        this.illuminate = prefs.getBoolean("illumina", true);
        // ILLUMINA O MENO
        if (this.illuminate) {
            // Keeping the screen on applies only while this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        this.unit = intent.getStringExtra("unita");
        listView = findViewById(R.id.listviewDb);
        headerListView = findViewById(R.id.listviewDbHead);
        rows = new LinkedList<>();
        headerRows = new LinkedList<>();
        //
        // SALVA CSV
        //
        fileNameView = LayoutInflater.from(this).inflate(R.layout.file_nome, null, false);
        // The switch layout is inflated once here and reused by every column dialog.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        switchView = inflater != null ? inflater.inflate(R.layout.balistica_set_switch, null) : null;

        // Restores the persisted flag, so the settings dialog on a denied permission is offered
        // automatically only until the first denial.
        firstWrite = prefs.getBoolean("isFirstWrite", true);

        // All switches come from the same inflated layout, which showColumnsDialog shows later.
        switchJ = switchView.findViewById(R.id.switch_J);
        switchDrop = switchView.findViewById(R.id.switch_drop);
        switchPath = switchView.findViewById(R.id.switch_path);
        switchMoa = switchView.findViewById(R.id.switch_moa);
        switchMil = switchView.findViewById(R.id.switch_mil);
        switchClk = switchView.findViewById(R.id.switch_clk);
        switchClk10 = switchView.findViewById(R.id.switch_clk10);
        switchClk15 = switchView.findViewById(R.id.switch_clk15);
        switchClk20 = switchView.findViewById(R.id.switch_clk20);
        switchClk25 = switchView.findViewById(R.id.switch_clk25);
        switchClk30 = switchView.findViewById(R.id.switch_clk30);
        switchClk35 = switchView.findViewById(R.id.switch_clk35);
        switchDev = switchView.findViewById(R.id.switch_dev);
        switchDerMoa = switchView.findViewById(R.id.switch_der_moa);
        switchDevMil = switchView.findViewById(R.id.switch_dev_mil);
        switchClkDev = switchView.findViewById(R.id.switch_clk_dev);
        switchSec = switchView.findViewById(R.id.switch_sec);

        buttonSwitchOk = switchView.findViewById(R.id.b_switch_ok);
        // Public Documents/CronoBt/Balistica, created on demand by ensureDirectory.
        outputDir =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/CronoBt/Balistica");

        // This has to follow the intent reads above, because it uses drops, ranges, clickMoas and
        // optMoa from the intent. It also has to come before fillTables, which shows the
        // aimPoint arrays.
        computeAimPoints(); // per calcolare l'angolo di puntamento dei vari click in modo da comporre la tabella

        // The table is drawn right after the request without waiting for its result, because
        // drawing needs no storage access.
        requestStoragePermission(this); // per controllare se possiamo scrivere/leggere la memoria esterna
        fillTables(); // per disegnare la tabella

    }

    /**
     * Inflates the table menu and scales every title: 1.5 times on large screens, 1.8 times on
     * extra-large ones, unchanged otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bal_table, menu);
        float factor;
        // Masks off the screen-size bits, since screenLayout also carries other flags.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            factor = 1.5F;
        } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            factor = 1.8F;
        } else {
            factor = 1.0F;
        }
        // Each title is replaced by a span over its whole text. A null title throws in
        // requireNonNull.
        for (int index = 0; index < menu.size(); index++) {
            MenuItem menuItem = menu.getItem(index);
            SpannableString spannableString = new SpannableString(requireNonNull(menu.getItem(index).getTitle()).toString());
            spannableString.setSpan(new RelativeSizeSpan(factor), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuItem.setTitle(spannableString);
        }
        return true;
    }

    /**
     * Save, named save and send need the read permission. Without it the item only triggers a
     * request, and after a grant the user has to pick it again. The column dialog needs no
     * permission.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saves under a timestamped name in outputDir.
        if (id == R.id.Item_Table_salva) {
            if (hasReadPermission()) {
                saveCsv(1);
                return true;
            } else {
                // No return here, so the call falls through to the later checks and then to super.
                requestStoragePermission(this);
                requestedFromMenu = true;
            }
        }
        // Opens the name dialog, which saves through saveCsv(2).
        if (id == R.id.Item_name) {
            if (hasReadPermission()) {
                showFileNameDialog();
                return true;
            } else {
                requestStoragePermission(this);
                requestedFromMenu = true;
            }
        }
        // Writes the file and then opens the email chooser with it attached.
        if (id == R.id.Item_table_invia) {
            if (hasReadPermission()) {
                saveCsv(0);
                return true;
            } else {
                requestStoragePermission(this);
                requestedFromMenu = true;
            }
        }
        if (id == R.id.Item_table_voci) {
            showColumnsDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only request code 1 from requestStoragePermission and looks only at the first
     * result. A grant creates the folders after one second. A denial may offer the app settings
     * screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Se la richiesta viene cancellata, l'array dei risultati è vuoto.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(this, R.string.permesso_ok, Toast.LENGTH_SHORT).show();
                //  Esegue l'azione dopo un ritardo di 1000 millisecondi
                new Handler().postDelayed(this::ensureDirectory, 1000);
            } else {
                // Permission denied
                Toast.makeText(this, R.string.permesso_negato_scrivere, Toast.LENGTH_SHORT).show();
                // The settings dialog appears on the first denial ever, or when the user had asked
                // from the menu. Other automatic requests at start-up stay silent.
                if (firstWrite || requestedFromMenu) {
                    // Opens this app's details page in system settings, where the permission can
                    // be granted by hand.
                    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Create intent to open application settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // NEW_TASK starts the settings screen in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    };
                    // The dialog message comes from a string resource. Its OK button runs the
                    // listener above.
                    showPermissionDialog(getString(R.string.non_permessi_scrivere), onClick);
                }
                // d'ora in poi il dialog compare solo dopo una richiesta dal menu
                firstWrite = false;
                // Persisted, so later launches no longer show the dialog without a menu request.
                prefsEditor.putBoolean("isFirstWrite", false).apply();
                requestedFromMenu = false;
            }
        }
    }
}
