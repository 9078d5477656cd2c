package com.velbebex.cronoBt;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Each map uses the keys "desc", "peso" and "unita"; "peso" may carry a decimal comma.
     */
    ArrayList<HashMap<String, String>> lista_pallini;
    String[] items;
    AlertDialog.Builder builder;
    AlertDialog ankoDialog;
    AlertDialog ankoDialog_rate;
    AlertDialog dialog;
    AlertDialog arma_temp_dialog;
    View dialog_layout;
    View dialog_layout2;
    LayoutInflater inflater;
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

    /**
     * Parallel per-shot arrays indexed by numero_colpi2: velocity in m/s, velocity in fps, energy
     * in joules, and the interval. Fixed at 2000 entries.
     */
    public double[] velocities = new double[2000];
    public double[] velocitiesFps = new double[2000];
    public double[] energies = new double[2000];
    public long[] deltas = new long[2000];

    j7.e_2 measurementStore = new j7.e_2();

    ArrayList<String[]> lista_valori_originali = new ArrayList<>();
    ArrayList<String[]> lista_misure_raw = new ArrayList<>();

    List<String[]> csvItems = null;

    /**
     * One entry per shot, appended in the same order the arrays are filled, so list index i
     * describes array slot i.
     */
    ArrayList<String> file_id = new ArrayList<>();
    ArrayList<String> notes = new ArrayList<>();
    ArrayList<String> temperature = new ArrayList<>();
    ArrayList<String> pressione = new ArrayList<>();

    public Integer numero_colpi2; // numero colpi, serve per sapere a quale posizione inserire i dati nei vari array

    /**
     * Unsuffixed velocity fields hold fps and the VeloMeter ones hold m/s. For energy,
     * averageEnergy and the FtLb fields hold ft·lb, while maxEnergy, minEnergy and the EnergyJ
     * fields hold joules.
     */
    public Double averageVeloMeter;
    public Double averageVelocity;
    public Double maxVeloMeter;
    public Double maxVelocity;
    public Double minVeloMeter;
    public Double minVelocity;
    public Double meanVeloMeter;
    public Double meanEnergyJ;
    public Double meanVelocity;
    public Double summaryStat;
    public Double spreadVeloMeter;
    public Double spreadVelocity;
    public Double averageEnergyJ;
    public Double averageEnergy;
    public Double maxEnergy;
    public Double minEnergy;
    public Double maxEnergyFtLb;
    public Double minEnergyFtLb;
    public Double meanEnergyFtLb;

    public int pallino_numero;
    public String subject;
    public boolean dati_caricati;
    public String currentName;
    public String arma;
    public String currentArmsName;


    /**
     * Seleziona automaticamente il pallino in base al campo pallo dell'ultima misura
     */
    public void selectPellet2() {

        // Field 5 of the last measure holds description, unit and weight, e.g. "Diabolo gr 8,44".
        // Any IndexOutOfBoundsException ends in the pellet_no_found toast. This covers an empty
        // measure list, a row shorter than 6 fields and a substring out of range.
        try {

            String[] lastMeasure = lista_valori_originali.get(lista_valori_originali.size() - 1);
            Log.i("cronobt", lastMeasure[5]);
            String selectedPallo = lastMeasure[5];

            // cerca dal fondo l'ultima "r" o "g" (unità di misura del peso)
            int h = selectedPallo.length();
            // Scanning from the end means an r or g inside the description does not matter; only
            // the last one before the weight counts.
            while (h > 0) {
                h--;
                String charfromString = Character.toString(selectedPallo.charAt(h));
                if (charfromString.contains("r") || charfromString.contains("g")) {
                    break;
                }
            }

            String peso_pallo = selectedPallo.substring(h + 1).trim();
            String numberType;
            String pallo;

            // For "Diabolo gr 8,44" the scan stops at the 'r' (h = 9). That gives weight "8,44",
            // numberType "g" and description "Diabolo" (substring 0..7, dropping the space). With
            // a lone 'g' as unit, that letter becomes numberType and the description ends one
            // character before it.
            if (Character.toString(selectedPallo.charAt(h)).contains("r")) {
                numberType = selectedPallo.substring(h - 1, h);
                h -= 2;
                pallo = selectedPallo.substring(0, h);
            } else {
                numberType = selectedPallo.substring(h, h + 1);
                pallo = selectedPallo.substring(0, h - 1);
            }

            if (peso_pallo.contains(",")) {
                peso_pallo = peso_pallo.replace(",", ".");
            }
            // Weights are compared as parsed doubles, so "8,44" and "8.440" match.
            Double peso_pallo2 = Double.valueOf(peso_pallo);

            boolean pallino_found = false;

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

                    // The first pellet in list order with equal weight whose description occurs
                    // inside the measured text wins.
                    if (pallo.contains(tempDescrizione)) {
                        pallino_numero = i;
                        pallino_found = true;
                        break;
                    }
                }
            }

            if (pallino_found) {
                spinner_pallini.setSelection(pallino_numero);
                return;
            }

            // Se non lo trova crea un pallino personalizzato
            HashMap<String, String> pallino_default = new HashMap<>();
            pallino_default.put("desc", pallo);
            pallino_default.put("unita", numberType);
            pallino_default.put("peso", peso_pallo);
            lista_pallini.add(pallino_default);

            String hashStringToJSON = measurementStore.q(lista_pallini.get(lista_pallini.size() - 1));
            prefsEditor.putString("hashString" + (lista_pallini.size() - 1), hashStringToJSON).apply();
            prefsEditor.putInt("hashString_size", lista_pallini.size()).apply();

            getPallini();

            // After getPallini() the new entry is located again by weight and description instead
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
                    spinner_pallini.setSelection(i);
                    return;
                }
            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.pellet_no_found, Toast.LENGTH_LONG).show();
        }

    }


    // --------- sezione email

    public void share_results(File file) {

        // With no stored address, the recipient list holds a single empty string.
        String emailAddress = prefs.getString("email", "");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, subject + " " + getTimestamp(1));
        // The read grant covers the content URI set both as ClipData and as EXTRA_STREAM, so the
        // chosen app can open the file.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The authority must equal the FileProvider authority this app declares, and the file must
        // lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, "com.velbebex.cronoBt.provider", file);
        emailIntent.setClipData(ClipData.newRawUri("", contentUri));
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        // Request code 40 identifies this chooser's result in onActivityResult.
        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.invia_email)), 40);
    }


