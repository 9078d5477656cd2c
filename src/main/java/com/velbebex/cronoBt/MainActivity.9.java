package com.velbebex.cronoBt;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import bluetooth.BluetoothConnection;
import config.ConfigHolder;

public class MainActivity extends AppCompatActivity {

    public Integer shotCount2;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;

    public boolean advancedEnabled;
    public boolean debugEnabled;
    public boolean dataLoaded;
    public String deviceFilterB;
    View contentView;

    public int publishedLimit;
    public int dbVersion;
    File cacheFile;
    public int remoteDbVersion;
    TextView tableText;
    TextView infoText;
    TextView statusView;
    TextView summaryText;


    public Double  caliber;
    public Double  bValue;
    public Double  offsetValue;
    public Double  baseTemperature;
    public Double  densityLabel;
    public Double  chargeRatio;
    public Double  barrelLength;

    LayoutInflater inflater;
    SeekBar massSeekBar;
    EditText nameInput;
    TextView p2View;
    TextView q2View;
    TextView sensorText;

    SeekBar seekBar;
    TextView energyHeaderView;
    TextView descView;
    TextView helpLabel;
    EditText offsetEdit;
    EditText bInput;
    TextView descriptionView;

    TextView batOffText;
    Button chartButton;
    ImageView imageView;
    Button actionButton;
    Button closeButton;
    Button cancelButton;
    Button exportButton;
    View editDialogView;
    View chartPanel;
    public BluetoothConnection bluetooth;

    SharedPreferences.Editor prefsEditor;

    ConfigHolder dataHolder = new ConfigHolder();



