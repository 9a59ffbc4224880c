package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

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
        String v = getString(section, key, null, appWide);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void putInt(String section, String key, int value, boolean appWide) {
        putString(section, key, String.valueOf(value), appWide);
    }

    public static void putFloat(String section, String key, float value, boolean appWide) {
        putString(section, key, String.valueOf(value), appWide);
    }
}
