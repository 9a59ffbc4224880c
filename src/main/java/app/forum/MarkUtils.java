package app.forum;

import android.database.Cursor;

import app.db.DatabaseHelper;

/** Marks of an element as the element's page asks about them. */
public class MarkUtils {

    /** True when the element (category, id) has live marks. */
    public static boolean isMarked(int categoryId, int elementId) {
        Cursor c = DatabaseHelper.rawQuery("SELECT 1 FROM marks WHERE el_type = ? AND el_id = ? AND state >= 0 LIMIT 1",
                String.valueOf(categoryId), String.valueOf(elementId));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
