package app.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import model.ElementCodec;

/**
 * The stored elements of one type (all contact groups, all users, ...) or the children of one
 * element, read from the elements table and handed out through ElementFactory.
 */
public class ContactGroupSource {

    private final int type;
    private final int parentType;
    private final int parentId;

    /** type 0 takes every type; parentType 0 takes every parent. */
    public ContactGroupSource(int type, int parentType, int parentId) {
        this.type = type;
        this.parentType = parentType;
        this.parentId = parentId;
    }

    /** Adds the elements to the list, ordered by title. */
    public void fillElements(ArrayList<ElementCodec> list) {
        StringBuilder where = new StringBuilder("1 = 1");
        ArrayList<String> args = new ArrayList<String>();
        if (type != 0) {
            where.append(" AND type = ?");
            args.add(String.valueOf(type));
        }
        if (parentType != 0) {
            where.append(" AND parent_type = ? AND parent_id = ?");
            args.add(String.valueOf(parentType));
            args.add(String.valueOf(parentId));
        }
        Cursor c = DatabaseHelper.rawQuery("SELECT id, type FROM elements WHERE " + where + " ORDER BY title",
                args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                list.add(ElementFactory.create(c.getInt(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
    }

    /** The stored element of this source's type with the id, or null when there is none. */
    public ElementCodec findById(int id) {
        Cursor c = DatabaseHelper.rawQuery("SELECT 1 FROM elements WHERE type = ? AND id = ?",
                String.valueOf(type), String.valueOf(id));
        try {
            return c.moveToFirst() ? ElementFactory.create(id, type) : null;
        } finally {
            c.close();
        }
    }

    /** The elements of this source (see toList / toSet). */
    public ContactGroupSource getElements() {
        return this;
    }

    public ArrayList<ElementCodec> toList() {
        ArrayList<ElementCodec> list = new ArrayList<ElementCodec>();
        fillElements(list);
        return list;
    }

    public HashSet<ElementCodec> toSet() {
        return new HashSet<ElementCodec>(toList());
    }
}
