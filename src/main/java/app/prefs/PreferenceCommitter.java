package app.prefs;

/**
 * Writes the opened PreferenceStores to disk now (their commits only apply in the background).
 */
public class PreferenceCommitter {

    public static void flush() {
        synchronized (PreferenceStore.class) {
            for (PreferenceStore.Editor editor : PreferenceStore.opened.values()) {
                editor.commit();
                editor.prefs.edit().commit();
            }
        }
    }
}
