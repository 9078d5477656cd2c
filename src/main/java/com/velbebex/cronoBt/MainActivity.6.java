package com.velbebex.cronoBt;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    u7.b_2 cronoTask = null;
    ArrayList<String[]> listRows = new ArrayList<>();
    ArrayList<String[]> rawRows = new ArrayList<>();
    List<String[]> csvRows = null;

    Menu optionsMenu;

    public int totalShots;
    ArrayList<String> formattedRows = new ArrayList<>();
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<String> notes = new ArrayList<>();
    public boolean bluetoothEnabled;
    public boolean connected;

    public Integer shotCount2;
    public int shotCount;
    public String currentFileName;
    TextView averageView;
    TextView descHeaderView;
    TextView distanceView;
    public String timeUnit;
    ArrayList<String> temperatures = new ArrayList<>();
    ArrayList<String> pressures = new ArrayList<>();
    TextView totalView;
    public boolean popupEnabled;
    AlertDialog.Builder alertBuilder;
    public String displayDurationText;
    AlertDialog alertDialog;
    public int calibrationMode;
    public Double avgVelocityMs;
    public Double avgVelocityFps;
    public int dbVersion;
    public Double maxVelocity;
    public Double maxVelocityFps;
    public Double minVelocity;
    public Double minVelocityFps;
    public Double avgEnergyJ;
    public Double averageValue;
    public Double avgEnergyFtLb;
    TextView sensorText;
    public Double pelletWeight;
    public Double averageRate;

    public int pelletPosition;
    public m2.a_2 bluetooth;

    public boolean soundEnabled;
    AlertDialog editDialog;
    public String currentName;

    AlertDialog confirmDialog;
    public Double energySpreadJ;
    public Double energySpreadFtLb;

    TextView jouleText;
    TextView energyRangeText;
    public Double energy;
    public Double energyB;
    public Double maxEnergy;
    public Double minEnergy;
    public Double maxEnergyFtLb;
    public Double minEnergyFtLb;
    TextView averageEnergyText;

    TextView energyDeltaText;

    LayoutInflater inflater;

    ListView deviceList;


    TextView infoText;
    View content;
    View content2;
    Button exportButton;
    public boolean keepScreenOn;
    public boolean converterOpened;
    public boolean advancedEnabled;
    Button addButton;
    Button actionButton;

    EditText nameInput;
    EditText valueInput;
    public int publishedLimit;

    AlertDialog confirmDialog2;

    public String dateText;

    String[] unitNames;
    TextView altitudeView;
    View content1;

    TextView devStText;
    Button confirmButton;
    Button cancelNameButton;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public String weaponName;

    Button chartButton;
    TextView totalText;
    Button startButton;
    Button closeButton;
    List<HashMap<String, String>> shotRows;

    Button confirmNameButton;
    TextView weaponLabel;
    View chartPanel;
    public boolean debugEnabled;
    public boolean demoMode;
    public int colorValue;
    public boolean dataLoaded;
    View editDialogView;
    File documentsDir;
    SeekBar seekBar;
    Button calibrateButton;
    Button secondButton;
    public String deviceFilterB;
    public String deviceFilterA;

    public boolean btOnStart;
    public String dragCoefficient;
    public boolean languageChanged;
    public Double averageImperial;

    public void loadFile(Uri uri) {

        try {
            e0.a_2 file = e0.a_2.a(this, uri);
            // The rows are read before the name is checked, so a failure anywhere in this block
            // shows the file-not-found message. If the read throws, csvRows keeps its earlier
            // value, and it is null only before the first load.
            csvRows = readCsvRows(uri);

            Objects.requireNonNull(file);
            Objects.requireNonNull(file.b());

            // The fixed tail lengths are counted from the end of the display name, so any name
            // length works. For a 30-character name, pos = 13 and dateText is the first 13
            // characters. A name of 17 characters or fewer leaves dateText unchanged.
            int pos = (file.b().length() - 17);  //TOGLIENDO LA PARTE FISSA DEL NOME FILE
            if (pos > 0) {
                dateText = file.b().substring(0, pos);
            }

            // For a 30-character name, pos1 = 20 and currentName takes characters 20 to 25. The
            // next line needs at least six characters in currentName, so "abcdef" becomes
            // "ab:cd:ef".
            int pos1 = (file.b().length() - 10);
            if (pos1 > 0) {
                currentName = file.b().substring(pos1, pos1 + 6);
            }

            currentName = currentName.substring(0, 2) + ":" + currentName.substring(2, 4) + ":" + currentName.substring(4, 6);


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_no_found, Toast.LENGTH_SHORT).show();
            checkStoragePermission(this);
        }


        try {

            // Fewer than five rows is reported as an empty file. The column count of the first row
            // alone chooses the import: exactly 10 takes the simple layout, and anything else
            // takes the altitude layout.
            if (csvRows.size() >= 5) {

                if (csvRows.get(0).length == 10) {

                    importCsvSimple();
                } else {

                    importCsvWithAltitude();
                }

            } else {
                Toast.makeText(this, R.string.file_vuoto, Toast.LENGTH_SHORT).show();
            }
        } catch (NullPointerException e) {

            e.printStackTrace();
            Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
        }

    }

    public void updateMenu() {

        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_pair).setVisible(false);

            // The Integer is unboxed here, so shotCount2 must be set, as reset does, before this
            // runs. Export items need at least one shot.
            if (shotCount2 < 1) {
                optionsMenu.findItem(R.id.menu_salva_nome).setVisible(false);
                optionsMenu.findItem(R.id.menu_export_cvs).setVisible(false);
                optionsMenu.findItem(R.id.menu_email_cvs).setVisible(false);
                optionsMenu.findItem(R.id.menu_tabella).setVisible(false);
                optionsMenu.findItem(R.id.menu_grafico).setVisible(false);
                optionsMenu.findItem(R.id.menu_pulisci).setVisible(false);
            } else {
                optionsMenu.findItem(R.id.menu_salva_nome).setVisible(true);
                optionsMenu.findItem(R.id.menu_export_cvs).setVisible(true);
                optionsMenu.findItem(R.id.menu_email_cvs).setVisible(true);
                optionsMenu.findItem(R.id.menu_tabella).setVisible(true);

                // The chart needs at least three shots. With one or two shots this branch never
                // hides it, so it keeps its previous visibility.
                if (shotCount2 > 2) {
                    optionsMenu.findItem(R.id.menu_grafico).setVisible(true);
                }

                if (shotCount2 >= 1) {
                    optionsMenu.findItem(R.id.menu_pulisci).setVisible(true);
                }
            }

            if (demoMode) {
                optionsMenu.findItem(R.id.menu_demo).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.menu_demo).setVisible(false);
            }

            // This runs after the demo check above, so a live connection always hides the demo
            // item whatever demoMode is.
            if (connected) {
                optionsMenu.findItem(R.id.menu_disconnect).setVisible(true);
                optionsMenu.findItem(R.id.menu_device_connect).setVisible(false);
                optionsMenu.findItem(R.id.menu_demo).setVisible(false);
                optionsMenu.findItem(R.id.menu_sensore).setVisible(true);

            } else {
                optionsMenu.findItem(R.id.menu_sensore).setVisible(false);
                optionsMenu.findItem(R.id.menu_disconnect).setVisible(false);
                optionsMenu.findItem(R.id.menu_device_connect).setVisible(true);
                // Without the stored Bluetooth flag, pairing is offered instead of connecting.
                // This is the only place the pair item is shown again after being hidden at the
                // top.
                if (!bluetoothEnabled) {
                    optionsMenu.findItem(R.id.menu_device_connect).setVisible(false);
                    optionsMenu.findItem(R.id.menu_pair).setVisible(true);

                }

                if (demoMode) {
                    optionsMenu.findItem(R.id.menu_demo).setVisible(true);
                } else {
                    optionsMenu.findItem(R.id.menu_demo).setVisible(false);
                }
            }

        }
    }

    public void reset() {

        shotCount = 0;
        shotCount2 = 0;
        avgVelocityMs = 0.0;
        avgVelocityFps = 0.0;
        avgEnergyJ = 0.0;
        avgEnergyFtLb = 0.0;
        maxVelocity = 0.0;
        maxVelocityFps = 0.0;
        minVelocity = 0.0;
        minVelocityFps = 0.0;
        energySpreadJ = 0.0;
        energySpreadFtLb = 0.0;

        averageRate = 0.0;
        energy = 0.0;
        energyB = 0.0;
        minEnergy = 0.0;
        minEnergyFtLb = 0.0;
        averageValue = 0.0;
        averageImperial = 0.0;
        maxEnergy = 0.0;
        maxEnergyFtLb = 0.0;

        pressures.clear();
        temperatures.clear();

        // All of these views must already be inflated, since reset writes to them without null
        // checks.
        sensorText.setText("0"); // sensor value  pagina 2
        totalView.setText("0");
        descHeaderView.setText("0");
        averageView.setText("0");
        averageEnergyText.setText("0");
        energyDeltaText.setText("0");
        devStText.setText("0");
        jouleText.setText("0");
        energyRangeText.setText("0");
        altitudeView.setText("0");
        distanceView.setText("0");


        listRows.clear();
        shotRows.clear();
        rawRows.clear();
        formattedRows.clear();
        fileNames.clear();
        notes.clear();

        // The menu is updated first, while shotCount2 is already 0, so the export and chart items
        // get hidden.
        updateMenu();
        refreshShotList();

        // True here means there is nothing to save. onBackPressed then asks only for exit
        // confirmation instead of offering to save.
        dataLoaded = true;


    }

    // legge il file riga per riga, campi separati da ';'
    public List<String[]> readCsvRows(Uri uri){

        try {

            List<String[]> rows = new ArrayList<>();

            InputStream inputStream = getContentResolver().openInputStream(uri);

            try {
                // A null stream throws inside this try, so it is rethrown the same way as a read
                // error.
                Objects.requireNonNull(inputStream);

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // String.split drops trailing empty fields, so "a;b;;" gives two columns,
                        // not four. This changes the length check in loadFile.
                        rows.add(line.split(";"));
                    }

                }
            } catch (Throwable readError) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                }

                throw readError;
            }

            inputStream.close();
            return rows;
        } catch (Throwable undeclared) {
            // Every failure leaves through this throw, so the method never returns null or a
            // partial list.
            throw sneakyThrow(undeclared);
        }
    }



    public void loadPreferences() {

        totalShots = prefs.getInt("tot", 0);
        publishedLimit = prefs.getInt("pub", 100);
        dbVersion = prefs.getInt("dbver", 999);
        calibrationMode = prefs.getInt("info", 0);
        soundEnabled = prefs.getBoolean("suono", false);
        demoMode = prefs.getBoolean("pref_mode_demo", true);
        advancedEnabled = prefs.getBoolean("sicret", false);
        debugEnabled = prefs.getBoolean("sicret_prog", false);
        timeUnit = prefs.getString("unita_misura", "0");
        popupEnabled = prefs.getBoolean("popup", true);
        displayDurationText = prefs.getString("tempo_popup", "3000");
        weaponName = prefs.getString("arma", "Arma");
        bluetoothEnabled = prefs.getBoolean("hc05", false);
        pelletPosition = prefs.getInt("posPellet", 0);
        keepScreenOn = prefs.getBoolean("illumina", true);
        converterOpened = prefs.getBoolean("data_nota", false);
        String preferenceColor = prefs.getString("color_vel", "ff000000");
        // The stored colour is hex without the leading '#'. Color.parseColor throws
        // IllegalArgumentException on a malformed value.
        colorValue = Color.parseColor("#"+preferenceColor);
        btOnStart = prefs.getBoolean("isBtOnStart", true);
        dragCoefficient = prefs.getString("idioma","xx");
        languageChanged = prefs.getBoolean("lingCambio",false);

        int nightModeFlags = getResources().getConfiguration().uiMode;

        // The whole uiMode is compared, so this matches only when the value is exactly night plus
        // normal type. Only the three preset colours are remapped, and any other stored colour is
        // kept as is in dark mode.
        if (nightModeFlags == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)) {

            if (preferenceColor.equals("ff000000")) {
                colorValue = Color.parseColor("#ffffffff"); // white
            }

            if (preferenceColor.equals("ff00006C")) {
                colorValue = Color.parseColor("#ff649CF1"); // blue
            }

            if (preferenceColor.equals("ff9A0000")) {
                colorValue = Color.parseColor("#ffFF7373"); // red
            }

        }




        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        weaponLabel.setText(weaponName); //TITOLO TOP
        rebuildResultsTable();


    }

    protected void requestInfo() //AVVIO RICHIEDE INFORMAZIONI
    {

        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                bluetooth.J("cmi", true);
            }
        }, 200);

    }

    protected void autoConnect() {

        if (!hasBluetoothPermission()) return;
        int sec;

        if(bluetoothEnabled) {

            // The delay is 1500 ms when B() was called because H() was false, and 500 ms
            // otherwise. Nothing is scheduled if H() is still false after B().
            if (!bluetooth.H()) {
                bluetooth.B();
                sec = 1500;
            } else {
                sec = 500;
            }

            if (bluetooth.H()) {

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        BluetoothAdapter BA;
                        Set<BluetoothDevice> pairedDevices;

                        BA = bluetooth.C();

                        if (androidx.core.content.a_2.a(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                            pairedDevices = BA.getBondedDevices();

                            if (pairedDevices.size() > 0) {
                                connectBluetooth();
                            }
                        }
                    }
                }, sec);

            }


        }

    }

    protected void sendPeriod() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A weight of 0.5 gives pw = 500.0. Because a double is concatenated, the command
                // sent is "cmp500.0".
                double pw = pelletWeight * 1000;
                bluetooth.J("cmp" + pw, true);
            }
        }, 1000);
    }

    public void saveScreenshot() {

        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The bitmap is copied before the drawing cache is disabled, because disabling it can
        // release the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        String screenshotName = "/" + weaponName + formatTimestamp(0) + ".jpg";
        File imgFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + screenshotName);

        try {
            FileOutputStream fos = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            Toast.makeText(this, R.string.sav_ok_gallery, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

            Toast.makeText(this, R.string.sav_fallito, Toast.LENGTH_SHORT).show();
            Log.i("roby", e.getMessage(), e);
        }

    }


    //SALVO I RISULTATI CON VISUALIZZAZIONE DI STAMPA (modo=0)
    //SALVO I RISULTATI SENZA VISUALIZZAZIONE DI STAMPA senza email(modo=1)
    //SALVO IN ULTIMO FILE SENZA VISUALIZZAZIONE DI STAMPA (modo=2)

    public void saveCsv(int mode) {


        String fileNameToSave = weaponName + formatTimestamp(0) + ".csv";
        File fileToSave = new File(documentsDir.getPath() + "/" + fileNameToSave);


        try {
            // Modes 0 and 1 write the same new timestamped file. Mode 2 overwrites currentFileName
            // in documentsDir. Only mode 0 goes on to share the file after it is closed.
            if (mode == 0) {
                cronoTask = new u7.b_2(new FileWriter(fileToSave), ';');
                dataLoaded = true;
            }

            if (mode == 1) {
                cronoTask = new u7.b_2(new FileWriter(documentsDir.getPath() + "/" + fileNameToSave), ';');
                Toast.makeText(getApplicationContext(), R.string.salva_ok, Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), (documentsDir + "/" + fileNameToSave), Toast.LENGTH_LONG).show();
                dataLoaded = true;
            }

            if (mode == 2) {
                cronoTask = new u7.b_2(new FileWriter(documentsDir.getPath() + "/" + currentFileName), ';');
                Toast.makeText(getApplicationContext(), R.string.salva_ok, Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), (documentsDir + "/" + currentFileName), Toast.LENGTH_LONG).show();
                dataLoaded = true;
            }

            // Ten '#' separators give ten fields of one space each, because the trailing empty
            // field is dropped. The result is a blank divider row.
            String[] GIUNZIONE = " # # # # # # # # # #".split("#");


            // "0" selects metric output from listRows. Any other value writes the fps layout from
            // rawRows.
            if (timeUnit.equals("0")) {

                String TESTATA = getString(R.string.testata);
                String FOOT = getString(R.string.coda);


                String[] head = TESTATA.split("#");
                String[] foot = FOOT.split("#");


                // The default locale may use a comma as the decimal mark. The ';' separator keeps
                // such values in one field. The last footer value is the energy spread, max minus
                // min.
                String[] footData = (String.format(Locale.getDefault(), "%.2f", maxVelocity) + "#" + String.format(Locale.getDefault(), "%.2f", avgEnergyJ) + "#" + String.format(Locale.getDefault(), "%.2f", minVelocity)
                        + "#" + String.format(Locale.getDefault(), "%.2f", energySpreadJ) + "#" + String.format(Locale.getDefault(), "%.2f", averageRate) + "#" + String.format(Locale.getDefault(), "%.2f", maxEnergy)
                        + "#" + String.format(Locale.getDefault(), "%.2f", averageValue) + "#" + String.format(Locale.getDefault(), "%.2f", minEnergy)
                        + "#" + String.format(Locale.getDefault(), "%.2f", (maxEnergy - minEnergy))).split("#");



                cronoTask.i(head);
                cronoTask.h(listRows, true);
                cronoTask.i(GIUNZIONE); //DIVISORE
                cronoTask.i(foot);
                cronoTask.i(footData);//COLONNE CALCOLI FOOT
                cronoTask.close();

            } else {
                String TESTATA = getString(R.string.testata_fps);
                String FOOT = getString(R.string.coda2_ft);

                String[] head = TESTATA.split("#");
                String[] foot = FOOT.split("#");





                // The first four fps values use one decimal place and the rest use two.
                String[] footData = (String.format(Locale.getDefault(), "%.1f", maxVelocityFps) + "#" + String.format(Locale.getDefault(), "%.1f", avgEnergyFtLb) + "#" + String.format(Locale.getDefault(), "%.1f", minVelocityFps)
                        + "#" + String.format(Locale.getDefault(), "%.1f", energySpreadFtLb) + "#" + String.format(Locale.getDefault(), "%.2f", averageRate) + "#" + String.format(Locale.getDefault(), "%.2f", maxEnergyFtLb)
                        + "#" + String.format(Locale.getDefault(), "%.2f", averageImperial) + "#" + String.format(Locale.getDefault(), "%.2f", minEnergyFtLb)
                        + "#" + String.format(Locale.getDefault(), "%.2f", (maxEnergyFtLb - minEnergyFtLb))).split("#");



                cronoTask.i(head);
                cronoTask.h(rawRows, true);
                cronoTask.i(GIUNZIONE); //DIVISORE
                cronoTask.i(foot);
                cronoTask.i(footData);//COLONNE CALCOLI FOOT
                cronoTask.close();

            }

            if (mode == 0) {
                shareFileByEmail(fileToSave);
            }


        } catch (IOException ex) {
            Toast.makeText(getApplicationContext(), R.string.save_fallito, Toast.LENGTH_LONG).show();

            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();

            checkStoragePermission(this);
        }

    }


    //TUTTA LA PARTE RELATIVA A BLUETOOTH
    //TUTTA LA PARTE RELATIVA A BLUETOOTH
    //TUTTA LA PARTE RELATIVA A BLUETOOTH
    //TUTTA LA PARTE RELATIVA A BLUETOOTH



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // This is the value of Activity.RESULT_OK. Only request 10 checks the result code.
        final int RESULT_OK = -1;


        if (requestCode == 0) {

            if (androidx.core.content.a_2.a(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                for (BluetoothDevice bt : pairedDevices) {

                    // A bonded device matches if its name contains either filter. Each match calls
                    // autoConnect and stores the flag.
                    if (bt.getName().contains(deviceFilterA) || bt.getName().contains(deviceFilterB)) {
                        autoConnect();  //accesso automatico al dispositivo bluetooth
                        bluetoothEnabled = true;
                        prefsEditor.putBoolean("hc05", true).apply();
                    }
                }
            }

            // The message is shown only when no device matched and the flag was not already set
            // before this result.
            if (bluetoothEnabled == false) {
                Toast.makeText(getApplicationContext(), R.string.device_non_trovato, Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == 60) {
            // Preferences are reloaded before the locale is applied, so dragCoefficient and
            // languageChanged hold the values just saved.
            loadPreferences();
            loadArmi();
            updateMenu();
            if (languageChanged) {
                setAppLocale(this, dragCoefficient);
                recreate();
            }
        }

        if (resultCode == RESULT_OK && requestCode == 10) {
            if (intent != null) {
                loadFile(intent.getData());
                selectMatchingPellet();
            }
        }
        if (requestCode == 20) {
            loadPellets();
        }
        if (requestCode == 40) {
            Log.i("robye", "resulcode email csv: " + resultCode);
        }
    }

    @Override
    public void onBackPressed() {

        // False means the session has not been saved since the last reset or save, so the dialog
        // offers to save.
        if (dataLoaded) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attenzione)
                    .setMessage(R.string.sei_sicuro)
                    .setCancelable(false)
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                           finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else{

            new AlertDialog.Builder(this)
                    .setTitle(R.string.attenzione)
                    .setMessage(R.string.sessione_salva)
                    .setCancelable(false)
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Mode 1 saves to a new timestamped file and does not open the share
                            // step, so finish follows right away.
                            saveCsv(1);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.esci, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                           finish();
                        }
                    })
                    .setNeutralButton(getString(R.string.annulla),null)
                    .show();


        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("roby_deb", Integer.toString(newConfig.uiMode));

        // The activity is recreated only for these two exact uiMode values. This makes
        // loadPreferences choose the dark or light text colour again.
        if (newConfig.uiMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)
                || newConfig.uiMode == (Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL)) {
            Log.i("roby_deb", "Cambio chiaro/scuro");

            recreate();
        }
    }
}
