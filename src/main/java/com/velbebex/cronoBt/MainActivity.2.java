package com.velbebex.cronoBt;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Main screen of the chronograph. It shows each shot's velocity and energy in m/s and joules or in
 * fps and ft-lb, keeps the shot table, and runs the save, reset and permission dialogs.
 */
public class MainActivity extends AppCompatActivity {

    public Double vel_ms, vel_fps, avgVel_ms, avgVel_fps, maxVel_ms, maxVel_fps, minVel_ms, avgEnergy_j, minVel_fps, stdDev, spread_ms, spread_fps,
            energy_j, energy_ft, maxEnergy_j, minEnergy_j, maxEnergy_ft, minEnergy_ft, avgEnergy_ft, battery_vel;
    public Integer counter_vel;
    public String idea_vel;
    /**
     * Per-shot velocities. Index i holds shot i+1, so the arrays hold at most 2000 shots. The fps
     * array runs parallel to the m/s array.
     */
    public double[] velocitaVec_vel = new double[2000];                 //vettore velocita
    public double[] velocitaVec_fps = new double[2000];
    /**
     * The note, temperature and pressure lists run parallel to the velocity arrays. Each needs an
     * entry for every shot, with an empty string when nothing was entered, because the table code
     * reads index counter_vel - 1 or i.
     */
    ArrayList<String> note_vel = new ArrayList<>();               //vettore note
    ArrayList<String> temperature_vel = new ArrayList<>();        //vettore temperature
    ArrayList<String> pressioni_vel = new ArrayList<>();          //vettore pressioni
    /**
     * One row per shot in the table, keyed by "tiro", "vel", "gap", "temp", "pres" and "nota".
     */
    List<HashMap<String, String>> beats_vel;
    TextView descView, velocityView, counterView, batteryView, avg_label, avg_view, maxVelView, minVelView, stdDevView, energyView, velocityLabel,
            maxEnergyView, minEnergyView, label_energy, maxEnergyLabel, minEnergyLabel, total_view, dMed_Label, fileNameLabel, avgEnergyView,
            spreadLabel, spreadView, jView;
    Button actionButton, startButton, exportButton, confirm_file_name_Button, cancel_file_name_Button;
    EditText labelInput, demo_input;
    View action_bar_view, NA_view, calibration_view, calibration_view2, footer_view, armaView;
    View chart_panel, dialogView, panelView;
    public MediaPlayer mp;
    AlertDialog.Builder builder_vel, alert_vel;
    AlertDialog deviceDialog;
    /**
     * dati_caricati is true when the shown data needs no saving. print_block sets it back to
     * false, so the exit and reset dialogs offer to save.
     */
    public boolean sonoro, dati_caricati;
    public String modello_vel, nome_file_vel;
    String[] SPINNER_DATA_vel;

