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

    /** The photo file made last for each request code (the camera writes into it). */
    private static final java.util.HashMap<Integer, File> imageFiles = new java.util.HashMap<>();

    /** A new empty file for a photo the camera takes for the request; null when it can't be made. */
    public static File createImageFile(int requestCode) {
        if (folder == null) {
            init();
        }
        File file = new File(folder, String.format("IMG_%d_%d.jpg", System.currentTimeMillis(), requestCode));
        try {
            if (!file.createNewFile() && !file.exists()) {
                return null;
            }
        } catch (java.io.IOException e) {
            LogUtils.warn("CAMERA", "no photo file " + file + ": " + e);
            return null;
        }
        imageFiles.put(requestCode, file);
        return file;
    }

    public static File getImageFile(int requestCode) {
        return imageFiles.get(requestCode);
    }

    /** A content URI other apps (the camera) may write to, through the app's file provider. */
    public static android.net.Uri getUriForFile(File file) {
        if (file == null) {
            return null;
        }
        android.content.Context context = ApplicationCustom.getAppContext();
        try {
            return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        } catch (IllegalArgumentException e) {
            LogUtils.warn("CAMERA", "no provider uri for " + file + ": " + e);
            return android.net.Uri.fromFile(file);
        }
    }

    /** The request code of a photo taken with the camera. */
    public static final int CAMERA_REQUEST = 12;

    /** Starts the camera for a photo into a new file (the result comes back with CAMERA_REQUEST). */
    public static void takePhoto(ru.talvovan.app_288000054410.BaseActivity activity, String tag, String title) {
        android.content.Intent intent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, getUriForFile(createImageFile(CAMERA_REQUEST)));
        intent.putExtra(android.content.Intent.EXTRA_TITLE, title);
        intent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ru.talvovan.app_288000054410.BaseActivity.startActivityForResultLogged(activity, intent, CAMERA_REQUEST, tag);
    }

    /** Starts the picker of an image (the result comes back with the request code). */
    public static void pickImage(ru.talvovan.app_288000054410.BaseActivity activity, int requestCode, String tag) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("image/*");
        ru.talvovan.app_288000054410.BaseActivity.startActivityForResultLogged(activity, intent, requestCode, tag);
    }
}
