package app.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The SQL the screens run on the app's store (DatabaseHelper), one nested builder per table or
 * view: element params, element-storage history, downloads, marks, tasks, notifications, the note
 * archive and the note changes saved for the server. Builders of SQL without values return a
 * String; the others return a Query whose values go to SQLite as parameters.
 */
public class ElementRepository {

    /** SQL with its values as parameters. */
    public static class Query {
        public final String sql;
        public final String[] args;

        public Query(String sql, Object... values) {
            this.sql = sql;
            this.args = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                args[i] = String.valueOf(values[i]);
            }
        }
    }

    /** The number in the first column of the query's first row; 0 when there is no row. */
    public static int intOf(String sql, String... args) {
        Cursor c = DatabaseHelper.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The stored params of one element (table element_params). */
    public static class ElementLookup {
        private final int id;
        private final int type;

        private ElementLookup(int id, int type) {
            this.id = id;
            this.type = type;
        }

        public static ElementLookup find(int id, int type) {
            return new ElementLookup(id, type);
        }

        /** The param's value, or null when the element has none of that name. */
        public String getParam(String name) {
            Cursor c = DatabaseHelper.rawQuery("SELECT value FROM element_params WHERE type = ? AND id = ? AND name = ?",
                    String.valueOf(type), String.valueOf(id), name);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
    }

    /** The change history of element-storage entries (ElementStorage) that name one object. */
    public static class ElementQueries {
        /** Columns: 0 _id, 1 type, 2 time (from 2010), 3 params, 4 segments "text<id>...". */
        public static Query forObject(int id, int type1, int type2) {
            return new Query("SELECT _id, type, time, params, segments FROM storage_history "
                    + "WHERE type IN (?, ?) AND segments LIKE ? ORDER BY time DESC, _id DESC",
                    type1, type2, "%<" + id + ">%");
        }
    }

    /** Downloaded files found by name. Columns: 0 stored name (key), 1 kind, 2 text, 3 its folder. */
    public static class ElementDb {
        public static Query queryByName(String name) {
            return new Query("SELECT key, kind, text, rtrim(key, replace(key, '/', '')) FROM downloads "
                    + "WHERE kind = 1 AND (comment = ? OR key LIKE '%/' || ? || '%') ORDER BY time DESC", name, name);
        }
    }

    /** Download records: kind 0 a stream, 1 a file; state 0 running, -1 stopped, 1 failed. */
    public static class DownloadDb {
        /**
         * Columns: 0 key, 1 kind, 2 text, 3 state, 4 comment, 5 the key's folder, 6 time (s). A file
         * download that has ended is left out: its file is listed from the downloads cache.
         */
        public static Query queryAll() {
            return new Query("SELECT key, kind, text, state, comment, rtrim(key, replace(key, '/', '')), time "
                    + "FROM downloads WHERE kind = 0 OR state = 0 ORDER BY time DESC");
        }

        public static void insert(String key, int kind, long size, int state, String comment, String text, long time) {
            ContentValues v = new ContentValues();
            v.put("key", key);
            v.put("kind", kind);
            v.put("size", size);
            v.put("state", state);
            v.put("comment", comment);
            v.put("text", text);
            v.put("time", time);
            DatabaseHelper.db().insertWithOnConflict("downloads", null, v, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        }

        public static void update(String key, int kind, int state, long time) {
            ContentValues v = new ContentValues();
            v.put("state", state);
            v.put("time", time);
            DatabaseHelper.db().update("downloads", v, "key = ? AND kind = ?", new String[] {key, String.valueOf(kind)});
        }

        public static void delete(String key, int kind) {
            DatabaseHelper.db().delete("downloads", "key = ? AND kind = ?", new String[] {key, String.valueOf(kind)});
        }

        public static void clearAll() {
            DatabaseHelper.db().delete("downloads", null, null);
        }
    }

    /**
     * Marks. The lists read rows by position in this order: 0 ser, 1 num (the mark's key), 2 _id
     * (local id), 3 folder_id, 4 el_type, 5 el_id, 6 created, 7 kind, 8 version, 9 pending_time,
     * 10 state (-1 deleted), 11 type (flag colour), 12 remind_time (s), 13 text, 14 remind_kind.
     */
    public static class MarkSql {
        public static final String COLUMNS = "ser, num, _id, folder_id, el_type, el_id, created, kind, version, "
                + "pending_time, state, type, " + MarkSql.REMIND_TIME + ", text, remind_kind";

        static final String NOW = "CAST(strftime('%s', 'now') AS INTEGER)";

        /**
         * The reminder moment (s) the lists read: a one-time reminder's time, or a periodic one's
         * first moment (pending_time, MarksStore.setReminderTag) once it has come; 0 for none.
         */
        public static final String REMIND_TIME = "(CASE WHEN remind_time > 0 THEN remind_time WHEN pending_time <= " + NOW
                + " THEN pending_time ELSE 0 END)";

        /** A mark's reminder is due: its moment (a periodic one's first moment too) has come. */
        public static final String DUE = REMIND_TIME + " > 0 AND " + REMIND_TIME + " <= " + NOW;

        /**
         * The marks of a type (filter > 0) and reminder state (1 with a reminder, 2 with a reminder
         * due). A full load leaves out deleted marks; otherwise only the marks changed after the
         * version maxId or added after the local id maxTime, deleted ones too.
         */
        public static Query buildMarksSql(int maxId, int maxTime, int type, int status, boolean full) {
            StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS).append(" FROM marks WHERE ");
            java.util.ArrayList<Object> values = new java.util.ArrayList<>();
            if (full) {
                sql.append("state >= 0");
            } else {
                sql.append("(version > ? OR _id > ?)");
                values.add(maxId);
                values.add(maxTime);
            }
            if (type > 0) {
                sql.append(" AND type = ?");
                values.add(type);
            }
            if (status == 1) {
                sql.append(" AND (remind_time > 0 OR IFNULL(remind_tag, '') <> '')");
            } else if (status == 2) {
                sql.append(" AND ").append(DUE);
            }
            return new Query(sql.append(" ORDER BY _id DESC").toString(), values.toArray());
        }

        /** One mark by local id; a folder or flag type above 0 must match as well. */
        public static Query singleMarkSql(int markId, int folderId, int typeId) {
            return new Query("SELECT " + COLUMNS + " FROM marks WHERE _id = ? AND (CAST(? AS INTEGER) <= 0 OR folder_id = ?) "
                    + "AND (CAST(? AS INTEGER) <= 0 OR type = ?)", markId, folderId, folderId, typeId, typeId);
        }

        /**
         * All live marks ordered by element, in the expanded list's order: 0 el_type, 1 el_id,
         * 2 _id, 3 version, 4 kind, 5 state, 6 text, 7 type, 8 remind_time, 9 remind_kind, 10 ser, 11 num.
         */
        public static String allQuery() {
            return "SELECT el_type, el_id, _id, version, kind, state, text, type, " + REMIND_TIME + ", remind_kind, ser, num "
                    + "FROM marks WHERE state >= 0 ORDER BY el_type, el_id, _id DESC";
        }

        /** The flag types in use: 0 type, 1 count. */
        public static String typeCountsSql() {
            return "SELECT type, COUNT(*) FROM marks WHERE state >= 0 GROUP BY type ORDER BY type";
        }

        /** The reminders: 0 pending (snoozed) time, 1 reminder time. */
        public static String statusCountsSql() {
            return "SELECT pending_time, " + REMIND_TIME + " FROM marks WHERE state >= 0 AND " + REMIND_TIME + " > 0";
        }

        public static int countMarks() {
            return intOf("SELECT COUNT(*) FROM marks WHERE state >= 0");
        }

        /**
         * The live marks of one element, newest first, in COLUMNS order: in a folder (0 the top;
         * all folders when allFolders), of a flag type (above 0) and a reminder state (1 set, 2 due).
         */
        public static Query elementMarks(int elType, int elId, int folderId, boolean allFolders, int type, int status) {
            return new Query("SELECT " + COLUMNS + " FROM marks WHERE el_type = ? AND el_id = ? AND state >= 0 "
                    + "AND (CAST(? AS INTEGER) = 1 OR folder_id = ?) AND (CAST(? AS INTEGER) <= 0 OR type = ?) "
                    + "AND (CAST(? AS INTEGER) = 0 OR (remind_time > 0 OR IFNULL(remind_tag, '') <> '')) "
                    + "AND (CAST(? AS INTEGER) <> 2 OR (" + DUE + ")) ORDER BY _id DESC",
                    elType, elId, allFolders ? 1 : 0, folderId, type, type, status, status);
        }

        /** The folders holding live marks of one element: 0 id, 1 title. */
        public static Query elementFolders(int elType, int elId) {
            return new Query("SELECT f.id, f.title FROM mark_folders f WHERE EXISTS (SELECT 1 FROM marks m "
                    + "WHERE m.folder_id = f.id AND m.el_type = ? AND m.el_id = ? AND m.state >= 0) ORDER BY f.title",
                    elType, elId);
        }
    }

    /** Whole mark rows (all columns, table order) by local id. */
    public static class MarksTable {
        public static Query selectById(String columns, int id) {
            return new Query("SELECT " + columns + " FROM marks WHERE _id = ?", id);
        }
    }

    /**
     * Scheduled tasks. Columns: 0 _id, 1 key, 2 kind, 3 title, 4 fire_time, 5 rule, 6 text, 7 active.
     */
    public static class TaskQueries {
        public static int count() {
            return intOf("SELECT COUNT(*) FROM tasks WHERE active = 1");
        }

        /** The tasks of a key and kind. */
        public static Query findQuery(String key, String kind) {
            return new Query("SELECT * FROM tasks WHERE key = ? AND kind = ? ORDER BY _id", key, kind);
        }
    }

    /** Notifications. Columns: 0 _id, 1 text, 2 time. */
    public static class Notifications {
        /** Important notifications not read yet, newest first. */
        public static Query important() {
            return new Query("SELECT _id, text, time FROM notifications WHERE important = ? AND read = ? ORDER BY time DESC, _id DESC", 1, 0);
        }
    }

    /** A saved version of a note (written by DatabaseHelper.save). */
    public static class Change {
        public final int elementId;
        public final int time;
        public final int source;
        public final int kind;
        public final int length;
        public final String content;
        public final String text;

        private Change(int elementId, int time, int source, int kind, int length, String content, String text) {
            this.elementId = elementId;
            this.time = time;
            this.source = source;
            this.kind = kind;
            this.length = length;
            this.content = content;
            this.text = text;
        }

        /** time counts seconds from 2010-01-01 UTC; content is the encoded text, text the plain one. */
        public static Change create(int elementId, int time, int source, int kind, int length, String content, String text) {
            return new Change(elementId, time, source, kind, length, content, text);
        }
    }

    /** The saved versions of one note, newest first: 1 the note id, 6 the date, 8 the text. */
    public static class NoteArchive {
        public static Query forNote(int noteId) {
            return new Query("SELECT _id, element_id, time, source, kind, length, "
                    + "strftime('%d.%m.%Y %H:%M', time + 1262304000, 'unixepoch', 'localtime'), content, text "
                    + "FROM changes WHERE element_id = ? ORDER BY _id DESC", noteId);
        }
    }
}
