package app.adapter;

import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

import app.elements.ElementFactory;
import app.forums.MarksBaseFragment;
import app.store.FeedMessages;
import app.ui.ViewUtils;
import app.util.StringUtils;
import core.CurrentUser;
import model.ElementCodec;

/**
 * One message of an element's feed (channel) as the feed list (ForumMessageAdapter) shows it: the
 * stored message (FeedMessages.Row) and the row's state: avatar, quote of the message answered,
 * highlight, date header, read state of an important message.
 */
public class ForumMessage extends FeedMessages.Row {
    /** The message repeats another element's message (a repost); its sender is the one reposted. */
    public static final int FLAG_REPOST = 2;
    /** The message was read while it was important. */
    public static final int FLAG_READ = 4;

    /** The avatar column of the feed rows. */
    public static final int AVATAR_SIZE = ViewUtils.dpToPx(40, null);
    public static final int AVATAR_GAP = ViewUtils.dpToPx(4, null);

    /** Who wrote a message, as its row shows them. */
    public static class Sender {
        public final int id;
        public int gender;
        public String avatarUrl;

        Sender(int id) {
            this.id = id;
        }

        public ElementCodec getAvatarElement() {
            return id > 0 ? ElementFactory.create(id, ElementCodec.TYPE_USER) : null;
        }
    }

    public ForumMessage(FeedMessages.Row row) {
        super(row);
        sender = new Sender(senderId);
        ownId = num;
        ownType = ser;
    }

    // The row's state, worked out by the feed list (ForumMessageAdapter).
    public int quoteId;
    public int quoteType;
    public int ownId;
    public int ownType;
    public int imageId = -1;
    public String imageUrl;
    public boolean quoteHighlighted;
    public boolean ownHighlighted;
    public boolean showDate;
    public Sender sender;

    public boolean isImportant() {
        return important && (flags & FLAG_READ) == 0;
    }

    public static boolean isAvatarEnabled() {
        return true;
    }

    /** Posted by the element itself or repeated from another one: shown with the element's look. */
    public boolean isSpecial() {
        return senderId <= 0 || isRepost();
    }

    public boolean isRepost() {
        return (flags & FLAG_REPOST) != 0;
    }

    public boolean isOwn() {
        return senderId > 0 && senderId == CurrentUser.getId();
    }

    /** Kept as a favourite of the user's. */
    public boolean isFlagged() {
        return FeedMessages.isFavorite(elementType, elementId, ser, num);
    }

    public boolean hasQuote() {
        return parentNum > 0;
    }

    public ElementCodec getSpecialElement() {
        return ElementFactory.create(elementId, elementType);
    }

    public ElementCodec getStandardElement() {
        return senderId > 0 ? ElementFactory.create(senderId, ElementCodec.TYPE_USER) : null;
    }

    /** The cache key of the row's picture. */
    public String getImageKey() {
        return String.format("feed_img_%d_%d_%d", elementType, elementId, imageId);
    }

    /** The cache key of the reposted sender's picture, with the gender of the default one. */
    public String localize(String gender) {
        return String.format("feed_avatar_%d_%s", sender == null ? 0 : sender.id, gender);
    }

    /**
     * An important message opened (isOpen) counts as read: stored, and true is returned when that
     * changed the message.
     */
    public boolean updateImportant(boolean isOpen) {
        if (!isOpen || !isImportant()) {
            return false;
        }
        flags |= FLAG_READ;
        save();
        return true;
    }

