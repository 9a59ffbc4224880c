package app.common;

/**
 * Names of the per-kind settings stores (PreferenceStore): one store for each element type and
 * subtype, for example notes' flags (3, 65) and notes' reminders (3, 67).
 */
public class SettingsKeys {

    public static String keyFor(int type, int subtype) {
        return "el_settings_" + type + "_" + subtype;
    }
}
