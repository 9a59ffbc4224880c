package app.forums;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.core.ServerRequest;
import app.core.ServerResponse;

/**
 * A page of messages kept in the store (an element's feed, the chat with a user): the list shows
 * them from the store above the page's bar, and each time the page opens they are fetched from the
 * server into the store and shown again.
 */
public abstract class StoredMessagesFragment<T, A extends BaseAdapter> extends MarksBaseFragment {

    /** The page's messages, oldest first, as the list shows them. */
    public final ArrayList<T> items = new ArrayList<>();
    ListView list;
    A adapter;
    private ServerRequest loadRequest;

    /** The list's adapter over items. */
    abstract A createAdapter();

    /** Shows the page's messages in the store. */
    abstract void showStored();

    /** Keeps a message the server sent in the store. */
    abstract void saveFetched(JSONObject message);

    /** Whether the message has the key ser/num. */
    abstract boolean isMessage(T item, int ser, int num);

    /** Fetches the messages from the server into the store, then shows them. */
    public abstract void load();

    /** The page: the list of the stored messages above the bar. */
    LinearLayout createPage(View bar) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(getActivity());
        list.setDivider(null);
        adapter = createAdapter();
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        showStored();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    /** A request for the messages at path: what it brings is stored and shown (to send with its params). */
    ServerRequest fetch(String path) {
        return loadRequest = new ServerRequest(path, null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                if (!response.equals(loadRequest) || !isAdded() || !response.isSuccess()) {
                    return;
                }
                JSONArray messages = response.data.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    saveFetched(messages.optJSONObject(i));
                }
                showStored();
                scrollToFirstUnread();
            }
        });
    }

    /** Shows the newest messages (the ones not read yet come last). */
    public void scrollToFirstUnread() {
        if (list != null && !items.isEmpty()) {
            list.setSelection(items.size() - 1);
        }
    }

    /** The position of the message ser/num in the list, -1 when it is not there. */
    public int indexOf(int ser, int num) {
        for (int i = 0; i < items.size(); i++) {
            if (isMessage(items.get(i), ser, num)) {
                return i;
            }
        }
        return -1;
    }
}
