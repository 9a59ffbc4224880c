package app.model;

import java.util.HashMap;

import app.data.ContactGroupSource;
import app.elements.ElementFactory;
import logging.Logger;
import model.ElementCodec;

/**
 * A user (element type 2): name, photo, status, contact group, public note and unread counts. The
 * values come from the element's stored row and params.
 */
public class Contact extends ElementCodec {

    /** Unread messages from each user, as the sync gives them (only users with some). */
    public static HashMap<Contact, Integer> unreadMessages = new HashMap<Contact, Integer>();

    /**
     * The department (param USER_DEPARTMENT, "type:id") or else the organization (the stored
     * parent) the user belongs to; null when neither is stored.
     */
    public ElementCodec parent;
    /** The account state; null until the server reported it. */
    public State state;
    /** The note the user shows to everyone; null when none. */
    public PublicNote publicNote;
    /** The elements the user owns or is a member of. */
    public ContactGroupSource store;

    public Contact(int id, String title) {
        super(TYPE_USER, id, title);
        store = new ContactGroupSource(0, TYPE_USER, id);
    }

    /** The account state reported by the server. */
    public static class State {
        private final int code;

        public State(int code) {
            this.code = code;
        }

        /** 0 is blocked or removed; everything else is an active account. */
        public boolean isActive() {
            return code != 0;
        }
    }

    /** A public note: its text and the time (epoch seconds) it was set. */
    public static class PublicNote {
        public String text;
        public int date;

        public PublicNote(String text, int date) {
            this.text = text;
            this.date = date;
        }
    }

    /** A status line and the time (epoch seconds) it should be shown again, 0 for never. */
    public static class NameInfo {
        public String text;
        public int time;

        public NameInfo(String text, int time) {
            this.text = text;
            this.time = time;
        }
    }

    @Override
    public boolean load() {
        boolean found = super.load();
        Logger.ElementKey department = ElementCodec.parseKey(getString("USER_DEPARTMENT", null));
        parent = department != null ? ElementFactory.create(department.second, department.first)
                : parentType == TYPE_ORGANIZATION ? ElementFactory.create(parentId, parentType) : null;
        state = params.containsKey("USER_STATE") ? new State(getInt("USER_STATE", 1)) : null;
        String note = getString("USER_PUBLIC_NOTE", null);
        publicNote = note == null ? null : new PublicNote(note, getInt("USER_PUBLIC_NOTE_DATE", 0));
        return found;
    }

    /** The spec of the "in contacts" mark drawn over the user's photo. */
    public static String getStatusIconSpec() {
        return "@drawable;vmg_empty;vmg_check_in_contacts";
    }

    /** True when the stored user with this id is in the current user's contacts. */
    public static boolean isInContacts(int userId) {
        return ((Contact) ElementFactory.create(userId, TYPE_USER)).isContact();
    }

    /** In the current user's contacts. */
    public boolean isContact() {
        return (flags & FLAG_CONTACT) != 0;
    }

    public boolean isOnline() {
        return (flags & FLAG_ONLINE) != 0;
    }

    /** Typing to the current user right now (the server's mark is at most 10 s old). */
    public boolean isTyping() {
        return System.currentTimeMillis() / 1000 - getInt("USER_TYPING", 0) <= 10;
    }

    /** Seen within the last five minutes. */
    public boolean isLive() {
        return isOnline() || System.currentTimeMillis() / 1000 - getLastSeen() <= 300;
    }

    public int getLastSeen() {
        return getInt("USER_LAST_SEEN", 0);
    }

    /** The version of the user's photo, "" when unknown. */
    public String getLastUpdated() {
        return updated > 0 ? String.valueOf(updated) : "";
    }

    public boolean hasPhoto() {
        return image != null && image.length() > 0;
    }

    /** What identifies the user's photo: its image key. */
    public Object getImageInfo() {
        return hasPhoto() ? image : null;
    }

    /** The drawable spec of the avatar: the photo when there is one, else the default icon. */
    public String getAvatarKey() {
        return hasPhoto() ? image : "@drawable;" + getIconPath();
    }

    public boolean hasPublicNote() {
        return publicNote != null && publicNote.text != null && publicNote.text.length() > 0;
    }

    /** The contact group the user is in, null when the user is not in the contacts. */
    public ElementCodec.ContactGroup getGroup() {
        int groupId = getInt("USER_GROUP", 0);
        return isContact() ? (ElementCodec.ContactGroup) ElementFactory.create(groupId, TYPE_GROUP) : null;
    }

    /** The status line: typing, online, or the time last seen; time tells when it changes. */
    public NameInfo getNameInfo() {
        int now = (int) (System.currentTimeMillis() / 1000);
        if (isTyping()) {
            return new NameInfo("печатает...", now + 10);
        }
        if (isOnline()) {
            return new NameInfo("в сети", 0);
        }
        int seen = getLastSeen();
        if (seen <= 0) {
            return new NameInfo("", 0);
        }
        int minutes = (now - seen) / 60;
        if (minutes < 60) {
            return new NameInfo("был(а) " + Math.max(minutes, 1) + " мин. назад", now + 60);
        }
        if (minutes < 24 * 60) {
            return new NameInfo("был(а) " + minutes / 60 + " ч. назад", now + 3600);
        }
        return new NameInfo("был(а) " + minutes / (24 * 60) + " дн. назад", 0);
    }
}