    /**
     * Fills the row's content: sender, subject and text (links clickable), the message answered,
     * the favourite star and the menu; tags lines go into tagSet.
     */
    public void bindViewHolder(ForumMessageAdapter.ViewHolder holder, int availableWidth, View.OnClickListener replyListener,
                               View.OnClickListener iconListener, View.OnClickListener repostListener,
                               View.OnClickListener menuListener, HashSet<String> tagSet, View.OnClickListener textListener,
                               View.OnLongClickListener textLongListener, MovementMethod movementMethod,
                               ForumMessageAdapter.LinkClickListener linkListener,
                               ForumMessageAdapter.ImageUrlsListener imageUrlsListener, MarksBaseFragment owner) {
        ElementCodec who = isSpecial() ? getSpecialElement() : getStandardElement();
        if (holder.senderName != null) {
            holder.senderName.setText(who == null ? "" : who.getTitle());
        }
        ArrayList<String> images = new ArrayList<>();
        HashSet<String> users = new HashSet<>();
        String body = subject.length() > 0 ? "[b]" + subject + "[/b]\n" + text : text;
        CharSequence rendered = StringUtils.parseMarkup(body, 0, users, availableWidth, availableWidth, images, null, 0, null, true);
        if (imageUrlsListener != null) {
            imageUrlsListener.onImageUrls(elementType, num, images);
        }
        if (holder.standardText != null) {
            holder.standardText.resetPostfix();
            holder.standardText.setMaxAvailableWidth(availableWidth);
            holder.standardText.setText(rendered);
            holder.standardText.setPostfixText(new SpannableStringBuilder(StringUtils.formatTime(date, date)));
            holder.standardText.applyPostfix();
            if (movementMethod != null) {
                holder.standardText.setMovementMethod(movementMethod);
            }
            holder.standardText.setTag(this);
            holder.standardText.setOnClickListener(textListener);
            holder.standardText.setOnLongClickListener(textLongListener);
        }
        if (holder.standardContentLayout != null) {
            holder.standardContentLayout.setVisibility(View.VISIBLE);
        }
        if (holder.specialContentLayout != null) {
            holder.specialContentLayout.setVisibility(View.GONE);
        }
        ForumMessage parent = hasQuote() ? load(parentSer, parentNum) : null;
        if (holder.quoteView != null) {
            holder.quoteView.setVisibility(parent != null ? View.VISIBLE : View.GONE);
            if (parent != null) {
                ElementCodec parentSender = parent.getStandardElement();
                holder.quoteSenderName.setText(parentSender == null ? "" : parentSender.getTitle());
                holder.quoteTimeText.setText(StringUtils.formatDate(parent.date, true));
                holder.quoteTextValue.setText(StringUtils.parseMarkup(parent.text, 0, null, 0, 0, null, null, 2, null, false));
                holder.quoteView.setTag(parent);
                holder.quoteView.setOnClickListener(replyListener);
            }
        }
        if (holder.answerView != null) {
            holder.answerView.setVisibility(View.GONE);
        }
        if (holder.favoriteImage != null) {
            holder.favoriteImage.setVisibility(isFlagged() ? View.VISIBLE : View.GONE);
        }
        if (holder.menuImage != null) {
            holder.menuImage.setTag(this);
            holder.menuImage.setOnClickListener(menuListener);
        }
        if (holder.contentTotalView != null && !users.isEmpty()) {
            StringBuilder lines = new StringBuilder();
            for (String user : users) {
                lines.append("user=").append(user).append('\n');
            }
            holder.contentTotalView.setTag(lines.toString());
        }
    }

    /** A message as the server gives it ({ser, num, sender, time, subject, text, important, parent_ser, parent_num}). */
    public static ForumMessage fromJson(int type, int id, JSONObject json) {
        FeedMessages.Row m = new FeedMessages.Row();
        m.elementType = type;
        m.elementId = id;
        m.ser = json.optInt("ser");
        m.num = json.optInt("num");
        m.senderId = json.optInt("sender");
        m.date = json.optInt("time");
        m.subject = json.optString("subject", "");
        m.text = json.optString("text", "");
        m.important = json.optBoolean("important");
        m.parentSer = json.optInt("parent_ser");
        m.parentNum = json.optInt("parent_num");
        return new ForumMessage(m);
    }

    /** The stored message with this key, or null. */
    public static ForumMessage load(int ser, int num) {
        FeedMessages.Row row = FeedMessages.find(ser, num);
        return row == null ? null : new ForumMessage(row);
    }

    /** The stored feed of an element, oldest first. */
    public static ArrayList<ForumMessage> loadFeed(int type, int id) {
        ArrayList<ForumMessage> list = new ArrayList<>();
        for (FeedMessages.Row row : FeedMessages.feed(type, id)) {
            list.add(new ForumMessage(row));
        }
        return list;
    }
}
