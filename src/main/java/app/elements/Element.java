package app.elements;

import model.ElementCodec;

/**
 * Holder of the element kinds kept beside the main model; Note is a user's note (type -10): its
 * text, its status (0 own, 1 changed and not yet sent) and the element it belongs to.
 */
public class Element {

    /** A note, stored as element (-10, id) with its content and owner element in params. */
    public static class Note extends ElementCodec {
        public int status;
        public String content;
        public int subtype;

        public Note(int id, String title) {
            super(TYPE_NOTE, id, title);
        }

        @Override
        public boolean load() {
            boolean found = super.load();
            status = getInt("NOTE_STATUS", 0);
            content = getString("EL_CONTENT", "");
            subtype = getInt("NOTE_SUBTYPE", 0);
            return found;
        }

        @Override
        public void save() {
            setParam("NOTE_STATUS", String.valueOf(status));
            setParam("EL_CONTENT", content);
            setParam("NOTE_SUBTYPE", String.valueOf(subtype));
            super.save();
        }

        /** The note's own element id: its saved versions (changes, the archive) are kept under it. */
        public int getElementId() {
            return id;
        }

        /** The note's colour, "#RRGGBB"; white when none was chosen. */
        public String getBackgroundColor() {
            return getString("NOTE_COLOR", "#FFFFFF");
        }

        /** A closed note can no longer be edited. */
        public boolean isClosed() {
            return isDeleted() || getBoolean("NOTE_CLOSED", false);
        }
    }
}
