package ru.talvovan.app_288000054410.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.db.DatabaseHelper;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The user's blacklist (table blacklist, mirrored in blacklistIds; each change goes to the server at
 * once) and complaints about users and elements (queued in the table pending for the server).
 */
public class AppUtils {

    /** The blacklisted user ids, as stored. */
    public static final Set<Integer> blacklistIds = Collections.synchronizedSet(new HashSet<Integer>());

    static {
        Cursor c = DatabaseHelper.rawQuery("SELECT user_id FROM blacklist");
        try {
            while (c.moveToNext()) {
                blacklistIds.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
    }

    static void queue(String kind, int type, int id, String value) {
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("type", type);
        v.put("id", id);
        v.put("value", value);
        v.put("time", System.currentTimeMillis() / 1000);
        DatabaseHelper.db().insert("pending", null, v);
    }

    /** 1 when the user is blacklisted, 0 when not. */
    public static int blacklistStatus(int userId) {
        return blacklistIds.contains(userId) ? 1 : 0;
    }

    public static boolean isBlacklisted(int userId) {
        return blacklistStatus(userId) > 0;
    }

    public static void setBlacklisted(int userId, boolean blacklisted) {
        if (blacklisted) {
            DatabaseHelper.db().execSQL("INSERT OR IGNORE INTO blacklist (user_id) VALUES (?)", new Object[] {userId});
            blacklistIds.add(userId);
        } else {
            DatabaseHelper.db().delete("blacklist", "user_id = ?", new String[] {String.valueOf(userId)});
            blacklistIds.remove(userId);
        }
        // The server keeps the list too; the screens showing it (message 153) read it again.
        new app.core.ServerRequest("/api/blacklist", null, null).param("user", userId).param("on", blacklisted ? 1 : 0).send();
        app.ui.MessageActions.send(153);
    }

    /** Replaces the stored blacklist with the server's (the sync's "blacklist": user ids). */
    public static void storeBlacklist(org.json.JSONArray ids) throws org.json.JSONException {
        DatabaseHelper.db().delete("blacklist", null, null);
        blacklistIds.clear();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            DatabaseHelper.db().execSQL("INSERT OR IGNORE INTO blacklist (user_id) VALUES (?)", new Object[] {ids.getInt(i)});
            blacklistIds.add(ids.getInt(i));
        }
    }

    public static void clearBlacklist() {
        for (Integer id : new HashSet<>(blacklistIds)) {
            setBlacklisted(id, false);
        }
    }

    /**
     * Queues a complaint about the element (a user, a channel...) for the server, with the place it
     * was made from; with notify the user is told it is on its way.
     */
    public static void reportElement(BaseActivity activity, ElementCodec element, boolean notify, String comment, String from) {
        queue("complaint", element.getType(), element.getId(), from + (comment == null ? "" : ":" + comment));
        if (notify && activity != null) {
            Toast.makeText(activity, "Жалоба отправлена", Toast.LENGTH_SHORT).show();
        }
    }
}
