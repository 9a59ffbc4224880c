package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * Named key-value stores (for example the flags and reminders of notes, one store each, see
 * SettingsKeys). Changes are made between begin() and commit(); PreferenceCommitter.flush()
 * writes every opened store to disk at once.
 */
public class PreferenceStore {

    static final Map<String, Editor> opened = new HashMap<>();

    /** The store of that name (the same editor for each call with the name). */
    public static synchronized Editor open(String name) {
        Editor editor = opened.get(name);
        if (editor == null) {
            editor = new Editor(ApplicationCustom.getAppContext().getSharedPreferences("store_" + name, Context.MODE_PRIVATE));
            opened.put(name, editor);
        }
        return editor;
    }

    /** One store: reads at once, writes between begin() and commit(). */
    public static class Editor {
        final SharedPreferences prefs;
        private SharedPreferences.Editor edit;

        Editor(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public String getString(String key, String def) {
            return prefs.getString(key, def);
        }

        public synchronized void begin() {
            edit = prefs.edit();
        }

        /** Puts a value; without begin() it is written at once. */
        public synchronized void putString(String key, String value) {
            if (edit == null) {
                prefs.edit().putString(key, value).apply();
            } else {
                edit.putString(key, value);
            }
        }

        /** Applies the changes since begin(). */
        public synchronized void commit() {
            if (edit != null) {
                edit.apply();
                edit = null;
            }
        }
    }
}
