package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;
import logging.Logger;
import model.ElementCodec;

/**
 * The user's marks on elements (text, flag colour, reminder, folder) and the favourite messages
 * linked to them, kept in the tables marks, favorites and mark_folders. A mark is known locally by
 * its increment id (_id) and everywhere by its key ser:num; each change bumps the store-wide
 * version that the mark lists use to reload only what changed.
 */
public class MarksStore {

    /** The flag colour codes in the order the pickers show them. */
    private static final int[] COLORS = {0, 1, 5, 2, 3, 4};

    /** The flag colour code at a picker position. */
    public static int colorAt(int position) {
        return position >= 0 && position < COLORS.length ? COLORS[position] : 0;
    }

    /** The picker position of a flag colour code (0 for an unknown code). */
    public static int positionOfColor(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Tells the open screens the marks changed (message 67 reloads their lists, 60 their alarms
     * strips) and reschedules the reminders.
     */
    static void changed() {
        app.ui.MessageActions.send(67);
        app.ui.MessageActions.send(60);
        ru.talvovan.app_288000054410.utils.Alarmer.schedule();
    }

    static SQLiteDatabase db() {
        return DatabaseHelper.db();
    }

    static int nextVersion() {
        Cursor c = db().rawQuery("SELECT IFNULL(MAX(version), 0) + 1 FROM marks", null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            a[i] = String.valueOf(values[i]);
        }
        return a;
    }

    public static boolean exists(String sql, Object... values) {
        Cursor c = db().rawQuery(sql, args(values));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Adds a mark on the element and returns its local id. A new mark's key is 0:id. With a
     * message key the mark is linked to that message as a favourite.
     */
    public static int addMark(ElementCodec element, String text, Integer period, Integer reminderTime,
                              ElementCodec.Folder folder, String url, boolean favorite,
                              Logger.ElementKey messageKey, String sourceType, String reminderTag) {
        long now = System.currentTimeMillis() / 1000;
        ContentValues v = new ContentValues();
        v.put("ser", 0);
        v.put("folder_id", folder == null ? 0 : folder.getId());
        v.put("el_type", element.getType());
        v.put("el_id", element.getId());
        v.put("created", now);
        v.put("kind", 0);
        v.put("version", nextVersion());
        v.put("state", 0);
        v.put("type", period == null ? 0 : period);
        v.put("remind_time", reminderTime == null ? 0 : reminderTime);
        v.put("text", text);
        v.put("remind_tag", reminderTag);
        v.put("pending_time", firstMoment(reminderTag));
        v.put("url", url);
        long id = db().insert("marks", null, v);
        db().execSQL("UPDATE marks SET num = _id WHERE _id = ?", new Object[] {id});
        if (favorite && messageKey != null) {
            setFavoriteLink(element, 0, (int) id, true, messageKey, url, sourceType, null, null);
        }
        changed();
        return (int) id;
    }

    /** Changes the given parts of a mark (null leaves a part as it is). */
    public static void updateMark(ElementCodec element, int markId, String text, Integer period, Integer reminderTime) {
        ContentValues v = new ContentValues();
        if (text != null) {
            v.put("text", text);
        }
        if (period != null) {
            v.put("type", period);
        }
        if (reminderTime != null) {
            v.put("remind_time", reminderTime);
            v.put("pending_time", 0);
        }
        v.put("version", nextVersion());
        db().update("marks", v, "_id = ? AND el_type = ? AND el_id = ?", args(markId, element.getType(), element.getId()));
        changed();
    }

    /** Deletes a mark by local id: it stays as deleted (state -1) so the lists drop it. */
    public static void deleteMark(ElementCodec element, int markId) {
        ContentValues v = new ContentValues();
        v.put("state", -1);
        v.put("version", nextVersion());
        db().update("marks", v, "_id = ? AND el_type = ? AND el_id = ?", args(markId, element.getType(), element.getId()));
        db().execSQL("DELETE FROM favorites WHERE EXISTS (SELECT 1 FROM marks m WHERE m._id = ? "
                + "AND m.ser = favorites.mark_ser AND m.num = favorites.mark_num)", new Object[] {markId});
        changed();
    }

    /** Removes the favourite link of a message and deletes the mark it had. */
    public static void removeMark(ElementCodec parent, int markSer, int markNum, int msgSer, int msgNum, String sourceType) {
        db().delete("favorites", "source = ? AND msg_ser = ? AND msg_num = ?", args(sourceType, msgSer, msgNum));
        ContentValues v = new ContentValues();
        v.put("state", -1);
        v.put("version", nextVersion());
        db().update("marks", v, "ser = ? AND num = ? AND el_type = ? AND el_id = ?",
                args(markSer, markNum, parent.getType(), parent.getId()));
        changed();
    }

    /** Removes the favourite link of a message; its mark stays. */
    public static void removeFavorite(int msgSer, int msgNum, String sourceType) {
        db().delete("favorites", "source = ? AND msg_ser = ? AND msg_num = ?", args(sourceType, msgSer, msgNum));
    }

    /**
     * Links the mark ser:num to a message as a favourite, or removes the link. Without a message
     * key, switching the favourite off removes all the mark's links.
     */
    public static void setFavoriteLink(ElementCodec element, int markSer, int markNum, boolean favorite,
                                       Logger.ElementKey messageKey, String url, String sourceType,
                                       ElementCodec chat, String title) {
        if (messageKey == null) {
            if (!favorite) {
                db().delete("favorites", "mark_ser = ? AND mark_num = ?", args(markSer, markNum));
            }
        } else if (favorite) {
            ElementCodec where = chat != null ? chat : element;
            ContentValues v = new ContentValues();
            v.put("source", sourceType == null ? "msgs_with_user" : sourceType);
            v.put("msg_ser", messageKey.first);
            v.put("msg_num", messageKey.second);
            v.put("mark_ser", markSer);
            v.put("mark_num", markNum);
            v.put("el_type", where == null ? 0 : where.getType());
            v.put("el_id", where == null ? 0 : where.getId());
            v.put("url", url);
            v.put("title", title);
            db().insertWithOnConflict("favorites", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db().delete("favorites", "source = ? AND msg_ser = ? AND msg_num = ?",
                    args(sourceType == null ? "msgs_with_user" : sourceType, messageKey.first, messageKey.second));
        }
        ContentValues v = new ContentValues();
        v.put("kind", isFavorite(markSer, markNum) ? 1 : 0);
        v.put("version", nextVersion());
        db().update("marks", v, "ser = ? AND num = ?", args(markSer, markNum));
    }

    /** True when the mark ser:num is linked to a favourite message. */
    public static boolean isFavorite(int markSer, int markNum) {
        return exists("SELECT 1 FROM favorites WHERE mark_ser = ? AND mark_num = ?", markSer, markNum);
    }

    /** True when the mark has a favourite link to a message of the given chat or feed. */
    public static boolean hasFavoriteLink(int markSer, int markNum, int elType, int elId) {
        return exists("SELECT 1 FROM favorites WHERE mark_ser = ? AND mark_num = ? AND el_type = ? AND el_id = ?",
                markSer, markNum, elType, elId);
    }

    /** The message the mark is linked to (an invalid query when there is none). */
    public static MarkQuery findLink(Logger.ElementKey markKey) {
        Cursor c = db().rawQuery("SELECT source, msg_ser, msg_num, url FROM favorites WHERE mark_ser = ? AND mark_num = ?",
                args(markKey.first, markKey.second));
        try {
            if (!c.moveToFirst()) {
                return new MarkQuery(null, null);
            }
            MarkQuery q = new MarkQuery(new Logger.ElementKey(c.getInt(1), c.getInt(2)), c.getString(0));
            q.url = c.getString(3);
            return q;
        } finally {
            c.close();
        }
    }

    /** The mark a message is linked to as a favourite. */
    public static MarkState findMark(MarkQuery query) {
        MarkState state = new MarkState();
        if (!query.isValid()) {
            return state;
        }
        Cursor c = db().rawQuery("SELECT f.mark_ser, f.mark_num, m.state FROM favorites f LEFT JOIN marks m "
                + "ON m.ser = f.mark_ser AND m.num = f.mark_num WHERE f.source = ? AND f.msg_ser = ? AND f.msg_num = ?",
                args(query.sourceType, query.messageKey.first, query.messageKey.second));
        try {
            if (c.moveToFirst()) {
                state.found = true;
                state.markKey = new Logger.ElementKey(c.getInt(0), c.getInt(1));
                state.active = !c.isNull(2) && c.getInt(2) >= 0;
            }
        } finally {
            c.close();
        }
        return state;
    }

    static Cursor markByKey(Logger.ElementKey markKey, String columns) {
        return db().rawQuery("SELECT " + columns + " FROM marks WHERE ser = ? AND num = ? AND state >= 0",
                args(markKey.first, markKey.second));
    }

    /** The flag colour code of the mark ser:num (0 when there is no such mark). */
    public static int getFlagColor(Logger.ElementKey markKey) {
        if (markKey == null) {
            return 0;
        }
        Cursor c = markByKey(markKey, "type");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static boolean hasReminder(Logger.ElementKey markKey) {
        return markKey != null && getReminderState(markKey.first, markKey.second) >= 0;
    }

    /** -1 no reminder, 0 a reminder to come, 1 a reminder due. */
    public static int getReminderState(int markSer, int markNum) {
        Cursor c = markByKey(new Logger.ElementKey(markSer, markNum), "remind_time");
        try {
            if (!c.moveToFirst() || c.getLong(0) <= 0) {
                return -1;
            }
            return c.getLong(0) <= System.currentTimeMillis() / 1000 ? 1 : 0;
        } finally {
            c.close();
        }
    }

    public static void setReminderTag(ElementCodec element, int markSer, int markNum, String tag) {
        ContentValues v = new ContentValues();
        v.put("remind_tag", tag);
        v.put("pending_time", firstMoment(tag));
        v.put("version", nextVersion());
        db().update("marks", v, "ser = ? AND num = ? AND el_type = ? AND el_id = ?",
                args(markSer, markNum, element.getType(), element.getId()));
        changed();
    }

    /** A periodic rule's first moment (s), 0 for none: the reminder is due from then on (MarkSql.REMIND_TIME). */
    static long firstMoment(String rule) {
        return Math.max(0, app.ui.ReminderRules.getFirstReminderMillis(rule, 0) / 1000);
    }

    /** The reminder's tag text of the mark ser:num (null when none). */
    public static String getReminderTag(int markSer, int markNum) {
        Cursor c = markByKey(new Logger.ElementKey(markSer, markNum), "remind_tag");
        try {
            return c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0 ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** True when the element of the mark ser:num has other live marks. */
    public static boolean hasOtherMarks(int markSer, int markNum) {
        return exists("SELECT 1 FROM marks m JOIN marks o ON o.el_type = m.el_type AND o.el_id = m.el_id "
                + "WHERE m.ser = ? AND m.num = ? AND o._id <> m._id AND o.state >= 0", markSer, markNum);
    }

    public static Folders getFolders() {
        return new Folders();
    }

    /** The folders marks are kept in (table mark_folders). */
    public static class Folders {
        public ElementCodec.Folder findById(int id) {
            Cursor c = db().rawQuery("SELECT id, title FROM mark_folders WHERE id = ?", args(id));
            try {
                return c.moveToFirst() ? new ElementCodec.Folder(c.getInt(0), c.getString(1)) : null;
            } finally {
                c.close();
            }
        }

        public ElementCodec.Folder add(String title) {
            ContentValues v = new ContentValues();
            v.put("title", title);
            return new ElementCodec.Folder((int) db().insert("mark_folders", null, v), title);
        }
    }

    /** A message by its key and where it is ("msgs_with_user", "feed_msgs"). */
    public static class MarkQuery {
        public final Logger.ElementKey messageKey;
        public final String sourceType;
        public String url;

        public MarkQuery(Logger.ElementKey messageKey, String sourceType) {
            this.messageKey = messageKey;
            this.sourceType = sourceType;
        }

        public MarkQuery(int ser, int num, String sourceType) {
            this(new Logger.ElementKey(ser, num), sourceType);
        }

        public boolean isValid() {
            return messageKey != null && sourceType != null && !sourceType.isEmpty();
        }
    }

    /** What findMark found: a favourite link, whether its mark is live, and the mark's key. */
    public static class MarkState {
        public boolean found;
        public boolean active;
        public Logger.ElementKey markKey;
    }
}
