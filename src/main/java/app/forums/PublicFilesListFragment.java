package app.forums;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import app.adapter.MessageItem;
import app.adapter.MessageListAdapter;
import app.core.ServerRequest;
import app.core.ServerResponse;
import app.elements.ElementFactory;
import app.model.Contact;
import app.store.MarksStore;
import app.store.UserMessages;
import app.ui.BundleUtils;
import core.CurrentUser;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The messages with a user (the user page's messages tab): the chat from the store, refreshed
 * from the server when the page opens, and a field to write a message. The user comes in
 * "bundle_param_element" ("2:id").
 */
public class PublicFilesListFragment extends StoredMessagesFragment<MessageItem, MessageListAdapter> {

    /** The page's key, as the inner links name it ("2:id=messages"). */
    public static String buildPublicFilesLink(int userId) {
        return String.format("2:%d=messages", userId);
    }

    /** The user the chat is with. */
    public int elementId = -1;
    private EditText input;
    private ServerRequest sendRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.ElementKey key = ElementCodec.parseKey(BundleUtils.getString(resolveBundle(savedInstanceState), "bundle_param_element", ""));
        elementId = key == null ? -1 : key.second;
        LinearLayout bar = new LinearLayout(getActivity());
        input = new EditText(getActivity());
        input.setHint("Сообщение");
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(getActivity());
        send.setText("Отправить");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction();
            }
        });
        bar.addView(send);
        return createPage(bar);
    }

    @Override
    MessageListAdapter createAdapter() {
        Logger.ElementKey.MessageIdSet members = new Logger.ElementKey.MessageIdSet();
        members.add(ElementCodec.TYPE_USER, elementId);
        members.add(ElementCodec.TYPE_USER, CurrentUser.getId());
        final ItemMenuClickListener favouriteMenu = new ItemMenuClickListener(this, getMainActivity());
        // A message's star, menu button, flag and reminder (and a long press): a message that is not
        // a favourite becomes one (a mark on the user linked to it); then its favourite's menu shows.
        final View.OnClickListener favourite = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageItem message = (MessageItem) v.getTag();
                if (!MarksStore.findMark(new MarksStore.MarkQuery(message.groupId, message.id, UserMessages.SOURCE)).active) {
                    MarksStore.addMark(ElementFactory.create(elementId, ElementCodec.TYPE_USER), message.text, 0, 0, null, "", true,
                            new Logger.ElementKey(message.groupId, message.id), UserMessages.SOURCE, null);
                    adapter.notifyDataSetChanged();
                }
                // The favourites' menu reads the message as an ElementTag (ser, num).
                v.setTag(new Logger.ElementTag(message.groupId, message.id, message.dateBase));
                favouriteMenu.onClick(v);
                v.setTag(message);
            }
        };
        return new MessageListAdapter(getMainActivity(), list, items, members, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        favourite.onClick(v);
                        return true;
                    }
                }, favourite,
                new MessageListAdapter.ReloadListener() {
                    @Override
                    public void onReload() {
                        load();
                    }
                }, elementId, null, favourite, favourite, favourite);
    }

    @Override
    public String getScreenName() {
        return buildPublicFilesLink(elementId);
    }

    @Override
    public void saveState(Bundle bundle) {
        BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(ElementCodec.TYPE_USER, elementId));
    }

    @Override
    void showStored() {
        items.clear();
        items.addAll(MessageItem.loadChat(elementId));
        adapter.notifyDataSetChanged();
    }

    /** Fetches the chat from the server into the store, then shows it. */
    @Override
    public void load() {
        if (elementId > 0) {
            fetch("/api/messages").param("user", elementId).send();
        }
    }

    @Override
    void saveFetched(JSONObject message) {
        MessageItem.save(elementId, message);
    }

    @Override
    boolean isMessage(MessageItem item, int ser, int num) {
        return item.groupId == ser && item.id == num;
    }

    /** Sends the text written. */
    public void performAction() {
        final String text = input.getText().toString().trim();
        if (text.length() == 0 || elementId <= 0) {
            return;
        }
        sendRequest = new ServerRequest("/api/messages/send", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                if (!response.equals(sendRequest) || !isAdded()) {
                    return;
                }
                if (!response.isSuccess()) {
                    Toast.makeText(getActivity(), "Сообщение не отправлено: " + response.error, Toast.LENGTH_LONG).show();
                    return;
                }
                input.setText("");
                load();
            }
        }).param("user", elementId).param("text", text).send();
    }

    /** The bar's action on this page: start writing. */
    public void handleAction() {
        BaseActivity.showKeyboard(getActivity(), input);
    }

    /** The user looked at the chat: its messages count as read. */
    public void onUserInteraction(String source) {
        ElementCodec user = ElementFactory.create(elementId, ElementCodec.TYPE_USER);
        if (user instanceof Contact) {
            Contact.unreadMessages.remove(user);
        }
    }

    /** The sender's name of the message with this key, null when it is not in the chat. */
    public String getElementCaption(Logger.ElementKey key) {
        int index = key == null ? -1 : indexOf(key.first, key.second);
        return index < 0 ? null : ElementFactory.create(items.get(index).senderId, ElementCodec.TYPE_USER).getTitle();
    }

    /** Moves the message ser:num by delta places in the list (its item menu's move up / down). */
    public void moveItem(int ser, int num, int delta) {
        int from = indexOf(ser, num);
        int to = from + delta;
        if (from < 0 || to < 0 || to >= items.size()) {
            return;
        }
        items.add(to, items.remove(from));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