    /**
     * Refreshes the screen after a shot. arg 0 also shows the result popup and plays the sound if
     * enabled. arg 0 or 1 appends the latest shot to the table. arg 2 or higher only refreshes the
     * values. counter_vel must be at least 1 when arg is below 2.
     */
    private void print_block(int arg)
    {
        if (arg == 0) {
            showResultPopup();

            if (sonoro) {
                mp.start();
            }
        }

        counterView.setText(String.format(Locale.getDefault(), "%d", counter_vel));
        stdDevView.setText(String.format(Locale.getDefault(), "%.2f", stdDev));
        // The battery level shows with no decimals plus a percent sign, so 87.6 shows as "88%".
        batteryView.setText(String.format(Locale.getDefault(), "%.0f", battery_vel).concat("%"));
        double var = 0.0;
        // idea_vel "0" selects metric units and any other value selects fps. It must not be null.
        if(idea_vel.equals("0")) {
            //Velocità metri/sec
            if (counter_vel > 1) var = velocitaVec_vel[counter_vel - 1] - velocitaVec_vel[counter_vel - 2];

            if (arg < 2) {  // inserisci nella lista della tabella i dati dello sparo
                HashMap<String, String> datum_vel = new HashMap<>();
                datum_vel.put("tiro", "# " + counter_vel.toString());
                // Locale.getDefault() sets the decimal separator, so an Italian device shows
                // "95,30".
                datum_vel.put("vel", String.format(Locale.getDefault(), "%.2f", vel_ms));
                datum_vel.put("gap", String.format(Locale.getDefault(), "%+.2f", var));
                //controllo che le temperature siano state inserite
                if (temperature_vel.get(counter_vel - 1).isEmpty()) datum_vel.put("temp", "");
                else datum_vel.put("temp", "t " + temperature_vel.get(counter_vel - 1));
                if (pressioni_vel.get(counter_vel - 1).isEmpty())
                    datum_vel.put("pres", "");
                else
                    datum_vel.put("pres", "p " + pressioni_vel.get(counter_vel - 1));
                datum_vel.put("nota", note_vel.get(counter_vel - 1));
                beats_vel.add(datum_vel);
                objectsTable();
            }
            velocityView.setText(String.format(Locale.getDefault(), "%.2f", vel_ms));
            avg_view.setText(String.format(Locale.getDefault(), "%.2f", avgVel_ms));
            maxVelView.setText(String.format(Locale.getDefault(), "%.2f", maxVel_ms));
            minVelView.setText(String.format(Locale.getDefault(), "%.2f", minVel_ms));
            energyView.setText(String.format(Locale.getDefault(), "%.2f", energy_j));
            maxEnergyView.setText(String.format(Locale.getDefault(), "%.2f", maxEnergy_j));
            minEnergyView.setText(String.format(Locale.getDefault(), "%.2f", minEnergy_j));
            avgEnergyView.setText(String.format(Locale.getDefault(), "%.2f", avgEnergy_j));
            spreadView.setText(String.format(Locale.getDefault(), "%.2f", spread_ms));
        }
        else{
            //velocità fps
            if (counter_vel > 1) var = velocitaVec_fps[counter_vel - 1] - velocitaVec_fps[counter_vel - 2];

            if (arg < 2) {  // inserisci nella lista della tabella i dati dello sparo

                HashMap<String, String> datum_vel = new HashMap<>();
                datum_vel.put("tiro", "# " + counter_vel.toString());
                datum_vel.put("vel", String.format(Locale.getDefault(), "%.1f", vel_fps));
                datum_vel.put("gap", String.format(Locale.getDefault(), "%+.1f", var));
                //controllo che le temperature siano state inserite
                if (temperature_vel.get(counter_vel - 1).isEmpty()) datum_vel.put("temp", "");
                else datum_vel.put("temp", "t " + temperature_vel.get(counter_vel - 1));
                if (pressioni_vel.get(counter_vel - 1).isEmpty())
                    datum_vel.put("pres", "");
                else
                    datum_vel.put("pres", "p " + pressioni_vel.get(counter_vel - 1));
                datum_vel.put("nota", note_vel.get(counter_vel - 1));

                beats_vel.add(datum_vel);

                objectsTable();
            }
            velocityView.setText(String.format(Locale.getDefault(), "%.1f", vel_fps));
            avg_view.setText(String.format(Locale.getDefault(), "%.1f", avgVel_fps));
            maxVelView.setText(String.format(Locale.getDefault(), "%.1f", maxVel_fps));
            minVelView.setText(String.format(Locale.getDefault(), "%.1f", minVel_fps));
            energyView.setText(String.format(Locale.getDefault(), "%.2f", energy_ft));
            maxEnergyView.setText(String.format(Locale.getDefault(), "%.2f", maxEnergy_ft));
            minEnergyView.setText(String.format(Locale.getDefault(), "%.2f", minEnergy_ft));
            avgEnergyView.setText(String.format(Locale.getDefault(), "%.2f", avgEnergy_ft));
            spreadView.setText(String.format(Locale.getDefault(), "%.1f", spread_fps));
        }
        // Any new shot marks the session as unsaved, including a refresh with arg 2.
        dati_caricati = false;
        updateMenu();
    }

