package logging;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.LogUtils;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's session core: the auth token that sign-in stores, the times the app started and last
 * came to the foreground, and the log shortcuts that many classes call through it.
 */
public class Logger {

    static final String PREFS = "session";
    static final String KEY_TOKEN = "auth_token";

    private static String token = "";
    private static long startTime;
    private static long foregroundTime;

    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the stored session; called once from the application's onCreate. */
    public static void init() {
        startTime = System.currentTimeMillis();
        foregroundTime = startTime;
        token = prefs().getString(KEY_TOKEN, "");
        LogUtils.info("LOGGER", "session " + (isActive() ? "signed in" : "not signed in"));
    }

    /** True while a signed-in session holds a token. */
    public static boolean isActive() {
        return token != null && !token.isEmpty();
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String value) {
        token = value == null ? "" : value;
        prefs().edit().putString(KEY_TOKEN, token).apply();
    }

    public static void onForeground() {
        foregroundTime = System.currentTimeMillis();
        LogUtils.debug("LOGGER", "foreground after " + (foregroundTime - startTime) + " ms");
    }

    public static long getForegroundTime() {
        return foregroundTime;
    }
}
