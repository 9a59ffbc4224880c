/*
 * Builds its layout in code: a table list above a scrolling text area, each taking half the
 * height. onResume reloads the table names from sqlite_master each time the screen comes back,
 * refilling the tables list and the adapter together. A tap takes the name from tables by
 * position, not from the adapter label, because the label also carries the row count. describeRows
 * reads at most ROWS_SHOWN rows.
 */
package ru.talvovan.app_288000054410;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.db.DatabaseHelper;
import app.db.ElementRepository;
import app.ui.ViewUtils;

/**
 * Developer screen (from the font test): the tables of the app's database with their row counts;
 * a tap on a table shows its first rows.
 */
public class AndroidDatabaseManager extends BaseActivity {

    /**
     * Caps the rows describeRows reads through LIMIT, so a large table still gives bounded text.
     */
    static final int ROWS_SHOWN = 50;

    /**
     * Holds the plain names in the same order as the adapter's entries, so a list position indexes
     * both.
     */
    private final ArrayList<String> tables = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView rowsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // rowsText is assigned further down in onCreate, before any tap can arrive.
                rowsText.setText(describeRows(tables.get(position)));
            }
        });
        // A height of 0 with weight 1 on both children splits the space evenly.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        ScrollView scroll = new ScrollView(this);
        rowsText = new TextView(this);
        int padding = ViewUtils.dpToPx(8, this);
        rowsText.setPadding(padding, padding, padding, padding);
        scroll.addView(rowsText);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are cleared first, so a second resume does not append duplicate entries.
        tables.clear();
        adapter.clear();
        // Filtering on type "table" leaves out indexes, views and triggers.
        Cursor c = DatabaseHelper.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", "table");
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String table : tables) {
            adapter.add(table + " (" + countRows(table) + ")");
        }
    }

    /** Table names come from sqlite_master and are quoted; they cannot be query parameters. */
    private static String quoted(String table) {
        // Embedded quotes are doubled: a table named a"b becomes "a""b".
        return "\"" + table.replace("\"", "\"\"") + "\"";
    }

    /**
     * One COUNT query runs per table on each resume.
     */
    static int countRows(String table) {
        return ElementRepository.intOf("SELECT COUNT(*) FROM " + quoted(table));
    }

    /** The table's columns and its first rows, one line each. */
    static String describeRows(String table) {
        StringBuilder text = new StringBuilder(table).append('\n');
        Cursor c = DatabaseHelper.rawQuery("SELECT * FROM " + quoted(table) + " LIMIT " + ROWS_SHOWN);
        try {
            // The header line of column names appears even when the table has no rows.
            text.append(android.text.TextUtils.join(" | ", c.getColumnNames())).append('\n');
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Blob cells show "[blob]" instead of their bytes read as text; a row (1, "x")
                    // prints "1 | x".
                    text.append(i == 0 ? "" : " | ").append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "[blob]" : c.getString(i));
                }
                text.append('\n');
            }
        } finally {
            c.close();
        }
        return text.toString();
    }

    @Override
    public String getPageTitle() {
        return "База данных";
    }
}
