package com.velbebex.cronoBt;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Main screen: handles incoming device messages, tracks the connection state and shows the shot,
 * battery and temperature readouts.
 */
public class MainActivity extends AppCompatActivity {

    // =================================================================================
    //  CAMPI DI CLASSE (FIELDS)
    // =================================================================================

    // Preferenze / impostazioni
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    // Riferimenti a viste / layout
    TextView headerLabel;
    TextView rangeMaxAView;
    TextView statusView;
    TextView totalView;
    TextView energyHeaderView;
    TextView batteryText;
    TextView averageLabel;
    TextView bannerView;
    TextView dragView;
    TextView averageView;
    TextView triggerText;
    TextView averageEnergyText;
    TextView massView;
    TextView devStText;
    TextView batOffText;
    TextView jouleText;
    TextView gapLabel;
    TextView energyRangeText;
    TextView distanceView;
    TextView energyUnitLabel;
    TextView descLabel;
    TextView barrelLengthView;
    TextView jMinText;
    TextView gapSeekBarValue;
    TextView hardVersionText;
    TextView rangeMinBView;
    TextView infoText;
    TextView rangeMaxBView;
    TextView averageEnergyLabel;
    TextView attemptNameLabel;
    TextView altitudeView;
    TextView shotCount2;
    TextView deviationLabel;
    TextView pelletText;
    TextView energyDeltaText;
    TextView sensorText;
    TextView tiroNumText;
    TextView weaponLabel;
    TextView tiroVelText;
    TextView gapView;
    TextView timeView;
    TextView durationView;
    TextView tipLabel;
    TextView tempText;
    TextView descView;
    TextView helpLabel;
    TextView densityView2;
    TextView speedLabel;
    TextView tableText;

    EditText offsetEdit;
    EditText offsetEdit2;
    EditText nameInput;
    EditText balisticInput;
    EditText labelInput;
    EditText valueInput;
    EditText fileNameInput;

    Button confirmButton;
    Button exportButton;
    Button actionButton;
    Button helpButton;
    Button deleteButton;
    Button addButton;
    Button secondButton;
    Button settingsButton;
    Button startButton;
    Button cancelButton2;
    Button calibrateButton;
    Button confirmNameButton;
    Button cancelNameButton;

    ListView deviceList;
    ListView shotList;

    SeekBar seekBar;
    SeekBar gapSeekBar;

    ImageView logoView;
    ImageView imageView;

    Spinner pelletSpinner;

    SimpleAdapter listAdapter;

    View editDialogView;
    View calibraView;
    View editView;
    View calibrationView;
    View calibrationView2;
    View footerView;
    View popupView;
    View actionBarView;
    View armaView;
    View allertView;
    View contentView;

    AlertDialog alertDialog;
    AlertDialog confirmDialog2;

    AlertDialog.Builder dialogBuilder;
    AlertDialog.Builder alertBuilder;

    ActionBar actionBar;
    Handler uiHandler;
    LayoutInflater inflater;

    File documentsDir;
    File cacheFile;
    File balisticaDir;
    File dataFile;

    public m2.a_2 bluetooth;

    List<HashMap<String, String>> shotRows;
    ScanTask shotCounter;

    public String[] columnKeys;
    public int[] columnViewIds;
    String[] entryLabels;
    int[] colorIds;

    public MediaPlayer beepPlayer;
    public MediaPlayer beepPlayer2;

    /**
     * Fixed capacity of 2000 entries in each array.
     */
    public double[] shotSpeeds = new double[2000];
    public long[] deltas = new long[2000];
    u7.b_2 cronoTask = null;
    ArrayList<String[]> pelletList = new ArrayList<>();
    ArrayList<String> listMs = new ArrayList<>();
    ArrayList<String[]> listRowsArr = new ArrayList<>();
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<String> notes = new ArrayList<>();
    ArrayList<String> temperatures = new ArrayList<>();
    ArrayList<String> pressures = new ArrayList<>();

