package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.elements.ElementFactory;
import app.model.Contact;
import app.ui.ProfileStore;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The signed-in user: their id (kept in the "current_user" preferences at sign-in), their stored
 * element, the time, and whether they are signed in, online and have their profile loaded.
 */
public class CurrentUser {

    static final String PREFS = "current_user";
    static final String KEY_ID = "user_id";

    private static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The current user's id, 0 when nobody signed in. */
    public static int getId() {
        return prefs().getInt(KEY_ID, 0);
    }

    public static void setId(int id) {
        prefs().edit().putInt(KEY_ID, id).apply();
    }

    /** The current user's element, null when nobody signed in. */
    public static Contact getCurrent() {
        int id = getId();
        return id > 0 ? (Contact) ElementFactory.create(id, ElementCodec.TYPE_USER) : null;
    }

    /** Signed in: a session token and a user id. */
    public static boolean isAuthorized() {
        return Logger.isActive() && getId() > 0;
    }

    /** The device has a working network connection. */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationCustom.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isProfileLoaded() {
        return ProfileStore.isLoaded();
    }

    /** Now, in epoch seconds. */
    public static int currentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The tail of an error message: the given reason, or the missing network when offline. */
    public static String formatErrorSuffix(String reason) {
        return isConnected() ? reason : " - нет подключения к сети";
    }
}
