package com.velbebex.cronoBt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import bluetooth.BluetoothConnection;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "CronoBt";

    /**
     * Both the Arma screen and the settings screen return with this same request code.
     */
    private final static int ARMA_REQUEST = 60;

    private final static int EMAIL_ATTACH = 0;
    private final static int SHARE_ATTACH = 1;

    TextView tableText;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ArrayList<HashMap<String, String>> listaPellet;
    SimpleAdapter adapter;
    File SDDir;
    File SDDirSetting;
    File SDDirBalist;
    File SDDirRoot;
    Menu optionsMenu;
    MenuItem armaMenuItem;
    ImageView logoView;
    public BluetoothConnection bluetooth;
    public String description;
    AlertDialog.Builder dialogBuilder;
    public String lastDeviceAddress;
    TextView statusView;
    AlertDialog deviceDialog;
    TextView bannerView;
    View infoButton;
    View allertView;
    View dialogView;
    View pelletView;
    View nameView;
    ScanTask shotCounter;
    LayoutInflater inflater;
    Button closeButton;
    TextView pelletText;
    Button calibrateButton;
    Button addButton;
    Button secondButton;
    Button startButton;
    Button cancelButton2;
    Button chartButton;
    Button confirmNameButton;
    Button cancelNameButton;
    EditText valueInput;
    public int dbVersion;
    TextView sensorText;
    EditText demoInput;
    EditText balisticInput;
    TextView infoText;
    EditText nameInput;
    Spinner pelletSpinner;
    ImageView imageView;
    String[] from;
    TextView densityView2;
    int[] to;
    TextView titleText;
    public long[] deltas = new long[2000];
    Gson configHolder = new Gson();
    ArrayList<String> listaArmi = new ArrayList<>();
    ArrayList<String> listms = new ArrayList<>();
    ArrayList<String> elencoPelletAggiornatoHashString = new ArrayList<>();
    ArrayList<String> fileName = new ArrayList<>();
    ArrayList<String> note = new ArrayList<>();
    ArrayList<String> grad = new ArrayList<>();
    ArrayList<String> press = new ArrayList<>();
    public Integer shotCount2;
    public Double pelletWeight;
    public Double densityLabel;
    public int posPellet;
    public boolean connected;
    public boolean activityLaunched;
    public boolean dataLoaded;
    public boolean bluetoothEnabled;
    public String deviceFilterA;
    public String deviceFilterB;
    public int totalShots;
    public double pelletWeightGrains;
    public double altitudeValue;
    public Boolean aligned;
    public boolean btOnStart;

    public void setAppLocale(Activity activity, String localeCode) {
        // This only stages the flag in the editor. It is written on the next apply() or commit()
        // of prefsEditor.
        prefsEditor.putBoolean("lingCambio", false);
        Locale locale = new Locale(localeCode);
        // The code "xx" selects the device's default locale instead of a language code.
        if (localeCode.equals("xx")) locale = Locale.getDefault();
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // The new locale applies to this activity's resources and to Locale.getDefault().
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_generale, menu);

        float scala = 1.0f;
        // Menu titles are enlarged 1.5 times on large screens and 1.8 times on extra-large ones,
        // and are left unchanged on others.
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
            // Every menu item must have a title, otherwise this throws.
            Objects.requireNonNull(title);
            SpannableString s = new SpannableString(title.toString());
            int len = s.length();
            s.setSpan(new RelativeSizeSpan(scala), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(s);
        }

        armaMenuItem = menu.findItem(R.id.menu_arma);
        // The custom action view takes clicks itself. A tap shows the device list, and a long
        // press opens the Arma screen.
        armaMenuItem.setActionView(R.layout.layout_icona_arma);
        View view = armaMenuItem.getActionView().findViewById(R.id.arma_button);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This flag makes onStop keep the Bluetooth link while the child activity is in
                // front, and it stops onStart from reconnecting on return.
                activityLaunched = true;
                Intent i = new Intent(MainActivity.this, Arma.class);
                startActivityForResult(i, ARMA_REQUEST);
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeviceList();
            }
        });

        // The menu exists only from here on, so its state is updated before the automatic
        // connection is tried.
        updateMenu();
        autoConnect();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bluetooth.stop();
        shotCounter.saveTotal(totalShots);
        prefsEditor.putBoolean("volte", false).apply();

        // The adapter is switched off on exit only if it was off when the app started. Failures
        // are only logged.
        if (!btOnStart) {
            try {
                BluetoothAdapter bta = bluetooth.getAdapter();
                if (bta.isEnabled()) bta.disable();
            } catch (NullPointerException | SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Casella Menu
        int id = item.getItemId();
        if (id == R.id.menu_arma)
            showDeviceList();

        if (id == R.id.menu_carica_cvs) {
            // check storage permission
            if (hasStoragePermission())
                promptSaveBeforeClose();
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
                showFileNameDialog();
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
            refreshViews();
        }

        if (id == R.id.menu_grafico) {
            openGraph();
        }

        if (id == R.id.menu_pulisci) {
            promptSaveBeforeReset();
        }

        if (id == R.id.menu_converti) {
            openConverter();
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
            // The shot total is written before the settings screen opens so that screen reads the
            // current count.
            prefsEditor.putInt("tot", totalShots).apply();
            final Intent i = new Intent(this, PrefActivity.class);
            i.putExtra("setting", false);
            startActivityForResult(i, ARMA_REQUEST);
        }
        // Called when user clicks the Disconnect button; state 3 means connected
        if (id == R.id.menu_disconnect) {
            if (bluetooth.getState() == 3) {
                bluetooth.disconnect();
                bluetooth.reset();
                updateMenu();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the storage permission. Directories are created one second after the
        // grant is received.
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
            // Only on Android 12L exactly, the Bluetooth permissions are asked for after the
            // storage answer, with request code 2.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_PRIVILEGED", "android.permission.BLUETOOTH_CONNECT"}, 2);
            }
        }
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permesso bluetooth concesso");
                BluetoothAdapter bta = bluetooth.getAdapter();
                try {
                    for (BluetoothDevice bondedDevice : bta.getBondedDevices()) {
                        // Only bonded devices whose name occurs within either filter string count.
                        // The first match closes the device dialog and connects. A device with no
                        // name throws here, and bluetoothEnabled is left false.
                        if (deviceFilterA.contains(bondedDevice.getName()) || deviceFilterB.contains(bondedDevice.getName())) {
                            bluetoothEnabled = true;
                            try {
                                if (deviceDialog.isShowing()) deviceDialog.dismiss();
                            } catch (IllegalArgumentException unused) {
                            }
                            connectBluetooth();
                            break;
                        }
                    }
                } catch (NullPointerException | SecurityException e2) {
                    bluetoothEnabled = false;
                }
                // The outcome is stored as "hc05", and the pairing dialog follows when no device
                // matched.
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
        super.onResume();
        //noinspection ConstantConditions
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // The platform title view is looked up by name, and it is resized only when both the id
        // and the view are found.
        if (actionBarTitleId > 0) {
            TextView title = findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextSize(12);
            }
        }

        // Only a densityLabel of exactly 2.75 shows the banner and the logo with these colours.
        if (densityLabel == 2.75) {
            try {
                //noinspection ConstantConditions
                statusView.setText(getString(R.string.connect_name));

                //noinspection ConstantConditions
                statusView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.nero));
                //noinspection ConstantConditions
                statusView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.status_bar));
                //noinspection ConstantConditions
                bannerView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.nero));

                //noinspection ConstantConditions
                bannerView.setVisibility(View.VISIBLE);
                //noinspection ConstantConditions
                logoView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        loadPreferences();
        rebuildResultsTable();

        if(hasStoragePermission()) createDirectories();

        // The service is set up and started only if it is not already ready, then a bonded device
        // is tried.
        if (bluetoothEnabled) {
            if (!bluetooth.isReady()) {
                try {
                    bluetooth.setup();
                    bluetooth.start(false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            autoConnectBondedDevice();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle sul) {
        super.onSaveInstanceState(sul);
        // Save list<String> to bundle
        sul.putStringArrayList("listms", listms);
        sul.putStringArrayList("timems", fileName);
        sul.putStringArrayList("notems", note);
        sul.putStringArrayList("gradims", grad);
        sul.putStringArrayList("pressms", press);
        // The whole 2000-entry array is saved, whether or not it is full.
        sul.putLongArray("deltams", deltas);
        sul.putBoolean("allinea", this.aligned);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared after one onStart, so a later return from the background behaves
        // normally again. With densityLabel at 2.75, the connection is dropped and redone even
        // around child activities.
        if (!activityLaunched || densityLabel == 2.75) autoConnect();
        if (activityLaunched) activityLaunched = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called when the Activity is no longer visible; state 3 means connected
        if ((!activityLaunched || densityLabel == 2.75) && bluetooth.getState() == 3) {
            bluetooth.disconnect();
            bluetooth.reset();
            updateMenu();
        }
    }

    public void loadArmi() {
        // Weapons are stored as "armi_size" plus one "armiString"+index key per entry. With no
        // entries, the single default "Arma" is used.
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

    public void loadPellets() {
        listaPellet = new ArrayList<>();
        elencoPelletAggiornatoHashString.clear();

        // Pellets are stored as "hashString_size" plus "hashString0", "hashString1" and so on,
        // each one a JSON map with desc, unita and peso keys.
        int listaPelletSize = prefs.getInt("hashString_size", 0);
        if (listaPelletSize != 0) {
            HashMap<String, String> pelletHashMap;
            String pelletArray = "";
            for (int w = 0; w < listaPelletSize; w++) {
                String string = prefs.getString("hashString" + w, null);
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                HashMap<String, String> hashMap = configHolder.fromJson(string, type);
                if (hashMap != null) {
                    try {
                        String desc = hashMap.get("desc");
                        String gu = hashMap.get("unita");
                        String val = hashMap.get("peso");
                        // The three fields are joined with '#' so that sorting orders entries by
                        // description first, and they are split on '#' again below. A '#' inside a
                        // description shifts the fields.
                        pelletArray = desc + '#' + gu + '#' + val;
                    } catch (Exception ignored) {
                    }
                }
                elencoPelletAggiornatoHashString.add(pelletArray);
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
                        // A weight that is not a number is stored as 0.0, and 0.0 skips the grain
                        // conversion later.
                        split[2] = "0.0";
                    }

                    // Every weight is stored with three decimals in the device locale. For
                    // example, "0.5" becomes "0.500", or "0,500" where the comma is the decimal
                    // separator.
                    split[2] = String.format(Locale.getDefault(), "%.3f", Double.valueOf(split[2]));
                    pelletHashMap.put("peso", split[2]);
                    listaPellet.add(pelletHashMap);
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }
            }
        } else {
            // Default pellet entry
            HashMap<String, String> pelletHashMap = new HashMap<>();
            pelletHashMap.put("desc", "Pellet ");
            pelletHashMap.put("unita", "g");
            pelletHashMap.put("peso", "0.500");
            listaPellet.add(pelletHashMap);
        }
        adapter = new SimpleAdapter(
                this, listaPellet,
                R.layout.grid_dialog_pellet,
                from,
                to);
        pelletSpinner.setAdapter(adapter);
        // In order to follow if the num of weights changes
        if (adapter.getCount() < posPellet + 1) posPellet = 0;
        pelletSpinner.setSelection(posPellet);
        pelletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> lastSelected = listaPellet.get(position);

                String stripto = lastSelected.get("peso");
                Objects.requireNonNull(stripto);
                // The weight was formatted with the default locale and may hold a comma, so it is
                // turned back into a dot before parsing. A weight that still fails to parse
                // becomes 1.
                stripto = stripto.replace(",", ".");// Locale condition
                try {
                    pelletWeight = Double.valueOf(stripto);
                } catch (NumberFormatException e) {
                    pelletWeight = 1d;
                }
                // This keeps the weight as entered, before the grain-to-gram conversion below
                // changes pelletWeight.
                pelletWeightGrains = (double) pelletWeight;

                // This field receives the entry's unit ("g" or "gr"), and the conversion below
                // depends on it.
                lastDeviceAddress = lastSelected.get("unita");
                Objects.requireNonNull(lastDeviceAddress);
                description = lastSelected.get("desc");
                // Locale condition
                Objects.requireNonNull(description);
                description = description.replace(",", ".");
                if (pelletWeight > 0) {
                    // Grains to grams
                    if (lastDeviceAddress.equals("gr")) {
                        // Only a unit of "gr" is converted, by 0.06479891 grams per grain. For
                        // example, 7.9 gr becomes about 0.5119 g.
                        pelletWeight = pelletWeight * 0.06479891;
                    }
                }

                posPellet = position;
                prefsEditor.putInt("posPellet", posPellet).apply();
                if (connected) {
                    sendPeriod();
                }
                // Try to read the value held at characters 17 to 21 of the description
                try {
                    // The value is read from characters 17 to 20 of the description before the
                    // description is cut to 17 characters below, because the cut would remove
                    // them. A description shorter than 21 characters, or one whose characters
                    // there are not a number, gives 4.5.
                    altitudeValue = Double.parseDouble(description.substring(17, 21));

                } catch (Exception e) {
                    altitudeValue = 4.5;
                }

                try {
                    int len = description.length();
                    // Keeps at most the first 17 characters. A 25-character description keeps
                    // characters 0 to 16, and a 10-character one stays whole.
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
                    // If any app folder cannot be made, files go to the root folder instead.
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
            // Any error while creating folders also falls back to the root folder.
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
}
