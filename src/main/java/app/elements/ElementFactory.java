package app.elements;

import java.util.HashMap;
import java.util.Map;

import model.ElementCodec;

/**
 * Finds elements by type and id; each one is made once and kept in the cache.
 */
public class ElementFactory {

    private static final Map<String, ElementCodec> cache = new HashMap<>();

    public static synchronized ElementCodec get(int id, int type) {
        String key = ElementCodec.encode(type, id);
        ElementCodec element = cache.get(key);
        if (element == null) {
            element = new ElementCodec(type, id, "");
            cache.put(key, element);
        }
        return element;
    }

    public static synchronized String getInfo() {
        return "elements cached: " + cache.size();
    }
}
