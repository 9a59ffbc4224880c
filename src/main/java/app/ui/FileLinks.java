package app.ui;

/**
 * Addresses of files sent with messages: a path on the app's server becomes a full URL on it;
 * other addresses stay as they are.
 */
public class FileLinks {

    public static String resolve(String url) {
        if (url != null && url.startsWith("/") && !url.startsWith("//")) {
            String full = Settings.urlFor(url);
            return full.length() > 0 ? full : url;
        }
        return url;
    }
}
