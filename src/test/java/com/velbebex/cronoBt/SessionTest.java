/*
 * Drives MainActivity through its session features under Robolectric. It checks what the views,
 * the public fields (metricRows, fpsRows, shotTimes, totalShots, velocityStdDev) and files in
 * external storage show. Every test begins with launch(), fills the session through the demo menu
 * (30 shots per use), then acts through menu items, dialogs, list taps and key events, calling
 * idle() after each step so work posted to the main looper has run. CSV files live in
 * Documents/CronoBt: helpers write, list and delete them, and pickFile answers the document picker
 * with a FileProvider URI, so loading goes through the content resolver. launch() and recreate()
 * replace the controller and activity fields.
 */
package com.velbebex.cronoBt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Session jobs of the main screen: demo, edit/delete, units, CSV save/send/load, clear, back, screenshot, state, total.
 * With storage granted, the start writes totale.txt through a ParcelFileDescriptor, whose close() needs
 * "--add-opens java.base/java.io=ALL-UNNAMED" in surefire's argLine on Java 17.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolScreensTest.DeviceEnvironment.class) // public folders inside external storage, as on a device
public class SessionTest {

    /**
     * The FileProvider authority: pickFile builds URIs with it, and the email test expects shared
     * URIs to carry it.
     */
    static final String AUTHORITY = "com.velbebex.cronoBt.provider";
    /**
     * Tail of generated names: a space, two digits and a run of non-space characters, a space,
     * then six digits; the hand-written test files follow the same pattern.
     */
    static final String STAMP = " \\d\\d\\S+ \\d{6}";

    /**
     * Kept so tests can recreate the activity or walk it through pause, stop and destroy; activity
     * must be fetched again after each of those.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts the main screen as a returning user (new-version note seen) with storage access granted. */
    MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // apply() updates the in-memory preferences at once, so onCreate already sees "info" -1
        // even though the disk write is asynchronous.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("info", -1).apply();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // the pellet database was downloaded on an earlier run: no network
        new File(app.getCacheDir(), "Pellet_db.csv").createNewFile();
        ToolScreensTest.forgetFileProviderRoots();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever onCreate and onResume posted to the main looper, so the screen is settled
        // when tests begin.
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task on the main looper that is due now, without moving the clock forward the
        // way NetworkTest's idleFor does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(int id) {
        // Checks visibility first, so a test fails when an item should be hidden, rather than
        // clicking a hidden item without complaint.
        assertTrue("menu item shown", activity.optionsMenu.findItem(id).isVisible());
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ListView list() {
        return activity.findViewById(R.id.listViewTiri);
    }

    @SuppressWarnings("unchecked")
    Map<String, String> row(int i) {
        // Adapter items are maps from column keys ("vel", "gap", "temp", "pres", "nota") to the
        // text shown in the row.
        return (Map<String, String>) list().getAdapter().getItem(i);
    }

