package util;

import app.ui.Settings;

/**
 * Web pages of the server that the app opens in its web view.
 */
public class WebUrls {

    /** The page that creates a new channel. */
    public static String getNewChannelUrl() {
        return Settings.urlFor("/web/channel/new");
    }
}
