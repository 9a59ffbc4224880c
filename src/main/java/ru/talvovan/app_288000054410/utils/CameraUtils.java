package ru.talvovan.app_288000054410.utils;

import java.io.File;

import app.ui.LogUtils;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * Files for photos taken with the camera: they go to files/camera.
 */
public class CameraUtils {

    private static File folder;

    public static void init() {
        folder = new File(ApplicationCustom.getAppContext().getFilesDir(), "camera");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LogUtils.warn("CAMERA", "no camera folder " + folder);
        }
    }

    public static File getFolder() {
        return folder;
    }
}
