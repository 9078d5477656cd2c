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
import config.ConfigHolder;
import connection.BluetoothLink;
import imaging.ImageCallback;
import session.ShotSession;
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

public class MainActivity extends AppCompatActivity
{
	/**
	 * 1 joule is 0.737562149 foot-pounds of energy.
	 */
	public static double		JOULE_TO_FOOT_POUND 				= 0.737562149;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	ListView        deviceList;
	ListView        shotList;
	SimpleAdapter   listAdapter;
	SimpleAdapter   shotAdapter;
	Menu            optionsMenu;
	MenuItem        armaMenuItem;
	ActionBar       actionBar;
	ImageView       imageView;
	ImageView       logoView;
	Spinner         pelletSpinner;
	LayoutInflater  inflater;
	SeekBar         lengthValue, gapSeekBar;

	View    mainView;
	View    deviceDialog;
	View    editDialogView;
	View    calibrationView;
	View    contentView;
	View    chartPanel;
	View    otherDialog;
	View    calibraView;
	View    clearDialog;
	View    armaView;
	View    footerView;

	//gestione finestre di dialogo di Crono
	AlertDialog.Builder alertBuilder;
	AlertDialog.Builder dialogBuilder;
	AlertDialog.Builder alertBuilder2;
	AlertDialog confirmDialog;
	AlertDialog editDialog;
	AlertDialog confirmDialog2;
	AlertDialog alertDialog;
	AlertDialog infoDialog;

	Button startButton, actionButton, secondButton, cancelButton2;
	Button confirmButton, addButton;
	Button calibrateButton, closeButton, confirmNameButton, exportButton, chartButton, calibrateButton2, cancelNameButton;

	EditText labelInput2, balisticInput, labelInput, valueInput, nameInput, offsetEdit, bInput;

	TextView tableText, bannerView;
	TextView sensorText, alignLabel, avgLabel, energyLabel, energyDeltaText, averageLabel, descLabel, barrelLabel, gapLabel,
			infoText, shotsHeaderView, descHeaderView, defaultLabel, deviationLabel, energyHeaderView, pelletLabel, pelletText, batOffText, weaponLabel, chartHeader;
	TextView tempText, weaponNameText;
	// campi della finestra di modifica del tiro
	TextView tiroNumText, tiroVelText, gapView, timeView, durationView, tipLabel;
	TextView pressText, umidText, helpLabel, aligText;
	TextView devStText, descriptionView;
	TextView jouleText, altitudeView, massView, timeDisplay;
	TextView energyUnitLabel, velocityUnitLabel, densityLabelText, massLabel, pressureLabel, altitudeLabel, temperatureLabel, chargeLabel, batteryView;

	Handler    uiHandler;
	Runnable hideResultTask;
	public MediaPlayer shotPlayer;
	public MediaPlayer alarmPlayer;

	File       cacheFile, documentsDir, balisticaDir;
	File dataFile;

	String[] unitNames;
	String[] entryLabels;
	int[] colorIds;
	public String[] velocityTable;
	public int[] colorValues;

	public BluetoothLink bluetooth;
	ScanTask scanTask; //task di scansione bluetooth
	ShotSession cronoTask = null;
	ConfigHolder measurementStore           = new ConfigHolder();

	// dati delle misure
	public double[]    velocities          = new double[2000];
	/**
	 * Each per-shot array holds at most 2000 entries, indexed by shot number minus one.
	 */
	public double[]    velocitiesFps       = new double[2000];
	public double[]    energies            = new double[2000];
	public long[]      deltas              = new long[2000];

	ArrayList<HashMap<String, String>> pelletEntries;
	List<HashMap<String, String>> shotRows;
	ArrayList<String[]> listRows = new ArrayList<>();
	ArrayList<String[]>  rawRows = new ArrayList<>(); //per conversione unità di misura
	ArrayList<String> armiNames = new ArrayList<>();
	List<String[]> loadedRows = null;
	ArrayList<String> formattedRows = new ArrayList<>();
	ArrayList<String> listMs = new ArrayList<>();
	ArrayList<String[]> listRowsArr = new ArrayList<>();
	ArrayList<String> pelletHashes = new ArrayList<>();
	ArrayList<String> fileNames = new ArrayList<>();
	ArrayList<String> notes = new ArrayList<>();
	ArrayList<String> temperatures = new ArrayList<>();
	ArrayList<String> pressures = new ArrayList<>();

