/*
 * Shows the message feed of one element or user. onCreateView resolves the element from its key
 * through ElementFactory, reads the asked-for message ids and builds the page with a write button,
 * plus a material button on a channel's page. saveFetched writes a fetched JSON message into the
 * store. showStored rebuilds the list from the store and marks where each day starts. The message
 * menu and the bar action open the editor or the change-history screen, passing the serialized
 * element in the intent. saveState writes the element key and the ids back so the page can be
 * rebuilt.
 */
package app.forums;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import org.json.JSONObject;

import java.util.HashMap;

import app.adapter.ForumMessage;
import app.adapter.ForumMessageAdapter;
import app.elements.ElementFactory;
import app.ui.BundleUtils;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.AddTalvovanMaterialActivity;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000054410.OneForumMessageActivity;

/**
 * The feed (channel) page of an element or a user: its messages from the store, refreshed from
 * the server when the page opens; a message's menu answers it, edits one's own and shows its edit
 * history; "Написать" writes a new one; on a channel's page "Добавить материал" opens the material
 * form for it. The element comes in "bundle_param_element"; a message to
 * show in "forum_msg_ser_id"/"forum_msg_num_id".
 */
public class ForumLinks extends StoredMessagesFragment<ForumMessage, ForumMessageAdapter> {

    /** The page's key, as the inner links name it ("type:id=feed"). */
    public static String buildForumLink(int elementType, int elementId) {
        // For type 5 and id 12 this gives "5:12=feed", which getScreenName returns as the page's
        // key.
        return String.format("%d:%d=feed", elementType, elementId);
    }

