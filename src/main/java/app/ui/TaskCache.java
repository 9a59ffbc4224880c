package app.ui;

import android.content.Context;

import java.io.File;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The downloads' file cache (cache/downloads): files fetched for opening, by name.
 */
public class TaskCache {

    public static File getDir() {
        Context context = ApplicationCustom.getAppContext();
        return context == null ? null : new File(context.getCacheDir(), "downloads");
    }

    /** Deletes the cached file of that name. */
    public static boolean remove(String name) {
        File dir = getDir();
        if (dir == null || name == null) {
            return false;
        }
        File file = new File(dir, new File(name).getName());
        return file.exists() && file.delete();
    }

    /** Deletes every cached file. */
    public static void clearAll() {
        File dir = getDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                LogUtils.warn("CACHE", "not deleted: " + file);
            }
        }
    }
}
