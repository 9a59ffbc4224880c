package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import logging.Logger;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The server setting: the address of the app's server ("http://127.0.0.1:8686" and the like), kept
 * in the "server" preferences. Every server URL of the app is built on it; with no address set the
 * URLs are empty and no request is made.
 */
public class Settings {

    static final String PREFS = "server";
    static final String KEY_ADDRESS = "address";

    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The server's address without a trailing slash, or "" when none is set. */
    public static String getServerAddress() {
        String address = prefs().getString(KEY_ADDRESS, "");
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    public static void setServerAddress(String address) {
        prefs().edit().putString(KEY_ADDRESS, address == null ? "" : address.trim()).apply();
    }

    /** The address plus path, or "" when no address is set. */
    public static String urlFor(String path) {
        String address = getServerAddress();
        return address.length() == 0 ? "" : address + path;
    }

    /**
     * The element lookup URL, already carrying its query (callers append "&name=value"), with the
     * session's token; "" when no address is set.
     */
    public static String getBaseUrl() {
        String url = urlFor("/api/element");
        return url.length() == 0 ? "" : url + "?auth_token=" + encode(Logger.getToken());
    }

    /** A query parameter value, URL-encoded as UTF-8. */
    public static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
