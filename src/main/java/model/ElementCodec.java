package model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.data.ContactGroupSource;
import app.db.DatabaseHelper;
import app.db.ElementRepository;
import app.elements.ElementFactory;
import app.store.MarksStore;
import app.ui.ImageCache;
import app.util.StringUtils;
import logging.Logger;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * One element of the app's world: a user, a contact group, an organization, a service, a channel
 * or a note, known by its type and id. It is stored in the app's SQLite store (tables elements and
 * element_params) and its key "type:id" travels between screens in bundles and intents.
 */
public class ElementCodec {

    public static final int TYPE_ORGANIZATION = 1;
    public static final int TYPE_USER = 2;
    public static final int TYPE_SERVICE = 3;
    public static final int TYPE_FORUM = 4;
    public static final int TYPE_GROUP = -1;
    public static final int TYPE_NOTE = -10;
    public static final int TYPE_FOLDER = -20;

    public static final int FLAG_HIDDEN = 1;
    public static final int FLAG_DELETED = 2;
    public static final int FLAG_SUBSCRIBED = 4;
    public static final int FLAG_SERVICE_ADDED = 8;
    public static final int FLAG_PRIORITY = 16;
    public static final int FLAG_FORUM = 32;
    public static final int FLAG_ACCESS = 64;
    public static final int FLAG_CONTACT = 128;
    public static final int FLAG_ONLINE = 256;

    /** Count kinds of an element (getUnreadCount): unread messages, marks, due alarms. */
    public static final int COUNT_UNREAD = 1;
    public static final int COUNT_MARKS = 2;
    public static final int COUNT_ALARMS = 3;

    /** Keys ("type:id") of the elements marked as favourite. */
    public static final HashSet<String> favoriteKeys = new HashSet<String>();
    /** Attention state and next reminder time of the marked messages, by message key. */
    public static final HashMap<Logger.ElementKey, Integer> attentionStates = new HashMap<Logger.ElementKey, Integer>();
    public static final HashMap<Logger.ElementKey, Integer> reminderTimes = new HashMap<Logger.ElementKey, Integer>();

    public int type;
    public int id;
    public String title;
    protected String image;
    protected int flags;
    protected int parentType;
    protected int parentId;
    protected String uniqueName;
    protected long updated;
    protected final HashMap<String, String> params = new HashMap<String, String>();

