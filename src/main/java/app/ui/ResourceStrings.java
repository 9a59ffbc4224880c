package app.ui;

import account.AccountFlags;

/**
 * The settings of the file resources: whether the account has shared files and WebDAV, as the
 * server turned them on (account flags "files" and "webdav").
 */
public class ResourceStrings {

    public static final String FLAG_FILES = "files";
    public static final String FLAG_WEBDAV = "webdav";

    public static boolean isFilesEnabled() {
        return AccountFlags.has(FLAG_FILES);
    }

    public static boolean isWebDavEnabled() {
        return AccountFlags.has(FLAG_WEBDAV);
    }
}
