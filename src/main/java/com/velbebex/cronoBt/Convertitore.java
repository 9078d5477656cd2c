/*
 * Lets the user convert a pellet's speed between m/s and fps and its weight between grams and
 * grains, and shows the resulting muzzle energy in joules and foot-pounds. Values start from
 * intent extras, then each field is recomputed when its Done key is pressed or it loses focus. The
 * four update methods each rewrite their paired field and then call recomputeEnergy, which reads
 * only the m/s and gram fields. When a field holds zero or nothing, its method falls back to the
 * paired field, so the m/s and gram fields stay the source for the energy.
 */
package com.velbebex.cronoBt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Objects;

public class Convertitore extends AppCompatActivity {
    public ImageView banner;
    ActionBar actionBar;
    private TextView jouleView;
    private TextView footPoundView;
    private EditText speedInput;
    private EditText weightInput;
    private EditText speedFpsInput;
    private EditText grainsInput;
    /**
     * Starts true, so the first time the grains field gains focus its text is kept; every later
     * focus clears it.
     */
    private boolean skipFocusClear = true;
    /**
     * Boxed Doubles; comparisons such as velocityMs > 0 unbox them, which works because each is
     * given a value before use.
     */
    private Double velocityMs = 0.0;
    private Double velocityFps = 0.0;
    private Double weightG = 0.0;
    private Double weightGrains = 0.0;
    private Double energy = 0.0;

