package app.ui;

/**
 * Tells the app's own links (on its server) from outside ones.
 */
public class UrlChecker {

    public static boolean isInternal(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        if (!url.contains("://")) {
            return url.startsWith("/");
        }
        String address = Settings.getServerAddress();
        return address.length() > 0 && (url.equals(address) || url.startsWith(address + "/") || url.startsWith(address + "?"));
    }
}
