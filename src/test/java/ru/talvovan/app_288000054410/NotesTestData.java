package ru.talvovan.app_288000054410;

import app.db.DatabaseHelper;
import app.elements.Element;
import app.elements.ElementFactory;
import app.util.StringUtils;

/** Notes made in the app's store for the notes screens' tests. */
final class NotesTestData {

    private NotesTestData() {
    }

    static void clearStore() {
        DatabaseHelper.deleteAllData();
        ElementFactory.clear();
    }

    /** A note of the given format (0 text, 1 link) with its text stored as the app encodes it. */
    static Element.Note makeNote(int id, String title, int subtype, String text) {
        Element.Note note = new Element.Note(id, title);
        note.subtype = subtype;
        note.content = StringUtils.encodeNote(text, note.getKey());
        ElementFactory.save(note);
        return note;
    }
}
