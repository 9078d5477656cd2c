/*
 * Builds a read-only shot table from the launching Intent. It reads the rows, the unit and the
 * title parts, then fills a fixed header view from a '#'-separated string resource chosen by unit.
 * Each row's cells are mapped to the keys c0..c9 and bound through a SimpleAdapter to the row
 * layout's ten TextViews. The keys and the cell ids are parallel arrays, so position i of every
 * row lands in the i-th cell. All the work happens once, in onCreate.
 */
package com.velbebex.cronoBt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Shows the session's shots as a table. The rows come in the "list" extra, 10 cells each (shot,
 * velocity, difference, time, interval, pellet, energy, temperature, pressure, note), already in
 * the unit given by "unita" ("0" = m/s and Joule, otherwise fps and ft-lb). The title is the
 * weapon ("arma") and the pellet ("ogiva").
 */
public class Tabella extends AppCompatActivity {

    ActionBar actionBar;
    public ListView listaTiri;
    public SimpleAdapter adapter;
    public ArrayList<HashMap<String, String>> righe = new ArrayList<>();
    public String unita = "0";
    public String arma = "";
    public String ogiva = "";
    // Chiavi delle 10 celle di ogni riga e le TextView in cui vanno
    private final String[] chiavi = {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9"};
    /**
     * Must keep the same length and order as chiavi: SimpleAdapter pairs from[i] with to[i], and
     * the header loop also indexes celle by position.
     */
    private final int[] celle = {R.id.scr_cella0, R.id.scr_cella1, R.id.scr_cella2, R.id.scr_cella3,
            R.id.scr_cella4, R.id.scr_cella5, R.id.scr_cella6, R.id.scr_cella7, R.id.scr_cella8,
            R.id.scr_cella9};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabella);

        Intent startIntent = getIntent();
        @SuppressWarnings("unchecked")
        ArrayList<String[]> lista = (ArrayList<String[]>) startIntent.getSerializableExtra("list");
        unita = startIntent.getStringExtra("unita");
        // Only the exact value "0" selects metric, so a missing unit falls back to metric and
        // anything else shows the imperial header.
        if (unita == null) unita = "0";
        arma = startIntent.getStringExtra("arma");
        ogiva = startIntent.getStringExtra("ogiva");

        actionBar = getSupportActionBar();
        // requireNonNull throws if the theme gives no action bar; setting DISPLAY_SHOW_TITLE alone
        // clears every other display option.
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(arma + " - " + ogiva);

        // Intestazione: le stesse 10 voci della prima riga del file CSV, nell'unità della sessione
        String[] testata;
        if (unita.equals("0")) testata = getString(R.string.testata).split("#");
        else testata = getString(R.string.testata_fps).split("#");
        View header = findViewById(R.id.scr_tabella_testata);
        // Bounded by both lengths, so a header string with fewer than ten '#' fields leaves the
        // remaining header cells untouched and extra fields are ignored.
        for (int i = 0; i < celle.length && i < testata.length; i++) {
            ((TextView) header.findViewById(celle[i])).setText(testata[i]);
        }

        righe.clear();
        if (lista != null) {
            for (String[] riga : lista) {
                HashMap<String, String> item = new HashMap<>();
                for (int i = 0; i < chiavi.length; i++) {
                    // Short rows are padded with empty strings and cells past the tenth are
                    // dropped, so every map has exactly ten keys; e.g. a 7-cell row shows blanks
                    // for temperature, pressure and note.
                    item.put(chiavi[i], i < riga.length ? riga[i] : "");
                }
                righe.add(item);
            }
        }

        listaTiri = findViewById(R.id.scr_lista_tabella);
        // The adapter keeps a reference to righe, so later changes to that list appear only after
        // notifyDataSetChanged.
        adapter = new SimpleAdapter(this, righe, R.layout.scr_tabella_row, chiavi, celle);
        listaTiri.setAdapter(adapter);
    }
}
