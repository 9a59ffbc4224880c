package app.core;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import account.AccountFlags;
import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import app.state.ElementAccess;
import app.ui.LogUtils;
import app.ui.MessageActions;
import app.ui.ProfileStore;
import app.ui.Task;
import core.CurrentUser;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * Sign-in and the sync that fills the local store from the server: the user's elements (users,
 * organizations, groups, channels, services) with their params, contact groups and contacts,
 * memberships, subscriptions, added services, notifications, the feeds' unread counts, the chats'
 * unread counts (Contact.unreadMessages and each user's EL_COUNT_1), and the account's flags and profile.
 * A change of contacts on the server is followed by a sync, so the store follows the server.
 */
public class ServerSync {

    /** Message sent to the screens after a sync changed the store (the contact list and the rest). */
    public static final int MESSAGE_SYNCED = 63;

    /** Run after a change on the server: the store is synced again. */
    public static final ServerRequest.AfterSuccess RESYNC = new ServerRequest.AfterSuccess() {
        @Override
        public void run(ServerResponse response) {
            ServerSync.run();
        }
    };

    /** Server element flags (JSON booleans) and the store's flag bits they set. */
    private static final Object[][] FLAGS = {
        {"hidden", ElementCodec.FLAG_HIDDEN},
        {"deleted", ElementCodec.FLAG_DELETED},
        {"priority", ElementCodec.FLAG_PRIORITY},
        {"forum", ElementCodec.FLAG_FORUM},
        {"access", ElementCodec.FLAG_ACCESS},
        {"online", ElementCodec.FLAG_ONLINE},
    };

    /**
     * Signs in with login and password: the token goes where Logger keeps it, the user id to
     * CurrentUser, then the store is synced. The response tells how it went.
     */
    public static ServerResponse signIn(String login, String password) {
        ServerResponse response = new ServerRequest("/api/login", null, null)
                .param("login", login).param("password", password).execute();
        if (!response.isSuccess()) {
            return response;
        }
        String token = response.data.optString("token", "");
        JSONObject user = response.data.optJSONObject("user");
        if (token.length() == 0 || user == null) {
            return new ServerResponse(response.getRequest(), ServerResponse.STATUS_SERVER_ERROR, response.httpCode,
                    "no token in response", response.data);
        }
        Logger.setToken(token);
        CurrentUser.setId(user.optInt("id"));
        return run();
    }

    /** Sends the queued changes, then fetches everything for the signed-in user and writes it to the store. */
    public static ServerResponse run() {
        sendChanges();
        ServerResponse response = new ServerRequest("/api/sync", null, null).execute();
        if (response.isSuccess()) {
            try {
                apply(response.data);
            } catch (Exception e) {
                LogUtils.error("SYNC", "store not updated", e);
                return new ServerResponse(response.getRequest(), ServerResponse.STATUS_SERVER_ERROR, response.httpCode,
                        "wrong sync data: " + e.getMessage(), response.data);
            }
            MessageActions.send(MESSAGE_SYNCED);
            // After a sync the app asks whether a newer version is out (the about screen offers it).
            app.ui.UpdateChecker.checkForUpdates();
            // The channel and service lists reload on their sections' sync messages.
            MessageActions.send(66, app.core.MessageFlags.FORUM_SYNC, 0, null);
            MessageActions.send(66, app.user.MessageCodes.ACTIVITY, 0, null);
        }
        return response;
    }

    /**
     * The queued changes in one request (/api/changes, a JSON list in the field changes): the
     * pending rows (read marks and the like) and the notes' saved texts not yet sent. On success
     * the pending rows go and the note versions are marked sent (they stay in the archive).
     * Nothing queued: no request (null).
     */
    static synchronized ServerResponse sendChanges() {
        JSONArray items = new JSONArray();
        String[] last = {"0", "0"};
        String[] queries = {"SELECT _id, kind, type, id, value FROM pending WHERE sent = ? ORDER BY _id",
                "SELECT _id, 'note', ?, element_id, text FROM changes WHERE sent = ? ORDER BY _id"};
        String[][] args = {{"0"}, {String.valueOf(ElementCodec.TYPE_NOTE), "0"}};
        try {
            for (int i = 0; i < queries.length; i++) {
                android.database.Cursor c = DatabaseHelper.rawQuery(queries[i], args[i]);
                try {
                    while (c.moveToNext()) {
                        items.put(new JSONObject().put("kind", c.getString(1)).put("type", c.getInt(2))
                                .put("id", c.getInt(3)).put("value", c.isNull(4) ? "" : c.getString(4)));
                        last[i] = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        if (items.length() == 0) {
            return null;
        }
        ServerResponse response = new ServerRequest("/api/changes", null, null).param("changes", items).execute();
        if (response.isSuccess()) {
            DatabaseHelper.db().delete("pending", "sent = ? AND _id <= ?", new String[] {"0", last[0]});
            ContentValues sent = new ContentValues();
            sent.put("sent", 1);
            DatabaseHelper.db().update("changes", sent, "sent = ? AND _id <= ?", new String[] {"0", last[1]});
        } else {
            LogUtils.warn("SYNC", "changes not sent: " + response.error);
        }
        if (!"0".equals(last[1])) {
            // Note texts went: the note screens get the server's answer (message 15 with a NoteResult of their own).
            for (android.os.Handler h : MessageActions.getHandlers()) {
                h.sendMessage(h.obtainMessage(ServerRequest.MESSAGE_RESPONSE, new app.common.NoteResult(h, response.status, response.error)));
            }
        }
        return response;
    }

    static synchronized void apply(JSONObject data) throws Exception {
        JSONObject user = data.getJSONObject("user");
        int userId = user.getInt("id");
        CurrentUser.setId(userId);

        HashSet<String> memberships = keys(data.optJSONArray("memberships"));
        HashSet<String> subscriptions = keys(data.optJSONArray("subscriptions"));
        HashSet<String> services = keys(data.optJSONArray("services"));
        // contact id -> its group id
        HashMap<Integer, Integer> contacts = new HashMap<>();
        JSONArray groups = data.optJSONArray("contact_groups");
        groups = groups == null ? new JSONArray() : groups;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray members = group.optJSONArray("contacts");
            for (int j = 0; members != null && j < members.length(); j++) {
                contacts.put(members.getInt(j), group.getInt("id"));
            }
        }

        SQLiteDatabase db = DatabaseHelper.db();
        db.beginTransaction();
        try {
            JSONArray elements = data.optJSONArray("elements");
            for (int i = 0; elements != null && i < elements.length(); i++) {
                JSONObject json = elements.getJSONObject(i);
                saveElement(json, userId, memberships, subscriptions, services, contacts);
            }
            saveGroups(db, groups);
            saveNotifications(db, data.optJSONArray("notifications"));
            ru.talvovan.app_288000054410.utils.AppUtils.storeBlacklist(data.optJSONArray("blacklist"));
            JSONArray counters = data.optJSONArray("counters");
            for (int i = 0; counters != null && i < counters.length(); i++) {
                JSONObject c = counters.getJSONObject(i);
                app.counters.ForumMarks.setCounts(ElementFactory.create(c.getInt("id"), c.getInt("type")),
                        c.optInt("unread"), c.optInt("important"), c.optInt("answers"));
            }
            JSONArray chats = data.optJSONArray("unread_chats");
            synchronized (app.model.Contact.unreadMessages) {
                app.model.Contact.unreadMessages.clear();
                for (int i = 0; chats != null && i < chats.length(); i++) {
                    JSONObject c = chats.getJSONObject(i);
                    ElementCodec other = ElementFactory.create(c.getInt("user"), ElementCodec.TYPE_USER);
                    if (other instanceof app.model.Contact && c.optInt("unread") > 0) {
                        app.model.Contact.unreadMessages.put((app.model.Contact) other, c.optInt("unread"));
                        other.setParam("EL_COUNT_1", String.valueOf(c.optInt("unread")));
                        other.save();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        ElementAccess.reload();

        JSONObject account = data.optJSONObject("account");
        if (account != null) {
            HashSet<String> flags = new HashSet<>();
            JSONArray list = account.optJSONArray("flags");
            for (int i = 0; list != null && i < list.length(); i++) {
                flags.add(list.getString(i));
            }
            AccountFlags.store(ApplicationCustom.getAppContext(), account.optString("kind", ""), flags);
            JSONArray modes = account.optJSONArray("modes");
            HashSet<String> on = keys(modes);
            for (String mode : new String[]{Logger.MODE_SERVICES, Logger.MODE_LIMITED, Logger.MODE_READ_ONLY,
                    Logger.MODE_APP_SETTINGS, Logger.MODE_HIDE_CONTACTS_STATUS}) {
                Logger.setMode(mode, on.contains(mode));
            }
            app.ui.SettingsStore.save(account.optJSONObject("app_settings"));
            JSONObject texts = account.optJSONObject("texts");
            if (texts != null) {
                AccountFlags.storeTexts(ApplicationCustom.getAppContext(), texts.optString("custom_title", ""),
                        texts.optString("custom_subtitle", ""), texts.optString("branded_title", ""),
                        texts.optString("update_url", ""), texts.optString("area_name", ""),
                        texts.optString("key_prefix", ""), texts.optString("key_suffix", ""),
                        texts.optString("default_channels", ""));
            }
            ProfileStore.save(account.optString("company", ""), account.optString("company_image", ""),
                    account.has("links") ? String.valueOf(account.opt("links")) : "", account.optString("app_url", ""),
                    account.optString("font_color", ""));
        }
        LogUtils.info("SYNC", String.format("user %d: %d groups, %d contacts, %d subscriptions, %s",
                userId, groups.length(), contacts.size(), subscriptions.size(), DatabaseHelper.getInfo()));
    }

    private static void saveElement(JSONObject json, int userId, HashSet<String> memberships, HashSet<String> subscriptions,
                                    HashSet<String> services, HashMap<Integer, Integer> contacts) throws Exception {
        int type = json.getInt("type");
        int id = json.getInt("id");
        String key = ElementCodec.encode(type, id);
        ElementCodec element = ElementFactory.create(id, type);
        int flags = element.getFlags();
        for (Object[] flag : FLAGS) {
            flags = json.optBoolean((String) flag[0], false) ? (flags | (Integer) flag[1]) : (flags & ~(Integer) flag[1]);
        }
        flags = subscriptions.contains(key) ? (flags | ElementCodec.FLAG_SUBSCRIBED) : (flags & ~ElementCodec.FLAG_SUBSCRIBED);
        flags = services.contains(key) ? (flags | ElementCodec.FLAG_SERVICE_ADDED) : (flags & ~ElementCodec.FLAG_SERVICE_ADDED);
        Integer group = type == ElementCodec.TYPE_USER ? contacts.get(id) : null;
        flags = group != null ? (flags | ElementCodec.FLAG_CONTACT) : (flags & ~ElementCodec.FLAG_CONTACT);

        // A contact's parent is its contact group; a group or channel the user is in has the user
        // as its parent (the user's children are their groups); others keep the server's parent.
        if (group != null) {
            element.setParent(ElementCodec.TYPE_GROUP, group);
        } else if (memberships.contains(key)) {
            element.setParent(ElementCodec.TYPE_USER, userId);
        } else {
            element.setParent(json.optInt("parent_type", 0), json.optInt("parent_id", 0));
        }
        element.setParam("USER_GROUP", group != null ? String.valueOf(group) : null);
        // The unread messages of a user's chat (getUnreadCount(1), read by the badges): set again from unread_chats.
        element.setParam("EL_COUNT_1", null);
        // A contact's organization, which its contact group took the place of as its parent.
        element.setParam("USER_ORG", group != null
                ? ElementCodec.encode(json.optInt("parent_type", 0), json.optInt("parent_id", 0)) : null);
        element.setUniqueName(json.optString("minitel", json.optString("unique_name", "")));
        JSONObject params = json.optJSONObject("params");
        if (params != null) {
            Iterator<String> names = params.keys();
            while (names.hasNext()) {
                String name = names.next();
                element.setParam(name, params.isNull(name) ? null : params.getString(name));
            }
        }
        if (element instanceof app.elements.Element.Note) {
            // A note's format and text are fields, which its save() writes over these params.
            ((app.elements.Element.Note) element).subtype = element.getInt("NOTE_SUBTYPE", 0);
            ((app.elements.Element.Note) element).content = element.getString("EL_CONTENT", "");
        }
        element.update(json.optString("title", ""), json.optString("image", ""), flags);
        // What an element reads from its params when loaded (a user's public note...) follows them.
        element.load();
    }

    /** The contact groups as the server has them (GROUP_POSITION: their order); others are dropped. */
    private static void saveGroups(SQLiteDatabase db, JSONArray groups) throws Exception {
        HashSet<String> kept = new HashSet<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject json = groups.getJSONObject(i);
            ElementCodec group = ElementFactory.create(json.getInt("id"), ElementCodec.TYPE_GROUP);
            group.setParam("GROUP_POSITION", String.valueOf(i));
            // The element a group was made for ("type:id"), opened from the group's menu.
            group.setParam("GROUP_LINK", json.optString("link", "").length() > 0 ? json.optString("link") : null);
            group.update(json.optString("title", ""), "", group.getFlags());
            group.load();
            kept.add(String.valueOf(group.getId()));
        }
        android.database.Cursor c = DatabaseHelper.rawQuery("SELECT id FROM elements WHERE type = ?",
                String.valueOf(ElementCodec.TYPE_GROUP));
        HashSet<String> gone = new HashSet<>();
        try {
            while (c.moveToNext()) {
                if (!kept.contains(c.getString(0))) {
                    gone.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        for (String id : gone) {
            String[] args = {String.valueOf(ElementCodec.TYPE_GROUP), id};
            db.delete("element_params", "type = ? AND id = ?", args);
            db.delete("elements", "type = ? AND id = ?", args);
        }
        if (!gone.isEmpty()) {
            ElementFactory.clear();
        }
    }

    private static void saveNotifications(SQLiteDatabase db, JSONArray notifications) throws Exception {
        if (notifications == null) {
            return;
        }
        db.delete("notifications", null, null);
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject json = notifications.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("_id", json.getInt("id"));
            values.put("text", json.optString("text", ""));
            values.put("type", json.optString("type", ""));
            values.put("important", json.optBoolean("important", false) ? 1 : 0);
            values.put("time", json.optLong("time", 0));
            values.put("read", json.optBoolean("read", false) ? 1 : 0);
            db.insert("notifications", null, values);
        }
    }

    private static HashSet<String> keys(JSONArray list) throws Exception {
        HashSet<String> keys = new HashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            keys.add(list.getString(i));
        }
        return keys;
    }

    /** Signs in (with a password) or only syncs (without one) in the background. */
    public static class SyncTask extends Task {
        private final String login;
        private final String password;
        private ServerResponse response;

        public SyncTask(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = password != null && password.length() > 0 ? signIn(login, password) : run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!response.isSuccess()) {
                LogUtils.warn("SYNC", String.format("sync for %s failed: %s", login, response.error));
            }
        }
    }
}
