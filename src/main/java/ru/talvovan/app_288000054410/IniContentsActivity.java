package ru.talvovan.app_288000054410;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import app.ui.PreferenceUtils;
import app.ui.ViewUtils;

/**
 * Developer screen (from the font test): the app's settings as they are kept, section by section
 * ("[name]" and "key = value" lines, as in an ini file).
 */
public class IniContentsActivity extends BaseActivity {

    private TextView contentsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        contentsText = new TextView(this);
        int padding = ViewUtils.dpToPx(10, this);
        contentsText.setPadding(padding, padding, padding, padding);
        contentsText.setTextIsSelectable(true);
        scroll.addView(contentsText);
        setContentView(scroll);
    }

    @Override
    public void onResume() {
        super.onResume();
        contentsText.setText(describe());
    }

    /** The sections and their values, keys sorted; a note when there is nothing kept. */
    static String describe() {
        StringBuilder text = new StringBuilder();
        for (String name : PreferenceUtils.getSectionNames()) {
            Map<String, ?> values = new TreeMap<>(PreferenceUtils.getValues(name));
            if (values.isEmpty()) {
                continue;
            }
            text.append('[').append(name).append("]\n");
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                text.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
            text.append('\n');
        }
        return text.length() == 0 ? "Настройки пусты" : text.toString();
    }

    @Override
    public String getPageTitle() {
        return "INI";
    }
}
