package logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.LogUtils;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's session core: the auth token that sign-in stores, the times the app started and last
 * came to the foreground, the modes the account runs in (service, limited, read-only), the log and
 * timing shortcuts that many classes call through it, API-level checks and URL helpers. Nested: the
 * two-number key ElementKey (with its MessageIdSet) and the view tag ElementTag.
 */
public class Logger {

    static final String PREFS = "session";
    static final String KEY_TOKEN = "auth_token";

    /** Mode names kept in the session preferences; the sync after sign-in sets them. */
    public static final String MODE_SERVICES = "mode_services";
    public static final String MODE_LIMITED = "mode_limited";
    public static final String MODE_READ_ONLY = "mode_read_only";
    public static final String MODE_APP_SETTINGS = "mode_app_settings";
    public static final String MODE_HIDE_CONTACTS_STATUS = "mode_hide_contacts_status";

    /** Seconds from 1970-01-01 to 2010-01-01 UTC: the store keeps times counted from 2010. */
    public static final long DB_EPOCH = 1262304000L;

    private static String token = "";
    private static long startTime;
    private static long foregroundTime;
    private static final Map<String, Long> timings = new LinkedHashMap<>();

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

    // ---- modes of the account ----

    /** Sets one of the MODE_* flags (the sync after sign-in does this). */
    public static void setMode(String mode, boolean on) {
        prefs().edit().putBoolean(mode, on).apply();
    }

    static boolean mode(String mode) {
        return prefs().getBoolean(mode, false);
    }

    /** The account sees only its services (the channels list shows the service items). */
    public static boolean isServicesMode() {
        return mode(MODE_SERVICES);
    }

    /** Limited accounts have no feed and no public files. */
    public static boolean isLimitedMode() {
        return mode(MODE_LIMITED);
    }

    /** Read-only accounts may not change lists (no move, no remove). */
    public static boolean isReadOnly() {
        return mode(MODE_READ_ONLY);
    }

    /** The start page follows the app settings (SettingsStore) rather than the profile. */
    public static boolean usesAppSettings() {
        return mode(MODE_APP_SETTINGS);
    }

    public static boolean isContactsStatusHidden() {
        return mode(MODE_HIDE_CONTACTS_STATUS);
    }