	//variabili globali
	public Integer        shotCount2 = 0;
	public Double         avgVelocityMs = 0.;
	public Double         avgVelocityFps = 0.;
	public Double         maxVelocity = 0.;
	public Double         maxVelocityFps = 0.;
	public Double         minVelocity = 0.;
	public Double         minVelocityFps = 0.;
	public double         barrelScale = 32E6;
	public Double         chargeRatio = 0.;
	public Double         avgEnergyJ = 0.;
	public Double         averageValue = 0.;
	public Double         avgEnergyFtLb = 0.;
	public Double         pelletWeight = 0.;
	public Double         averageRate = 0.;
	public Double         energySpreadJ = 0.;
	public Double         energySpreadFtLb = 0.;
	public Double         energy = 0.;
	public Double         energyB = 0.;
	public Double         maxEnergy = 0.;
	public Double         minEnergy = 0.;
	public Double         maxEnergyFtLb = 0.;
	public Double         minEnergyFtLb = 0.;
	public Double         averageImperial = 0.;
	public Double         densityLabel = 0.;
	public Double         caliber = 0.;
	public Double         referenceValue = 0.;
	public Double         baseTemperature = 0.001;
	public Double         offsetValue = 0.;
	public Double         offsetB = 0.;
	public int              pelletPosition = 0, shotCount = 0;
	public boolean          alignment = true;
	public String     timeUnit = "0";
	public boolean          demoMode = true;
	public String     displayDurationText = "3000";
	public boolean          advancedEnabled = false;
	public boolean          soundEnabled = true;
	public String     weaponName = "arma";
	public boolean          popupEnabled = true;
	public Double            bValue = 0.;
	public int              selectedIndex = 0;
	public boolean          activityLaunched = false;
	public boolean          dataLoaded = true;
	public boolean    btOnStart = false;
	public String                               deviceFilterA = "HC-05", deviceFilterB = "JDY-31-SPP";
	public String deviceName = "", macAddress = "";
	public double           maxVelocityLimit = 1500;
	public boolean          converterOpened = false;
	public double    ntcValue = 0.;
	public int              shotIndex = 0;
	public Integer sensitivityCalibration = 0;
	public double  rangeThreshold = 0.;
	public Integer triggerInt = 0;
	public int     calibrationCount = 0;
	public int     readingCount = 0;
	public Double pressureValue = 0., coefficientValue = 0., densityValue = 0., massValue = 0., dragValue = 0., gapValue = 0.; //parametri ambientali
	public boolean debugEnabled = false;
	public String         currentFileName = "arma";
	public int            pendingVelocity;
	public double           altitudeValue = 0.; //quota dal livello del mare
	public double           pelletWeightGrains = 0.;
	public String         dateText, currentName;
	public Boolean aligned = true;
	public boolean          dataChanged = false;
	public int remoteDbVersion = 0;
	public Double batteryLevel = 0.;
	public boolean connected = false;
	public String dragCoefficient = "xx";
	public boolean languageChanged = false;
	public int          publishedLimit;
	public int          colorValue;

	private void showAdDialog() {
		final AlertDialog.Builder adBuilder;
		// Any language code containing "it" selects the Italian image.
		String imageUrl = "https://www.vendor.example/App/" + ( (! Locale.getDefault().getLanguage().contains("it")) ? "ad_en.jpg":"ad_it.jpg" );
		final ImageView adImage = new ImageView(this);
		adBuilder = new AlertDialog.Builder(this);
		adBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// the dialog is shown only once the image has been loaded
		Picasso.get().load(imageUrl).c(R.drawable.pub_bt45).into(adImage, new ImageCallback() {
			@Override
			public void onSuccess() {
				adBuilder.setView(adImage);
				adBuilder.create();
				// Showing a dialog on a finishing activity would fail because its window is going
				// away.
				if (!MainActivity.this.isFinishing()){
					adBuilder.show();
				}
			}
			@Override
			public void onError(Exception e) {
			}
		});
	}
	private void launchConverter  () {
		// Launch converter
		Intent intent = new Intent(this, Convertitore.class);
		// The flag is set before the converter starts.
		activityLaunched = true;

		// These extra keys must match the ones read by Convertitore.
		intent.putExtra("velocita", avgVelocityMs);
		intent.putExtra("peso", pelletWeight);
		intent.putExtra("joule", energy);

		this.startActivity(intent);
	}
	private void showBatteryAlert () {
		AlertDialog.Builder alertBuilder3 = new AlertDialog.Builder(this);
		alertBuilder3.setTitle(R.string.attenzione);
		alertBuilder3.setMessage(getString(R.string.alert_bat));
		alertBuilder3.setCancelable(true);
		alertBuilder3.setPositiveButton(R.string.ok, null);
		alertBuilder3.show();
	}

