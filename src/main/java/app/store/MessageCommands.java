package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;

/**
 * Commands the user gives on single messages (123: marks on a message), kept in the table
 * message_commands until the server has them (sent = 0). A message's command is on until a post
 * turns it off with the value 0.
 */
public class MessageCommands {

    /** Records the command's value for the message ser:num, to be sent to the server. */
    public static void post(int cmd, int ser, int num, int value) {
        ContentValues v = new ContentValues();
        v.put("cmd", cmd);
        v.put("ser", ser);
        v.put("num", num);
        v.put("value", value);
        v.put("time", System.currentTimeMillis() / 1000);
        v.put("sent", 0);
        DatabaseHelper.db().insertWithOnConflict("message_commands", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** True unless the last value posted for this command and message is 0. */
    public static boolean isEnabled(int cmd, int ser, int num) {
        Cursor c = DatabaseHelper.rawQuery("SELECT value FROM message_commands WHERE cmd = ? AND ser = ? AND num = ?",
                String.valueOf(cmd), String.valueOf(ser), String.valueOf(num));
        try {
            return !c.moveToFirst() || c.getInt(0) != 0;
        } finally {
            c.close();
        }
    }
}
