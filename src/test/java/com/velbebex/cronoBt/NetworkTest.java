/*
 * Checks the main screen's startup network check against a local Python http.server that serves
 * the stubs/server folder. With the server up, the check must raise the stored database version
 * from 1 to 2, show an announcement image dialog, store "pub" and copy the pellet CSV into the
 * cache, which the pellet screen can then import. With nothing listening, it must only toast the
 * no-internet message. Each test takes a free port, start() writes that URL into preferences
 * before the activity is built, and await() polls while moving the main looper on. The server
 * process is shared with stopServer, which ends it after each test.
 */
package com.velbebex.cronoBt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Job 21: version/announcement check and pellet database download against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Child process of the HTTP server; it stays null in the test that runs with no server, so
     * stopServer has to check it.
     */
    private Process server;

    @After
    public void stopServer() {
        // Runs after every test, so a server started by one test never keeps its port or process
        // into the next.
        if (server != null) server.destroy();
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the OS pick an unused port; try-with-resources closes the socket
        // before returning, so the port is free again for the server, or left empty on purpose.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Main screen of a returning user with the Bluetooth permission, pointed at localhost:port. */
    private static MainActivity start(int port) {
        // server_url and ad_url both point at the same stub root, so the version data and the
        // announcement image come from one directory.
        String url = "http://localhost:" + port + "/App/";
        // dbver 1 is the baseline: a successful check must raise it to 2 and a failed one must
        // leave it at 1. commit() writes synchronously, so the values are in place before the
        // activity reads them.
        PreferenceManager.getDefaultSharedPreferences(ToolScreensTest.app()).edit().putInt("info", -1)
                .putInt("dbver", 1).putString("server_url", url).putString("ad_url", url).commit();
        shadowOf(ToolScreensTest.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // a device starts the manifest's providers with the process; Robolectric only on demand
        Robolectric.setupContentProvider(PicassoProvider.class);
        // setup() runs create, start and resume, so the startup network work has already been
        // launched when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the background tasks run, idling the main looper, until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms so background threads make progress and advances the Robolectric
        // clock by 50 ms, for at most 300 rounds (about 15 s).
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // the clock moves too: Picasso hands its result over after a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checks once more after the loop, so a condition that never held fails here with "in
        // time".
        assertTrue("in time", done.getAsBoolean());
    }

    private static Dialog imageDialog() {
        // Returns the first showing dialog whose custom frame holds an ImageView as its first
        // child, meaning the announcement image; the null check comes before the cast. Returns
        // null when there is none.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(android.R.id.custom) != null
                    && ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0) instanceof ImageView) return d;
        return null;
    }

    @Test
    public void job21_versionCheckShowsAnnouncementAndDownloadsPelletDatabase() throws Exception {
        int port = freePort();
        // Needs python3 on the PATH; stderr is merged into stdout and both are discarded, so
        // nothing has to drain the process output.
        server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port),
                "--directory", new File("stubs/server").getAbsolutePath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits until the server accepts TCP connections; each attempt has a 200 ms connect
        // timeout and any exception counts as not ready yet.
        await(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("localhost", port), 200);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        MainActivity main = start(port);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        File db = new File(main.getCacheDir(), "Pellet_db.csv");
        // Both results are awaited together: the database version reaching 2 and the image dialog
        // being shown.
        await(() -> prefs.getInt("dbver", 0) == 2 && imageDialog() != null);
        assertEquals(101, prefs.getInt("pub", 0));
        // The cached copy must match the stub file line for line.
        assertEquals(Files.readAllLines(new File("stubs/server/App/Pellet_db.csv").toPath()), Files.readAllLines(db.toPath()));
        assertEquals(main.getString(R.string.database_aggiornato), ShadowToast.getTextOfLatestToast());

        // the pellet screen's database item now imports those pellets
        PelletActivity p = ToolScreensTest.pellets(main).get();
        ToolScreensTest.menu(p, R.id.m_pell_db);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is pressed first and then the positive one on the same dialog;
        // ToolScreensTest.idle() then lets the import finish before the rows are counted.
        d.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ToolScreensTest.idle();
        assertEquals(4, ToolScreensTest.rows(p).size());
    }

    @Test
    public void job21_noServerShowsNoInternetToast() throws Exception {
        // Nothing is started on this free port, so every request from the screen is refused.
        MainActivity main = start(freePort());
        await(() -> main.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("dbver", 0));
    }
}
