/*
 * Runs the main activity under Robolectric against a simulated chronograph and checks what the
 * user sees and what the app sends back. setUp grants the Bluetooth and media permissions, points
 * the version check at a port nothing listens on and records every media player the app creates.
 * connect() writes a stored shot total, marks a bonded module, starts the activity and waits for
 * the connected status. device() then feeds lines into the socket's input, sent() drains its
 * output, and until() pumps the main looper while the link thread works. Each test derives its
 * expected values from distance, clock counts, pellet mass and unit conversions.
 */
package com.velbebex.cronoBt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Main screen and the chronograph's messages (jobs 1-4), and the rules they rest on: the shot
 * statistics and the velocity limit. The chronograph is a bonded "HC-05" of Robolectric's
 * Bluetooth adapter; its lines go through the socket the Bluetooth stand-in opens.
 * Expected numbers come from the physics: v = distance / time, E = m v² / 2.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDeviceTest {

    /**
     * Feet per metre, about 3.28084.
     */
    private static final double FT_PER_M = 1 / 0.3048;

    private Application app;
    private SharedPreferences prefs;
    private BluetoothDevice hc05;
    private MainActivity activity;
    /**
     * Accumulates across sent() calls, because each call consumes the bytes it reads from the
     * sink.
     */
    private final StringBuilder sent = new StringBuilder();
    // the app's players in the order it makes them: the shot sound, then the warning sound
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_MEDIA_IMAGES);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the version check asks a closed port of this machine instead of the vendor's server
        int port;
        // Binding port 0 picks a free port, which closes again on leaving the block, so
        // connections to it are refused and the check fails quickly.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        prefs.edit().putString("server_url", "http://localhost:" + port + "/").apply();
        // Every media source reports a 300 ms duration and no preparation delay, so the app's
        // players can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Registered before any activity exists, so sounds.get(0) and sounds.get(1) are the first
        // two players the app creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    // ---- jobs

    @Test
    public void job01_startShowsMainScreenNewVersionDialogThenPairing() throws Exception {
        // Two stored weapons and one pellet weighed in grains; the expected "8.440" shows the
        // weight is displayed to three decimals.
        prefs.edit().putString("arma", "Diana 48").putInt("armi_size", 2).putString("armiString0", "Diana 48")
                .putString("armiString1", "Air Arms").putInt("hashString_size", 1)
                .putString("hashString0", "{\"desc\":\"JSB Exact\",\"unita\":\"gr\",\"peso\":\"8.44\"}").apply();
        shotTotal(41);
        start();

        View bar = activity.getSupportActionBar().getCustomView();
        assertEquals(activity.getString(R.string.crono_balistic), ((TextView) bar.findViewById(R.id.batTitolo)).getText().toString());
        assertEquals("Diana 48", ((TextView) bar.findViewById(R.id.barSub)).getText().toString());
        assertEquals(activity.getString(R.string.no_connect), text(R.id.textStatus));
        Map<?, ?> pellet = (Map<?, ?>) ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem();
        assertEquals("JSB Exact", pellet.get("desc"));
        assertEquals("8.440", pellet.get("peso"));
        // The total written to totale.txt ends up in the "tot" preference.
        assertEquals(41, prefs.getInt("tot", 0));

        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(news.isShowing());
        assertTrue(shadowOf(news).getTitle().toString().startsWith(activity.getString(R.string.nov_ver)));
        // Showing the notice stores −1 under "info", the value connect() and job02 preset to skip
        // it.
        assertEquals(-1, prefs.getInt("info", 0));
        // With no module marked as paired, confirming the notice leads on to the pairing dialog.
        news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog pairing = ShadowDialog.getLatestDialog();
        assertTrue(pairing.isShowing());
        assertNotNull(pairing.findViewById(R.id.b_D_Accoppia));

        activity.findViewById(R.id.arma_button).performClick();
        // The weapon dialog lists both stored weapons.
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_arma)).getCount());
    }

    @Test
    public void job02_pairButtonOpensPairWhichStoresHc05OnceBondedAndRestartsMain() throws Exception {
        shotTotal(0);
        prefs.edit().putInt("info", -1).apply();
        start();
        // The subscribed topics are read through reflection on a private field of the messaging
        // class in use.
        java.lang.reflect.Field topics = com.google.firebase.messaging.FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true); // not paired: promotions and the language's topic, no "test"
        java.util.Set<?> joined = (java.util.Set<?>) topics.get(com.google.firebase.messaging.FirebaseMessaging.getInstance());
        assertTrue(joined.contains("Promozione") && joined.contains("Inglese") && !joined.contains("test"));
        Dialog pairing = ShadowDialog.getLatestDialog();
        pairing.findViewById(R.id.b_D_Accoppia).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Pair.class.getName(), next.getComponent().getClassName());
        // Pressing pair starts the pairing screen and finishes the main one.
        assertTrue(activity.isFinishing());

        org.robolectric.android.controller.ActivityController<Pair> pair = Robolectric.buildActivity(Pair.class, next).setup();
        // Nothing is bonded yet, so the flag stays false until a resume finds the module.
        assertFalse(prefs.getBoolean("hc05", false));
        pair.get().findViewById(R.id.scr_b_impostazioni_bt).performClick();
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(pair.get()).getNextStartedActivity().getAction());

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        hc05 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(hc05).setName("HC-05");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(hc05)));
        pair.pause().resume(); // back from the system settings with the module bonded
        assertTrue(prefs.getBoolean("hc05", false));
        // Once the module is bonded, the pairing screen stores the flag, restarts the main
        // activity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(pair.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pair.get().isFinishing());
    }

    @Test
    public void job02_pairedHc05ConnectsAsksInfoAndMenuDisconnects() throws Exception {
        connect();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBatteria).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icona_batteria).getVisibility());
        // The app sends "cmi" after connecting; lines it sends end with CR LF.
        until(() -> sent().contains("cmi\r\n"));
        assertTrue(menu().findItem(R.id.menu_disconnect).isVisible());

        // Disconnecting hides the battery readout and the disconnect item again.
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
        idle();
        assertEquals(activity.getString(R.string.no_connect), text(R.id.textStatus));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewBatteria).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.icona_batteria).getVisibility());
        assertFalse(menu().findItem(R.id.menu_disconnect).isVisible());
    }

    @Test
    public void job03_velMessageAddsShotWithEnergyStatsRowAndPopup() throws Exception {
        // Sound on, a custom popup colour, and a 2000 ms popup time that the later 2100 ms idle
        // must exceed.
        prefs.edit().putBoolean("suono", true).putString("color_vel", "ff00006C").putString("tempo_popup", "2000").apply();
        connect();
        // sensors 100.00 mm apart, 32 MHz clock: 16000 counts = 0.5 ms = 200 m/s; 160 and 250 m/s
        device("sen10000", "vel16000", "vel20000", "vel12800");
        // Worked: 20000 counts is 0.625 ms, so 0.1 m / 0.000625 s = 160 m/s; 12800 counts is 0.4
        // ms, so 250 m/s.
        until(() -> shots() == 3);
        double[] v = {200, 160, 250}, e = new double[3];
        for (int i = 0; i < 3; i++) e[i] = 0.5 * 0.0005 * v[i] * v[i]; // default pellet 0.500 g
        double mean = (v[0] + v[1] + v[2]) / 3;
        // Population standard deviation (divided by n): the mean is 203.33, the deviations are
        // −3.33, −43.33 and 46.67, giving about 36.8.
        double sd = Math.sqrt((Math.pow(v[0] - mean, 2) + Math.pow(v[1] - mean, 2) + Math.pow(v[2] - mean, 2)) / 3);
        assertEquals("3", text(R.id.textTiri));
        assertNumber(250, R.id.textVel);
        assertNumber(160, R.id.textVelMin);
        assertNumber(250, R.id.textVelMax);
        assertNumber(mean, R.id.textVelMed);
        assertNumber(sd, R.id.textDevSt);
        // The largest spread, 250 − 160 = 90 m/s.
        assertNumber(90, R.id.textScartoMax);
        assertNumber(e[2], R.id.textJoule);
        assertNumber(e[2], R.id.textJouleMax);
        assertNumber(e[1], R.id.textJouleMin);
        assertNumber((e[0] + e[1] + e[2]) / 3, R.id.textJouleMedia);
        // Row 2 is the latest shot; its gap is the signed difference from the previous shot, 250 −
        // 160 = +90.00.
        assertEquals("250.00", row(2).get("vel"));
        assertEquals("+90.00", row(2).get("gap"));
        assertTrue(menu().findItem(R.id.menu_export_cvs).isVisible());
        // The first player created is the shot sound, started because "suono" is true.
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        TextView value = popup.findViewById(R.id.textPopUpVel);
        assertEquals("250.00", value.getText().toString());
        // The popup value uses the colour from "color_vel", with "#" prefixed so parseColor
        // accepts it.
        assertEquals(Color.parseColor("#ff00006C"), value.getCurrentTextColor());
        assertEquals(activity.getString(R.string.ms), ((TextView) popup.findViewById(R.id.textPopUpUnit)).getText().toString());
        // Once past the 2000 ms popup time, the popup has been dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(popup.isShowing());
    }

    @Test
    public void job04_deviceReadingsShowBatteryTemperatureAndAnswerVef() throws Exception {
        connect();
        device("bat80");
        until(() -> text(R.id.textViewBatteria).equals("85%")); // 80 % reported, shown 6 % higher
        device("bat95");
        until(() -> text(R.id.textViewBatteria).equals("100%"));

        // hardwareVersion 4.50 (below 5: alignment tutorial, temperature shown), offset -1.5 °C, 23.50 °C
        device("veh450", "ofs-15", "tmp2350");
        // 23.50 °C plus the −1.5 °C offset, shown to one decimal: 22.0.
        until(() -> text(R.id.tempera).equals("22.0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tempera).getVisibility());
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tutorial.isShowing());
        assertEquals(activity.getString(R.string.avanti), tutorial.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // NTC 10 kΩ at 25 °C, beta 3435: 5 kΩ; NTC offset +2.0 °C on top of the -1.5 °C
        double kelvin = 1 / (1 / 298.15 + Math.log(0.5) / 3435);
        // "off" carries the NTC offset in tenths of a degree and "ntc" the resistance in ohms.
        device("off20", "ntc5000");
        until(() -> text(R.id.tempera).equals(String.format("%.1f", kelvin - 273.15 + 2.0 - 1.5)));

        // a "vef" of 2.76 makes the app send the pellet weight in mg: 0.500 g
        device("vef276");
        // Each round advances the looper clock by 100 ms, which also runs delayed posts, until the
        // weight command appears in the output.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // 0.500 g written as 500 mg.
            return sent().contains("cmp500");
        });
    }

    @Test
    public void job04_deviceAlertsShowWarningsAndUnknownCommandToast() throws Exception {
        prefs.edit().putBoolean("suono", true).apply();
        connect();
        // Each device code is paired with the warning text it must raise; the loop waits for a
        // showing alert dialog whose message is exactly that text.
        String[][] alerts = {{"ofa", activity.getString(R.string.over_A)}, {"vmx", activity.getString(R.string.over_max)},
                {"orb", activity.getString(R.string.alert_bat)}, {"oca", activity.getString(R.string.pulizia_led_A)},
                {"ocb", activity.getString(R.string.pulizia_led_B)}, {"orl", activity.getString(R.string.alert_luce)}};
        for (String[] alert : alerts) {
            device(alert[0]);
            until(() -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && alert[1].equals(String.valueOf(shadowOf(d).getMessage()));
            });
            if (alert[0].equals("ofa")) { // the out-of-range warning sounds and closes itself after 4 s
                // sounds.get(1) is the warning player, the second one the app creates.
                assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(1).getState());
                AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
                assertFalse(warning.isShowing());
            }
        }
        // the light alert sends "cri" to the chronograph once the user presses Next
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sent().contains("cri\r\n"));

        device("xyz");
        // An unknown line is echoed in a toast, followed by the unrecognised-command text.
        until(() -> ShadowToast.showedToast("xyz" + activity.getString(R.string.comando_non_ricon)));
    }

    // ---- rules

    @Test
    public void rules_statisticsInFpsAndFootPoundsFromGrainPellet() throws Exception {
        // Unit "1" switches speeds to fps and energies to ft-lb; the pellet is stored in grains.
        prefs.edit().putString("unita_misura", "1").putInt("hashString_size", 1)
                .putString("hashString0", "{\"desc\":\"JSB Exact\",\"unita\":\"gr\",\"peso\":\"8.44\"}").apply();
        connect();
        device("sen10000", "vel16000", "vel20000", "vel12800"); // 200, 160, 250 m/s
        until(() -> shots() == 3);
        // Worked: 250 m/s × 3.28084 ≈ 820.2 fps.
        double[] fps = {200 * FT_PER_M, 160 * FT_PER_M, 250 * FT_PER_M};
        double[] ftlb = new double[3];
        for (int i = 0; i < 3; i++) {
            // E = m v² / 2 with m in slugs: grains / 7000 lb, lb / 32.174 ft/s²
            ftlb[i] = 0.5 * (8.44 / 7000 / 32.174049) * fps[i] * fps[i];
        }
        assertNumber(fps[2], R.id.textVel);
        assertNumber(fps[1], R.id.textVelMin);
        assertNumber(fps[2], R.id.textVelMax);
        assertNumber((fps[0] + fps[1] + fps[2]) / 3, R.id.textVelMed);
        assertNumber(fps[2] - fps[1], R.id.textScartoMax);
        assertNumber(ftlb[2], R.id.textJoule);
        assertNumber(ftlb[2], R.id.textJouleMax);
        assertNumber(ftlb[1], R.id.textJouleMin);
        assertNumber((ftlb[0] + ftlb[1] + ftlb[2]) / 3, R.id.textJouleMedia);
        // In fps the row values carry one decimal instead of two.
        assertEquals(String.format("%.1f", fps[2]), row(2).get("vel"));
        assertEquals(String.format("%+.1f", fps[2] - fps[1]), row(2).get("gap"));
    }

    @Test
    public void rules_velocityLimitRejectsFasterReadingsAndKeepsShotsInOrder() throws Exception {
        connect();
        // 75.00 mm at 32 MHz: 1600 counts = 1500.00 m/s (the limit, kept), 1599 counts = 1500.94 m/s (rejected)
        device("veh450", "sen7500", "tmp2000", "vel1600", "tmp2100", "vel1599", "bat50");
        until(() -> text(R.id.textViewBatteria).equals("53%"));
        // Only the 1600-count reading is kept: 1600 counts at 32 MHz is 50 µs, so 0.075 m / 50 µs
        // = 1500 m/s; 1599 counts is just over the limit.
        assertEquals(1, shots());
        assertNumber(1500, R.id.textVel);
        // The row keeps the temperature sent right before the kept shot.
        assertEquals("t 20.0", row(0).get("temp"));

        // a 64 MHz clock doubles the time resolution: 3199 counts = 1500.47 m/s (rejected), 6400 = 750 m/s
        device("mhz", "vel3199", "tmp2200", "vel6400");
        until(() -> shots() == 2);
        assertNumber(750, R.id.textVel);
        assertNumber(1500, R.id.textVelMax);
        assertEquals("2", text(R.id.textTiri));
        // The gap to the previous shot: 750 − 1500.
        assertEquals("-750.00", row(1).get("gap"));
        assertEquals("t 22.0", row(1).get("temp")); // the temperature of this shot, not of the rejected one
    }

    // ---- helpers

    private void start() {
        // setup() runs the whole start-up, and idle() then runs whatever it posted to the main
        // looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** The shot total the app keeps in Documents/CronoBt/Setting/totale.txt across runs. */
    private static void shotTotal(int total) throws IOException {
        File setting = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt/Setting");
        // mkdirs returns true only if it creates the folder, so this passes once per test on the
        // fresh storage each Robolectric test starts with.
        assertTrue(setting.mkdirs());
        Files.write(new File(setting, "totale.txt").toPath(), (total + "\n").getBytes());
    }

    /** A returning user (new-version notice seen, shot total kept) whose phone is bonded to the chronograph's HC-05. */
    private void connect() throws Exception {
        shotTotal(0);
        // "info" −1 skips the new-version notice, and "hc05" true marks the module as paired.
        prefs.edit().putInt("info", -1).putBoolean("hc05", true).apply();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        hc05 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(hc05).setName("HC-05");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(hc05)));
        start();
        // The connected status is posted from the link thread, so it is awaited rather than
        // checked at once.
        until(() -> text(R.id.textStatus).equals(activity.getString(R.string.connect_name)));
    }

    private BluetoothSocket socket() throws IOException {
        // Both device() and sent() reach the chronograph's socket through this call, with the same
        // fixed service UUID each time.
        return hc05.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** The chronograph sends these lines. */
    private void device(String... lines) throws IOException {
        // Bytes written to the feeder are what the app reads from the socket's input stream.
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        // Each line ends with CR LF, matching the lines the app sends.
        for (String line : lines) feeder.write((line + "\r\n").getBytes());
        feeder.flush();
    }

    /** All the app has written to the chronograph so far. */
    private String sent() {
        try {
            InputStream sink = shadowOf(socket()).getOutputStreamSink();
            while (sink.available() > 0) sent.append((char) sink.read());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return sent.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run (the link thread posts each line to it) until cond holds. */
    private static void until(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds of about 10 ms give roughly five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Menu menu() {
        // The support action bar here is a Toolbar in the decor, so its menu shows which items are
        // currently visible.
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A shown value, to its displayed precision (1 or 2 decimals). */
    private void assertNumber(double expected, int id) {
        String shown = text(id);
        // Decimals are counted after the dot; e.g. "203.33" has 2, so the tolerance is 0.005 plus
        // a tiny margin for values rounded exactly at the half.
        int decimals = shown.length() - shown.indexOf('.') - 1;
        assertEquals(shown, expected, Double.parseDouble(shown), 0.5 * Math.pow(10, -decimals) + 1e-9);
    }

    private int shots() {
        // Shots are counted as the rows of the shot list.
        return ((ListView) activity.findViewById(R.id.listViewTiri)).getCount();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> row(int i) {
        // Each row is a map with keys such as "vel", "gap" and "temp".
        return (Map<String, String>) ((ListView) activity.findViewById(R.id.listViewTiri)).getItemAtPosition(i);
    }
}