    public void refreshViews() {
        batOffText.setVisibility(View.INVISIBLE);
        bInput.setVisibility(View.INVISIBLE);
        if(debugEnabled) {
            // In debug mode the "ofb" flag is sent on every refresh.
            bluetooth.putFlag("ofb", true);
            batOffText.setVisibility(View.VISIBLE);
            bInput.setVisibility(View.VISIBLE);

        }

        // Needs caliber non-null: it is unboxed here. From 5.0 up, export is hidden and the chart
        // button follows advancedEnabled. Below 5.0, export is shown.
        if(caliber>=5.0) {
            exportButton.setVisibility(View.INVISIBLE);
            if(advancedEnabled) {
                chartButton.setVisibility(View.VISIBLE);
            }
            else {
                chartButton.setVisibility(View.INVISIBLE);
            }
        }
        else {
            exportButton.setVisibility(View.VISIBLE);
        }
        // The sensor and offset widgets are hidden below 4.0 and in the band from 5.0 up to but
        // not including 5.18.
        if (caliber < 4.0 || (caliber >= 5.0 && caliber < 5.18)) {
            sensorText.setVisibility(View.INVISIBLE);
            descView.setVisibility(View.INVISIBLE);
            descriptionView.setVisibility(View.INVISIBLE);
            offsetEdit.setVisibility(View.INVISIBLE);
        }

        // Se la vista è già attaccata a una finestra, rimuovila prima
        if(editDialogView!=null) {
            ViewGroup parent = (ViewGroup) editDialogView.getParent();
            if (parent != null) {
                parent.removeView(editDialogView);
            }
        }

        // Below 4.0 the chart button is hidden whatever advancedEnabled is.
        if (caliber < 4.0) {
            chartButton.setVisibility(View.INVISIBLE);
        }
        // The listener is replaced on each refresh rather than added.
        chartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSettingsDialog();
            }
        });
        // ///////////////////Inizio creazione dialog
        builder = new AlertDialog.Builder(this);

        builder.setView(editDialogView);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Empty input keeps the previous barrelLength, so the range check below still runs
                // on the old value.
                if (!nameInput.getText().toString().trim().equals("")) {
                    barrelLength = Double.valueOf(nameInput.getText().toString());
                }
                // Bounds are exclusive. Outside 50..300 the device is not told anything, and only
                // the two exact codes below do anything.
                if (barrelLength > 50d && barrelLength < 300d) {
                    if (!barrelLength.equals(chargeRatio)) {
                        chargeRatio = barrelLength;
                        // For example, 120 becomes 12000.0, and the flag sent is "cml12000.0"
                        // because the double is concatenated with its decimal part.
                        double multx100 = chargeRatio * 100d;

                        bluetooth.putFlag("cml" + multx100, true);
                    }
                }
                else {
                    // Exact double comparison: the text must parse to exactly 12.12. The toggle is
                    // persisted under "sicret".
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
                    // Exact value 13.13 toggles debugEnabled and persists it under "sicret_prog".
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
                    // A comma is turned into a dot so input typed with a decimal comma still
                    // parses.
                    Double xr = Double.valueOf(offsetEdit.getText().toString().replace(",", "."));
                    if (!xr.equals(offsetValue)) {
                        offsetValue = xr;
                        // The change check above uses the unscaled value. For example, an offset
                        // of 1.5 is sent as "sof15.0".
                        xr=xr*10d;

                        bluetooth.putFlag("sof" + xr, true);
                        helpLabel.setText(String.format(Locale.getDefault(), "%.1f", baseTemperature + offsetValue));
                    }
                }
                if (!bInput.getText().toString().trim().equals("")) {
                    Double xr = Double.valueOf(bInput.getText().toString().replace(",", "."));
                    if (!xr.equals(bValue)) {
                        bValue = xr;
                        // Double.toString keeps the decimal part, so 1000 is sent as "sob1000.0".
                        String tr = bValue.toString();
                        bluetooth.putFlag("sob" + tr, true);
                    }
                }
                // Dismiss first, then release the screen orientation back to the sensor.
                alertDialog.dismiss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });


        // Created before the button listeners, which dismiss alertDialog.
        alertDialog = builder.create();




        // Same handling as the cancel listener above, so closing by button or by cancel applies
        // the edits identically.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!nameInput.getText().toString().trim().equals("")) {
                    barrelLength = Double.valueOf(nameInput.getText().toString());
                }
                if (barrelLength > 50d && barrelLength < 300d) {
                    if (!barrelLength.equals(chargeRatio)) {
                        chargeRatio = barrelLength;
                        double multx100 = chargeRatio * 100d;

                        bluetooth.putFlag("cml" + multx100, true);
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
                    Double xr = Double.valueOf(offsetEdit.getText().toString().replace(",", "."));
                    if (!xr.equals(offsetValue)) {
                        offsetValue = xr;
                        xr=xr*10d;

                        bluetooth.putFlag("sof" + xr, true);
                        helpLabel.setText(String.format(Locale.getDefault(), "%.1f", baseTemperature + offsetValue));
                    }
                }
                if (!bInput.getText().toString().trim().equals("")) {
                    Double xr = Double.valueOf(bInput.getText().toString().replace(",", "."));
                    if (!xr.equals(bValue)) {
                        bValue = xr;
                        String tr = bValue.toString();
                        bluetooth.putFlag("sob" + tr, true);
                    }
                }
                alertDialog.dismiss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logica del pulsante export
                // 1. Rimuovi chartPanel se è già attaccato a un altro parent
                if (chartPanel != null) {
                    // chartPanel is reused across clicks, so detach it from the previous dialog
                    // before attaching it again.
                    ViewGroup parent = (ViewGroup) chartPanel.getParent();
                    if (parent != null) {
                        parent.removeView(chartPanel);
                    }
                }
                Drawable imageLeft;
                // 2. Imposta l'immagine in base al caliber
                if (caliber >= 3.25d) {
                    if (caliber >= 4d) {
                        imageLeft = ContextCompat.getDrawable(getBaseContext(), R.drawable.cronobt452);
                    } else {
                        imageLeft = ContextCompat.getDrawable(getBaseContext(), R.drawable.crono32t2);
                    }
                } else {
                    imageLeft = ContextCompat.getDrawable(getBaseContext(), R.drawable.sonda124a);
                }
                imageView.setImageDrawable(imageLeft);

                // 3. Crea il dialog qui (non fuori)
                AlertDialog.Builder builder = new AlertDialog.Builder(alertDialog.getContext());
                builder.setView(chartPanel);
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // "ctf" is sent however the chart dialog closes, by cancel or by the close
                        // button, and pairs with "cts" sent when it is shown.
                        bluetooth.putFlag("ctf", true);
                        dialog.dismiss();
                    }
                });

                AlertDialog shotDialog = builder.create();

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bluetooth.putFlag("ctf", true);
                        shotDialog.dismiss();
                    }
                });

                // 4. Gestisci actionButton
                if (caliber >= 4d) {
                    // From caliber 4 up, the guide button is hidden.
                    actionButton.setVisibility(View.INVISIBLE);
                }

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder dx = new AlertDialog.Builder(shotDialog.getContext());
                        dx.setPositiveButton(R.string.uscita, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert1 = dx.create();
                        alert1.setView(getLayoutInflater().inflate(R.layout.test_guida, null));
                        alert1.show();

                    }
                });

                // 5. Mostra dialog
                shotDialog.show();
                // "cts" is sent only after the dialog is on screen.
                bluetooth.putFlag("cts", true);
            }
        });

        alertDialog.show();

        // The fields are filled after show, and each of these Doubles must be non-null.
        // Double.toString gives text like "120.0".
        String uf = chargeRatio.toString();
        nameInput.setText(uf);
        uf = densityLabel.toString();
        p2View.setText(uf);
        uf = caliber.toString();
        q2View.setText(uf);
        // Format in the default locale, then force a dot so the text parses with the same rule as
        // the listeners. For example, 20.0 + 1.5 gives "21.5".
        sensorText.setText(String.format(Locale.getDefault(), "%.1f", (baseTemperature + offsetValue)).replace(",", "."));
        offsetEdit.setText(String.format(Locale.getDefault(), "%.1f", offsetValue).replace(",", "."));
        // No decimals: 1000.4 is shown as "1000".
        bInput.setText(String.format(Locale.getDefault(), "%.0f", bValue).replace(",", "."));
    }

    public class ScanTask {

        /**
         * Reads the first line of totale.txt as an integer. A missing, empty or non-numeric file
         * is rewritten with 0, and 0 is returned.
         */
        int loadTotal() {
            File file = new File(cacheFile, "totale.txt");
            int d = 0;
            try {
                // The app-specific Documents directory is used only when the file exists but is
                // neither readable nor writable.
                if (file.exists() && !file.canRead() && !file.canWrite()) {
                    file = new File(new ContextWrapper(getApplicationContext()).getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "totale.txt");
                }
                Uri uri = Uri.fromFile(file);
                InputStream inputStream = getContentResolver().openInputStream(uri);
                Objects.requireNonNull(inputStream);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                BufferedReader reader = new BufferedReader(inputStreamReader);

                String bb = reader.readLine();
                // An empty file makes readLine return null, and parseInt(null) throws
                // NumberFormatException, which recreates the file.
                d = Integer.parseInt(bb);
                Log.i("Kimt", "Totale letto = " + d);
                Log.i("Kimt", "letto in = " + file.getPath());
            } catch (IOException | NumberFormatException e) {
                saveTotal(d);
                Log.i("Kimt", "Totale creato" + e);
            }

            return d;
        }

        /**
         * Writes the total followed by a newline, which is the form loadTotal reads back. Write
         * errors are only logged.
         */
        void saveTotal(int total) {
            String filename = "totale.txt";
            File file = new File(cacheFile, filename);
            try {
                // Same fallback rule as loadTotal, so both read and write the same file.
                if (file.exists() && !file.canRead() && !file.canWrite()) {
                    file = new File(new ContextWrapper(getApplicationContext()).getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), filename);
                }
                Uri uri = Uri.fromFile(file);
                ParcelFileDescriptor pfd = getApplicationContext().getContentResolver().openFileDescriptor(uri, "w");
                Objects.requireNonNull(pfd);
                FileDescriptor fd = pfd.getFileDescriptor();
                FileOutputStream fos = new FileOutputStream(fd);
                String pp = total + "\n";
                fos.write(pp.getBytes());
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
     * Downloads the pellet database into the cache directory, overwriting any previous copy.
     * Returns false on any network or file error.
     */
    private class DatabaseDownloadTask extends AsyncTask<String, Void, Boolean> {
        // Do the long-running work in here
        protected Boolean doInBackground(String... url) {
            String d= "https://downloads.example/App/Pellet_db.csv";

            try {

                URL source = new URL(d);
                //Open a URL Stream
                InputStream in = source.openStream();

                DataInputStream dis = new DataInputStream(in);

                byte[] buffer = new byte[1024];
                int length ;

                // Read the bytes and write to the file
                File xr=new File(getCacheDir(), "Pellet_db.csv");
                FileOutputStream fos = new FileOutputStream(xr.toString());
                // read returns -1 at end of stream, which stops the copy.
                while ((length = dis.read(buffer)) > 0) {

                    fos.write(buffer, 0, length);
                }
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
                // The stored version is raised only when the remote one is newer. A failed
                // download stores nothing and shows nothing.
                if(remoteDbVersion>dbVersion) {
                    prefsEditor.putInt("dbver", remoteDbVersion).apply();
                }
                Toast.makeText(MainActivity.this,R.string.database_aggiornato,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches versione.txt into the cache directory, then compares its two numbers with
     * publishedLimit and dbVersion.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, Integer> {
        // Do the long-running work in here
        protected Integer doInBackground(String... url) {
            int res=0;
            String d= "https://downloads.example/App/versione.txt";

            File sdCard = getCacheDir();
            File dir = new File (sdCard.getAbsolutePath());
            File xr=new File(dir, "versione.txt");
            Log.i("Kim", xr.getAbsolutePath());
            if (xr.exists()) {
                Log.i("Kim", "Versione.txt esiste");
            } else {
                Log.i("Kim", "Versione.txt non esiste");
            }
            if (xr.canWrite()) {
                Log.i("Kim", "Versione.txt leggibile");
            }

            try {

                URL source = new URL(d);
                //Open a URL Stream
                InputStream in = source.openStream();

                DataInputStream dis = new DataInputStream(in);

                byte[] buffer = new byte[1024];
                int length ;

                // Read the bytes and write to the file

                FileOutputStream fos = new FileOutputStream(xr.toString());
                while ((length = dis.read(buffer)) > 0) {

                    fos.write(buffer, 0, length);
                }
            } catch(MalformedURLException mue) {
                Log.i("Kim", "malformed url error",  mue);
                return res;
            } catch(IOException ioe) {
                Log.i("Kim", "io error",  ioe);
                // An I/O error returns 4 so onPostExecute can report a missing connection. Other
                // failures return 0.
                return 4;
            }catch(SecurityException se) {
                Log.i("Kim", "security error",  se);
                return res;
            }

            int a=0;
            BufferedReader reader = null;
            String text ="";
            String text2 ="";

            StringBuilder text2Builder = null;
            try {
                reader =
                        new BufferedReader(new FileReader(xr.toString()));
                text=reader.readLine();
                text2Builder = new StringBuilder();
                text2Builder.append(reader.readLine());
                text2 = text2Builder.toString();
                reader.close();
                Log.i("Kim", "text: "+text2 );
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reset before parsing, so a failed parse reports no newer database. If the first line
            // fails to parse, the second is never parsed. A missing second line is appended as
            // "null" and also fails.
            remoteDbVersion = 0;
            try {
                // The file's first line is the announcement number and its second line is the
                // database version.
                a=Integer.parseInt(text);
                remoteDbVersion = Integer.parseInt(text2);

            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            if(a>publishedLimit){
                res+=1;
                // Only the preference is stored here; publishedLimit keeps its old value.
                prefsEditor.putInt("pub", a).apply();
            }

            if(remoteDbVersion>dbVersion) res+=2;

            return res;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Integer result) {

            // The result is a sum of flags: 1 means a new announcement, 2 means a newer database,
            // and 3 means both. 4 means a connection error and is never combined with the others.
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
