package helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import app.ui.LogUtils;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The history of the files uploaded to the public files: the last uploads' URLs with their time,
 * newest first, kept in the "webdav_uploads" preferences.
 */
public class FileHistory {

    static final int MAX = 50;

    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences("webdav_uploads", Context.MODE_PRIVATE);
    }

    /** Records one finished upload (the uploaded file's URL). */
    public static synchronized void register(String uploadInfo) {
        if (uploadInfo == null) {
            return;
        }
        JSONArray list;
        try {
            list = new JSONArray(prefs().getString("list", "[]"));
        } catch (JSONException e) {
            list = new JSONArray();
        }
        JSONArray updated = new JSONArray();
        updated.put(new JSONArray().put(uploadInfo).put(System.currentTimeMillis() / 1000));
        for (int i = 0; i < list.length() && updated.length() < MAX; i++) {
            updated.put(list.opt(i));
        }
        prefs().edit().putString("list", updated.toString()).apply();
        LogUtils.info("WEBDAV", "uploaded " + uploadInfo);
    }
}
