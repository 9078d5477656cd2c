package com.velbebex.cronoBt;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import bluetooth.BluetoothConnection;
import session.ShotSession;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds one chronograph session: per-shot arrays indexed by shotCount2, running min/max/mean
 * statistics, and the settings dialogs that send commands over the Bluetooth link.
 */
public class MainActivity extends AppCompatActivity {
    String[] unitNames;
    private static final int PELLET_FILE = 20;
    ShotSession cronoTask = null;
    public BluetoothConnection bluetooth;
    public Integer shotCount2;
    public Double caliber, pelletWeight, maxVel, minVel, avgVel,
            minVelFt, avgVelFt, maxVelFt, chargeRatio,
            minEnergy, maxEnergy, energyJ, energyB, baseTemperature, offsetValue,
            maxEnergyFtl, minEnergyFtl, avgEnergyJ, avgEnergyFtl, averageValue, averageImperial,
            energySpread, energySpreadF, averageRate;
    /**
     * These arrays are fixed at 2000 entries, so shotCount2 must stay below 2000 or the writes at
     * index shotCount2 throw ArrayIndexOutOfBoundsException.
     */
    public double[] velocities = new double[2000];
    public double[] velocitiesFps = new double[2000];
    public double[] energies = new double[2000];
    public long[] deltas = new long[2000];
    public double barrelScale;
    public int totalShots, calibrationCount, pendingVelocity, shotCount;
    public Integer sensitivityCalibration, triggerInt;
    EditText nameInput, demoInput;
    TextView infoText, resultLabel, tableText, pelletText, dragView, massView, densityView2, speedLabel;
    Button actionButton, secondButton, startButton, calibrateButton, cancelButton2;
    SeekBar seekBar, lengthValue;
    AlertDialog alertDialog;
    public String ogiva, arma;
    public String timeUnit;
    ImageView imageView, logoView;
    AlertDialog.Builder alertBuilder, calibrationDialogBuilder, dialogBuilder;
    View calibrationView, calibraView, chartPanel, contentView, armaView;
    LayoutInflater inflater;
    public boolean activityLaunched, advancedEnabled, converterOpened;
    Menu optionsMenu;
    ArrayList<String[]> listRows = new ArrayList<>();
    ArrayList<String[]> rawRows = new ArrayList<>();
    List<HashMap<String, String>> shotRows;

    String[] entryLabels;
    int[] itemValues;
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<String> notes = new ArrayList<>();
    ArrayList<String> temperatures = new ArrayList<>();
    ArrayList<String> pressures = new ArrayList<>();
    Spinner pelletSpinner;

    public double maxVelocityLimit;
    public static double JOULE_TO_FOOT_POUND = 0.737562149;

