/*
 * Keeps an editable, sorted list of pellets and mirrors it into shared preferences as one JSON
 * string per row plus a row count. Each row holds a description with the caliber appended, a unit
 * and a weight. Rows come from the input fields, from a CSV picked through the storage access
 * framework, from a database CSV in the cache directory or from the last saved file, and every
 * change ends in refreshList, which sorts the rows, rewrites the preferences and rebinds the list.
 * The items maps and the entries strings hold the same rows and are brought back in step by each
 * refresh. Saving, the backup on stop and the e-mail export all write entries as
 * semicolon-separated lines, while importing a CSV is chained through folder permission, document
 * picker, line reading and a checklist dialog by request codes in onActivityResult.
 */
package com.velbebex.cronoBt;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PelletActivity extends AppCompatActivity {

    /**
     * Turns each row map into the JSON string stored under "hashString" plus the row index, and
     * parses those strings back when the activity starts or a row is deleted.
     */
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Holds the rows under "hashString0" up to "hashString<n-1>" with their count in
     * "hashString_size", the chosen tree URI in "folder_uri" and the last saved file path in
     * "save". Every write through the editor is applied at once.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    ActionBar actionBar;
    Menu menu;

    public Spinner unitSpinner;

    private ListView listView;
    public SimpleAdapter adapter;
    public Button deleteButton;
    public Button addButton;
    public Button modifyButton;
    public Button selectAllButton;
    private EditText descriptionField;
    private EditText weightField;
    private EditText caliberField;
    /**
     * Rows shown by the list; each map has the keys "desc", "unita" and "peso", the same keys the
     * adapter binds. After each refresh its order is the order of the stored preference keys.
     */
    private List<HashMap<String, String>> items;
    /**
     * The same rows as items, each joined as desc#unita#peso, for example "test#g#1.245".
     * sortAndPersist rebuilds it from items, so it is only sure to match items right after a
     * refresh; the file writers read from it.
     */
    ArrayList<String> entries = new ArrayList<>();
    private String[] fromKeys;
    private int[] toIds;
    /**
     * Position of the last clicked row. Modify and delete use it only while the list reports that
     * position as checked.
     */
    private int selectedIndex;

    /**
     * Default folder for Pellet.csv and the backup file, written with plain file access.
     */
    public File folder;
    /**
     * Request codes that tell apart the document picker, the folder tree picker and the e-mail
     * chooser when their results come back to onActivityResult.
     */
    public int openFileRequest = 10;
    public int openFolderRequest = 20;
    public int emailRequest = 30;
    /**
     * checkedItems, csvLines and displayItems share indexes with the dialog: position i shows
     * displayItems[i], is ticked in checkedItems[i] and adds line i of csvLines.
     */
    boolean[] checkedItems;
    /**
     * Positions ticked in the import dialog, in the order they were ticked; the add button adds
     * rows in this order and the refresh that follows sorts them.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>();
    ArrayList<String> csvLines = new ArrayList<>();
    String[] displayItems;
    ArrayList<String> unitList = new ArrayList<>();

    /**
     * Imports go through the folder permission check, which opens either the folder tree picker or
     * the document picker.
     */
    private void addFromFolder() {
        checkFolderPermission();
    }

    /**
     * Offers the rows of Pellet_db.csv in the cache directory through the same import dialog as a
     * picked file. The menu item for it is shown only when the file exists; a missing file makes
     * importCsv show the file-not-found toast.
     */
    private void loadDatabase() {
        File file = new File(getCacheDir(), "Pellet_db.csv");
        if (file.exists()) {
            Log.i("Roby", "DB esiste");
        } else {
            Log.i("Roby", "DB non esiste");
        }
        if (file.canWrite()) {
            Log.i("Roby", "DB leggibile");
        }
        importCsv(Uri.fromFile(file));
    }

    /**
     * Sorts and persists the rows first, so the adapter, built on the same items list, shows them
     * in sorted order. A new adapter and click listener are set on each call.
     */
    private void refreshList() {
        sortAndPersist();
        updateMenuVisibility();
        adapter = new SimpleAdapter(this, items, R.layout.pellet_grid_item, fromKeys, toIds);
        listView.setAdapter(adapter);

        listView.setSelector(R.drawable.selector);
        // Single choice lets modify and delete ask the list whether selectedIndex is still
        // checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Loads the clicked row into the input fields so it can be edited with the modify
            // button or removed with the delete button.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                HashMap<String, String> item = items.get(i);

                String desc = item.get("desc");
                String cal, descr;
                // The description keeps its text in the first 17 characters and the caliber after
                // them. For example, "Baracuda" padded with 9 spaces plus "4.52" splits back into
                // "Baracuda         " and "4.52". Anything 17 characters or shorter, or a longer
                // imported name whose tail is not a number, holds no caliber value, so 4.5 is
                // shown instead.
                if(desc != null && desc.length() > 17 && desc.substring(17).trim().matches("[0-9.]+")) {
                    cal = desc.substring(17);
                    descr = desc.substring(0, 17);
                }else{
                    cal = "4.5";
                    descr = desc;
                }

                descriptionField.setText(descr);
                caliberField.setText(cal);
                weightField.setText(item.get("peso"));

                // Spinner index 0 is "g" and 1 is "gr", matching the order of unitList; any unit
                // other than "g" selects index 1.
                if (Objects.equals(item.get("unita"), "g")) {
                    unitSpinner.setSelection(0);
                } else {
                    unitSpinner.setSelection(1);
                }
                selectedIndex = i;
                view.setSelected(true);
            }
        });

    }

    /**
     * Clears the whole list only after the user confirms; the negative button just closes the
     * dialog.
     */
    private void confirmDeleteAll() {
        new AlertDialog.Builder(PelletActivity.this)
                .setTitle(R.string.attenzione)
                .setMessage(R.string.canc_pellet_list)
                .setCancelable(false)
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearAll();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Loading replaces the whole list, so the user is asked first only when rows exist; an empty
     * list loads straight away.
     */
    private void confirmLoad() {
        if (items.size() > 0) {
            new AlertDialog.Builder(PelletActivity.this)
                    .setTitle(R.string.attenzione)
                    .setMessage(R.string.allert_carica)
                    .setCancelable(false)
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            loadFromSaved();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
        } else {
            loadFromSaved();
        }
    }

    /**
     * True only when a persisted permission has exactly the same URI string as the stored folder
     * and grants both read and write.
     */
    private boolean hasPersistedPermission(String uriString) {
        for (UriPermission perm : getContentResolver().getPersistedUriPermissions()) {
            Log.i("Roby", "Pellet Permessi - " + perm.getUri().toString());
            if (perm.getUri().toString().equals(uriString)
                    && perm.isWritePermission() && perm.isReadPermission()) {
                Log.i("Roby", "Pellet permission ok");
                return true; // Already granted
            }
        }
        return false; // Need to request again

    }

    /**
     * Opens the system folder tree picker, starting in the public Documents directory; the chosen
     * tree returns to onActivityResult under openFolderRequest.
     */
    private void requestFolderAccess() {
        Uri initialUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "") );

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI exists from API 26, so older releases open the picker at its default
        // place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }

        startActivityForResult(intent, openFolderRequest);
    }

    /**
     * Only the count is set to 0; the old hashString keys stay stored but are never read, since
     * onCreate reads only as many keys as the count.
     */
    private void clearAll() {
        entries.clear();
        items.clear();
        prefsEditor.remove("hashString_size").apply();
        prefsEditor.putInt("hashString_size", 0).apply();
        refreshList();
    }

    /**
     * Replaces the list with the rows of the saved CSV, one description;unit;weight line per row,
     * keeping each weight as written in the file, unlike imported weights. The path comes from the
     * "save" preference, or Pellet.csv in folder when nothing was saved yet.
     */
    private void loadFromSaved() {
        String line;
        String desc;
        String unita;
        String peso;
        String[] field;
        File fileLoad = new File(folder, "Pellet.csv");
        String fileLoadName = prefs.getString("save", "");
        Objects.requireNonNull(fileLoadName);
        if (!fileLoadName.isEmpty()) {
            fileLoad = new File(fileLoadName);
        }
        Uri uri = Uri.fromFile(fileLoad);

        try (InputStream inStream = getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {

            // The list is cleared only once the file is open, so a missing file keeps it.
            items.clear();
            entries.clear();
            while ((line = reader.readLine()) != null) {
                HashMap<String, String> item = new HashMap<>();
                // For example "test;g;1.245" gives desc "test", unita "g" and peso "1.245". A line
                // needs at least three fields; any beyond the third are ignored.
                field = line.split(";");
                desc = field[0];
                unita = field[1];
                peso = field[2];
                item.put("desc", desc);
                item.put("unita", unita);
                item.put("peso", peso);
                items.add(item);
                entries.add(item.get("desc") + "#" + item.get("unita") + "#" + item.get("peso"));

                String hashString = gson.toJson(item);
                // Each row is stored at the next index as it is read and the count follows;
                // refreshList then rewrites all keys in sorted order.
                prefsEditor.putString("hashString" + (items.size() - 1), hashString).apply();
                prefsEditor.putInt("hashString_size", items.size()).apply();
            }

            refreshList();

        } catch (NumberFormatException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_no_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the rows as semicolon lines to Pellet_email.csv in the app's external Documents
     * directory, replacing the earlier file, and offers it through a chooser as a text/csv
     * attachment whose body gives the row count. Any failure, including the file write, is only
     * printed.
     */
    private void sendEmail() {
        StringBuilder sb = new StringBuilder();
        String[] field;
        for (int i = 0; i < entries.size(); i++) {
            field = entries.get(i).split("#");
            sb.append(field[0]);
            sb.append(";");
            sb.append(field[1]);
            sb.append(";");
            sb.append(field[2]);
            sb.append("\n");
        }
        try {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Pellet_email.csv");
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            bw.write(sb.toString());
            bw.close();


            // The authority has to match a FileProvider declared for the app; otherwise
            // getUriForFile throws and the share is not started.
            Uri uri = FileProvider.getUriForFile(
                    PelletActivity.this,
                    "com.velbebex.cronoBt.provider",
                    file);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/csv");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "List pellets - n. " + entries.size());
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "List pellets");
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The clip data carries the URI so the read grant flag reaches the receiving app;
            // EXTRA_STREAM is where mail apps look for the attachment.
            emailIntent.setClipData(ClipData.newRawUri("",uri));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.invia_email)), emailRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With no stored folder URI, or one whose read and write permission is no longer persisted,
     * the folder tree picker is shown first; otherwise the document picker opens directly.
     */
    private void checkFolderPermission() {
        String folderUriString = prefs.getString("folder_uri", "");
        if (Objects.equals(folderUriString, "")) {
            Log.i("Roby", "Pellet " + folderUriString);
            Log.i("Roby", "Pellet uri not stored");
            requestFolderAccess();
        } else if (hasPersistedPermission(folderUriString)) {
            // Use SAF to access and save files
            Log.i("Roby", "Pellet uri permission Granted");
            // The picker starts at the file URI of folder, not at the stored tree URI.
            openFilePicker(Uri.fromFile(folder));
        } else {
            Log.i("Roby", "Pellet uri permission not stored");
            requestFolderAccess(); // Request permission
        }
    }

    /**
     * Lets the user pick one CSV document; the result comes back to onActivityResult under
     * openFileRequest, which passes it to importCsv. The initial URI is set only from API 26.
     */
    private void openFilePicker(Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        intent.setType("text/comma-separated-values");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, openFileRequest);
    }

    /**
     * Reads every line of the CSV and builds one dialog label per line before showing the import
     * dialog; nothing is added to the list here. A read failure, including a missing file, shows
     * the file-not-found toast and no dialog.
     */
    private void importCsv(Uri uri) {

        try {
            csvLines.clear();

            csvLines = readLines(uri);
            try {
                displayItems = new String[csvLines.size()];

                for (int i = 0; i < csvLines.size(); i++) {    //recupero i modelli dal file scelto e li carico nella lista
                    String[] field = csvLines.get(i).split(";"); // cartaros;g;35,5g ...

                    // Every line shows in the checklist, as it is unless formatted below.
                    displayItems[i] = csvLines.get(i);
                    // Only lines with exactly three fields get a formatted label. The same three-field check
                    // is done again when the rows are added.
                    if (field.length == 3) {
                        String weight = field[2];
                        // The weight is brought to Double text form: "35,5" becomes "35.5" and
                        // "14" becomes "14.0"; text that does not parse becomes "0.0".
                        if (weight.contains(",")) {
                            weight = weight.replace(",", ".");
                        }
                        try {
                            weight = Double.valueOf(weight).toString();         /// converte in standard Double
                        } catch (NumberFormatException e) {
                            weight = "0.0";
                            e.printStackTrace();
                        }

                        // Description left-aligned in 18 columns, unit right-aligned in 2 and
                        // weight with three decimals in the device locale; "cartaros;g;35,5" shows
                        // as "cartaros" plus 10 spaces, then " g 35.500", or "35,500" in a locale
                        // with decimal commas.
                        displayItems[i] = String.format(Locale.getDefault(),
                                "%-18s%2s %.3f",field[0], field[1], Double.valueOf(weight));
                    }
                }

                // A new all-false array for each import, so the dialog opens with nothing ticked.
                checkedItems = new boolean[displayItems.length];
                showImportDialog();

            } catch (NumberFormatException e2) {
                e2.printStackTrace();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.file_no_found, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds entries from items, sorts it, then rebuilds items from the sorted strings and
     * rewrites every hashString key and the count in that order. With no rows, entries is emptied
     * and the preferences are left as they are.
     */
    private void sortAndPersist() {
        HashMap<String, String> item;
        entries.clear();
        if (items.size() != 0) {

            // Creo un array con i modelli in modo da poterlo ordinare
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                entries.add(item.get("desc") + "#" + item.get("unita") + "#" + item.get("peso"));
            }

            // Natural String order on the joined text, so rows sort by description first,
            // character by character and case-sensitive; "Apex#g#1.0" comes before "apex#g#1.0".
            Collections.sort(entries); // Ordino la lista


            // Salvo la lista ordinata
            items.clear();
            for (int i = 0; i < entries.size(); i++) {
                item = new HashMap<>();
                String[] field = entries.get(i).split("#");
                item.put("desc", field[0]);
                item.put("unita", field[1]);
                item.put("peso", field[2]);

                items.add(item);
                prefsEditor.remove("hashString" + i).apply();
                String hashString = gson.toJson(item);
                prefsEditor.putString("hashString" + i, hashString).apply();
            }

            prefsEditor.putInt("hashString_size", items.size()).apply();

        }
    }

    /**
     * Returns the first path that either does not exist or exists and is both readable and
     * writable, so a usable existing file is kept and overwritten by the caller. An unusable name
     * ending in 't' gets a 1 added, and one ending in a digit has that last digit raised by one.
     */
    private File uniqueFile(File file) {
        while (file.exists()) {
            if (!file.canRead() || !file.canWrite()) {
                String nome = file.getAbsolutePath();
                String sub = nome.substring(0, nome.length() - 4);
                Log.i("Robyt", "sub = " + sub);
                // For example, an unusable ".../Pellet.csv" becomes ".../Pellet1.csv"; if that is
                // unusable too, its last digit 1 gives ".../Pellet2.csv".
                if (sub.endsWith("t")) {
                    file = new File(sub + 1 + ".csv");
                    Log.i("Robyt", "file = " + file);
                } else {
                    int last = sub.length() - 1;
                    char c = sub.charAt(last);
                    if (Character.isDigit(c)) {
                        // Only the last character is parsed, so "Pellet9" becomes "Pellet10" and
                        // "Pellet10" becomes "Pellet11".
                        int number = Integer.parseInt(sub.substring(last));
                        number = number + 1;
                        nome = sub.substring(0, last) + number + ".csv";
                        file = new File(nome);
                        Log.i("Robyt", "nome = " + file);
                    }
                }
            } else {
                return file;
            }
        }
        return file;
    }

    /**
     * The caliber is checked before the description and the weight before saving. Any failed
     * check returns with no change to the list or the preferences.
     */
    public void addItem() {
        HashMap<String, String> item = new HashMap<>();
        String calSt = caliberField.getText().toString();
        calSt = calSt.trim().replace(",",".");
        // Commas become dots first, so "4,5" is read as 4.5; an empty value, a lone dot or any
        // value equal to 0 ends the method.
        if (calSt.isEmpty() || calSt.equals(".") || Double.parseDouble(calSt) == 0) return;

        // Only the first 4 characters of the caliber value are kept. For example, "4.5678" becomes
        // "4.56".
        int len = calSt.length();
        if (len > 4) len = 4;
        calSt = calSt.substring(0, len);

        StringBuilder desc = new StringBuilder(descriptionField.getText().toString());
        if (desc.length() == 0) return;
        // The description is padded to 17 characters so the caliber always starts at index 17,
        // where the row click splits it off again.
        if (desc.length() < 17) {       // agginge spazi vuoti per evitare troncamento valore calorie
            for (int i = desc.length(); i < 17; i++) {
                desc.append(" ");
            }
        }
        item.put("desc", desc + calSt);

        // The unit is the spinner's current text, "g" or "gr".
        item.put("unita", unitSpinner.getSelectedItem().toString());
        String pes = weightField.getText().toString().trim();
        // The comma is swapped only for the zero check; the weight is stored as typed, so "1,2"
        // stays "1,2".
        if (pes.length() == 0 || pes.equals(".") || Double.parseDouble(pes.replace(",", ".")) == 0) return;
        item.put("peso", pes);
        items.add(item);
        String hashString = gson.toJson(item);

        // The new row goes to the next free index and the count grows by one; refreshList below
        // then sorts and rewrites all keys.
        prefsEditor.putString("hashString" + (items.size() - 1), hashString).apply();
        prefsEditor.putInt("hashString_size", items.size()).apply();

        // Nasconde la tastiera
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        descriptionField.setText(null);
        weightField.setText(null);
        caliberField.setText(null);

        refreshList();
    }

    /**
     * Shows the import checklist built by importCsv, titled with the line count. Ticking updates
     * selectedPositions and the neutral button's label; the positive button adds the ticked lines
     * that have three fields.
     */
    public void showImportDialog() {
        selectedPositions.clear();

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        String title = getResources().getString(R.string.aggiungi_pellet) + " # " + displayItems.length;

        AlertDialog dialog = new AlertDialog.Builder(ctw)
                .setTitle(title)
                .setPositiveButton(R.string.aggiungi, null) //Set to null. We override the onclick
                .setNegativeButton(R.string.annulla, null)
                .setNeutralButton(R.string.seleziona, null)
                .setMultiChoiceItems(displayItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selectedPositions.add(which);
                        } else {
                            selectedPositions.remove(Integer.valueOf(which));
                        }

                        if (selectedPositions.size() > 0) {
                            selectAllButton.setText(R.string.deseleziona);
                        } else {
                            selectAllButton.setText(R.string.seleziona);
                        }
                    }
                }).show();


        // The title view is found through the platform id name "alertTitle" and may be absent, so
        // it is restyled only when found.
        TextView textView = dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
        if (textView != null) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(16);
        }

        // A listener set on the shown button replaces the dialog's own handling, so the dialog
        // stays open when nothing is ticked and closes only through the dismiss below.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (selectedPositions.size() > 0) {
                    HashMap<String, String> item;
                    String hashString;
                    for (int j = 0; j < selectedPositions.size(); j++) {
                        item = new HashMap<>();

                        // pos is a dialog position, which is also the index of the same line in
                        // csvLines.
                        int pos = selectedPositions.get(j);

                        String line = csvLines.get(pos); // 0 heat forked orix brass S/F;g;14g
                        String[] field = line.split(";");

                        if (field.length == 3) {
                            String weight = field[2];
                            if (weight.contains(",")) {
                                weight = weight.replace(",", ".");
                            }
                            // As in importCsv, commas become dots and the value is stored in
                            // Double text form; a weight such as "14g" in the example line above
                            // does not parse and is stored as "0.0".
                            try {
                                weight = Double.valueOf(weight).toString();         /// converte in standard Double
                            } catch (NumberFormatException e) {
                                weight = "0.0";
                                e.printStackTrace();
                            }

                            item.put("desc", field[0]);
                            item.put("unita", field[1]);
                            item.put("peso", weight);

                            // No check is made against rows already in the list, so importing the
                            // same line twice gives two equal rows.
                            items.add(item);

                            entries.add(item.get("desc") + "#" + item.get("unita") + "#" + item.get("peso"));
                            hashString = gson.toJson(item);

                            prefsEditor.putString("hashString" + (items.size() - 1), hashString).apply();
                            prefsEditor.putInt("hashString_size", items.size()).apply();
                        }
                    }

                    // The dialog closes once every ticked line has been handled, even when lines
                    // without three fields were skipped; the refresh then sorts and rewrites the
                    // stored rows.
                    dialog.dismiss();
                    refreshList();

                }
            }
        });

        // The neutral button toggles: with nothing ticked it ticks every line, otherwise it clears
        // all ticks. Its listener is set on the button too, so the dialog stays open, and the
        // field is replaced for each dialog so the tick listener relabels this dialog's button.
        selectAllButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPositions.size() == 0) {
                    for (int i = 0; i < checkedItems.length; i++) {
                        selectedPositions.add(i);
                        checkedItems[i] = true;
                        dialog.getListView().setItemChecked(i, true);
                    }
                    selectAllButton.setText(R.string.deseleziona);

                } else {
                    selectedPositions.clear();
                    for (int i = 0; i < checkedItems.length; i++) {
                        checkedItems[i] = false;
                        dialog.getListView().setItemChecked(i, false);
                    }

                    selectAllButton.setText(R.string.seleziona);

                }
            }
        });

    }


    /**
     * Handles the three request codes: a picked CSV goes to importCsv, the e-mail result is only
     * logged, and a picked folder is kept and leads to the document picker. Cancelled pickers or
     * results with no data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == openFileRequest && data != null) {
            Uri uri = Objects.requireNonNull(data.getData());
            importCsv(uri);
        }
        if (requestCode == emailRequest) {
            Log.i("Robye", "email code: " + resultCode);
        }
        if (resultCode == RESULT_OK && requestCode == openFolderRequest && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Log.i("Roby", "Pellet got uri: " + uri);
                String path = Uri.decode(uri.toString());
                // A decoded tree URI ending in ':' is rejected as a storage root, with no
                // permission taken or stored.
                if (path.endsWith(":")) {
                    Toast.makeText(this, "Cannot use root folder!", Toast.LENGTH_LONG).show();
                } else {
                    // Only the read and write grants the picker actually gave are persisted;
                    // taking them lets hasPersistedPermission find this URI in later sessions.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    String folderUri = uri.toString();
                    prefsEditor.putString("folder_uri", folderUri).apply();
                    // After a folder is chosen the document picker opens inside it, finishing the
                    // same import.
                    openFilePicker(uri);
                }
            }
        }
    }

    /**
     * Reports RESULT_OK to the caller with an empty intent; the result is set before the back
     * handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        finish();
    }

    /**
     * Binds the views, restores the rows from preferences and wires the buttons. Rows are read by
     * index up to the stored count, turned into joined strings and split back into maps, then
     * refreshList sorts them and rebinds the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pellet);

        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.pellet);
        // Pellet.csv and the backup are written here, under the public Documents directory.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CronoBt/Setting");

        listView = findViewById(R.id.listViewPell);
        deleteButton = findViewById(R.id.b_PDelete);
        addButton = findViewById(R.id.b_PAdd);
        modifyButton = findViewById(R.id.b_PMod);
        descriptionField = findViewById(R.id.editPDesc);
        weightField = findViewById(R.id.editPPeso);
        unitSpinner = findViewById(R.id.spinnerP);
        caliberField = findViewById(R.id.editPCal);

        // The order here fixes spinner index 0 as "g" and 1 as "gr", which the row click relies
        // on.
        unitList.add("g");
        unitList.add("gr");
        unitSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.pellet_unit_spin, unitList));

        // Each key's value goes to the view at the same position, so desc, unita and peso fill
        // item1, item2 and item3 of pellet_grid_item.
        fromKeys = new String[]{"desc", "unita", "peso"}; // Parametri
        toIds = new int[]{R.id.item1, R.id.item2, R.id.item3}; // Controlli in cui li disposo

        items = new ArrayList<>();
        listView.setSelector(R.drawable.selector);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        int rowCount = prefs.getInt("hashString_size", 0);
        if (rowCount != 0) {

            for (int i = 0; i < rowCount; i++) {
                String hashString = prefs.getString("hashString" + i, null);
                java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<HashMap<String, String>>() {}.getType();
                HashMap<String, String> hashMapLoaded = gson.fromJson(hashString, type);
                // A key missing from the preferences gives null and is skipped, so fewer rows than
                // the count can load.
                if(hashMapLoaded!=null) {
                    entries.add(hashMapLoaded.get("desc") + "#" + hashMapLoaded.get("unita") + "#" + hashMapLoaded.get("peso"));
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                HashMap<String, String> item = new HashMap<>();
                String[] field = entries.get(i).split("#");
                item.put("desc", field[0]);
                item.put("unita", field[1]);
                item.put("peso", field[2]);
                items.add(item);

            }
        }

        refreshList();

        // Validates the fields the same way as addItem, then replaces the checked row, or appends
        // a new row when no row is checked. The list must not be empty, so modify never adds the
        // first row.
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.size() > 0) {
                    HashMap<String, String> item = new HashMap<>();
                    String calSt = caliberField.getText().toString();
                    calSt = calSt.trim().replace(",", ".");
                    if (calSt.isEmpty() || calSt.equals(".") || Double.parseDouble(calSt) == 0) return;

                    int len = calSt.length();
                    if (len > 4) len = 4;
                    calSt = calSt.substring(0, len);

                    StringBuilder desc = new StringBuilder(descriptionField.getText().toString());
                    if (desc.length() == 0) return;
                    if (desc.length() < 17) {       // agginge spazi vuoti per evitare troncamento valore calorie
                        for (int i = desc.length(); i < 17; i++) {
                            desc.append(" ");
                        }
                    }
                    item.put("desc", desc + calSt);

                    item.put("unita", unitSpinner.getSelectedItem().toString());
                    String pes = weightField.getText().toString().trim();
                    if (pes.length() == 0 || pes.equals(".") || Double.parseDouble(pes.replace(",", ".")) == 0) return;
                    item.put("peso", pes);

                    // Only the key at selectedIndex is rewritten; refreshList sorts afterwards, so
                    // the edited row may move to another index.
                    if (listView.isItemChecked(selectedIndex)) {
                        items.set(selectedIndex, item);
                        String hashString = gson.toJson(item);
                        prefsEditor.remove("hashString" + selectedIndex).apply();

                        prefsEditor.putString("hashString" + selectedIndex, hashString).apply();

                    } else {
                        items.add(item);
                        String hashString = gson.toJson(item);

                        prefsEditor.putString("hashString" + (items.size() - 1), hashString).apply();
                        prefsEditor.putInt("hashString_size", items.size()).apply();

                    }
                    // Nasconde la tastiera
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    descriptionField.setText(null);
                    weightField.setText(null);
                    caliberField.setText(null);

                    refreshList();
                }
            }
        });


        // Removes the checked row by rebuilding the list from the stored JSON, skipping
        // selectedIndex. This relies on the keys holding the rows in the same order as the list,
        // which each refresh ensures.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView.isItemChecked(selectedIndex) && (!items.isEmpty())) {
                    int length = items.size();
                    items.clear();

                    String hash;
                    // For example, with three rows and selectedIndex 1, rows 0 and 2 are read back
                    // and rewritten as keys 0 and 1 with a count of 2. A skipped key is not
                    // removed here but ends up overwritten or beyond the count.
                    for (int i = 0; i < length; i++) {
                        if (i == selectedIndex) continue;
                        hash = prefs.getString("hashString" + i, null);


                        prefsEditor.remove("hashString" + i).apply();

                        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<HashMap<String, String>>() {}.getType();
                        HashMap<String, String> model = gson.fromJson(hash, type);
                        HashMap<String, String> item = new HashMap<>();
                        item.put("desc", model.get("desc"));
                        item.put("unita", model.get("unita"));
                        item.put("peso", model.get("peso"));

                        items.add(item);
                    }

                    String hashString;


                    for (int i = 0; i < items.size(); i++) {
                        hashString = gson.toJson(items.get(i));
                        prefsEditor.putString("hashString" + i, hashString).apply();

                    }
                    prefsEditor.putInt("hashString_size", items.size()).apply();

                    // When the last row was deleted the index steps back one: deleting index 2 of
                    // 3 rows leaves 2 rows, so selectedIndex becomes 1; otherwise it stays and now
                    // points at the row that followed.
                    if ((items.size() == selectedIndex) && selectedIndex > 0) {
                        selectedIndex = selectedIndex - 1;
                    }

                    descriptionField.setText(null);
                    weightField.setText(null);
                    caliberField.setText(null);
                    refreshList();

                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addItem();
            }
        });

        // Any editor action on the caliber field, such as the keyboard's done key, adds the row as
        // the add button does; returning false leaves the default action handling in place.
        caliberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                addItem();
                return false;
            }
        });

    }

    /**
     * Keeps the menu so updateMenuVisibility can change it; until this runs that method does
     * nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        menu = m;
        getMenuInflater().inflate(R.menu.menu_pellet, m);
        updateMenuVisibility();
        return true;
    }

    /**
     * Each item calls its handler and the click still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.m_pell_db) {
            loadDatabase();
        }
        if (id == R.id.m_pell_add) {
            addFromFolder();
        }
        if (id == R.id.m_pell_carica) {
            confirmLoad();
        }
        if (id == R.id.m_pell_salva) {
            saveToFile();
        }
        if (id == R.id.m_pell_invia) {
            sendEmail();
        }
        if (id == R.id.m_pell_canc) {
            confirmDeleteAll();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each time the activity stops with rows in the list, they are written as semicolon lines to
     * BackUp_Pellet.csv in folder, or to the next numbered name when that file cannot be read or
     * written. Failures are only printed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (items.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String[] line;
            for (int i = 0; i < entries.size(); i++) {
                line = entries.get(i).split("#"); //       test#g#1.245
                sb.append(line[0]);
                sb.append(";");
                sb.append(line[1]);
                sb.append(";");
                sb.append(line[2]);
                sb.append("\n");
            }
            try {
                File file = new File(folder, "BackUp_Pellet.csv");
                file = uniqueFile(file);
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(sb.toString());
                bw.close();


            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Save, delete-all and send show only when rows exist; the database item only when
     * Pellet_db.csv is in the cache directory; load only when a saved path is stored. Nothing
     * changes before the menu is created.
     */
    public void updateMenuVisibility() {
        boolean visibility;
        File fileDB = new File(getCacheDir(), "Pellet_db.csv");

        if (menu != null) {
            if (items.size() == 0) {
                visibility = false;
                menu.findItem(R.id.m_pell_salva).setVisible(visibility);
                menu.findItem(R.id.m_pell_canc).setVisible(visibility);
                menu.findItem(R.id.m_pell_invia).setVisible(visibility);
            } else {
                visibility = true;
                menu.findItem(R.id.m_pell_salva).setVisible(visibility);
                menu.findItem(R.id.m_pell_canc).setVisible(visibility);
                menu.findItem(R.id.m_pell_invia).setVisible(visibility);
            }
            visibility = false;
            menu.findItem(R.id.m_pell_db).setVisible(visibility);
            menu.findItem(R.id.m_pell_carica).setVisible(visibility);

            try {                             // se eesiste il dbase dei pellet lo rende visibile nel menù
                if (fileDB.exists()) menu.findItem(R.id.m_pell_db).setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String fileLoadName = prefs.getString("save", "");
            Objects.requireNonNull(fileLoadName);
            if (!fileLoadName.isEmpty()) visibility = true;
            menu.findItem(R.id.m_pell_carica).setVisible(visibility);

        }
    }

    /**
     * Reads all lines through the content resolver, so both file and content URIs work, and both
     * streams close on exit. An empty file gives an empty list, and read errors reach the caller.
     */
    public ArrayList<String> readLines(Uri uri) throws IOException {

        ArrayList<String> fileLines = new ArrayList<>();
        String line;

        try (InputStream inStream = getContentResolver().openInputStream(uri);

             BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))) {

            while ((line = reader.readLine()) != null) {
                fileLines.add(line);
            }

        }

        return fileLines;
    }

    /**
     * Writes the rows to the last saved path, or to Pellet.csv in folder the first time, moving to
     * a numbered name when that file exists but cannot be read or written. The path actually
     * written is stored under "save" so loading and later saves use it, and the menu is updated so
     * the load item shows.
     */
    public void saveToFile() {

        StringBuilder sb = new StringBuilder();
        File fileSave = new File(folder, "Pellet.csv");
        String fileLoadName = prefs.getString("save", "");
        Objects.requireNonNull(fileLoadName);
        if (!fileLoadName.isEmpty()) {
            fileSave = new File(fileLoadName);
        }
        fileSave = uniqueFile(fileSave);

        String[] line;
        for (int i = 0; i < entries.size(); i++) {
            line = entries.get(i).split("#"); //       test#g#1.245
            sb.append(line[0]);
            sb.append(";");
            sb.append(line[1]);
            sb.append(";");
            sb.append(line[2]);
            sb.append("\n");
        }
        try {
            Log.i("Robyt", "file ricev = " + fileSave);
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileSave));

            bw.write(sb.toString());
            bw.close();

            prefsEditor.putString("save", fileSave.getAbsolutePath()).apply();
            Toast.makeText(this, R.string.salva_ok, Toast.LENGTH_SHORT).show();
            updateMenuVisibility();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.sav_fallito), Toast.LENGTH_SHORT).show();

        }
    }
}
