package app.state;

import android.database.Cursor;

import java.util.HashMap;

import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import model.ElementCodec;

/**
 * What the current user may reach: the subscribed channels (with their flags, read from the
 * store by reload), the services added, the elements open to them.
 */
public class ElementAccess {

    /** The subscribed elements and their flags; null until reload. */
    public static HashMap<ElementCodec, Integer> subscriptions;

    /** Reads the subscribed elements from the store. */
    public static synchronized void reload() {
        HashMap<ElementCodec, Integer> map = new HashMap<ElementCodec, Integer>();
        Cursor c = DatabaseHelper.rawQuery("SELECT id, type, flags FROM elements WHERE (flags & ?) <> 0",
                String.valueOf(ElementCodec.FLAG_SUBSCRIBED));
        try {
            while (c.moveToNext()) {
                map.put(ElementFactory.create(c.getInt(0), c.getInt(1)), c.getInt(2));
            }
        } finally {
            c.close();
        }
        subscriptions = map;
    }

    public static boolean isSubscribed(ElementCodec element) {
        return element != null && (element.getFlags() & ElementCodec.FLAG_SUBSCRIBED) != 0;
    }

    /** The user has added this service (application) to their list. */
    public static boolean isServiceAdded(ElementCodec element) {
        return element != null && (element.getFlags() & ElementCodec.FLAG_SERVICE_ADDED) != 0;
    }

    /** The user may open the element: it is flagged accessible, or it is a user. */
    public static boolean isAccessible(ElementCodec element) {
        return element != null && !element.isDeleted()
                && ((element.getFlags() & ElementCodec.FLAG_ACCESS) != 0 || element.getType() == ElementCodec.TYPE_USER);
    }

    public static boolean isAccessible(int id, int type) {
        return isAccessible(ElementFactory.create(id, type));
    }
}
