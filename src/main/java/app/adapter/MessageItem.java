package app.adapter;

import android.content.ContentValues;
import android.text.SpannableStringBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.db.DatabaseHelper;
import app.store.FeedMessages;
import app.util.StringUtils;
import core.CurrentUser;
import logging.Logger;
import model.ElementCodec;

/**
 * One message of a chat with a user, as the chat list (MessageListAdapter) shows it: its key
 * (groupId = ser, id = num), sender, time, text and the state the list works out while laying it
 * out. Messages are kept in the store's messages table (chat_type 2, chat_id = the other user).
 */
public class MessageItem {

    public static final int FLAG_SENDING = 2;
    public static final int FLAG_FAILED = 4;
    public static final int FLAG_BLOCKED = 8;

    /** A file sent with a message ([files_json] in its text). */
    public static class Attachment {
        public String name;
        public String url;
        public String infoUrl;
        public String extension;
        public String deleteUrl;
        public int size;
    }

    public int groupId;
    public int id;
    public int serverId;
    public int senderId;
    public int chatUserId;
    public int flags;
    public String text = "";
    public int dateBase;
    public int originalDate;

    public boolean outgoing;
    public boolean firstInGroup;
    public boolean filesOnly;
    public boolean hasImages;
    public boolean expanded;
    public boolean collapsible;
    public boolean fullTextRequested;
    public boolean showDate;
    public int textWidth;
    public int contentWidth;
    public int quoteDate;
    public int missingCount;
    public int lineCount;
    public int singleLineWidth;
    public SpannableStringBuilder renderedText;
    public SpannableStringBuilder quoteText;
    public ElementCodec quoteSender;
    public ElementCodec originalAuthor;
    public Logger.ElementKey quoteKey;
    public ArrayList<String> imageUrls = new ArrayList<>();
    public ArrayList<Attachment> attachments = new ArrayList<>();

    public void setTextWidth(int width) {
        textWidth = width;
    }

    public boolean isBlocked() {
        return (flags & FLAG_BLOCKED) != 0;
    }

    public boolean isFailed() {
        return (flags & FLAG_FAILED) != 0;
    }

    public boolean isSending() {
        return (flags & FLAG_SENDING) != 0;
    }

    /** A message of the chat's other user that names the current user. */
    public boolean hasMention() {
        return !outgoing && text.contains("[user=" + CurrentUser.getId() + "]");
    }

    public boolean hasHighlight() {
        return hasMention();
    }

    /** Set while the chat's search finds its text in this message. */
    public boolean searchMatch;

    public boolean hasSearchMatch() {
        return searchMatch;
    }

    public boolean hasOriginalAuthor() {
        return originalAuthor != null;
    }

    /** The list shows a shortened text until the full one is asked for. */
    public boolean needsReload() {
        return fullTextRequested && missingCount > 0;
    }

    public String getDateText(boolean withDay) {
        return withDay ? StringUtils.formatDate(dateBase, true) : StringUtils.formatTime(0, dateBase);
    }

    /** The drawable spec of the status icon: sending, or none. */
    public String getStatusIcon() {
        return isSending() ? "@drawable;vmg_status_message_sending" : "@drawable;vmg_empty";
    }

    public int getFileCount() {
        return attachments.size();
    }

    // ---- the store

    /** The stored chat messages the rest of the query picks (FeedMessages.query reads them). */
    private static ArrayList<MessageItem> read(String rest, String... args) {
        ArrayList<MessageItem> list = new ArrayList<>();
        for (FeedMessages.Row row : FeedMessages.query(rest, args)) {
            MessageItem m = new MessageItem();
            m.chatUserId = row.elementId;
            m.groupId = row.ser;
            m.id = row.num;
            m.serverId = m.id;
            m.senderId = row.senderId;
            m.dateBase = row.date;
            m.text = row.text;
            m.flags = row.flags;
            m.outgoing = m.senderId == CurrentUser.getId();
            list.add(m);
        }
        return list;
    }

    /** The stored chat with a user, oldest first. */
    public static ArrayList<MessageItem> loadChat(int userId) {
        return read("WHERE chat_type = 2 AND chat_id = ? ORDER BY time, num", String.valueOf(userId));
    }

    /** The last stored message of each chat, newest chat first. */
    public static ArrayList<MessageItem> loadConversations() {
        return read("m WHERE chat_type = 2 AND num = (SELECT num FROM messages n WHERE n.chat_type = 2 AND n.chat_id = m.chat_id "
                + "ORDER BY time DESC, num DESC LIMIT 1) ORDER BY time DESC");
    }

    /** Keeps a message of the chat with chatUserId as the server gave it (ser, num, sender, time, text). */
    public static void save(int chatUserId, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("chat_type", ElementCodec.TYPE_USER);
        values.put("chat_id", chatUserId);
        values.put("ser", json.optInt("ser"));
        values.put("num", json.optInt("num"));
        values.put("sender_id", json.optInt("sender"));
        values.put("time", json.optInt("time"));
        values.put("text", json.optString("text", ""));
        DatabaseHelper.db().insertWithOnConflict("messages", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Keeps the chats' last messages from the server's chat history ({chats: [{user, last}]}). */
    public static void saveConversations(JSONObject data) {
        JSONArray chats = data == null ? null : data.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            save(chat.optInt("user"), chat.optJSONObject("last"));
        }
    }
}
