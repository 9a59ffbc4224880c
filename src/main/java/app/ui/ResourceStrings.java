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

    // ---- WebDAV public files: the server setting and its credentials ----

    static final String PREFS_WEBDAV = "webdav";
    static final String KEY_URL = "url";
    static final String KEY_LOGIN = "login";
    static final String KEY_PASSWORD = "password";
    static final String KEY_EXTRA = "configs";

    /**
     * One WebDAV server: its root URL, its kind ("webdav") and the login and password sent to it.
     * An empty root URL stands for the app's own WebDAV server (the setting).
     */
    public static class ResourceConfig {
        public final String rootUrl;
        public final String kind;
        public final String login;
        public final String password;

        public ResourceConfig(String rootUrl, String kind, String login, String password) {
            this.rootUrl = trimSlash(rootUrl);
            this.kind = kind;
            this.login = login;
            this.password = password;
        }

        /** The server's root URL, no trailing slash. */
        public String getRootUrl() {
            return rootUrl;
        }

        /** The base every folder URL of the app is built on: the root URL. */
        public String getBaseUrl() {
            return rootUrl;
        }

        public boolean hasCredentials() {
            return login != null && login.length() > 0 && password != null;
        }
    }

    static android.content.SharedPreferences webdavPrefs() {
        return ru.talvovan.app_288000054410.ApplicationCustom.getAppContext()
                .getSharedPreferences(PREFS_WEBDAV, android.content.Context.MODE_PRIVATE);
    }

    static String trimSlash(String url) {
        String s = url == null ? "" : url.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** The WebDAV server setting ("http://127.0.0.1:8687/webdav" and the like), "" when unset. */
    public static String getServerUrl() {
        return trimSlash(webdavPrefs().getString(KEY_URL, ""));
    }

    public static void setServerUrl(String url) {
        webdavPrefs().edit().putString(KEY_URL, trimSlash(url)).apply();
    }

    /** Whether a WebDAV server is set, so folder URLs can be built. */
    public static boolean isAvailable() {
        return getServerUrl().length() > 0;
    }

    /** The config of the app's WebDAV server (session 0), or null when no server is set. */
    public static ResourceConfig getConfig() {
        return getConfig(0);
    }

    /**
     * The config of a session: 0 is the app's server with the stored credentials, 1.. the other
     * servers added with addConfig; null for an unknown index.
     */
    public static synchronized ResourceConfig getConfig(int index) {
        if (index == 0) {
            if (!isAvailable()) {
                return null;
            }
            android.content.SharedPreferences prefs = webdavPrefs();
            return new ResourceConfig(getServerUrl(), FLAG_WEBDAV, prefs.getString(KEY_LOGIN, ""), prefs.getString(KEY_PASSWORD, ""));
        }
        java.util.ArrayList<ResourceConfig> extra = loadExtra();
        return index > 0 && index <= extra.size() ? extra.get(index - 1) : null;
    }

    /**
     * Stores a config's credentials: an empty root URL (or the setting's own) sets those of the
     * app's server, another root replaces or adds that server's config.
     */
    public static synchronized void addConfig(ResourceConfig config) {
        if (config == null) {
            return;
        }
        if (config.rootUrl.length() == 0 || config.rootUrl.equals(getServerUrl())) {
            webdavPrefs().edit().putString(KEY_LOGIN, config.login).putString(KEY_PASSWORD, config.password).apply();
            return;
        }
        java.util.ArrayList<ResourceConfig> extra = loadExtra();
        for (int i = extra.size() - 1; i >= 0; i--) {
            if (extra.get(i).rootUrl.equals(config.rootUrl)) {
                extra.remove(i);
            }
        }
        extra.add(config);
        org.json.JSONArray list = new org.json.JSONArray();
        for (ResourceConfig c : extra) {
            list.put(new org.json.JSONArray().put(c.rootUrl).put(c.kind).put(c.login).put(c.password));
        }
        webdavPrefs().edit().putString(KEY_EXTRA, list.toString()).apply();
    }

    static java.util.ArrayList<ResourceConfig> loadExtra() {
        java.util.ArrayList<ResourceConfig> result = new java.util.ArrayList<ResourceConfig>();
        try {
            org.json.JSONArray list = new org.json.JSONArray(webdavPrefs().getString(KEY_EXTRA, "[]"));
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONArray c = list.getJSONArray(i);
                result.add(new ResourceConfig(c.optString(0), c.optString(1), c.optString(2), c.optString(3)));
            }
        } catch (org.json.JSONException e) {
            LogUtils.warn("WEBDAV", "bad configs: " + e.getMessage());
        }
        return result;
    }

    /** The session whose root holds the URL (the longest root wins), or -1. */
    public static synchronized int findSession(String url) {
        if (url == null) {
            return -1;
        }
        int best = -1;
        int bestLength = -1;
        for (int i = 0; ; i++) {
            ResourceConfig config = getConfig(i);
            if (config == null) {
                if (i == 0) {
                    continue;
                }
                break;
            }
            String root = config.rootUrl;
            if ((url.equals(root) || url.startsWith(root + "/")) && root.length() > bestLength) {
                best = i;
                bestLength = root.length();
            }
        }
        return best;
    }

    /**
     * The full URL of a folder: a URL already under the session's root as it is, a path
     * ("/users/7") on the session's root; null when either is missing.
     */
    public static String resolveUrl(String url, int session) {
        if (url == null || url.length() == 0) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        ResourceConfig config = getConfig(session);
        if (config == null) {
            return null;
        }
        return config.rootUrl + (url.startsWith("/") ? "" : "/") + url;
    }

    /** A folder URL as shown: its path under the server's root, "/" for the root itself. */
    public static String getDisplayName(String url) {
        if (url == null) {
            return "";
        }
        int session = findSession(url);
        ResourceConfig config = session < 0 ? null : getConfig(session);
        String path = config == null ? url : url.substring(config.rootUrl.length());
        return path.length() == 0 ? "/" : path;
    }

    /** The folder names under the server's root: users' folders, the organization's, groups'. */
    public static String getUsersRoot() {
        return "users";
    }

    public static String getOrganizationRoot() {
        return "organization";
    }

    public static String getGroupsRoot() {
        return "groups";
    }

    /** The current user's own folder, as shown: "/users/<id>". */
    public static String getUserLocalPath() {
        return "/" + getUsersRoot() + "/" + core.CurrentUser.getId();
    }
}