    List<String> column(String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) out.add(row(i).get(key));
        return out;
    }

    static double num(String s) {
        // Accepts both decimal separators and stray spaces: " 250,00" becomes "250.00" and then
        // 250.0.
        return Double.parseDouble(s.trim().replace(",", "."));
    }

    static String f(String fmt, double v) {
        // Uses the default locale, like the screen, so expected strings get the same decimal
        // separator as the views.
        return String.format(Locale.getDefault(), fmt, v);
    }

    AlertDialog dialog() {
        // Fails at once if no alert dialog exists or the latest one is already dismissed, so
        // press() never clicks a closed dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static File csvDir() {
        // With the DeviceEnvironment shadow, the public Documents folder resolves inside the
        // emulated external storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt");
    }

    static List<File> csvFiles() {
        List<File> out = new ArrayList<>();
        File[] all = csvDir().listFiles();
        // listFiles returns null when the folder does not exist yet, giving an empty list;
        // subfolders such as Setting are left out.
        if (all != null) for (File x : all) if (x.isFile()) out.add(x);
        return out;
    }

    static void clearCsvFiles() {
        // Each delete is asserted, so a leftover file cannot silently change a later count.
        for (File x : csvFiles()) assertTrue(x.delete());
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    static File write(String name, String... rows) throws Exception {
        File file = new File(csvDir(), name);
        try (FileWriter w = new FileWriter(file)) {
            // Every row, the last one included, ends with "\n".
            for (String r : rows) w.write(r + "\n");
        }
        return file;
    }

    /** The document picker opened by the load menu: checks its intent and hands back the chosen file. */
    void pickFile(File file) {
        // Takes the next activity started for a result and consumes it, so the next call sees the
        // following start.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("document picker started", picker);
        assertEquals(10, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.intent.getType());
        // The picker must open at the CSV folder, given as a file URI.
        assertEquals(Uri.fromFile(csvDir()), picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Returns a content URI, so the activity reads the file through its content resolver as it
        // would from a real picker; a file that does not exist still gets a URI, which job09
        // relies on.
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Opens the edit dialog of a row with a tap, types the three fields and confirms. */
    void editRow(int pos, String temp, String press, String note) {
        // A tap with a null view; the item's click listener opens the edit dialog.
        list().performItemClick(null, pos, pos);
        idle();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTiroTemp)).setText(temp);
        ((EditText) d.findViewById(R.id.editTiroPress)).setText(press);
        ((EditText) d.findViewById(R.id.editTiroNote)).setText(note);
        // exit_tiro both stores the typed values and closes the dialog; later checks read the
        // edited row.
        d.findViewById(R.id.exit_tiro).performClick();
        idle();
    }

    void longPressAndConfirm(int pos) {
        // Calls the long-click listener directly with a null view, then idles so its dialog is
        // shown.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos);
        idle();
        // The title check makes sure the positive press lands on the delete confirmation and not
        // on another dialog.
        assertEquals(activity.getString(R.string.vuoi_cancellare),
                shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The user changes "unita_misura" on the settings screen and comes back to the main screen. */
    void setUnit(String unit) {
        menu(R.id.menu_setting);
        // The settings activity is only recorded as started, never run, so the test writes the
        // preference itself and returns RESULT_OK so the main screen's result handling reads the
        // unit again; "0" gives m/s labels and "1" gives fps labels, as job07 shows.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PrefActivity.class.getName(), settings.intent.getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("unita_misura", unit).apply();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void job05_demoMenuAddsThirtySimulatedShots() throws Exception {
        launch();
        // A new session has no shots, and export is hidden because there is nothing to save.
        assertEquals("0", text(R.id.textTiri));
        assertFalse(activity.optionsMenu.findItem(R.id.menu_export_cvs).isVisible());
        menu(R.id.menu_demo);

        assertEquals("30", text(R.id.textTiri));
        assertEquals(30, list().getAdapter().getCount());
        double max = 0, min = 1e9, sum = 0, prev = 0;
        List<String> vel = column("vel");
        for (int i = 0; i < 30; i++) {
            double v = num(vel.get(i));
            // Demo speeds lie strictly between 272 and 284 m/s.
            assertTrue(v > 272 && v < 284);
            // The first gap is "+0.00" and each later gap is the signed difference to the previous
            // shot, e.g. 275.10 after 276.30 gives "-1.20".
            assertEquals(i == 0 ? f("%+.2f", 0) : f("%+.2f", v - prev), row(i).get("gap"));
            max = Math.max(max, v);
            min = Math.min(min, v);
            sum += v;
            prev = v;
        }
        // Population standard deviation: squares summed around the mean and divided by 30, not 29.
        double mean = sum / 30, sq = 0;
        for (String s : vel) sq += (num(s) - mean) * (num(s) - mean);
        double last = num(vel.get(29));
        assertEquals(vel.get(29), text(R.id.textVel));
        assertEquals(f("%.2f", max), text(R.id.textVelMax));
        assertEquals(f("%.2f", min), text(R.id.textVelMin));
        assertEquals(f("%.2f", mean), text(R.id.textVelMed));
        assertEquals(f("%.2f", Math.sqrt(sq / 30)), text(R.id.textDevSt));
        assertEquals(f("%.2f", max - min), text(R.id.textScartoMax));
        // default pellet 0.500 g: E = v^2 m / 2000
        assertEquals(f("%.2f", last * last * 0.5 / 2000), text(R.id.textJoule));
        assertEquals(f("%.2f", max * max * 0.5 / 2000), text(R.id.textJouleMax));
        assertEquals(f("%.2f", min * min * 0.5 / 2000), text(R.id.textJouleMin));
        // Export and chart appear once there are shots.
        assertTrue(activity.optionsMenu.findItem(R.id.menu_export_cvs).isVisible());
        assertTrue(activity.optionsMenu.findItem(R.id.menu_grafico).isVisible());
    }

    @Test
    public void job06_tapEditsShotAndLongPressDeletesUntilReset() throws Exception {
        launch();
        TimeZone zone = TimeZone.getDefault();
        // With a half-hour offset, a duration formatted as a local clock time would be 30 minutes
        // off from the plain difference computed below, so the interval check depends on the
        // screen using a real difference.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a half-hour offset
        menu(R.id.menu_demo);

        list().performItemClick(null, 2, 2);
        idle();
        AlertDialog d = dialog();
        // The dialog numbers shots from 1, so row index 2 shows "3".
        assertEquals("3", ((TextView) d.findViewById(R.id.txtTiroNum)).getText().toString().trim());
        assertEquals(row(2).get("vel"), ((TextView) d.findViewById(R.id.txtTiroVel)).getText().toString());
        assertEquals("m/s", ((TextView) d.findViewById(R.id.txtTiroVelTxt)).getText().toString());
        String shown = ((TextView) d.findViewById(R.id.txtTiroTempo)).getText().toString();
        assertEquals(activity.shotTimes.get(2), shown);
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        long gap = hms.parse(shown).getTime() - hms.parse(activity.shotTimes.get(1)).getTime();
        // Milliseconds to mm:ss, e.g. 75000 ms gives "01:15".
        String interval = String.format(Locale.ROOT, "%02d:%02d", gap / 60000, gap / 1000 % 60);
        // The zone is restored before the asserts, so a failure cannot leave it changed for later
        // tests.
        TimeZone.setDefault(zone);
        assertEquals(interval, ((TextView) d.findViewById(R.id.txtTiroSec)).getText().toString());
        // Cell 4 of the metric row holds the same interval text.
        assertEquals(interval, activity.metricRows.get(2)[4]);
        d.findViewById(R.id.exit_tiro).performClick();
        idle();

        editRow(2, "21.5", "180", "prova");
        // The list adds "t " and "p " prefixes, while the CSV row cells 7, 8 and 9 keep the raw
        // values.
        assertEquals("t 21.5", row(2).get("temp"));
        assertEquals("p 180", row(2).get("pres"));
        assertEquals("prova", row(2).get("nota"));
        assertEquals("", row(1).get("temp"));
        String[] csvRow = activity.metricRows.get(2);
        assertEquals("21.5", csvRow[7]);
        assertEquals("180", csvRow[8]);
        assertEquals("prova", csvRow[9]);

        // Gives the last shot a temperature, so the check after the next demo shows that new shots
        // do not inherit it.
        editRow(29, "22.0", "", "");
        List<String> before = column("vel");
        longPressAndConfirm(0);
        assertEquals("29", text(R.id.textTiri));
        // Deleting row 0 shifts the remaining 29 speeds up by one in order; the "prova" note moves
        // from index 2 to 1.
        assertEquals(before.subList(1, 30), column("vel"));
        assertEquals("prova", row(1).get("nota"));
        assertEquals(29, activity.metricRows.size());
        menu(R.id.menu_demo); // the next shot shows its own (empty) temperature, not the deleted list's last
        assertEquals("", row(29).get("temp"));

        while (list().getAdapter().getCount() > 1) longPressAndConfirm(0);
        assertEquals("1", text(R.id.textTiri));
        assertEquals(f("%.2f", 0.0), text(R.id.textDevSt));   // one shot left: no spread
        // Removing the last shot resets the counters to "0", empties metricRows and hides export
        // again.
        longPressAndConfirm(0);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("0", text(R.id.textTiri));
        assertEquals("0", text(R.id.textVel));
        assertTrue(activity.metricRows.isEmpty());
        assertFalse(activity.optionsMenu.findItem(R.id.menu_export_cvs).isVisible());
    }

    @Test
    public void job07_unitSettingSwitchesLabelsValuesAndRows() throws Exception {
        launch();
        menu(R.id.menu_demo);
        List<String> ms = column("vel");
        String joule = text(R.id.textJoule), max = text(R.id.textVelMax);

        setUnit("1");
        assertEquals(activity.getString(R.string.velocita_fps), text(R.id.textVelocita));
        assertEquals(activity.getString(R.string.media_fps), text(R.id.textMedia));
        assertEquals(activity.getString(R.string.ft_lb), text(R.id.textJ));
        assertEquals(activity.getString(R.string.ft_max), text(R.id.textJMax));
        assertEquals(30, list().getAdapter().getCount());
        for (int i = 0; i < 30; i++)
            assertEquals(f("%.1f", num(ms.get(i)) * 3.2808399), row(i).get("vel"));
        assertEquals(row(29).get("vel"), text(R.id.textVel));
        assertEquals(f("%.1f", num(max) * 3.2808399), text(R.id.textVelMax));
        // velocityStdDev stays in m/s; only the shown value is converted.
        assertEquals(f("%.2f", activity.velocityStdDev * 3.2808399), text(R.id.textDevSt));
        // 0.737562149 ft-lb per joule; the 0.01 tolerance covers the rounding of both shown
        // values.
        assertEquals(num(joule) * 0.737562149, num(text(R.id.textJoule)), 0.01);

        setUnit("0");
        assertEquals(activity.getString(R.string.Velocita_ms), text(R.id.textVelocita));
        assertEquals(activity.getString(R.string.joule), text(R.id.textJ));
        // Back in m/s, the strings must equal the originals exactly, not a round trip through the
        // one-decimal fps values.
        assertEquals(ms, column("vel"));
        assertEquals(joule, text(R.id.textJoule));
        assertEquals(max, text(R.id.textVelMax));
    }

    @Test
    public void job08_exportSaveUnderNameAndSendByEmail() throws Exception {
        launch();
        menu(R.id.menu_demo);

        menu(R.id.menu_export_cvs);
        List<File> files = csvFiles();
        assertEquals(1, files.size());
        File exported = files.get(0);
        // The default name is "Arma" followed by the stamp; job09 shows "Arma" is also the stored
        // weapon name.
        assertTrue(exported.getName(), exported.getName().matches("Arma" + STAMP + "\\.csv"));
        List<String> rows = lines(exported);
        // One header row, 30 shots and 3 summary rows.
        assertEquals(1 + 30 + 3, rows.size());
        assertEquals(10, rows.get(0).split(";").length);
        assertTrue(rows.get(0).startsWith("\"Shot\";\"m/s\""));
        // Cells are quoted and separated by ";", and the first shot row starts with its number and
        // its speed.
        assertTrue(rows.get(1).startsWith("\"1\";\"" + row(0).get("vel") + "\""));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.salva_ok)));
        // Kept so the file saved under a typed name can be compared with it.
        List<String> content = lines(exported);

        clearCsvFiles();
        menu(R.id.menu_salva_nome);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editNomeFile)).setText("prova.csv");
        d.findViewById(R.id.salva_ok).performClick();
        idle();
        assertFalse(d.isShowing());
        File named = new File(csvDir(), "prova.csv");
        assertEquals(content, lines(named));

        menu(R.id.menu_salva_nome);
        d = dialog();
        ((EditText) d.findViewById(R.id.editNomeFile)).setText("");
        d.findViewById(R.id.salva_ok).performClick();
        idle();
        String path = ShadowToast.getTextOfLatestToast();
        assertTrue(path, path.matches(".*/CronoBt/Arma" + STAMP + "\\.csv"));
        assertTrue(new File(path).isFile());

        clearCsvFiles();
        menu(R.id.menu_email_cvs);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps an ACTION_SEND intent.
        assertEquals(40, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(AUTHORITY, stream.getAuthority());
        // The URI is also set as ClipData, where the grant flags take effect.
        assertEquals(stream, send.getClipData().getItemAt(0).getUri());
        // Sending writes a CSV file first, and the subject is its file name.
        assertEquals(1, csvFiles().size());
        assertEquals(csvFiles().get(0).getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Content read through the provider must equal the file's lines joined by "\n" plus
            // one final "\n".
            assertEquals(String.join("\n", lines(csvFiles().get(0))) + "\n",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void job09_loadAsksToSaveThenImportsBothLayoutsAndSelectsPellet() throws Exception {
        launch();
        menu(R.id.menu_demo);
        List<String> demo = column("vel");

        // unsaved session: the save prompt, "yes" writes it, then the picker opens
        menu(R.id.menu_carica_cvs);
        assertEquals(activity.getString(R.string.sessione_salva), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Answering yes writes the session before the picker opens.
        assertEquals(1, csvFiles().size());
        File saved = csvFiles().get(0);
        // a name typed by the user loads with no error and keeps the weapon
        pickFile(Files.copy(saved.toPath(), new File(csvDir(), "Garden.csv").toPath()).toFile());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.file_no_found)));
        assertEquals("Arma", PreferenceManager.getDefaultSharedPreferences(activity).getString("arma", null));
        // No save prompt here, because loaded data counts as saved; the picker is answered by the
        // next pickFile.
        menu(R.id.menu_carica_cvs);

        // older layout: velocity, pellet, energy in cells 1, 3, 4 and six summary rows
        File old = write("Vecchia 12Jan 101500.csv",
                "Shot;m/s;Diff;Pellet;Joule",
                "1;250,00;0;JSB Exact gr 8.44;14,00",
                "2;255,00;5;JSB Exact gr 8.44;15,00",
                "3;248,00;-7;JSB Exact gr 8.44;13,50",
                "\"\";\"\";\"\";\"\";\"\"",
                "Max;Mean;Min;Spread;Dev",
                "255,00;251,00;248,00;7,00;2,94",
                "\"\";\"\";\"\"",
                "Max J;Mean J;Min J",
                "15,00;14,17;13,50");
        pickFile(old);
        // Decimal commas become points with two decimals.
        assertEquals(List.of("250.00", "255.00", "248.00"), column("vel"));
        assertEquals("3", text(R.id.textTiri));
        assertEquals("255.00", text(R.id.textVelMax));
        assertEquals("251.00", text(R.id.textVelMed));
        assertEquals("248.00", text(R.id.textVelMin));
        assertEquals("7.00", text(R.id.textScartoMax));
        assertEquals("2.94", text(R.id.textDevSt));
        assertEquals("15.00", text(R.id.textJouleMax));
        assertEquals("14.17", text(R.id.textJouleMedia));
        assertEquals("13.50", text(R.id.textJouleMin));
        // The current-shot energy is the last shot's 13,50.
        assertEquals("13.50", text(R.id.textJoule));
        // The bar subtitle is the part of the file name before its first space.
        assertEquals("Vecchia", ((TextView) activity.getSupportActionBar().getCustomView()
                .findViewById(R.id.barSub)).getText().toString());
        // The first shot time comes from the six-digit part of the file name: 101500 gives
        // 10:15:00.
        assertEquals("10:15:00", activity.shotTimes.get(0));
        // the file's pellet is not in the list: it is added and selected
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("hashString_size", 0));
        @SuppressWarnings("unchecked")
        Map<String, String> pellet = (Map<String, String>) ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem();
        assertEquals("JSB Exact", pellet.get("desc"));
        assertEquals("gr", pellet.get("unita"));
        // The weight is the number after the unit in the pellet cell.
        assertEquals(8.44, num(pellet.get("peso")), 1e-9);
        // a pellet cell with no weight after its unit: the not-found toast, the shots still load
        menu(R.id.menu_carica_cvs);
        pickFile(write("Senza 12Jan 101500.csv", "Shot;m/s;Diff;Pellet;Joule", "1;250,00;0;JSB Exact gr;14,00",
                "x;y;z", "Max;Min;Mean;Dev;MaxE;MinE", "250,00;250,00;250,00;0,00;14,00;14,00"));
        // A unit with no weight after it gives the not-found toast, but the shot row is still
        // read.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.pellet_no_found)));
        assertEquals(List.of("250.00"), column("vel"));

        // the 10-cell layout saveCsv writes; loaded data counts as saved, so no prompt this time
        menu(R.id.menu_carica_cvs);
        pickFile(saved);
        assertEquals(demo, column("vel"));
        assertEquals("30", text(R.id.textTiri));
        Spinner spinner = activity.findViewById(R.id.spinner);
        // "Pellet " with its trailing space is the default entry, and the count stays at 2, so no
        // pellet is added for this layout.
        assertEquals("Pellet ", ((Map<?, ?>) spinner.getSelectedItem()).get("desc"));
        assertEquals(2, spinner.getCount());

        // a file that is too short, and one that cannot be read
        menu(R.id.menu_carica_cvs);
        // Three lines are too few for any layout: file_vuoto is shown and the session stays
        // unchanged.
        pickFile(write("Corto 12Jan 101500.csv", "Shot;m/s", "1;250", "x;y"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.file_vuoto)));
        assertEquals(demo, column("vel"));
        menu(R.id.menu_carica_cvs);
        // This file is never written, so opening its URI fails and file_no_found is shown.
        pickFile(new File(csvDir(), "Manca 12Jan 101500.csv"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.file_no_found)));
    }

    @Test
    public void job10_clearAndBackOfferToSave() throws Exception {
        launch();
        menu(R.id.menu_demo);

        menu(R.id.menu_pulisci);
        assertEquals(activity.getString(R.string.sessione_salva), shadowOf(dialog()).getMessage().toString());
        // Negative discards the session without writing a file.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("0", text(R.id.textTiri));
        assertEquals("0", text(R.id.textVelMax));
        assertTrue(csvFiles().isEmpty());

        menu(R.id.menu_demo);
        List<String> second = column("vel");
        menu(R.id.menu_pulisci);
        // Positive writes the file and then clears the session.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(1, csvFiles().size());
        // 34 lines; index 30 is the 30th shot, right after the header at index 0.
        assertEquals(34, lines(csvFiles().get(0)).size());
        assertTrue(lines(csvFiles().get(0)).get(30).startsWith("\"30\";\"" + second.get(29) + "\""));
        clearCsvFiles();

        // nothing unsaved: back only asks to confirm the exit
        back();
        assertEquals(activity.getString(R.string.sei_sicuro), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Negative on the exit prompt keeps the activity running.
        assertFalse(activity.isFinishing());

        // a saved session with an edited or a deleted shot is offered for saving again
        for (int edit = 0; edit < 2; edit++) {
            menu(R.id.menu_demo);
            menu(R.id.menu_export_cvs);
            // Round 0 edits a note and round 1 deletes a shot; either change after export makes
            // the session unsaved again.
            if (edit == 0) editRow(0, "", "", "nota");
            else longPressAndConfirm(0);
            menu(R.id.menu_pulisci);
            assertEquals(activity.getString(R.string.sessione_salva), shadowOf(dialog()).getMessage().toString());
            press(AlertDialog.BUTTON_NEGATIVE);
        }
        clearCsvFiles();

        menu(R.id.menu_demo);
        back();
        assertEquals(activity.getString(R.string.sessione_salva), shadowOf(dialog()).getMessage().toString());
        // The back prompt adds a neutral cancel button next to yes and no.
        assertEquals(activity.getString(R.string.annulla), dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, csvFiles().size());
        // Positive saves and then finishes the activity.
        assertTrue(activity.isFinishing());
    }

    void back() {
        // A full press, key down then key up, is sent before idling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job11_shotMenuSavesScreenshotInDcim() throws Exception {
        launch();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertTrue(dcim.isDirectory() || dcim.mkdirs());
        menu(R.id.menu_demo);
        menu(R.id.menu_shot);
        File[] shots = dcim.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName(), shots[0].getName().matches("Arma" + STAMP + "\\.jpg"));
        byte[] jpg = Files.readAllBytes(shots[0].toPath());
        // More than 1000 bytes means a real image was encoded, not an empty one.
        assertTrue(jpg.length > 1000);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        assertEquals(activity.getString(R.string.sav_ok_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job23_recreationRegeneratesShotsFromSavedRows() throws Exception {
        launch();
        menu(R.id.menu_demo);
        editRow(4, "20.0", "150", "nota");
        List<String> vel = column("vel");
        int[] ids = {R.id.textVel, R.id.textVelMax, R.id.textVelMin, R.id.textVelMed, R.id.textDevSt,
                R.id.textScartoMax, R.id.textJoule, R.id.textJouleMax, R.id.textJouleMin, R.id.textJouleMedia};
        List<String> values = new ArrayList<>();
        for (int id : ids) values.add(text(id));
        MainActivity first = activity;

        // recreate() destroys the activity and builds a new one from its saved state; the activity
        // field must be fetched again.
        controller.recreate();
        activity = controller.get();
        idle();
        assertNotSame(first, activity);
        assertEquals("30", text(R.id.textTiri));
        assertEquals(vel, column("vel"));
        // Edited temperature, pressure and note survive recreation.
        assertEquals("t 20.0", row(4).get("temp"));
        assertEquals("p 150", row(4).get("pres"));
        assertEquals("nota", row(4).get("nota"));
        for (int i = 0; i < ids.length; i++) assertEquals(values.get(i), text(ids[i]));
        // metricRows is rebuilt for all 30 shots, and export stays visible.
        assertEquals(30, activity.metricRows.size());
        assertTrue(activity.optionsMenu.findItem(R.id.menu_export_cvs).isVisible());
    }

    @Test
    public void job24_shotTotalKeptInTotaleTxtAcrossRuns() throws Exception {
        launch();
        File total = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "CronoBt/Setting/totale.txt");
        // The first start writes a total of "0".
        assertEquals(List.of("0"), lines(total));
        menu(R.id.menu_demo);
        menu(R.id.menu_demo);
        // Two demo runs give 60, and the total is on disk once the activity is destroyed.
        controller.pause().stop().destroy();
        assertEquals(List.of("60"), lines(total));

        launch();
        // The next start reads the total into totalShots and the "tot" preference.
        assertEquals(60, activity.totalShots);
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(activity).getInt("tot", 0));
        menu(R.id.menu_demo);
        // A pause and resume between runs must not count shots twice: 60 plus 60 more gives 120.
        controller.pause().resume();
        menu(R.id.menu_demo);
        controller.pause().stop().destroy();
        assertEquals(List.of("120"), lines(total));
    }

    /**
     * Fixed order, so two summary() lists compare view by view.
     */
    static final int[] SUMMARY = {R.id.textTiri, R.id.textVel, R.id.textVelMax, R.id.textVelMin, R.id.textVelMed,
            R.id.textDevSt, R.id.textScartoMax, R.id.textJoule, R.id.textJouleMax, R.id.textJouleMin, R.id.textJouleMedia};

    List<String> summary() {
        List<String> out = new ArrayList<>();
        for (int id : SUMMARY) out.add(text(id));
        return out;
    }

    /** Cells of the CSV rows, leaving out the difference column (cell 2). */
    static List<List<String>> cells(List<String[]> rows) {
        List<List<String>> out = new ArrayList<>();
        for (String[] r : rows) {
            List<String> c = new ArrayList<>(List.of(r));
            // remove(int) drops by index: ["1","902.2","+0.0",...] becomes ["1","902.2",...].
            c.remove(2);
            out.add(c);
        }
        return out;
    }

    @Test
    public void rule_csvWrittenAndReadBackKeepsValuesInMsAndFps() throws Exception {
        launch();
        menu(R.id.menu_demo);
        editRow(0, "19.5", "175", "uno");
        // Two edited rows check that notes and conditions survive a save and reload.
        editRow(7, "", "180", "sette");
        List<String> shown = summary();
        List<String[]> ms = new ArrayList<>(activity.metricRows);

        menu(R.id.menu_export_cvs);
        File file = csvFiles().get(0);
        menu(R.id.menu_carica_cvs);
        pickFile(file);
        assertEquals(shown, summary());
        assertEquals(30, activity.metricRows.size());
        // Arrays compare by identity, so they are wrapped in List.of to compare cell contents.
        for (int i = 0; i < 30; i++) assertEquals(List.of(ms.get(i)), List.of(activity.metricRows.get(i)));
        assertEquals("t 19.5", row(0).get("temp"));
        assertEquals("p 180", row(7).get("pres"));

        setUnit("1");
        shown = summary();
        // Rows in fps after the unit switch, compared without the difference cell.
        List<List<String>> fps = cells(activity.fpsRows);
        clearCsvFiles();
        menu(R.id.menu_export_cvs);
        file = csvFiles().get(0);
        // With unit "1" the header names fps.
        assertTrue(lines(file).get(0).startsWith("\"Shot\";\"fps\""));
        menu(R.id.menu_carica_cvs);
        pickFile(file);
        assertEquals(shown, summary());
        assertEquals(fps, cells(activity.fpsRows));
    }

    @Test
    public void rule_olderLayoutInFpsWithThreeSummaryRows() throws Exception {
        launch();
        // last row: max, min, mean, std dev, max and min energy; the mean energy comes from the shots
        menu(R.id.menu_carica_cvs);
        pickFile(write("Vecchia 12Jan 101500.csv",
                "Shot;fps;Diff;Pellet;ft-lb",
                "1;800,0;0;JSB Exact gr 8.44;12,00",
                "2;820,0;20;JSB Exact gr 8.44;12,60",
                "x;y;z",
                "Max;Min;Mean;Dev;MaxE;MinE",
                "820,0;800,0;810,0;10,00;12,60;12,00"));
        // 800 × 0.3048 = 243.84 and 820 × 0.3048 = 249.936, shown as 249.94.
        assertEquals(List.of("243.84", "249.94"), column("vel"));
        assertEquals(f("%.2f", 820 * 0.3048), text(R.id.textVelMax));
        assertEquals(f("%.2f", 800 * 0.3048), text(R.id.textVelMin));
        assertEquals(f("%.2f", 810 * 0.3048), text(R.id.textVelMed));
        // The spread is max minus min, converted: 20 fps gives 6.10 m/s.
        assertEquals(f("%.2f", 20 * 0.3048), text(R.id.textScartoMax));
        // The deviation is shown as written, without conversion.
        assertEquals("10.00", text(R.id.textDevSt));
        assertEquals(f("%.2f", 12.6 * 1.3558181), text(R.id.textJouleMax));
        // The mean energy of (12.00 + 12.60) / 2 = 12.30 ft-lb comes from the shots, times
        // 1.3558181 J per ft-lb.
        assertEquals(f("%.2f", 12.3 * 1.3558181), text(R.id.textJouleMedia));
        setUnit("1");
        // In fps the file's own values come back with one decimal.
        assertEquals(List.of("800.0", "820.0"), column("vel"));
        assertEquals("12.30", text(R.id.textJouleMedia));

        // the shortest file the loader takes: one shot and the three summary rows
        menu(R.id.menu_carica_cvs);
        pickFile(write("Breve 12Jan 101500.csv",
                "Shot;m/s;Diff;Pellet;Joule",
                "1;250,00;0;JSB Exact gr 8.44;14,00",
                "x;y;z",
                "Max;Min;Mean;Dev;MaxE;MinE",
                "250,00;250,00;250,00;0,00;14,00;14,00"));
        assertEquals(1, list().getAdapter().getCount());
        // The unit is still "1", so 250 m/s shows as 250 × 3.2808399 = 820.2 fps.
        assertEquals("820.2", row(0).get("vel"));

        // a shot value that is not a number
        ShadowToast.reset();
        menu(R.id.menu_carica_cvs);
        pickFile(write("Rotto 12Jan 101500.csv",
                "Shot;m/s;Diff;Pellet;Joule",
                "1;abc;0;JSB Exact gr 8.44;14,00",
                "x;y;z",
                "Max;Min;Mean;Dev;MaxE;MinE",
                "250,00;250,00;250,00;0,00;14,00;14,00"));
        // An unparsable speed gives file_read_error and leaves the list empty.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.file_read_error)));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void rule_energyUsesPelletWeightInGramsOrGrains() throws Exception {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Pellets are JSON strings under hashString0 and hashString1, counted by hashString_size;
        // the weight "10,5" uses a decimal comma.
        e.putString("hashString0", "{\"desc\":\"Pesante\",\"unita\":\"gr\",\"peso\":\"10,5\"}");
        e.putString("hashString1", "{\"desc\":\"Leggero\",\"unita\":\"g\",\"peso\":\"0.55\"}");
        e.putInt("hashString_size", 2).apply();
        launch();
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        // Grams are used as given; grains are converted at 0.06479891 g per grain, so 10.5 gr is
        // about 0.680 g.
        double[] grams = {0.55, 10.5 * 0.06479891};
        // Index 1 (grams) is tested first, then index 0 (grains); each pass adds 30 demo shots.
        for (int p = 1; p >= 0; p--) {
            spinner.setSelection(p);
            idle();
            menu(R.id.menu_demo);
            for (int i = 0; i < activity.metricRows.size(); i++) {
                String[] r = activity.metricRows.get(i);
                // Only the last 30 rows, added with the pellet just selected, are checked; earlier
                // rows used the other pellet.
                if (i < activity.metricRows.size() - 30) continue;
                double v = num(r[1]);
                // E = v² m / 2000 with m in grams gives joules: 275 m/s with 0.55 g gives 75625 ×
                // 0.55 / 2000 = 20.80.
                assertEquals(f("%.2f", v * v * grams[p] / 2000), r[6]);
            }
            double v = num(text(R.id.textVel));
            assertEquals(f("%.2f", v * v * grams[p] / 2000), text(R.id.textJoule));
        }
    }
}