    /**
     * Rebuilds the whole table and all labels from the stored arrays, for example after a unit
     * switch. The labels always change, but rows and values only change when there is at least one
     * shot.
     */
    private void print_table() {

        counterView.setText(String.format(Locale.getDefault(), "%d", counter_vel));

        double var = 0.0;
        if(idea_vel.equals("0")) {
            velocityLabel.setText(R.string.Velocita_ms);
            avg_label.setText(R.string.media);
            label_energy.setText(R.string.joule);
            maxEnergyLabel.setText(R.string.j_max);
            dMed_Label.setText(R.string.joule_media);
            minEnergyLabel.setText(R.string.j_min);
            spreadLabel.setText(R.string.scarto_max);

            if (counter_vel > 0) {
                // The list is cleared first because every row is rebuilt. Without this each row
                // would appear twice.
                beats_vel.clear();
                for (int i = 0; i < counter_vel; i++) {
                    // var carries over between loop passes, so the first row keeps 0 and each
                    // later row shows its difference from the row before.
                    if (i > 0) var = velocitaVec_vel[i] - velocitaVec_vel[i - 1];
                    HashMap<String, String> datum_vel = new HashMap<>();
                    datum_vel.put("tiro", "# " + (i + 1));
                    datum_vel.put("vel", String.format(Locale.getDefault(), "%.2f", velocitaVec_vel[i]));
                    datum_vel.put("gap", String.format(Locale.getDefault(), "%+.2f", var));
                    if (temperature_vel.get(i).isEmpty()) datum_vel.put("temp", "");
                    else datum_vel.put("temp", "t " + temperature_vel.get(i));
                    if (pressioni_vel.get(i).isEmpty())
                        datum_vel.put("pres", "");
                    else
                        datum_vel.put("pres", "p " + pressioni_vel.get(i));
                    datum_vel.put("nota", note_vel.get(i));
                    beats_vel.add(datum_vel);
                }
                objectsTable();
                stdDevView.setText(String.format(Locale.getDefault(), "%.2f", stdDev));
                velocityView.setText(String.format(Locale.getDefault(), "%.2f", vel_ms));
                avg_view.setText(String.format(Locale.getDefault(), "%.2f", avgVel_ms));
                maxVelView.setText(String.format(Locale.getDefault(), "%.2f", maxVel_ms));
                minVelView.setText(String.format(Locale.getDefault(), "%.2f", minVel_ms));
                energyView.setText(String.format(Locale.getDefault(), "%.2f", energy_j));
                maxEnergyView.setText(String.format(Locale.getDefault(), "%.2f", maxEnergy_j));
                minEnergyView.setText(String.format(Locale.getDefault(), "%.2f", minEnergy_j));
                avgEnergyView.setText(String.format(Locale.getDefault(), "%.2f", avgEnergy_j));
                spreadView.setText(String.format(Locale.getDefault(), "%.2f", spread_ms));
            }
        }
        else
        {
            velocityLabel.setText(R.string.velocita_fps);
            avg_label.setText(R.string.media_fps);
            label_energy.setText(R.string.ft_lb);
            maxEnergyLabel.setText(R.string.ft_max);
            dMed_Label.setText(getString(R.string.media_ft));
            minEnergyLabel.setText(R.string.ft_min);
            spreadLabel.setText(R.string.scarto_max);

            if (counter_vel > 0) {
                beats_vel.clear();
                for (int i = 0; i < counter_vel; i++) {
                    if (i > 0) var = velocitaVec_fps[i] - velocitaVec_fps[i - 1];
                    HashMap<String, String> datum_vel = new HashMap<>();
                    datum_vel.put("tiro", "# " + (i + 1));
                    datum_vel.put("vel", String.format(Locale.getDefault(), "%.1f", velocitaVec_fps[i]));
                    datum_vel.put("gap", String.format(Locale.getDefault(), "%+.1f", var));

                    if (temperature_vel.get(i).isEmpty()) datum_vel.put("temp", "");
                    else datum_vel.put("temp", "t " + temperature_vel.get(i));
                    if (pressioni_vel.get(i).isEmpty())
                        datum_vel.put("pres", "");
                    else
                        datum_vel.put("pres", "p " + pressioni_vel.get(i));
                    datum_vel.put("nota", note_vel.get(i));

                    beats_vel.add(datum_vel);
                }
                objectsTable();

                stdDevView.setText(String.format(Locale.getDefault(), "%.2f", stdDev));
                velocityView.setText(String.format(Locale.getDefault(), "%.1f", vel_fps));
                avg_view.setText(String.format(Locale.getDefault(), "%.1f", avgVel_fps));
                maxVelView.setText(String.format(Locale.getDefault(), "%.1f", maxVel_fps));
                minVelView.setText(String.format(Locale.getDefault(), "%.1f", minVel_fps));
                energyView.setText(String.format(Locale.getDefault(), "%.2f", energy_ft));
                maxEnergyView.setText(String.format(Locale.getDefault(), "%.2f", maxEnergy_ft));
                minEnergyView.setText(String.format(Locale.getDefault(), "%.2f", minEnergy_ft));
                avgEnergyView.setText(String.format(Locale.getDefault(), "%.2f", avgEnergy_ft));
                spreadView.setText(String.format(Locale.getDefault(), "%.1f", spread_fps));
            }
        }
    }

