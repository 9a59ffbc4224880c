package common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;

import app.ui.LogUtils;
import ru.talvovan.app_288000054410.utils.CameraUtils;

/**
 * Reads the image a picker or the camera returned: its URI and MIME type go into the map.
 */
public class MediaPicker {

    /**
     * From the camera, the file made for the request code; else the picked URI of the intent.
     * Returns the number of images read, or -1 when there is none.
     */
    public static int readResult(Activity activity, HashMap<Object, String> result, Intent data, boolean isCamera, int requestCode) {
        Uri uri = null;
        String mime = null;
        if (isCamera) {
            File file = CameraUtils.getImageFile(requestCode);
            if (file != null && file.length() > 0) {
                uri = CameraUtils.getUriForFile(file);
                mime = mimeOf(file.getName());
            }
        } else if (data != null && data.getData() != null) {
            uri = data.getData();
            mime = activity != null ? activity.getContentResolver().getType(uri) : null;
            if (mime == null) {
                mime = mimeOf(uri.getLastPathSegment());
            }
        }
        if (uri == null) {
            LogUtils.warn("MEDIA", "no image for request " + requestCode + (isCamera ? " (camera)" : ""));
            return -1;
        }
        result.put(uri, mime == null ? "image/jpeg" : mime);
        return 1;
    }

    static String mimeOf(String name) {
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null && (ext.equals("jpg") || ext.equals("jpeg"))) {
            mime = "image/jpeg";
        } else if (mime == null && ext.equals("png")) {
            mime = "image/png";
        }
        return mime;
    }
}
