package app.adapter;

import android.database.Cursor;

import app.db.DatabaseHelper;
import app.elements.Element;
import app.elements.ElementFactory;
import app.util.StringUtils;
import model.ElementCodec;

/**
 * The current text of a note: its newest saved version (the changes kept for the server), else
 * the text the note element holds. Texts stored as StringUtils.encodeNote gives them (the note's
 * key, ";", the escaped text) are read back to plain text.
 */
public class NoteTextProvider {

    public static String getText(int noteId) {
        Element.Note note = (Element.Note) ElementFactory.create(noteId, ElementCodec.TYPE_NOTE);
        String stored = note.content;
        Cursor cursor = DatabaseHelper.rawQuery("SELECT content FROM changes WHERE element_id = ? ORDER BY _id DESC LIMIT 1",
                String.valueOf(noteId));
        try {
            if (cursor.moveToFirst()) {
                stored = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return decode(stored, note.getKey());
    }

    /** The plain text of a stored note text; text not in the encoded form is kept as it is. */
    static String decode(String stored, String key) {
        String prefix = StringUtils.orDefault(key, "") + ";";
        if (stored == null) {
            return "";
        }
        return stored.startsWith(prefix) ? StringUtils.unescape(stored.substring(prefix.length())) : stored;
    }
}
