package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.Logger;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's SQLite store (talvovan.db): elements and their params, messages, marks and
 * reminders, notes and their archive, notifications, pending changes for the server and
 * downloaded files. One helper for the whole app; the SQL builders are in ElementRepository.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "talvovan.db";
    public static final int DB_VERSION = 2;

    private static final String[] SCHEMA = {
        "CREATE TABLE elements (type INTEGER NOT NULL, id INTEGER NOT NULL, title TEXT, image TEXT, "
                + "flags INTEGER DEFAULT 0, parent_type INTEGER DEFAULT 0, parent_id INTEGER DEFAULT 0, "
                + "unique_name TEXT, updated INTEGER DEFAULT 0, PRIMARY KEY (type, id))",
        "CREATE TABLE element_params (type INTEGER NOT NULL, id INTEGER NOT NULL, name TEXT NOT NULL, "
                + "value TEXT, PRIMARY KEY (type, id, name))",
        // Messages of chats (chat_type 2 = with a user) and feeds; ser/num is the message key.
        "CREATE TABLE messages (chat_type INTEGER NOT NULL, chat_id INTEGER NOT NULL, ser INTEGER NOT NULL, "
                + "num INTEGER NOT NULL, sender_id INTEGER DEFAULT 0, time INTEGER DEFAULT 0, text TEXT, "
                + "flags INTEGER DEFAULT 0, PRIMARY KEY (ser, num))",
        // Commands on messages the user gave (for example 123: marks on a message); value 0 turns
        // the command off. sent = 0 while the server has not had it.
        "CREATE TABLE message_commands (cmd INTEGER NOT NULL, ser INTEGER NOT NULL, num INTEGER NOT NULL, "
                + "value INTEGER DEFAULT 0, time INTEGER DEFAULT 0, sent INTEGER DEFAULT 0, PRIMARY KEY (cmd, ser, num))",
        // Marks: the column order is the one the mark lists read by position (ElementRepository.MarkSql).
        // ser/num: the mark's key; _id: the local (increment) id; el_type/el_id: the element marked;
        // kind: 0 a mark, 1 a favourite message; version: a store-wide counter bumped on each change;
        // state: 0 live, -1 deleted; type: the flag colour code; remind_time: epoch seconds.
        "CREATE TABLE marks (ser INTEGER DEFAULT 0, num INTEGER DEFAULT 0, _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "folder_id INTEGER DEFAULT 0, el_type INTEGER NOT NULL, el_id INTEGER NOT NULL, created INTEGER DEFAULT 0, "
                + "kind INTEGER DEFAULT 0, version INTEGER DEFAULT 0, pending_time INTEGER DEFAULT 0, "
                + "state INTEGER DEFAULT 0, type INTEGER DEFAULT 0, remind_time INTEGER DEFAULT 0, text TEXT, "
                + "remind_kind INTEGER DEFAULT 0, remind_tag TEXT, url TEXT)",
        "CREATE TABLE mark_folders (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)",
        // Messages linked to marks as favourites; source: "msgs_with_user" or "feed_msgs".
        "CREATE TABLE favorites (source TEXT NOT NULL, msg_ser INTEGER NOT NULL, msg_num INTEGER NOT NULL, "
                + "mark_ser INTEGER DEFAULT 0, mark_num INTEGER DEFAULT 0, el_type INTEGER DEFAULT 0, "
                + "el_id INTEGER DEFAULT 0, url TEXT, title TEXT, PRIMARY KEY (source, msg_ser, msg_num))",
        "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, element_type INTEGER, "
                + "element_id INTEGER, mark_id INTEGER DEFAULT 0, time INTEGER NOT NULL, rule TEXT, text TEXT, "
                + "fired INTEGER DEFAULT 0)",
        // Scheduled tasks (reminder notifications) by key, e.g. "mark=12:34".
        "CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, kind TEXT NOT NULL, "
                + "title TEXT, fire_time INTEGER DEFAULT 0, rule TEXT, text TEXT, active INTEGER DEFAULT 1)",
        // Saved versions of notes (the note archive) waiting for and sent to the server; time counts
        // seconds from 2010-01-01 UTC.
        "CREATE TABLE changes (_id INTEGER PRIMARY KEY AUTOINCREMENT, element_id INTEGER NOT NULL, "
                + "time INTEGER NOT NULL, source INTEGER DEFAULT 0, kind INTEGER DEFAULT 0, length INTEGER DEFAULT 0, "
                + "content TEXT, text TEXT, sent INTEGER DEFAULT 0)",
        // Other changes for the server (complaints, blacklist, read marks...).
        "CREATE TABLE pending (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, type INTEGER DEFAULT 0, "
                + "id INTEGER DEFAULT 0, value TEXT, time INTEGER DEFAULT 0, sent INTEGER DEFAULT 0)",
        "CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, type TEXT, "
                + "important INTEGER DEFAULT 0, time INTEGER DEFAULT 0, read INTEGER DEFAULT 0)",
        // Downloads: kind 0 a stream, 1 a file; state 0 running, -1 stopped, 1 failed.
        "CREATE TABLE downloads (key TEXT NOT NULL, kind INTEGER NOT NULL, size INTEGER DEFAULT 0, "
                + "state INTEGER DEFAULT 0, comment TEXT, text TEXT, time INTEGER DEFAULT 0, PRIMARY KEY (key, kind))",
        // Key-value entries per element type (ElementStorage) and the history of their changes.
        "CREATE TABLE storage (type INTEGER NOT NULL, owner INTEGER NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (type, owner, key))",
        "CREATE TABLE storage_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, owner INTEGER DEFAULT 0, "
                + "time INTEGER NOT NULL, params TEXT, segments TEXT)",
        // Channels: pinned, manual position, unread counts and read tracking.
        "CREATE TABLE forum_state (type INTEGER NOT NULL, id INTEGER NOT NULL, pinned INTEGER DEFAULT 0, "
                + "position INTEGER DEFAULT -1, unread INTEGER DEFAULT 0, important INTEGER DEFAULT 0, "
                + "answers INTEGER DEFAULT 0, tracking INTEGER DEFAULT 1, PRIMARY KEY (type, id))",
        "CREATE TABLE blacklist (user_id INTEGER PRIMARY KEY)",
        // External links opened from messages.
        "CREATE TABLE links (url TEXT PRIMARY KEY, time INTEGER DEFAULT 0, count INTEGER DEFAULT 0)",
    };

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(ApplicationCustom.getAppContext());
        }
        return instance;
    }

    public static SQLiteDatabase db() {
        return getInstance().getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAll(db);
        onCreate(db);
    }

    private static void dropAll(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        while (c.moveToNext()) {
            db.execSQL("DROP TABLE IF EXISTS " + c.getString(0));
        }
        c.close();
    }

    public static Cursor rawQuery(String sql, String... args) {
        return db().rawQuery(sql, args);
    }

    /** Runs SQL that carries no values of its own (the builders' SQL text). */
    public static Cursor query(String sql) {
        return db().rawQuery(sql, null);
    }

    /** Runs a built query with its values as parameters. */
    public static Cursor query(ElementRepository.Query q) {
        return db().rawQuery(q.sql, q.args);
    }

    /** The value, or the default when it is null. */
    public static String getValueOrDefault(String value, String def) {
        return value != null ? value : def;
    }

    /**
     * An external link from a message as it is opened: given a scheme when it has none, and
     * counted in the links table.
     */
    public static String wrapUrl(String url) {
        String wrapped = Logger.prepareUrl(url);
        if (wrapped.isEmpty()) {
            return wrapped;
        }
        SQLiteDatabase db = db();
        db.execSQL("INSERT OR IGNORE INTO links (url, time, count) VALUES (?, 0, 0)", new Object[] {wrapped});
        db.execSQL("UPDATE links SET time = ?, count = count + 1 WHERE url = ?",
                new Object[] {System.currentTimeMillis() / 1000, wrapped});
        return wrapped;
    }

    /** Stores a saved note version: it goes to the archive and waits there for the server. */
    public static long save(ElementRepository.Change change) {
        ContentValues v = new ContentValues();
        v.put("element_id", change.elementId);
        v.put("time", change.time);
        v.put("source", change.source);
        v.put("kind", change.kind);
        v.put("length", change.length);
        v.put("content", change.content);
        v.put("text", change.text);
        v.put("sent", 0);
        return db().insert("changes", null, v);
    }

    /** Empties the whole store (the schema stays). */
    public static void deleteAllData() {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            dropAll(db);
            getInstance().onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The file, its version and the row count of each table. */
    public static String getInfo() {
        StringBuilder info = new StringBuilder();
        SQLiteDatabase db = db();
        info.append(String.format("db %s v%d:", DB_NAME, db.getVersion()));
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata' ORDER BY name", null);
        while (c.moveToNext()) {
            String table = c.getString(0);
            Cursor count = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            count.moveToFirst();
            info.append(' ').append(table).append('=').append(count.getInt(0));
            count.close();
        }
        c.close();
        return info.toString();
    }

    /**
     * The earliest reminder still to fire at or after the given time (ms), from the reminders and
     * the marks' reminders, or 0 when there is none.
     */
    public static long nextReminderTime(long after) {
        Cursor c = rawQuery("SELECT MIN(t) FROM (SELECT time AS t FROM reminders WHERE fired = 0 AND time >= ? "
                + "UNION ALL SELECT remind_time * 1000 AS t FROM marks WHERE state >= 0 AND remind_time * 1000 >= ?)",
                String.valueOf(after), String.valueOf(after));
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