    public Integer shotNumber;
    /**
     * Stays 0.0 until an "mhz" message arrives.
     */
    public double barrelScale;
    public Double chargeRatio;
    public Double densityLabel;
    public Double caliber;
    public Double batteryLevel;
    public Double baseTemperature;
    public Double offsetValue;
    public Double offsetB;
    public int shotCount;
    public boolean connected;
    public boolean keepScreenOn;
    public int info;
    public boolean bluetoothEnabled;
    public double ntcValue;
    public int totalShots;
    public Integer sensitivityCalibration;
    /**
     * Scaled trigger threshold from "vrf"; it is 0 until that message arrives.
     */
    public double rangeThreshold;
    public Integer triggerInt;
    public Double pressureValue;
    public Double coefficientValue;
    public Double densityValue;
    public Double massValue;
    public Double dragValue;
    public Double gapValue;
    public Boolean aligned;
    public boolean debugEnabled;
    public Double bValue;
    public String localeTag;

    // =================================================================================
    //  METODI PRINCIPALI DEL CICLO DI VITA (LIFECYCLE)
    // =================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---- Gestione tema (auto/chiaro/scuro)
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only "auto", "chiaro" and "scuro" are accepted. Any other stored value sets
        // follow-system and then throws. The night mode is set before setContentView so the layout
        // inflates with it.
        String tema = sharedPref.getString("tema", "auto");
        switch (tema) {
            case "auto":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "chiaro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "scuro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                throw new IllegalStateException("Unexpected value: " + tema);
        }

        // ---- Mantieni lo schermo acceso, se richiesto
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ---- Imposta il layout
        setContentView(R.layout.activity_main3);

        // ---- Imposta ActionBar custom
        actionBar = getSupportActionBar();

