/*
 * Launches the app's main activity under Robolectric, with native graphics at a fixed small phone
 * size, and lets queued and background work settle. It then walks the resulting view tree to print
 * a text dump of the action bar, the screen content and any open dialogs. Finally it renders the
 * window into a PNG. The walk is done by texts(), which recurses through view groups and uses the
 * static custom field to skip the action bar's custom view when the toolbar is walked a second
 * time; name() labels each printed line.
 */
package com.velbebex.cronoBt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Start command of the app (see README): Robolectric is the host. It launches the real MainActivity,
 * which runs its own onCreate/onStart/onResume, lets the main looper run, prints what the main screen
 * shows and writes a PNG screenshot of it to target/app-start.png.
 * Not matched by surefire's default includes: run it with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // -Dserver_url=... / -Dad_url=... set the two server settings (see README, stubs/server).
        android.content.SharedPreferences.Editor settings = android.preference.PreferenceManager
                .getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit();
        // Only the properties actually given are written, so without them both settings keep their
        // stored or default values.
        for (String key : new String[]{"server_url", "ad_url"})
            if (System.getProperty(key) != null) settings.putString(key, System.getProperty(key));
        // commit() writes synchronously, so the values are stored before the activity is built on
        // the next line.
        settings.commit();
        // setup() drives create, start, postCreate, resume and visible in order, so the activity
        // is fully on screen afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Advances the paused main looper's clock by one second, running every delayed post that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Thirty rounds of a 100 ms real sleep give other threads about three seconds of wall
        // time, and each idle runs whatever they posted to the main thread meanwhile.
        for (int i = 0; i < 30; i++) { // lets the background downloads finish
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity);

        StringBuilder out = new StringBuilder();
        out.append("==== ").append(activity.getString(R.string.app_name)).append(": main screen ====\n");

        ActionBar actionBar = activity.getSupportActionBar();
        // Cleared before the custom view is printed, so this first walk does not skip it; it is
        // set only afterwards, for the menu walk.
        custom = null;
        if (actionBar == null) {
            out.append("Action bar: none\n");
        } else {
            out.append("Action bar:").append(actionBar.isShowing() ? "" : " (hidden)").append('\n');
            // The title is printed only when the bar is set to show it and it is non-empty.
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0
                    && actionBar.getTitle() != null && actionBar.getTitle().length() > 0)
                out.append("  title: ").append(actionBar.getTitle()).append('\n');
            View bar = actionBar.getCustomView();
            if (bar != null) texts(bar, "  ", out);
            custom = bar;
        }
        // The toolbar also contains the custom view; with custom set, texts() skips it so its
        // texts are not printed twice.
        View actionBarView = activity.findViewById(androidx.appcompat.R.id.action_bar);
        if (actionBarView != null) {
            out.append("  menu / action views:\n");
            StringBuilder menu = new StringBuilder();
            texts(actionBarView, "    ", menu);
            // An empty buffer means no view with text was found, which is reported instead of an
            // empty section.
            out.append(menu.length() > 0 ? menu : "    (none with text)\n");
        }
        // Reset so that the walks of the screen and of the dialogs below skip nothing.
        custom = null;

        out.append("Screen:\n");
        View content = activity.findViewById(android.R.id.content);
        texts(content, "  ", out);

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs) {
            // The shadow's list keeps dialogs that were shown and later closed, so only those
            // still showing are printed.
            if (!d.isShowing()) continue;
            out.append("Dialog open (").append(d.getClass().getSimpleName()).append("):\n");
            texts(d.getWindow().getDecorView(), "  ", out);
        }

        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        // A zero size means the decor was never laid out; it is then measured and laid out at the
        // display size, because createBitmap rejects a zero width or height.
        if (w <= 0 || h <= 0) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The app.start.dir property overrides the output folder, resolved against the working
        // directory; the result of mkdirs is ignored, so an unusable folder only surfaces when the
        // stream is opened.
        File dir = new File(System.getProperty("app.start.dir", "target"));
        dir.mkdirs();
        File png = new File(dir, "app-start.png");
        try (OutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.append("Screenshot: ").append(png.getAbsolutePath()).append(" (").append(w).append('x').append(h).append(")\n");
        System.out.print(out);
    }

    /** The action bar's custom view, already printed: left out of the menu walk. */
    private static View custom;

    /** Prints the visible TextViews (label/value texts) and selected spinner items under a view, in screen order. */
    private static void texts(View v, String indent, StringBuilder out) {
        // A view that is not VISIBLE is pruned together with all its children, and so is the
        // custom view while it is set.
        if (v == null || v == custom || v.getVisibility() != View.VISIBLE) return;
        // Spinners and other adapter views, except ListView, report only their selected item and
        // count, and their children are not walked; a ListView prints its row count and then has
        // its rows walked like any other group.
        if (v instanceof AdapterView && !(v instanceof android.widget.ListView)) {
            Object item = ((AdapterView<?>) v).getSelectedItem();
            out.append(indent).append(name(v)).append(" [").append(v.getClass().getSimpleName()).append("] selected: ")
                    .append(item).append(" (").append(((AdapterView<?>) v).getCount()).append(" items)\n");
            return;
        }
        if (v instanceof android.widget.ListView) {
            out.append(indent).append(name(v)).append(" [list] ").append(((AdapterView<?>) v).getCount()).append(" rows\n");
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Blank texts are skipped and line breaks are flattened, so each view takes exactly
            // one line of output.
            if (t != null && t.toString().trim().length() > 0)
                out.append(indent).append(name(v)).append(": ").append(t.toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent, out);
        }
    }

    private static String name(View v) {
        // A view with no id, or with an id that has no resource entry (such as one generated at
        // run time), falls back to its class's simple name.
        if (v.getId() == View.NO_ID) return v.getClass().getSimpleName();
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return v.getClass().getSimpleName();
        }
    }
}
