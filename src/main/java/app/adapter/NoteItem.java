package app.adapter;

import app.elements.ElementFactory;
import model.ElementCodec;

/**
 * One saved version of a note in its archive: the note's name, the date the version was saved
 * and its text.
 */
public class NoteItem {
    public final int serId;
    public final String caption;
    public final String text;
    private final String date;

    /** serId is the note's id; the caption is the note's title. */
    public NoteItem(int serId, String date, String message) {
        this.serId = serId;
        this.date = date;
        this.text = message;
        this.caption = ElementFactory.create(serId, ElementCodec.TYPE_NOTE).getTitle();
    }

    public String getDate() {
        return date;
    }
}
