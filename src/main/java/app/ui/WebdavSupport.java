package app.ui;

/**
 * Whether the public files (WebDAV) can be used: the account has them and a WebDAV server is set.
 */
public class WebdavSupport {

    public static boolean isWebdavSupported() {
        return ResourceStrings.isWebDavEnabled() && ResourceStrings.isAvailable();
    }
}