    /** Recompute energy (Joule) using current speed and weight fields. */
    private void recomputeEnergy() {
        // Parse failures, such as text that is not a number, land in the catch and are shown as a
        // toast. The energy views are left as they were.
        try {
            String speedStr = speedInput.getText().toString();
            // Energy is computed only when both fields are non-empty and the weight is positive.
            // Otherwise the joule and foot-pound views keep their previous text.
            if (!speedStr.isEmpty()) {
                velocityMs = Double.valueOf(speedStr);
                String weightStr = weightInput.getText().toString();
                if (!weightStr.isEmpty()) {
                    weightG = Double.valueOf(weightStr);
                    if (weightG > 0) {
                        // Energy formula: E = 0.5 * m[kg] * v^2
                        energy = velocityMs * velocityMs * weightG / 2000;
                        jouleView.setText(String.format(Locale.getDefault(), "%.2f", energy));
                        // The default locale may format with a comma decimal separator, which
                        // Double.valueOf cannot parse. Switching it to a dot keeps every displayed
                        // number readable by the parsing code.
                        jouleView.setText(jouleView.getText().toString().replace(",", "."));

                        // Foot-pound: ft-lb = E * 0.737562149
                        footPoundView.setText(String.format(Locale.getDefault(), "%.2f", energy * 0.737562149));
                        footPoundView.setText(footPoundView.getText().toString().replace(",", "."));
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Sync the grains field from the current gram value, then recompute energy. */
    private void updateFromWeight() {
        String weightStr = weightInput.getText().toString();
        // An empty field is treated as 0, so it takes the fallback branch instead of throwing.
        if (weightStr.isEmpty()) weightStr = "0";
        try {
            weightG = Double.valueOf(weightStr);
            if (weightG > 0) {
                // Grams to grains. For example, 0.2 g becomes 3.086 grains at three decimals.
                grainsInput.setText(String.format(Locale.getDefault(), "%.3f", weightG * 15.432358));
                grainsInput.setText(grainsInput.getText().toString().replace(",", "."));
                recomputeEnergy();
            } else {
                String grainsStr = grainsInput.getText().toString();
                if (grainsStr.isEmpty()) grainsStr = "0";
                weightGrains = Double.valueOf(grainsStr);
                if (weightGrains > 0) updateFromGrains();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Sync the fps field from the current m/s value, then recompute energy. */
    private void updateFromSpeedMs() {
        String msStr = speedInput.getText().toString();
        if (msStr.isEmpty()) msStr = "0";
        try {
            velocityMs = Double.valueOf(msStr);
            if (velocityMs > 0) {
                // For example, 100 m/s becomes 328.08 fps.
                speedFpsInput.setText(String.format(Locale.getDefault(), "%.2f", velocityMs * 3.2808399));
                speedFpsInput.setText(speedFpsInput.getText().toString().replace(",", "."));
                recomputeEnergy();
            } else {
                String fpsStr = speedFpsInput.getText().toString();
                if (fpsStr.isEmpty()) fpsStr = "0";
                velocityFps = Double.valueOf(fpsStr);
                if (velocityFps > 0) updateFromSpeedFps();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Sync the gram field from the current grains value, then recompute energy. */
    private void updateFromGrains() {
        String grainsStr = grainsInput.getText().toString();
        if (grainsStr.isEmpty()) grainsStr = "0";
        try {
            weightGrains = Double.valueOf(grainsStr);
            if (weightGrains > 0) {
                // For example, 15.432 grains become 1.000 g. Writing the gram field is required
                // because recomputeEnergy reads only grams, never grains.
                weightInput.setText(String.format(Locale.getDefault(), "%.3f", weightGrains * 0.064798911));
                weightInput.setText(weightInput.getText().toString().replace(",", "."));
                recomputeEnergy();
            } else {
                String weightStr = weightInput.getText().toString();
                if (weightStr.isEmpty()) weightStr = "0";
                weightG = Double.valueOf(weightStr);
                if (weightG > 0) updateFromWeight();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Sync the m/s field from the current fps value, then recompute energy. */
    private void updateFromSpeedFps() {
        String fpsStr = speedFpsInput.getText().toString();
        if (fpsStr.isEmpty()) fpsStr = "0";
        try {
            velocityFps = Double.valueOf(fpsStr);
            if (velocityFps > 0) {
                // The m/s field is rewritten first because recomputeEnergy reads speed only from
                // it.
                speedInput.setText(String.format(Locale.getDefault(), "%.2f", velocityFps * 0.3048));
                speedInput.setText(speedInput.getText().toString().replace(",", "."));
                recomputeEnergy();
            } else {
                String msStr = speedInput.getText().toString();
                if (msStr.isEmpty()) msStr = "0";
                velocityMs = Double.valueOf(msStr);
                if (velocityMs > 0) updateFromSpeedMs();
            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convertitore);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Convertitore.this);
        // The "illumina" preference defaults to true, so the screen stays on unless the user has
        // turned it off.
        if (sharedPref.getBoolean("illumina", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Setup action bar and banner
        actionBar = this.getSupportActionBar();
        // Throws NullPointerException if the activity's theme supplies no action bar.
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        banner = findViewById(R.id.imageView);
        banner.setImageResource(R.drawable.banner2019);

        // Get view references
        speedInput = findViewById(R.id.editTextVms);
        speedFpsInput = findViewById(R.id.edfps);
        weightInput = findViewById(R.id.editTextG);
        grainsInput = findViewById(R.id.edGrani);
        jouleView = findViewById(R.id.textViewJ);
        footPoundView = findViewById(R.id.textViewFt);

        // Load initial values from intent
        Intent startIntent = getIntent();
        // Missing extras default to 0, which leaves the matching fields untouched by the checks
        // below.
        velocityMs = startIntent.getDoubleExtra("velocita", 0);
        weightG = startIntent.getDoubleExtra("peso", 0);
        // The energy passed in is shown as is, not recomputed from the speed and weight extras.
        energy = startIntent.getDoubleExtra("joule", 0);

        if (velocityMs > 0) {
            velocityFps = velocityMs * 3.2808399;
            // Written at two decimals with dots, the same format as the update methods use, so
            // later parsing reads these values back.
            speedInput.setText(String.format(Locale.getDefault(), "%.2f", velocityMs));
            speedInput.setText(speedInput.getText().toString().replace(",", "."));
            speedFpsInput.setText(String.format(Locale.getDefault(), "%.2f", velocityFps));
            speedFpsInput.setText(speedFpsInput.getText().toString().replace(",", "."));
        }

        if (weightG > 0) {
            weightGrains = weightG * 15.432358;
            grainsInput.setText(String.format(Locale.getDefault(), "%.3f", weightGrains));
            grainsInput.setText(grainsInput.getText().toString().replace(",", "."));
            // Both gram and grain fields are filled here so the focus fallbacks have a value to
            // restore from.
            weightInput.setText(String.format(Locale.getDefault(), "%.3f", weightG));
            weightInput.setText(weightInput.getText().toString().replace(",", "."));
        }

        if (energy > 0) {
            jouleView.setText(String.format(Locale.getDefault(), "%.2f", energy));
            jouleView.setText(jouleView.getText().toString().replace(",", "."));
            footPoundView.setText(String.format(Locale.getDefault(), "%.2f", energy * 0.737562149));
            footPoundView.setText(footPoundView.getText().toString().replace(",", "."));
        }

        // Listener: Done key pressed in m/s field
        speedInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) updateFromSpeedMs();
                // Returning false leaves the action unconsumed, so the editor's default Done
                // handling still runs after the update.
                return false;
            }
        });

        // Listener: Done key pressed in fps field
        speedFpsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) updateFromSpeedFps();
                return false;
            }
        });

        // Listener: Done key pressed in grams field
        weightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) updateFromWeight();
                return false;
            }
        });

        // Listener: Done key pressed in grains field
        grainsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) updateFromGrains();
                return false;
            }
        });

        // Focus changes — parse/validate when leaving field
        speedInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The m/s field is not cleared on focus, unlike the other three inputs. Only
                // leaving it triggers an update.
                if (!hasFocus) updateFromSpeedMs();
            }
        });
        speedFpsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing on focus lets the user type a fresh value. If they leave it empty,
                // updateFromSpeedFps reads 0 and refills it from the m/s field when that is
                // positive.
                if (hasFocus) speedFpsInput.setText(null);
                else updateFromSpeedFps();
            }
        });
        weightInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Same clear-and-restore pattern. An empty gram field on leaving is refilled from
                // a positive grains value.
                if (hasFocus) weightInput.setText(null);
                else updateFromWeight();
            }
        });
        grainsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Skip clearing on the first focus only
                if (hasFocus) {
                    // The flag is reset on the first focus, so only that one focus keeps the
                    // grains text.
                    if (skipFocusClear) skipFocusClear = false;
                    else grainsInput.setText(null);
                } else updateFromGrains();
            }
        });

        // Credits text
        StringBuilder credits = new StringBuilder();
        credits.append("<b>").append(getString(R.string.app_name)).append("</b>")
               .append("   Version ").append("2.7")
               .append("<br/>  by Developer from <a href='https://www.example-vendor.example/'>  www.example-vendor.example </a><br/>");
        // The two-argument fromHtml needs API 24 (N) or higher. Older devices use the
        // single-argument form.
        Spanned result = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? Html.fromHtml(credits.toString(), Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(credits.toString());
        TextView creditText = this.findViewById(R.id.textCredit);
        creditText.setText(result);
        // Without a LinkMovementMethod the anchor in the credits is displayed but does not respond
        // to taps.
        creditText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onStart() {
        // Does no more than the superclass, so startup work all happens in onCreate.
        super.onStart();
    }
}
