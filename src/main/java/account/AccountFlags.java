package account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import app.ui.LogUtils;

/**
 * Flags of the signed-in account (its kind and the features the server turned on) and counters of
 * app events. Stored in the "account_flags" preferences; the sync after sign-in writes the flags.
 */
public class AccountFlags {

    static final String PREFS = "account_flags";

    private static final Set<String> flags = new HashSet<>();
    private static String accountKind = "";
    private static int versionCode;
    private static boolean upgraded;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void load(Context context) {
        SharedPreferences prefs = prefs(context);
        flags.clear();
        flags.addAll(prefs.getStringSet("flags", new HashSet<String>()));
        accountKind = prefs.getString("kind", "");
        versionCode = prefs.getInt("version_code", 0);
    }

    /** Notes the version that runs now; a different stored one means the app was updated. */
    public static synchronized void update(Context context) {
        int current = 0;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        upgraded = versionCode != 0 && versionCode != current;
        versionCode = current;
        prefs(context).edit().putInt("version_code", current).apply();
    }

    /** Counts an event and keeps the time it last happened. */
    public static void mark(Context context, String event) {
        SharedPreferences prefs = prefs(context);
        prefs.edit()
                .putInt("count_" + event, prefs.getInt("count_" + event, 0) + 1)
                .putLong("time_" + event, System.currentTimeMillis())
                .apply();
    }

    public static int getCount(Context context, String event) {
        return prefs(context).getInt("count_" + event, 0);
    }

    public static boolean wasUpgraded() {
        return upgraded;
    }

    public static synchronized void store(Context context, String kind, Set<String> values) {
        accountKind = kind == null ? "" : kind;
        flags.clear();
        if (values != null) {
            flags.addAll(values);
        }
        prefs(context).edit().putString("kind", accountKind).putStringSet("flags", new HashSet<>(flags)).apply();
    }

    public static synchronized boolean has(String flag) {
        return flags.contains(flag);
    }

    public static String getAccountKind() {
        return accountKind;
    }
}