    public ElementCodec(int type, int id, String title) {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    // ---- key codec ----

    /** The element key, "type:id". */
    public static String encode(int type, int id) {
        return type + ":" + id;
    }

    /** The key of an element, or "" for none. */
    public static String serialize(ElementCodec element) {
        return element == null ? "" : encode(element.type, element.id);
    }

    /** Reads a key "type:id"; null when the text is empty or not two numbers. */
    public static Logger.ElementKey parseKey(String key) {
        if (key == null) {
            return null;
        }
        int colon = key.indexOf(':');
        if (colon <= 0 || colon == key.length() - 1) {
            return null;
        }
        try {
            int type = Integer.parseInt(key.substring(0, colon).trim());
            int id = Integer.parseInt(key.substring(colon + 1).trim());
            return new Logger.ElementKey(type, id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads a Talvovan id as shown to users: "T" (or "t"), the type, "-", the id; for example
     * "T2-15" is the user 15. A plain key "2:15" is read too. Null when it is neither.
     */
    public static Logger.ElementKey decodeTalvovanId(String talvovanId) {
        if (talvovanId == null) {
            return null;
        }
        String s = talvovanId.trim();
        if (s.startsWith("T") || s.startsWith("t")) {
            s = s.substring(1).replace('-', ':');
        }
        return parseKey(s);
    }

    /** Two numbers written "first:second" (for example a message to scroll to). */
    public static class CountPair {
        public int first;
        public int second;

        public CountPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    /** Reads "first:second"; both are -1 when the text is not of that form. */
    public static CountPair parsePair(String text) {
        Logger.ElementKey key = parseKey(text);
        return key == null ? new CountPair(-1, -1) : new CountPair(key.first, key.second);
    }

    public static boolean isValidPair(CountPair pair) {
        return pair != null && pair.first > 0 && pair.second > 0;
    }

    /** True when both stand for the same element (same type and id). */
    public static boolean isSameElement(Object a, Object b) {
        if (!(a instanceof ElementCodec) || !(b instanceof ElementCodec)) {
            return false;
        }
        ElementCodec x = (ElementCodec) a;
        ElementCodec y = (ElementCodec) b;
        return x.type == y.type && x.id == y.id;
    }

    public static boolean isChannelKind(ElementCodec element) {
        return element != null && element.type == TYPE_SERVICE;
    }

    public static boolean isHiddenElement(ElementCodec element) {
        return element == null || element.isHidden() || element.isDeleted();
    }

    /** Orders groups and elements by title, ignoring case. */
    public static Comparator<ElementCodec> getComparator() {
        return new Comparator<ElementCodec>() {
            @Override
            public int compare(ElementCodec a, ElementCodec b) {
                return a.getTitle().compareToIgnoreCase(b.getTitle());
            }
        };
    }

    // ---- counts over the store ----

    private static int count(String sql, Object... args) {
        ElementRepository.Query q = new ElementRepository.Query(sql, args);
        return ElementRepository.intOf(q.sql, q.args);
    }

    /** Marks over all elements (deleted ones left out). */
    public static int countMarks() {
        return ElementRepository.MarkSql.countMarks();
    }

    /** Marks whose reminder is due (the "active" state filter of the marks list). */
    public static int getActiveMarkCount() {
        return count("SELECT COUNT(*) FROM marks WHERE state >= 0 AND " + ElementRepository.MarkSql.DUE);
    }

    /** Due reminders of the marks on one element. */
    public static int countAlarms(int id, int type) {
        return count("SELECT COUNT(*) FROM marks WHERE state >= 0 AND el_type = ? AND el_id = ? AND " + ElementRepository.MarkSql.DUE, type, id);
    }

    /** Users the current user asked to be alerted about (attention entries with a level above 0). */
    public static int getAttentionCount() {
        return count("SELECT COUNT(*) FROM storage WHERE type = ? AND CAST(value AS INTEGER) > 0",
                app.core.ElementTypes.typeId(3, 37));
    }

    /** Messages of the current user's chats that carry an attention state. */
    public static int getMyAttentionCount() {
        int n = 0;
        for (Integer state : attentionStates.values()) {
            if (state != null && state > 0) {
                n++;
            }
        }
        return n;
    }

    // ---- images ----

    /** A loaded picture and whether the caller may keep it in its own cache. */
    public static class ImageResult {
        public Drawable drawable;
        public boolean cacheable;

        public ImageResult(Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    /**
     * The picture at url from the image cache (memory, then disk); while it is not there, the
     * default icon of the element the key names, which is not cacheable.
     */
    public static ImageResult loadImage(String url, boolean useCache, boolean scale, Object target,
            Object imageInfo, String version, Logger.ElementKey key) {
        String cacheKey = url == null ? null : (version == null || version.length() == 0 ? url : url + "#" + version);
        Bitmap bitmap = useCache && cacheKey != null ? ImageCache.getBitmap(null, cacheKey) : null;
        if (bitmap == null && imageInfo instanceof String && useCache) {
            bitmap = ImageCache.getBitmap(null, (String) imageInfo);
        }
        if (bitmap != null) {
            return new ImageResult(new BitmapDrawable(context().getResources(), bitmap), true);
        }
        int type = key == null ? TYPE_USER : key.first;
        return new ImageResult(drawableNamed(defaultIconName(type)), false);
    }

    /** This element's picture under the given image hash, else its default icon. */
    public ImageResult getImage(String hash) {
        String url = hash != null ? hash : image;
        return loadImage(url, true, true, null, null, null, new Logger.ElementKey(type, id));
    }

    /** The element's icon: its stored icon name, else the default one of its type. */
    public static Drawable iconOf(ElementCodec element) {
        if (element == null) {
            return drawableNamed(defaultIconName(TYPE_USER));
        }
        Drawable d = drawableNamed(element.getIconPath());
        return d != null ? d : drawableNamed(defaultIconName(element.type));
    }

    /** The colour of the element's name: grey when hidden or offline, dark otherwise. */
    public static String getTextColor(ElementCodec element) {
        if (element == null) {
            return "#000000";
        }
        String stored = element.getString("EL_COLOR", null);
        if (stored != null && stored.length() > 0) {
            return stored;
        }
        if (element.isHidden() || (element.type == TYPE_USER && (element.flags & FLAG_ONLINE) == 0)) {
            return "#808080";
        }
        return "#202020";
    }

    static String defaultIconName(int type) {
        switch (type) {
            case TYPE_USER: return "element_user";
            case TYPE_GROUP: return "element_group";
            case TYPE_ORGANIZATION: return "element_organization";
            case TYPE_SERVICE: return "element_service";
            case TYPE_NOTE: return "element_note";
            default: return "element_forum";
        }
    }

    static Context context() {
        return ApplicationCustom.getAppContext();
    }

    static Drawable drawableNamed(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        Context ctx = context();
        int res = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        return res == 0 ? null : ctx.getResources().getDrawable(res, null);
    }

    // ---- instance ----

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The element's key "type:id"; see encode. */
    public String getKey() {
        return encode(type, id);
    }

    /** The sub-kind inside the type (for a contact group 1 is "other contacts"). */
    public int getKind() {
        return getInt("EL_KIND", 0);
    }

    public String getImageKey() {
        return image == null ? "" : image;
    }

    public void setAvatarUrl(String url) {
        this.image = url;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isHidden() {
        return (flags & FLAG_HIDDEN) != 0;
    }

    public boolean isDeleted() {
        return (flags & FLAG_DELETED) != 0;
    }

    public boolean hasForum() {
        return (flags & FLAG_FORUM) != 0;
    }

    /** Opened in the app (not only listed): not deleted and accessible or own. */
    public boolean isOpenable() {
        return !isDeleted() && ((flags & FLAG_ACCESS) != 0 || type == TYPE_USER);
    }

    public int getParentType() {
        return parentType;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParent(int parentType, int parentId) {
        this.parentType = parentType;
        this.parentId = parentId;
    }

    /** The element's unique name (its Minitel id on the server). */
    public String getMinitelId() {
        return uniqueName == null ? "" : uniqueName;
    }

    /** The channel (forum) of the element, 0 when it has none. */
    public int getChannelId() {
        return getInt("EL_CHANNEL", 0);
    }

    public String getIconPath() {
        return getString("EL_ICON", defaultIconName(type));
    }

    /** The element's text (its description). */
    public String getText() {
        return getString("EL_TEXT", "");
    }

    /** How many users the element (a group) holds. */
    public int getUserCount() {
        if (type != TYPE_GROUP) {
            return 0;
        }
        return count("SELECT COUNT(*) FROM elements WHERE type = ? AND parent_type = ? AND parent_id = ?",
                TYPE_USER, type, id);
    }

    /** True when the user (type, id) is among this element's members. */
    public boolean isMember(int memberType, int memberId) {
        return MarksStore.exists("SELECT 1 FROM elements WHERE type = ? AND id = ? AND parent_type = ? AND parent_id = ?",
                memberType, memberId, type, id);
    }

    /** The stored elements whose parent is this one. */
    public ContactGroupSource getChildren() {
        return new ContactGroupSource(0, type, id);
    }

    /**
     * A count of one kind for this element: its marks and due alarms from the marks table, the
     * other kinds (unread messages, attention) as the sync stored them.
     */
    public int getUnreadCount(int kind) {
        if (kind == COUNT_ALARMS) {
            return countAlarms(id, type);
        }
        if (kind == COUNT_MARKS) {
            return count("SELECT COUNT(*) FROM marks WHERE state >= 0 AND el_type = ? AND el_id = ?", type, id);
        }
        return getInt(countName(kind), 0);
    }

    static String countName(int kind) {
        return "EL_COUNT_" + kind;
    }

    public String getString(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    public boolean getBoolean(String name, boolean def) {
        String v = params.get(name);
        return v == null ? def : ("1".equals(v) || "true".equalsIgnoreCase(v));
    }

    public int getInt(String name, int def) {
        return StringUtils.parseInt(params.get(name), def);
    }

    public void setParam(String name, String value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    /** Sets title, image and flags and stores the element. */
    public void update(String title, String image, int flags) {
        this.title = title;
        this.image = image;
        this.flags = flags;
        save();
    }

    // ---- storage ----

    /** Writes the element and its params (one transaction). */
    public void save() {
        SQLiteDatabase db = DatabaseHelper.db();
        updated = System.currentTimeMillis() / 1000;
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("type", type);
            v.put("id", id);
            v.put("title", title);
            v.put("image", image);
            v.put("flags", flags);
            v.put("parent_type", parentType);
            v.put("parent_id", parentId);
            v.put("unique_name", uniqueName);
            v.put("updated", updated);
            db.insertWithOnConflict("elements", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            db.delete("element_params", "type = ? AND id = ?", new String[] {String.valueOf(type), String.valueOf(id)});
            for (Map.Entry<String, String> p : params.entrySet()) {
                ContentValues pv = new ContentValues();
                pv.put("type", type);
                pv.put("id", id);
                pv.put("name", p.getKey());
                pv.put("value", p.getValue());
                db.insert("element_params", null, pv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Fills the element from its stored row and params; false when it is not stored. */
    public boolean load() {
        Cursor c = DatabaseHelper.rawQuery("SELECT title, image, flags, parent_type, parent_id, unique_name, updated "
                + "FROM elements WHERE type = ? AND id = ?", String.valueOf(type), String.valueOf(id));
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            title = c.getString(0);
            image = c.getString(1);
            flags = c.getInt(2);
            parentType = c.getInt(3);
            parentId = c.getInt(4);
            uniqueName = c.getString(5);
            updated = c.getLong(6);
        } finally {
            c.close();
        }
        params.clear();
        Cursor p = DatabaseHelper.rawQuery("SELECT name, value FROM element_params WHERE type = ? AND id = ?",
                String.valueOf(type), String.valueOf(id));
        try {
            while (p.moveToNext()) {
                params.put(p.getString(0), p.getString(1));
            }
        } finally {
            p.close();
        }
        return true;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    @Override
    public boolean equals(Object o) {
        return isSameElement(this, o);
    }

    @Override
    public int hashCode() {
        return type * 31 + id;
    }

    @Override
    public String toString() {
        return getKey() + " " + getTitle();
    }

    // ---- nested kinds ----

    /**
     * A contact group (type -1) of the current user. A group made for an organization or
     * department links that element.
     */
    public static class ContactGroup extends ElementCodec {
        public ElementCodec linkedElement;

        public ContactGroup(int id, String title) {
            super(TYPE_GROUP, id, title);
        }

        /** Reads the group; its param GROUP_LINK ("type:id") names the linked element. */
        @Override
        public boolean load() {
            boolean found = super.load();
            Logger.ElementKey link = parseKey(getString("GROUP_LINK", null));
            linkedElement = link != null ? ElementFactory.create(link.second, link.first) : null;
            return found;
        }

        /** True when the user is in this group. */
        public boolean containsUser(int userId) {
            return isMember(TYPE_USER, userId);
        }
    }

    /** A folder of marks (type -20). */
    public static class Folder extends ElementCodec {
        public Folder(int id, String title) {
            super(TYPE_FOLDER, id, title);
        }
    }
}
