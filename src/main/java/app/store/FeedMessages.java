package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.db.DatabaseHelper;

/**
 * Messages of channel feeds as the marks see them: whether one is kept as a favourite.
 */
public class FeedMessages {

    public static final String SOURCE = "feed_msgs";

    /** True when the message ser:num of the feed type:id is linked to a mark as a favourite. */
    public static boolean isFavorite(int type, int id, int ser, int num) {
        Cursor c = DatabaseHelper.rawQuery("SELECT 1 FROM favorites WHERE source = ? AND el_type = ? AND el_id = ? "
                + "AND msg_ser = ? AND msg_num = ?", SOURCE, String.valueOf(type), String.valueOf(id),
                String.valueOf(ser), String.valueOf(num));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * A feed message as the store keeps it in the messages table (chat_type/chat_id = the element;
     * the text holds the message answered as [reply=ser,num] and the subject as
     * [subject]..[/subject] in front).
     */
    public static class Row {
        public static final int FLAG_IMPORTANT = 1;

        public int elementType;
        public int elementId;
        public int ser;
        public int num;
        public int senderId;
        public int date;
        public String subject = "";
        public String text = "";
        public boolean important;
        public int flags;
        public int parentSer;
        public int parentNum;

        public Row() {
        }

        public Row(Row other) {
            elementType = other.elementType;
            elementId = other.elementId;
            ser = other.ser;
            num = other.num;
            senderId = other.senderId;
            date = other.date;
            subject = other.subject;
            text = other.text;
            important = other.important;
            flags = other.flags;
            parentSer = other.parentSer;
            parentNum = other.parentNum;
        }

        /** Writes (or replaces) the message in the store. */
        public void save() {
            ContentValues values = new ContentValues();
            values.put("chat_type", elementType);
            values.put("chat_id", elementId);
            values.put("ser", ser);
            values.put("num", num);
            values.put("sender_id", senderId);
            values.put("time", date);
            values.put("text", (parentNum > 0 ? "[reply=" + parentSer + "," + parentNum + "]" : "")
                    + (subject == null || subject.length() == 0 ? "" : "[subject]" + subject + "[/subject]") + text);
            values.put("flags", (flags & ~FLAG_IMPORTANT) | (important ? FLAG_IMPORTANT : 0));
            DatabaseHelper.db().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The stored messages the rest of the query (after "FROM messages") picks, in its order, their
     * text as kept: the one reader of the messages table (MessageItem reads the chats with it).
     */
    public static ArrayList<Row> query(String rest, String... args) {
        ArrayList<Row> list = new ArrayList<>();
        Cursor c = DatabaseHelper.rawQuery("SELECT chat_type, chat_id, ser, num, sender_id, time, text, flags FROM messages "
                + rest, args);
        try {
            while (c.moveToNext()) {
                Row m = new Row();
                m.elementType = c.getInt(0);
                m.elementId = c.getInt(1);
                m.ser = c.getInt(2);
                m.num = c.getInt(3);
                m.senderId = c.getInt(4);
                m.date = c.getInt(5);
                m.text = c.getString(6) == null ? "" : c.getString(6);
                m.flags = c.getInt(7);
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** A feed message: the message answered and the subject taken from the front of its text. */
    private static Row unwrap(Row m) {
        String stored = m.text;
        if (stored.startsWith("[reply=") && stored.indexOf(']') > 0) {
            String[] key = stored.substring(7, stored.indexOf(']')).split(",");
            m.parentSer = parse(key[0]);
            m.parentNum = key.length > 1 ? parse(key[1]) : 0;
            stored = stored.substring(stored.indexOf(']') + 1);
        }
        int end = stored.indexOf("[/subject]");
        if (stored.startsWith("[subject]") && end > 0) {
            m.subject = stored.substring(9, end);
            m.text = stored.substring(end + 10);
        } else {
            m.text = stored;
        }
        m.important = (m.flags & Row.FLAG_IMPORTANT) != 0;
        return m;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The stored message with this key, or null. */
    public static Row find(int ser, int num) {
        ArrayList<Row> found = query("WHERE ser = ? AND num = ?", String.valueOf(ser), String.valueOf(num));
        return found.isEmpty() ? null : unwrap(found.get(0));
    }

    /** The stored feed of an element, oldest first. */
    public static ArrayList<Row> feed(int type, int id) {
        ArrayList<Row> list = query("WHERE chat_type = ? AND chat_id = ? ORDER BY time, num", String.valueOf(type), String.valueOf(id));
        for (Row m : list) {
            unwrap(m);
        }
        return list;
    }
}
