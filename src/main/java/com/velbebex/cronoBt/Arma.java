/*
 * Keeps a sorted, duplicate-free list of weapon names in step with the preferences and the
 * ListView. onCreate loads the indexed keys into listaArmi, the adapter shows that same list
 * object, and every change goes through saveArmi, which rewrites the keys and refreshes the view.
 * The current weapon lives both in armaScelta and under "arma", and selectCurrent checks its row
 * again after any change, since sorting and removals shift positions.
 */
package com.velbebex.cronoBt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Edits the weapon list that MainActivity shows from its weapon button. The list is kept in the
 * default SharedPreferences as "armi_size" plus "armiString0".."armiStringN-1" (never null), the
 * same keys MainActivity.loadArmi reads. Tapping a weapon makes it the current one, stored under
 * "arma". Back returns to MainActivity, which reloads the list.
 */
public class Arma extends AppCompatActivity {

    ActionBar actionBar;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public ListView listViewArmi;
    public EditText editNomeArma;
    public Button addButton, deleteButton;
    /**
     * Shared with the adapter, so it is changed in place and never replaced; notifyDataSetChanged
     * then shows the change.
     */
    public ArrayList<String> listaArmi = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    /**
     * Name of the current weapon; it may be absent from the list, in which case no row is checked.
     */
    public String armaScelta = "Arma";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arma);

        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.scr_armi);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        listViewArmi = findViewById(R.id.scr_lista_armi);
        editNomeArma = findViewById(R.id.scr_edit_arma);
        addButton = findViewById(R.id.scr_b_arma_add);
        deleteButton = findViewById(R.id.scr_b_arma_del);

        // Lettura della lista salvata, saltando le voci mancanti
        int listArmiSize = prefs.getInt("armi_size", 0);
        listaArmi.clear();
        for (int p = 0; p < listArmiSize; p++) {
            String nome = prefs.getString("armiString" + p, null);
            // The list can end up shorter than "armi_size"; the next saveArmi rewrites the keys
            // densely from index 0.
            if (nome != null) listaArmi.add(nome);
        }
        // Sorted here and after every add, so the saved order and the row positions always follow
        // alphabetical order.
        Collections.sort(listaArmi);
        armaScelta = prefs.getString("arma", "Arma");

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, listaArmi);
        listViewArmi.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listViewArmi.setAdapter(adapter);
        selectCurrent();

        // Tapping a weapon makes it the current one and copies its name into the field
        listViewArmi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                armaScelta = listaArmi.get(position);
                editNomeArma.setText(armaScelta);
                // Saved at once, so the choice holds even if the screen is left by some other way
                // than Back.
                prefsEditor.putString("arma", armaScelta).apply();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem();
            }
        });
    }

    /** Adds the typed name, if it is not empty and not already in the list. */
    public void addItem() {
        String nome = editNomeArma.getText().toString().trim();
        // Names are compared after trimming, so " Gun " and "Gun" count as the same; an empty
        // field or an existing name leaves everything unchanged.
        if (nome.isEmpty() || listaArmi.contains(nome)) return;
        listaArmi.add(nome);
        Collections.sort(listaArmi);
        saveArmi();
        editNomeArma.setText("");
    }

    /** Deletes the checked weapon, or else the one whose name is typed. */
    public void deleteItem() {
        // The checked row wins over the typed text; the size check guards against a position left
        // over from before the list shrank.
        int position = listViewArmi.getCheckedItemPosition();
        String nome;
        if (position != ListView.INVALID_POSITION && position < listaArmi.size()) {
            nome = listaArmi.get(position);
        } else {
            nome = editNomeArma.getText().toString().trim();
        }
        // Deleting the current weapon does not touch "arma"; selectCurrent then simply finds
        // nothing to check.
        if (!listaArmi.remove(nome)) return;
        saveArmi();
        editNomeArma.setText("");
    }

    /** Writes the list under "armi_size" and "armiString"+i and drops the keys left over. */
    public void saveArmi() {
        // Read before writing, so the keys past the new size can be removed: going from 5 names to
        // 4 removes "armiString4".
        int oldSize = prefs.getInt("armi_size", 0);
        for (int i = 0; i < listaArmi.size(); i++) {
            prefsEditor.putString("armiString" + i, listaArmi.get(i));
        }
        for (int i = listaArmi.size(); i < oldSize; i++) {
            prefsEditor.remove("armiString" + i);
        }
        // All the puts and removes above are applied together by this single apply.
        prefsEditor.putInt("armi_size", listaArmi.size()).apply();
        adapter.notifyDataSetChanged();
        selectCurrent();
    }

    /** Checks the current weapon in the list, if it is there. */
    private void selectCurrent() {
        // Clearing first matters because a position checked before a sort or removal would
        // otherwise stay checked on a different name.
        listViewArmi.clearChoices();
        int position = listaArmi.indexOf(armaScelta);
        if (position >= 0) listViewArmi.setItemChecked(position, true);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
