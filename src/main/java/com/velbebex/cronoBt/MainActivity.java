/*
 * Turns three-letter messages from a Bluetooth chronograph into shots and device readings, and
 * keeps one measuring session in memory. A "vel" message goes through three steps. recordShot
 * fills the fixed arrays and per-shot lists at index shotCount and updates the statistics.
 * refreshResults updates the readouts and the table. addShotRecord builds the m/s and fps rows
 * that saveCsv writes and the CSV importers rebuild. Editing, deleting, importing and state
 * restore rebuild these same structures, so all of them must stay aligned by 0-based shot index.
 * Lifecycle callbacks connect on start, disconnect on stop unless a child screen was opened, and
 * reload preferences on resume.
 */
package com.velbebex.cronoBt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;
import com.opencsv.CSVWriter;
import androidx.documentfile.provider.DocumentFile;
import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import com.velbebex.cronoBt.Balistic.BalisticaActivity;
import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import java.text.DateFormat;
import android.content.ClipData;
import androidx.core.content.FileProvider;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Collections;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Main screen of the chronograph. It shows each shot's velocity and energy in m/s and joules or in
 * fps and ft-lb, keeps the shot table, and runs the save, reset and permission dialogs.
 *
 * Holds one chronograph session: per-shot arrays indexed by shotCount, running min/max/mean
 * statistics, and the settings dialogs that send commands over the Bluetooth link.
 *
 * Main screen: handles incoming device messages, tracks the connection state and shows the shot,
 * battery and temperature readouts.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Foot-pounds per joule, used as energyFtLb = energy × this. For example, 10 J becomes about
	 * 7.38 ft-lb. The importers convert the other way with the factor 1.3558181.
	 */
	public static double		JOULE_TO_FOOT_POUND 				= 0.737562149;

	/**
	 * The default shared preferences. loadPreferences, loadArmi and loadPellets read from them,
	 * and each value read there falls back to the default given at its call when the key is
	 * missing.
	 */
	SharedPreferences prefs;
	/**
	 * Editor for the same preferences, shared by every method that stores a setting. Values put on
	 * it reach storage when apply is called on it.
	 */
	SharedPreferences.Editor prefsEditor;

	SimpleAdapter   listAdapter;
	SimpleAdapter   shotAdapter;
	MenuItem        armaMenuItem;
	ActionBar       actionBar;
	LayoutInflater  inflater;
	SeekBar         triggerSeekBar, gapSeekBar;

	View    mainView;
	View    calibrationView;
	View    otherDialog;
	View    clearDialog;
	View    footerView;

	//gestione finestre di dialogo di Crono
	AlertDialog.Builder popupBuilder;
	/**
	 * Rebuilt on each showEditDialog call around the reused editView.
	 */
	AlertDialog.Builder editDialogBuilder;
	AlertDialog.Builder alertBuilder2;
	/**
	 * The warning dialog most recently created by showWarning. While it is still showing, a new
	 * warning only plays the sound and returns.
	 */
	AlertDialog warningDialog;
	/**
	 * The dialog built by the latest showEditDialog call. Its buttons dismiss it.
	 */
	AlertDialog editDialog;
	/**
	 * The single result popup, built once in onCreate around popupView. showResultPopup reuses it
	 * for every shot and hides it after popupDuration milliseconds.
	 */
	AlertDialog popupDialog;
	/**
	 * Created by showSensorDialog. The message handler skips the ofa, ofb, orb and orl alerts
	 * while it is showing. The calibration and sensor-test dialogs take their context from it, so
	 * it must exist before they open.
	 */
	AlertDialog sensorDialog;
	AlertDialog infoDialog;



	TextView tempText, weaponNameText;
	// campi della finestra di modifica del tiro

	Runnable hideResultTask;
	public MediaPlayer shotPlayer;
	public MediaPlayer alarmPlayer;

	File dataFile;

	/**
	 * Scratch array reused by addShotRecord: it holds first the split m/s row and then the split
	 * fps row. Only the lists that receive it keep the values.
	 */
	String[] rowCells;
	/**
	 * Map keys paired by position with pelletViewIds, so desc, unita and peso of each pellet fill
	 * pel1, pel2 and pel3 of a spinner row.
	 */
	String[] pelletKeys;
	int[] pelletViewIds;
	public String[] velocityTable;
	public int[] colorValues;

	TotalShotsFile scanTask; //task di scansione bluetooth
	/**
	 * Opened by saveCsv with ';' as separator and closed there once the footer rows are written.
	 */
	CSVWriter csvWriter = null;
	/**
	 * Serialises pellet maps to the JSON strings stored under the hashString keys. loadPellets
	 * parses them back with pelletLoadGson.
	 */
	Gson pelletSaveGson           = new Gson();

	// dati delle misure

	ArrayList<HashMap<String, String>> pelletEntries;
	/**
	 * Rows for the on-screen shot table, keyed by columnKeys. refreshResults appends one row,
	 * while rebuildResultsTable and deleteShot rebuild them all. A list position equals the
	 * 0-based shot index, which the click handlers rely on.
	 */
	List<HashMap<String, String>> shotRows;
	/**
	 * Per-shot rows in m/s as split by addShotRecord. The cells are shot number, velocity, gap,
	 * time, interval, label, energy, temperature, pressure and note. Index i belongs to shot i +
	 * 1, and cell 5 is read back as the label whenever the rows are rebuilt.
	 */
	ArrayList<String[]> metricRows = new ArrayList<>();
	ArrayList<String> armiNames = new ArrayList<>();
	List<String[]> loadedRows = null;
	/**
	 * Unsplit '#'-joined form of each metricRows entry. It is saved as "listms" in
	 * onSaveInstanceState so that onCreate can split it back into savedRows.
	 */
	ArrayList<String> metricRowTexts = new ArrayList<>();
	/**
	 * Restored from "listms" in onCreate. Each entry is split on '#' into savedRows before
	 * regenerateShots runs.
	 */
	ArrayList<String> savedRowTexts = new ArrayList<>();
	/**
	 * Split saved rows that regenerateShots reads: cell 1 is velocity in m/s, 5 the label and 6
	 * energy in joules.
	 */
	ArrayList<String[]> savedRows = new ArrayList<>();
	ArrayList<String> pelletHashes = new ArrayList<>();
	/**
	 * Time of day of each shot as HH:mm:ss, which elapsedBetweenShots reads to fill deltas. Shots
	 * from a short-layout import all get loadedShotTime.
	 */
	ArrayList<String> shotTimes = new ArrayList<>();
	/**
	 * Per-shot note texts, kept at the same 0-based index as shotTimes, temperatures and
	 * pressures. An empty string means no note.
	 */
	ArrayList<String> notes = new ArrayList<>();
	/**
	 * Per-shot temperature text, empty when there is none. recordShot fills it only on hardware
	 * that reports temperature, and the edit dialog can change it.
	 */
	ArrayList<String> temperatures = new ArrayList<>();
	/**
	 * Per-shot pressure text. It starts empty for measured and simulated shots, and is set from
	 * the edit dialog or an extended-layout import.
	 */
	ArrayList<String> pressures = new ArrayList<>();

	//variabili globali
	public Integer        shotCount = 0;
	/**
	 * Velocity of the shot being recorded, in m/s. addShotRecord formats this field, not
	 * velocities[next - 1], so every caller first sets it, along with energy, velocityFps and
	 * energyFtLb, to that shot's values.
	 */
	public Double         velocity = 0.;
	public Double         velocityFps = 0.;
	public Double         maxVelocity = 0.;
	public Double         maxVelocityFps = 0.;
	public Double         minVelocity = 0.;
	public Double         minVelocityFps = 0.;
	/**
	 * Timer clock in Hz used by recordShot. A "mhz" message switches it to 64 MHz, so the same
	 * tick count then gives twice the velocity.
	 */
	public double         clockFrequency = 32E6;
	/**
	 * Sensor distance reported by "sen" and divided by 100. The sensor dialog also sets it when
	 * the typed value lies strictly between 50 and 300. recordShot multiplies the clock frequency
	 * by it.
	 */
	public Double         deviceBarrelLength = 0.;
	public Double         avgEnergyJ = 0.;
	public Double         meanEnergy = 0.;
	public Double         avgEnergyFtLb = 0.;
	public Double         pelletWeight = 0.;
	public Double         averageRate = 0.;
	public Double         velocitySpread = 0.;
	public Double         velocitySpreadFps = 0.;
	public Double         energy = 0.;
	public Double         energyFtLb = 0.;
	public Double         maxEnergy = 0.;
	public Double         minEnergy = 0.;
	public Double         maxEnergyFtLb = 0.;
	public Double         minEnergyFtLb = 0.;
	public Double         meanEnergyFootPound = 0.;
	public Double         firmwareVersion = 0.;
	public Double         hardwareVersion = 0.;
	public Double         referenceValue = 0.;
	/**
	 * Device temperature in °C with ntcOffset included, taken from "tmp" in hundredths or from the
	 * "ntc" resistance through updateTemperature. Every display adds temperatureOffset on top of
	 * it.
	 */
	public Double         baseTemperature = 0.001;
	/**
	 * User temperature offset in °C. "ofs" delivers it in tenths, and the sensor dialog sends a
	 * changed value back multiplied by 10 with "sof".
	 */
	public Double         temperatureOffset = 0.;
	/**
	 * Thermistor offset in °C that updateTemperature adds, received from "off" in tenths, so
	 * "off15" gives 1.5.
	 */
	public Double         ntcOffset = 0.;
	/**
	 * demoBatchCount counts simulateShots batches since the last reset. Each batch lowers the
	 * simulated velocities by 2 m/s more than the one before. A real connection clears the
	 * simulated data when the count is above zero.
	 */
	public int              pelletPosition = 0, demoBatchCount = 0;
	public boolean          alignment = true;
	/**
	 * Unit choice read from preference "unita_misura": "0" shows m/s and joules, and any other
	 * text shows fps and ft-lb. It is a String compared with equals, so it must not be null.
	 */
	public String     measureUnit = "0";
	public boolean          demoMode = true;
	/**
	 * Popup display time in milliseconds, kept as text and parsed with Integer.parseInt each time
	 * the popup opens.
	 */
	public String     popupDuration = "3000";
	public boolean          soundEnabled = true;
	public String     weaponName = "arma";
	public boolean          popupEnabled = true;
	public Double            batteryOffset = 0.;
	public int              selectedIndex = 0;
	/**
	 * Bonded device names are matched against these two strings. The direction of the contains
	 * test differs between autoConnectBondedDevice and onActivityResult.
	 */
	public String                               deviceFilterA = "HC-05", deviceFilterB = "JDY-31-SPP";
	public String deviceName = "", macAddress = "";
	/**
	 * recordShot rejects any computed velocity above this value, in m/s.
	 */
	public double           maxVelocityLimit = 1500;
	/**
	 * When true, each new shot's note starts as the date from formatTimestamp(2) instead of empty.
	 */
	public boolean          dateInNotes = false;
	public double    ntcValue = 0.;
	public int              shotIndex = 0;
	public Integer sensitivityValue = 0;
	/**
	 * Open/closed threshold for the vsa and vsb readings on firmware 4.0 and up. It is set by
	 * "vrf" as the raw value times 0.1.
	 */
	public double  triggerThreshold = 0.;
	/**
	 * Raw trigger value from "vrf". triggerSeekBar shows it, and the calibration dialog sends it
	 * back with "svr" when it changes.
	 */
	public Integer triggerValue = 0;
	/**
	 * Sensitivity picked on the seek bar, stored as progress × 10. It is held until the dialog's
	 * OK or auto-calibrate button sends it with "csv".
	 */
	public int     pendingSensitivity = 0;
	public int     readingCount = 0;
	public Double pressureValue = 0., coefficientValue = 0., rangeMinA = 0., rangeMinB = 0., rangeMaxA = 0., rangeMaxB = 0.; //parametri ambientali
	public String         currentFileName = "arma";
	/**
	 * Trigger value picked on the seek bar, held until OK or auto-calibrate sends it with "svr".
	 */
	public int            pendingTrigger;
	/**
	 * True while the alignment tutorial may still be shown. It is saved as "allinea" so a restored
	 * activity does not show the tutorial again.
	 */
	public Boolean aligned = true;
	public boolean          dataChanged = false;
	/**
	 * Database version from the second line of the downloaded version file. After a successful
	 * download it is stored as "dbver" if it exceeds dbVersion.
	 */
	public int remoteDbVersion = 0;
	/**
	 * Battery percentage from "bat", scaled by 1.06 and capped at 100.
	 */
	public Double batteryLevel = 0.;
	/**
	 * Locale code from preference "idioma". The value "xx" keeps the device default in
	 * setAppLocale.
	 */
	public String languageCode = "xx";
	/**
	 * Read from "lingCambio". When it is true after the settings screen returns, the locale is
	 * applied and the activity recreated.
	 */
	public boolean languageChanged = false;

    public Double vel_ms, vel_fps, avgVel_ms, avgVel_fps, maxVel_ms, maxVel_fps, minVel_ms, avgEnergy_j, minVel_fps, stdDev, spread_ms, spread_fps,
            energy_j, energy_ft, maxEnergy_j, minEnergy_j, maxEnergy_ft, minEnergy_ft, avgEnergy_ft, battery_vel;
    public Integer counter_vel;
    public String idea_vel;
    public double[] velocitaVec_vel = new double[2000];                 //vettore velocita
    public double[] velocitaVec_fps = new double[2000];
    /**
     * The note, temperature and pressure lists run parallel to the velocity arrays. Each needs an
     * entry for every shot, with an empty string when nothing was entered, because the table code
     * reads index shotCount - 1 or i.
     */
    ArrayList<String> note_vel = new ArrayList<>();               //vettore note
    ArrayList<String> temperature_vel = new ArrayList<>();        //vettore temperature
    ArrayList<String> pressioni_vel = new ArrayList<>();          //vettore pressioni
    List<HashMap<String, String>> beats_vel;
    TextView temperatureLabel, velocityView, counterView, batteryView, avg_label, avg_view, maxVelView, minVelView, stdDevView, energyView, velocityLabel,
            maxEnergyView, minEnergyView, label_energy, maxEnergyLabel, minEnergyLabel, total_view, meanEnergyLabel, fileNameLabel, avgEnergyView,
            spreadLabel, spreadView, jView;
    View chart_panel, dialogView, panelView;
    public MediaPlayer mp;
    AlertDialog.Builder builder_vel, alert_vel;
    String[] SPINNER_DATA_vel;

    /**
     * Same value as JOULE_TO_FOOT_POUND; deleteShot converts energies with this one.
     */
    public static double joulStoPiedLibbre = 0.737562149;

    TextView useEng;
    ArrayList<HashMap<String, String>> historyRows;
    Menu menu;
    /**
     * Serial-port Bluetooth link. Its data listener parses device messages, and send writes
     * commands such as "cmi", "cmp", "svr", "csv" and "cml".
     */
    public BluetoothSPP bluetooth;
    public String description;
    AlertDialog.Builder confirmBuilder;
    /**
     * Weight unit of the selected pellet. Only the exact text "gr" triggers the grain-to-gram
     * conversion of pelletWeight.
     */
    public String pelletUnit;
    AlertDialog pairDialog;
    SimpleAdapter shotRowsAdapter;
    SeekBar scaleSeekBar;
    Button cancelButton;
    TextView popupUnitText;
    TextView popupValueView;
    TextView descView2;
    TextView velocityHeaderView;
    /**
     * There is fixed room for 2000 shots, and only indexes below shotCount hold current shots.
     *
     * Each per-shot array holds at most 2000 entries, indexed by shot number minus one.
     *
     * Parallel per-shot arrays indexed by shotCount: velocity in m/s, velocity in fps, energy
     * in joules, and the interval. Fixed at 2000 entries.
     *
     * These arrays are fixed at 2000 entries, so shotCount must stay below 2000 or the writes at
     * index shotCount throw ArrayIndexOutOfBoundsException.
     */
    public double[] velocities = new double[2000];
    /**
     * velocitiesFps[i] holds velocities[i] × 3.2808399. Every path that writes a velocity also
     * writes this entry or recomputes it.
     */
    public double[] velocitiesFps = new double[2000];
    /**
     * Energy of each shot in joules, v² × pelletWeight / 2000 with pelletWeight in grams, or
     * converted from ft-lb on import.
     */
    public double[] energies = new double[2000];
    /**
     * fps twin of metricRows with the same cell order, filled by the same addShotRecord call.
     * openTable and saveCsv use it when measureUnit is not "0".
     */
    ArrayList<String[]> fpsRows = new ArrayList<>();
    public Double meanVelocityMs;
    public Double meanVelocityFps;
    public String durata;
    /**
     * Set before starting a child activity, so the next onStop keeps the connection and the next
     * onStart skips autoConnect. onStart then clears it.
     */
    public boolean activityLaunched;
    /**
     * Pellet weight as listed, before any grain-to-gram conversion of pelletWeight. It goes to the
     * ballistics screen together with pelletUnit.
     */
    public double pelletWeightAsEntered;
    /**
     * Read from characters 17 to 20 of the pellet description, or 4.5 when those characters are
     * absent. It is passed as "dia" to the ballistics screen.
     */
    public double pelletDiameter;
    /**
     * When true, showTutorial clears aligned before checking it, so the tutorial is not shown.
     */
    public boolean tutorialSeen;
    /**
     * Popup velocity colour parsed from preference "color_vel". In night mode, three stored
     * colours are replaced with lighter ones.
     */
    public int colorValue;
    /**
     * Request code for PelletActivity; its result reloads the pellet list.
     */
    private static final int PELLET_FILE = 20;
    /**
     * arma is the weapon name that loadFile takes from an imported file's name. The importers
     * write it to preference "arma" and the subtitle.
     */
    public String ogiva, arma;

    int[] itemValues;


    /**
     * Pellet maps with desc, unita and peso, in the sorted order loadPellets builds. Spinner
     * positions index into it, and posPellet picks the entry that supplies default shot labels.
     */
    ArrayList<HashMap<String, String>> lista_pallini;
    String[] items;
    AlertDialog ankoDialog;
    AlertDialog ankoDialog_rate;
    AlertDialog dialog;
    AlertDialog arma_temp_dialog;
    View dialog_layout;
    View dialog_layout2;
    SeekBar seekBarValue;
    Button dialog_button1;
    TextView text_value;
    Button dialog_button0;
    TextView mass_text;
    TextView arma_name;
    Button dialog_button2;
    EditText tip;
    public int mMainActivity_position_spinner;
    Spinner spinner_pallini;



    ArrayList<String[]> lista_valori_originali = new ArrayList<>();
    ArrayList<String[]> lista_misure_raw = new ArrayList<>();

    /**
     * Rows of the last file read by readCsvRows, with each cell still quoted. loadFile sets it to
     * null before reading so that a failed read cannot reuse an earlier file's rows.
     */
    List<String[]> csvItems = null;

    ArrayList<String> file_id = new ArrayList<>();
    ArrayList<String> temperature = new ArrayList<>();
    ArrayList<String> pressione = new ArrayList<>();

    public Integer numero_colpi2; // numero colpi, serve per sapere a quale posizione inserire i dati nei vari array

    public Double averageVeloMeter;
    public Double averageVelocity;
    public Double maxVeloMeter;
    public Double minVeloMeter;
    public Double meanEnergyJ;
    public Double spreadVeloMeter;
    public Double spreadVelocity;
    public Double averageEnergyJ;
    public Double averageEnergy;
    public Double meanEnergyFtLb;

    public int pallino_numero;
    public String subject;
    public String currentArmsName;

    List<String[]> csvRows = null;

    /**
     * Options menu captured in onCreateOptionsMenu. Until it is set, updateMenu does nothing.
     */
    Menu optionsMenu;


    TextView maxVelocityText;
    public int calibrationMode;
    /**
     * Local pellet database version from "dbver", 999 by default. A remote version above it makes
     * VersionCheckTask request a new download.
     */
    public int dbVersion;


    /**
     * Time of day built from an imported file's name, as HH:mm:ss. Every shot of a short-layout
     * import gets this time.
     */
    public String loadedShotTime;







    View content;
    View content2;
    /**
     * Shows extra calibration controls. It is toggled by entering 12.12 as the barrel length and
     * stored as "sicret".
     */
    public boolean advancedEnabled;

    /**
     * Highest announcement number already handled, read from "pub". A larger number in the version
     * file shows the announcement dialog.
     */
    public int publishedLimit;


    public String dateText;

    View content1;



    Button calibrationButton;
    TextView totalText;
    Button closeButton;

    View chartPanel;
    public boolean dataLoaded;

    /**
     * From "isBtOnStart". When false, onDestroy turns the Bluetooth adapter off if it is enabled.
     */
    public boolean btOnStart;

    // =================================================================================
    //  CAMPI DI CLASSE (FIELDS)
    // =================================================================================

    // Preferenze / impostazioni

    // Riferimenti a viste / layout
    TextView sensorAStateText;
    TextView sensorBStateText;
    TextView statusView;
    TextView lastVelocityText;
    TextView shotCountText;
    TextView batteryText;
    TextView averageLabel;
    TextView bannerView;
    TextView triggerValueText;
    TextView minVelocityText;
    TextView triggerText;
    TextView meanVelocityText;
    TextView sensitivityValueText;
    TextView devStText;
    TextView batOffText;
    TextView jouleText;
    TextView gapLabel;
    TextView maxEnergyText;
    TextView minEnergyText;
    TextView energyUnitLabel;
    TextView descLabel;
    TextView rangeMinAView;
    TextView jMinText;
    TextView rangeMaxAView;
    TextView hardVersionText;
    TextView rangeMinBView;
    TextView firmwareVersionText;
    TextView rangeMaxBView;
    TextView averageEnergyLabel;
    TextView attemptNameLabel;
    TextView meanEnergyText;
    TextView deviationLabel;
    TextView pelletText;
    TextView velocitySpreadText;
    TextView barTitleText;
    TextView tiroNumText;
    TextView weaponLabel;
    TextView tiroVelText;
    TextView gapView;
    TextView timeView;
    TextView durationView;
    TextView tiroUnitText;
    TextView temperatureText;
    TextView sensitivityLabel;
    TextView voltageAText;
    TextView voltageBText;

    EditText offsetEdit;
    EditText offsetEdit2;
    EditText barrelLengthInput;
    EditText temperatureInput;
    EditText pressureInput;
    EditText noteInput;
    EditText fileNameInput;

    Button confirmButton;
    Button sensorTestButton;
    Button testHelpButton;
    Button helpButton;
    Button deleteButton;
    Button saveShotButton;
    Button autoCalibrateButton;
    Button settingsButton;
    Button calibrationOkButton;
    Button rangeExitButton;
    Button rangeButton;
    Button confirmNameButton;
    Button cancelNameButton;

    ListView weaponListView;
    ListView shotList;

    SeekBar sensitivitySeekBar;

    ImageView batteryIconView;
    ImageView sensorImageView;

    Spinner pelletSpinner;


    View sensorDialogView;
    View sensorTestView;
    View editView;
    View rangeView;
    View popupView;
    View actionBarView;
    View armaView;
    View allertView;
    View demoPairView;



    /**
     * Main-thread handler that schedules hideResultTask. Its pending task is removed before each
     * new popup is scheduled.
     */
    Handler uiHandler;

    File documentsDir;
    File cacheFile;
    File balisticaDir;


    /**
     * Reads and writes the lifetime shot total kept in totale.txt.
     */
    TotalShotsFile totalShotsFile;

    /**
     * Keys for the cells of layout_lista_tiri, paired by position with columnViewIds. They match
     * the keys that the row builders put into shotRows.
     */
    public String[] columnKeys;
    /**
     * View ids in the order of columnKeys: shot, velocity, gap, temperature, pressure, note.
     */
    public int[] columnViewIds;

    /**
     * Sound played for each new shot when soundEnabled is true. beepPlayer2 is the warning sound.
     */
    public MediaPlayer beepPlayer;
    public MediaPlayer beepPlayer2;

    public double[] shotSpeeds = new double[2000];
    /**
     * Milliseconds since the previous shot, with 0 for a first shot. The edit dialog and the
     * stored rows show it as mm:ss.
     */
    public long[] deltas = new long[2000];
    ArrayList<String[]> pelletList = new ArrayList<>();

    public Integer shotNumber;
    /**
     * Set true by state 3 and false by states 1 and 2 of the Bluetooth state listener. updateMenu
     * and the pellet spinner read it.
     */
    public boolean connected;
    public boolean keepScreenOn;
    /**
     * Read from "info". Any value other than -1 shows the new-version notice in onCreate, which
     * then stores -1.
     */
    public int info;
    /**
     * Stored as "hc05". It becomes true once a bonded device matching the filters is found, and it
     * decides whether onCreate, onResume and autoConnect try to connect.
     */
    public boolean bluetoothEnabled;
    /**
     * Lifetime shot count loaded from totale.txt. It is raised per shot, including simulated ones,
     * and saved back in onDestroy.
     */
    public int totalShots;
    /**
     * Stored as "sicret_prog" and toggled by entering 13.13 as the barrel length. It opens the
     * pair dialog at start, reveals the battery offset field and joins the "test" messaging topic.
     */
    public boolean debugEnabled;
    public String localeTag;

    private static final String TAG = "CronoBt";

    /**
     * Request code shared by the Arma screen and the preferences screen. Both results reload
     * preferences and weapon names.
     */
    private final static int ARMA_REQUEST = 60;

    /**
     * Mode passed to saveCsv by the email menu item: mode 0 saves a new file and then shares it.
     */
    private final static int EMAIL_ATTACH = 0;
    /**
     * Mode passed to saveCsv by the export menu item: mode 1 only saves and toasts the path.
     */
    private final static int SHARE_ATTACH = 1;

    ArrayList<HashMap<String, String>> listaPellet;
    SimpleAdapter pelletAdapter;
    /**
     * Folder for CSV files, Documents/CronoBt. createDirectories points it at Documents itself
     * when a folder cannot be made.
     */
    File SDDir;
    /**
     * Folder holding totale.txt for TotalShotsFile.
     */
    File SDDirSetting;
    File SDDirBalist;
    File SDDirRoot;
    View infoButton;
    View pelletView;
    View nameView;
    EditText demoInput;
    String[] from;
    int[] to;
    TextView titleText;
    Gson pelletLoadGson = new Gson();
    /**
     * Weapon names read by loadArmi and sorted alphabetically; showWeaponList shows them.
     */
    ArrayList<String> listaArmi = new ArrayList<>();
    ArrayList<String> listms = new ArrayList<>();
    /**
     * Scratch list of "desc#unita#peso" strings that loadPellets builds only to sort the pellets.
     */
    ArrayList<String> elencoPelletAggiornatoHashString = new ArrayList<>();
    ArrayList<String> fileName = new ArrayList<>();
    ArrayList<String> note = new ArrayList<>();
    ArrayList<String> grad = new ArrayList<>();
    ArrayList<String> press = new ArrayList<>();
    /**
     * Index of the selected pellet, stored as "posPellet". loadPellets resets it to 0 when the
     * list has fewer entries.
     */
    public int posPellet;

    AlertDialog.Builder sensorDialogBuilder;


    TextView summaryText;


    /**
     * Value typed into the sensor dialog's barrel field. A value strictly between 50 and 300 sets
     * deviceBarrelLength, while 12.12 and 13.13 toggle hidden settings.
     */
    public Double  barrelLength = 0.;

    SeekBar massSeekBar;
    TextView p2View;
    TextView q2View;

    EditText batteryOffsetInput;
    TextView offsetLabel;



    Gson dataHolder = new Gson();
    AlertDialog.Builder rangeDialogBuilder;
    Button cancel_file_name_Button;
    Button confirm_file_name_Button;
    /**
     * dati_caricati is true when the shown data needs no saving. refreshResults, a shot edit and a
     * delete set it back to false, so the exit and reset dialogs offer to save.
     */
    public boolean dati_caricati = true;
    EditText fileNameDialogInput;
    View fileNameDialogView;
    /**
     * Mean velocity in m/s. computeVelocityDeviation reads it, so every path updates it first.
     */
    public Double meanVeloMeter = 0.;
    /**
     * Mean velocity in fps, normally meanVeloMeter × 3.2808399; fps imports read it directly.
     */
    public Double meanVelocity = 0.;
    /**
     * File name used by saveCsv mode 2. It comes from the name dialog, or is weaponName plus a
     * timestamp and ".csv" when the dialog is left empty.
     */
    public String nome_file_vel = "arma";
    /**
     * Standard deviation of velocities in m/s. The fps displays and the fps footer multiply it by
     * 3.2808399.
     */
    public Double velocityStdDev = 0.;


	/**
	 * Loads the announcement image and shows it in a dialog only if loading succeeds; on an error
	 * nothing is shown. The image name picks the Italian file when the device language contains
	 * "it", and the English one otherwise.
	 */
	private void showAdDialog() {
		final AlertDialog.Builder adBuilder;
		String imageUrl = prefs.getString("ad_url", "https://www.vendor.example/App/") + ( (! Locale.getDefault().getLanguage().contains("it")) ? "ad_en.jpg":"ad_it.jpg" );
		final ImageView adImage = new ImageView(this);
		adBuilder = new AlertDialog.Builder(this);
		adBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// the dialog is shown only once the image has been loaded
		Picasso.get().load(imageUrl).error(R.drawable.pub_bt45).into(adImage, new Callback() {
			@Override
			public void onSuccess() {
				adBuilder.setView(adImage);
				adBuilder.create();
				// The load callback can arrive after the activity has started finishing, and
				// showing a dialog on a finishing activity fails, so the dialog is skipped then.
				if (!MainActivity.this.isFinishing()){
					adBuilder.show();
				}
			}
			@Override
			public void onError(Exception e) {
			}
		});
	}
	/**
	 * Opens the converter with the latest shot's velocity in m/s, pellet weight in grams and
	 * energy in joules. With no shots these are the reset values of 0.
	 */
	private void launchConverter  () {
		// Launch converter
		Intent intent = new Intent(this, Convertitore.class);
		// Keeps the link open while the converter is in front; onStop reads this flag.
		activityLaunched = true;

		intent.putExtra("velocita", velocity);
		intent.putExtra("peso", pelletWeight);
		intent.putExtra("joule", energy);

		this.startActivity(intent);
	}
	/**
	 * Low-battery warning shown for "orb". It can be cancelled and has only an OK button.
	 */
	private void showBatteryAlert () {
		AlertDialog.Builder batteryAlertBuilder = new AlertDialog.Builder(this);
		batteryAlertBuilder.setTitle(R.string.attenzione);
		batteryAlertBuilder.setMessage(getString(R.string.alert_bat));
		batteryAlertBuilder.setCancelable(true);
		batteryAlertBuilder.setPositiveButton(R.string.ok, null);
		batteryAlertBuilder.show();
	}

	/**
	 * Opens the edit dialog for the shot at list position pos, which is also its index in the
	 * per-shot lists. Saving writes the changed temperature, pressure and note texts and marks the
	 * session unsaved. It then rebuilds the stored rows and the table, because addShotRecord
	 * copies those texts into metricRows and fpsRows.
	 */
	private void showEditDialog(final int pos) {

		// A view can have only one parent. If sensorDialogView is still attached to the previous
		// dialog, setView would fail when the new dialog is shown.
		if (editView != null) {
			ViewGroup parent = (ViewGroup) editView.getParent();
			if (parent != null)
				parent.removeView(editView);
		}

		editDialogBuilder = new AlertDialog.Builder(this);
		editDialogBuilder.setView(editView);
		editDialogBuilder.setCancelable(false);
		editDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				editDialog.dismiss();
			}
		});

		// The button listeners below are set again on every opening so that they capture this pos;
		// the buttons belong to the reused editView.
		editDialog = editDialogBuilder.create();

		// --- Delete button ---
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editDialog.dismiss();
				confirmDeleteShot(pos);
			}
		});

		// --- OK button ---
		saveShotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String typedText = temperatureInput.getText().toString().trim();

				// ---- TEMPERATURE ----
				if (!typedText.equals(temperatures.get(pos))) {
					// An empty field clears the temperature. A lone "." or "-" is not stored, so
					// the previous value stays.
					if (typedText.length() > 0) {
						if (!typedText.equals(".") && !typedText.equals("-")) {
							temperatures.set(pos, typedText);
						}
					} else {
						temperatures.set(pos, "");
					}
				}

				// ---- PRESSURE ----
				typedText = pressureInput.getText().toString().trim();
				if (!typedText.equals(pressures.get(pos))) {
					if (typedText.length() > 0) {
						pressures.set(pos, typedText);
					} else {
						pressures.set(pos, "");
					}
				}

				// ---- NOTES ----
				typedText = noteInput.getText().toString();
				// Notes are not trimmed, so leading and trailing spaces are kept as typed.
				if (!typedText.equals(notes.get(pos))) {
					notes.set(pos, typedText);
				}

				temperatureInput.setText("");
				pressureInput.setText("");
				noteInput.setText("");
				editDialog.dismiss();
				dati_caricati = false;

				// reloadShotRecords runs addShotRecord again for every shot, so metricRows and
				// fpsRows pick up the new texts. rebuildResultsTable then redraws the on-screen
				// rows from the same lists.
				reloadShotRecords();
				rebuildResultsTable();
			}
		});

		// The values are loaded after show. The fields belong to editView, so they fill in the
		// dialog already on screen.
		editDialog.show();

		// ---- Load values ----
		HashMap<String, String> row = shotRows.get(pos);

		// The "tiro" cell is "# n"; dropping its first character leaves " n".
		tiroNumText.setText(Objects.requireNonNull(row.get("tiro")).substring(1));
		tiroVelText.setText(row.get("vel"));
		gapView.setText(row.get("gap"));

		if (measureUnit.equals("0"))
			tiroUnitText.setText("m/s");
		else
			tiroUnitText.setText("fps");

		timeView.setText(shotTimes.get(pos));

		SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
		durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// deltas are durations, so formatting them in UTC avoids a time-zone shift: 75000 ms shows
		// as 01:15. An interval of an hour or more shows only its minutes within the hour.
		durationView.setText(durationFormat.format(new Date(deltas[pos])));

		// ---- Notes ----
		pressureInput.setText(pressures.get(pos));
		temperatureInput.setText(temperatures.get(pos));
		noteInput.setText(notes.get(pos));

		// The item click disabled the list; it is enabled again as soon as this dialog is up.
		shotList.setEnabled(true);
	}

	/**
	 * Asks for storage access with request code 1, or creates the folders at once when access is
	 * already granted. Up to API 32 it checks external-storage read; newer versions check
	 * image-media read. onRequestPermissionsResult creates the folders after a grant.
	 */
	private void checkStoragePermission (Activity activity){
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
	        // Storage permission not granted yet
	        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            // Requesting permissions
	            ActivityCompat.requestPermissions(
	                    activity,
	                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    1);
	        }else{
	        	createDirectories();
	        }
	    } else {
		    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
			    ActivityCompat.requestPermissions(
					    activity,
					    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
					    1);
		    }else{
			    createDirectories();
		    }
	    }
	}

	// connects to the first bonded device whose name matches one of the known modules
	private void autoConnectBondedDevice() {
		BluetoothAdapter adapter = bluetooth.getBluetoothAdapter();
		try {
			// getBondedDevices can throw SecurityException without the connect permission, and a
			// missing adapter throws NullPointerException. Both are only logged.
			Iterator<BluetoothDevice> iterator = adapter.getBondedDevices().iterator();
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				Log.i("App_Pair", "bonded device: " + device.getName());
				if (device.getName() == null) continue;
				// The test is filter.contains(name), so a bonded name equal to a filter, or any
				// part of one, matches. autoConnect is then given the filter string, not the
				// device name.
				if (deviceFilterA.contains(device.getName())) {
					bluetooth.autoConnect(deviceFilterA);
					return;
				}
				if (deviceFilterB.contains(device.getName())) {
					bluetooth.autoConnect(deviceFilterB);
					return;
				}
			}
		} catch (NullPointerException | SecurityException e1) {
			Log.i("App_Pair", "bonded device: errore autoconnect");
		}
	}

	/**
	 * Converts ntcValue, the thermistor resistance in ohms sent by "ntc", to °C with the Beta
	 * equation. At 10000 Ω the logarithm is 0, so the result is 1024145.25 / 3435 = 298.15 K,
	 * which is 25 °C plus ntcOffset.
	 */
	private void updateTemperature(){
		// NTC thermistor: 10 kOhm at 25 °C, Beta 3435
		baseTemperature = 1024145.2499999999 / (Math.log(ntcValue / 10000.0) * 298.15 + 3435.0) - 273.15 + ntcOffset;
		// The shown value adds temperatureOffset on top of ntcOffset, so baseTemperature itself excludes
		// temperatureOffset.
		temperatureText.setText(String.format(Locale.getDefault(),"%.1f", baseTemperature + temperatureOffset));
		// The label is shown only for hardware versions in [4.0, 5.0) or at least 5.18. Nothing here hides
		// it again once it is visible.
		if (((hardwareVersion >= 4.0) && (hardwareVersion < 5.0))	||  (hardwareVersion >= 5.18)) {
			if(temperatureText.getVisibility() == View.INVISIBLE) {
				temperatureText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
				temperatureText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the stored rows for shot number next (1-based). The values come from the current
	 * velocity, energy, velocityFps and energyFtLb fields and from the per-shot lists at index
	 * next - 1. It appends an m/s row to metricRows and metricRowTexts and an fps row to fpsRows.
	 * An empty label becomes the selected pellet's description, unit and weight.
	 */
	private void addShotRecord(Integer next, String label){
		HashMap<String,String> pellet = lista_pallini.get(posPellet);
		// A single space instead of an empty note keeps the last cell. String.split drops trailing
		// empty strings, so a row ending in "#" would give 9 cells instead of 10, and readers of
		// cell 9 would fail.
		String noteText = " ";

		if(!notes.get(next-1).isEmpty()){
			noteText = notes.get(next-1);
		}
		String noteCell;
		noteCell = noteText;

		SimpleDateFormat fileFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
		fileFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The interval is formatted as mm:ss in UTC from deltas, so 20000 ms becomes 00:20.
		Date fileTime = new Date(deltas[next-1]);

		// The label fills cell 5. selectPelletFromLastShot later parses that cell back into
		// description, unit and weight, so the label keeps the form "desc  unit weight".
		if(label.isEmpty()){
			label = pellet.get("desc") + "  " + pellet.get("unita") + " " + pellet.get("peso");
		}

			double velocityGap;
			// gap is this shot minus the previous one: 281.40 after 280.00 gives +1.40, and the
			// first shot gets +0.00.
			if (next > 1) {
				velocityGap = (velocities[next - 1] - velocities[next - 2]);
			} else {
				velocityGap = 0.;
			}
			//prepara celle array per inserimento valori nella ListView
			String shotView = next.toString().trim() + "#" +
					String.format(Locale.getDefault(), "%.2f", velocity) + "#" +
					String.format(Locale.getDefault(), "%+.2f", velocityGap) + "#" + //differenza di velocità tra due tiri consecutivi
					shotTimes.get(next - 1) + "#" + fileFormat.format(fileTime) + "#" +
					label + "#" + String.format(Locale.getDefault(), "%.2f", energy) + "#" +
					temperatures.get(next - 1) + "#" + pressures.get(next-1) + "#" + noteCell;

			// Fields are joined with '#', so a '#' inside a note or description splits into an
			// extra cell. rowCells is reused for the fps row just below.
			rowCells = shotView.split("#");

			metricRows.add(rowCells);
			metricRowTexts.add(shotView);

			if (next > 1)
				velocityGap = (velocitiesFps[next - 1] - velocitiesFps[next - 2]);
			else
				velocityGap = 0;

			String shotViewFps = next.toString().trim() + "#" +
					String.format(Locale.getDefault(), "%.1f", velocityFps) + "#" +
					String.format(Locale.getDefault(), "%+.1f", velocityGap) + "#" +
					shotTimes.get(next - 1) + "#" + fileFormat.format(fileTime) + "#" +
					label + "#" + String.format(Locale.getDefault(), "%.2f", energyFtLb) + "#" +
					temperatures.get(next-1) + "#" + pressures.get(next-1) + "#" + noteCell;

			rowCells = shotViewFps.split("#");

			// The fps rows in fpsRows stay index-aligned with the m/s rows in metricRows, so the
			// table can switch units without recomputing.
			fpsRows.add(rowCells);
	}

	/**
	 * Both time texts must already be in shotTimes: 10:00:00 then 10:00:45 gives 45000. A text
	 * that fails to parse leaves its date null, and requireNonNull then throws
	 * NullPointerException.
	 */
	private long elapsedBetweenShots (int i){
    	long diffTime = 0;
    	// shotTimes hold times of day as HH:mm:ss, and the result is in milliseconds. A pair
    	// spanning midnight gives a negative value.
    	if ( i == 0 ) {
			diffTime = 0;
		} else {
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			Date date = null, date2 = null;
			try {
				date = timeFormat.parse(shotTimes.get( i - 1 ));
				date2 = timeFormat.parse(shotTimes.get(i));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			Objects.requireNonNull(date2);
			diffTime = date2.getTime() - Objects.requireNonNull(date).getTime();
		}
		return diffTime;
	}

    /**
     * Refreshes the screen after a shot. arg 0 also shows the result popup and plays the sound if
     * enabled. arg 0 or 1 appends the latest shot to the table. arg 2 or higher only refreshes the
     * values. shotCount must be at least 1 when arg is below 2.
     */
    private void refreshResults(int arg)
    {
        // arg 0 is a live shot from the device; arg 1 is used by simulation, restore and import
        // for each added shot.
        if (arg == 0) {
            showResultPopup();

            if (soundEnabled) {
                beepPlayer.start();
            }
        }

        shotCountText.setText(String.format(Locale.getDefault(), "%d", shotCount));
        // velocityStdDev is kept in m/s, so the fps view scales it by 3.2808399 at every display.
        devStText.setText(String.format(Locale.getDefault(), "%.2f", measureUnit.equals("0") ? velocityStdDev : velocityStdDev * 3.2808399));
        batteryText.setText(String.format(Locale.getDefault(), "%.0f", batteryLevel).concat("%"));
        double gap = 0.0;
        // measureUnit "0" selects metric units and any other value selects fps. It must not be null.
        if(measureUnit.equals("0")) {
            //Velocità metri/sec
            if (shotCount > 1) gap = velocities[shotCount - 1] - velocities[shotCount - 2];

            // Only arg 0 and 1 add a table row. Importers call arg 2 at the end, after their rows
            // were already added one at a time with arg 1.
            if (arg < 2) {  // inserisci nella lista della tabella i dati dello sparo
                HashMap<String, String> datum_vel = new HashMap<>();
                datum_vel.put("tiro", "# " + shotCount.toString());
                datum_vel.put("vel", String.format(Locale.getDefault(), "%.2f", velocity));
                datum_vel.put("gap", String.format(Locale.getDefault(), "%+.2f", gap));
                //controllo che le temperature siano state inserite
                if (temperatures.get(shotCount - 1).isEmpty()) datum_vel.put("temp", "");
                else datum_vel.put("temp", "t " + temperatures.get(shotCount - 1));
                if (pressures.get(shotCount - 1).isEmpty())
                    datum_vel.put("pres", "");
                else
                    datum_vel.put("pres", "p " + pressures.get(shotCount - 1));
                datum_vel.put("nota", notes.get(shotCount - 1));
                shotRows.add(datum_vel);
                refreshShotList();
            }
            lastVelocityText.setText(String.format(Locale.getDefault(), "%.2f", velocity));
            meanVelocityText.setText(String.format(Locale.getDefault(), "%.2f", meanVeloMeter));
            maxVelocityText.setText(String.format(Locale.getDefault(), "%.2f", maxVelocity));
            minVelocityText.setText(String.format(Locale.getDefault(), "%.2f", minVelocity));
            jouleText.setText(String.format(Locale.getDefault(), "%.2f", energy));
            maxEnergyText.setText(String.format(Locale.getDefault(), "%.2f", maxEnergy));
            minEnergyText.setText(String.format(Locale.getDefault(), "%.2f", minEnergy));
            meanEnergyText.setText(String.format(Locale.getDefault(), "%.2f", meanEnergy));
            velocitySpreadText.setText(String.format(Locale.getDefault(), "%.2f", velocitySpread));
        }
        else{
            //velocità fps
            if (shotCount > 1) gap = velocitiesFps[shotCount - 1] - velocitiesFps[shotCount - 2];

            if (arg < 2) {  // inserisci nella lista della tabella i dati dello sparo

                HashMap<String, String> datum_vel = new HashMap<>();
                datum_vel.put("tiro", "# " + shotCount.toString());
                datum_vel.put("vel", String.format(Locale.getDefault(), "%.1f", velocityFps));
                datum_vel.put("gap", String.format(Locale.getDefault(), "%+.1f", gap));
                //controllo che le temperature siano state inserite
                if (temperatures.get(shotCount - 1).isEmpty()) datum_vel.put("temp", "");
                else datum_vel.put("temp", "t " + temperatures.get(shotCount - 1));
                if (pressures.get(shotCount - 1).isEmpty())
                    datum_vel.put("pres", "");
                else
                    datum_vel.put("pres", "p " + pressures.get(shotCount - 1));
                datum_vel.put("nota", notes.get(shotCount - 1));

                shotRows.add(datum_vel);

                refreshShotList();
            }
            lastVelocityText.setText(String.format(Locale.getDefault(), "%.1f", velocityFps));
            meanVelocityText.setText(String.format(Locale.getDefault(), "%.1f", meanVelocity));
            maxVelocityText.setText(String.format(Locale.getDefault(), "%.1f", maxVelocityFps));
            minVelocityText.setText(String.format(Locale.getDefault(), "%.1f", minVelocityFps));
            jouleText.setText(String.format(Locale.getDefault(), "%.2f", energyFtLb));
            maxEnergyText.setText(String.format(Locale.getDefault(), "%.2f", maxEnergyFtLb));
            minEnergyText.setText(String.format(Locale.getDefault(), "%.2f", minEnergyFtLb));
            meanEnergyText.setText(String.format(Locale.getDefault(), "%.2f", meanEnergyFootPound));
            velocitySpreadText.setText(String.format(Locale.getDefault(), "%.1f", velocitySpreadFps));
        }
        // Every refresh marks the session unsaved. The importers call this and then set
        // dati_caricati back to true.
        dati_caricati = false;
        // Menu items depend on shotCount, so they are updated after each shot.
        updateMenu();
    }

    /**
     * Sets the labels for the current unit and, with at least one shot, rebuilds every table row
     * from the arrays and lists and shows the statistics again. With no shots only the labels
     * change, and shotRows and the readouts keep their contents. loadPreferences calls it, so a
     * unit change in settings shows at once.
     */
    private void rebuildResultsTable() {

        shotCountText.setText(String.format(Locale.getDefault(), "%d", shotCount));

        double gap = 0.0;
        if(measureUnit.equals("0")) {
            velocityLabel.setText(R.string.Velocita_ms);
            avg_label.setText(R.string.media);
            label_energy.setText(R.string.joule);
            maxEnergyLabel.setText(R.string.j_max);
            meanEnergyLabel.setText(R.string.joule_media);
            minEnergyLabel.setText(R.string.j_min);
            spreadLabel.setText(R.string.scarto_max);

            if (shotCount > 0) {
                // shotRows is cleared before the loop so rows are not doubled. refreshShotList
                // then attaches a new adapter over it.
                shotRows.clear();
                for (int i = 0; i < shotCount; i++) {
                    // gap carries over between loop passes, so the first row keeps 0 and each
                    // later row shows its difference from the row before.
                    if (i > 0) gap = velocities[i] - velocities[i - 1];
                    HashMap<String, String> datum_vel = new HashMap<>();
                    datum_vel.put("tiro", "# " + (i + 1));
                    datum_vel.put("vel", String.format(Locale.getDefault(), "%.2f", velocities[i]));
                    datum_vel.put("gap", String.format(Locale.getDefault(), "%+.2f", gap));
                    if (temperatures.get(i).isEmpty()) datum_vel.put("temp", "");
                    else datum_vel.put("temp", "t " + temperatures.get(i));
                    if (pressures.get(i).isEmpty())
                        datum_vel.put("pres", "");
                    else
                        datum_vel.put("pres", "p " + pressures.get(i));
                    datum_vel.put("nota", notes.get(i));
                    shotRows.add(datum_vel);
                }
                refreshShotList();
                devStText.setText(String.format(Locale.getDefault(), "%.2f", velocityStdDev));
                lastVelocityText.setText(String.format(Locale.getDefault(), "%.2f", velocity));
                meanVelocityText.setText(String.format(Locale.getDefault(), "%.2f", meanVeloMeter));
                maxVelocityText.setText(String.format(Locale.getDefault(), "%.2f", maxVelocity));
                minVelocityText.setText(String.format(Locale.getDefault(), "%.2f", minVelocity));
                jouleText.setText(String.format(Locale.getDefault(), "%.2f", energy));
                maxEnergyText.setText(String.format(Locale.getDefault(), "%.2f", maxEnergy));
                minEnergyText.setText(String.format(Locale.getDefault(), "%.2f", minEnergy));
                meanEnergyText.setText(String.format(Locale.getDefault(), "%.2f", meanEnergy));
                velocitySpreadText.setText(String.format(Locale.getDefault(), "%.2f", velocitySpread));
            }
        }
        else
        {
            velocityLabel.setText(R.string.velocita_fps);
            avg_label.setText(R.string.media_fps);
            label_energy.setText(R.string.ft_lb);
            maxEnergyLabel.setText(R.string.ft_max);
            meanEnergyLabel.setText(getString(R.string.media_ft));
            minEnergyLabel.setText(R.string.ft_min);
            spreadLabel.setText(R.string.scarto_max);

            if (shotCount > 0) {
                shotRows.clear();
                for (int i = 0; i < shotCount; i++) {
                    if (i > 0) gap = velocitiesFps[i] - velocitiesFps[i - 1];
                    HashMap<String, String> datum_vel = new HashMap<>();
                    datum_vel.put("tiro", "# " + (i + 1));
                    datum_vel.put("vel", String.format(Locale.getDefault(), "%.1f", velocitiesFps[i]));
                    datum_vel.put("gap", String.format(Locale.getDefault(), "%+.1f", gap));

                    if (temperatures.get(i).isEmpty()) datum_vel.put("temp", "");
                    else datum_vel.put("temp", "t " + temperatures.get(i));
                    if (pressures.get(i).isEmpty())
                        datum_vel.put("pres", "");
                    else
                        datum_vel.put("pres", "p " + pressures.get(i));
                    datum_vel.put("nota", notes.get(i));

                    shotRows.add(datum_vel);
                }
                refreshShotList();

                devStText.setText(String.format(Locale.getDefault(), "%.2f", velocityStdDev * 3.2808399));
                lastVelocityText.setText(String.format(Locale.getDefault(), "%.1f", velocityFps));
                meanVelocityText.setText(String.format(Locale.getDefault(), "%.1f", meanVelocity));
                maxVelocityText.setText(String.format(Locale.getDefault(), "%.1f", maxVelocityFps));
                minVelocityText.setText(String.format(Locale.getDefault(), "%.1f", minVelocityFps));
                jouleText.setText(String.format(Locale.getDefault(), "%.2f", energyFtLb));
                maxEnergyText.setText(String.format(Locale.getDefault(), "%.2f", maxEnergyFtLb));
                minEnergyText.setText(String.format(Locale.getDefault(), "%.2f", minEnergyFtLb));
                meanEnergyText.setText(String.format(Locale.getDefault(), "%.2f", meanEnergyFootPound));
                velocitySpreadText.setText(String.format(Locale.getDefault(), "%.1f", velocitySpreadFps));
            }
        }
    }

    /**
     * Before leaving, offers to save unless the data is already saved. Both answers end in
     * chooseFileToLoad. The dialog cannot be cancelled, so the user must pick one.
     */
    private void confirmSaveBeforeLoad(){

        if(!dati_caricati) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attenzione)
                    .setMessage(R.string.sessione_salva)
                    .setCancelable(false)
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        // saveCsv(1) must run before chooseFileToLoad so the session is written before
                        // leaving.
                        saveCsv(1);
                        chooseFileToLoad();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            chooseFileToLoad();
                        }
                    })
                    .show();
        }
        else
        {
            chooseFileToLoad();
        }
    }

    /**
     * Opens this app's system settings page with request code 1 so the user can grant storage by
     * hand. Cancel only logs.
     */
    private void showStoragePermissionDialog(){
        new AlertDialog.Builder(this)
                .setTitle("RICHIESTA PERMESSO")
                .setMessage("Non è stato concesso il permesso per l'accesso agli archivi! Cliccando OK, si aprirà la pagina dei permessi per concederli manualmente.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The "package:" URI with this app's package name selects its own detail
                        // page.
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

    /**
     * Same settings page as the storage dialog, opened with request code 2. onActivityResult has
     * no branch for that code, and on return onResume reloads preferences.
     */
    private void showBluetoothPermissionDialog(){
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
     * Asks for a file name and saves with saveCsv mode 2 under that name in SDDir. The hint shows
     * the weapon name. An empty entry becomes weaponName plus formatTimestamp(0) plus ".csv",
     * while a typed name is used exactly as typed, with no extension added.
     */
    private void getfilename_dialog(){

        nome_file_vel = weaponName;
        // A view can have only one parent. fileNameDialogView is reused on every call, so it is detached
        // from the previous dialog first. Otherwise setView would fail when the view is added.
        if (fileNameDialogView != null) {
            ViewGroup parent = (ViewGroup) fileNameDialogView.getParent();
            if (parent != null) {
                parent.removeView(fileNameDialogView);
            }
        }
        fileNameDialogInput.setHint(nome_file_vel);
        fileNameLabel.setText(R.string.nome_att);
        fileNameLabel.setTextColor(getResources().getColor(R.color.button_press));

        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        mDialog.setCancelable(false);
        mDialog.setView(fileNameDialogView);

        cancel_file_name_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        confirm_file_name_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nome_file_vel = fileNameDialogInput.getText().toString();
                if (nome_file_vel.length() < 1) {
                    nome_file_vel = weaponName + formatTimestamp(0)+".csv";
                }
                saveCsv(2);
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * Same API 32 split as checkStoragePermission, but it only checks and never requests.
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
     * From API 31 the scan permission decides, and below that the legacy Bluetooth permission
     * does. The connect permission is not part of this check.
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
     * Opens the system document picker for any file type with request code 10, and
     * onActivityResult loads the picked file. The starting-folder hint is set only from API 26,
     * where EXTRA_INITIAL_URI exists.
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
     * Same save prompt as confirmSaveBeforeLoad, but it ends in reset(). When nothing is unsaved it resets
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


    /**
     * Removes the shot at 0-based position and recomputes everything from the shots that remain.
     * Arrays are compacted, per-shot lists shifted, shotCount lowered, and table rows, intervals
     * and stored rows rebuilt. Mean, deviation, extremes and spread are then recalculated.
     * confirmDeleteShot sends the only remaining shot to reset instead, so shotCount is at least 1
     * after the decrement and the averages never divide by zero.
     */
    private void deleteShot(int position)
    {
        dati_caricati = false;
        // Copies are taken first because the compaction writes into the same arrays it reads.
        double[] velocitiesCopy = new double[2000];
        double[] energiesCopy = new double[2000];
        long[] deltasCopy = new long[2000];
        for (int i = 0; i < 2000; i++)
        {
            velocitiesCopy[i] = velocities[i];
            energiesCopy[i] = energies[i];
            deltasCopy[i] = deltas[i];
        }

        // Compact the arrays, skipping the deleted shot
        int target = 0;
        // At source == position the index jumps one ahead, so each later entry moves down one
        // slot. The final slot keeps its old value, which lies beyond shotCount and is not read.
        for (int source = 0; source < 2000; source++)
        {
            if (position == source)
            {
                source++;
            }
            velocities[target] = velocitiesCopy[source];
            energies[target] = energiesCopy[source];
            deltas[target] = deltasCopy[source];
            target++;
        }

        // Shift the per-shot lists down over the deleted entry
        for (int i = position; i < shotTimes.size(); i++)
        {
            // The lists keep their length. Each entry from position on takes the next one's value
            // and the last entry stays duplicated, and only the first shotCount entries are read
            // below.
            if (i + 1 < shotTimes.size())
            {
                shotTimes.set(i, shotTimes.get(i + 1));
                notes.set(i, notes.get(i + 1));
                temperatures.set(i, temperatures.get(i + 1));
                pressures.set(i, pressures.get(i + 1));
            }
        }

        shotCount = shotCount - 1;
        shotRows.clear();

        double gap = 0.0;
        for (int i = 0; i < shotCount; i++)
        {
            if (i > 0)
            {
                gap = velocities[i] - velocities[i - 1];
            }
            HashMap<String, String> row = new HashMap<>();
            row.put("tiro", "# " + (i + 1));
            row.put("vel", String.format(Locale.getDefault(), "%.2f", velocities[i]));
            row.put("gap", String.format(Locale.getDefault(), "%+.2f", gap));
            if (temperatures.get(i).isEmpty())
            {
                row.put("temp", "");
            } else
            {
                row.put("temp", "T " + temperatures.get(i));
            }
            if (pressures.get(i).isEmpty())
            {
                row.put("pres", "");
            } else
            {
                row.put("pres", "P " + pressures.get(i));
            }
            row.put("nota", notes.get(i));
            shotRows.add(row);
            // Intervals are recomputed from the shifted times. With shots at 10:00:00, 10:00:20
            // and 10:00:50, deleting the middle one gives the last an interval of 50000 ms.
            deltas[i] = elapsedBetweenShots(i);
        }

        refreshShotList();
        reloadShotRecordsExcept(position);

        // This runs after reloadShotRecordsExcept, which leaves velocity and energy on each
        // shot's values in turn, so the fields are set again here from the last remaining shot and
        // must stay in this order.
        velocity = velocities[shotCount - 1];
        velocityFps = velocity * 3.2808399;

        // velocitiesFps is rebuilt from velocities because the compaction above moved only the
        // m/s, energy and interval arrays.
        double cumulativeVel = 0.0;
        for (int i = 0; i < shotCount; i++)
        {
            velocitiesFps[i] = velocities[i] * 3.2808399;
            cumulativeVel += velocities[i];
        }
        meanVeloMeter = cumulativeVel / shotCount;
        meanVelocity = meanVeloMeter * 3.2808399;

        computeVelocityDeviation();

        energy = energies[shotCount - 1];

        double cumulativeEnergy = 0.0;
        for (int i = 0; i < shotCount; i++)
        {
            cumulativeEnergy += energies[i];
        }
        meanEnergy = cumulativeEnergy / shotCount;
        meanEnergyFootPound = meanEnergy * joulStoPiedLibbre;
        energyFtLb = energy * joulStoPiedLibbre;

        // Max restarts from 0 and min from the first remaining shot, so the deleted shot's values
        // cannot remain as extremes.
        maxEnergy = 0.0;
        maxVelocity = 0.0;
        for (int i = 0; i < shotCount; i++)
        {
            if (i == 0)
            {
                minVelocity = velocities[i];
                minEnergy = energies[i];
            }
            if (energies[i] > maxEnergy)
            {
                maxEnergy = energies[i];
            }
            if (energies[i] < minEnergy)
            {
                minEnergy = energies[i];
            }
            if (velocities[i] > maxVelocity)
            {
                maxVelocity = velocities[i];
            }
            if (velocities[i] < minVelocity)
            {
                minVelocity = velocities[i];
            }
        }

        maxVelocityFps = maxVelocity * 3.2808399;
        minVelocityFps = minVelocity * 3.2808399;
        maxEnergyFtLb = maxEnergy * joulStoPiedLibbre;
        minEnergyFtLb = minEnergy * joulStoPiedLibbre;
        // These hold the velocity spread, max minus min: velocitySpread is in m/s
        // and velocitySpreadFps in ft/s.
        velocitySpread = maxVelocity - minVelocity;
        velocitySpreadFps = maxVelocityFps - minVelocityFps;

        rebuildResultsTable();
    }

    /**
     * Rebuilds metricRows, metricRowTexts and fpsRows without the row at position. Each row keeps
     * its own label from cell 5, so labels from an import survive. The skip works like
     * deleteShot's: at i == position the index moves past it.
     */
    private void reloadShotRecordsExcept(int position)
    {
        ArrayList<String[]> existingRows = new ArrayList<>();
        int size = metricRows.size();

        for (int i = 0; i < size; i++)
        {
            if (i == position)
            {
                i++;
            }
            if (i < size)
            {
                existingRows.add(metricRows.get(i));
            }
        }
        metricRows.clear();
        metricRowTexts.clear();
        fpsRows.clear();

        // This needs the arrays already compacted and shotCount already lowered, because shot j
        // is read from velocities[j] and from existingRows, which no longer has the deleted row.
        for (int j = 0; j < shotCount; j++)
        {
            String[] row2 = existingRows.get(j);

            velocity = velocities[j];
            energy = energies[j];

            velocityFps = velocity * 3.2808399;
            energyFtLb = energy * JOULE_TO_FOOT_POUND;
            addShotRecord(j + 1, row2[5]);
        }
    }

    /**
     * Rebuilds every stored row so the rows carry changed temperature, pressure and note texts,
     * keeping each label from cell 5. It leaves velocity and energy on the last shot's values,
     * which the readouts then show.
     */
    private void reloadShotRecords()
    {
        // A copy is taken because metricRows is cleared before addShotRecord appends to it again.
        ArrayList<String[]> existingRows = new ArrayList<>();

        for (int i = 0; i < metricRows  .size(); i++)
        {
            existingRows.add(metricRows.get(i));
        }
        metricRows  .clear();
        metricRowTexts  .clear();
      fpsRows  .clear();


        for (int j = 0; j < shotCount; j++)
        {
            String[] row2 = existingRows.get(j);

            velocity = velocities[j];
            energy = energies[j];

            velocityFps = velocity * 3.2808399;
            energyFtLb = energy * JOULE_TO_FOOT_POUND;
            addShotRecord(j + 1, row2[5]);
        }
    }

    /**
     * Attaches a new adapter over shotRows and scrolls to the last row. A tap opens the edit
     * dialog and a long press asks to delete, both with the row position as the 0-based shot
     * index.
     */
    private void refreshShotList()
    {
        shotRowsAdapter = new SimpleAdapter(this, shotRows, R.layout.layout_lista_tiri, columnKeys, columnViewIds);
        shotList.setAdapter(shotRowsAdapter);
        shotList.setSelection(shotRows.size() - 1);
        shotList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {

                confirmDeleteShot(position);
                return true;
            }
        });

        shotList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                shotList.setEnabled(false);
                showEditDialog(position);
            }
        });
    }

    /**
     * Rebuilds a session after a restart from savedRows, which hold the m/s rows. Each row gives
     * velocity from cell 1 and energy from cell 6. Times, notes, temperatures, pressures and
     * deltas were already restored in onCreate, where addShotRecord finds them. Max and min start
     * from the current field values, which are 0 in a newly created activity.
     */
    private void regenerateShots()
    {
        try
        {
            for (int i = 0; i < savedRows.size(); i++)
            {
                shotCount = i + 1;

                String[] row = savedRows.get(i);

                // Cells were formatted with the default locale, so "280,40" becomes "280.40" for
                // parseDouble.
                row[1] = row[1].replace(",", ".");
                row[6] = row[6].replace(",", ".");

                velocity = Double.parseDouble(row[1]);
                velocityFps = velocity * 3.2808399;

                energy = Double.parseDouble(row[6]);
                energyFtLb = energy * JOULE_TO_FOOT_POUND;

                velocities[i] = velocity;
                velocitiesFps[i] = velocityFps;
                energies[i] = energy;

                if (shotCount == 1)
                {
                    minVelocity = velocity;
                    minEnergy = energy;
                }
                if (energy > maxEnergy)
                {
                    maxEnergy = energy;
                }
                if (energy < minEnergy)
                {
                    minEnergy = energy;
                }
                if (velocity > maxVelocity)
                {
                    maxVelocity = velocity;
                }
                if (velocity < minVelocity)
                {
                    minVelocity = velocity;
                }
                // The saved label in cell 5 is passed on, so a label from an imported file
                // survives the restart.
                addShotRecord(shotCount, row[5]);
            }

            double cumulativeEnergy = 0;
            double cumulativeVel = 0;
            for (int i = 0; i < shotCount; i++)
            {
                cumulativeVel = cumulativeVel + velocities[i];
            }
            meanVeloMeter = cumulativeVel / shotCount;
            meanVelocity = meanVeloMeter * 3.2808399;

            computeVelocityDeviation();

            for (int i = 0; i < shotCount; i++)
            {
                cumulativeEnergy = cumulativeEnergy + energies[i];
            }
            meanEnergy = cumulativeEnergy / shotCount;
            meanEnergyFootPound = meanEnergy * JOULE_TO_FOOT_POUND;

            maxVelocityFps = maxVelocity * 3.2808399;
            minVelocityFps = minVelocity * 3.2808399;

            maxEnergyFtLb = maxEnergy * JOULE_TO_FOOT_POUND;
            minEnergyFtLb = minEnergy * JOULE_TO_FOOT_POUND;

            velocitySpread = maxVelocity - minVelocity;
            velocitySpreadFps = maxVelocityFps - minVelocityFps;

            // Visualizza i risultati
            refreshResults(1);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // A saved row with fewer than 7 cells throws on its index; shots restored before it
            // stay, and the statistics are not recomputed.
            Toast.makeText(MainActivity.this, R.string.errore_rigenerazione, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers pairing or demo use. Pairing needs Bluetooth permission, then starts the Pair screen
     * and finishes this activity; without permission it shows the permission dialog.
     */
    private void showPairDialog()
    {
// A view can have only one parent, and demoPairView is reused by every pair dialog, so it is
// detached from the previous dialog before setView adds it again.
if(demoPairView !=null)
{
    ViewGroup parent = (ViewGroup) demoPairView.getParent();
    if (parent != null)
    {
        parent.removeView(demoPairView);
    }
}
        View dialogView = this.demoPairView;
        Objects.requireNonNull(dialogView);
        Button closeDialogButton =   dialogView.findViewById(R.id.b_D_demo);
        Button pairButton =   this.demoPairView.findViewById(R.id.b_D_Accoppia);
        AlertDialog.Builder pairDialogBuilder = new AlertDialog.Builder(this);
        pairDialogBuilder.setView(this.demoPairView);
        pairDialog =    pairDialogBuilder.create();
        pairDialog.show();


closeDialogButton.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v)
                                         {
                                             pairDialog.dismiss();
                                         }
                                     }
);


        pairButton.setOnClickListener(new View.OnClickListener()
                                         {
                                             @Override
                                             public void onClick(View v)
                                             {
                                                 if (checkBluetoothPermission())
                                                 {
                                                     pairDialog.dismiss();
                                                     Intent pairIntent2 = new Intent(MainActivity.this, Pair.class);
                                                     startActivity(pairIntent2);
                                                     MainActivity.this.finish();
                                                 } else
                                                 {
                                                     showBluetoothPermissionDialog();
                                                 }
                                             }
                                         }
        );
    }

    /**
     * Plays the warning sound if enabled, then shows one timed warning: level 1 is over_A, 2
     * over_B, 3 over_max, and any other level gets no message. Each dialog closes itself after
     * 4000 ms.
     */
    private void showWarning(int level)
    {
        if (soundEnabled)
        {
            beepPlayer2.start();
        }
        if(warningDialog !=null && warningDialog.isShowing())
            return;
        warningDialog = new AlertDialog.Builder(this).create();
        warningDialog.setTitle(getString(R.string.attenzione));
        if (level == 1)
        {
            warningDialog.setMessage(getString(R.string.over_A));
        }
        if (level == 2)
        {
            warningDialog.setMessage(getString(R.string.over_B));
        }
        if (level == 3)
        {
            warningDialog.setMessage(getString(R.string.over_max));
        }
        warningDialog.show();
        // The runnable dismisses this dialog, not whatever warningDialog holds 4 s later, so a
        // newer warning is not closed early.
        final AlertDialog shownDialog = warningDialog;

        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    shownDialog.dismiss();

                } catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }

            }

        };
        handler.postDelayed(runnable, 4000);

    }

    /**
     * Opens the ballistics screen with the last velocity in the display unit, the pellet weight as
     * listed with its unit, description, weapon, diameter and device temperature.
     */
    private void openBallistics()
    {
        activityLaunched = true;
        Intent balistica = new Intent(MainActivity.this, BalisticaActivity.class);
        if (shotCount > 0)
        {
            // measureUnit "0" selects m/s and any other value sends ft/s. With no shots, 0 is sent as
            // the velocity.
            if (measureUnit.equals("0"))
            {
                balistica.putExtra("vel", velocity);
            } else
            {
                balistica.putExtra("vel", velocityFps);
            }
        } else
        {
            balistica.putExtra("vel", 0D);
        }

        balistica.putExtra("peso", pelletWeightAsEntered);
        balistica.putExtra("uni", pelletUnit);
        balistica.putExtra("desc", description);
        balistica.putExtra("arma", weaponName);
        balistica.putExtra("dia", pelletDiameter);
        balistica.putExtra("temp", baseTemperature);
        Log.i("cronoDebug", "temperatura = " + baseTemperature);
        startActivity(balistica);
    }

    /**
     * When popupEnabled, shows the last velocity in the display unit in the reused popup, coloured
     * with colorValue. A tap or the timer closes it.
     */
    private void showResultPopup()
    {
        if (popupEnabled)
        {
            // popupDuration "3000" keeps the popup for 3 s; a non-numeric value throws
            // NumberFormatException.
            int delay = Integer.parseInt(popupDuration);

            popupValueView.setTextColor(colorValue);

            if (measureUnit.equals("0"))
            {
                popupValueView.setText(String.format(Locale.getDefault(), "%.2f", velocity));
                popupUnitText.setText(getString(R.string.ms));
            } else
            {
                popupValueView.setText(String.format(Locale.getDefault(), "%.1f",velocityFps));
popupUnitText.setText(getString(R.string.fps));
            }
            popupDialog.show();

            popupValueView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (popupDialog.isShowing())
                        {
                            popupDialog.dismiss();

                        }

                    } catch (IllegalArgumentException ignored)
                    {

                    }
                }
            });

            // Removing the earlier timer first stops a previous shot's pending hide from closing
            // this popup early.
            uiHandler.removeCallbacks(hideResultTask);
            hideResultTask = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (popupDialog.isShowing())
                        {
                            popupDialog.dismiss();
                        }

                    } catch (IllegalArgumentException ignored)
                    {
                    }

                }

            };
            uiHandler.postDelayed(hideResultTask, delay);
        }
    }

    private void chooseFileToLoad()
    {
        activityLaunched = true;
        // The document picker starts at SDDir, given as a file URI.
        openDocumentPicker(Uri.fromFile(SDDir));
    }

    /**
     * Shows the alignment dialog once while aligned is true, then sets it false. It is called when
     * "veh" reports hardware below 5.
     */
    private void showTutorial()
    {
        if (tutorialSeen)
        {
            aligned = false;
        }

        if (aligned)
        {
            if(allertView !=null)
            {
                ViewGroup parent = (ViewGroup) allertView.getParent();
                if (parent != null)
                {
                    parent.removeView(allertView);
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            builder.setView(allertView);
            builder.setPositiveButton(R.string.avanti, null);
            AlertDialog tutorialDialog = builder.create();
            tutorialDialog.show();

            aligned = false;
        }
    }


    /**
     * Starts the serial service if needed and connects to a matching bonded device. Without
     * Bluetooth permission it shows the permission dialog instead.
     */
    private void connectBluetooth()
    {
        if (hasBluetoothPermission())
        {
            // Se lo stato di BT non è ON, richiedi l'attivazione all'utente
            if (!bluetooth.isBluetoothEnabled())
            {
                bluetooth.enable();
            }
            // This checks the bluetoothEnabled field, not bluetooth.isBluetoothEnabled(), so the enable
            // request above does not decide this branch. When the field is false, the system
            // Bluetooth settings open with request code 0.
            if (bluetoothEnabled)
            {
                // The service is set up once; later calls go straight to connecting.
                if (!bluetooth.isServiceAvailable())
                {
                    try
                    {
                        bluetooth.setupService();
                        bluetooth.startService(false);

                    } catch (SecurityException e)
                    {
                        e.printStackTrace();
                    }
                }
                autoConnectBondedDevice();
            } else
            {
                Intent btSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(btSettingsIntent, 0);
            }
        } else
        {
            showBluetoothPermissionDialog();
        }
    }

    /**
     * Shows the stored weapon names in a popup near the top left. Picking one sets weaponName, the
     * action bar subtitle and preference "arma".
     */
    private void showWeaponList()
    {
        if (armaView != null) {
            ViewGroup parent = (ViewGroup) armaView.getParent();
            if (parent != null)
            {
                parent.removeView(armaView);
            }
        }

        ArrayAdapter<String> weaponListAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                listaArmi);


        weaponListView.setAdapter(weaponListAdapter);
        AlertDialog.Builder weaponPickerBuilder = new AlertDialog.Builder(this);

        weaponPickerBuilder.setView(armaView);
        AlertDialog weaponPopup = weaponPickerBuilder.create();
        Window popupWindow = weaponPopup.getWindow();
        Objects.requireNonNull(popupWindow);

        WindowManager.LayoutParams popupParams = popupWindow.getAttributes();

        if(popupParams !=null) {
            popupParams.gravity = Gravity.START | Gravity.TOP;
            // The popup is placed 150 pixels from the top edge.
            popupParams.y = 150;
        }
        weaponListView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Leggi il nome dell'elemento cliccato
                String description = (String) parent.getItemAtPosition(position);
                weaponLabel.setText(description);
                weaponName = description;

                prefsEditor.putString("arma", description).apply();

                if (weaponPopup.isShowing())
                {
                    weaponPopup.dismiss();
                }
            }
        });

        weaponPopup.show();
    }


    // Test
    private void simulateShots() {

        // Adds 30 simulated shots per call, each timed up to 29 s after the one before. Each
        // velocity is 280 m/s plus 0 to 6, minus i / 5 and minus 2 per batch, so in batch 1 shot i
        // = 10 lies between 276 and 282. Extremes update per shot as in recordShot; mean,
        // deviation and the table are recomputed at the end.
        updateMenu();
        demoBatchCount++;
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timeString = dateFormat.format(new Date(System.currentTimeMillis()));
        Date date = null;
        String startTime;
        try {
            // The first simulated time continues from the last recorded shot, so the first new
            // shot gets an interval of 0.
            if (shotCount > 0) startTime = shotTimes.get(shotCount - 1);
            else startTime = timeString;
            date = dateFormat.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Objects.requireNonNull(date);
        long timeInMs = date.getTime();
        for (int i = 0; i < 30; i++) {
            // The per-shot lists get this shot's entries before shotCount is raised, so
            // addShotRecord and refreshResults find them at index shotCount - 1.
            if (dateInNotes) notes.add(shotCount, formatTimestamp(2));
            else notes.add(shotCount, "");
            // generazione marcatori temporali
            String shotTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(timeInMs));
            shotTimes.add(shotCount, shotTime);
            deltas[shotCount] = elapsedBetweenShots(shotCount);
            int secondsApart = (int) (Math.random() * 30.0);
            timeInMs += secondsApart * 1000L;
            temperatures.add(shotCount, "");
            pressures.add(shotCount, "");
            velocity = 280 + Math.random() * 6 - i / 5d - demoBatchCount * 2; // simulazione tiri con velocita variabile.

            // se il valore non è un numero si pone il default a 280
            try {
                // Rounding to two decimals through the locale format matches the precision of real
                // shots. A comma separator is turned into a dot before parsing.
                velocity = Double.valueOf(String.format(Locale.getDefault(), "%.2f", velocity).replace(",", "."));
            } catch (NumberFormatException e) {
                velocity = 280d;
            }
            velocities[shotCount] = velocity;

            velocityFps = velocity * 3.2808399;
            velocitiesFps[shotCount] = velocityFps;
            // With pelletWeight 0.5 g and 280 m/s, this gives 280² × 0.5 / 2000 = 19.6 J.
            energy = velocity * velocity * pelletWeight / 2000;
            energyFtLb = energy * JOULE_TO_FOOT_POUND;
            energies[shotCount] = energy;
            shotCount++;
            if (shotCount == 1) {
                minVelocity = velocity;
            }
            if (velocity > maxVelocity) {
                maxVelocity = velocity;
            }
            if (velocity < minVelocity) {
                minVelocity = velocity;
            }
            if (shotCount == 1) {
                minEnergy = energy;
            }
            if (energy > maxEnergy) {
                maxEnergy = energy;
            }
            if (energy < minEnergy) {
                minEnergy = energy;
            }
            totalShots++;
            addShotRecord(shotCount, "");
            refreshResults(1);
        }

        double vel = 0;
        for (int i = 0; i < shotCount; i++) {
            vel += velocities[i];
        }
        // meanVeloMeter holds the mean velocity in m/s here, and computeVelocityDeviation reads it,
        // so this must run first.
        meanVeloMeter = vel / shotCount;
        meanVelocity = meanVeloMeter * 3.2808399;
        computeVelocityDeviation();
        double energia = 0;
        for (int i = 0; i < shotCount; i++) {
            energia += energies[i];
        }
        meanEnergy = energia / shotCount;
        meanEnergyFootPound = meanEnergy * JOULE_TO_FOOT_POUND;
        maxVelocityFps = maxVelocity * 3.2808399;
        minVelocityFps = minVelocity * 3.2808399;
        maxEnergyFtLb = maxEnergy * JOULE_TO_FOOT_POUND;
        minEnergyFtLb = minEnergy * JOULE_TO_FOOT_POUND;
        velocitySpread = maxVelocity - minVelocity;
        velocitySpreadFps = maxVelocityFps - minVelocityFps;

        rebuildResultsTable();
    }


    /**
     * 1 selects the sensor A message; any other value gives the sensor B message.
     */
    private void showCleaningAlert(int led) {
        String message;
        if (led == 1) message = getString(R.string.pulizia_led_A);
        else message = getString(R.string.pulizia_led_B);
        new AlertDialog.Builder(this).setTitle(R.string.attenzione).setMessage(message).setCancelable(true).setPositiveButton(R.string.ok, null).show();
    }
    /**
     * Needs at least 3 shots. It sends the whole 2000-entry arrays, with "tir" as the count of
     * valid entries.
     */
    private void openGraph() {
        if (shotCount > 2) {
            activityLaunched = true;
            Intent intent = new Intent(this, Grafico.class);
            // measureUnit "0" selects metric values; any other value selects imperial ones.
            if (measureUnit.equals("0")) intent.putExtra("velocity", velocities);
            else intent.putExtra("velocity", velocitiesFps);
            intent.putExtra("tir", shotCount);
            intent.putExtra("delta", deltas);
            intent.putExtra("temp", temperatures);
            intent.putExtra("pres", pressures);
            intent.putExtra("arma", weaponName);
            intent.putExtra("ogiva", description);
            startActivity(intent);
        }
        else Toast.makeText(getApplicationContext(), R.string.tiri_insufficenti, Toast.LENGTH_SHORT).show();
    }
    /**
     * Asks before deleting the shot at index. Deleting the only shot resets the session instead of
     * running deleteShot, whose averages divide by the remaining count. An index no longer in
     * shotRows is ignored.
     */
    private void confirmDeleteShot(int index) {
        try {
            HashMap<String, String> entry = shotRows.get(index);
            String tiro = entry.get("tiro");
            Objects.requireNonNull(tiro);
            String message = tiro + "   " + entry.get("vel");
            new AlertDialog.Builder(this).setTitle(getString(R.string.vuoi_cancellare)).setMessage(message).setCancelable(false).setNegativeButton(R.string.no, null).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (index == 0 && shotRows.size() == 1) reset();
                    else deleteShot(index);
                }
            }).show();
        }
        catch (IndexOutOfBoundsException ignored) {}
    }

    /**
     * The PELLET_FILE result reloads pellets in onActivityResult.
     */
    private void openPelletScreen() {
        activityLaunched = true;
        startActivityForResult(new Intent(this, PelletActivity.class), PELLET_FILE);
    }
    /**
     * Shown for "orl"; confirming sends "cri" to the device.
     */
    private void showLightWarning() {
        new AlertDialog.Builder(this).setTitle(R.string.attenzione).setMessage(getString(R.string.alert_luce)).setCancelable(true).setPositiveButton(R.string.avanti, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bluetooth.send("cri", true);
            }
        }).show();
    }
    /**
     * Passes the stored rows for the display unit, which also carry labels, times and notes.
     */
    private void openTable() {
        activityLaunched = true;
        Intent intent = new Intent(this, Tabella.class);
        if (measureUnit.equals("0")) intent.putExtra("list", metricRows);
        else intent.putExtra("list", fpsRows);
        intent.putExtra("unita", measureUnit);
        intent.putExtra("arma", weaponName);
        intent.putExtra("ogiva", description);
        startActivity(intent);
    }

    /**
     * Returns true when Bluetooth exists and the needed permission is held: scan from API 31, the
     * legacy permission below. Otherwise it requests a permission set with code 2 and returns
     * false, and onRequestPermissionsResult continues. A SecurityException from the availability
     * check is logged, and the permission check still runs.
     */
    public boolean checkBluetoothPermission() {
        // permessi bluetooth
        try {
            if (!bluetooth.isBluetoothAvailable()) {
                Toast.makeText(getApplicationContext(),R.string.bt_indisponibile,Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(MainActivity.this
                    , "android.permission.BLUETOOTH_SCAN")
                    == PackageManager.PERMISSION_GRANTED)
                return true;
            else
                ActivityCompat.requestPermissions(MainActivity.this
                        ,new String[]{"android.permission.BLUETOOTH_SCAN"
                                ,"android.permission.BLUETOOTH_PRIVILEGED"
                                ,"android.permission.BLUETOOTH_CONNECT"}, 2);
        }
        else
        if (ContextCompat.checkSelfPermission(MainActivity.this
                , "android.permission.BLUETOOTH")
                == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            ActivityCompat.requestPermissions(MainActivity.this
                    , new String[]{"android.permission.BLUETOOTH_PRIVILEGED"
                            ,"android.permission.BLUETOOTH"
                            ,"android.permission.BLUETOOTH_ADMIN"}, 2);
        return false;
    }
    /**
     * Parses a "vel" message into a shot appended at index shotCount. Above maxVelocityLimit it
     * returns false, leaving the lists, arrays and counters untouched, though the velocity field
     * keeps the rejected value. Otherwise it fills every per-shot list and array, raises shotCount
     * and totalShots, and recomputes mean, deviation, extremes and spread. The caller then
     * refreshes the view and calls addShotRecord.
     */
    public boolean recordShot(String shotData) {
        // "vel12345" becomes "   12345", which parseDouble accepts because it trims whitespace.
        double ticks = Double.parseDouble(shotData.replace("vel", "   "));
        // This reduces to clockFrequency · deviceBarrelLength / (1000 · ticks). For example, 100 · 2 / (1000 ·
        // 1) = 0.2.
        velocity = clockFrequency / 1000.0 * (deviceBarrelLength * 100.0) / ticks / 100.0;
        // Rounding to two decimals keeps stored and displayed values equal. A comma from the
        // default locale is swapped for a dot before parsing.
        velocity = Double.valueOf(String.format(Locale.getDefault(), "%.2f", velocity).replace(",", "."));
        if (velocity > maxVelocityLimit) return false;
        // Temperature is recorded only for hardware versions from 4 up to but not including 5, and from
        // 5.18 up; other shots get an empty entry so the lists stay aligned by index.
        if (hardwareVersion >= 4 && hardwareVersion < 5 || hardwareVersion >= 5.18) {
            double temp = baseTemperature + temperatureOffset;
            temperatures.add(shotCount, String.format(Locale.getDefault(), "%.1f", temp).replace(",", "."));
        }
        else temperatures.add(shotCount, "");
        pressures.add(shotCount, "");
        if (dateInNotes) notes.add(shotCount, formatTimestamp(2));
        else notes.add(shotCount, "");
        shotTimes.add(shotCount, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));

        // The time for index shotCount must be added first, because elapsedBetweenShots reads it.
        deltas[shotCount] = elapsedBetweenShots(shotCount);
        velocityFps = velocity * 3.2808399;
        velocities[shotCount] = velocity;                // sta in m/s
        velocitiesFps[shotCount] = velocityFps;           // sta in ft/s
        // pelletWeight is in grams, so v² × m / 2000 is ½mv² in joules: 200 m/s with 0.5 g gives
        // 40000 × 0.5 / 2000 = 10 J.
        energy = velocity * velocity * pelletWeight / 2000; // energia in joule
        energies[shotCount] = energy;                 // energia in joule
        shotCount++;
        totalShots++;
        double vel = 0;
        for (int i = 0; i < shotCount; i++) vel += velocities[i];
        meanVeloMeter = vel / shotCount;          // in questo caso è ancora m/s
        meanVelocity = meanVeloMeter * 3.2808399; // converto media in ft/s
        computeVelocityDeviation();
        double energia = 0;
        for (int i = 0; i < shotCount; i++) energia += energies[i];
        meanEnergy = energia / shotCount;
        meanEnergyFootPound = meanEnergy * JOULE_TO_FOOT_POUND ;
        energyFtLb = energy * JOULE_TO_FOOT_POUND ;

        // The first shot seeds the minima; otherwise they would stay at the 0 that reset leaves.
        if (shotCount == 1) {
            minVelocity = velocity;
            minEnergy = energy;
        }

        if (energy > maxEnergy) maxEnergy = energy;
        if (energy < minEnergy) minEnergy = energy;

        if (velocity > maxVelocity) maxVelocity = velocity;
        if (velocity < minVelocity) minVelocity = velocity;

        maxVelocityFps = maxVelocity * 3.2808399;
        minVelocityFps = minVelocity * 3.2808399;
        maxEnergyFtLb =  maxEnergy * JOULE_TO_FOOT_POUND;
        minEnergyFtLb = minEnergy * JOULE_TO_FOOT_POUND;
        velocitySpread = maxVelocity - minVelocity;
        velocitySpreadFps = maxVelocityFps - minVelocityFps;
        return true;
    }
    /**
     * Returns the current time in one of three default-locale patterns: 0 for file names, 1 for
     * email text and 2 for notes. Any other option gives an empty string. Option 0 starts with a
     * space and, with a three-letter month, is 12 characters long, which the name arithmetic in
     * loadFile relies on.
     */
    public String formatTimestamp(int option) {
        String newString = "";

        if (option==0) {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat(" ddMMM HHmmss", Locale.getDefault());
            newString = sdf.format(date);
        }
        if (option==1) {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat(" dd MMM yyyy HH.mm", Locale.getDefault());
            newString = sdf.format(date);
        }
        if (option==2) {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            newString = sdf.format(date);
        }

        return newString;
    }

    /**
     * Population standard deviation (divided by n, not n - 1) of velocities around meanVeloMeter.
     * With one shot or none, velocityStdDev keeps its previous value.
     */
    public void computeVelocityDeviation() {
        // Example: velocities 100 and 102 with mean 101 give squared deviations of 1 and 1. Their
        // sum divided by 2 is 1, so velocityStdDev is 1.
        if (shotCount > 0) {
            double sommatoria = 0;
            for (int i = 0; i < shotCount; i++) {
                double deviation = Math.abs(velocities[i] - meanVeloMeter);
                sommatoria = sommatoria + deviation * deviation;
            }
            sommatoria = sommatoria / shotCount;
            velocityStdDev = Math.sqrt(sommatoria);
        }
    }
    /**
     * Shows the sensor range readouts and asks the device for them with "crr". While it is open,
     * the vma, vmb, vxa and vxb messages fill its four fields.
     */
    public void showRangeDialog() {
        if (rangeView != null) {
            ViewGroup parent1 = (ViewGroup) rangeView.getParent();
            if (parent1 != null) parent1.removeView(rangeView);
        }
        final AlertDialog dialog = rangeDialogBuilder.create();
        // The dialog cannot be dismissed by back or an outside touch; only rangeExitButton closes
        // it.
        dialog.setCancelable(false);
        dialog.setView(rangeView);
        rangeExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        bluetooth.send("crr", true);
    }
    /**
     * Shows the trigger and sensitivity controls. Pending copies mean the device receives only
     * values that changed when OK or auto-calibrate is pressed. The seek bars are set after show,
     * from the current values, so any listener they fire leaves the pending values equal to those
     * values.
     */
    public void showCalibrationDialog() {
        pendingTrigger = triggerValue;
        pendingSensitivity = sensitivityValue;

        if (hardwareVersion >= 4 && hardwareVersion < 5) { // configura pannello crono bluetooth
            if (advancedEnabled) {
                sensitivitySeekBar.setVisibility(View.VISIBLE);
                triggerSeekBar.setVisibility(View.VISIBLE);
                rangeButton.setVisibility(View.VISIBLE);
            } else {
                sensitivitySeekBar.setVisibility(View.INVISIBLE);
                triggerSeekBar.setVisibility(View.INVISIBLE);
                rangeButton.setVisibility(View.INVISIBLE);
            }
        }
        // At exactly 5.0 neither this block nor the one above runs, so those controls keep their
        // previous visibility.
        if (hardwareVersion > 5) {
            rangeButton.setVisibility(View.INVISIBLE);
            autoCalibrateButton.setVisibility(View.INVISIBLE);

            sensitivitySeekBar.setVisibility(View.INVISIBLE);
            sensitivityValueText.setVisibility(View.INVISIBLE);
            sensitivityLabel.setVisibility(View.INVISIBLE);
        }

        if (calibrationView != null) {
            ViewGroup parent2 = (ViewGroup) calibrationView.getParent();
            if (parent2 != null) parent2.removeView(calibrationView);
        }

        final AlertDialog.Builder calibrationDialogBuilder = new AlertDialog.Builder(sensorDialog.getContext());
        autoCalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pendingTrigger is an int, so this comparison unboxes triggerValue and compares
                // values, not references.
                if (pendingTrigger != triggerValue) {
                    triggerValue = pendingTrigger;
                    bluetooth.send("svr"+ triggerValue, true);
                }
                if (pendingSensitivity != sensitivityValue) {
                    sensitivityValue = pendingSensitivity;
                    bluetooth.send("csv" + sensitivityValue, true);
                }
                // The auto-calibration command "cat" goes out 400 ms after any changed settings,
                // with a toast.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        bluetooth.send("cat", true);
                        Toast.makeText(getApplicationContext(), R.string.autocalibrazione, Toast.LENGTH_SHORT).show();
                    }
                }, 400);
            }
        });

        rangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRangeDialog();
            }
        });

        final AlertDialog calibrationDialog = calibrationDialogBuilder.create();
        calibrationDialog.setCancelable(true);
        calibrationDialog.setView(calibrationView);

        calibrationOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pendingTrigger != triggerValue) {
                    triggerValue = pendingTrigger;
                    bluetooth.send("svr" + triggerValue, true);

                }
                if (pendingSensitivity != sensitivityValue) {
                    sensitivityValue = pendingSensitivity;
                    bluetooth.send("csv" + sensitivityValue, true);
                }
                calibrationDialog.dismiss();
            }
        });
        calibrationDialog.show();
        triggerSeekBar.setProgress(triggerValue);
        // sensitivityValue is in hundredths and the bar in tenths: 250 gives progress 25 and the
        // text 2.50, and moving the bar to 30 stores 300 as pending.
        sensitivitySeekBar.setProgress(sensitivityValue / 10);
        triggerValueText.setText(String.format(Locale.getDefault(), "%d", triggerValue));
        sensitivityValueText.setText(String.format(Locale.getDefault(), "%.2f", sensitivityValue / 100.0));
        triggerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                triggerValueText.setText(String.format(Locale.getDefault(), "%d", progress));
                pendingTrigger = progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitivityValueText.setText(String.format(Locale.getDefault(), "%.2f", progress / 10.0));
                pendingSensitivity = progress * 10;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }


    /**
     * Seleziona automaticamente il pallino in base al campo pallo dell'ultima misura
     */
    public void selectPelletFromLastShot() {

        // Field 5 of the last measure holds description, unit and weight, e.g. "Diabolo gr 8,44".
        // Any IndexOutOfBoundsException or NumberFormatException ends in the pellet_no_found
        // toast. This covers an empty measure list, a row shorter than 6 fields, a substring out
        // of range and a weight that is not a number.
        try {

            String[] lastMeasure = metricRows.get(metricRows.size() - 1);
            Log.i("cronobt", lastMeasure[5]);
            String selectedPallo = lastMeasure[5];

            // cerca dal fondo l'ultima "r" o "g" (unità di misura del peso)
            int unitIndex = selectedPallo.length();
            while (unitIndex > 0) {
                unitIndex--;
                String charfromString = Character.toString(selectedPallo.charAt(unitIndex));
                if (charfromString.contains("r") || charfromString.contains("g")) {
                    break;
                }
            }

            // Labels built by addShotRecord read "desc  unit weight" with two spaces. For "Pellet
            // g 0.500", the scan stops at the 'g' at index 9, giving unit "g", weight "0.500" and
            // description "Pellet  " with its spaces kept.
            String peso_pallo = selectedPallo.substring(unitIndex + 1).trim();
            String weightUnit;
            String pallo;

            // For "Diabolo gr 8,44" the scan stops at the 'r' (unitIndex = 9). That gives weight "8,44",
            // weightUnit "gr" and description "Diabolo" (substring 0..7, dropping the space). With
            // a lone 'g' as unit, that letter becomes weightUnit and the description ends one
            // character before it.
            if (Character.toString(selectedPallo.charAt(unitIndex)).contains("r")) {
                weightUnit = selectedPallo.substring(unitIndex - 1, unitIndex + 1);
                unitIndex -= 2;
                pallo = selectedPallo.substring(0, unitIndex);
            } else {
                weightUnit = selectedPallo.substring(unitIndex, unitIndex + 1);
                pallo = selectedPallo.substring(0, unitIndex - 1);
            }

            if (peso_pallo.contains(",")) {
                peso_pallo = peso_pallo.replace(",", ".");
            }
            Double peso_pallo2 = Double.valueOf(peso_pallo);

            boolean pallino_found = false;

            // Weights are compared as numbers, so "8.44" in the row matches a stored "8.440". The
            // description must also occur within the parsed text, which may keep trailing spaces.
            for (int i = 0; i < lista_pallini.size(); i++) {

                HashMap<String, String> pallino = lista_pallini.get(i);
                String tempPeso = pallino.get("peso");
                Objects.requireNonNull(tempPeso);
                String tempDescrizione = pallino.get("desc");
                Objects.requireNonNull(tempDescrizione);

                if (tempPeso.contains(",")) {
                    tempPeso = tempPeso.replace(",", ".");
                }

                if (Double.valueOf(tempPeso).equals(peso_pallo2)) {

                    Log.i("cronobt", pallo);
                    Log.i("cronobt", tempDescrizione);

                    if (pallo.contains(tempDescrizione)) {
                        pallino_numero = i;
                        pallino_found = true;
                        break;
                    }
                }
            }

            if (pallino_found) {
                pelletSpinner.setSelection(pallino_numero);
                return;
            }

            // Se non lo trova crea un pallino personalizzato
            HashMap<String, String> pallino_default = new HashMap<>();
            pallino_default.put("desc", pallo);
            pallino_default.put("unita", weightUnit);
            pallino_default.put("peso", peso_pallo);
            lista_pallini.add(pallino_default);

            // The earlier entries are stored too: the built-in default pellet has no
            // "hashString0" yet, and without it loadPellets drops the gap.
            for (int i = 0; i < lista_pallini.size() - 1; i++)
                prefsEditor.putString("hashString" + i, pelletSaveGson.toJson(lista_pallini.get(i)));
            String hashStringToJSON = pelletSaveGson.toJson(lista_pallini.get(lista_pallini.size() - 1));
            prefsEditor.putString("hashString" + (lista_pallini.size() - 1), hashStringToJSON).apply();
            prefsEditor.putInt("hashString_size", lista_pallini.size()).apply();

            loadPellets();

            // After loadPellets() the new entry is located again by weight and description instead
            // of being taken as the last one.
            for (int i = 0; i < lista_pallini.size(); i++) {

                HashMap<String, String> pallino = lista_pallini.get(i);
                String tempPeso = pallino.get("peso");
                Objects.requireNonNull(tempPeso);
                String tempDescrizione = pallino.get("desc");
                Objects.requireNonNull(tempDescrizione);

                if (tempPeso.contains(",")) {
                    tempPeso = tempPeso.replace(",", ".");
                }

                if (Double.valueOf(tempPeso).equals(peso_pallo2) && pallo.contains(tempDescrizione)) {
                    pallino_numero = i;
                    pelletSpinner.setSelection(i);
                    return;
                }
            }

        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.pellet_no_found, Toast.LENGTH_LONG).show();
        }

    }


    // --------- sezione email

    public void share_results(File file) {

        // Shares a saved CSV through a chooser with request code 40. The file goes out as a
        // content URI from the app's FileProvider with read access granted. The recipient comes
        // from preference "email", and the subject is the file name.
        subject = file.getName();

        String emailAddress = prefs.getString("email", "");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, subject + " " + formatTimestamp(1));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri contentUri = FileProvider.getUriForFile(this, "com.velbebex.cronoBt.provider", file);
        // Setting ClipData as well as EXTRA_STREAM lets the read grant reach the chosen app.
        emailIntent.setClipData(ClipData.newRawUri("", contentUri));
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.invia_email)), 40);
    }


