package core;

import android.os.Build;

/**
 * Facts about the system the app runs on.
 */
public class ProcessInfo {

    /** Whether the device runs the given Android API level or a later one. */
    public static boolean isApiAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
