package app.access;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.DatabaseHelper;
import model.ElementCodec;

/**
 * Whether the app tracks the reading of a channel's feed (counts its unread messages); on until
 * the user turns it off. Kept in forum_state.tracking; a change is queued for the server.
 */
public class ReadTracking {

    public static boolean isEnabled(ElementCodec element) {
        if (element == null) {
            return false;
        }
        Cursor c = DatabaseHelper.rawQuery("SELECT tracking FROM forum_state WHERE type = ? AND id = ?",
                String.valueOf(element.getType()), String.valueOf(element.getId()));
        try {
            return !c.moveToFirst() || c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    public static void setEnabled(ElementCodec element, boolean enabled) {
        DatabaseHelper.db().execSQL("INSERT OR IGNORE INTO forum_state (type, id) VALUES (?, ?)",
                new Object[] {element.getType(), element.getId()});
        ContentValues v = new ContentValues();
        v.put("tracking", enabled ? 1 : 0);
        DatabaseHelper.db().update("forum_state", v, "type = ? AND id = ?",
                new String[] {String.valueOf(element.getType()), String.valueOf(element.getId())});
        ContentValues p = new ContentValues();
        p.put("kind", "read_tracking");
        p.put("type", element.getType());
        p.put("id", element.getId());
        p.put("value", enabled ? "1" : "0");
        p.put("time", System.currentTimeMillis() / 1000);
        DatabaseHelper.db().insert("pending", null, p);
    }
}