        inflater = LayoutInflater.from(this);
        actionBarView = inflater.inflate(R.layout.action_bar, null);
        sensorText = actionBarView.findViewById(R.id.batTitolo);
        weaponLabel = actionBarView.findViewById(R.id.barSub);
        sensorText.setText(R.string.crono_balistic);
        // The custom bar view is attached only when an action bar exists. sensorText and
        // weaponLabel are read from it either way.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);
        }

        // ---- Inizializzo bluetooth
        bluetooth = new m2.a_2(this);

        // ---- Collego le viste principali
        pelletSpinner = findViewById(R.id.spinner);
        energyHeaderView = findViewById(R.id.textTiri);
        totalView = findViewById(R.id.textVel);
        gapLabel = findViewById(R.id.textVelocita);
        averageView = findViewById(R.id.textVelMin);
        bannerView = findViewById(R.id.textVelMax);
        averageLabel = findViewById(R.id.textMedia);
        averageEnergyText = findViewById(R.id.textVelMed);
        devStText = findViewById(R.id.textDevSt);
        deviationLabel = findViewById(R.id.textSMax);
        energyDeltaText = findViewById(R.id.textScartoMax);
        energyRangeText = findViewById(R.id.textJouleMax);
        altitudeView = findViewById(R.id.textJouleMedia);
        distanceView = findViewById(R.id.textJouleMin);
        energyUnitLabel = findViewById(R.id.textJ);
        jouleText = findViewById(R.id.textJoule);
        descLabel = findViewById(R.id.textJMax);
        jMinText = findViewById(R.id.textJMin);
        averageEnergyLabel = findViewById(R.id.textJMedia);
        statusView = findViewById(R.id.textStatus);
        batteryText = findViewById(R.id.textViewBatteria);
        helpLabel = findViewById(R.id.tempera);

        // Same pairing for pellet entries: "desc", "unita" and "peso" map in order to pel1, pel2
        // and pel3.
        entryLabels = new String[]{"desc", "unita", "peso"};
        colorIds = new int[]{R.id.pel1, R.id.pel2, R.id.pel3};

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // La temperatura parte nascosta
        helpLabel.setVisibility(View.INVISIBLE);

        // Layout dialog preimpostati
        editDialogView = inflater != null ? inflater.inflate(R.layout.layout_sensore, null) : null;
        calibraView = inflater != null ? inflater.inflate(R.layout.dialog_test_sensori, null) : null;
        calibrationView = inflater != null ? inflater.inflate(R.layout.dialog_calibra, null) : null;
        calibrationView2 = inflater != null ? inflater.inflate(R.layout.dialog_range, null) : null;
        popupView = inflater != null ? inflater.inflate(R.layout.pop_up_velocita, null) : null;
        armaView = inflater != null ? inflater.inflate(R.layout.dialog_layout_arma, null) : null;
        editView = inflater != null ? inflater.inflate(R.layout.dialog_tiro, null) : null;
        allertView = inflater != null ? inflater.inflate(R.layout.allert_allinea, null) : null;
        contentView = inflater != null ? inflater.inflate(R.layout.dialogo_demo_accoppia, null) : null;

        // ---- Setup di viste dentro ai dialog
        View view1 = armaView;
        deviceList = view1.findViewById(R.id.list_arma);

        View view2 = editView;
        deleteButton = view2.findViewById(R.id.del_tiro);

        View view3 = editView;
        addButton = view3.findViewById(R.id.exit_tiro);

        View view4 = editDialogView;
        confirmButton = view4.findViewById(R.id.buttOk);

        tiroNumText = editView.findViewById(R.id.txtTiroNum);
        tiroVelText = editView.findViewById(R.id.txtTiroVel);
        timeView = editView.findViewById(R.id.txtTiroTempo);
        gapView = editView.findViewById(R.id.txtTiroScNum);
        durationView = editView.findViewById(R.id.txtTiroSec);
        tipLabel = editView.findViewById(R.id.txtTiroVelTxt);

        balisticInput = editView.findViewById(R.id.editTiroTemp);
        labelInput = editView.findViewById(R.id.editTiroPress);
        valueInput = editView.findViewById(R.id.editTiroNote);

        // Bottoni nel layout del sensore
        settingsButton = editDialogView.findViewById(R.id.b_Setting);
        exportButton = editDialogView.findViewById(R.id.testButton);
        hardVersionText = editDialogView.findViewById(R.id.textViewVerHard);
        infoText = editDialogView.findViewById(R.id.textViewVerFirm);
        nameInput = editDialogView.findViewById(R.id.editText);
        tempText = editDialogView.findViewById(R.id.textTemp);
        descView = editDialogView.findViewById(R.id.textemp);
        offsetEdit = editDialogView.findViewById(R.id.editOffset);
        dragView = editDialogView.findViewById(R.id.textoff);
        offsetEdit2 = editDialogView.findViewById(R.id.editBatOffset);
        batOffText = editDialogView.findViewById(R.id.text_bat_off);

        actionButton = calibraView.findViewById(R.id.b_exit_test);
        helpButton = calibraView.findViewById(R.id.bhelp);
        seekBar = calibrationView.findViewById(R.id.seekTrig);
        gapSeekBar = calibrationView.findViewById(R.id.seekVolt);
        secondButton = calibrationView.findViewById(R.id.b_calibra);
        triggerText = calibrationView.findViewById(R.id.setTrig);
        massView = calibrationView.findViewById(R.id.setVolt);
        startButton = calibrationView.findViewById(R.id.b_set_exit);
        densityView2 = calibrationView.findViewById(R.id.textView13);
        calibrateButton = calibrationView.findViewById(R.id.b_range);

        barrelLengthView = calibrationView2.findViewById(R.id.range_minA);
        gapSeekBarValue = calibrationView2.findViewById(R.id.range_maxA);
        rangeMinBView = calibrationView2.findViewById(R.id.range_minB);
        rangeMaxBView = calibrationView2.findViewById(R.id.range_maxB);
        cancelButton2 = calibrationView2.findViewById(R.id.b_rangeExit);

        footerView = inflater.inflate(R.layout.file_nome, null);
        fileNameInput = footerView.findViewById(R.id.editNomeFile);
        confirmNameButton = footerView.findViewById(R.id.salva_ok);
        cancelNameButton = footerView.findViewById(R.id.salva_cancella);
        attemptNameLabel = footerView.findViewById(R.id.nomeAll);

        shotCount2 = popupView.findViewById(R.id.textPopUpUnit);
        pelletText = popupView.findViewById(R.id.textPopUpVel);

        shotList = findViewById(R.id.listViewTiri);
        imageView = calibraView.findViewById(R.id.image);

        logoView = findViewById(R.id.icona_batteria);
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(popupView);
        alertBuilder.setCancelable(true);
        // Cancelling with back or an outside touch dismisses the popup.
        alertBuilder.setOnCancelListener(dialog -> confirmDialog2.dismiss());
        confirmDialog2 = alertBuilder.create();
        // Created on the main thread, so work posted to it runs on the UI thread.
        uiHandler = new Handler();

        // ---- Stato iniziale per UI
        logoView.setImageResource(R.drawable.full_battery);
        speedLabel = calibraView.findViewById(R.id.textVoltA);
        tableText = calibraView.findViewById(R.id.textVoltB);
        headerLabel = calibraView.findViewById(R.id.textFotoA);
        rangeMaxAView = calibraView.findViewById(R.id.textFotoB);

        // ---- Stato iniziale UI: non connesso, batteria nascosta, ecc.
        statusView.setText(R.string.no_connect);
        statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
        statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.nero));
        batteryText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
        batteryText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
        helpLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
        batteryText.setVisibility(View.INVISIBLE);
        logoView.setVisibility(View.INVISIBLE);

        // ---- Audio feedback per beep
        beepPlayer = MediaPlayer.create(this, R.raw.shot);
        beepPlayer2 = MediaPlayer.create(this, R.raw.notification);

        // ---- Directory dei documenti
        dataFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "");
        documentsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt");
        cacheFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt/Setting");
        balisticaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt/Balistica");

        // ---- Preferenze app
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // ---- Setup layout stampe per la lista tiri
        columnKeys = new String[]{"tiro", "vel", "gap", "temp", "pres", "nota"};
        columnViewIds = new int[]{R.id.item_tiri, R.id.item_vel, R.id.item_scarto, R.id.item_temp, R.id.item_pres, R.id.item_nota};
        shotRows = new ArrayList<>();

        // ---- Listener Bluetooth per la ricezione messaggi
        bluetooth.N(new m2.a_2.g_2() {
            @Override
            public void a(byte[] address, String message) {
                // Each prefix is tested on its own rather than in an else chain. The codes are
                // distinct three-letter strings, so at most one matches and sets this flag.
                int comandoRiconosciuto = 0;

                // ---- Messaggio velocita' colpo ricevuta
                if (message.regionMatches(0, "vel", 0, 3)) {
                    // The result refresh and the new list row happen only when recordShot accepts
                    // the message.
                    if (recordShot(message)) {
                        refreshResults(0);
                        addShotRecord(shotNumber, "");
                    }
                    comandoRiconosciuto = 1;
                }

                // ---- Lettura livello batteria
                if (message.regionMatches(0, "bat", 0, 3)) {

                    try {
                        batteryLevel = Double.valueOf(message.substring(3));
                        // The reported level is scaled up by 6% before display, so "bat80" gives
                        // 84.8, printed as "85%". A payload that fails to parse shows 100%.
                        batteryLevel *= 1.06;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        batteryLevel = 100.00;
                    }
                    // Scaling can overshoot: "bat95" gives 100.7, so the value is clamped to 100.
                    if (batteryLevel > 100) {
                        batteryLevel = 100.00;
                    }
                    batteryText.setText(String.format(Locale.getDefault(), ("%.0f"), batteryLevel).concat("%"));

                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "vef", 0, 3)) {
                    // The payload is in hundredths: "vef276" gives 2.76, which lies in (2.75,
                    // 2.77] and calls sendPeriod. Values in [6, 7) call it too. The stored value
                    // also picks how the vsa/vsb readings decide open or closed.
                    densityLabel = Double.parseDouble(message.substring(3)) / 100;

                    if (densityLabel > 2.75 && densityLabel <= 2.77) {
                        sendPeriod();
                    }
                    if (densityLabel >= 6 && densityLabel < 7) {
                        sendPeriod();
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "veh", 0, 3)) {
                    // Also in hundredths: "veh450" gives 4.50. Below 5 the tutorial is shown, and
                    // the same value decides whether the temperature label may appear.
                    caliber = Double.parseDouble(message.substring(3)) / 100;
                    if (caliber < 5) {
                        showTutorial();
                    }
                    comandoRiconosciuto = 1;
                }

                // ---- Sens valore
                if (message.regionMatches(0, "sen", 0, 3)) {
                    chargeRatio = Double.valueOf(message.substring(3));
                    chargeRatio = chargeRatio / 100;
                    comandoRiconosciuto = 1;
                }

                // ---- Temperatura su helpLabel
                if (message.regionMatches(0, "tmp", 0, 3)) {
                    // Temperature arrives in hundredths and the "ofs" offset in tenths. "tmp2350"
                    // with "ofs-15" shows 23.50 - 1.5 = "22.0".
                    baseTemperature = Double.valueOf(message.substring(3));
                    baseTemperature = baseTemperature / 100;
                    helpLabel.setText(String.format(Locale.getDefault(), ("%.1f"), (baseTemperature + offsetValue)));

                    // The temperature label appears only for caliber in [4.0, 5.0) or at least
                    // 5.18. For example, 4.50 and 5.20 show it, while 5.10 does not. Once visible,
                    // later readings leave its visibility alone.
                    if (((caliber >= 4.0) && (caliber < 5.0)) || (caliber >= 5.18)) {

                        if (helpLabel.getVisibility() == View.INVISIBLE) {

                            helpLabel.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                            helpLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    comandoRiconosciuto = 1;
                }

                // ---- Offset temperatura
                if (message.regionMatches(0, "ofs", 0, 3)) {
                    // The offset is in tenths: "ofs-15" gives -1.5, which is added to every later
                    // "tmp" reading.
                    offsetValue = Double.valueOf(message.substring(3));
                    offsetValue = offsetValue / 10;

                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "off", 0, 3)) {
                    // Same tenths scaling as "ofs", kept in a separate field.
                    offsetB = Double.valueOf(message.substring(3));
                    offsetB = offsetB / 10;

                    comandoRiconosciuto = 1;
                }

                // ---- Tensione sensore A
                if (message.regionMatches(0, "vsa", 0, 3)) {
                    // Starts at 0, so a payload that fails to parse still reaches the checks
                    // below. In threshold mode it reads as closed while rangeThreshold is zero or
                    // more.
                    double vsa = 0;
                    try {
                        // For these readings the number starts at index 4, because the character
                        // at index 3 is a flag. "vsa#250" parses 250, shows "2.50" and carries the
                        // '#' checked below.
                        vsa = Double.parseDouble(message.substring(4));
                        vsa = vsa / 100;
                        speedLabel.setText(String.format(Locale.getDefault(), ("%.2f"), vsa));
                    } catch (NumberFormatException ignored) {
                    }
                    comandoRiconosciuto = 1;
                    // Below 4.0, the open/closed state comes from the '#' flag at index 3. From
                    // 4.0 up, it comes from comparing the parsed reading with rangeThreshold.
                    if (densityLabel < 4.0) {

                        if (message.regionMatches(3, "#", 0, 1)) {
                            headerLabel.setText(R.string.test_aperto);
                            headerLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            headerLabel.setText(R.string.test_chiuso);
                            headerLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }
                    } else {

                        if (vsa > rangeThreshold) {
                            headerLabel.setText(R.string.test_aperto);
                            headerLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            headerLabel.setText(R.string.test_chiuso);
                            headerLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }

                    }
                }

                // ---- Tensione sensore B
                if (message.regionMatches(0, "vsb", 0, 3)) {
                    double vsb = 0;
                    try {
                        vsb = Double.parseDouble(message.substring(4));
                        vsb = (vsb / 100);
                        tableText.setText(String.format(Locale.getDefault(), ("%.2f"), vsb));
                    } catch (NumberFormatException ignored) {
                    }
                    comandoRiconosciuto = 1;

                    if (densityLabel < 4.0) {
                        if (message.regionMatches(3, "#", 0, 1)) {
                            rangeMaxAView.setText(R.string.test_aperto);
                            rangeMaxAView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            rangeMaxAView.setText(R.string.test_chiuso);
                            rangeMaxAView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }
                    } else {

                        if (vsb > rangeThreshold) {
                            rangeMaxAView.setText(R.string.test_aperto);
                            rangeMaxAView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            rangeMaxAView.setText(R.string.test_chiuso);
                            rangeMaxAView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }
                    }
                }

                if (message.regionMatches(0, "ofa", 0, 3)) {

                    // Device alerts are skipped while alertDialog is showing, so repeated messages
                    // do not stack dialogs.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showWarning(1);
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "ofb", 0, 3)) {

                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showWarning(2);
                    }
                    comandoRiconosciuto = 1;
                }

                // This warning has no check on alertDialog and is shown for every "vmx" message.
                if (message.regionMatches(0, "vmx", 0, 3)) {

                    showWarning(3);
                    comandoRiconosciuto = 1;
                }

                // ---- MHz risposta
                if (message.regionMatches(0, "mhz", 0, 3)) {
                    // The payload is not read; every "mhz" message sets the same constant.
                    barrelScale = 64000000;
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "orb", 0, 3)) {
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showBatteryAlert();
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "orl", 0, 3)) {
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showLightWarning();
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "ntc", 0, 3)) {

                    try {
                        // A payload that fails to parse keeps the previous ntcValue.
                        // updateTemperature runs either way.
                        ntcValue = Double.parseDouble(message.substring(3));
                    } catch (NumberFormatException ignored) {
                    }
                    updateTemperature();
                    comandoRiconosciuto = 1;
                }

                // ---- trigger valore
                if (message.regionMatches(0, "vrf", 0, 3)) {

                    // triggerInt keeps the raw value truncated to an integer, and rangeThreshold
                    // is scaled by 0.1. "vrf25" gives triggerInt 25 and rangeThreshold 2.5, which
                    // is compared against vsa/vsb readings already divided by 100.
                    rangeThreshold = Double.parseDouble(message.substring(3));
                    triggerInt = (int) rangeThreshold;
                    rangeThreshold = (rangeThreshold * 0.1);
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "vlt", 0, 3)) {
                    sensitivityCalibration = (int)Double.parseDouble(message.substring(3));
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "oca", 0, 3)) {

                    showCleaningAlert(1);
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "ocb", 0, 3)) {
                    showCleaningAlert(2);
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "vta", 0, 3)) {

                    // Read from index 4 and stored without scaling.
                    pressureValue = Double.valueOf(message.substring(4));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vtb", 0, 3)) {

                    coefficientValue = Double.valueOf(message.substring(4));
                    comandoRiconosciuto = 1;
                }

                // ---- Valori di range dei sensori
                if (message.regionMatches(0, "vma", 0, 3)) {

                    // The range values also skip the character at index 3 and are in hundredths,
                    // so "vma#150" shows "1.50".
                    densityValue = Double.valueOf(message.substring(4));
                    densityValue = (densityValue / 100);
                    barrelLengthView.setText(String.format(Locale.getDefault(), ("%.2f"), densityValue));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vmb", 0, 3)) {

                    massValue = Double.valueOf(message.substring(4));
                    massValue = massValue / 100;
                    rangeMinBView.setText(String.format(Locale.getDefault(), ("%.2f"), massValue));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vxa", 0, 3)) {

                    dragValue = Double.valueOf(message.substring(4));
                    dragValue = (dragValue / 100);
                    gapSeekBarValue.setText(String.format(Locale.getDefault(), ("%.2f"), dragValue));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vxb", 0, 3)) {

                    gapValue = Double.valueOf(message.substring(4));
                    gapValue = gapValue / 100;
                    rangeMaxBView.setText(String.format(Locale.getDefault(), ("%.2f"), gapValue));
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "ofp", 0, 3)) {

                    // Unlike the readings above, this payload starts at index 3. It is shown
                    // without scaling, rounded to a whole number.
                    bValue = Double.valueOf(message.substring(3));
                    offsetEdit2.setText(String.format(Locale.getDefault(), ("%.0f"), bValue));
                    comandoRiconosciuto = 1;
                }
                // ---- Comando non riconosciuto: mostra toast
                if (comandoRiconosciuto == 0) {

                    Toast.makeText(getApplicationContext(), message + "" + getString(R.string.comando_non_ricon), Toast.LENGTH_SHORT).show();

                }
            }
        });

        // ---- Listener di connessione automatica (nessuna azione)
        bluetooth.K(new m2.a_2.d_2() {
            @Override
            public void a() {
            }

            @Override
            public void b(String text, String name) {
            }
        });

        // ---- Listener cambio stato Bluetooth
        bluetooth.M(new m2.a_2.f_2() {
            @Override
            public void a(int state) {

                switch (state) {

                    // ---- Disconnesso
                    case 1:

                        // Full disconnect: clears the flag and restores the red not-connected
                        // look, with battery, logo and temperature hidden.
                        connected = false;
                        updateMenu();
                        statusView.setText(R.string.no_connect);
                        statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
                        statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
                        batteryText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
                        batteryText.setVisibility(View.INVISIBLE);
                        logoView.setVisibility(View.INVISIBLE);
                        helpLabel.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
                        helpLabel.setVisibility(View.INVISIBLE);

                        break;

                    case 2:

                        // Only clears the flag and refreshes the menu; the status bar keeps its
                        // current look.
                        connected = false;
                        updateMenu();
                        break;

                    // ---- Connesso correttamente
                    case 3:
                        // A new connection clears the shots left from the previous one before the
                        // UI switches to connected.
                        if (shotCount > 0) {
                            reset();
                            shotCount = 0;
                        }

                        // When "vef" or "veh" has not yet set a nonzero value, "cmi" is passed to
                        // bluetooth.J.
                        if ((densityLabel == 0.0) || (caliber == 0.0)) {
                            bluetooth.J("cmi", true);
                        }
                        statusView.setText(getString(R.string.connect_name));
                        statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                        statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
                        batteryText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                        logoView.setVisibility(View.VISIBLE);
                        batteryText.setVisibility(View.VISIBLE);
                        if (((caliber >= 4.0) && (caliber < 5.0)) || (caliber >= 5.18)) {

                            helpLabel.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                            helpLabel.setVisibility(View.VISIBLE);
                        }

                        // connected is set before requestInfo and updateMenu, so the menu is
                        // rebuilt in the connected state.
                        connected = true;
                        requestInfo();
                        updateMenu();
                        break;
                }
            }
        });

        // ---- Carica valori salvati
        loadPreferences();
        loadPellets();
        loadArmi();

        // ---- Stoccaggio file
        checkStoragePermission(this);

        shotCounter = new ScanTask();
        totalShots = shotCounter.a();

        // The count from shotCounter is written under "tot" on every start.
        prefsEditor.putInt("tot", totalShots).apply();

        setAppLocale(this, localeTag);

        // avviso nuova versione
        if (info != -1) {

            // Writing -1 makes the new-version dialog show only once. The Bluetooth permission and
            // pairing flow then waits for its OK button.
            prefsEditor.putInt("info", -1).apply();
            android.app.AlertDialog.Builder infoDialog = new android.app.AlertDialog.Builder(this);
            infoDialog.setTitle(getString(R.string.nov_ver) + " 2.7");
            infoDialog.setMessage(R.string.info_new);
            infoDialog.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    // ---- Permesso bluetooth
                    if (hasBluetoothPermission()) {
                        // controllo se bluetooth abilitato
                        if (!bluetoothEnabled) {
                            showPairDialog();

                        } else {

                            connectBluetooth();

                        }

                    } else {
                        checkBluetoothPermission();
                    }
                }


            });

            android.app.AlertDialog infoAlert = infoDialog.create();
            infoAlert.show();

        } else if (debugEnabled) {
            // In debug mode the pairing dialog opens directly, without the permission check done
            // in the branch below.
            showPairDialog();
        } else {

            // With Bluetooth permission, the app connects when Bluetooth is enabled and drops the
            // "Promozione" topic. Otherwise it opens pairing and subscribes to that topic.
            if (hasBluetoothPermission()) {

                if (bluetoothEnabled) {

                    connectBluetooth();

                    FirebaseMessaging.getInstance().unsubscribeFromTopic("Promozione");

                    w7.a_2.o(this).g(2).h(3).j(2).k(true).f(false).i(new w7.e_2() {
                        @Override
                        public void a(int which) {
                        }
                    }).e();
                    w7.a_2.n(this);

                } else {

                    showPairDialog();
                    FirebaseMessaging.getInstance().subscribeToTopic("Promozione");
                }

                // fino ad Android 9 serve il permesso di scrittura
                int android_version = Build.VERSION.SDK_INT;

                // Up to API 28 the version check runs only once write access to external storage
                // is granted. From API 29 on it runs without that check.
                if (android_version <= 28) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        new VersionCheckTask().execute("");

                    }
                } else {
                    new VersionCheckTask().execute("");
                }

            }
            // Runs whether or not permission was already granted.
            checkBluetoothPermission();

        }

        // connessione se il bluetooth e' abilitato
        if (bluetoothEnabled)
            connectBluetooth();

        // recupera valori variabili
        if (savedInstanceState != null) {

            // Restores the shot data kept across recreation. deltas is replaced by the saved
            // array, so its length is whatever was saved.
            listMs = savedInstanceState.getStringArrayList("listms");
            fileNames = savedInstanceState.getStringArrayList("timems");
            notes = savedInstanceState.getStringArrayList("notems");
            temperatures = savedInstanceState.getStringArrayList("gradims");
            pressures = savedInstanceState.getStringArrayList("pressms");
            deltas = savedInstanceState.getLongArray("deltams");
            // getBoolean gives false when the key is absent.
            aligned = savedInstanceState.getBoolean("allinea");

            // aggiorna la lista secondo le modifiche
            listRowsArr.clear();

            // Shots are regenerated only when at least one saved row exists.
            if (listMs.size() > 0) {
                for (int i = 0; i < listMs.size(); i++) {
                    // Each saved entry is one row with its fields joined by '#', so "a#b#c"
                    // becomes {"a", "b", "c"}.
                    String[] separa = listMs.get(i).split("#");
                    listRowsArr.add(separa);
                }
                regenerateShots();
            }
        }

        // start segnalazioni
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {

                // A token failure is only logged; nothing else in onCreate waits on this result.
                if (!task.isSuccessful()) {
                    Log.i("devlog", "getInstanceId failed", task.getException());
                    return;
                }

                Log.i("devlog", "TOKEN received");

            }
        });

        String lang = Locale.getDefault().getLanguage();
        // A default language of "it" joins the Italian topic; every other language joins the
        // English one.
        if ("it".equals(lang)) {
            FirebaseMessaging.getInstance().subscribeToTopic("Italiano");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("Inglese");
        }

        // The "test" topic is joined only in debug mode and left otherwise, so turning debug off
        // drops it on the next start.
        if (debugEnabled) {

            FirebaseMessaging.getInstance().subscribeToTopic("test");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("test");
        }

    }

}