// ---------- sezione CSV import ------------------------------------------------------------------


    public void importCsv() {

        // Loads a short-layout file into a new session: a header row, shot rows, then 6 or 3
        // summary rows. Shots rebuild the arrays and stored rows one at a time, while most
        // statistics come from the summary rows. Values in the other unit are converted from them.
        // Files of fewer than 5 rows are refused.
        if (csvItems.size() >= 5) {

            // reset empties the session so imported shots start at index 0; arma was already set
            // by loadFile from the file name.
            reset();

            prefsEditor.putString("arma", arma).apply();
            weaponLabel.setText(arma);

            // righe di riepilogo in fondo al file: 6 se la sesta dal fondo ha il secondo campo vuoto, altrimenti 3
            int summaryRowCount = 6;
            boolean sixSummaryRows;

            try {
                sixSummaryRows = csvItems.get(csvItems.size() - 6)[1].replace("\"", "").trim().isEmpty();
            // A five-row file has no sixth row from the end, and List.get(-1) throws the wider
            // IndexOutOfBoundsException.
            } catch (IndexOutOfBoundsException e) {
                Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
                sixSummaryRows = false;
            }

            if (!sixSummaryRows) {
                summaryRowCount = 3;
            }

            try {

                // Header cell 1 names the unit: "m/s" reads velocities and joules directly, and
                // any other text reads fps and ft-lb.
                if (csvItems.get(0)[1].replace("\"", "").trim().equals("m/s")) {

                    for (int i = 1; i < csvItems.size() - summaryRowCount; i++) {

                        String[] temp = csvItems.get(i);

                        // Cells keep the quotes the writer put around every value, and may use
                        // comma decimals, so both are removed before parsing.
                        temp[1] = temp[1].replace("\"", "").replace(",", ".");
                        temp[3] = temp[3].replace("\"", "");
                        temp[4] = temp[4].replace("\"", "").replace(",", ".");

                        velocity = Double.parseDouble(temp[1]);
                        velocityFps = velocity * 3.2808399;
                        energy = Double.parseDouble(temp[4]);
                        energyFtLb = energy * JOULE_TO_FOOT_POUND;

                        // Shots are stored at index shotCount. The arrays hold 2000 entries,
                        // so an index of 2000 or more throws, and the generic catch below shows
                        // the read error.
                        velocities[shotCount] = velocity;
                        velocitiesFps[shotCount] = velocityFps;
                        energies[shotCount] = energy;

                        // Times are not read from these rows; every shot gets the time from the
                        // file name and an interval of 0.
                        shotTimes.add(loadedShotTime);
                        deltas[shotCount] = 0;
                        temperatures.add("");
                        pressures.add("");
                        notes.add("");

                        // Incremented before addShotRecord, so that call receives the
                        // 1-based shot count. The arrays above were written at the 0-based index.
                        shotCount++;

                        // refreshResults(1) needs the lists filled for this index, and
                        // addShotRecord needs shotCount already raised; this order gives both.
                        refreshResults(1);

                        addShotRecord(shotCount, temp[3]);
                    }

                    if (sixSummaryRows) {

                        String[] temp2 = csvItems.get(csvItems.size() - 4);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");

                        maxVelocity = Double.parseDouble(temp2[0]);
                        meanVeloMeter = Double.parseDouble(temp2[1]);
                        minVelocity = Double.parseDouble(temp2[2]);
                        velocitySpread = Double.parseDouble(temp2[3]);
                        velocityStdDev = Double.parseDouble(temp2[4]);

                        String[] temp3 = csvItems.get(csvItems.size() - 1);

                        temp3[0] = temp3[0].replace("\"", "").replace(",", ".");
                        temp3[1] = temp3[1].replace("\"", "").replace(",", ".");
                        temp3[2] = temp3[2].replace("\"", "").replace(",", ".");

                        maxEnergy = Double.parseDouble(temp3[0]);
                        meanEnergy = Double.parseDouble(temp3[1]);
                        minEnergy = Double.parseDouble(temp3[2]);

                    } else {

                        // In the 3-row layout the last row reads max, min, mean, velocityStdDev, max
                        // energy, min energy. Min comes before mean here, unlike the 6-row layout.
                        // The row has no spread and no mean energy, so both are derived below.
                        String[] temp2 = csvItems.get(csvItems.size() - 1);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");
                        temp2[5] = temp2[5].replace("\"", "").replace(",", ".");

                        maxVelocity = Double.parseDouble(temp2[0]);
                        minVelocity = Double.parseDouble(temp2[1]);
                        meanVeloMeter = Double.parseDouble(temp2[2]);
                        velocityStdDev = Double.parseDouble(temp2[3]);
                        maxEnergy = Double.parseDouble(temp2[4]);
                        minEnergy = Double.parseDouble(temp2[5]);

                        velocitySpread = maxVelocity - minVelocity;

                        // energia media calcolata dai colpi importati
                        double energySum = 0.0;
                        for (int i = 0; i < shotCount; i++) {
                            energySum += energies[i];
                        }
                        meanEnergy = energySum / shotCount;
                    }

                    maxVelocityFps = maxVelocity * 3.2808399;
                    minVelocityFps = minVelocity * 3.2808399;
                    velocitySpreadFps = maxVelocityFps - minVelocityFps;
                    meanVelocity = meanVeloMeter * 3.2808399;
                    maxEnergyFtLb = maxEnergy * JOULE_TO_FOOT_POUND;
                    minEnergyFtLb = minEnergy * JOULE_TO_FOOT_POUND;
                    meanEnergyFootPound = meanEnergy * JOULE_TO_FOOT_POUND;

                } else {

                    for (int i = 1; i < csvItems.size() - summaryRowCount; i++) {

                        String[] temp = csvItems.get(i);

                        temp[1] = temp[1].replace("\"", "").replace(",", ".");
                        temp[3] = temp[3].replace("\"", "");
                        temp[4] = temp[4].replace("\"", "").replace(",", ".");

                        velocityFps = Double.parseDouble(temp[1]);
                        // 900 fps × 0.3048 = 274.32 m/s, and 10 ft-lb × 1.3558181 = 13.56 J.
                        velocity = velocityFps * 0.3048;
                        energyFtLb = Double.parseDouble(temp[4]);
                        energy = energyFtLb * 1.3558181;

                        velocities[shotCount] = velocity;
                        velocitiesFps[shotCount] = velocityFps;
                        energies[shotCount] = energy;

                        shotTimes.add(loadedShotTime);
                        deltas[shotCount] = 0;
                        temperatures.add("");
                        pressures.add("");
                        notes.add("");

                        shotCount++;

                        refreshResults(1);

                        addShotRecord(shotCount, temp[3]);
                    }

                    if (sixSummaryRows) {

                        String[] temp2 = csvItems.get(csvItems.size() - 4);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");

                        maxVelocityFps = Double.parseDouble(temp2[0]);
                        meanVelocity = Double.parseDouble(temp2[1]);
                        minVelocityFps = Double.parseDouble(temp2[2]);
                        velocitySpreadFps = Double.parseDouble(temp2[3]);
                        // An fps file lists the deviation in fps, while velocityStdDev is kept in
                        // m/s.
                        velocityStdDev = Double.parseDouble(temp2[4]) * 0.3048;

                        String[] temp3 = csvItems.get(csvItems.size() - 1);

                        temp3[0] = temp3[0].replace("\"", "").replace(",", ".");
                        temp3[1] = temp3[1].replace("\"", "").replace(",", ".");
                        temp3[2] = temp3[2].replace("\"", "").replace(",", ".");

                        maxEnergyFtLb = Double.parseDouble(temp3[0]);
                        meanEnergyFootPound = Double.parseDouble(temp3[1]);
                        minEnergyFtLb = Double.parseDouble(temp3[2]);

                        meanEnergy = meanEnergyFootPound * 1.3558181;

                    } else {

                        String[] temp2 = csvItems.get(csvItems.size() - 1);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");
                        temp2[5] = temp2[5].replace("\"", "").replace(",", ".");

                        maxVelocityFps = Double.parseDouble(temp2[0]);
                        minVelocityFps = Double.parseDouble(temp2[1]);
                        meanVelocity = Double.parseDouble(temp2[2]);
                        velocityStdDev = Double.parseDouble(temp2[3]);
                        maxEnergyFtLb = Double.parseDouble(temp2[4]);
                        minEnergyFtLb = Double.parseDouble(temp2[5]);

                        velocitySpreadFps = maxVelocityFps - minVelocityFps;

                        // energia media calcolata dai colpi importati
                        double energySum = 0.0;
                        for (int i = 0; i < shotCount; i++) {
                            energySum += energies[i];
                        }
                        meanEnergy = energySum / shotCount;
                        meanEnergyFootPound = meanEnergy * JOULE_TO_FOOT_POUND;
                    }

                    maxVelocity = maxVelocityFps * 0.3048;
                    minVelocity = minVelocityFps * 0.3048;
                    velocitySpread = maxVelocity - minVelocity;
                    meanVeloMeter = meanVelocity * 0.3048;
                    maxEnergy = maxEnergyFtLb * 1.3558181;
                    minEnergy = minEnergyFtLb * 1.3558181;
                }

                // arg 2 refreshes the readouts without adding another table row.
                refreshResults(2);

            } catch (Exception e) {
                Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
            }

            // Set after refreshResults, which marks the data unsaved, so a freshly loaded file
            // does not prompt for saving. It is set after a read error too.
            dati_caricati = true;

        } else {
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Import for the extended layout. Each shot row needs at least 10 fields: 1 velocity, 3 file
     * id, 5 passed to addShotRecord, 6 energy, 7 temperature, 8 pressure and 9 notes. The
     * file always ends with 3 summary rows. The last of them holds max, mean, min, spread,
     * velocityStdDev, then max, mean and min energy.
     */
    public void importExtendedCsv() {

        // loadFile routes here when the header row has exactly 10 cells. Files of fewer than 5
        // rows are refused.
        if (csvItems.size() >= 5) {

            reset();

            prefsEditor.putString("arma", arma).apply();
            weaponLabel.setText(arma);

            try {

                if (csvItems.get(0)[1].replace("\"", "").trim().equals("m/s")) {

                    // Shot rows run from index 1 to size - 4. The last 3 rows are the divider, the
                    // footer labels and the footer values, as saveCsv writes them.
                    for (int i = 1; i < csvItems.size() - 3; i++) {

                        String[] temp = csvItems.get(i);

                        temp[1] = temp[1].replace("\"", "").replace(",", ".");
                        temp[3] = temp[3].replace("\"", "");
                        temp[5] = temp[5].replace("\"", "");
                        temp[6] = temp[6].replace("\"", "").replace(",", ".");
                        temp[7] = temp[7].replace("\"", "");
                        temp[8] = temp[8].replace("\"", "");
                        temp[9] = temp[9].replace("\"", "");

                        velocity = Double.parseDouble(temp[1]);
                        velocityFps = velocity * 3.2808399;
                        energy = Double.parseDouble(temp[6]);
                        energyFtLb = energy * JOULE_TO_FOOT_POUND;

                        velocities[shotCount] = velocity;
                        velocitiesFps[shotCount] = velocityFps;
                        energies[shotCount] = energy;

                        // Times come from cell 3, so intervals are recomputed from them, unlike
                        // the short layout.
                        shotTimes.add(temp[3]);
                        // Called before shotCount is incremented, so it gets this shot's
                        // 0-based index.
                        deltas[shotCount] = elapsedBetweenShots(shotCount);
                        temperatures.add(temp[7]);
                        pressures.add(temp[8]);
                        notes.add(temp[9]);

                        shotCount++;

                        refreshResults(1);

                        addShotRecord(shotCount, temp[5]);
                    }

                    // riga di riepilogo
                    String[] temp2 = csvItems.get(csvItems.size() - 1);

                    temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                    temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                    temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                    temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                    temp2[4] = temp2[4].replace("\"", "").replace(",", ".");
                    temp2[5] = temp2[5].replace("\"", "").replace(",", ".");
                    temp2[6] = temp2[6].replace("\"", "").replace(",", ".");
                    temp2[7] = temp2[7].replace("\"", "").replace(",", ".");

                    // The order matches the saveCsv footer: max, mean, min, spread, deviation,
                    // then max, mean and min energy. The ninth cell, the energy range, is not
                    // read.
                    maxVelocity = Double.parseDouble(temp2[0]);
                    meanVeloMeter = Double.parseDouble(temp2[1]);
                    minVelocity = Double.parseDouble(temp2[2]);
                    velocitySpread = Double.parseDouble(temp2[3]);
                    velocityStdDev = Double.parseDouble(temp2[4]);
                    maxEnergy = Double.parseDouble(temp2[5]);
                    meanEnergy = Double.parseDouble(temp2[6]);
                    minEnergy = Double.parseDouble(temp2[7]);

                    maxVelocityFps = maxVelocity * 3.2808399;
                    minVelocityFps = minVelocity * 3.2808399;
                    velocitySpreadFps = maxVelocityFps - minVelocityFps;
                    meanVelocity = meanVeloMeter * 3.2808399;

                    maxEnergyFtLb = maxEnergy * JOULE_TO_FOOT_POUND;
                    minEnergyFtLb = minEnergy * JOULE_TO_FOOT_POUND;
                    meanEnergyFootPound = meanEnergy * JOULE_TO_FOOT_POUND;

                } else {

                    for (int i = 1; i < csvItems.size() - 3; i++) {

                        String[] temp = csvItems.get(i);

                        temp[1] = temp[1].replace("\"", "").replace(",", ".");
                        temp[3] = temp[3].replace("\"", "");
                        temp[5] = temp[5].replace("\"", "");
                        temp[6] = temp[6].replace("\"", "").replace(",", ".");
                        temp[7] = temp[7].replace("\"", "");
                        temp[8] = temp[8].replace("\"", "");
                        temp[9] = temp[9].replace("\"", "");

                        velocityFps = Double.parseDouble(temp[1]);
                        velocity = velocityFps * 0.3048;
                        energyFtLb = Double.parseDouble(temp[6]);
                        energy = energyFtLb * 1.3558181;

                        velocities[shotCount] = velocity;
                        velocitiesFps[shotCount] = velocityFps;
                        energies[shotCount] = energy;

                        shotTimes.add(temp[3]);
                        deltas[shotCount] = elapsedBetweenShots(shotCount);
                        temperatures.add(temp[7]);
                        pressures.add(temp[8]);
                        notes.add(temp[9]);

                        shotCount++;

                        refreshResults(1);

                        addShotRecord(shotCount, temp[5]);
                    }

                    // riga di riepilogo
                    String[] temp2 = csvItems.get(csvItems.size() - 1);

                    temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                    temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                    temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                    temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                    temp2[4] = temp2[4].replace("\"", "").replace(",", ".");
                    temp2[5] = temp2[5].replace("\"", "").replace(",", ".");
                    temp2[6] = temp2[6].replace("\"", "").replace(",", ".");
                    temp2[7] = temp2[7].replace("\"", "").replace(",", ".");

                    maxVelocityFps = Double.parseDouble(temp2[0]);
                    meanVelocity = Double.parseDouble(temp2[1]);
                    minVelocityFps = Double.parseDouble(temp2[2]);
                    velocitySpreadFps = Double.parseDouble(temp2[3]);
                    // The deviation in an fps file is in fps; × 0.3048 turns it back into m/s.
                    velocityStdDev = Double.parseDouble(temp2[4]) * 0.3048;
                    maxEnergyFtLb = Double.parseDouble(temp2[5]);
                    meanEnergyFootPound = Double.parseDouble(temp2[6]);
                    minEnergyFtLb = Double.parseDouble(temp2[7]);

                    meanEnergy = meanEnergyFootPound * 1.3558181;

                    maxVelocity = maxVelocityFps * 0.3048;
                    minVelocity = minVelocityFps * 0.3048;
                    velocitySpread = maxVelocity - minVelocity;
                    meanVeloMeter = meanVelocity * 0.3048;
                    maxEnergy = maxEnergyFtLb * 1.3558181;
                    minEnergy = minEnergyFtLb * 1.3558181;
                }

                refreshResults(2);

            } catch (Exception e) {
                Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
            }

            dati_caricati = true;

        } else {
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
        }

    }



    /**
     * Loads a picked CSV. readCsvRows fills csvItems, and the file name supplies arma and
     * loadedShotTime. A header of exactly 10 cells selects importExtendedCsv, and any other width
     * selects importCsv. The 17 and 10 fit names from saveCsv, weaponName + formatTimestamp(0) +
     * ".csv", whose tail " ddMMM HHmmss.csv" is 17 characters with a three-letter month.
     */
    public void loadFile(Uri uri) {

        try {
            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            // The rows are read before the name is checked, so a failure anywhere in this block
            // shows the file-not-found message. If the read throws, csvItems stays null, so no
            // earlier file's rows are imported.
            csvItems = null;
            csvItems = readCsvRows(uri);

            Objects.requireNonNull(file);
            Objects.requireNonNull(file.getName());

            // The fixed tail lengths are counted from the end of the display name, so any name
            // length works. For a 30-character name, nameEnd = 13 and arma is the first 13
            // characters. A name of 17 characters or fewer keeps the current weapon.
            int nameEnd = (file.getName().length() - 17);  //TOGLIENDO LA PARTE FISSA DEL NOME FILE
            if (nameEnd > 0) {
                arma = file.getName().substring(0, nameEnd);
            } else arma = weaponName;

            // For a 30-character name, timeStart = 20 and loadedShotTime takes characters 20 to 25, so
            // "abcdef" becomes "ab:cd:ef". A name of 10 characters or fewer leaves it unchanged.
            int timeStart = (file.getName().length() - 10);
            if (timeStart > 0) {
                loadedShotTime = file.getName().substring(timeStart, timeStart + 6);
                loadedShotTime = loadedShotTime.substring(0, 2) + ":" + loadedShotTime.substring(2, 4) + ":" + loadedShotTime.substring(4, 6);
            }



        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_no_found, Toast.LENGTH_SHORT).show();
            // A failure here can come from missing storage access, so the permission is checked
            // again.
            checkStoragePermission(this);
        }


        try {

            if (csvItems.size() >= 5) {

                if (csvItems.get(0).length == 10) {

                    importExtendedCsv();
                } else {

                    importCsv();
                }

            } else {
                Toast.makeText(this, R.string.file_vuoto, Toast.LENGTH_SHORT).show();
            }
        } catch (NullPointerException e) {

            e.printStackTrace();
            Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows or hides menu items from shotCount, demoMode, connected and bluetoothEnabled. Table
     * and export need at least 1 shot. The chart item is hidden at 0 shots and shown from 3 on.
     * Pair appears only when disconnected with no matching device found.
     */
    public void updateMenu() {

        if (optionsMenu != null) {
            // Pair is hidden first and shown again below only in the disconnected, no-device case.
            optionsMenu.findItem(R.id.menu_pair).setVisible(false);

            // The Integer is unboxed here, so shotCount must be set, as reset does, before this
            // runs. Export items need at least one shot.
            if (shotCount < 1) {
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

                if (shotCount > 2) {
                    optionsMenu.findItem(R.id.menu_grafico).setVisible(true);
                }

                if (shotCount >= 1) {
                    optionsMenu.findItem(R.id.menu_pulisci).setVisible(true);
                }
            }

            if (demoMode) {
                optionsMenu.findItem(R.id.menu_demo).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.menu_demo).setVisible(false);
            }

            if (connected) {
                optionsMenu.findItem(R.id.menu_disconnect).setVisible(true);
                optionsMenu.findItem(R.id.menu_device_connect).setVisible(false);
                // While connected, demo is hidden whatever demoMode says.
                optionsMenu.findItem(R.id.menu_demo).setVisible(false);
                optionsMenu.findItem(R.id.menu_sensore).setVisible(true);

            } else {
                optionsMenu.findItem(R.id.menu_sensore).setVisible(false);
                optionsMenu.findItem(R.id.menu_disconnect).setVisible(false);
                optionsMenu.findItem(R.id.menu_device_connect).setVisible(true);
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

    /**
     * Clears the session: counters and statistics go to 0, readouts show "0", and every per-shot
     * and row list is emptied. The fixed arrays keep their old values; only indexes below
     * shotCount are read.
     */
    public void reset() {

        demoBatchCount = 0;
        shotCount = 0;
        velocity = 0.0;
        velocityFps = 0.0;
        meanVeloMeter = 0.0;
        meanVelocity = 0.0;
        maxVelocity = 0.0;
        maxVelocityFps = 0.0;
        minVelocity = 0.0;
        minVelocityFps = 0.0;
        velocitySpread = 0.0;
        velocitySpreadFps = 0.0;

        velocityStdDev = 0.0;
        energy = 0.0;
        energyFtLb = 0.0;
        minEnergy = 0.0;
        minEnergyFtLb = 0.0;
        meanEnergy = 0.0;
        meanEnergyFootPound = 0.0;
        maxEnergy = 0.0;
        maxEnergyFtLb = 0.0;

        pressures.clear();
        temperatures.clear();

        shotCountText.setText("0"); // sensor value  pagina 2
        lastVelocityText.setText("0");
        maxVelocityText.setText("0");
        minVelocityText.setText("0");
        meanVelocityText.setText("0");
        velocitySpreadText.setText("0");
        devStText.setText("0");
        jouleText.setText("0");
        maxEnergyText.setText("0");
        meanEnergyText.setText("0");
        minEnergyText.setText("0");


        metricRows.clear();
        shotRows.clear();
        fpsRows.clear();
        metricRowTexts.clear();
        shotTimes.clear();
        notes.clear();

        // The menu is updated first, while shotCount is already 0, so the export and chart items
        // get hidden.
        updateMenu();
        refreshShotList();

        dati_caricati = true;


    }

    // legge il file riga per riga, campi separati da ';'
    public List<String[]> readCsvRows(Uri uri){

        // Returns one String[] per line, split on ';' with quotes kept. A ';' inside a quoted cell
        // splits it too, and split drops trailing empty cells. Any failure, checked ones included,
        // is rethrown unchanged through sneakyThrow, and loadFile catches it.
        try {

            List<String[]> rows = new ArrayList<>();

            InputStream inputStream = getContentResolver().openInputStream(uri);

            try {
                Objects.requireNonNull(inputStream);

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        rows.add(line.split(";"));
                    }

                }
            } catch (Throwable readError) {
                // On failure the stream is closed and any close error is attached as suppressed,
                // so the original error is the one rethrown.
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
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it. The return type lets
     * callers write "throw sneakyThrow(t);"; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }



    /**
     * Copies stored settings into fields, applies the keep-screen-on flag and redraws the table,
     * so unit and colour changes take effect on resume and after the settings screen.
     */
    public void loadPreferences() {

        publishedLimit = prefs.getInt("pub", 100);
        dbVersion = prefs.getInt("dbver", 999);
        info = prefs.getInt("info", 0);
        soundEnabled = prefs.getBoolean("suono", false);
        demoMode = prefs.getBoolean("pref_mode_demo", true);
        advancedEnabled = prefs.getBoolean("sicret", false);
        debugEnabled = prefs.getBoolean("sicret_prog", false);
        measureUnit = prefs.getString("unita_misura", "0");
        popupEnabled = prefs.getBoolean("popup", true);
        popupDuration = prefs.getString("tempo_popup", "3000");
        weaponName = prefs.getString("arma", "Arma");
        bluetoothEnabled = prefs.getBoolean("hc05", false);
        posPellet = prefs.getInt("posPellet", 0);
        keepScreenOn = prefs.getBoolean("illumina", true);
        dateInNotes = prefs.getBoolean("data_nota", false);
        String preferenceColor = prefs.getString("color_vel", "ff000000");
        // The stored colour is 8 hex digits with alpha first; "#" is prepended for
        // Color.parseColor.
        colorValue = Color.parseColor("#"+preferenceColor);
        btOnStart = prefs.getBoolean("isBtOnStart", true);
        languageCode = prefs.getString("idioma","xx");
        languageChanged = prefs.getBoolean("lingCambio",false);

        int nightModeFlags = getResources().getConfiguration().uiMode;

        // Matches only night mode combined with the normal UI type; other UI types skip the colour
        // swap.
        if (nightModeFlags == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)) {

            // Only these three stored colours get a lighter night version; any other colour is
            // used as stored.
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

    /**
     * Sends "cmi" 200 ms after the call. The state listener calls this on connecting.
     */
    protected void requestInfo() //AVVIO RICHIEDE INFORMAZIONI
    {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                bluetooth.send("cmi", true);
            }
        }, 200);

    }

    /**
     * Returns at once without Bluetooth permission, or when no matching device was found before.
     * Otherwise, after the delay, it calls connectBluetooth only if at least one bonded device
     * exists and, from API 31 on, the connect permission is held.
     */
    protected void autoConnect() {

        if (!hasBluetoothPermission()) return;
        int delayMs;

        if(bluetoothEnabled) {

            // The delay is 1500 ms when enable() was called because isEnabled() was false, and 500 ms
            // otherwise. Nothing is scheduled if isEnabled() is still false after enable().
            if (!bluetooth.isBluetoothEnabled()) {
                bluetooth.enable();
                delayMs = 1500;
            } else {
                delayMs = 500;
            }

            if (bluetooth.isBluetoothEnabled()) {

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        BluetoothAdapter btAdapter;
                        Set<BluetoothDevice> pairedDevices;

                        btAdapter = bluetooth.getBluetoothAdapter();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                            pairedDevices = btAdapter.getBondedDevices();

                            if (pairedDevices.size() > 0) {
                                connectBluetooth();
                            }
                        }
                    }
                }, delayMs);

            }


        }

    }

    /**
     * Sends the pellet weight in milligrams one second later, as "cmp" plus a double: 0.5 g
     * becomes "cmp500.0". It runs for firmware above 2.75 up to 2.77 and for 6.x, and when the
     * pellet changes while connected.
     */
    protected void sendPelletWeight() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                double pw = pelletWeight * 1000;
                bluetooth.send("cmp" + pw, true);
            }
        }, 1000);
    }

    /**
     * Captures the root view through its drawing cache and writes a full-quality JPEG to the
     * public DCIM folder, named from weaponName and formatTimestamp(0).
     */
    public void saveScreenshot() {

        View rootView = findViewById(android.R.id.content).getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The cache bitmap is copied before caching is turned off, and the copy is what gets
        // compressed.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        String screenshotName = "/" + weaponName + formatTimestamp(0) + ".jpg";
        File imgFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + screenshotName);

        try (FileOutputStream fos = new FileOutputStream(imgFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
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


        // Writes a header row, every stored row in the display unit, a blank divider row, the
        // footer labels and the footer values. Every cell is quoted and cells are separated by
        // ';'. Names made here, "weaponName ddMMM HHmmss.csv", are the form loadFile parses.
        String fileNameToSave = weaponName + formatTimestamp(0) + ".csv";
        File fileToSave = new File(SDDir.getPath() + "/" + fileNameToSave);


        try {
            // Modes 0 and 1 write the same new timestamped file. Mode 2 overwrites nome_file_vel
            // in SDDir. Only mode 0 goes on to share the file after it is closed.
            if (mode == 0) {
                csvWriter = new CSVWriter(new FileWriter(fileToSave), ';');
                dati_caricati = true;
            }

            if (mode == 1) {
                csvWriter = new CSVWriter(new FileWriter(SDDir.getPath() + "/" + fileNameToSave), ';');
                Toast.makeText(getApplicationContext(), R.string.salva_ok, Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), (SDDir + "/" + fileNameToSave), Toast.LENGTH_LONG).show();
                dati_caricati = true;
            }

            if (mode == 2) {
                csvWriter = new CSVWriter(new FileWriter(SDDir.getPath() + "/" + nome_file_vel), ';');
                Toast.makeText(getApplicationContext(), R.string.salva_ok, Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), (SDDir + "/" + nome_file_vel), Toast.LENGTH_LONG).show();
                dati_caricati = true;
            }

            // Splitting ten " #" pairs gives ten one-space cells. The piece after the last '#' is
            // empty, and split drops it.
            String[] GIUNZIONE = " # # # # # # # # # #".split("#");


            // "0" selects metric output from metricRows. Any other value writes the fps layout from
            // fpsRows.
            if (measureUnit.equals("0")) {

                String TESTATA = getString(R.string.testata);
                String FOOT = getString(R.string.coda);


                String[] head = TESTATA.split("#");
                String[] foot = FOOT.split("#");


                // Nine footer values: max, mean and min velocity, spread, deviation, then max,
                // mean and min energy and the energy range max − min. importExtendedCsv reads the
                // first eight in this order.
                String[] footData = (String.format(Locale.getDefault(), "%.2f", maxVelocity) + "#" + String.format(Locale.getDefault(), "%.2f", meanVeloMeter) + "#" + String.format(Locale.getDefault(), "%.2f", minVelocity)
                        + "#" + String.format(Locale.getDefault(), "%.2f", velocitySpread) + "#" + String.format(Locale.getDefault(), "%.2f", velocityStdDev) + "#" + String.format(Locale.getDefault(), "%.2f", maxEnergy)
                        + "#" + String.format(Locale.getDefault(), "%.2f", meanEnergy) + "#" + String.format(Locale.getDefault(), "%.2f", minEnergy)
                        + "#" + String.format(Locale.getDefault(), "%.2f", (maxEnergy - minEnergy))).split("#");



                csvWriter.writeNext(head);
                // true quotes every cell, which is why the importers remove double quotes before
                // parsing.
                csvWriter.writeAll(metricRows, true);
                csvWriter.writeNext(GIUNZIONE); //DIVISORE
                csvWriter.writeNext(foot);
                csvWriter.writeNext(footData);//COLONNE CALCOLI FOOT
                csvWriter.close();

            } else {
                String TESTATA = getString(R.string.testata_fps);
                String FOOT = getString(R.string.coda2_ft);

                String[] head = TESTATA.split("#");
                String[] foot = FOOT.split("#");





                String[] footData = (String.format(Locale.getDefault(), "%.1f", maxVelocityFps) + "#" + String.format(Locale.getDefault(), "%.1f", meanVelocity) + "#" + String.format(Locale.getDefault(), "%.1f", minVelocityFps)
                        + "#" + String.format(Locale.getDefault(), "%.1f", velocitySpreadFps) + "#" + String.format(Locale.getDefault(), "%.2f", velocityStdDev * 3.2808399) + "#" + String.format(Locale.getDefault(), "%.2f", maxEnergyFtLb)
                        + "#" + String.format(Locale.getDefault(), "%.2f", meanEnergyFootPound) + "#" + String.format(Locale.getDefault(), "%.2f", minEnergyFtLb)
                        + "#" + String.format(Locale.getDefault(), "%.2f", (maxEnergyFtLb - minEnergyFtLb))).split("#");



                csvWriter.writeNext(head);
                csvWriter.writeAll(fpsRows, true);
                csvWriter.writeNext(GIUNZIONE); //DIVISORE
                csvWriter.writeNext(foot);
                csvWriter.writeNext(footData);//COLONNE CALCOLI FOOT
                csvWriter.close();

            }

            if (mode == 0) {
                share_results(fileToSave);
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
        // Dispatches by request code: 0 Bluetooth settings, 60 weapons or preferences, 10 picked
        // CSV, 20 pellets, 40 email chooser.
        super.onActivityResult(requestCode, resultCode, intent);

        // -1 is the value of the platform's Activity.RESULT_OK.
        final int RESULT_OK = -1;


        if (requestCode == 0) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                for (BluetoothDevice bt : pairedDevices) {

                    // Here the device name must contain a filter string, the reverse of the test
                    // in autoConnectBondedDevice. A match stores "hc05" as true.
                    if (bt.getName() != null && (bt.getName().contains(deviceFilterA) || bt.getName().contains(deviceFilterB))) {
                        autoConnect();  //accesso automatico al dispositivo bluetooth
                        bluetoothEnabled = true;
                        prefsEditor.putBoolean("hc05", true).apply();
                    }
                }
            }

            if (bluetoothEnabled == false) {
                Toast.makeText(getApplicationContext(), R.string.device_non_trovato, Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == 60) {
            // Preferences are reloaded before the locale is applied, so languageCode and
            // languageChanged hold the values just saved.
            loadPreferences();
            loadArmi();
            updateMenu();
            if (languageChanged) {
                setAppLocale(this, languageCode);
                recreate();
            }
        }

        if (resultCode == RESULT_OK && requestCode == 10) {
            if (intent != null) {
                loadFile(intent.getData());
                // After import, the pellet named in the last imported row is selected, and added
                // to the list when missing.
                selectPelletFromLastShot();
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

        // With nothing unsaved, it only confirms leaving. Otherwise it offers to save in mode 1
        // and exit, to exit without saving, or to cancel.
        if (dati_caricati) {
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

        // Only a switch between night and day with the normal UI type recreates the activity;
        // other configuration changes leave it running.
        if (newConfig.uiMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)
                || newConfig.uiMode == (Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL)) {
            Log.i("roby_deb", "Cambio chiaro/scuro");

            recreate();
        }
    }

    // =================================================================================
    //  METODI PRINCIPALI DEL CICLO DI VITA (LIFECYCLE)
    // =================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---- Gestione tema (auto/chiaro/scuro)
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // "tema" picks the night mode before the layout inflates. An unknown value sets
        // follow-system and then throws IllegalStateException.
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
        barTitleText = actionBarView.findViewById(R.id.batTitolo);
        weaponLabel = actionBarView.findViewById(R.id.barSub);
        barTitleText.setText(R.string.crono_balistic);
        // The custom bar view is attached only when an action bar exists. barTitleText and
        // weaponLabel are read from it either way.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarView);
        }

        // ---- Inizializzo bluetooth
        bluetooth = new BluetoothSPP(this);

        // ---- Collego le viste principali
        pelletSpinner = findViewById(R.id.spinner);
        shotCountText = findViewById(R.id.textTiri);
        lastVelocityText = findViewById(R.id.textVel);
        velocityLabel = findViewById(R.id.textVelocita);
        minVelocityText = findViewById(R.id.textVelMin);
        maxVelocityText = findViewById(R.id.textVelMax);
        avg_label = findViewById(R.id.textMedia);
        meanVelocityText = findViewById(R.id.textVelMed);
        devStText = findViewById(R.id.textDevSt);
        spreadLabel = findViewById(R.id.textSMax);
        velocitySpreadText = findViewById(R.id.textScartoMax);
        maxEnergyText = findViewById(R.id.textJouleMax);
        meanEnergyText = findViewById(R.id.textJouleMedia);
        minEnergyText = findViewById(R.id.textJouleMin);
        label_energy = findViewById(R.id.textJ);
        jouleText = findViewById(R.id.textJoule);
        maxEnergyLabel = findViewById(R.id.textJMax);
        minEnergyLabel = findViewById(R.id.textJMin);
        meanEnergyLabel = findViewById(R.id.textJMedia);
        statusView = findViewById(R.id.textStatus);
        batteryText = findViewById(R.id.textViewBatteria);
        temperatureText = findViewById(R.id.tempera);

        pelletKeys = new String[]{"desc", "unita", "peso"};
        pelletViewIds = new int[]{R.id.pel1, R.id.pel2, R.id.pel3};

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // La temperatura parte nascosta
        temperatureText.setVisibility(View.INVISIBLE);

        // Layout dialog preimpostati
        sensorDialogView = inflater != null ? inflater.inflate(R.layout.layout_sensore, null) : null;
        // Dialog layouts are inflated once and reused. Each dialog method detaches its view from
        // the previous parent before attaching it again.
        sensorTestView = inflater != null ? inflater.inflate(R.layout.dialog_test_sensori, null) : null;
        calibrationView = inflater != null ? inflater.inflate(R.layout.dialog_calibra, null) : null;
        rangeView = inflater != null ? inflater.inflate(R.layout.dialog_range, null) : null;
        popupView = inflater != null ? inflater.inflate(R.layout.pop_up_velocita, null) : null;
        armaView = inflater != null ? inflater.inflate(R.layout.dialog_layout_arma, null) : null;
        editView = inflater != null ? inflater.inflate(R.layout.dialog_tiro, null) : null;
        allertView = inflater != null ? inflater.inflate(R.layout.allert_allinea, null) : null;
        demoPairView = inflater != null ? inflater.inflate(R.layout.dialogo_demo_accoppia, null) : null;

        // ---- Setup di viste dentro ai dialog
        View view1 = armaView;
        weaponListView = view1.findViewById(R.id.list_arma);

        View view2 = editView;
        deleteButton = view2.findViewById(R.id.del_tiro);

        View view3 = editView;
        saveShotButton = view3.findViewById(R.id.exit_tiro);

        View view4 = sensorDialogView;
        confirmButton = view4.findViewById(R.id.buttOk);

        tiroNumText = editView.findViewById(R.id.txtTiroNum);
        tiroVelText = editView.findViewById(R.id.txtTiroVel);
        timeView = editView.findViewById(R.id.txtTiroTempo);
        gapView = editView.findViewById(R.id.txtTiroScNum);
        durationView = editView.findViewById(R.id.txtTiroSec);
        tiroUnitText = editView.findViewById(R.id.txtTiroVelTxt);

        temperatureInput = editView.findViewById(R.id.editTiroTemp);
        pressureInput = editView.findViewById(R.id.editTiroPress);
        noteInput = editView.findViewById(R.id.editTiroNote);

        // Bottoni nel layout del sensore
        calibrationButton = sensorDialogView.findViewById(R.id.b_Setting);
        sensorTestButton = sensorDialogView.findViewById(R.id.testButton);
        hardVersionText = sensorDialogView.findViewById(R.id.textViewVerHard);
        firmwareVersionText = sensorDialogView.findViewById(R.id.textViewVerFirm);
        barrelLengthInput = sensorDialogView.findViewById(R.id.editText);
        tempText = sensorDialogView.findViewById(R.id.textTemp);
        temperatureLabel = sensorDialogView.findViewById(R.id.textemp);
        offsetEdit = sensorDialogView.findViewById(R.id.editOffset);
        offsetLabel = sensorDialogView.findViewById(R.id.textoff);
        batteryOffsetInput = sensorDialogView.findViewById(R.id.editBatOffset);
        batOffText = sensorDialogView.findViewById(R.id.text_bat_off);

        closeButton = sensorTestView.findViewById(R.id.b_exit_test);
        testHelpButton = sensorTestView.findViewById(R.id.bhelp);
        triggerSeekBar = calibrationView.findViewById(R.id.seekTrig);
        sensitivitySeekBar = calibrationView.findViewById(R.id.seekVolt);
        autoCalibrateButton = calibrationView.findViewById(R.id.b_calibra);
        triggerValueText = calibrationView.findViewById(R.id.setTrig);
        sensitivityValueText = calibrationView.findViewById(R.id.setVolt);
        calibrationOkButton = calibrationView.findViewById(R.id.b_set_exit);
        sensitivityLabel = calibrationView.findViewById(R.id.textView13);
        rangeButton = calibrationView.findViewById(R.id.b_range);

        rangeMinAView = rangeView.findViewById(R.id.range_minA);
        rangeMaxAView = rangeView.findViewById(R.id.range_maxA);
        rangeMinBView = rangeView.findViewById(R.id.range_minB);
        rangeMaxBView = rangeView.findViewById(R.id.range_maxB);
        rangeExitButton = rangeView.findViewById(R.id.b_rangeExit);

        fileNameDialogView = inflater.inflate(R.layout.file_nome, null);
        fileNameDialogInput = fileNameDialogView.findViewById(R.id.editNomeFile);
        confirm_file_name_Button = fileNameDialogView.findViewById(R.id.salva_ok);
        cancel_file_name_Button = fileNameDialogView.findViewById(R.id.salva_cancella);
        fileNameLabel = fileNameDialogView.findViewById(R.id.nomeAll);

        popupUnitText = popupView.findViewById(R.id.textPopUpUnit);
        popupValueView = popupView.findViewById(R.id.textPopUpVel);

        shotList = findViewById(R.id.listViewTiri);
        sensorImageView = sensorTestView.findViewById(R.id.image);

        batteryIconView = findViewById(R.id.icona_batteria);
        popupBuilder = new AlertDialog.Builder(this);
        rangeDialogBuilder = new AlertDialog.Builder(this);
        popupBuilder.setView(popupView);
        popupBuilder.setCancelable(true);
        popupBuilder.setOnCancelListener(dialog -> popupDialog.dismiss());
        popupDialog = popupBuilder.create();
        uiHandler = new Handler();

        // ---- Stato iniziale per UI
        batteryIconView.setImageResource(R.drawable.full_battery);
        voltageAText = sensorTestView.findViewById(R.id.textVoltA);
        voltageBText = sensorTestView.findViewById(R.id.textVoltB);
        sensorAStateText = sensorTestView.findViewById(R.id.textFotoA);
        sensorBStateText = sensorTestView.findViewById(R.id.textFotoB);

        // ---- Stato iniziale UI: non connesso, batteria nascosta, ecc.
        statusView.setText(R.string.no_connect);
        statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
        statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.nero));
        batteryText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
        batteryText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
        temperatureText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
        batteryText.setVisibility(View.INVISIBLE);
        batteryIconView.setVisibility(View.INVISIBLE);

        // ---- Audio feedback per beep
        beepPlayer = MediaPlayer.create(this, R.raw.shot);
        beepPlayer2 = MediaPlayer.create(this, R.raw.notification);

        // ---- Directory dei documenti
        SDDirRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "");
        // These folders are only described here; createDirectories makes them once storage access
        // is granted.
        SDDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt");
        SDDirSetting = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt/Setting");
        SDDirBalist = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt/Balistica");

        // ---- Preferenze app
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // ---- Setup layout stampe per la lista tiri
        columnKeys = new String[]{"tiro", "vel", "gap", "temp", "pres", "nota"};
        // Paired by position with columnKeys; every row in shotRows uses the same six keys.
        columnViewIds = new int[]{R.id.item_tiri, R.id.item_vel, R.id.item_scarto, R.id.item_temp, R.id.item_pres, R.id.item_nota};
        shotRows = new ArrayList<>();

        // ---- Listener Bluetooth per la ricezione messaggi
        bluetooth.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] address, String message) {
                // Each message starts with a three-letter code that selects one block below, and
                // payloads follow it as numbers, often in hundredths or tenths. A message matching
                // none of the codes is shown in a toast.
                int comandoRiconosciuto = 0;

                // ---- Messaggio velocita' colpo ricevuta
                if (message.regionMatches(0, "vel", 0, 3)) {
                    // recordShot returns false for a velocity above maxVelocityLimit, and then no
                    // row, popup or sound follows.
                    if (recordShot(message)) {
                        refreshResults(0);
                        // Runs after the refresh with the shotCount that recordShot already
                        // raised, so it builds the rows for the shot just added.
                        addShotRecord(shotCount, "");
                    }
                    comandoRiconosciuto = 1;
                }

                // ---- Lettura livello batteria
                if (message.regionMatches(0, "bat", 0, 3)) {

                    try {
                        // "bat90" gives 90 × 1.06 = 95.4, shown as 95%; "bat95" gives 100.7,
                        // capped to 100.
                        batteryLevel = Double.valueOf(message.substring(3));
                        batteryLevel *= 1.06;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        batteryLevel = 100.00;
                    }
                    if (batteryLevel > 100) {
                        batteryLevel = 100.00;
                    }
                    batteryText.setText(String.format(Locale.getDefault(), ("%.0f"), batteryLevel).concat("%"));

                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "vef", 0, 3)) {
                    // The payload is in hundredths: "vef276" gives 2.76, which lies in (2.75,
                    // 2.77] and calls sendPelletWeight. Values in [6, 7) call it too. The stored value
                    // also picks how the vsa/vsb readings decide open or closed.
                    firmwareVersion = Double.parseDouble(message.substring(3)) / 100;

                    if (firmwareVersion > 2.75 && firmwareVersion <= 2.77) {
                        sendPelletWeight();
                    }
                    if (firmwareVersion >= 6 && firmwareVersion < 7) {
                        sendPelletWeight();
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "veh", 0, 3)) {
                    // "veh450" gives 4.50. Hardware below 5 gets the alignment tutorial.
                    hardwareVersion = Double.parseDouble(message.substring(3)) / 100;
                    if (hardwareVersion < 5) {
                        showTutorial();
                    }
                    comandoRiconosciuto = 1;
                }

                // ---- Sens valore
                if (message.regionMatches(0, "sen", 0, 3)) {
                    // "sen12000" gives 120.0.
                    deviceBarrelLength = Double.valueOf(message.substring(3));
                    deviceBarrelLength = deviceBarrelLength / 100;
                    comandoRiconosciuto = 1;
                }

                // ---- Temperatura su temperatureText
                if (message.regionMatches(0, "tmp", 0, 3)) {
                    // "tmp2350" gives 23.50 °C, before temperatureOffset is added for display.
                    baseTemperature = Double.valueOf(message.substring(3));
                    baseTemperature = baseTemperature / 100;
                    temperatureText.setText(String.format(Locale.getDefault(), ("%.1f"), (baseTemperature + temperatureOffset)));

                    // The temperature label appears only for hardwareVersion in [4.0, 5.0) or at least
                    // 5.18. For example, 4.50 and 5.20 show it, while 5.10 does not. Once visible,
                    // later readings leave its visibility alone.
                    if (((hardwareVersion >= 4.0) && (hardwareVersion < 5.0)) || (hardwareVersion >= 5.18)) {

                        if (temperatureText.getVisibility() == View.INVISIBLE) {

                            temperatureText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                            temperatureText.setVisibility(View.VISIBLE);
                        }
                    }
                    comandoRiconosciuto = 1;
                }

                // ---- Offset temperatura
                if (message.regionMatches(0, "ofs", 0, 3)) {
                    // "ofs15" gives 1.5.
                    temperatureOffset = Double.valueOf(message.substring(3));
                    temperatureOffset = temperatureOffset / 10;

                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "off", 0, 3)) {
                    ntcOffset = Double.valueOf(message.substring(3));
                    ntcOffset = ntcOffset / 10;

                    comandoRiconosciuto = 1;
                }

                // ---- Tensione sensore A
                if (message.regionMatches(0, "vsa", 0, 3)) {
                    // Starts at 0, so a payload that fails to parse still reaches the checks
                    // below. In threshold mode it reads as closed while triggerThreshold is zero or
                    // more.
                    double vsa = 0;
                    try {
                        vsa = Double.parseDouble(message.substring(4));
                        vsa = vsa / 100;
                        voltageAText.setText(String.format(Locale.getDefault(), ("%.2f"), vsa));
                    } catch (NumberFormatException ignored) {
                    }
                    comandoRiconosciuto = 1;
                    // Below 4.0, the open/closed state comes from the '#' flag at index 3. From
                    // 4.0 up, it comes from comparing the parsed reading with triggerThreshold.
                    if (firmwareVersion < 4.0) {

                        if (message.regionMatches(3, "#", 0, 1)) {
                            sensorAStateText.setText(R.string.test_aperto);
                            sensorAStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            sensorAStateText.setText(R.string.test_chiuso);
                            sensorAStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }
                    } else {

                        if (vsa > triggerThreshold) {
                            sensorAStateText.setText(R.string.test_aperto);
                            sensorAStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            sensorAStateText.setText(R.string.test_chiuso);
                            sensorAStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }

                    }
                }

                // ---- Tensione sensore B
                if (message.regionMatches(0, "vsb", 0, 3)) {
                    double vsb = 0;
                    try {
                        vsb = Double.parseDouble(message.substring(4));
                        vsb = (vsb / 100);
                        voltageBText.setText(String.format(Locale.getDefault(), ("%.2f"), vsb));
                    } catch (NumberFormatException ignored) {
                    }
                    comandoRiconosciuto = 1;

                    if (firmwareVersion < 4.0) {
                        if (message.regionMatches(3, "#", 0, 1)) {
                            sensorBStateText.setText(R.string.test_aperto);
                            sensorBStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            sensorBStateText.setText(R.string.test_chiuso);
                            sensorBStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }
                    } else {

                        if (vsb > triggerThreshold) {
                            sensorBStateText.setText(R.string.test_aperto);
                            sensorBStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.verde_scuro));
                        } else {
                            sensorBStateText.setText(R.string.test_chiuso);
                            sensorBStateText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.button_press));
                        }
                    }
                }

                if (message.regionMatches(0, "ofa", 0, 3)) {

                    // Device alerts are skipped while sensorDialog is showing, so repeated messages
                    // do not stack dialogs.
                    if (sensorDialog == null || !sensorDialog.isShowing()) {
                        showWarning(1);
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "ofb", 0, 3)) {

                    if (sensorDialog == null || !sensorDialog.isShowing()) {
                        showWarning(2);
                    }
                    comandoRiconosciuto = 1;
                }

                // This warning has no check on sensorDialog and is shown for every "vmx" message.
                if (message.regionMatches(0, "vmx", 0, 3)) {

                    showWarning(3);
                    comandoRiconosciuto = 1;
                }

                // ---- MHz risposta
                if (message.regionMatches(0, "mhz", 0, 3)) {
                    // The payload is ignored, and the clock becomes 64 MHz for all following
                    // shots.
                    clockFrequency = 64000000;
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "orb", 0, 3)) {
                    if (sensorDialog == null || !sensorDialog.isShowing()) {
                        showBatteryAlert();
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "orl", 0, 3)) {
                    if (sensorDialog == null || !sensorDialog.isShowing()) {
                        showLightWarning();
                    }
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "ntc", 0, 3)) {

                    try {
                        ntcValue = Double.parseDouble(message.substring(3));
                    } catch (NumberFormatException ignored) {
                    }
                    updateTemperature();
                    comandoRiconosciuto = 1;
                }

                // ---- trigger valore
                if (message.regionMatches(0, "vrf", 0, 3)) {

                    // triggerValue keeps the raw value truncated to an integer, and triggerThreshold
                    // is scaled by 0.1. "vrf25" gives triggerValue 25 and triggerThreshold 2.5, which
                    // is compared against vsa/vsb readings already divided by 100.
                    triggerThreshold = Double.parseDouble(message.substring(3));
                    triggerValue = (int) triggerThreshold;
                    triggerThreshold = (triggerThreshold * 0.1);
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "vlt", 0, 3)) {
                    // Stored raw as an integer; the calibration dialog shows it divided by 100.
                    sensitivityValue = (int)Double.parseDouble(message.substring(3));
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

                    pressureValue = Double.valueOf(message.substring(4));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vtb", 0, 3)) {

                    coefficientValue = Double.valueOf(message.substring(4));
                    comandoRiconosciuto = 1;
                }

                // ---- Valori di range dei sensori
                if (message.regionMatches(0, "vma", 0, 3)) {

                    // The value starts at index 4, one character after the code, so a payload of
                    // 250 gives 2.50.
                    rangeMinA = Double.valueOf(message.substring(4));
                    rangeMinA = (rangeMinA / 100);
                    rangeMinAView.setText(String.format(Locale.getDefault(), ("%.2f"), rangeMinA));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vmb", 0, 3)) {

                    rangeMinB = Double.valueOf(message.substring(4));
                    rangeMinB = rangeMinB / 100;
                    rangeMinBView.setText(String.format(Locale.getDefault(), ("%.2f"), rangeMinB));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vxa", 0, 3)) {

                    rangeMaxA = Double.valueOf(message.substring(4));
                    rangeMaxA = (rangeMaxA / 100);
                    rangeMaxAView.setText(String.format(Locale.getDefault(), ("%.2f"), rangeMaxA));
                    comandoRiconosciuto = 1;
                }
                if (message.regionMatches(0, "vxb", 0, 3)) {

                    rangeMaxB = Double.valueOf(message.substring(4));
                    rangeMaxB = rangeMaxB / 100;
                    rangeMaxBView.setText(String.format(Locale.getDefault(), ("%.2f"), rangeMaxB));
                    comandoRiconosciuto = 1;
                }

                if (message.regionMatches(0, "ofp", 0, 3)) {

                    batteryOffset = Double.valueOf(message.substring(3));
                    // Shown as a whole number in the sensor dialog's battery offset field.
                    batteryOffsetInput.setText(String.format(Locale.getDefault(), ("%.0f"), batteryOffset));
                    comandoRiconosciuto = 1;
                }
                // ---- Comando non riconosciuto: mostra toast
                if (comandoRiconosciuto == 0) {

                    Toast.makeText(getApplicationContext(), message + "" + getString(R.string.comando_non_ricon), Toast.LENGTH_SHORT).show();

                }
            }
        });

        // ---- Listener di connessione automatica (nessuna azione)
        bluetooth.setAutoConnectionListener(new BluetoothSPP.AutoConnectionListener() {
            @Override
            public void onAutoConnectionStarted() {
            }

            @Override
            public void onNewConnection(String text, String name) {
            }
        });

        // ---- Listener cambio stato Bluetooth
        bluetooth.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            @Override
            public void onServiceStateChanged(int state) {

                // State 3 is connected. State 1 resets the status bar to not connected and hides
                // battery and temperature. State 2 only clears connected.
                switch (state) {

                    // ---- Disconnesso
                    case 1:

                        connected = false;
                        updateMenu();
                        statusView.setText(R.string.no_connect);
                        statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
                        statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
                        batteryText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
                        batteryText.setVisibility(View.INVISIBLE);
                        batteryIconView.setVisibility(View.INVISIBLE);
                        temperatureText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.rosso_bar));
                        temperatureText.setVisibility(View.INVISIBLE);

                        break;

                    case 2:

                        connected = false;
                        updateMenu();
                        break;

                    // ---- Connesso correttamente
                    case 3:
                        // Simulated shots are cleared when a real device connects, so demo shots
                        // do not stay in a measured session.
                        if (demoBatchCount > 0) {
                            reset();
                            demoBatchCount = 0;
                        }

                        // When "vef" or "veh" has not yet set a nonzero value, "cmi" is passed to
                        // bluetooth.send.
                        if ((firmwareVersion == 0.0) || (hardwareVersion == 0.0)) {
                            bluetooth.send("cmi", true);
                        }
                        statusView.setText(getString(R.string.connect_name));
                        statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                        statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.statusBar_text));
                        batteryText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                        batteryIconView.setVisibility(View.VISIBLE);
                        batteryText.setVisibility(View.VISIBLE);
                        if (((hardwareVersion >= 4.0) && (hardwareVersion < 5.0)) || (hardwareVersion >= 5.18)) {

                            temperatureText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
                            temperatureText.setVisibility(View.VISIBLE);
                        }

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

        // The lifetime total is loaded from totale.txt at start and written back in onDestroy.
        totalShotsFile = new TotalShotsFile();
        totalShots = totalShotsFile.loadTotal();

        // The count from totalShotsFile is written under "tot" on every start.
        prefsEditor.putInt("tot", totalShots).apply();

        // Applied after loadPreferences has read languageCode.
        setAppLocale(this, languageCode);

        // avviso nuova versione
        if (info != -1) {

            // -1 is stored before the dialog opens, so the notice appears once even if the dialog
            // is not confirmed.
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
            showPairDialog();
        } else {

            if (hasBluetoothPermission()) {

                if (bluetoothEnabled) {

                    connectBluetooth();

                    // Sessions with a known device leave the promotion topic, and those without
                    // one join it.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("Promozione");

                    AppRate.with(this).setInstallDays(2).setLaunchTimes(3).setRemindInterval(2).setShowLaterButton(true).setDebug(false).setOnClickButtonListener(new OnClickButtonListener() {
                        @Override
                        public void onClickButton(int which) {
                        }
                    }).monitor();
                    AppRate.showRateDialogIfMeetsConditions(this);

                } else {

                    showPairDialog();
                    FirebaseMessaging.getInstance().subscribeToTopic("Promozione");
                }

                // fino ad Android 9 serve il permesso di scrittura
                int android_version = Build.VERSION.SDK_INT;

                if (android_version <= 28) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        new VersionCheckTask().execute("");

                    }
                } else {
                    new VersionCheckTask().execute("");
                }

            }
            checkBluetoothPermission();

        }

        // connessione se il bluetooth e' abilitato
        if (bluetoothEnabled)
            connectBluetooth();

        // recupera valori variabili
        if (savedInstanceState != null) {

            // Restores the per-shot lists saved by onSaveInstanceState, then rebuilds the shots
            // from the saved m/s rows. The lists must be in place first because addShotRecord
            // reads them.
            savedRowTexts = savedInstanceState.getStringArrayList("listms");
            shotTimes = savedInstanceState.getStringArrayList("timems");
            notes = savedInstanceState.getStringArrayList("notems");
            temperatures = savedInstanceState.getStringArrayList("gradims");
            pressures = savedInstanceState.getStringArrayList("pressms");
            deltas = savedInstanceState.getLongArray("deltams");
            aligned = savedInstanceState.getBoolean("allinea");

            // aggiorna la lista secondo le modifiche
            savedRows.clear();

            if (savedRowTexts.size() > 0) {
                for (int i = 0; i < savedRowTexts.size(); i++) {
                    String[] separa = savedRowTexts.get(i).split("#");
                    savedRows.add(separa);
                }
                regenerateShots();
            }
        }

        // start segnalazioni
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {

                if (!task.isSuccessful()) {
                    Log.i("devlog", "getInstanceId failed", task.getException());
                    return;
                }

                Log.i("devlog", "TOKEN received");

            }
        });

        String lang = Locale.getDefault().getLanguage();
        if ("it".equals(lang)) {
            FirebaseMessaging.getInstance().subscribeToTopic("Italiano");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("Inglese");
        }

        if (debugEnabled) {

            FirebaseMessaging.getInstance().subscribeToTopic("test");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("test");
        }

    }


    /**
     * "xx" keeps the default locale. Any other code becomes both the JVM default and the resources
     * locale, so String.format calls with Locale.getDefault follow it too.
     */
    public void setAppLocale(Activity activity, String localeCode) {
        prefsEditor.putBoolean("lingCambio", false);
        Locale locale = new Locale(localeCode);
        if (localeCode.equals("xx")) locale = Locale.getDefault();
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Inflates the menu, enlarges titles on big screens, and gives the weapon item a custom
     * button: a tap picks a stored weapon, and a long press opens the weapon editor. It ends with
     * updateMenu and autoConnect, so the start-up connection waits for the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_generale, menu);

        float scala = 1.0f;
        // Titles scale 1.5× on large and 1.8× on extra-large screens through a RelativeSizeSpan;
        // other sizes keep 1.0.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                scala = 1.5f;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                scala = 1.8f;
                break;
        }

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            CharSequence title = menu.getItem(i).getTitle();
            Objects.requireNonNull(title);
            SpannableString s = new SpannableString(title.toString());
            int len = s.length();
            s.setSpan(new RelativeSizeSpan(scala), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(s);
        }

        armaMenuItem = menu.findItem(R.id.menu_arma);
        armaMenuItem.setActionView(R.layout.layout_icona_arma);
        View weaponButton = armaMenuItem.getActionView().findViewById(R.id.arma_button);

        weaponButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activityLaunched = true;
                Intent i = new Intent(MainActivity.this, Arma.class);
                startActivityForResult(i, ARMA_REQUEST);
                return true;
            }
        });

        weaponButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showWeaponList();
            }
        });

        updateMenu();
        autoConnect();
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops the serial service, saves the lifetime total and stores "volte" as false. When
        // btOnStart is false, the adapter is turned off if it is enabled.
        super.onDestroy();
        bluetooth.stopService();
        totalShotsFile.saveTotal(totalShots);
        prefsEditor.putBoolean("volte", false).apply();

        if (!btOnStart) {
            try {
                BluetoothAdapter btAdapter = bluetooth.getBluetoothAdapter();
                if (btAdapter.isEnabled()) btAdapter.disable();
            } catch (NullPointerException | SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Casella Menu
        int id = item.getItemId();
        // Each item is tested in its own if; the file actions first need storage permission and
        // otherwise show the permission dialog.
        if (id == R.id.menu_arma)
            showWeaponList();

        if (id == R.id.menu_carica_cvs) {
            // check storage permission
            if (hasStoragePermission())
                confirmSaveBeforeLoad();
            else
                showStoragePermissionDialog();
        }

        if (id == R.id.menu_export_cvs) {
            if (hasStoragePermission())
                saveCsv(SHARE_ATTACH);
            else
                showStoragePermissionDialog();
        }

        if (id == R.id.menu_salva_nome) {
            if (hasStoragePermission())
                getfilename_dialog();
            else
                showStoragePermissionDialog();
        }

        if (id == R.id.menu_email_cvs) {
            if (hasStoragePermission())
                saveCsv(EMAIL_ATTACH);
            else
                showStoragePermissionDialog();
        }

        if (id == R.id.menu_pellet) {
            openPelletScreen();
        }

        if (id == R.id.menu_demo) {
            simulateShots();
        }

        if (id == R.id.menu_shot) {
            saveScreenshot();
        }

        if (id == R.id.menu_sensore) {
            showSensorDialog();
        }

        if (id == R.id.menu_grafico) {
            openGraph();
        }

        if (id == R.id.menu_pulisci) {
            reset_dialog();
        }

        if (id == R.id.menu_converti) {
            launchConverter();
        }

        if (id == R.id.menu_tabella) {
            openTable();
        }

        if (id == R.id.menu_balistic) {
            openBallistics();
        }


        if (id == R.id.menu_device_connect) {
            connectBluetooth();
        }

        if (id == R.id.menu_pair) {
            connectBluetooth();
        }

        // Call Preferences UI
        if (id == R.id.menu_setting) {
            activityLaunched = true;
            prefsEditor.putInt("tot", totalShots).apply();
            final Intent i = new Intent(this, PrefActivity.class);
            i.putExtra("setting", false);
            startActivityForResult(i, ARMA_REQUEST);
        }
        // Called when user clicks the Disconnect button; state 3 means connected
        if (id == R.id.menu_disconnect) {
            // Acts only in state 3, the connected state of the state listener, and also stops
            // auto-connect.
            if (bluetooth.getServiceState() == 3) {
                bluetooth.disconnect();
                bluetooth.stopAutoConnect();
                updateMenu();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is storage and code 2 is Bluetooth. After a storage grant, the folders are
        // created 1 s later. On API 32, the Bluetooth set is requested next unless scan is already
        // granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Handler handler = new Handler();
                handler.postDelayed(this::createDirectories, 1000);
                Log.i(TAG, "Permesso archivi concesso");
            } else {
                Toast.makeText(this, R.string.permesso_non_concesso, Toast.LENGTH_SHORT).show();
                Log.i(TAG, "Permesso archivi Negato");
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_PRIVILEGED", "android.permission.BLUETOOTH_CONNECT"}, 2);
            }
        }
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permesso bluetooth concesso");
                BluetoothAdapter btAdapter = bluetooth.getBluetoothAdapter();
                try {
                    for (BluetoothDevice bondedDevice : btAdapter.getBondedDevices()) {
                        // Only bonded devices whose name occurs within either filter string count.
                        // The first match closes the device dialog and connects. A device with no
                        // name is skipped.
                        if (bondedDevice.getName() != null && (deviceFilterA.contains(bondedDevice.getName()) || deviceFilterB.contains(bondedDevice.getName()))) {
                            bluetoothEnabled = true;
                            try {
                                if (pairDialog != null && pairDialog.isShowing()) pairDialog.dismiss();
                            } catch (IllegalArgumentException unused) {
                            }
                            connectBluetooth();
                            break;
                        }
                    }
                } catch (NullPointerException | SecurityException e2) {
                    bluetoothEnabled = false;
                }
                // The result is stored as "hc05". Without a matching bonded device, the pair
                // dialog opens.
                prefsEditor.putBoolean("hc05", bluetoothEnabled).apply();
                if (!bluetoothEnabled) {
                    showPairDialog();
                }
            } else {
                Toast.makeText(this, R.string.permesso_bluetooth_negato, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        // Applies the theme preference again, since it may have changed in settings. An unknown
        // value throws, as in onCreate.
        super.onRestart();
        // Check preferences theme
        String tinta = PreferenceManager.getDefaultSharedPreferences(this).getString("tema", "auto");
        Objects.requireNonNull(tinta);
        switch (tinta) {
            case "chiaro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "scuro":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "auto":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                throw new IllegalStateException("Unexpected value: " + tinta);
        }
    }

    @Override
    public void onResume() {
        // Shrinks the platform action bar title if present, reloads preferences and the table,
        // creates folders when permitted, and restarts the serial service and connection when a
        // device was found before.
        super.onResume();
        //noinspection ConstantConditions
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextSize(12);
            }
        }

        // Only a firmwareVersion of exactly 2.75 shows the banner and the logo with these colours.
        if (firmwareVersion == 2.75) {
            try {
                //noinspection ConstantConditions
                statusView.setText(getString(R.string.connect_name));

                //noinspection ConstantConditions
                statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.nero));
                //noinspection ConstantConditions
                statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.status_bar));
                //noinspection ConstantConditions
                batteryText.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.nero));

                //noinspection ConstantConditions
                batteryText.setVisibility(View.VISIBLE);
                //noinspection ConstantConditions
                batteryIconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        loadPreferences();
        rebuildResultsTable();

        if(hasStoragePermission()) createDirectories();

        if (bluetoothEnabled) {
            if (!bluetooth.isServiceAvailable()) {
                try {
                    bluetooth.setupService();
                    bluetooth.startService(false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            autoConnectBondedDevice();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle sul) {
        // Saves the rows as '#'-joined text together with the per-shot lists and intervals.
        // Velocities and statistics are rebuilt from the rows in onCreate.
        super.onSaveInstanceState(sul);
        // Save list<String> to bundle
        sul.putStringArrayList("listms", metricRowTexts);
        sul.putStringArrayList("timems", shotTimes);
        sul.putStringArrayList("notems", notes);
        sul.putStringArrayList("gradims", temperatures);
        sul.putStringArrayList("pressms", pressures);
        sul.putLongArray("deltams", deltas);
        sul.putBoolean("allinea", this.aligned);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared after one onStart, so a later return from the background behaves
        // normally again. With firmwareVersion at 2.75, the connection is dropped and redone even
        // around child activities.
        if (!activityLaunched || firmwareVersion == 2.75) autoConnect();
        if (activityLaunched) activityLaunched = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called when the Activity is no longer visible; state 3 means connected
        if ((!activityLaunched || firmwareVersion == 2.75) && bluetooth.getServiceState() == 3) {
            bluetooth.disconnect();
            bluetooth.stopAutoConnect();
            updateMenu();
        }
    }

    /**
     * Reads names stored under "armiString0" up to "armiString(n-1)", with n from "armi_size", and
     * sorts them. With none stored, the list holds only "Arma".
     */
    public void loadArmi() {
        int listArmiSize = prefs.getInt("armi_size", 0);
        listaArmi.clear();
        // See if the array exists
        if (listArmiSize > 0) {
            for (int p = 0; p < listArmiSize; p++)
                listaArmi.add(prefs.getString("armiString" + p, null));
            Collections.sort(listaArmi);
        } else {
            listaArmi.add("Arma");
        }
    }

    /**
     * Builds the pellet list from JSON maps stored under "hashString0" up to "hashString(n-1)".
     * They are sorted by their "desc#unita#peso" text, so order follows the description first.
     * Weights are reformatted to three decimals. With nothing stored, a single default pellet is
     * used. Picking a spinner item sets pelletWeight in grams, pelletUnit, description and
     * pelletDiameter.
     */
    public void loadPellets() {
        lista_pallini = new ArrayList<>();
        elencoPelletAggiornatoHashString.clear();

        int listaPelletSize = prefs.getInt("hashString_size", 0);
        if (listaPelletSize != 0) {
            HashMap<String, String> pelletHashMap;
            String pelletLine = "";
            for (int w = 0; w < listaPelletSize; w++) {
                String string = prefs.getString("hashString" + w, null);
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                HashMap<String, String> hashMap = pelletLoadGson.fromJson(string, type);
                if (hashMap != null) {
                    try {
                        String desc = hashMap.get("desc");
                        String unitText = hashMap.get("unita");
                        String weightText = hashMap.get("peso");
                        pelletLine = desc + '#' + unitText + '#' + weightText;
                    } catch (Exception ignored) {
                    }
                }
                // When a stored entry cannot be read, pelletLine still holds the previous entry's
                // text, which is added again, or "" for the first entry, which the split below
                // skips.
                elencoPelletAggiornatoHashString.add(pelletLine);
            }
            // Sort the pellets
            Collections.sort(elencoPelletAggiornatoHashString);
            for (int i = 0; i < elencoPelletAggiornatoHashString.size(); i++) {
                pelletHashMap = new HashMap<>();
                // Separate description, unit and weight
                String[] split = elencoPelletAggiornatoHashString.get(i).split("#");

                try {
                    pelletHashMap.put("desc", split[0]);
                    pelletHashMap.put("unita", split[1]);

                    if (split[2].contains(",")) {
                        split[2] = split[2].replace(",", ".");
                    }
                    try {
                        split[2] = Double.valueOf(split[2]).toString();
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        split[2] = "0.0";
                    }

                    // "8,44" becomes 8.44 and then "8.440", or "8,440" where the locale uses a
                    // comma.
                    split[2] = String.format(Locale.getDefault(), "%.3f", Double.valueOf(split[2]));
                    pelletHashMap.put("peso", split[2]);
                    lista_pallini.add(pelletHashMap);
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }
            }
        } else {
            // Default pellet entry
            HashMap<String, String> pelletHashMap = new HashMap<>();
            pelletHashMap.put("desc", "Pellet ");
            pelletHashMap.put("unita", "g");
            pelletHashMap.put("peso", "0.500");
            lista_pallini.add(pelletHashMap);
        }
        pelletAdapter = new SimpleAdapter(
                this, lista_pallini,
                R.layout.grid_dialog_pellet,
                pelletKeys,
                pelletViewIds);
        pelletSpinner.setAdapter(pelletAdapter);
        // In order to follow if the num of weights changes
        if (pelletAdapter.getCount() < posPellet + 1) posPellet = 0;
        // posPellet from preferences may point past a shorter list, so it falls back to the first
        // pellet.
        pelletSpinner.setSelection(posPellet);
        pelletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> selectedPellet = lista_pallini.get(position);

                String selectedWeight = selectedPellet.get("peso");
                Objects.requireNonNull(selectedWeight);
                selectedWeight = selectedWeight.replace(",", ".");// Locale condition
                try {
                    pelletWeight = Double.valueOf(selectedWeight);
                } catch (NumberFormatException e) {
                    pelletWeight = 1d;
                }
                pelletWeightAsEntered = (double) pelletWeight;

                pelletUnit = selectedPellet.get("unita");
                Objects.requireNonNull(pelletUnit);
                description = selectedPellet.get("desc");
                // Locale condition
                Objects.requireNonNull(description);
                description = description.replace(",", ".");
                if (pelletWeight > 0) {
                    // Grains to grams
                    if (pelletUnit.equals("gr")) {
                        // One grain is 0.06479891 g: 8.44 gr gives about 0.547 g, the gram value
                        // used for energy and "cmp".
                        pelletWeight = pelletWeight * 0.06479891;
                    }
                }

                posPellet = position;
                prefsEditor.putInt("posPellet", posPellet).apply();
                if (connected) {
                    sendPelletWeight();
                }
                // Try to read the value held at characters 17 to 21 of the description
                try {
                    // The value is read from characters 17 to 20 of the description before the
                    // description is cut to 17 characters below, because the cut would remove
                    // them. A shorter value such as "5.5" ends with the description. A
                    // description of 17 characters or fewer, or one whose characters there are
                    // not a number, gives 4.5.
                    pelletDiameter = Double.parseDouble(description.substring(17, Math.min(21, description.length())));

                } catch (Exception e) {
                    pelletDiameter = 4.5;
                }

                try {
                    int len = description.length();
                    if (len > 17) len = 17;
                    description = description.substring(0, len);
                } catch (Exception e) {
                    description = getString(R.string.pellet);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        pelletSpinner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openPelletScreen();
                return false;
            }
        });
    }

    /**
     *  Create app folder if the dir doesn't exist
     */
    public void createDirectories() {
        // Makes Documents, Documents/CronoBt and its Setting and Balistica folders when missing,
        // and toasts each result. SDDir falls back to Documents when any of them cannot be made.
        // It then starts the pellet database download when the cached copy is absent.
        try {
            if (!SDDirRoot.exists()) {
                if (SDDirRoot.mkdir()) {
                    Toast.makeText(this, getString(R.string.dir_creata) + " DOCUMENTS", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
            }
            // Create the app dir with its Setting and Balistica subdirs
            if (!SDDir.exists()) {
                if (!SDDir.mkdir()) {
                    SDDir = SDDirRoot;
                    Toast.makeText(this, "CronoBt " + getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.dir_creata) + " CronoBt", Toast.LENGTH_SHORT).show();
                    if (!SDDirSetting.mkdir()) {
                        SDDir = SDDirRoot;
                        Toast.makeText(this, "Setting " + getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
                    }
                    if (!SDDirBalist.mkdir()) {
                        SDDir = SDDirRoot;
                        Toast.makeText(this, "Balistica " + getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (!SDDirSetting.exists()) {
                    if (!SDDirSetting.mkdir()) {
                        SDDir = SDDirRoot;
                        Toast.makeText(this, "Setting " + getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
                    }
                }
                if (!SDDirBalist.exists()) {
                    if (!SDDirBalist.mkdir()) {
                        SDDir = SDDirRoot;
                        Toast.makeText(this, "Balistica " + getString(R.string.dir_no_creata), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            SDDir = SDDirRoot;
            Toast.makeText(getApplicationContext(), R.string.dir_no_creata, Toast.LENGTH_LONG).show();
        }
        // Start the pellet database task when the cached file is missing
        File pelletFile = new File(getCacheDir(), "Pellet_db.csv");
        try {
            if (!pelletFile.exists()) {
                new DatabaseDownloadTask().execute("");
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_database, Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Opens the device settings dialog with its controls fitted to the hardware version. Closing
     * it by OK or by cancel applies the typed values: barrel length strictly between 50 and 300,
     * temperature offset and battery offset, each sent only when changed. The test button opens a
     * live sensor test.
     */
    public void showSensorDialog() {
        batOffText.setVisibility(View.INVISIBLE);
        batteryOffsetInput.setVisibility(View.INVISIBLE);
        if(debugEnabled) {
            // "ofb" is sent to the device only when debugEnabled, along with revealing the battery
            // offset field.
            bluetooth.send("ofb", true);
            batOffText.setVisibility(View.VISIBLE);
            batteryOffsetInput.setVisibility(View.VISIBLE);

        }

        // Needs hardwareVersion non-null: it is unboxed here. From 5.0 up, export is hidden and the chart
        // button follows advancedEnabled. Below 5.0, export is shown.
        if(hardwareVersion>=5.0) {
            sensorTestButton.setVisibility(View.INVISIBLE);
            if(advancedEnabled) {
                calibrationButton.setVisibility(View.VISIBLE);
            }
            else {
                calibrationButton.setVisibility(View.INVISIBLE);
            }
        }
        else {
            sensorTestButton.setVisibility(View.VISIBLE);
        }
        // Temperature fields stay visible only for hardware that reports temperature: [4.0, 5.0)
        // and from 5.18 up.
        if (hardwareVersion < 4.0 || (hardwareVersion >= 5.0 && hardwareVersion < 5.18)) {
            tempText.setVisibility(View.INVISIBLE);
            temperatureLabel.setVisibility(View.INVISIBLE);
            offsetLabel.setVisibility(View.INVISIBLE);
            offsetEdit.setVisibility(View.INVISIBLE);
        }

        // Se la vista è già attaccata a una finestra, rimuovila prima
        if(sensorDialogView!=null) {
            ViewGroup parent = (ViewGroup) sensorDialogView.getParent();
            if (parent != null) {
                parent.removeView(sensorDialogView);
            }
        }

        if (hardwareVersion < 4.0) {
            calibrationButton.setVisibility(View.INVISIBLE);
        }
        calibrationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCalibrationDialog();
            }
        });
        // ///////////////////Inizio creazione dialog
        sensorDialogBuilder = new AlertDialog.Builder(this);

        sensorDialogBuilder.setView(sensorDialogView);
        sensorDialogBuilder.setCancelable(true);
        sensorDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // An empty field keeps barrelLength from the previous entry; text that is not a
                // number throws NumberFormatException.
                if (!barrelLengthInput.getText().toString().trim().equals("")) {
                    barrelLength = Double.valueOf(barrelLengthInput.getText().toString().replace(",", "."));
                }
                if (barrelLength > 50d && barrelLength < 300d) {
                    if (!barrelLength.equals(deviceBarrelLength)) {
                        deviceBarrelLength = barrelLength;
                        // A typed 120 is sent as "cml12000.0", the same hundredths that "sen"
                        // reports.
                        double multx100 = deviceBarrelLength * 100d;

                        bluetooth.send("cml" + multx100, true);
                    }
                }
                else {
                    // Values outside 50 to 300 are not sent; 12.12 and 13.13 toggle
                    // advancedEnabled and debugEnabled instead.
                    if(barrelLength==12.12d) {

                        advancedEnabled = !advancedEnabled;

                        prefsEditor.putBoolean("sicret", advancedEnabled).apply();

                        if (advancedEnabled) {
                            Toast.makeText(MainActivity.this,"Setting enabled",Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(MainActivity.this,"Setting disabled",Toast.LENGTH_LONG).show();
                        }
                    }
                    if(barrelLength==13.13d) {

                        debugEnabled = !debugEnabled;

                        prefsEditor.putBoolean("sicret_prog", debugEnabled).apply();

                        if (debugEnabled) {
                            Toast.makeText(getApplicationContext(),"Debag enabled",Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(),"Debag disabled",Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (!offsetEdit.getText().toString().trim().equals("")) {
                    Double typedOffset = Double.valueOf(offsetEdit.getText().toString().replace(",", "."));
                    if (!typedOffset.equals(temperatureOffset)) {
                        temperatureOffset = typedOffset;
                        // The offset goes out in tenths: 1.5 is sent as "sof15.0", the same scale
                        // that "ofs" reports.
                        typedOffset=typedOffset*10d;

                        bluetooth.send("sof" + typedOffset, true);
                        temperatureText.setText(String.format(Locale.getDefault(), "%.1f", baseTemperature + temperatureOffset));
                    }
                }
                if (!batteryOffsetInput.getText().toString().trim().equals("")) {
                    Double typedOffset = Double.valueOf(batteryOffsetInput.getText().toString().replace(",", "."));
                    if (!typedOffset.equals(batteryOffset)) {
                        batteryOffset = typedOffset;
                        // Sent with Double.toString, so 5 goes out as "sob5.0".
                        bluetooth.send("sob" + batteryOffset.toString(), true);
                    }
                }
                sensorDialog.dismiss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });


        // Created before the button listeners, which dismiss sensorDialog.
        sensorDialog = sensorDialogBuilder.create();




        // The OK button repeats the cancel listener's logic, so both ways of closing apply the
        // typed values.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!barrelLengthInput.getText().toString().trim().equals("")) {
                    barrelLength = Double.valueOf(barrelLengthInput.getText().toString().replace(",", "."));
                }
                if (barrelLength > 50d && barrelLength < 300d) {
                    if (!barrelLength.equals(deviceBarrelLength)) {
                        deviceBarrelLength = barrelLength;
                        double multx100 = deviceBarrelLength * 100d;

                        bluetooth.send("cml" + multx100, true);
                    }
                }
                else {
                    if(barrelLength==12.12d) {

                        advancedEnabled = !advancedEnabled;

                        prefsEditor.putBoolean("sicret", advancedEnabled).apply();

                        if (advancedEnabled) {
                            Toast.makeText(MainActivity.this,"Setting enabled",Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(MainActivity.this,"Setting disabled",Toast.LENGTH_LONG).show();
                        }
                    }
                    if(barrelLength==13.13d) {

                        debugEnabled = !debugEnabled;

                        prefsEditor.putBoolean("sicret_prog", debugEnabled).apply();

                        if (debugEnabled) {
                            Toast.makeText(getApplicationContext(),"Debag enabled",Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(),"Debag disabled",Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (!offsetEdit.getText().toString().trim().equals("")) {
                    Double typedOffset = Double.valueOf(offsetEdit.getText().toString().replace(",", "."));
                    if (!typedOffset.equals(temperatureOffset)) {
                        temperatureOffset = typedOffset;
                        typedOffset=typedOffset*10d;

                        bluetooth.send("sof" + typedOffset, true);
                        temperatureText.setText(String.format(Locale.getDefault(), "%.1f", baseTemperature + temperatureOffset));
                    }
                }
                if (!batteryOffsetInput.getText().toString().trim().equals("")) {
                    Double typedOffset = Double.valueOf(batteryOffsetInput.getText().toString().replace(",", "."));
                    if (!typedOffset.equals(batteryOffset)) {
                        batteryOffset = typedOffset;
                        bluetooth.send("sob" + batteryOffset.toString(), true);
                    }
                }
                sensorDialog.dismiss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        sensorTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logica del pulsante test
                // 1. Rimuovi sensorTestView se è già attaccato a un altro parent
                if (sensorTestView != null) {
                    // sensorTestView is reused across clicks, so detach it from the previous dialog
                    // before attaching it again.
                    ViewGroup parent = (ViewGroup) sensorTestView.getParent();
                    if (parent != null) {
                        parent.removeView(sensorTestView);
                    }
                }
                // The image depends on hardware: one from 4 up, another from 3.25 below 4, and a
                // third below 3.25.
                Drawable sensorImage;
                // 2. Imposta l'immagine in base al hardwareVersion
                if (hardwareVersion >= 3.25d) {
                    if (hardwareVersion >= 4d) {
                        sensorImage = ContextCompat.getDrawable(getBaseContext(), R.drawable.cronobt452);
                    } else {
                        sensorImage = ContextCompat.getDrawable(getBaseContext(), R.drawable.crono32t2);
                    }
                } else {
                    sensorImage = ContextCompat.getDrawable(getBaseContext(), R.drawable.sonda124a);
                }
                sensorImageView.setImageDrawable(sensorImage);

                // 3. Crea il dialog qui (non fuori)
                AlertDialog.Builder builder = new AlertDialog.Builder(sensorDialog.getContext());
                builder.setView(sensorTestView);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        bluetooth.send("ctf", true);
                        dialog.dismiss();
                    }
                });

                AlertDialog sensorTestDialog = builder.create();

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bluetooth.send("ctf", true);
                        sensorTestDialog.dismiss();
                    }
                });

                // 4. Gestisci testHelpButton
                if (hardwareVersion >= 4d) {
                    // From hardwareVersion 4 up, the guide button is hidden.
                    testHelpButton.setVisibility(View.INVISIBLE);
                }

                testHelpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(sensorTestDialog.getContext());
                        helpBuilder.setPositiveButton(R.string.uscita, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog helpDialog = helpBuilder.create();
                        helpDialog.setView(getLayoutInflater().inflate(R.layout.test_guida, null));
                        helpDialog.show();

                    }
                });

                // 5. Mostra dialog
                sensorTestDialog.show();
                // "cts" starts the test. While it runs, the vsa and vsb handlers fill this
                // dialog's voltage and state fields, and "ctf" is sent on close or cancel.
                bluetooth.send("cts", true);
            }
        });

        sensorDialog.show();

        // Fields are filled after show from the current values, so each opening shows the latest
        // device readings.
        String shownText = deviceBarrelLength.toString();
        barrelLengthInput.setText(shownText);
        shownText = firmwareVersion.toString();
        firmwareVersionText.setText(shownText);
        shownText = hardwareVersion.toString();
        hardVersionText.setText(shownText);
        tempText.setText(String.format(Locale.getDefault(), "%.1f", (baseTemperature + temperatureOffset)).replace(",", "."));
        offsetEdit.setText(String.format(Locale.getDefault(), "%.1f", temperatureOffset).replace(",", "."));
        batteryOffsetInput.setText(String.format(Locale.getDefault(), "%.0f", batteryOffset).replace(",", "."));
    }

    /**
     * Keeps the lifetime shot count as one line of text in totale.txt in the Setting folder. It
     * switches to the app's own Documents folder when the file exists but can be neither read nor
     * written.
     */
    public class TotalShotsFile {

        int loadTotal() {
            File file = new File(SDDirSetting, "totale.txt");
            int total = 0;
            try {
                if (file.exists() && !file.canRead() && !file.canWrite()) {
                    file = new File(new ContextWrapper(getApplicationContext()).getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "totale.txt");
                }
                Uri uri = Uri.fromFile(file);
                InputStream inputStream = getContentResolver().openInputStream(uri);
                Objects.requireNonNull(inputStream);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                BufferedReader reader = new BufferedReader(inputStreamReader);

                String line = reader.readLine();
                reader.close();
                // A missing file throws IOException, and an empty one gives parseInt(null), which
                // throws NumberFormatException. Either way total stays 0, and 0 is written back.
                total = Integer.parseInt(line);
                Log.i("Kimt", "Totale letto = " + total);
                Log.i("Kimt", "letto in = " + file.getPath());
            } catch (IOException | NumberFormatException e) {
                saveTotal(total);
                Log.i("Kimt", "Totale creato" + e);
            }

            return total;
        }

        void saveTotal(int total) {
            String filename = "totale.txt";
            File file = new File(SDDirSetting, filename);
            try {
                if (file.exists() && !file.canRead() && !file.canWrite()) {
                    file = new File(new ContextWrapper(getApplicationContext()).getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), filename);
                }
                Uri uri = Uri.fromFile(file);
                // The file is opened for writing through the content resolver, and the text "N\n"
                // is written through its descriptor.
                ParcelFileDescriptor pfd = getApplicationContext().getContentResolver().openFileDescriptor(uri, "w");
                Objects.requireNonNull(pfd);
                FileDescriptor fd = pfd.getFileDescriptor();
                FileOutputStream fos = new FileOutputStream(fd);
                fos.write((total + "\n").getBytes());
                fos.close();
                pfd.close();
                Log.i("Kimt", "scritto in = " + file.getPath());
                Log.i("Kimt", "Totale = " + total);
            } catch (IOException e) {
                Log.i("Kimt", "Totale error" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the pellet database from the "server_url" preference into the cache in 1 KB
     * chunks. It returns false on a bad URL, an IO error or a security error. On success it stores
     * "dbver" when the version check found a newer version, and shows a toast.
     */
    private class DatabaseDownloadTask extends AsyncTask<String, Void, Boolean> {
        // Do the long-running work in here
        protected Boolean doInBackground(String... url) {
            String dbUrl= prefs.getString("server_url", "https://downloads.example/App/") + "Pellet_db.csv";

            try {

                URL source = new URL(dbUrl);
                //Open a URL Stream
                InputStream in = source.openStream();

                DataInputStream dis = new DataInputStream(in);

                byte[] buffer = new byte[1024];
                int length ;

                // Read the bytes and write to the file
                File dbFile=new File(getCacheDir(), "Pellet_db.csv");
                FileOutputStream fos = new FileOutputStream(dbFile.toString());
                // read returns -1 at the end of the stream, which ends the loop.
                while ((length = dis.read(buffer)) > 0) {

                    fos.write(buffer, 0, length);
                }
                fos.close();
                dis.close();
            } catch(MalformedURLException mue) {
                Log.i("kim", "malformed url error Db",  mue);
                return false;
            } catch(IOException ioe) {
                Log.i("kim", "io error Db",  ioe);
                return false;
            }catch(SecurityException se) {
                Log.i("kim", "security error Db",  se);
                return false;
            } return true;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Boolean result) {
            if(result) {
                if(remoteDbVersion>dbVersion) {
                    prefsEditor.putInt("dbver", remoteDbVersion).apply();
                }
                Toast.makeText(MainActivity.this,R.string.database_aggiornato,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the version file to the cache and returns a code. It adds 1 when the first line,
     * an announcement number, exceeds publishedLimit, and 2 when the second line, the database
     * version, exceeds dbVersion. A download IO error returns 4. onPostExecute shows the
     * announcement for 1 or 3, and downloads the database for 2 or 3.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, Integer> {
        // Do the long-running work in here
        protected Integer doInBackground(String... url) {
            int res=0;
            String versionUrl= prefs.getString("server_url", "https://downloads.example/App/") + "versione.txt";

            File cacheDir = getCacheDir();
            File dir = new File (cacheDir.getAbsolutePath());
            File versionFile=new File(dir, "versione.txt");
            Log.i("Kim", versionFile.getAbsolutePath());
            if (versionFile.exists()) {
                Log.i("Kim", "Versione.txt esiste");
            } else {
                Log.i("Kim", "Versione.txt non esiste");
            }
            if (versionFile.canWrite()) {
                Log.i("Kim", "Versione.txt leggibile");
            }

            try {

                URL source = new URL(versionUrl);
                //Open a URL Stream
                InputStream in = source.openStream();

                DataInputStream dis = new DataInputStream(in);

                byte[] buffer = new byte[1024];
                int length ;

                // Read the bytes and write to the file

                FileOutputStream fos = new FileOutputStream(versionFile.toString());
                while ((length = dis.read(buffer)) > 0) {

                    fos.write(buffer, 0, length);
                }
                fos.close();
                dis.close();
            } catch(MalformedURLException mue) {
                Log.i("Kim", "malformed url error",  mue);
                return res;
            } catch(IOException ioe) {
                Log.i("Kim", "io error",  ioe);
                return 4;
            }catch(SecurityException se) {
                Log.i("Kim", "security error",  se);
                return res;
            }

            int announcement=0;
            BufferedReader reader = null;
            String text ="";
            String dbVersionLine ="";

            StringBuilder dbVersionBuilder = null;
            try {
                reader =
                        new BufferedReader(new FileReader(versionFile.toString()));
                text=reader.readLine();
                dbVersionBuilder = new StringBuilder();
                dbVersionBuilder.append(reader.readLine());
                dbVersionLine = dbVersionBuilder.toString();
                reader.close();
                Log.i("Kim", "text: "+dbVersionLine );
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reset before parsing, and both lines are parsed in one try, so a bad first line also
            // leaves the database version at 0.
            remoteDbVersion = 0;
            try {
                announcement=Integer.parseInt(text);
                remoteDbVersion = Integer.parseInt(dbVersionLine);

            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            if(announcement>publishedLimit){
                res+=1;
                // The new number is stored, so the same announcement is shown only once.
                prefsEditor.putInt("pub", announcement).apply();
            }

            if(remoteDbVersion>dbVersion) res+=2;

            return res;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Integer result) {

            // 3 means both an announcement and a newer database, so both actions run.
            if(result==3 || result==1) {
                showAdDialog(); // c'è annuncio
            }
            if(result==2||result==3){
                //scarica db se necessario
               new DatabaseDownloadTask().execute("");
            }
            if(result==4) {
                //errore di connessione
                Toast.makeText(getApplicationContext(),R.string.no_internet,Toast.LENGTH_SHORT).show();
            }

        }
    }
}
