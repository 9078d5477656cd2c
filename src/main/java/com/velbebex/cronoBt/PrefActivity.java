/*
 * Hosts a platform PreferenceFragment that builds its screen from the XML resource and writes
 * straight to the default SharedPreferences. The fragment shows "tot" as a read-only summary and,
 * while it is visible, listens for changes so that a language change raises a flag for
 * MainActivity.
 */
package com.velbebex.cronoBt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

/**
 * Settings screen (menu setting, request code 60). Every preference here lives in the default
 * SharedPreferences and is read by MainActivity.loadPreferences and the other screens; the keys,
 * types and values are in res/xml/preferences.xml. A change of "idioma" sets "lingCambio" so
 * that MainActivity applies the language on return. Back returns to MainActivity, which reloads
 * the preferences whatever the result.
 */
public class PrefActivity extends AppCompatActivity {

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.scr_impostazioni);

        // Skipped on recreation because the fragment manager restores the fragment itself;
        // replacing it again would discard the restored one for a new one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefFragment())
                    .commit();
        }
    }

    public static class PrefFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // "tot" is written by MainActivity just before this screen opens; it is only shown
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            Preference totale = findPreference("tot");
            // The summary is set once here and does not follow later changes of "tot".
            if (totale != null) totale.setSummary(String.valueOf(prefs.getInt("tot", 0)));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered in onResume and removed in onPause, so changes are seen only while the
            // screen is in front.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // MainActivity applies the new language on return only when this flag is set
            if ("idioma".equals(key)) {
                // Writing the flag fires this listener again with the key "lingCambio", which the
                // check ignores.
                sharedPreferences.edit().putBoolean("lingCambio", true).apply();
            }
        }
    }
}
