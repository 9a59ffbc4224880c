package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.StringUtils;
import core.CurrentUser;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's settings in named sections (INI-like): every value is kept as text, so a value put as
 * a number reads back as text too. The last argument of each call says whether the section is the
 * app's (true) or the signed-in user's own (false).
 */
public class PreferenceUtils {

    static SharedPreferences section(String section, boolean appWide) {
        String name = appWide ? "ini_" + section : "ini_" + section + "_u" + CurrentUser.getId();
        remember(name);
        return ApplicationCustom.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String section, String key, String def, boolean appWide) {
        return section(section, appWide).getString(key, def);
    }

    public static void putString(String section, String key, String value, boolean appWide) {
        section(section, appWide).edit().putString(key, value).apply();
    }

    /** "true"/"false"; anything else gives the default. */
    public static boolean getBoolean(String section, String key, boolean def, boolean appWide) {
        String v = getString(section, key, null, appWide);
        if ("true".equals(v)) {
            return true;
        }
        if ("false".equals(v)) {
            return false;
        }
        return def;
    }

    public static void putBoolean(String section, String key, boolean value, boolean appWide) {
        putString(section, key, String.valueOf(value), appWide);
    }

    /** The value as an int; the default when it is missing or not a number. */
    public static int getInt(String section, String key, int def, boolean appWide) {
        return StringUtils.parseInt(getString(section, key, null, appWide), def);
    }

    public static void putInt(String section, String key, int value, boolean appWide) {
        putString(section, key, String.valueOf(value), appWide);
    }

    public static void putFloat(String section, String key, float value, boolean appWide) {
        putString(section, key, String.valueOf(value), appWide);
    }

    // --- The list of the sections written (the tech info screen clears them, the ini screen shows them).

    static SharedPreferences index() {
        return ApplicationCustom.getAppContext().getSharedPreferences("ini_index", Context.MODE_PRIVATE);
    }

    private static void remember(String name) {
        java.util.Set<String> names = index().getStringSet("names", java.util.Collections.<String>emptySet());
        if (!names.contains(name)) {
            java.util.HashSet<String> copy = new java.util.HashSet<>(names);
            copy.add(name);
            index().edit().putStringSet("names", copy).apply();
        }
    }

    /** The names of the sections written so far ("ini_" + section, per user "_u" + id), sorted. */
    public static java.util.List<String> getSectionNames() {
        java.util.List<String> names = new java.util.ArrayList<>(index().getStringSet("names", java.util.Collections.<String>emptySet()));
        java.util.Collections.sort(names);
        return names;
    }

    /** A section's keys and values, by the name getSectionNames gives. */
    public static java.util.Map<String, ?> getValues(String name) {
        return ApplicationCustom.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }

    /** Removes every value of every section; returns how many sections were cleared. */
    public static int clearAll() {
        java.util.List<String> names = getSectionNames();
        for (String name : names) {
            ApplicationCustom.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        return names.size();
    }
}
