package app.store;

import android.database.Cursor;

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
}
