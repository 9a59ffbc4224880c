package app.elements;

import java.util.HashMap;
import java.util.Map;

import app.data.ContactGroupSource;
import app.element.ServiceItem;
import app.model.Contact;
import model.ElementCodec;

/**
 * Finds elements by id and type: each one is made once (of the class its type calls for), filled
 * from the app's store when it is stored there, and kept in the cache.
 */
public class ElementFactory {

    private static final Map<String, ElementCodec> cache = new HashMap<>();

    /** The element (id, type): from the cache, else read from the store, else a new blank one. */
    public static synchronized ElementCodec create(int id, int type) {
        String key = ElementCodec.encode(type, id);
        ElementCodec element = cache.get(key);
        if (element == null) {
            element = make(id, type, "");
            element.load();
            cache.put(key, element);
        }
        return element;
    }

    /** As create; an element not stored yet takes the given name as its title. */
    public static synchronized ElementCodec find(int id, int type, String name) {
        ElementCodec element = create(id, type);
        if (element.title == null || element.title.length() == 0) {
            element.title = name;
        }
        return element;
    }

    /** Stores the element and makes it the one create hands out for its key. */
    public static synchronized void save(ElementCodec element) {
        element.save();
        cache.put(element.getKey(), element);
    }

    /** The stored elements of one type (for example -1: the contact groups, 2: the users). */
    public static ContactGroupSource getSource(int type) {
        return new ContactGroupSource(type, 0, 0);
    }

    /** Forgets the cached elements (after the store was cleared). */
    public static synchronized void clear() {
        cache.clear();
    }

    static ElementCodec make(int id, int type, String title) {
        switch (type) {
            case ElementCodec.TYPE_USER:
                return new Contact(id, title);
            case ElementCodec.TYPE_GROUP:
                return new ElementCodec.ContactGroup(id, title);
            case ElementCodec.TYPE_NOTE:
                return new Element.Note(id, title);
            case ElementCodec.TYPE_FOLDER:
                return new ElementCodec.Folder(id, title);
            case ElementCodec.TYPE_ORGANIZATION:
            case ElementCodec.TYPE_FORUM:
                return new ElementCodec(type, id, title);
            default:
                return type > 0 ? new ServiceItem(type, id, title) : new ElementCodec(type, id, title);
        }
    }

    public static synchronized String getInfo() {
        int users = 0;
        for (ElementCodec e : cache.values()) {
            if (e instanceof Contact) {
                users++;
            }
        }
        return "elements cached: " + cache.size() + " (users " + users + ")";
    }
}
