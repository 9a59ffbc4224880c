package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.element.ServiceItem;
import logging.Logger;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app settings the server gives before or besides a profile: the company name, the start
 * page (links or an app URL), the services shown in services mode and a guest auth token. Kept in
 * the "app_settings" preferences; reload() reads them.
 */
public class SettingsStore {

    static final String PREFS = "app_settings";

    private static boolean loaded;
    private static String companyName = "";
    private static String authToken;
    private static Entry current;
    private static String serviceKeys = "";

    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the stored settings; without force only the first time. */
    public static synchronized void reload(boolean force) {
        if (loaded && !force) {
            return;
        }
        SharedPreferences p = prefs();
        companyName = p.getString("company_name", "");
        authToken = p.getString("auth_token", null);
        serviceKeys = p.getString("service_keys", "");
        current = p.contains("homepage_mode")
                ? new Entry(p.getInt("homepage_mode", 0), p.getString("image_url", ""), p.getString("title", ""),
                        p.getString("app_url", ""))
                : null;
        loaded = true;
    }

    public static String getCompanyName() {
        reload(false);
        return companyName;
    }

    /** The guest token, null when the settings carry none. */
    public static String getAuthToken() {
        reload(false);
        return authToken;
    }

    /** The start-page settings, null when none are stored. */
    public static Entry getCurrent() {
        reload(false);
        return current;
    }

    /** The services of services mode, in their stored order, each read from the store. */
    public static ArrayList<ServiceItem> getServiceItems() {
        reload(false);
        ArrayList<ServiceItem> items = new ArrayList<>();
        for (String key : serviceKeys.split(";")) {
            Logger.ElementKey k = model.ElementCodec.parseKey(key);
            if (k != null) {
                ServiceItem item = new ServiceItem(k.first, k.second, "");
                item.load();
                items.add(item);
            }
        }
        return items;
    }

    /** Asks for the settings to be fetched again at the next sync. */
    public static void setRefreshPending(boolean pending) {
        prefs().edit().putBoolean("refresh_pending", pending).apply();
    }

    /** Notes that the start page now shows these settings. */
    public static void setActive(boolean active) {
        prefs().edit().putBoolean("active", active).apply();
    }

    /** The start page: 0 links on the brand image, 1 the app URL. */
    public static class Entry {
        private final int homepageMode;
        private final String imageUrl;
        private final String title;
        private final String appUrl;

        Entry(int homepageMode, String imageUrl, String title, String appUrl) {
            this.homepageMode = homepageMode;
            this.imageUrl = imageUrl;
            this.title = title;
            this.appUrl = appUrl;
        }

        public int getHomepageMode() {
            return homepageMode;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getAppUrl() {
            return appUrl;
        }
    }
}
