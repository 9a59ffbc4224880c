package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.element.ServiceItem;
import logging.Logger;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app settings the server gives before or besides a profile: the company name, the start
 * page (links or an app URL), the services shown in services mode and a guest auth token. They come
 * with the sync's answer and from /api/app_settings, are kept in the "app_settings" preferences by
 * save(), and reload() reads them.
 */
public class SettingsStore {

    static final String PREFS = "app_settings";

    private static boolean loaded;
    private static String companyName = "";
    private static String authToken;
    private static Entry current;
    private static String serviceKeys = "";
    /** Held by a fetch from its request to its save and by every save, so an older answer is not kept over a newer one. */
    private static final Object FETCH = new Object();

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

    /**
     * Keeps the settings the server gave (JSON: company_name, auth_token, services as "type:id" keys,
     * homepage_mode, image_url, title, app_url; null for none) and, when they changed, sends message
     * 185 to the open screens.
     */
    public static void save(JSONObject settings) {
        JSONObject s = settings == null ? new JSONObject() : settings;
        JSONArray services = s.optJSONArray("services");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; services != null && i < services.length(); i++) {
            keys.append(i > 0 ? ";" : "").append(services.optString(i));
        }
        SharedPreferences.Editor editor = prefs().edit().putString("company_name", s.optString("company_name", ""))
                .putString("service_keys", keys.toString());
        editor = s.has("auth_token") ? editor.putString("auth_token", s.optString("auth_token")) : editor.remove("auth_token");
        editor = s.has("homepage_mode")
                ? editor.putInt("homepage_mode", s.optInt("homepage_mode")).putString("image_url", s.optString("image_url", ""))
                        .putString("title", s.optString("title", "")).putString("app_url", s.optString("app_url", ""))
                : editor.remove("homepage_mode");
        boolean changed;
        synchronized (FETCH) {
            Map<String, ?> before = new HashMap<>(prefs().getAll());
            editor.commit();
            changed = !before.equals(prefs().getAll());
            reload(true);
        }
        if (changed) {
            MessageActions.send(185);
        }
    }

    /** With true, fetches the settings again in the background and keeps them as save() does. */
    public static void setRefreshPending(boolean pending) {
        if (pending) {
            new Task() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (FETCH) {
                        ServerResponse response = new ServerRequest("/api/app_settings", null, null).execute();
                        if (response.isSuccess()) {
                            save(response.data.optJSONObject("app_settings"));
                        }
                    }
                    return null;
                }
            }.execute();
        }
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
