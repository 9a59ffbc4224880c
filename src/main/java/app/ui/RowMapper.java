package app.ui;

import android.database.Cursor;

/** Turns the current row of a cursor into a list item (null skips the row). */
public interface RowMapper {
    Object map(Cursor cursor);
}
