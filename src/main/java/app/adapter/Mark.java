package app.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import app.db.DatabaseHelper;
import app.marks.ElementMarksController;
import app.ui.ContactNameFormatter;
import app.ui.ReminderRules;
import model.ElementCodec;

/**
 * One mark as the marks lists show it: the element marked, its text, flag colour, reminder and
 * folder, read from a row of the marks table (ElementRepository.MarkSql), plus how the row is
 * drawn (an action row, a folder row, expanded).
 */
public class Mark {
    /** The element marked (also under the name the list rows use). */
    public ElementCodec element;
    public ElementCodec codec;
    /** The mark's local (increment) id. */
    public int id;
    public String text;
    /** The flag colour code. */
    public int typeCode;
    /** The reminder moment in epoch seconds, 0 for none. */
    public int reminderTime;
    /** The row state (-1 deleted). */
    public int state;
    /** 0 a mark, 1 a favourite message. */
    public int elementKind;
    /** The store version of the last change. */
    public int markSeq;
    public int reminderKind;
    public int extraValue;
    /** Drawn as an action row holding only the menu button. */
    public boolean visible;
    /** Drawn as a folder row. */
    public boolean folder;
    public boolean expanded;
    /** The mark's key ser:num. */
    public int elementId;
    public int markId;
    public int folderId;
    /** Marks of one element share the group key. */
    public int groupKey;
    /** When the mark was made, epoch seconds. */
    public int created;
    /** The periodic reminder rule, "" for none. */
    public String reminderRule = "";

    public Mark(ElementCodec element, int id, String text, int typeCode, int reminderTime, int state,
                int elementKind, int markSeq, int reminderKind, int extraValue, boolean visible, boolean folder,
                int elementId, int markId) {
        this.element = element;
        this.codec = element;
        this.id = id;
        this.text = text == null ? "" : text;
        this.typeCode = typeCode;
        this.reminderTime = reminderTime;
        this.state = state;
        this.elementKind = elementKind;
        this.markSeq = markSeq;
        this.reminderKind = reminderKind;
        this.extraValue = extraValue;
        this.visible = visible;
        this.folder = folder;
        this.elementId = elementId;
        this.markId = markId;
        // The element's type and id (each below 2^16 in practice) make the group key.
        this.groupKey = element == null ? 0 : element.getType() * 1000003 + element.getId();
        Cursor c = DatabaseHelper.rawQuery("SELECT folder_id, created, remind_tag FROM marks WHERE _id = ?", String.valueOf(id));
        try {
            if (c.moveToFirst()) {
                folderId = c.getInt(0);
                created = c.getInt(1);
                reminderRule = c.isNull(2) ? "" : c.getString(2);
            }
        } finally {
            c.close();
        }
    }

    /** The colour of the mark's flag. */
    public int getColor() {
        return Color.parseColor(ElementMarksController.getColor(typeCode));
    }

    /** -1 no reminder, 0 a reminder to come, 1 a reminder due. */
    public int getReminderCount() {
        if (reminderTime > 0) {
            return reminderTime <= System.currentTimeMillis() / 1000 ? 1 : 0;
        }
        return ReminderRules.isValid(reminderRule) ? 0 : -1;
    }

    public Drawable getIconDrawable() {
        return ElementCodec.iconOf(element);
    }

    public String getDateText() {
        return ReminderFormatter.formatDate(created, true);
    }

    public String getElementText() {
        return ContactNameFormatter.format(element);
    }

    public String getReminderText() {
        if (reminderTime > 0) {
            return ReminderFormatter.formatDate(reminderTime, true);
        }
        return ReminderRules.isValid(reminderRule) ? "Периодически" : "";
    }

    /**
     * The text as one line ("Без текста" for none); the row's text view cuts it to its width. The
     * line height, text size and paint of the row are not needed for that.
     */
    public CharSequence getTitleText(float lineSize, float textSize, TextPaint paint) {
        String line = text.replace('\n', ' ').trim();
        return line.length() == 0 ? "Без текста" : line;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Mark)) {
            return false;
        }
        Mark other = (Mark) o;
        return other.id == id && ElementCodec.isSameElement(other.element, element);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
