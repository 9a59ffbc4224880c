/*
 * Candidate Uris are gathered first: clip data items take priority over the single data Uri, and
 * the camera folder is tried only when both give nothing. They are then put into the caller's map
 * with a guessed MIME type until the map holds max entries. getError reads the resulting error
 * text null-safely.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ru.talvovan.app_288000054410.utils.CameraUtils;

/**
 * Collects the files an activity result brought (one Uri, several in the clip data, or the newest
 * camera photo) into an ordered map of Uri to MIME type, up to a limit.
 */
public class ObjectUtils {

    /** What collecting found: the number added, and the reason it stopped, empty when none. */
    public static class Collected {
        public final int count;
        public final String error;

        Collected(int count, String error) {
            this.count = count;
            this.error = error;
        }
    }

    public static Collected collectAttachments(Activity activity, LinkedHashMap<Object, String> out,
                                               Intent data, boolean fromCamera, int max) {
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // A picker result always wins over the camera folder.
        if (uris.isEmpty() && fromCamera) {
            File photo = newestPhoto();
            if (photo != null) {
                uris.add(Uri.fromFile(photo));
            }
        }
        if (uris.isEmpty()) {
            return new Collected(0, "Файл не выбран");
        }
        int added = 0;
        for (Uri uri : uris) {
            // The limit counts entries already in the map. With max 5 and 3 present, four Uris add
            // two and then stop with the limit error, returning a count of 2.
            if (out.size() >= max) {
                return new Collected(added, String.format("Можно прикрепить не более %d файлов", max));
            }
            String type = activity == null ? null : activity.getContentResolver().getType(uri);
            if (type == null) {
                // If the resolver knows no type, a path ending in .png in any letter case gives
                // image/png, and anything else gives image/jpeg.
                type = uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            }
            // A Uri already in the map is replaced rather than duplicated, but it is still counted
            // in added.
            out.put(uri, type);
            added++;
        }
        return new Collected(added, "");
    }

    public static String getError(Collected collected) {
        return collected == null || collected.error == null ? "" : collected.error;
    }

    private static File newestPhoto() {
        File folder = CameraUtils.getFolder();
        File[] files = folder == null ? null : folder.listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // The newest file is chosen by modification time among regular files, and on a tie
                // the first one listed is kept. Null comes back when the folder is missing or has
                // no files.
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }
}
