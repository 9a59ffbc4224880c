package app.model;

import android.database.Cursor;

import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import model.ElementCodec;

/**
 * Rules on the kinds of elements: groups, organizations, priority channels and the kinds that
 * carry public files.
 */
public class ElementKinds {

    /** The element param telling that the element's files are public. */
    public static final String FILES_KEY = "EL_PUBLIC_FILES";

    public static String getFilesKey() {
        return FILES_KEY;
    }

    public static boolean isGroup(ElementCodec element) {
        return element != null && element.getType() == ElementCodec.TYPE_GROUP;
    }

    public static boolean isOrganization(ElementCodec element) {
        return element != null && isOrganization(element.getType(), element.getId());
    }

    /** An organization with no parent above it. */
    public static boolean isOrganization(int type, int id) {
        return type == ElementCodec.TYPE_ORGANIZATION && ElementFactory.create(id, type).getParentType() == 0;
    }

    /** Priority channels go first in the channel list. */
    public static boolean isPriority(ElementCodec element) {
        return element != null && (element.getFlags() & ElementCodec.FLAG_PRIORITY) != 0;
    }

    /** Kinds whose files are public files: users and organizations. */
    public static boolean isFilesKind(int type, int id) {
        return id > 0 && (type == ElementCodec.TYPE_USER || type == ElementCodec.TYPE_ORGANIZATION);
    }

    /** A service that is a shared folder (its stored kind says so). */
    public static boolean isSharedFolder(int type, int id) {
        return type > 0 && id > 0 && "shared_folder".equals(ElementFactory.create(id, type).getString("EL_SERVICE_KIND", ""));
    }

    /** The top organization of the store (the one without a parent), null when none is stored. */
    public static ElementCodec getRoot() {
        Cursor c = DatabaseHelper.rawQuery("SELECT id FROM elements WHERE type = ? AND parent_type = 0 ORDER BY id LIMIT 1",
                String.valueOf(ElementCodec.TYPE_ORGANIZATION));
        try {
            return c.moveToFirst() ? ElementFactory.create(c.getInt(0), ElementCodec.TYPE_ORGANIZATION) : null;
        } finally {
            c.close();
        }
    }
}
