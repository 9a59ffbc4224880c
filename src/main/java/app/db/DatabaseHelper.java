package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's SQLite store (talvovan.db): elements and their params, messages, marks and
 * reminders, notes and their archive, notifications, pending changes for the server and
 * downloaded files. One helper for the whole app.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "talvovan.db";
    public static final int DB_VERSION = 1;

    private static final String[] SCHEMA = {
        "CREATE TABLE elements (type INTEGER NOT NULL, id INTEGER NOT NULL, title TEXT, image TEXT, "
                + "flags INTEGER DEFAULT 0, parent_type INTEGER DEFAULT 0, parent_id INTEGER DEFAULT 0, "
                + "unique_name TEXT, updated INTEGER DEFAULT 0, PRIMARY KEY (type, id))",
        "CREATE TABLE element_params (type INTEGER NOT NULL, id INTEGER NOT NULL, name TEXT NOT NULL, "
                + "value TEXT, PRIMARY KEY (type, id, name))",
        "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, element_type INTEGER, "
                + "element_id INTEGER, mark_id INTEGER DEFAULT 0, time INTEGER NOT NULL, rule TEXT, text TEXT, "
                + "fired INTEGER DEFAULT 0)",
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
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        while (c.moveToNext()) {
            db.execSQL("DROP TABLE IF EXISTS " + c.getString(0));
        }
        c.close();
        onCreate(db);
    }

    public static Cursor rawQuery(String sql, String... args) {
        return db().rawQuery(sql, args);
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

    /** The earliest reminder still to fire at or after the given time, or 0 when there is none. */
    public static long nextReminderTime(long after) {
        Cursor c = rawQuery("SELECT MIN(time) FROM reminders WHERE fired = 0 AND time >= ?", String.valueOf(after));
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
