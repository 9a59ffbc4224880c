/*
 * Wraps Bundle and Intent extras access so that a null bundle, intent or key never throws and
 * falls back to a default. Each Intent overload hands intent.getExtras() to its Bundle twin, so
 * both follow the same rules. The get* methods accept a value stored under another type where they
 * can convert it. The read* methods call the matching get* and add the presence flag. copyExtra
 * and toDebugString turn values into text for maps and logs.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * Null-safe reads and writes of bundles and intent extras: a missing bundle or key gives the
 * default. The read* methods also tell whether the key was there (BundleValue.found), so a
 * restored state only replaces what was saved.
 */
public class BundleUtils {

    /** The result of a presence-aware read. Only the field of the type read is set. */
    public static class BundleValue {
        /**
         * Set only from containsKey, so it is true even when the stored value was null or could
         * not be converted and the value field holds the default.
         */
        public boolean found;
        public String stringValue;
        public boolean booleanValue;
        public int intValue;
    }

    public static String getString(Bundle bundle, String key, String def) {
        if (bundle == null || key == null || !bundle.containsKey(key)) {
            return def;
        }
        // Any stored type is turned into text, for example an Integer 5 gives "5"; a key that is
        // present but holds null gives def.
        Object value = bundle.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public static String getString(Intent intent, String key, String def) {
        return getString(intent == null ? null : intent.getExtras(), key, def);
    }

    public static int getInt(Bundle bundle, String key, int def) {
        if (bundle == null || key == null || !bundle.containsKey(key)) {
            return def;
        }
        Object value = bundle.get(key);
        // Any Number is narrowed with intValue, so a Long of 4294967297 (2^32 + 1) comes back as
        // 1.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Trimming lets " 42 " give 42; "4.2" or "" throws and falls back to def.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static int getInt(Intent intent, String key, int def) {
        return getInt(intent == null ? null : intent.getExtras(), key, def);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        if (bundle == null || key == null || !bundle.containsKey(key)) {
            return def;
        }
        Object value = bundle.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // parseBoolean gives true only for "true" in any case, so "yes" or "1" give false
            // rather than def.
            return Boolean.parseBoolean((String) value);
        }
        // Values of any other type, such as an Integer, give the default.
        return def;
    }

    public static boolean getBoolean(Intent intent, String key, boolean def) {
        return getBoolean(intent == null ? null : intent.getExtras(), key, def);
    }

    public static void putString(Bundle bundle, String key, String value) {
        if (bundle != null && key != null) {
            // A null value is still stored under the key, so the key reads as present while
            // getString returns def for it.
            bundle.putString(key, value);
        }
    }

    public static void putString(Intent intent, String key, String value) {
        if (intent != null && key != null) {
            intent.putExtra(key, value);
        }
    }

    public static void putInt(Bundle bundle, String key, int value) {
        if (bundle != null && key != null) {
            bundle.putInt(key, value);
        }
    }

    public static void putInt(Intent intent, String key, int value) {
        if (intent != null && key != null) {
            intent.putExtra(key, value);
        }
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        if (bundle != null && key != null) {
            bundle.putBoolean(key, value);
        }
    }

    public static void putBoolean(Intent intent, String key, boolean value) {
        if (intent != null && key != null) {
            intent.putExtra(key, value);
        }
    }

    /** Copies one extra, as text, into the map when the bundle has it. */
    public static void copyExtra(Bundle bundle, HashMap<String, String> map, String key) {
        // Keys that are missing or hold null are skipped, so the map never receives the text
        // "null".
        if (bundle != null && map != null && key != null && bundle.containsKey(key)) {
            Object value = bundle.get(key);
            if (value != null) {
                map.put(key, String.valueOf(value));
            }
        }
    }

    public static void copyExtra(Intent intent, HashMap<String, String> map, String key) {
        copyExtra(intent == null ? null : intent.getExtras(), map, key);
    }

    /** The keys and values, sorted by key, for the log. */
    public static String toDebugString(Bundle bundle) {
        if (bundle == null) {
            return "(null)";
        }
        StringBuilder out = new StringBuilder("{");
        // Sorting the keys keeps the output order the same from run to run for the same content.
        for (String key : new TreeSet<>(bundle.keySet())) {
            // Length above 1 means an entry already follows the "{", so the separator goes before
            // every entry but the first, giving "{a=1, b=2}".
            if (out.length() > 1) {
                out.append(", ");
            }
            out.append(key).append('=').append(bundle.get(key));
        }
        return out.append('}').toString();
    }

    public static BundleValue readString(Bundle bundle, String key, String def) {
        BundleValue result = new BundleValue();
        // Uses the same test as the guard in getString, so found is false exactly when getString
        // skipped the bundle.
        result.found = bundle != null && key != null && bundle.containsKey(key);
        result.stringValue = getString(bundle, key, def);
        return result;
    }

    public static BundleValue readBoolean(Bundle bundle, String key, boolean def) {
        BundleValue result = new BundleValue();
        result.found = bundle != null && key != null && bundle.containsKey(key);
        result.booleanValue = getBoolean(bundle, key, def);
        return result;
    }

    public static BundleValue readInt(Bundle bundle, String key, int def) {
        BundleValue result = new BundleValue();
        result.found = bundle != null && key != null && bundle.containsKey(key);
        result.intValue = getInt(bundle, key, def);
        return result;
    }
}
