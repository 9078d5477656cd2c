package com.velbebex.cronoBt;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.velbebex.cronoBt.Balistic.BalisticaActivity;
import bluetooth.BluetoothConnection;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
{

    /**
     * Joules to foot-pounds: 20 J × 0.737562149 is about 14.75 ft·lb.
     */
    public static double joulStoPiedLibbre = 0.737562149;

    TextView useEng;
    SharedPreferences.Editor prefsEditor;
    ListView deviceList;
    ArrayList<HashMap<String, String>> historyRows;
    File documentsDir;
    Menu menu;
    public BluetoothConnection bluetooth;
    AlertDialog.Builder alertBuilder;
    public String description;
    AlertDialog.Builder confirmBuilder;
    public String lastDeviceAddress;
    AlertDialog confirmDialog;
    TextView infoText;
    AlertDialog confirmDialog2;
    AlertDialog deviceDialog;
    ListView shotList;
    SimpleAdapter noteEdit;
    List<HashMap<String, String>> shotRows;
    View actionBarView;
    View calibraView;
    View calibrationView2;
    View armaView;
    View allertView;
    View contentView;
    SeekBar scaleSeekBar;
    LayoutInflater inflater;
    Button exportButton;
    Button cancelButton;
    Button cancelButton2;
    TextView helpLabel;
    TextView mapView;
    TextView popupValueView;
    TextView weaponLabel;
    Button actionButton;
    Runnable hideResultTask;
    Handler uiHandler;
    public String[] columnKeys;
    public int[] columnViewIds;
    TextView pelletText;
    public MediaPlayer beepPlayer2;
    TextView speedLabel;
    EditText labelInput;
    TextView durationView;
    EditText valueInput;
    TextView descView2;
    EditText balisticInput;
    TextView tipLabel;
    String[] entryLabels;
    TextView velocityHeaderView;
    /**
     * There is fixed room for 2000 shots, and only indexes below shotCount2 hold current shots.
     */
    public double[] velocities = new double[2000];
    public double[] velocitiesFps = new double[2000];
    public double[] energies = new double[2000];
    public long[] deltas = new long[2000];
    ArrayList<String[]> listRows = new ArrayList<>();
    ArrayList<String[]> rawRows = new ArrayList<>();
    ArrayList<String> armiNames = new ArrayList<>();
    ArrayList<String> formattedRows = new ArrayList<>();
    ArrayList<String[]> listRowsArr = new ArrayList<>();
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<String> notes = new ArrayList<>();
    ArrayList<String> temperatures = new ArrayList<>();
    ArrayList<String> pressures = new ArrayList<>();
    public Integer shotCount2;
    public Double avgVelocityMs;
    public Double avgVelocityFps;
    public Double maxVelocity;
    public Double maxVelocityFps;
    public Double minVelocity;
    public Double minVelocityFps;
    public Double meanVelocityMs;
    public Double averageValue;
    public Double meanVelocityFps;
    public Double energySpreadJ;
    public Double energySpreadFtLb;
    public Double energy;
    public Double energyB;
    public Double maxEnergy;
    public Double minEnergy;
    public Double maxEnergyFtLb;
    public Double minEnergyFtLb;
    public Double averageImperial;
    public Double baseTemperature;
    public String timeUnit;
    public boolean popupEnabled;
    public String durata;
    public String weaponName;
    public boolean soundEnabled;
    public boolean activityLaunched;
    public boolean debugEnabled;
    public boolean bluetoothEnabled;
    public double pelletWeightGrains;
    public double altitudeValue;
    public Boolean aligned;
    public boolean tutorialSeen;
    public int colorValue;

    private void deleteShot(int position)
    {
        // Snapshot all 2000 slots first, because the compaction below overwrites the live arrays
        // while it still reads entries further along.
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
        // When source reaches the deleted position it is advanced once more, so every later shot
        // moves down one slot. For example, deleting position 1 from 300, 305, 310 leaves 300,
        // 310.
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
        for (int i = position; i < fileNames.size(); i++)
        {
            // The lists keep their length. Each entry from position on takes the next one's value
            // and the last entry stays duplicated, and only the first shotCount2 entries are read
            // below.
            if (i + 1 < fileNames.size())
            {
                fileNames.set(i, fileNames.get(i + 1));
                notes.set(i, notes.get(i + 1));
                temperatures.set(i, temperatures.get(i + 1));
                pressures.set(i, pressures.get(i + 1));
            }
        }

        shotCount2 = shotCount2 - 1;
        shotRows.clear();

        double gap = 0.0;
        for (int i = 0; i < shotCount2; i++)
        {
            if (i > 0)
            {
                // Gap is the change from the previous shot and stays 0 for the first one. "%+.2f"
                // always shows the sign, so 300.00 followed by 302.50 gives "+2.50".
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
            deltas[i] = computeDelta(i);
        }

        refreshShotList();
        reloadShotRecordsExcept(position);

        // This runs after reloadShotRecordsExcept, which leaves avgVelocityMs and energy on each
        // shot's values in turn, so the fields are set again here from the last remaining shot and
        // must stay in this order. Despite its name, avgVelocityMs holds the latest shot's
        // velocity, not a mean.
        avgVelocityMs = velocities[shotCount2 - 1];
        // 3.2808399 converts m/s to ft/s, so 300 m/s becomes about 984.25 ft/s.
        avgVelocityFps = avgVelocityMs * 3.2808399;

        double cumulativeVel = 0.0;
        for (int i = 0; i < shotCount2; i++)
        {
            velocitiesFps[i] = velocities[i] * 3.2808399;
            cumulativeVel += velocities[i];
        }
        meanVelocityMs = cumulativeVel / shotCount2;
        meanVelocityFps = meanVelocityMs * 3.2808399;

        computeVelocityDeviation();

        energy = energies[shotCount2 - 1];

        double cumulativeEnergy = 0.0;
        for (int i = 0; i < shotCount2; i++)
        {
            cumulativeEnergy += energies[i];
        }
        averageValue = cumulativeEnergy / shotCount2;
        averageImperial = averageValue * joulStoPiedLibbre;
        energyB = energy * joulStoPiedLibbre;

        // Maximums start from 0, and minimums are seeded from the first shot.
        maxEnergy = 0.0;
        maxVelocity = 0.0;
        for (int i = 0; i < shotCount2; i++)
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
        // These hold the velocity spread, max minus min, not an energy: energySpreadJ is in m/s
        // and energySpreadFtLb in ft/s.
        energySpreadJ = maxVelocity - minVelocity;
        energySpreadFtLb = maxVelocityFps - minVelocityFps;

        refreshUI();
    }

    private void reloadShotRecordsExcept(int position)
    {
        ArrayList<String[]> existingRows = new ArrayList<>();
        int size = listRows.size();

        // A position equal to the last index is skipped by the i < size guard instead of being
        // read past the end.
        for (int i = 0; i < size; i++)
        {
            if (i == position)
            {
                i++;
            }
            if (i < size)
            {
                existingRows.add(listRows.get(i));
            }
        }
        listRows.clear();
        formattedRows.clear();
        rawRows.clear();

        // This needs the arrays already compacted and shotCount2 already lowered, because shot j
        // is read from velocities[j] and from existingRows, which no longer has the deleted row.
        for (int j = 0; j < shotCount2; j++)
        {
            String[] row2 = existingRows.get(j);

            // Each shot's values are put in these fields just before addShotRecord, so after the
            // loop they hold the last shot's values.
            avgVelocityMs = velocities[j];
            energy = energies[j];

            avgVelocityFps = avgVelocityMs * 3.2808399;
            energyB = energy * 0.737562149;
            addShotRecord(j + 1, row2[5]);
        }
    }

    private void reloadShotRecords()
    {
        ArrayList<String[]> existingRows = new ArrayList<>();

        for (int i = 0; i < listRows  .size(); i++)
        {
            existingRows.add(listRows.get(i));
        }
        listRows  .clear();
        formattedRows  .clear();
      rawRows  .clear();


        for (int j = 0; j < shotCount2; j++)
        {
            String[] row2 = existingRows.get(j);

            avgVelocityMs = velocities[j];
            energy = energies[j];

            avgVelocityFps = avgVelocityMs * 3.2808399;
            energyB = energy * 0.737562149;
            addShotRecord(j + 1, row2[5]);
        }
    }

    private void refreshShotList()
    {
        noteEdit = new SimpleAdapter(this, shotRows, R.layout.layout_lista_tiri, columnKeys, columnViewIds);
        shotList.setAdapter(noteEdit);
        // Scroll to the newest shot. A long press asks to delete the shot and a tap opens the edit
        // dialog.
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
                // The list stops taking taps until it is enabled again, so a second tap cannot
                // open another edit dialog.
                shotList.setEnabled(false);
                showEditDialog(position);
            }
        });
    }

    private void regenerateShots()
    {
        try
        {
            for (int i = 0; i < listRowsArr.size(); i++)
            {
                // This is set on every row so it ends equal to the number of rows read, and the
                // first row seeds the minimums.
                shotCount2 = i + 1;

                String[] row = listRowsArr.get(i);

                // Double.parseDouble accepts only '.' as the decimal separator, so a comma is
                // swapped first and "312,45" becomes 312.45. Column 1 is velocity in m/s and
                // column 6 is energy in joules.
                row[1] = row[1].replace(",", ".");
                row[6] = row[6].replace(",", ".");

                avgVelocityMs = Double.parseDouble(row[1]);
                avgVelocityFps = avgVelocityMs * 3.2808399;

                energy = Double.parseDouble(row[6]);
                energyB = energy * 0.737562149;

                velocities[i] = avgVelocityMs;
                velocitiesFps[i] = avgVelocityFps;
                energies[i] = energy;

                if (shotCount2 == 1)
                {
                    minVelocity = avgVelocityMs;
                    minEnergy = energy;
                }
                // maxEnergy and maxVelocity are not reset here, so they start from whatever values
                // they held before this rebuild.
                if (energy > maxEnergy)
                {
                    maxEnergy = energy;
                }
                if (energy < minEnergy)
                {
                    minEnergy = energy;
                }
                if (avgVelocityMs > maxVelocity)
                {
                    maxVelocity = avgVelocityMs;
                }
                if (avgVelocityMs < minVelocity)
                {
                    minVelocity = avgVelocityMs;
                }
                addShotRecord(shotCount2, row[5]);
            }

            double cumulativeEnergy = 0;
            double cumulativeVel = 0;
            for (int i = 0; i < shotCount2; i++)
            {
                cumulativeVel = cumulativeVel + velocities[i];
            }
            meanVelocityMs = cumulativeVel / shotCount2;
            meanVelocityFps = meanVelocityMs * 3.2808399;

            computeVelocityDeviation();

            for (int i = 0; i < shotCount2; i++)
            {
                cumulativeEnergy = cumulativeEnergy + energies[i];
            }
            averageValue = cumulativeEnergy / shotCount2;
            averageImperial = averageValue * 0.737562149;

            maxVelocityFps = maxVelocity * 3.2808399;
            minVelocityFps = minVelocity * 3.2808399;

            maxEnergyFtLb = maxEnergy * 0.737562149;
            minEnergyFtLb = minEnergy * 0.737562149;

            energySpreadJ = maxVelocity - minVelocity;
            energySpreadFtLb = maxVelocityFps - minVelocityFps;

            // Visualizza i risultati
            refreshResults(1);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // A row with fewer than seven fields, or more than 2000 rows, ends up here, and rows
            // added before it stay.
            Toast.makeText(MainActivity.this, R.string.errore_rigenerazione, Toast.LENGTH_SHORT).show();
        }
    }

    private void showPairDialog()
    {
// A view can have only one parent, and contentView is reused by every pair dialog, so it is
// detached from the previous dialog before setView adds it again.
if(contentView !=null)
{
    ViewGroup parent = (ViewGroup) contentView.getParent();
    if (parent != null)
    {
        parent.removeView(contentView);
    }
}
        View dialogView = this.contentView;
        Objects.requireNonNull(dialogView);
        Button closeDialogButton =   dialogView.findViewById(R.id.b_D_demo);
        Button pairButton =   this.contentView.findViewById(R.id.b_D_Accoppia);
        AlertDialog.Builder pairDialog = new AlertDialog.Builder(this);
        pairDialog.setView(this.contentView);
        deviceDialog =    pairDialog.create();
        deviceDialog.show();


closeDialogButton.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v)
                                         {
                                             deviceDialog.dismiss();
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
                                                     deviceDialog.dismiss();
                                                     Intent pairIntent2 = new Intent(MainActivity.this, Pair.class);
                                                     startActivity(pairIntent2);
                                                     // This activity is closed after Pair starts, so the
                                                     // pairing screen replaces it.
                                                     MainActivity.this.finish();
                                                 } else
                                                 {
                                                     showBluetoothPermissionDialog();
                                                 }
                                             }
                                         }
        );
    }

    private void showWarning(int level)
    {
        if (soundEnabled)
        {
            beepPlayer2.start();
        }
        // Only one warning dialog is shown at a time, but the sound still plays for a repeated
        // warning. A level other than 1 to 3 shows the title with no message.
        if(confirmDialog !=null && confirmDialog.isShowing())
            return;
        confirmDialog = new AlertDialog.Builder(this).create();
        confirmDialog.setTitle(getString(R.string.attenzione));
        if (level == 1)
        {
            confirmDialog.setMessage(getString(R.string.over_A));
        }
        if (level == 2)
        {
            confirmDialog.setMessage(getString(R.string.over_B));
        }
        if (level == 3)
        {
            confirmDialog.setMessage(getString(R.string.over_max));
        }
        confirmDialog.show();

        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    confirmDialog.dismiss();

                } catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }

            }

        };
        // The warning closes after 4000 ms. IllegalArgumentException is caught because dismiss can
        // throw it when the dialog's window is no longer attached.
        handler.postDelayed(runnable, 4000);

    }

    private void openBallistics()
    {
        activityLaunched = true;
        Intent balistica = new Intent(MainActivity.this, BalisticaActivity.class);
        if (shotCount2 > 0)
        {
            // timeUnit "0" selects m/s and any other value sends ft/s. With no shots, 0 is sent as
            // the velocity.
            if (timeUnit.equals("0"))
            {
                balistica.putExtra("vel", avgVelocityMs);
            } else
            {
                balistica.putExtra("vel", avgVelocityFps);
            }
        } else
        {
            balistica.putExtra("vel", 0D);
        }

        balistica.putExtra("peso", pelletWeightGrains);
        balistica.putExtra("uni", lastDeviceAddress);
        balistica.putExtra("desc", description);
        balistica.putExtra("arma", weaponName);
        balistica.putExtra("dia", altitudeValue);
        balistica.putExtra("temp", baseTemperature);
        Log.i("cronoDebug", "temperatura = " + baseTemperature);
        startActivity(balistica);
    }

    private void showResultPopup()
    {
        if (popupEnabled)
        {
            // durata is read as milliseconds for postDelayed, so "3000" keeps the popup up for 3
            // s. A string that is not an integer throws NumberFormatException.
            int delay = Integer.parseInt(durata);

            popupValueView.setTextColor(colorValue);

            if (timeUnit.equals("0"))
            {
                popupValueView.setText(String.format(Locale.getDefault(), "%.2f", avgVelocityMs));
                mapView.setText(getString(R.string.ms));
            } else
            {
                popupValueView.setText(String.format(Locale.getDefault(), "%.1f",avgVelocityFps));
mapView.setText(getString(R.string.fps));
            }
            confirmDialog2.show();

            popupValueView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (confirmDialog2.isShowing())
                        {
                            confirmDialog2.dismiss();

                        }

                    } catch (IllegalArgumentException ignored)
                    {

                    }
                }
            });

            // Drop the pending hide from an earlier result so it cannot close this popup early;
            // each new result restarts the countdown.
            uiHandler.removeCallbacks(hideResultTask);
            hideResultTask = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (confirmDialog2.isShowing())
                        {
                            confirmDialog2.dismiss();
                        }

                    } catch (IllegalArgumentException ignored)
                    {
                    }

                }

            };
            uiHandler.postDelayed(hideResultTask, delay);
        }
    }

    private void exportShots()
    {
        activityLaunched = true;
        // The document picker starts at documentsDir, given as a file URI.
        openDocumentPicker(Uri.fromFile(documentsDir));
    }

    private void showTutorial()
    {
        if (tutorialSeen)
        {
            // tutorialSeen overrides aligned. After the tutorial is shown, aligned is cleared, so
            // it appears at most once until aligned is set true again.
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
            AlertDialog ad = builder.create();
            ad.show();

            aligned = false;
        }
    }


    private void connectBluetooth()
    {
        if (hasBluetoothPermission())
        {
            // Se lo stato di BT non è ON, richiedi l'attivazione all'utente
            if (!bluetooth.isEnabled())
            {
                bluetooth.enable();
            }
            // This checks the bluetoothEnabled field, not bluetooth.isEnabled(), so the enable
            // request above does not decide this branch. When the field is false, the system
            // Bluetooth settings open with request code 0.
            if (bluetoothEnabled)
            {
                if (!bluetooth.isServiceAvailable())
                {
                    try
                    {
                        // A SecurityException from service setup is only logged, and
                        // autoConnectBondedDevice still runs.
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

    private void showDeviceList()
    {
        // armaView is reused on every call, so it is detached from its earlier parent before
        // setView adds it again.
        if (armaView != null) {
            ViewGroup parent = (ViewGroup) armaView.getParent();
            if (parent != null)
            {
                parent.removeView(armaView);
            }
        }

        ArrayAdapter<String> weaponListAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                armiNames);


        deviceList.setAdapter(weaponListAdapter);
        AlertDialog.Builder devicePickerBuilder = new AlertDialog.Builder(this);

        devicePickerBuilder.setView(armaView);
        AlertDialog weaponPopup = devicePickerBuilder.create();
        Window popupWindow = weaponPopup.getWindow();
        Objects.requireNonNull(popupWindow);

        WindowManager.LayoutParams popupParams = popupWindow.getAttributes();

        if(popupParams !=null) {
            // Place the popup at the top-start corner, 150 px down. It is set on the window
            // attributes after create and before show.
            popupParams.gravity = Gravity.START | Gravity.TOP;
            popupParams.y = 150;
        }
        deviceList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Leggi il nome dell'elemento cliccato
                String description = (String) parent.getItemAtPosition(position);
                weaponLabel.setText(description);
                weaponName = description;

                // The choice is saved under "arma" in preferences as well as in weaponName.
                prefsEditor.putString("arma", description).apply();

                if (weaponPopup.isShowing())
                {
                    weaponPopup.dismiss();
                }
            }
        });

        weaponPopup.show();
    }

}