// ---------- sezione CSV import ------------------------------------------------------------------


    public void cvs_import() {

        // Files with fewer than 5 rows are rejected before reset() runs, so the current data is
        // left as it is.
        if (csvItems.size() >= 5) {

            reset();

            // Stored before any row is parsed, so the weapon name is kept even if the file then
            // fails to parse.
            prefsEditor.putString("arma", arma).apply();
            arma_name.setText(arma);

            // righe di riepilogo in fondo al file: 6 se la sesta dal fondo ha il secondo campo vuoto, altrimenti 3
            int cycleProcess = 6;
            boolean energyDifference;

            try {
                energyDifference = csvItems.get(csvItems.size() - 6)[1].replace("\"", "").trim().isEmpty();
            } catch (ArrayIndexOutOfBoundsException e) {
                Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
                energyDifference = false;
            }

            if (!energyDifference) {
                cycleProcess = 3;
            }

            try {

                // Row 0 is the header. A second field of "m/s" selects metric input; anything else
                // is read as fps and foot-pounds.
                if (csvItems.get(0)[1].replace("\"", "").trim().equals("m/s")) {

                    for (int i = 1; i < csvItems.size() - cycleProcess; i++) {

                        String[] temp = csvItems.get(i);

                        // Quotes are stripped and decimal commas turned into points inside the row
                        // arrays themselves, so csvItems is changed in place. Field 3 keeps its
                        // commas because it is not parsed as a number.
                        temp[1] = temp[1].replace("\"", "").replace(",", ".");
                        temp[3] = temp[3].replace("\"", "");
                        temp[4] = temp[4].replace("\"", "").replace(",", ".");

                        averageVeloMeter = Double.parseDouble(temp[1]);
                        // Metres to feet: 250 m/s becomes 820.2 fps.
                        averageVelocity = averageVeloMeter * 3.2808399;
                        averageEnergyJ = Double.parseDouble(temp[4]);
                        // Joules to foot-pounds: 16 J becomes 11.80 ft·lb.
                        averageEnergy = averageEnergyJ * 0.737562149;

                        // Shots are stored at index numero_colpi2. The arrays hold 2000 entries,
                        // so an index of 2000 or more throws, and the generic catch below shows
                        // the read error.
                        velocities[numero_colpi2] = averageVeloMeter;
                        velocitiesFps[numero_colpi2] = averageVelocity;
                        energies[numero_colpi2] = averageEnergyJ;

                        // This layout has no per-shot file id, temperature, pressure, notes or
                        // timing, so the interval is 0. Each list still gets one entry per shot,
                        // which keeps list indices aligned with the arrays.
                        file_id.add(currentArmsName);
                        deltas[numero_colpi2] = 0;
                        temperature.add("");
                        pressione.add("");
                        notes.add("");

                        // Incremented before add_values_measurement, so that call receives the
                        // 1-based shot count. The arrays above were written at the 0-based index.
                        numero_colpi2++;

                        twoValues(1);

                        add_values_measurement(numero_colpi2, temp[3]);
                    }

                    if (energyDifference) {

                        String[] temp2 = csvItems.get(csvItems.size() - 4);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");

                        maxVeloMeter = Double.parseDouble(temp2[0]);
                        meanVeloMeter = Double.parseDouble(temp2[1]);
                        minVeloMeter = Double.parseDouble(temp2[2]);
                        spreadVeloMeter = Double.parseDouble(temp2[3]);
                        summaryStat = Double.parseDouble(temp2[4]);

                        String[] temp3 = csvItems.get(csvItems.size() - 1);

                        temp3[0] = temp3[0].replace("\"", "").replace(",", ".");
                        temp3[1] = temp3[1].replace("\"", "").replace(",", ".");
                        temp3[2] = temp3[2].replace("\"", "").replace(",", ".");

                        maxEnergy = Double.parseDouble(temp3[0]);
                        meanEnergyJ = Double.parseDouble(temp3[1]);
                        minEnergy = Double.parseDouble(temp3[2]);

                    } else {

                        // In the 3-row layout the last row reads max, min, mean, summaryStat, max
                        // energy, min energy. Min comes before mean here, unlike the 6-row layout.
                        // The row has no spread and no mean energy, so both are derived below.
                        String[] temp2 = csvItems.get(csvItems.size() - 1);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");
                        temp2[5] = temp2[5].replace("\"", "").replace(",", ".");

                        maxVeloMeter = Double.parseDouble(temp2[0]);
                        minVeloMeter = Double.parseDouble(temp2[1]);
                        meanVeloMeter = Double.parseDouble(temp2[2]);
                        summaryStat = Double.parseDouble(temp2[3]);
                        maxEnergy = Double.parseDouble(temp2[4]);
                        minEnergy = Double.parseDouble(temp2[5]);

                        // Spread is derived from the extremes, e.g. 255 - 248 = 7 m/s.
                        spreadVeloMeter = maxVeloMeter - minVeloMeter;

                        // energia media calcolata dai colpi importati
                        double energySum = 0.0;
                        for (int i = 0; i < numero_colpi2; i++) {
                            energySum += energies[i];
                        }
                        meanEnergyJ = energySum / numero_colpi2;
                    }

                    maxVelocity = maxVeloMeter * 3.2808399;
                    minVelocity = minVeloMeter * 3.2808399;
                    spreadVelocity = maxVelocity - minVelocity;
                    meanVelocity = meanVeloMeter * 3.2808399;
                    maxEnergyFtLb = maxEnergy * 0.737562149;
                    minEnergyFtLb = minEnergy * 0.737562149;
                    meanEnergyFtLb = meanEnergyJ * 0.737562149;

                } else {

                    for (int i = 1; i < csvItems.size() - cycleProcess; i++) {

                        String[] temp = csvItems.get(i);

                        temp[1] = temp[1].replace("\"", "").replace(",", ".");
                        temp[3] = temp[3].replace("\"", "");
                        temp[4] = temp[4].replace("\"", "").replace(",", ".");

                        averageVelocity = Double.parseDouble(temp[1]);
                        // Feet to metres: 800 fps becomes 243.84 m/s.
                        averageVeloMeter = averageVelocity * 0.3048;
                        averageEnergy = Double.parseDouble(temp[4]);
                        // Foot-pounds to joules: 12 ft·lb becomes 16.27 J.
                        averageEnergyJ = averageEnergy * 1.3558181;

                        velocities[numero_colpi2] = averageVeloMeter;
                        velocitiesFps[numero_colpi2] = averageVelocity;
                        energies[numero_colpi2] = averageEnergyJ;

                        file_id.add(currentArmsName);
                        deltas[numero_colpi2] = 0;
                        temperature.add("");
                        pressione.add("");
                        notes.add("");

                        numero_colpi2++;

                        twoValues(1);

                        add_values_measurement(numero_colpi2, temp[3]);
                    }

                    if (energyDifference) {

                        String[] temp2 = csvItems.get(csvItems.size() - 4);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");

                        maxVelocity = Double.parseDouble(temp2[0]);
                        meanVelocity = Double.parseDouble(temp2[1]);
                        minVelocity = Double.parseDouble(temp2[2]);
                        spreadVelocity = Double.parseDouble(temp2[3]);
                        summaryStat = Double.parseDouble(temp2[4]);

                        String[] temp3 = csvItems.get(csvItems.size() - 1);

                        temp3[0] = temp3[0].replace("\"", "").replace(",", ".");
                        temp3[1] = temp3[1].replace("\"", "").replace(",", ".");
                        temp3[2] = temp3[2].replace("\"", "").replace(",", ".");

                        maxEnergyFtLb = Double.parseDouble(temp3[0]);
                        meanEnergyFtLb = Double.parseDouble(temp3[1]);
                        minEnergyFtLb = Double.parseDouble(temp3[2]);

                        // The file gives mean energy in ft·lb; the joule value is derived from it.
                        meanEnergyJ = meanEnergyFtLb * 1.3558181;

                    } else {

                        String[] temp2 = csvItems.get(csvItems.size() - 1);

                        temp2[0] = temp2[0].replace("\"", "").replace(",", ".");
                        temp2[1] = temp2[1].replace("\"", "").replace(",", ".");
                        temp2[2] = temp2[2].replace("\"", "").replace(",", ".");
                        temp2[3] = temp2[3].replace("\"", "").replace(",", ".");
                        temp2[4] = temp2[4].replace("\"", "").replace(",", ".");
                        temp2[5] = temp2[5].replace("\"", "").replace(",", ".");

                        maxVelocity = Double.parseDouble(temp2[0]);
                        minVelocity = Double.parseDouble(temp2[1]);
                        meanVelocity = Double.parseDouble(temp2[2]);
                        summaryStat = Double.parseDouble(temp2[3]);
                        maxEnergyFtLb = Double.parseDouble(temp2[4]);
                        minEnergyFtLb = Double.parseDouble(temp2[5]);

                        spreadVelocity = maxVelocity - minVelocity;

                        // energia media calcolata dai colpi importati
                        double energySum = 0.0;
                        for (int i = 0; i < numero_colpi2; i++) {
                            energySum += energies[i];
                        }
                        meanEnergyJ = energySum / numero_colpi2;
                        meanEnergyFtLb = meanEnergyJ * 0.737562149;
                    }

                    maxVeloMeter = maxVelocity * 0.3048;
                    minVeloMeter = minVelocity * 0.3048;
                    spreadVeloMeter = maxVeloMeter - minVeloMeter;
                    meanVeloMeter = meanVelocity * 0.3048;
                    maxEnergy = maxEnergyFtLb * 1.3558181;
                    minEnergy = minEnergyFtLb * 1.3558181;
                }

                // Inside the try, so this runs only when every row parsed.
                twoValues(2);

            } catch (Exception e) {
                Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
            }

            // Reached after the catch as well, so the flag is true even when parsing stopped
            // part-way.
            dati_caricati = true;

        } else {
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Import for the extended layout. Each shot row needs at least 10 fields: 1 velocity, 3 file
     * id, 5 passed to add_values_measurement, 6 energy, 7 temperature, 8 pressure and 9 notes. The
     * file always ends with 3 summary rows. The last of them holds max, mean, min, spread,
     * summaryStat, then max, mean and min energy.
     */
    public void cvs_import2() {

        if (csvItems.size() >= 5) {

            reset();

            prefsEditor.putString("arma", arma).apply();
            arma_name.setText(arma);

            try {

                if (csvItems.get(0)[1].replace("\"", "").trim().equals("m/s")) {

                    for (int i = 1; i < csvItems.size() - 3; i++) {

                        String[] temp = csvItems.get(i);

                        temp[1] = temp[1].replace("\"", "").replace(",", ".");
                        temp[3] = temp[3].replace("\"", "");
                        temp[5] = temp[5].replace("\"", "");
                        temp[6] = temp[6].replace("\"", "").replace(",", ".");
                        temp[7] = temp[7].replace("\"", "");
                        temp[8] = temp[8].replace("\"", "");
                        temp[9] = temp[9].replace("\"", "");

                        averageVeloMeter = Double.parseDouble(temp[1]);
                        averageVelocity = averageVeloMeter * 3.2808399;
                        averageEnergyJ = Double.parseDouble(temp[6]);
                        averageEnergy = averageEnergyJ * 0.737562149;

                        velocities[numero_colpi2] = averageVeloMeter;
                        velocitiesFps[numero_colpi2] = averageVelocity;
                        energies[numero_colpi2] = averageEnergyJ;

                        file_id.add(temp[3]);
                        // Called before numero_colpi2 is incremented, so it gets this shot's
                        // 0-based index.
                        deltas[numero_colpi2] = elapsedBetweenShots(numero_colpi2);
                        temperature.add(temp[7]);
                        pressione.add(temp[8]);
                        notes.add(temp[9]);

                        numero_colpi2++;

                        twoValues(1);

                        add_values_measurement(numero_colpi2, temp[5]);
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

                    maxVeloMeter = Double.parseDouble(temp2[0]);
                    meanVeloMeter = Double.parseDouble(temp2[1]);
                    minVeloMeter = Double.parseDouble(temp2[2]);
                    spreadVeloMeter = Double.parseDouble(temp2[3]);
                    summaryStat = Double.parseDouble(temp2[4]);
                    maxEnergy = Double.parseDouble(temp2[5]);
                    meanEnergyJ = Double.parseDouble(temp2[6]);
                    minEnergy = Double.parseDouble(temp2[7]);

                    maxVelocity = maxVeloMeter * 3.2808399;
                    minVelocity = minVeloMeter * 3.2808399;
                    spreadVelocity = maxVelocity - minVelocity;
                    meanVelocity = meanVeloMeter * 3.2808399;

                    maxEnergyFtLb = maxEnergy * 0.737562149;
                    minEnergyFtLb = minEnergy * 0.737562149;
                    meanEnergyFtLb = meanEnergyJ * 0.737562149;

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

                        averageVelocity = Double.parseDouble(temp[1]);
                        averageVeloMeter = averageVelocity * 0.3048;
                        averageEnergy = Double.parseDouble(temp[6]);
                        averageEnergyJ = averageEnergy * 1.3558181;

                        velocities[numero_colpi2] = averageVeloMeter;
                        velocitiesFps[numero_colpi2] = averageVelocity;
                        energies[numero_colpi2] = averageEnergyJ;

                        file_id.add(temp[3]);
                        deltas[numero_colpi2] = elapsedBetweenShots(numero_colpi2);
                        temperature.add(temp[7]);
                        pressione.add(temp[8]);
                        notes.add(temp[9]);

                        numero_colpi2++;

                        twoValues(1);

                        add_values_measurement(numero_colpi2, temp[5]);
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

                    maxVelocity = Double.parseDouble(temp2[0]);
                    meanVelocity = Double.parseDouble(temp2[1]);
                    minVelocity = Double.parseDouble(temp2[2]);
                    spreadVelocity = Double.parseDouble(temp2[3]);
                    summaryStat = Double.parseDouble(temp2[4]);
                    maxEnergyFtLb = Double.parseDouble(temp2[5]);
                    meanEnergyFtLb = Double.parseDouble(temp2[6]);
                    minEnergyFtLb = Double.parseDouble(temp2[7]);

                    meanEnergyJ = meanEnergyFtLb * 1.3558181;

                    maxVeloMeter = maxVelocity * 0.3048;
                    minVeloMeter = minVelocity * 0.3048;
                    spreadVeloMeter = maxVeloMeter - minVeloMeter;
                    meanVeloMeter = meanVelocity * 0.3048;
                    maxEnergy = maxEnergyFtLb * 1.3558181;
                    minEnergy = minEnergyFtLb * 1.3558181;
                }

                twoValues(2);

            } catch (Exception e) {
                Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_SHORT).show();
            }

            dati_caricati = true;

        } else {
            Toast.makeText(this, R.string.invalid_file, Toast.LENGTH_SHORT).show();
        }

    }


}
