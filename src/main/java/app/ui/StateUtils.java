package app.ui;

import app.db.ElementRepository;

/**
 * The app's state the main menu shows beside the new-version mark: the changes saved here and not
 * yet sent to the server.
 */
public class StateUtils {

    public static int getChangesCount() {
        return ElementRepository.intOf("SELECT COUNT(*) FROM changes WHERE sent = ?", "0");
    }

    // --- The direct update (the about screen's update area): when the server offers a newer
    // version, the package at the account's update URL is downloaded and handed to the installer.

    /** No newer version known. */
    public static final int UPDATE_NONE = -1;
    /** The server offers a newer version. */
    public static final int UPDATE_AVAILABLE = 0;
    /** The package is downloaded and was handed to the installer. */
    public static final int UPDATE_DOWNLOADED = 1;

    private static volatile boolean running;
    private static volatile int downloaded = UPDATE_NONE;
    private static volatile android.content.Context updateContext;

    /** -1 while no newer version is known, 0 when one is offered, 1 once its package is downloaded. */
    public static int getUpdateStatus() {
        if (!ru.talvovan.app_288000054410.utils.AppFlags.isNewVersionAvailable()) {
            return UPDATE_NONE;
        }
        return downloaded == UPDATE_DOWNLOADED ? UPDATE_DOWNLOADED : UPDATE_AVAILABLE;
    }

    public static boolean isRunning() {
        return running;
    }

    /** The screen the installer is started from. */
    public static void setContext(android.content.Context context) {
        updateContext = context;
    }

    /** Downloads the package in the background; the screens hear of the change as message 3 / 7. */
    public void execute() {
        final String url = account.AccountFlags.getUpdatePackageUrl();
        if (running || url == null || url.length() == 0) {
            return;
        }
        running = true;
        MessageActions.send(3, 7, 0, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                java.io.File file = download(url);
                running = false;
                if (file != null) {
                    downloaded = UPDATE_DOWNLOADED;
                    install(file);
                }
                MessageActions.send(3, 7, 0, null);
            }
        }, "update").start();
    }

    private static java.io.File download(String url) {
        android.content.Context context = ru.talvovan.app_288000054410.ApplicationCustom.getAppContext();
        java.io.File file = new java.io.File(context.getCacheDir(), "update.apk");
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (connection.getResponseCode() != 200) {
                LogUtils.warn("UPDATE", "package not loaded: HTTP " + connection.getResponseCode());
                return null;
            }
            java.io.InputStream in = connection.getInputStream();
            java.io.OutputStream out = new java.io.FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file;
        } catch (Exception e) {
            LogUtils.error("UPDATE", "package not loaded from " + url, e);
            return null;
        } finally {
            LogUtils.disconnect(connection);
        }
    }

    private static void install(final java.io.File file) {
        final android.content.Context context = updateContext;
        if (!(context instanceof android.app.Activity)) {
            return;
        }
        ru.talvovan.app_288000054410.BaseActivity.runOnUi(new Runnable() {
            @Override
            public void run() {
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(ru.talvovan.app_288000054410.utils.CameraUtils.getUriForFile(file),
                        "application/vnd.android.package-archive");
                intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ru.talvovan.app_288000054410.BaseActivity.startActivitySafely((android.app.Activity) context, intent, "su:install_update");
            }
        });
    }
}
