package app.ui;

/**
 * Makes a link the server gave (a file's info page and the like) openable: a path on the server
 * gets the server's address in front; a full URL stays as it is.
 */
public class UrlBuilder {

    public static String build(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        if (url.contains("://")) {
            return url;
        }
        String address = Settings.getServerAddress();
        if (address.length() == 0) {
            return url;
        }
        return address + (url.startsWith("/") ? url : "/" + url);
    }
}
