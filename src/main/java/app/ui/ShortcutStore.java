package app.ui;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The names (service keys or channel minitel ids) the app keeps shortcuts for, saved in the
 * "shortcuts" preferences as one ';'-separated list; each save replaces the list.
 */
public class ShortcutStore {

    static final String SECTION = "shortcuts";
    static final String KEY_NAMES = "names";

    public static void saveNames(ArrayList<String> names) {
        ArrayList<String> kept = new ArrayList<String>();
        if (names != null) {
            for (String name : names) {
                if (!TextUtils.isEmpty(name) && !kept.contains(name)) {
                    kept.add(name);
                }
            }
        }
        PreferenceUtils.putString(SECTION, KEY_NAMES, TextUtils.join(";", kept), true);
    }
}
