package util;

import android.content.Context;

import java.io.File;

import app.ui.LogUtils;

/**
 * Work done once at every start: the folders the app writes to exist, and what the last run left
 * in the temp folder is removed.
 */
public class StartupTasks {

    public static final String[] FOLDERS = {"downloads", "camera", "temp"};

    public static void run(Context context) {
        for (String name : FOLDERS) {
            File folder = new File(context.getFilesDir(), name);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                LogUtils.warn("STARTUP", "folder not made: " + folder);
            }
        }
        File[] temp = new File(context.getFilesDir(), "temp").listFiles();
        int removed = 0;
        if (temp != null) {
            for (File file : temp) {
                if (file.delete()) {
                    removed++;
                }
            }
        }
        LogUtils.info("STARTUP", "temp files removed: " + removed);
    }
}