    /** True when no network is connected. */
    public static boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationCustom.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    public static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /** A phone rather than a tablet: the smallest screen side is under 600 dp. */
    public static boolean isPhone() {
        return ApplicationCustom.getAppContext().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isDebugBuild() {
        return (ApplicationCustom.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Logs the element whose screen is open now (null when none). */
    public static void setCurrentElement(ElementCodec element) {
        log("LOGGER", "current element " + (element == null ? "(none)" : ElementCodec.serialize(element)));
    }

    // ---- log ----

    public static void log(String tag, String message) {
        LogUtils.debug(tag, message);
    }

    public static void warn(String tag, String message) {
        LogUtils.warn(tag, message);
    }

    /** A field that should be set was null when the named step ran. */
    public static void logNull(String name, String where) {
        LogUtils.warn("NULL", name + " is null in " + where);
    }

    public static void logException(Throwable e) {
        LogUtils.logException(e);
    }

    /** Writes an element's key and title. */
    public static void logElement(ElementCodec element) {
        if (element == null) {
            LogUtils.debug("ELEMENT", "(null)");
        } else {
            LogUtils.debug("ELEMENT", ElementCodec.serialize(element) + " " + element.getTitle());
        }
    }

    /**
     * Times a step: called with 0 at the start it returns the current time; called again with that
     * time it adds the time passed to the label's total and returns the current time.
     */
    public static long timing(String label, long start) {
        long now = System.currentTimeMillis();
        if (start > 0) {
            synchronized (timings) {
                Long total = timings.get(label);
                timings.put(label, (total == null ? 0 : total) + (now - start));
            }
        }
        return now;
    }

    /** Writes the collected step times to the log and starts over. */
    public static void flush() {
        StringBuilder line = new StringBuilder();
        synchronized (timings) {
            for (Map.Entry<String, Long> e : timings.entrySet()) {
                line.append(e.getKey()).append('=').append(e.getValue()).append("ms ");
            }
            timings.clear();
        }
        if (line.length() > 0) {
            LogUtils.info("TIMING", line.toString().trim());
        }
    }

    // ---- elements ----

    /** Fills the element from the store when it is there. */
    public static void ensureLoaded(ElementCodec element) {
        if (element != null && !element.load()) {
            log("LOGGER", "not stored: " + ElementCodec.serialize(element));
        }
    }

    /** One long id made of two ints (list row ids). */
    public static long makeId(int high, int low) {
        return ((long) high << 32) | (low & 0xffffffffL);
    }

    // ---- times ----

    /** Epoch seconds to milliseconds. */
    public static long toTimestamp(long seconds) {
        return seconds * 1000L;
    }

    /** A store time (seconds from 2010-01-01 UTC) to epoch milliseconds. */
    public static long fromDbTime(long dbSeconds) {
        return (dbSeconds + DB_EPOCH) * 1000L;
    }

    /** Epoch seconds to the store's form: seconds from 2010-01-01 UTC. */
    public static int formatDate(int epochSeconds) {
        return (int) (epochSeconds - DB_EPOCH);
    }

    /** The store's form (seconds from 2010-01-01 UTC) back to epoch seconds. */
    public static long toMillis(int dbSeconds) {
        return dbSeconds + DB_EPOCH;
    }

    // ---- URLs ----

    /** Trims the URL and gives it https:// when it has no scheme; "" for null. */
    public static String prepareUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.isEmpty() || u.contains("://")) {
            return u;
        }
        return "https://" + u;
    }

    /**
     * Fills a server URL template: __TOKEN__ becomes the auth token and __TIME__ the epoch
     * seconds. A template with a placeholder left, or with no token for __TOKEN__, gives "".
     */
    public static String resolveUrl(String template) {
        if (template == null) {
            return "";
        }
        String url = template;
        if (url.contains("__TOKEN__")) {
            if (!isActive()) {
                return "";
            }
            url = url.replace("__TOKEN__", Uri.encode(token));
        }
        url = url.replace("__TIME__", String.valueOf(System.currentTimeMillis() / 1000));
        if (url.matches(".*__[A-Z_]+__.*")) {
            return "";
        }
        return prepareUrl(url);
    }

    /** A local path as a file:// URL; URLs with a scheme stay as they are. */
    public static String toFileUrl(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (path.contains("://")) {
            return path;
        }
        return Uri.fromFile(new java.io.File(path)).toString();
    }

    /** The MD5 digest of the text's UTF-8 bytes (request signatures). */
    public static byte[] digest(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }

    // ---- nested types ----

    /** Two numbers that name something: an element (type, id) or a message (ser, num). */
    public static class ElementKey {
        public int first;
        public int second;

        public ElementKey(int first, int second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElementKey)) {
                return false;
            }
            ElementKey k = (ElementKey) o;
            return k.first == first && k.second == second;
        }

        @Override
        public int hashCode() {
            return first * 31 + second;
        }

        @Override
        public String toString() {
            return first + ":" + second;
        }

        /** A set of message keys (for example the messages to highlight). */
        public static class MessageIdSet {
            private final HashSet<ElementKey> keys = new HashSet<>();

            public void add(int first, int second) {
                keys.add(new ElementKey(first, second));
            }

            public boolean contains(int first, int second) {
                return keys.contains(new ElementKey(first, second));
            }

            public int size() {
                return keys.size();
            }
        }
    }

    /** The tag a message's views carry: the message key and its date. */
    public static class ElementTag {
        public final int type;
        public final int id;
        public final int date;

        public ElementTag(int type, int id, int date) {
            this.type = type;
            this.id = id;
            this.date = date;
        }
    }
}
