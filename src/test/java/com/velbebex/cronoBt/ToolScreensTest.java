/*
 * Drives the chart, table, converter, ballistics and pellet screens end to end under Robolectric,
 * each test starting from the main screen with demo shots or from a hand-built intent. The static
 * helpers form one path: startMain stores preferences and builds the main activity, menu taps an
 * action-bar item, follow builds whichever activity the previous one started, and added,
 * saveNameSend and sent check the files written and the share intent served through FileProvider.
 * The Environment shadow and the FileProvider cache reset keep every file under one
 * external-storage root per test, so saved files and shared URIs point into the same folders.
 * Screen values are compared against numbers computed from the session's velocities and deltas, or
 * against worked unit conversions.
 */
package com.velbebex.cronoBt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.velbebex.cronoBt.Balistic.BalisticRow;
import com.velbebex.cronoBt.Balistic.BalisticaActivity;
import com.velbebex.cronoBt.Balistic.GraficActivity;
import com.velbebex.cronoBt.Balistic.TablesActivity;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Jobs 16-20: the chart, table, converter, ballistics and pellet screens, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolScreensTest.DeviceEnvironment.class)
public class ToolScreensTest {

    /**
     * Test setup: Environment as on a device. Robolectric keeps the public directories (DCIM,
     * Documents) in another temp folder than getExternalStorageDirectory(), so FileProvider's
     * external-path root did not cover them, and it creates the asked directory, so
     * getExternalStoragePublicDirectory("DCIM/x.png") made a folder where the image goes.
     */
    @Implements(Environment.class)
    public static class DeviceEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            File root = getExternalStorageDirectory();
            // Every public directory becomes a plain child of the external-storage root and is
            // never created here, so a type that names a file stays a path; a null type gives the
            // root itself.
            return type == null ? root : new File(root, type);
        }
    }

    /** Test setup: FileProvider keeps the roots of each authority in a static map, from an earlier test's temp folders. */
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the first FileProvider lookup rebuilds its roots from this
        // test's storage folders.
        forgetFileProviderRoots();
    }

    static void forgetFileProviderRoots() throws Exception {
        // Reaches the private static field by name through reflection; if the library has no field
        // of that name, getDeclaredField throws and every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Tests write settings here before building an activity and read back what a screen stored, as
     * with value, kill, select and the hashString rows.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Types a text into a field of an activity or a dialog. */
    static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Same as the activity version, for fields inside a dialog such as the shot editor or the
     * file-name prompt; the id must belong to an EditText or the cast fails.
     */
    static void set(Dialog d, int id, String value) {
        ((EditText) d.findViewById(id)).setText(value);
    }

    static void idle() {
        // Runs every task posted to the main looper, so work that a click or menu action posted is
        // done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen of a returning user; downloads go to a closed local port. */
    static MainActivity startMain() {
        // commit returns only after the values are stored, so they are in place when the activity
        // is built below.
        prefs().edit().putInt("info", -1)
                .putString("server_url", "http://localhost:9/App/").commit();
        // Granted before the activity is built, so it starts with the permission already held.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps a visible, enabled item of the activity's action bar menu. */
    static void menu(Activity a, int id) {
        idle();
        // The AppCompat action bar is a Toolbar under this id, so its Menu holds the items the
        // activity inflated.
        Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
        Menu m = bar.getMenu();
        // Fails here rather than firing an item the user could not tap; findItem returns null for
        // an id that is not in the menu, which ends in a NullPointerException.
        assertTrue("menu item shown", m.findItem(id).isVisible() && m.findItem(id).isEnabled());
        // Invokes the item as a tap would; the idle calls before and after let a pending menu
        // rebuild and any posted work finish.
        m.performIdentifierAction(id, 0);
        idle();
    }

    /** Starts the activity the given one asked for, with its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call consumes
        // one start, and the calls must follow the order in which the activity started them.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("started " + cls.getSimpleName(), i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The same intent is handed to the new activity, so extras set by the caller reach the new
        // screen.
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return a;
    }

    /** The share chooser just started: its attachment, a file of the folder, is served by the FileProvider. */
    static Intent sent(Activity a, File dir) throws Exception {
        // The send intent arrives wrapped in a chooser: the inner ACTION_SEND sits in EXTRA_INTENT
        // and the attachment URI in EXTRA_STREAM.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Querying the content URI goes through the FileProvider, which answers with the display
        // name and size of the file it maps to; finding that name in dir with the same non-zero
        // length proves the URI resolves to a file the screen wrote there.
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(dir, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(file.length() > 0);
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        return send;
    }

    static File dir(String type, String sub) {
        // Built on the shadowed public directory, so dir(DCIM, "") is the DCIM folder under the
        // storage root, and sub may name nested folders such as CronoBt/Balistica.
        return new File(Environment.getExternalStoragePublicDirectory(type), sub);
    }

    /** Runs the action and returns the one file it added to the folder. */
    static File added(File dir, Runnable action) {
        // The listing is taken before the action; a missing folder counts as empty, but the action
        // must create it, because listFiles on a missing folder returns null.
        List<File> old = dir.exists() ? Arrays.asList(dir.listFiles()) : new ArrayList<>();
        action.run();
        List<File> now = new ArrayList<>(Arrays.asList(dir.listFiles()));
        // Removing the old entries leaves only new files, so a save that overwrites an existing
        // file adds nothing and fails the check.
        now.removeAll(old);
        assertEquals(1, now.size());
        return now.get(0);
    }

    /** Save, save under a typed name, send: each writes its file, the send shares its own. */
    static File saveNameSend(Activity a, File dir, int save, int named, int send, String ext) throws Exception {
        // The plain save must add exactly one file; its name is whatever the screen chose, so only
        // the File found is kept.
        File saved = added(dir, () -> menu(a, save));
        menu(a, named);
        // The name prompt is found as the latest dialog shown, since the test holds no reference
        // to it.
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.editNomeFile, "mio nome");
        d.findViewById(R.id.salva_ok).performClick();
        assertTrue(new File(dir, "mio nome" + ext).length() > 0);
        menu(a, send);
        // The send check only requires that the shared file lie in the same folder, not that it be
        // one of the two just saved.
        sent(a, dir);
        return saved;
    }

    @Test
    public void job16_chartMenuDrawsShotsWithTemperatureAndSavesAndSendsImage() throws Exception {
        MainActivity main = startMain();
        // The demo item fills the session with thirty shots, which are read back through
        // shotCount, velocities and deltas.
        menu(main, R.id.menu_demo);
        assertEquals(30, (int) main.shotCount);
        // temperature and pressure typed on three shots (edit dialog)
        ListView shots = main.findViewById(R.id.listViewTiri);
        for (int k = 0; k < 3; k++) {
            // Each item click opens the shot edit dialog; k runs from 0 to 2, so temperatures 20,
            // 21 and 22 and pressures 1000, 1010 and 1020 go on shots 1 to 3.
            shadowOf(shots).performItemClick(k);
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            set(d, R.id.editTiroTemp, "2" + k + ",0");      // a decimal comma, as an Italian keyboard types it
            set(d, R.id.editTiroPress, "10" + k + "0");
            d.findViewById(R.id.exit_tiro).performClick();
            idle();
        }
        TimeZone zone = TimeZone.getDefault();
        // The zone is changed only while the chart activity is built and is restored afterwards,
        // because the default zone is global to the JVM and would carry into later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a half-hour offset
        menu(main, R.id.menu_grafico);
        Grafico g = follow(main, Grafico.class);
        TimeZone.setDefault(zone);
        LineChart chart = g.findViewById(R.id.chart);
        // 75000 ms is 75 s, shown as 01:15, and 3725000 ms is one hour, two minutes and five
        // seconds, shown as 01:02:05; under a half-hour offset, a formatter that read the value as
        // clock time would be thirty minutes off.
        assertEquals("01:15", chart.getXAxis().getFormattedLabel(75000f));       // elapsed time
        assertEquals("01:02:05", chart.getXAxis().getFormattedLabel(3725000f));
        LineData data = chart.getData();
        assertEquals(1, data.getDataSetCount()); // temperature off at first
        List<Entry> speed = data.getDataSetByIndex(0).getValues();
        assertEquals(30, speed.size());
        long t = 0;
        for (int i = 0; i < 30; i++) {
            // The x of entry i is the running sum deltas[0] through deltas[i]; the tolerance of 1
            // covers float rounding of large millisecond values.
            t += main.deltas[i];
            assertEquals(t, speed.get(i).getX(), 1);                    // time axis
            assertEquals(main.velocities[i], speed.get(i).getY(), 1e-3);
        }
        assertTrue(data.getDataSetByIndex(0).isDrawValuesEnabled());

        menu(g, R.id.temperatura);
        data = chart.getData();
        // The second data set holds only the three shots that were given a temperature, and it is
        // bound to the right axis.
        assertEquals(2, data.getDataSetCount());
        ILineDataSet temp = data.getDataSetByIndex(1);
        assertEquals(YAxis.AxisDependency.RIGHT, temp.getAxisDependency());
        assertEquals(3, temp.getValues().size());
        assertTrue(chart.getAxisRight().isEnabled());
        assertEquals(18f, chart.getAxisRight().getAxisMinimum(0), 1e-3); // 20 - 2
        assertEquals(27f, chart.getAxisRight().getAxisMaximum(0), 1e-3); // 22 + 5
        menu(g, R.id.pressione);                                          // pressure instead
        assertEquals(2, chart.getData().getDataSetCount());
        // Entry 2 is the third edited shot, whose pressure was typed as 1020.
        assertEquals(1020f, chart.getData().getDataSetByIndex(1).getValues().get(2).getY(), 0);
        assertEquals(900f, chart.getAxisRight().getAxisMinimum(0), 1e-3); // 1000 - 10%
        assertEquals(1173f, chart.getAxisRight().getAxisMaximum(0), 1e-3); // 1020 + 15%

        menu(g, R.id.vedi_tempo);                                         // shot numbers
        // With time switched off, the x values become shot numbers: 1 for the first shot and 30
        // for the last.
        assertEquals(1f, chart.getData().getDataSetByIndex(0).getValues().get(0).getX(), 0);
        assertEquals(30f, chart.getData().getDataSetByIndex(0).getValues().get(29).getX(), 0);
        menu(g, R.id.vedi_speed);                                         // value labels off
        assertTrue(!chart.getData().getDataSetByIndex(0).isDrawValuesEnabled());
        // The value-label switch is also stored in preferences under value.
        assertTrue(!prefs().getBoolean("value", true));

        // Images are written straight into DCIM with a .png name.
        saveNameSend(g, dir(Environment.DIRECTORY_DCIM, ""), R.id.actionSave, R.id.actionSalvaNome, R.id.actionSend, ".png");
    }

    @Test
    public void job17_tableMenuShowsSessionRowsInCurrentUnit() {
        // Unit choice 1 is stored before the main screen starts; the table then heads speed as fps
        // and energy as ft-lb.
        prefs().edit().putString("unita_misura", "1").commit();
        MainActivity main = startMain();
        menu(main, R.id.menu_demo);
        menu(main, R.id.menu_tabella);
        Tabella t = follow(main, Tabella.class);
        View head = t.findViewById(R.id.scr_tabella_testata);
        assertEquals("fps", ((TextView) head.findViewById(R.id.scr_cella1)).getText().toString());
        assertEquals("ft-lb", ((TextView) head.findViewById(R.id.scr_cella6)).getText().toString());
        ListView list = t.findViewById(R.id.scr_lista_tabella);
        assertEquals(30, list.getAdapter().getCount());
        for (int i : new int[]{0, 29}) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
            assertEquals(String.valueOf(i + 1), row.get("c0"));
            // c0 is the shot number counted from 1, c1 is the speed at 3.2808399 fps per m/s and
            // c6 is the energy in ft-lb; the tolerances of about half a last digit allow for
            // rounding to one or two decimals.
            assertEquals(main.velocities[i] * 3.2808399, Double.parseDouble(row.get("c1")), 0.051);
            // j is the energy in joules for the 0.5 g default weight, 0.5 * 0.0005 kg * v²,
            // written here as v² * 0.5 / 2000; for v = 200 m/s, j is 10 J and c6 is about 7.38.
            double j = main.velocities[i] * main.velocities[i] * 0.5 / 2000;
            assertEquals(j * 0.737562149, Double.parseDouble(row.get("c6")), 0.0051);
        }
    }

    @Test
    public void job18_convertMenuConvertsSessionAndTypedValues() {
        MainActivity main = startMain();
        menu(main, R.id.menu_demo);
        menu(main, R.id.menu_converti);
        Convertitore c = follow(main, Convertitore.class);
        // The converter opens on the last shot's speed with the 0.500 g default weight, which is
        // 7.716 grains.
        double v = main.velocities[29];
        assertEquals(String.format(Locale.US, "%.2f", v), text(c, R.id.editTextVms));
        assertEquals(String.format(Locale.US, "%.2f", v * 3.2808399), text(c, R.id.edfps));
        assertEquals("0.500", text(c, R.id.editTextG));
        assertEquals("7.716", text(c, R.id.edGrani));
        assertEquals(String.format(Locale.US, "%.2f", v * v * 0.5 / 2000), text(c, R.id.textViewJ));

        type(c, R.id.editTextVms, "100");
        // Typing 100 m/s and pressing Done gives 328.08 fps, 0.5 * 0.0005 * 100² = 2.50 J, and 2.5
        // * 0.737562149 = 1.84 ft-lb.
        assertEquals("328.08", text(c, R.id.edfps));
        assertEquals("2.50", text(c, R.id.textViewJ));
        assertEquals("1.84", text(c, R.id.textViewFt));
        type(c, R.id.edGrani, "10");
        // 10 grains is 0.648 g, so the same 100 m/s now gives 0.5 * 0.000648 * 10000 = 3.24 J.
        assertEquals("0.648", text(c, R.id.editTextG));
        assertEquals("3.24", text(c, R.id.textViewJ));
        type(c, R.id.edfps, "1000");
        // 1000 fps is 304.80 m/s, and with the grain weight kept, 0.5 * 0.000648 * 304.8² = 30.10
        // J.
        assertEquals("304.80", text(c, R.id.editTextVms));
        assertEquals("30.10", text(c, R.id.textViewJ));
    }

    static String text(Activity a, int id) {
        // Reads any TextView, EditText included, as a plain string.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into a field and presses the keyboard's Done. */
    static void type(Activity a, int id, String value) {
        EditText e = a.findViewById(id);
        e.setText(value);
        // onEditorAction with Done runs the field's editor action listener as the keyboard would;
        // the checks after each call rely on it.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Ballistics from the demo session, retyped to 280 m/s and a 0.547 g pellet. */
    static BalisticaActivity ballistics() {
        MainActivity main = startMain();
        menu(main, R.id.menu_demo);
        menu(main, R.id.menu_balistic);
        BalisticaActivity b = follow(main, BalisticaActivity.class);
        // The ballistics form is filled with the last shot's speed at one decimal, the 0.500 g
        // default weight, a 4.500 caliber and a temperature of 0.0.
        assertEquals(String.format(Locale.US, "%.1f", main.velocities[29]), text(b, R.id.scr_edit_vel));
        assertEquals("0.500", text(b, R.id.scr_edit_peso));
        assertEquals("4.500", text(b, R.id.scr_edit_cal));
        assertEquals("0.0", text(b, R.id.scr_edit_temp));
        set(b, R.id.scr_edit_vel, "280");
        set(b, R.id.scr_edit_peso, "0.547");
        // The table and chart buttons read these retyped fields, as the 0.000547 kg in the energy
        // check below shows.
        return b;
    }

    @Test
    public void job19_ballisticMenuTableCrossesZeroAndSavesAndSendsCsv() throws Exception {
        BalisticaActivity b = ballistics();
        b.findViewById(R.id.scr_b_tabella).performClick();
        TablesActivity t = follow(b, TablesActivity.class);
        assertEquals(20, t.rowCount);
        assertEquals(20, t.listView.getAdapter().getCount());
        // Row 3 is at 20 m, where the path crosses zero within half a millimetre, since paths are
        // in cm; the path starts below zero and ends more than 10 cm low.
        assertEquals(20.0, t.ranges[3], 1e-9);
        assertEquals(0.0, t.paths[3], 0.05);            // zero range, cm
        assertTrue(t.paths[0] < 0 && t.paths[19] < -10);
        for (int i = 1; i < 20; i++) {
            assertTrue(t.speeds[i] < t.speeds[i - 1] && t.energies[i] < t.energies[i - 1]);
            // Speed and energy fall at every step, and each energy is 0.5 * 0.000547 kg * v²; for
            // 250 m/s that would be about 17.09 J.
            assertEquals(0.5 * 0.000547 * t.speeds[i] * t.speeds[i], t.energies[i], 1e-6);
        }
        BalisticRow row = (BalisticRow) t.listView.getAdapter().getItem(3);
        // The adapter row shows the range and the speed with one decimal and a point.
        assertEquals("20.0", row.getRange());
        assertEquals(String.format(Locale.US, "%.1f", t.speeds[3]), row.getVelocity());

        menu(t, R.id.Item_table_voci);                   // columns: energy off
        // Unchecking the energy switch and confirming hides that column, and the choice is written
        // under select.
        t.switchJ.setChecked(false);
        t.buttonSwitchOk.performClick();
        idle();
        assertEquals(4032 + 1, prefs().getInt("select", 0));

        File csv = saveNameSend(t, dir(Environment.DIRECTORY_DOCUMENTS, "CronoBt/Balistica"), R.id.Item_Table_salva,
                R.id.Item_name, R.id.Item_table_invia, ".csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // The saved CSV has seven lines before the data, the seventh holding the column headers,
        // then one line for each range row.
        assertEquals(7 + 20, lines.size());
        // With energy hidden, the row at 20 m has twelve cells separated by semicolons and starts
        // with the quoted range.
        assertEquals(12, lines.get(7 + 3).split(";").length); // range, speed and 10 shown columns
        assertTrue(lines.get(7 + 3).startsWith("\"20.0\";"));
        List<String> headers = List.of(lines.get(6).split(";"));  // each header stands over its own values
        // The MoA cell of the first data row is found by its header's position, so a header
        // shifted against its values fails the check; the value is quoted and formatted in the
        // default locale.
        assertEquals(String.format(Locale.getDefault(), "\"%.2f\"", t.moas[0]), lines.get(7).split(";")[headers.indexOf("\"MoA\"")]);
    }

    @Test
    public void job19_ballisticChartDrawsPathWithKillZoneAndSavesAndSendsImage() throws Exception {
        BalisticaActivity b = ballistics();
        b.findViewById(R.id.scr_b_grafico).performClick();
        GraficActivity g = follow(b, GraficActivity.class);
        LineChart chart = g.findViewById(R.id.chart);
        List<Entry> path = chart.getData().getDataSetByIndex(0).getValues();
        // Point 4 is at 20 m, one index past the table's row 3, because the muzzle point comes
        // first.
        assertEquals(21, path.size());                  // muzzle and 20 steps
        assertEquals(-5f, path.get(0).getY(), 1e-3);    // sight height
        assertEquals(20f, path.get(4).getX(), 1e-3);
        assertEquals(0f, path.get(4).getY(), 0.05f);
        assertEquals(1, chart.getData().getDataSetCount());
        // each height label is drawn at the height of the value it names, measured on the drawn path
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        // The legacy Robolectric canvas records the paths and text drawn instead of pixels, which
        // lets the label positions be compared with the path.
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        List<ShadowPath.Point> drawnPath = ((ShadowLegacyPath) shadowOf(drawn.getDrawnPath(0))).getPoints();
        // pxPerCm turns centimetres into pixels: points 0 and 4 differ by path.get(4).y + 5 cm,
        // about 5 cm since point 4 is near zero, and by their pixel distance; the value is
        // negative because screen y grows downward.
        float y0 = drawnPath.get(0).getY(), pxPerCm = (drawnPath.get(4).getY() - y0) / (path.get(4).getY() + 5f);
        List<Float> offsets = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent label = drawn.getDrawnTextEvent(i);
            // For each label ending in cm, offset is its y minus the pixel its value would have on
            // the path, (value + 5) cm from the start; for a "-3cm" label that expected pixel is
            // y0 + 2 * pxPerCm.
            if (label.text.endsWith("cm")) offsets.add(label.y - y0 - (Integer.parseInt(label.text.replace("cm", "")) + 5f) * pxPerCm);
        }
        // More than two labels are needed so that several heights are compared; all offsets within
        // 0.5 px of one another means every label keeps the same distance from its value.
        assertTrue(offsets.size() > 2);
        assertEquals(Collections.max(offsets), Collections.min(offsets), 0.5f);

        menu(g, R.id.zona);
        // The kill-zone toggle adds two flat sets at +2.5 and -2.5 cm, half of a 5 cm width on
        // each side.
        assertEquals(3, chart.getData().getDataSetCount());
        assertEquals(2.5f, chart.getData().getDataSetByIndex(1).getValues().get(0).getY(), 0);
        assertEquals(-2.5f, chart.getData().getDataSetByIndex(2).getValues().get(1).getY(), 0);
        menu(g, R.id.ieam_val_zone);
        Dialog d = ShadowDialog.getLatestDialog();
        set(d, R.id.edit_kill, "");                    // no width: the dialog stays open
        // With the field empty, neither the button nor Done closes the dialog.
        d.findViewById(R.id.b_kill).performClick();
        ((EditText) d.findViewById(R.id.edit_kill)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(d.isShowing());
        set(d, R.id.edit_kill, "8");
        d.findViewById(R.id.b_kill).performClick();
        idle();
        // A width of 8 puts the bounds at ±4 cm and is stored as the string 8 under kill.
        assertEquals(4f, chart.getData().getDataSetByIndex(1).getValues().get(1).getY(), 0);
        assertEquals("8", prefs().getString("kill", ""));
        menu(g, R.id.valori);
        // The values item turns on the path's value labels.
        assertTrue(chart.getData().getDataSetByIndex(0).isDrawValuesEnabled());

        saveNameSend(g, dir(Environment.DIRECTORY_DCIM, ""), R.id.actionSave, R.id.actionSalvaNome, R.id.actionSend, ".png");
    }

    static ActivityController<PelletActivity> pellets(MainActivity main) {
        // A long press on the main screen's spinner opens the pellet list for a result.
        main.findViewById(R.id.spinner).performLongClick();
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PelletActivity.class.getName(), i.getComponent().getClassName());
        // The controller is returned instead of the activity, so tests can drive pause, stop and
        // destroy themselves.
        ActivityController<PelletActivity> c = Robolectric.buildActivity(PelletActivity.class, i).setup();
        idle();
        return c;
    }

    static void pellet(PelletActivity p, String desc, int unit, String weight, String cal) {
        set(p, R.id.editPDesc, desc);
        // Unit index 0 shows as g and index 1 as gr, as the rows checks show.
        p.unitSpinner.setSelection(unit);
        set(p, R.id.editPPeso, weight);
        set(p, R.id.editPCal, cal);
    }

    /** The rows on screen as "desc;unit;weight". */
    static List<String> rows(PelletActivity p) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.adapter.getCount(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> r = (Map<String, String>) p.adapter.getItem(i);
            // Rows come from the adapter in display order, read through the desc, unita and peso
            // keys of each item map.
            out.add(r.get("desc") + ";" + r.get("unita") + ";" + r.get("peso"));
        }
        return out;
    }

    static void tapRow(PelletActivity p, int i) {
        idle();
        // An item click loads that row into the edit fields and makes it the row that modify and
        // delete act on.
        shadowOf((ListView) p.findViewById(R.id.listViewPell)).performItemClick(i);
        idle();
    }

    /**
     * Confirms the latest alert dialog with its positive button, then lets any posted work run.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void job20_pelletScreenAddsModifiesDeletesSavesLoadsAndBacksUp() throws Exception {
        ActivityController<PelletActivity> c = pellets(startMain());
        PelletActivity p = c.get();
        pellet(p, "Zeta", 0, "0.547", "4.52");
        p.addButton.performClick();
        pellet(p, "Alfa", 1, "8,44", "5.52");
        p.addButton.performClick();
        idle();
        String zeta = "Zeta             4.52", alfa = "Alfa             5.52";
        // Rows are sorted by description, so Alfa comes before Zeta; the description carries the
        // caliber after padding spaces, and a weight typed with a comma is kept as typed.
        assertEquals(Arrays.asList(alfa + ";gr;8,44", zeta + ";g;0.547"), rows(p));

        tapRow(p, 1);
        // Tapping a row splits it back: the description field keeps the padding, and the caliber
        // field gets the tail.
        assertEquals("Zeta             ", text(p, R.id.editPDesc));
        assertEquals("4.52", text(p, R.id.editPCal));
        set(p, R.id.editPPeso, "0.55");
        p.modifyButton.performClick();
        idle();
        // Modify changes only the selected row's weight; order and unit stay.
        assertEquals(Arrays.asList(alfa + ";gr;8,44", zeta + ";g;0.55"), rows(p));
        tapRow(p, 0);
        // Row 0 was tapped just before, so delete removes Alfa.
        p.deleteButton.performClick();
        idle();
        assertEquals(Arrays.asList(zeta + ";g;0.55"), rows(p));

        menu(p, R.id.m_pell_salva);
        File setting = dir(Environment.DIRECTORY_DOCUMENTS, "CronoBt/Setting");
        // Saving writes one desc;unit;weight line per row to Pellet.csv under
        // Documents/CronoBt/Setting.
        assertEquals(Arrays.asList(zeta + ";g;0.55"), Files.readAllLines(new File(setting, "Pellet.csv").toPath()));
        menu(p, R.id.m_pell_canc);
        yes();
        // After the yes answer, clearing empties both the list and its stored count.
        assertEquals(0, rows(p).size());
        assertEquals(0, prefs().getInt("hashString_size", -1));
        menu(p, R.id.m_pell_carica);
        // Loading reads Pellet.csv back into the list.
        assertEquals(Arrays.asList(zeta + ";g;0.55"), rows(p));

        // Pausing and stopping writes the current list to BackUp_Pellet.csv beside it.
        c.pause().stop();
        assertEquals(Arrays.asList(zeta + ";g;0.55"), Files.readAllLines(new File(setting, "BackUp_Pellet.csv").toPath()));
    }

    @Test
    public void job20_pelletScreenImportsCsvAndDatabaseAndSends() throws Exception {
        MainActivity main = startMain();
        File csv = dir(Environment.DIRECTORY_DOCUMENTS, "mie.csv");
        // Four lines: a comma decimal, a line without fields, a long name in grains, and a weight
        // that is not a number.
        Files.write(csv.toPath(), Arrays.asList("Cartaros;g;35,5", "riga senza campi", "Exact Jumbo Monster;gr;8.44", "Strano;g;abc"));
        // Copied into the cache directory before the pellet screen opens, so the database menu has
        // a file to read.
        Files.copy(new File("stubs/server/App/Pellet_db.csv").toPath(), new File(main.getCacheDir(), "Pellet_db.csv").toPath());
        PelletActivity p = pellets(main).get();

        menu(p, R.id.m_pell_add);                       // folder grant, then the file picker
        // The first start asks for a folder with ACTION_OPEN_DOCUMENT_TREE; answering with read
        // and write grant flags moves the screen on to the file picker.
        Intent tree = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        shadowOf(p).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picked document comes back as a plain file URI to the CSV written above.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every line, the one without fields included, is offered in the multi-choice list as the
        // name padded to 18, the unit in 2 and the weight with three decimals.
        assertEquals(4, d.getListView().getAdapter().getCount());
        assertEquals(String.format(Locale.getDefault(), "%-18s%2s %.3f", "Cartaros", "g", 35.5), d.getListView().getAdapter().getItem(0));
        shadowOf(d.getListView()).performItemClick(0);
        shadowOf(d.getListView()).performItemClick(2);
        shadowOf(d.getListView()).performItemClick(3);
        // Items 0, 2 and 3 are checked before confirming; the import turns 35,5 into 35.5 and the
        // unreadable abc into 0.0.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Cartaros;g;35.5", "Exact Jumbo Monster;gr;8.44", "Strano;g;0.0"), rows(p));
        tapRow(p, 1);                                   // a long imported name has no caliber tail
        // A long name with no caliber tail gives 4.5 in the caliber field, and modify then keeps
        // three rows.
        assertEquals("4.5", text(p, R.id.editPCal));
        p.modifyButton.performClick();
        idle();
        assertEquals(3, rows(p).size());

        menu(p, R.id.m_pell_db);                        // the downloaded database: select all
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button selects every database entry before the positive one imports them,
        // bringing the list to seven rows, one of them JSB Exact 5.52 at 1.03 g.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, rows(p).size());
        assertTrue(rows(p).contains("JSB Exact 5.52;g;1.03"));

        menu(p, R.id.m_pell_invia);
        // The list is sent as an attachment from the app's own Documents folder, with a text
        // giving the row count.
        Intent send = sent(p, p.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS));
        assertEquals("List pellets - n. 7", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "it")
    public void rule_converterWritesPointDecimalsUnderCommaLocaleAndFallsBackToOtherField() {
        // A hand-built intent passes a speed of 280, a weight of 0.547 and an energy of 21.44
        // straight to the converter.
        Intent in = new Intent(app(), Convertitore.class).putExtra("velocita", 280.0).putExtra("peso", 0.547)
                .putExtra("joule", 21.44);
        Convertitore c = Robolectric.buildActivity(Convertitore.class, in).setup().get();
        // Shows that the Italian qualifier gave the default locale a decimal comma, so the point
        // decimals below come from the converter itself.
        assertEquals("1,5", String.format(Locale.getDefault(), "%.1f", 1.5));
        // 280 * 3.2808399 = 918.64 fps, 0.547 g = 8.441 gr, and 21.44 J * 0.737562149 = 15.81
        // ft-lb.
        assertEquals("918.64", text(c, R.id.edfps));
        assertEquals("8.441", text(c, R.id.edGrani));
        assertEquals("15.81", text(c, R.id.textViewFt));
        type(c, R.id.edfps, "1000");
        assertEquals("304.80", text(c, R.id.editTextVms));
        // 0.5 * 0.000547 * 304.8² = 25.41 J.
        assertEquals("25.41", text(c, R.id.textViewJ));
        type(c, R.id.editTextVms, "");                  // emptied: taken back from fps
        // The emptied m/s field is filled back from the fps field's 1000 as 304.80.
        assertEquals("304.80", text(c, R.id.editTextVms));
        type(c, R.id.editTextG, "0");                   // no weight: from grains, energy kept
        // The zero weight is refilled from 8.441 grains as 0.547 g, so the energy stays at 25.41.
        assertEquals("0.547", text(c, R.id.editTextG));
        assertEquals("25.41", text(c, R.id.textViewJ));
    }

    @Test
    public void rule_pelletListIsKeptAsSortedJsonRows() {
        SharedPreferences prefs = prefs();
        // Rows are stored as JSON strings under hashString0 to hashString2, with their count in
        // hashString_size, and are not in description order.
        prefs.edit().putInt("hashString_size", 3)
                .putString("hashString0", "{\"desc\":\"Zeta\",\"unita\":\"g\",\"peso\":\"0.547\"}")
                .putString("hashString1", "{\"desc\":\"Alfa\",\"unita\":\"gr\",\"peso\":\"8.44\"}")
                .putString("hashString2", "{\"desc\":\"Mezzo\",\"unita\":\"g\",\"peso\":\"1.0\"}").commit();
        ActivityController<PelletActivity> c = Robolectric.buildActivity(PelletActivity.class).setup();
        PelletActivity p = c.get();
        // The screen sorts them by description on load.
        assertEquals(Arrays.asList("Alfa;gr;8.44", "Mezzo;g;1.0", "Zeta;g;0.547"), rows(p));
        Gson gson = new Gson();
        for (int i = 0; i < 3; i++) {
            Map<?, ?> row = gson.fromJson(prefs.getString("hashString" + i, null), Map.class);
            // They are also written back in sorted order, each stored JSON row matching the screen
            // row at the same index.
            assertEquals(rows(p).get(i), row.get("desc") + ";" + row.get("unita") + ";" + row.get("peso"));
        }
        tapRow(p, 0);                                    // no caliber in the name: 4.5
        assertEquals("Alfa", text(p, R.id.editPDesc));
        assertEquals("4.5", text(p, R.id.editPCal));
        pellet(p, "Beta", 0, "0", "4.5678");            // no weight: refused
        p.addButton.performClick();
        assertEquals(3, rows(p).size());
        pellet(p, "Beta", 0, "0.51", "4.5678");          // caliber cut to 4 characters
        p.addButton.performClick();
        // 4.5678 becomes 4.56 after the padded description, and Beta sorts between Alfa and Mezzo.
        assertEquals("Beta             4.56;g;0.51", rows(p).get(1));
        List<String> kept = rows(p);
        c.pause().stop().destroy();
        // A new activity built after destroy shows the same rows, read back from preferences.
        assertEquals(kept, rows(Robolectric.buildActivity(PelletActivity.class).setup().get()));
    }
}
