package app.counters;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.access.ReadTracking;
import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import model.ElementCodec;

/**
 * The state of channels (forums) on this device, in the table forum_state: pinned ones, the manual
 * position, and the unread, important-unread and answer counts the sync writes. pinned and
 * unreadCounts mirror the table for the lists and badges.
 */
public class ForumMarks {

    /** The pinned channels. */
    public static final Set<ElementCodec> pinned = Collections.synchronizedSet(new HashSet<ElementCodec>());
    /** Unread messages per channel (only channels with some). */
    public static final Map<ElementCodec, Integer> unreadCounts = Collections.synchronizedMap(new HashMap<ElementCodec, Integer>());

    static {
        Cursor c = DatabaseHelper.rawQuery("SELECT type, id, pinned, unread FROM forum_state WHERE pinned = 1 OR unread > 0");
        try {
            while (c.moveToNext()) {
                ElementCodec element = ElementFactory.create(c.getInt(1), c.getInt(0));
                if (c.getInt(2) == 1) {
                    pinned.add(element);
                }
                if (c.getInt(3) > 0) {
                    unreadCounts.put(element, c.getInt(3));
                }
            }
        } finally {
            c.close();
        }
    }

    static String[] key(ElementCodec element) {
        return new String[] {String.valueOf(element.getType()), String.valueOf(element.getId())};
    }

    static void ensureRow(ElementCodec element) {
        DatabaseHelper.db().execSQL("INSERT OR IGNORE INTO forum_state (type, id) VALUES (?, ?)",
                new Object[] {element.getType(), element.getId()});
    }

    static int column(ElementCodec element, String column, int def) {
        if (element == null) {
            return def;
        }
        Cursor c = DatabaseHelper.rawQuery("SELECT " + column + " FROM forum_state WHERE type = ? AND id = ?", key(element));
        try {
            return c.moveToFirst() ? c.getInt(0) : def;
        } finally {
            c.close();
        }
    }

    static void set(ElementCodec element, ContentValues v) {
        ensureRow(element);
        DatabaseHelper.db().update("forum_state", v, "type = ? AND id = ?", key(element));
    }

    public static boolean isPinned(ElementCodec element) {
        return column(element, "pinned", 0) == 1;
    }

    public static void setPinned(ElementCodec element, boolean on) {
        ContentValues v = new ContentValues();
        v.put("pinned", on ? 1 : 0);
        set(element, v);
        if (on) {
            pinned.add(element);
        } else {
            pinned.remove(element);
        }
    }

    /** The sync's counts for a channel. */
    public static void setCounts(ElementCodec element, int unread, int important, int answers) {
        ContentValues v = new ContentValues();
        v.put("unread", unread);
        v.put("important", important);
        v.put("answers", answers);
        set(element, v);
        if (unread > 0) {
            unreadCounts.put(element, unread);
        } else {
            unreadCounts.remove(element);
        }
    }

    public static int getUnreadCount(ElementCodec element) {
        return column(element, "unread", 0);
    }

    /** With onlyTracked, a channel whose reading is not tracked counts 0. */
    public static int getUnreadCount(ElementCodec element, boolean onlyTracked) {
        if (onlyTracked && !ReadTracking.isEnabled(element)) {
            return 0;
        }
        return getUnreadCount(element);
    }

    /** Unread answers to the user's own messages. */
    public static int getAnswersCount(ElementCodec element) {
        return column(element, "answers", 0);
    }

    public static int getAnswersCount(ElementCodec element, boolean onlyTracked) {
        if (onlyTracked && !ReadTracking.isEnabled(element)) {
            return 0;
        }
        return getAnswersCount(element);
    }

    public static int getImportantUnread(ElementCodec element) {
        return column(element, "important", 0);
    }

    /** Marks every message of the channel read here and queues the same for the server. */
    public static void markAllRead(ElementCodec element) {
        setCounts(element, 0, 0, 0);
        ContentValues v = new ContentValues();
        v.put("kind", "read_all");
        v.put("type", element.getType());
        v.put("id", element.getId());
        v.put("time", System.currentTimeMillis() / 1000);
        DatabaseHelper.db().insert("pending", null, v);
    }

    /** The channel's place in the manual order (-1 when it has none). */
    public static Order getOrder(ElementCodec element) {
        return new Order(column(element, "position", -1));
    }

    public static void setPosition(ElementCodec element, int position) {
        ContentValues v = new ContentValues();
        v.put("position", position);
        set(element, v);
    }

    /** A place in the manual order. */
    public static class Order {
        public final int position;

        Order(int position) {
            this.position = position;
        }
    }
}
