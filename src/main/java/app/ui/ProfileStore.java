package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The signed-in user's profile as the server last gave it: company name, brand image, start-page
 * links, their text colour and the web app URL. Kept in the "profile" preferences; load() reads it at start.
 */
public class ProfileStore {

    static final String PREFS = "profile";

    private static boolean loaded;
    private static String companyName = "";
    private static String imageUrl = "";
    private static String links = "";
    private static String appUrl = "";
    private static String fontColour = "";

    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void load() {
        SharedPreferences prefs = prefs();
        loaded = prefs.getBoolean("loaded", false);
        companyName = prefs.getString("company_name", "");
        imageUrl = prefs.getString("image_url", "");
        links = prefs.getString("links", "");
        appUrl = prefs.getString("app_url", "");
        fontColour = prefs.getString("font_color", "");
    }

    public static synchronized void save(String company, String image, String linksJson, String url, String colour) {
        prefs().edit().putBoolean("loaded", true).putString("company_name", company)
                .putString("image_url", image).putString("links", linksJson).putString("app_url", url)
                .putString("font_color", colour).apply();
        load();
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static String getCompanyName() {
        return companyName;
    }

    public static String getImageUrl() {
        return imageUrl;
    }

    public static boolean hasLinks() {
        return links != null && !links.isEmpty();
    }

    public static boolean hasAppUrl() {
        return appUrl != null && !appUrl.isEmpty();
    }

    /** The start-page links as the server gave them (a JSON array of {title, url}). */
    public static String getLinks() {
        return links;
    }

    public static String getAppUrl() {
        return appUrl;
    }

    /** The start-page links' text colour ("#RRGGBB"); "" when the company chose none. */
    public static String getFontColour() {
        return fontColour;
    }
}
