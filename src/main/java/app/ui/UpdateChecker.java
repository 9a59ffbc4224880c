package app.ui;

import android.content.Context;

import app.core.ServerRequest;
import app.core.ServerResponse;
import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.utils.AppFlags;

/**
 * Asks the server whether a newer version of the app is out (by package and version code). The
 * answer goes to the screens as message 166 (obj: the package, arg2: 1 when an update is ready);
 * a ready package is kept as the pending one for the "update from Google Play" offer.
 */
public class UpdateChecker {

    public static final int MESSAGE_UPDATE_INFO = 166;

    private static volatile String pendingPackageName;
    private static volatile boolean checking;

    /** The package with an update ready, null while none is known. */
    public static String getPendingPackageName() {
        return pendingPackageName;
    }

    /** The package to open in the store: the pending one, else the app's own when an update is ready; "" when none. */
    public static String getUpdatePackageName(String pending) {
        if (pending != null && pending.length() > 0) {
            return pending;
        }
        String own = pendingPackageName;
        return own == null ? "" : own;
    }

    /** An answer younger than this stands: a screen that refreshes on the answer asks no second time. */
    static final long RECHECK_MS = 60 * 1000;
    private static volatile long answeredAt;

    public static void checkForUpdates() {
        if (checking || System.currentTimeMillis() - answeredAt < RECHECK_MS) {
            return;
        }
        Context context = ApplicationCustom.getAppContext();
        long version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        checking = true;
        new ServerRequest("/api/update", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                checking = false;
                if (!response.isSuccess()) {
                    LogUtils.warn("UPDATE", "update check failed: " + response.error);
                    return;
                }
                answeredAt = System.currentTimeMillis();
                String pkg = response.data.optString("package", "");
                boolean ready = response.data.optBoolean("ready", false);
                pendingPackageName = ready ? pkg : null;
                if (ready) {
                    AppFlags.setNewVersion(response.data.optInt("version_code", 0), false);
                }
                MessageActions.send(MESSAGE_UPDATE_INFO, 0, ready ? 1 : 0, pkg);
                // The update state (StateUtils.getUpdateStatus) may have changed.
                MessageActions.send(3, 7, 0, null);
            }
        }).param("package", context.getPackageName()).param("version", version).send();
    }
}
