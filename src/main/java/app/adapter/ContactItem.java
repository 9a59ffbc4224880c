package app.adapter;

import app.model.Contact;

/**
 * A row of a flat user list (ContactListAdapter: the users catalog's search results): a user from
 * the store or from the server (external), or the "more" row that asks for the next page.
 */
public class ContactItem {
    public boolean isMore;
    /** A user the server found that the store may not hold yet. */
    public boolean isExternal;
    /** For an external user: whether the server says the user is in the current user's contacts. */
    public boolean hasStatusIcon;
    /** Online now (the catalog's "online only" filter). */
    public boolean online;
    public int userId;
    public int elementType = 2;
    public String name;
    public String imageHash;
    public String lastUpdated;
    public String company;

    /** The "more" row. */
    public static ContactItem more() {
        ContactItem item = new ContactItem();
        item.isMore = true;
        return item;
    }

    /** A row for a stored user. */
    public static ContactItem of(Contact contact, String company) {
        ContactItem item = new ContactItem();
        item.userId = contact.getId();
        item.elementType = contact.getType();
        item.name = contact.getTitle();
        item.imageHash = contact.getImageKey();
        item.lastUpdated = contact.getLastUpdated();
        item.hasStatusIcon = contact.isContact();
        item.online = contact.isOnline();
        item.company = company;
        return item;
    }
}
