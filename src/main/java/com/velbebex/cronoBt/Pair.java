/*
 * Checks at every resume whether a chronograph module is bonded, and hands control back to
 * MainActivity when it is. onResume calls checkBonded, which rebuilds listaDevice from the
 * adapter's bonded devices and refreshes the ListView. A match on one of the two names writes the
 * flag, starts MainActivity and finishes this screen. The settings button only leaves for the
 * system screen, so a new bond is noticed on the return through onResume.
 */
package com.velbebex.cronoBt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Pairing screen, opened from MainActivity's pairing dialog (MainActivity finishes itself after
 * starting it). It lists the bonded devices and opens the system Bluetooth settings to bond a new
 * one. As soon as a chronograph module ("HC-05" or "JDY-31-SPP") is bonded, found when the
 * screen starts or comes back from the settings, it stores "hc05" = true and starts MainActivity
 * again.
 */
public class Pair extends AppCompatActivity {

    ActionBar actionBar;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public ListView listViewDevice;
    public Button settingsButton;
    /**
     * Backing list of the adapter, changed in place and cleared on each check.
     */
    public ArrayList<String> listaDevice = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    /**
     * Names must match exactly, case included.
     */
    public String deviceFilterA = "HC-05", deviceFilterB = "JDY-31-SPP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);

        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.scr_accoppia);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        listViewDevice = findViewById(R.id.scr_lista_device);
        settingsButton = findViewById(R.id.scr_b_impostazioni_bt);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listaDevice);
        listViewDevice.setAdapter(adapter);

        // The bond itself is made in the system Bluetooth settings
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on start and on every return from the system settings
        if (checkBonded()) {
            prefsEditor.putBoolean("hc05", true).apply();
            startActivity(new Intent(this, MainActivity.class));
            // Finishing right after the start keeps this screen off the back stack.
            finish();
        }
    }

    /** Refreshes the list of bonded devices and tells whether a chronograph module is among them. */
    private boolean checkBonded() {
        boolean trovato = false;
        // Cleared first so that repeated resumes do not duplicate the entries.
        listaDevice.clear();
        try {
            // getDefaultAdapter returns null on a device without Bluetooth, and the resulting
            // NullPointerException is caught, leaving the list empty and the result false;
            // SecurityException covers a missing Bluetooth permission.
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothDevice device : bta.getBondedDevices()) {
                String nome = device.getName();
                // Each row shows the name over the address; a device without a name still appears,
                // and a null name never matches a filter.
                listaDevice.add(nome + "\n" + device.getAddress());
                if (deviceFilterA.equals(nome) || deviceFilterB.equals(nome)) {
                    trovato = true;
                }
            }
        } catch (NullPointerException | SecurityException e) {
            Log.i("App_Pair", "bonded device: " + e.getMessage());
        }
        // Notified even after an exception, so the view never keeps rows the list has dropped.
        adapter.notifyDataSetChanged();
        return trovato;
    }

    @Override
    public void onBackPressed() {
        // MainActivity closed itself when it opened this screen, so going back starts it again
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
