package ru.talvovan.app_288000054410.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.LogUtils;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * What the update check found: a newer version of the app, whether the user has seen the notice
 * and whether the update is required. Kept in the "app_flags" preferences.
 */
public class AppFlags {

    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences("app_flags", Context.MODE_PRIVATE);
    }

    static int currentVersionCode() {
        Context context = ApplicationCustom.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogUtils.logException(e);
            return 0;
        }
    }

    /** Notes the newest version the server offers. */
    public static void setNewVersion(int versionCode, boolean required) {
        prefs().edit().putInt("new_version", versionCode).putBoolean("required", required).apply();
    }

    public static boolean isNewVersionAvailable() {
        return prefs().getInt("new_version", 0) > currentVersionCode();
    }

    public static boolean isNewVersionSeen() {
        int newVersion = prefs().getInt("new_version", 0);
        return newVersion > 0 && prefs().getInt("seen_version", 0) >= newVersion;
    }

    public static boolean isNewVersionRequired() {
        return isNewVersionAvailable() && prefs().getBoolean("required", false);
    }
}
