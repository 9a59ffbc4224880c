package adapter;

import app.adapter.NoteTextProvider;
import app.elements.ElementFactory;
import model.ElementCodec;

/**
 * What a notes screen needs to know of one note: its id, element type (-10 for a note) and
 * format (subtype: 0 text, 1 link), its title and the note element itself.
 */
public class NoteDetails {
    /** Formats (subtypes) of a note. */
    public static final int SUBTYPE_TEXT = 0;
    public static final int SUBTYPE_LINK = 1;

    public final int noteId;
    public final int type;
    public final int subtype;
    public final String title;
    /** The note's element (as messages about changed elements name it). */
    public final ElementCodec element;

    public NoteDetails(int noteId, int type, int subtype, String title) {
        this.noteId = noteId;
        this.type = type;
        this.subtype = subtype;
        this.title = title;
        this.element = ElementFactory.create(noteId, ElementCodec.TYPE_NOTE);
    }

    /** Notes of the text and link formats open; anything else does not. */
    public static boolean isSupported(int type, int subtype) {
        return type == ElementCodec.TYPE_NOTE && (subtype == SUBTYPE_TEXT || subtype == SUBTYPE_LINK);
    }

    public static boolean isLink(int type, int subtype) {
        return type == ElementCodec.TYPE_NOTE && subtype == SUBTYPE_LINK;
    }

    /** The kind of element, as "Формат <name> не поддерживается" reads it (genitive). */
    public static String typeName(int type) {
        switch (type) {
            case ElementCodec.TYPE_NOTE: return "заметки";
            case ElementCodec.TYPE_FOLDER: return "папки";
            case ElementCodec.TYPE_GROUP: return "группы";
            case ElementCodec.TYPE_ORGANIZATION: return "организации";
            case ElementCodec.TYPE_USER: return "пользователя";
            case ElementCodec.TYPE_SERVICE: return "сервиса";
            case ElementCodec.TYPE_FORUM: return "канала";
            default: return "#" + type;
        }
    }

    /** The address a link note keeps: its text. */
    public static String noteUrl(int noteId) {
        return NoteTextProvider.getText(noteId).trim();
    }

    public String describe() {
        return String.format("note=%d type=%d subtype=%d title=%s", noteId, type, subtype, title);
    }
}
