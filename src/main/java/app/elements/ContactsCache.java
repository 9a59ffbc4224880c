package app.elements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import logging.Logger;
import model.ElementCodec;

/**
 * The contact groups as the contacts tab shows them: read from the store on reload, deleted ones
 * left out, in the order the server keeps (GROUP_POSITION), then the elements' usual order.
 */
public class ContactsCache {

    private final ArrayList<ElementCodec> groups = new ArrayList<>();

    /** Reads the groups again; tag names the caller in the log. */
    public synchronized void reload(String tag) {
        ArrayList<ElementCodec> all = new ArrayList<>();
        ElementFactory.getSource(ElementCodec.TYPE_GROUP).fillElements(all);
        groups.clear();
        for (ElementCodec group : all) {
            if (!group.isDeleted()) {
                groups.add(group);
            }
        }
        final java.util.Comparator<ElementCodec> usual = ElementCodec.getComparator();
        Collections.sort(groups, new java.util.Comparator<ElementCodec>() {
            @Override
            public int compare(ElementCodec a, ElementCodec b) {
                int byPosition = Integer.compare(a.getInt("GROUP_POSITION", Integer.MAX_VALUE),
                        b.getInt("GROUP_POSITION", Integer.MAX_VALUE));
                return byPosition != 0 ? byPosition : usual.compare(a, b);
            }
        });
        Logger.log("CONTACTS_CACHE", tag + " groups=" + groups.size());
    }

    public synchronized Collection<ElementCodec> getGroups() {
        return new ArrayList<>(groups);
    }
}