    // Test
    private void simulateShots() {

        updateMenu();
        shotCount++;
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timeString = dateFormat.format(new Date(System.currentTimeMillis()));
        Date date = null;
        String date1;
        try {
            // Simulated timestamps continue from the last recorded shot time, or from now when the
            // session is empty.
            if (shotCount2 > 0) date1 = fileNames.get(shotCount2 - 1);
            else date1 = timeString;
            date = dateFormat.parse(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If the stored time could not be parsed, date is still null and this throws
        // NullPointerException.
        Objects.requireNonNull(date);
        long timeInMs = date.getTime();
        for (int i = 0; i < 30; i++) {
            if (converterOpened) notes.add(shotCount2, formatTimestamp(2));
            else notes.add(shotCount2, "");
            // generazione marcatori temporali
            String sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(timeInMs));
            fileNames.add(shotCount2, sdf1);
            deltas[shotCount2] = elapsedBetweenShots(shotCount2);
            int numero1 = (int) (Math.random() * 30.0);
            // Each simulated shot is spaced 0 to 29 whole seconds after the previous one.
            timeInMs += numero1 * 1000L;
            temperatures.add("");
            pressures.add("");
            // Speed drifts down by 0.2 m/s per shot in the batch and by 2 m/s for each earlier
            // simulated batch.
            avgVel = 280 + Math.random() * 6 - i / 5d - shotCount * 2; // simulazione tiri con velocita variabile.

            // se il valore non è un numero si pone il default a 280
            try {
                // Rounding uses the device locale, which may print a comma decimal separator, so
                // it is swapped for a dot before Double.valueOf parses it.
                avgVel = Double.valueOf(String.format(Locale.getDefault(), "%.2f", avgVel).replace(",", "."));
            } catch (NumberFormatException e) {
                avgVel = 280d;
            }
            velocities[shotCount2] = avgVel;

            avgVelFt = avgVel * 3.2808399;
            velocitiesFps[shotCount2] = avgVelFt;
            // Energy is v² · m / 2000, for example 280 m/s and a weight of 0.5 give 280 · 280 ·
            // 0.5 / 2000 = 19.6 J.
            energyJ = avgVel * avgVel * pelletWeight / 2000;
            energyB = energyJ * 0.737562149;
            energies[shotCount2] = energyJ;
            shotCount2++;
            // The first shot seeds the minimum, because the comparison below only lowers it.
            if (shotCount2 == 1) {
                minVel = avgVel;
            }
            if (avgVel > maxVel) {
                maxVel = avgVel;
            }
            if (avgVel < minVel) {
                minVel = avgVel;
            }
            if (shotCount2 == 1) {
                minEnergy = energyJ;
            }
            if (energyJ > maxEnergy) {
                maxEnergy = energyJ;
            }
            if (energyJ < minEnergy) {
                minEnergy = energyJ;
            }
            totalShots++;
            addShotRecord(shotCount2, "");
            refreshResults(1);
        }

        double vel = 0;
        for (int i = 0; i < shotCount2; i++) {
            vel += velocities[i];
        }
        // avgEnergyJ holds the mean velocity in m/s here, and computeVelocityDeviation reads it,
        // so this must run first.
        avgEnergyJ = vel / shotCount2;
        avgEnergyFtl = avgEnergyJ * 3.2808399;
        computeVelocityDeviation();
        double energia = 0;
        for (int i = 0; i < shotCount2; i++) {
            energia += energies[i];
        }
        averageValue = energia / shotCount2;
        averageImperial = averageValue * 0.737562149;
        maxVelFt = maxVel * 3.2808399;
        minVelFt = minVel * 3.2808399;
        maxEnergyFtl = maxEnergy * 0.737562149;
        minEnergyFtl = minEnergy * 0.737562149;
        // Both spreads are velocity ranges, max minus min, in m/s and ft/s.
        energySpread = maxVel - minVel;
        energySpreadF = maxVelFt - minVelFt;

        rebuildResultsTable();
    }


    private void showCleaningAlert(int led) {
        String message;
        if (led == 1) message = getString(R.string.pulizia_led_A);
        else message = getString(R.string.pulizia_led_B);
        new AlertDialog.Builder(this).setTitle(R.string.attenzione).setMessage(message).setCancelable(true).setPositiveButton(R.string.ok, null).show();
    }
    private void openGraph() {
        // The graph needs at least three shots. The full arrays are passed with "tir" giving how
        // many entries are valid.
        if (shotCount2 > 2) {
            activityLaunched = true;
            Intent intent = new Intent(this, Grafico.class);
            // timeUnit "0" selects metric values; any other value selects imperial ones.
            if (timeUnit.equals("0")) intent.putExtra("velocity", velocities);
            else intent.putExtra("velocity", velocitiesFps);
            intent.putExtra("tir", shotCount2);
            intent.putExtra("delta", deltas);
            intent.putExtra("temp", temperatures);
            intent.putExtra("pres", pressures);
            intent.putExtra("arma", arma);
            intent.putExtra("ogiva", ogiva);
            startActivity(intent);
        }
        else Toast.makeText(getApplicationContext(), R.string.tiri_insufficenti, Toast.LENGTH_SHORT).show();
    }
    private void confirmDeleteShot(int index) {
        try {
            HashMap<String, String> entry = shotRows.get(index);
            String tiro = entry.get("tiro");
            // A row without a "tiro" entry throws here, before any dialog is shown.
            Objects.requireNonNull(tiro);
            String message = tiro + "   " + entry.get("vel");
            new AlertDialog.Builder(this).setTitle(getString(R.string.vuoi_cancellare)).setMessage(message).setCancelable(false).setNegativeButton(R.string.no, null).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting the only remaining shot resets the whole session instead of
                    // removing a single row.
                    if (index == 0 && shotRows.size() == 1) reset();
                    else deleteShot(index);
                }
            }).show();
        }
        catch (IndexOutOfBoundsException ignored) {}
    }

    private void openPelletScreen() {
        activityLaunched = true;
        startActivityForResult(new Intent(this, PelletActivity.class), PELLET_FILE);
    }
    private void showLightWarning() {
        new AlertDialog.Builder(this).setTitle(R.string.attenzione).setMessage(getString(R.string.alert_luce)).setCancelable(true).setPositiveButton(R.string.avanti, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                // The "cri" command is sent only after the user confirms the warning.
                bluetooth.send("cri", true);
            }
        }).show();
    }
    private void openTable() {
        activityLaunched = true;
        Intent intent = new Intent(this, Tabella.class);
        if (timeUnit.equals("0")) intent.putExtra("list", listRows);
        else intent.putExtra("list", rawRows);
        intent.putExtra("unita", timeUnit);
        intent.putExtra("arma", arma);
        intent.putExtra("ogiva", ogiva);
        startActivity(intent);
    }

    public boolean checkBluetoothPermission() {
        // permessi bluetooth
        try {
            if (!bluetooth.isBluetoothAvailable()) {
                Toast.makeText(getApplicationContext(),R.string.bt_indisponibile,Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (SecurityException e) {
            // An exception from the availability check is swallowed, and the method goes on to the
            // permission check.
            e.printStackTrace();
        }

        // From Android 12 (API 31) the runtime check is on BLUETOOTH_SCAN; older versions check
        // BLUETOOTH.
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
        // Returns false whenever a permission request was just issued; the grant arrives later
        // through the permission callback with request code 2.
        return false;
    }
    public boolean recordShot(String shotData) {
        // Temperature is recorded only for calibers from 4 up to but not including 5, and from
        // 5.18 up; other shots get an empty entry so the lists stay aligned by index.
        if (caliber >= 4 && caliber < 5 || caliber >= 5.18) {
            double temp = baseTemperature + offsetValue;
            temperatures.add(String.format(Locale.getDefault(), "%.1f", temp).replace(",", "."));
        }
        else temperatures.add("");
        pressures.add("");
        if (converterOpened) notes.add(shotCount2, formatTimestamp(2));
        else notes.add(shotCount2, "");
        fileNames.add(shotCount2, new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));

        deltas[shotCount2] = elapsedBetweenShots(shotCount2);

        // Double.parseDouble trims surrounding whitespace, so the spaces replacing "vel" do not
        // hurt.
        double si = Double.parseDouble(shotData.replace("vel", "   "));
        // This reduces to barrelScale · chargeRatio / (1000 · si). For example, 100 · 2 / (1000 ·
        // 1) = 0.2.
        avgVel = barrelScale / 1000.0 * (chargeRatio * 100.0) / si / 100.0;
        avgVel = Double.valueOf(String.format(Locale.getDefault(), "%.2f", avgVel).replace(",", "."));
        // Readings above maxVelocityLimit are rejected before any statistics, counters or per-shot
        // arrays are updated.
        if (avgVel > maxVelocityLimit) return false;
        avgVelFt = avgVel * 3.2808399;
        velocities[shotCount2] = avgVel;                // sta in m/s
        velocitiesFps[shotCount2] = avgVelFt;           // sta in ft/s
        energyJ = avgVel * avgVel * pelletWeight / 2000; // energia in joule
        energies[shotCount2] = energyJ;                 // energia in joule
        shotCount2++;
        totalShots++;
        double vel = 0;
        for (int i = 0; i < shotCount2; i++) vel += velocities[i];
        avgEnergyJ = vel / shotCount2;          // in questo caso è ancora m/s
        avgEnergyFtl = avgEnergyJ * 3.2808399; // converto media in ft/s
        computeVelocityDeviation();
        double energia = 0;
        for (int i = 0; i < shotCount2; i++) energia += energies[i];
        averageValue = energia / shotCount2;
        averageImperial = averageValue * JOULE_TO_FOOT_POUND ;
        energyB = energyJ * JOULE_TO_FOOT_POUND ;

        if (shotCount2 == 1) {
            minVel = avgVel;
            minEnergy = energyJ;
        }

        if (energyJ > maxEnergy) maxEnergy = energyJ;
        if (energyJ < minEnergy) minEnergy = energyJ;

        if (avgVel > maxVel) maxVel = avgVel;
        if (avgVel < minVel) minVel = avgVel;

        maxVelFt = maxVel * 3.2808399;
        minVelFt = minVel * 3.2808399;
        maxEnergyFtl =  maxEnergy * JOULE_TO_FOOT_POUND;
        minEnergyFtl = minEnergy * JOULE_TO_FOOT_POUND;
        energySpread = maxVel - minVel;
        energySpreadF = maxVelFt - minVelFt;
        return true;
    }
    /**
     * Any option other than 0, 1 or 2 returns an empty string. Options 0 and 1 start with a space.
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
     * Population standard deviation (divided by n, not n - 1) of velocities around avgEnergyJ.
     * With one shot or none, averageRate keeps its previous value.
     */
    public void computeVelocityDeviation() {
        if (shotCount2 > 1) {
            double sommatoria = 0;
            for (int i = 0; i < shotCount2; i++) {
                double coso = Math.abs(velocities[i] - avgEnergyJ);
                sommatoria = sommatoria + coso * coso;
            }
            sommatoria = sommatoria / shotCount2;
            averageRate = Math.sqrt(sommatoria);
        }
    }
    public void showCalibrationView() {
        if (calibrationView != null) {
            // A view can have only one parent, so it is detached from the previous dialog before
            // being reused.
            ViewGroup parent1 = (ViewGroup) calibrationView.getParent();
            if (parent1 != null) parent1.removeView(calibrationView);
        }
        final AlertDialog dialog = calibrationDialogBuilder.create();
        // The dialog cannot be dismissed by back or an outside touch; only cancelButton2 closes
        // it.
        dialog.setCancelable(false);
        dialog.setView(calibrationView);
        cancelButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        bluetooth.send("crr", true);
    }
    public void showSettingsDialog() {
        // The pending values start as the committed ones, so only settings the user actually moves
        // are sent.
        pendingVelocity = triggerInt;
        calibrationCount = sensitivityCalibration;

        if (caliber >= 4 && caliber < 5) { // configura pannello crono bluetooth
            if (advancedEnabled) {
                seekBar.setVisibility(View.VISIBLE);
                lengthValue.setVisibility(View.VISIBLE);
                calibrateButton.setVisibility(View.VISIBLE);
            } else {
                seekBar.setVisibility(View.INVISIBLE);
                lengthValue.setVisibility(View.INVISIBLE);
                calibrateButton.setVisibility(View.INVISIBLE);
            }
        }
        if (caliber > 5) {
            calibrateButton.setVisibility(View.INVISIBLE);
            secondButton.setVisibility(View.INVISIBLE);

            seekBar.setVisibility(View.INVISIBLE);
            massView.setVisibility(View.INVISIBLE);
            densityView2.setVisibility(View.INVISIBLE);
        }

        if (calibraView != null) {
            ViewGroup parent2 = (ViewGroup) calibraView.getParent();
            if (parent2 != null) parent2.removeView(calibraView);
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(alertDialog.getContext());
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pendingVelocity is an int, so this comparison unboxes triggerInt and compares
                // values, not references.
                if (pendingVelocity != triggerInt) {
                    triggerInt = pendingVelocity;
                    bluetooth.send("svr"+ triggerInt, true);
                }
                if (calibrationCount != sensitivityCalibration) {
                    sensitivityCalibration = calibrationCount;
                    bluetooth.send("csv" + sensitivityCalibration, true);
                }
                Handler handler = new Handler();
                // The autocalibration command "cat" goes out 400 ms after any setting commands
                // sent above.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        bluetooth.send("cat", true);
                        Toast.makeText(getApplicationContext(), R.string.autocalibrazione, Toast.LENGTH_SHORT).show();
                    }
                }, 400);
            }
        });

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalibrationView();
            }
        });

        final AlertDialog b = dialogBuilder.create();
        b.setCancelable(true);
        b.setView(calibraView);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pendingVelocity != triggerInt) {
                    triggerInt = pendingVelocity;
                    bluetooth.send("svr" + triggerInt, true);

                }
                if (calibrationCount != sensitivityCalibration) {
                    sensitivityCalibration = calibrationCount;
                    bluetooth.send("csv" + sensitivityCalibration, true);
                }
                b.dismiss();
            }
        });
        b.show();
        lengthValue.setProgress(triggerInt);
        // The sensitivity slider works in steps of 10. For example, 250 shows progress 25 and the
        // text "2.50", and the units digit is dropped by the division.
        seekBar.setProgress(sensitivityCalibration / 10);
        dragView.setText(String.format(Locale.getDefault(), "%d", triggerInt));
        massView.setText(String.format(Locale.getDefault(), "%.2f", sensitivityCalibration / 100.0));
        lengthValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dragView.setText(String.format(Locale.getDefault(), "%d", progress));
                pendingVelocity = progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                massView.setText(String.format(Locale.getDefault(), "%.2f", progress / 10.0));
                calibrationCount = progress * 10;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
}