    private ElementCodec element;
    /**
     * The value -1 in these four fields means no message was asked for; each is read from the
     * bundle with -1 as the default.
     */
    private int msgSerId = -1;
    private int msgNumId = -1;
    private int rootSerId = -1;
    private int rootNumId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = resolveBundle(savedInstanceState);
        Logger.ElementKey key = ElementCodec.parseKey(BundleUtils.getString(args, "bundle_param_element", ""));
        // parseKey yields first = type and second = id, hence create(second, first). A null key
        // leaves element null, so the page loads and shows no messages.
        element = key == null ? null : ElementFactory.create(key.second, key.first);
        msgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
        msgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        rootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
        rootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
        Button write = new Button(getActivity());
        write.setText("Написать");
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction();
            }
        });
        LinearLayout root = createPage(write);
        // User pages and pages with no element get no material button.
        if (element != null && element.getType() != ElementCodec.TYPE_USER) {
            // A channel's page: a material (news, press release, article) for it; the feed reloads on return.
            Button material = new Button(getActivity());
            material.setText("Добавить материал");
            material.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.startActivitySafely(getActivity(), new Intent(getActivity(), AddTalvovanMaterialActivity.class)
                            .putExtra("ELEMENT_TO_POST_CAT_ID", element.getType()).putExtra("ELEMENT_TO_POST_EL_ID", element.getId()), "feed:material");
                }
            });
            root.addView(material);
        }
        return root;
    }

    @Override
    ForumMessageAdapter createAdapter() {
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is handled only when the clicked view's tag holds the ForumMessage; any
                // other tag is ignored.
                if (v.getTag() instanceof ForumMessage) {
                    showMessageMenu(v, (ForumMessage) v.getTag());
                }
            }
        };
        // The adapter is given this fragment's items list, so changes made in showStored appear
        // after notifyDataSetChanged.
        return new ForumMessageAdapter(getMainActivity(), items, null, null, null, null, null, null, menuListener, null,
                new Logger.ElementKey.MessageIdSet(), new HashMap<Logger.ElementKey, Logger.ElementKey.MessageIdSet>(), null,
                null, null, LinkMovementMethod.getInstance(), this);
    }

    @Override
    public String getScreenName() {
        return element == null ? super.getScreenName() : buildForumLink(element.getType(), element.getId());
    }

    @Override
    public void saveState(Bundle bundle) {
        // With a null element no key is saved, but the four ids are always written.
        if (element != null) {
            BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.serialize(element));
        }
        BundleUtils.putInt(bundle, "forum_msg_ser_id", msgSerId);
        BundleUtils.putInt(bundle, "forum_msg_num_id", msgNumId);
        BundleUtils.putInt(bundle, "forum_msg_root_ser_id", rootSerId);
        BundleUtils.putInt(bundle, "forum_msg_root_num_id", rootNumId);
    }

    @Override
    void showStored() {
        // The list is rebuilt from the store rather than merged, so its order is the one
        // ForumMessage.loadFeed returns.
        items.clear();
        if (element != null) {
            items.addAll(ForumMessage.loadFeed(element.getType(), element.getId()));
        }
        for (int i = 0; i < items.size(); i++) {
            // showDate is set on the first message of each day; the first item always shows its
            // date.
            items.get(i).showDate = i == 0 || !sameDay(items.get(i - 1).date, items.get(i).date);
        }
        adapter.notifyDataSetChanged();
    }

    private static boolean sameDay(int a, int b) {
        // Taking dates as seconds, integer division by 86400 gives a day number: 86399 falls on
        // day 0 and 86400 on day 1.
        return a / 86400 == b / 86400;
    }

    /** Fetches the feed from the server into the store, then shows it (at the message asked for). */
    @Override
    public void load() {
        if (element != null) {
            // Nothing is requested without an element.
            fetch("/api/forum/messages").param("type", element.getType()).param("id", element.getId()).send();
        }
    }

    @Override
    void saveFetched(JSONObject message) {
        // The element is read here without a null check, which holds only while load is the one
        // that starts the fetch, since it sends only when element is set.
        ForumMessage msg = ForumMessage.fromJson(element.getType(), element.getId(), message);
        ForumMessage stored = ForumMessage.load(msg.ser, msg.num);
        // The server's copy replaces the stored one but keeps the locally stored flags; a message
        // not stored yet starts with flags 0.
        msg.flags = stored == null ? 0 : stored.flags;
        msg.save();
    }

    /** Shows the message asked for, else the newest. */
    @Override
    public void scrollToFirstUnread() {
        int index = indexOf(msgSerId, msgNumId);
        // When the asked message is not in the list, the last item is selected; an empty list
        // selects position 0.
        list.setSelection(index >= 0 ? index : Math.max(0, items.size() - 1));
    }

    @Override
    boolean isMessage(ForumMessage item, int ser, int num) {
        // A message is identified by the pair (ser, num), and both must match.
        return item.ser == ser && item.num == num;
    }

    private void openEditor(int action, ForumMessage msg) {
        // The action goes as a string; the codes used here are 0 write, 1 edit and 2 reply, taken
        // from the menu item ids.
        Intent intent = new Intent(getActivity(), OneForumMessageActivity.class)
                .putExtra("forum_action_type", String.valueOf(action))
                .putExtra("bundle_param_element", ElementCodec.serialize(element));
        // Only replies and edits carry the message's ser and num; a new message has neither.
        if (msg != null) {
            intent.putExtra("forum_msg_ser_id", String.valueOf(msg.ser)).putExtra("forum_msg_num_id", String.valueOf(msg.num));
        }
        BaseActivity.startActivitySafely(getActivity(), intent, "feed:write");
    }

    private void showMessageMenu(View anchor, final ForumMessage msg) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        // Item ids double as editor action codes: 2 reply and 1 edit, while 3 (history) is handled
        // apart in the listener.
        menu.getMenu().add(0, 2, 0, "Ответить");
        // Editing is offered only for the user's own messages.
        if (msg.isOwn()) {
            menu.getMenu().add(0, 1, 1, "Изменить");
        }
        menu.getMenu().add(0, 3, 2, "История изменений");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 3) {
                    Intent intent = new Intent(getActivity(), ForumOneMsgChangesActivity.class)
                            .putExtra("bundle_param_element", ElementCodec.serialize(element))
                            .putExtra("forum_msg_ser_id", String.valueOf(msg.ser))
                            .putExtra("forum_msg_num_id", String.valueOf(msg.num));
                    BaseActivity.startActivitySafely(getActivity(), intent, "feed:history");
                } else {
                    openEditor(item.getItemId(), msg);
                }
                // Returning true marks every click as handled.
                return true;
            }
        });
        menu.show();
    }

    /** The bar's action on this page: write a new message. */
    public void performAction() {
        if (element != null) {
            openEditor(0, null);
        }
    }

    /** Shows the first important message not read yet, else the newest. */
    public void handleAction() {
        // The scan runs from the top, so the earliest important message in list order is chosen;
        // with none, the last item is selected.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isImportant()) {
                list.setSelection(i);
                return;
            }
        }
        list.setSelection(Math.max(0, items.size() - 1));
    }

    /** The user looked at the feed: the important messages on the screen count as read. */
    public void onUserInteraction(String source) {
        // The loop covers the rows on screen; i < items.size() stops at the end of the data, and i
        // >= 0 keeps negative positions out.
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition() && i < items.size(); i++) {
            if (i >= 0) {
                adapter.refreshMessage(items.get(i), true);
            }
        }
    }

    public ElementCodec getElement() {
        return element;
    }

    public int getElementType() {
        // These getters return -1 when there is no element.
        return element == null ? -1 : element.getType();
    }

    public int getElementOwnerId() {
        return element == null ? -1 : element.getId();
    }

    public int getMsgSerId() {
        return msgSerId;
    }

    public int getMsgNumId() {
        return msgNumId;
    }

    public int getRootSerId() {
        return rootSerId;
    }

    public int getRootNumId() {
        return rootNumId;
    }

    /** The sender's name of the message with this key (ser, num), null when it is not in the feed. */
    public String getElementCaption(Logger.ElementKey key) {
        // Here key.first and key.second are the message's ser and num, not a type and id.
        int index = key == null ? -1 : indexOf(key.first, key.second);
        if (index < 0) {
            return null;
        }
        ElementCodec sender = items.get(index).getStandardElement();
        // A message with no standard sender element shows the feed's own element title; items
        // exist only when element is set, so element is not null here.
        return sender == null ? element.getTitle() : sender.getTitle();
    }
}