	private void showEditDialog(final int pos) {

		// A view can have only one parent. If editDialogView is still attached to the previous
		// dialog, setView would fail when the new dialog is shown.
		if (editDialogView != null) {
			ViewGroup parent = (ViewGroup) editDialogView.getParent();
			if (parent != null)
				parent.removeView(editDialogView);
		}

		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(editDialogView);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				editDialog.dismiss();
			}
		});

		editDialog = dialogBuilder.create();

		// --- Delete button ---
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editDialog.dismiss();
				confirmDeleteShot(pos);
			}
		});

		// --- OK button ---
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tmp = balisticInput.getText().toString().trim();

				// ---- TEMPERATURE ----
				if (!tmp.equals(temperatures.get(pos))) {
					if (tmp.length() > 0) {
						if (!tmp.equals(".") && !tmp.equals("-")) {
							temperatures.set(pos, tmp);
						}
					} else {
						temperatures.set(pos, "");
					}
				}

				// ---- PRESSURE ----
				tmp = labelInput.getText().toString().trim();
				// Pressure is stored as typed, with no check on its format.
				if (!tmp.equals(pressures.get(pos))) {
					if (tmp.length() > 0) {
						pressures.set(pos, tmp);
					} else {
						pressures.set(pos, "");
					}
				}

				// ---- NOTES ----
				tmp = valueInput.getText().toString();
				if (!tmp.equals(notes.get(pos))) {
					notes.set(pos, tmp);
				}

				balisticInput.setText("");
				labelInput.setText("");
				valueInput.setText("");
				editDialog.dismiss();

				reloadShotRecords();
				rebuildResultsTable();
			}
		});

		editDialog.show();

		// ---- Load values ----
		HashMap<String, String> row = shotRows.get(pos);

		// The first character of the "tiro" cell is dropped before it is shown.
		tiroNumText.setText(Objects.requireNonNull(row.get("tiro")).substring(1));
		tiroVelText.setText(row.get("vel"));
		gapView.setText(row.get("gap"));

		if (timeUnit.equals("0"))
			tipLabel.setText("m/s");
		else
			tipLabel.setText("fps");

		timeView.setText(fileNames.get(pos));

		SimpleDateFormat in = new SimpleDateFormat("mm:ss", Locale.getDefault());
		// deltas holds milliseconds. mm:ss shows only minutes and seconds, so 75000 ms reads
		// "01:15" and whole hours are not shown.
		durationView.setText(in.format(new Date(deltas[pos])));

		// ---- Notes ----
		labelInput.setText(pressures.get(pos));
		balisticInput.setText(temperatures.get(pos));
		valueInput.setText(notes.get(pos));

		shotList.setEnabled(true);
	}

	private void checkStoragePermission (Activity activity){
    	// Up to API 32 the legacy storage permissions apply. From API 33 on, media access needs
    	// READ_MEDIA_IMAGES instead.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
	        // Storage permission not granted yet
	        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            // Requesting permissions
	            ActivityCompat.requestPermissions(
	                    activity,
	                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    1);
	        }else{
	        	// Directories are created here only when the permission is already granted.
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
		BluetoothAdapter adapter = bluetooth.getAdapter();
		try {
			Iterator<BluetoothDevice> iterator = adapter.getBondedDevices().iterator();
			while (iterator.hasNext()) {
				BluetoothDevice device = iterator.next();
				Log.i("App_Pair", "bonded device: " + device.getName());
				// This matches when the bonded device name is contained in the filter string. The
				// filter name, not the device, is then passed to connect, and the scan stops at
				// the first match.
				if (deviceFilterA.contains(device.getName())) {
					bluetooth.connect(deviceFilterA);
					return;
				}
				if (deviceFilterB.contains(device.getName())) {
					bluetooth.connect(deviceFilterB);
					return;
				}
			}
		} catch (NullPointerException | SecurityException e1) {
			Log.i("App_Pair", "bonded device: errore autoconnect");
		}
	}

	private void updateTemperature(){
		// NTC thermistor: 10 kOhm at 25 °C, Beta 3435
		baseTemperature = 1024145.2499999999 / (Math.log(ntcValue / 10000.0) * 298.15 + 3435.0) - 273.15 + offsetB;
		// The shown value adds offsetValue on top of offsetB, so baseTemperature itself excludes
		// offsetValue.
		helpLabel.setText(String.format(Locale.getDefault(),"%.1f", baseTemperature + offsetValue));
		// The label is shown only for calibers in [4.0, 5.0) or at least 5.18. Nothing here hides
		// it again once it is visible.
		if (((caliber >= 4.0) && (caliber < 5.0))	||  (caliber >= 5.18)) {
			if(helpLabel.getVisibility() == View.INVISIBLE) {
				helpLabel.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.bianco));
				helpLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	private void addShotRecord(Integer next, String s){
		HashMap<String,String> device = pelletEntries.get(pelletPosition);
		// A blank note becomes " " rather than "". String.split drops trailing empty strings, so
		// an empty last field would vanish and the row would have one cell fewer.
		String offsetVal = " ";

		if(!notes.get(next-1).isEmpty()){
			offsetVal = notes.get(next-1);
		}
		String gap;
		gap = offsetVal;

		SimpleDateFormat fileFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());

		Date fileTime = new Date(deltas[next-1]);

		// An empty label falls back to the selected pellet's description, unit and weight.
		if(s.isEmpty()){
			s = device.get("desc") + "  " + device.get("unita") + " " + device.get("peso");
		}

			double deltaEnergy;
			// Difference from the previous shot, and 0 for the first shot. next is 1-based, so
			// next - 1 is this shot's array index.
			if (next > 1) {
				deltaEnergy = (velocities[next - 1] - velocities[next - 2]);
			} else {
				deltaEnergy = 0.;
			}
			//prepara celle array per inserimento valori nella ListView
			String shotView = next.toString().trim() + "#" +
					String.format(Locale.getDefault(), "%.2f", avgVelocityMs) + "#" +
					String.format(Locale.getDefault(), "%+.2f", deltaEnergy) + "#" + //differenza di velocità tra due tiri consecutivi
					fileNames.get(next - 1) + "#" + fileFormat.format(fileTime) + "#" +
					s + "#" + String.format(Locale.getDefault(), "%.2f", energy) + "#" +
					temperatures.get(next - 1) + "#" + pressures.get(next-1) + "#" + gap;

			// Fields are joined with '#', so a '#' inside a note or description splits into an
			// extra cell. unitNames is reused for the fps row just below.
			unitNames = shotView.split("#");

			listRows.add(unitNames);
			formattedRows.add(shotView);

			if (next > 1)
				deltaEnergy = (velocitiesFps[next - 1] - velocitiesFps[next - 2]);
			else
				deltaEnergy = 0;

			String shotViewFps = next.toString().trim() + "#" +
					String.format(Locale.getDefault(), "%.1f", avgVelocityFps) + "#" +
					String.format(Locale.getDefault(), "%+.1f", deltaEnergy) + "#" +
					fileNames.get(next - 1) + "#" + fileFormat.format(fileTime) + "#" +
					s + "#" + String.format(Locale.getDefault(), "%.2f", energyB) + "#" +
					temperatures.get(next-1) + "#" + pressures.get(next-1) + "#" + gap;

			unitNames = shotViewFps.split("#");

			// The fps rows in rawRows stay index-aligned with the m/s rows in listRows, so the
			// table can switch units without recomputing.
			rawRows.add(unitNames);
	}

	private long elapsedBetweenShots (int i){
    	long diffTime = 0;
    	// fileNames hold times of day as HH:mm:ss, and the result is in milliseconds. A pair
    	// spanning midnight gives a negative value.
    	if ( i == 0 ) {
			diffTime = 0;
		} else {
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			Date date = null, date2 = null;
			try {
				date = timeFormat.parse(fileNames.get( i - 1 ));
				date2 = timeFormat.parse(fileNames.get(i));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// If either time fails to parse, the date stays null and this throws
			// NullPointerException.
			Objects.requireNonNull(date2);
			diffTime = date2.getTime() - Objects.requireNonNull(date).getTime();
		}
		return diffTime;
	}
}