    /**
     * Before leaving, offers to save unless the data is already saved. Both answers end in
     * exportShots. The dialog cannot be cancelled, so the user must pick one.
     */
    private void exit_dialog(){

        if(!dati_caricati) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attenzione)
                    .setMessage(R.string.sessione_salva)
                    .setCancelable(false)
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        // saveCsv(1) must run before exportShots so the session is written before
                        // leaving.
                        saveCsv(1);
                        exportShots();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            exportShots();
                        }
                    })
                    .show();
        }
        else
        {
            exportShots();
        }
    }

    /**
     * Shown when storage access was refused. OK opens the app's system settings page. Request code
     * 1 marks a storage permission return, and 2 marks a Bluetooth one.
     */
    private void retry_permission_dialog(){
        new AlertDialog.Builder(this)
                .setTitle("RICHIESTA PERMESSO")
                .setMessage("Non è stato concesso il permesso per l'accesso agli archivi! Cliccando OK, si aprirà la pagina dei permessi per concederli manualmente.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // "package:" plus the package name points the settings screen at this app.
                        Intent alanMyPage = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        alanMyPage.addCategory(Intent.CATEGORY_DEFAULT);
                        alanMyPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(alanMyPage, 1);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i("CronoLog", "Accesso archivi non permessi");
                    }})
                .create().show();
    }

    private void retry_permission_bt_dialog(){
        new AlertDialog.Builder(this)
                .setTitle("RICHIESTA PERMESSO")
                .setMessage("Non è stato concesso il permesso per l'accesso al Bluetooth! Cliccando OK, si aprirà la pagina dei permessi per concederli manualmente.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent alanMyPage = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        alanMyPage.addCategory(Intent.CATEGORY_DEFAULT);
                        alanMyPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(alanMyPage, 2);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    /**
     * Asks for a CSV file name and saves with saveCsv(2). The hint shows modello_vel.
     */
    private void getfilename_dialog(){

        nome_file_vel = modello_vel;
        // A view can have only one parent. footer_view is reused on every call, so it is detached
        // from the previous dialog first. Otherwise setView would fail when the view is added.
        if (footer_view != null) {
            ViewGroup parent = (ViewGroup) footer_view.getParent();
            if (parent != null) {
                parent.removeView(footer_view);
            }
        }
        demo_input.setHint(nome_file_vel);
        fileNameLabel.setText(R.string.nome_att);
        fileNameLabel.setTextColor(getResources().getColor(R.color.button_press));

        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        mDialog.setCancelable(false);
        mDialog.setView(footer_view);

        // The listeners are set again on every call, so each button acts on the current dialog
        // only.
        cancel_file_name_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        confirm_file_name_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nome_file_vel = demo_input.getText().toString();
                // An empty input falls back to modello_vel plus a timestamp and ".csv". A typed
                // name is used as is, with no extension added.
                if (nome_file_vel.length() < 1) {
                    nome_file_vel = modello_vel + formatTimestamp(0)+".csv";
                }
                saveCsv(2);
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Android 12L (S_V2) and older use READ_EXTERNAL_STORAGE. Android 13 and later replaced it
     * with per-media permissions, so READ_MEDIA_IMAGES is checked there.
     */
    private boolean hasStoragePermission() {
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ?
                ContextCompat.checkSelfPermission(
                        MainActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(
                MainActivity.this,
                android.Manifest.permission.READ_MEDIA_IMAGES
        ) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * From Android 12 (S), scanning needs the runtime permission BLUETOOTH_SCAN. Older versions
     * use the install-time BLUETOOTH permission.
     */
    private boolean hasBluetoothPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                ContextCompat.checkSelfPermission(
                        MainActivity.this,
                        android.Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(
                MainActivity.this,
                android.Manifest.permission.BLUETOOTH
        ) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Opens the system picker for any file type. The result comes back with request code 10.
     */
    private void openDocumentPicker(Uri path) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Impostata la cartella iniziale
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, path);
        }

        intent.setType("*/*");
        startActivityForResult(intent, 10);
    }

    /**
     * Same save prompt as exit_dialog, but it ends in reset(). When nothing is unsaved it resets
     * at once.
     */
    private void reset_dialog(){

        if(!dati_caricati) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attenzione)
                    .setMessage(R.string.sessione_salva)
                    .setCancelable(false)
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveCsv(1);
                            reset();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            reset();
                        }
                    })
                    .show();
        }
        else reset();
    }

}
