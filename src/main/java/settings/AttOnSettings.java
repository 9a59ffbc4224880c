package settings;

import app.core.ElementTypes;
import app.storage.ElementStorage;
import logging.Logger;

/**
 * The stored attention flags of one kind (type, subtype): a read view of the element storage
 * (ElementStorage) of that type.
 */
public class AttOnSettings {

    public static Store open(Logger.ElementKey kind) {
        return new Store(ElementStorage.forType(ElementTypes.typeId(kind.first, kind.second)));
    }

    /** The values of one kind by object id. */
    public static class Store {
        private final ElementStorage.Entry entry;

        Store(ElementStorage.Entry entry) {
            this.entry = entry;
        }

        public String getString(String key, String def) {
            return entry.get(key, def);
        }
    }
}
