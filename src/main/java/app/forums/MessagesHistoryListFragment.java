package app.forums;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;

import app.adapter.MessageItem;
import app.adapter.TextBadge;
import app.core.ServerRequest;
import app.core.ServerResponse;
import app.elements.ElementFactory;
import app.ui.AnimatorManager;
import app.util.StringUtils;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The message-history tab of the main screen: the user's chats, newest first, each with the other
 * user's name, the last message and its time, and its unread messages. The list comes from the store
 * and is refreshed from the server when the tab opens; a chat opens the messages with that user.
 */
public class MessagesHistoryListFragment extends Fragment {

    /** The tab's key (the main screen's tab code). */
    public static String getTabKey() {
        return "messages_history_fragment_code";
    }

    private ArrayAdapter<MessageItem> adapter;
    private TextView emptyText;
    private ServerRequest request;
    private final ArrayList<TextBadge> badges = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        emptyText = new TextView(getActivity());
        emptyText.setText("Переписок пока нет");
        emptyText.setPadding(24, 24, 24, 24);
        root.addView(emptyText);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<MessageItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1,
                new ArrayList<MessageItem>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                MessageItem item = getItem(position);
                ElementCodec user = ElementFactory.create(item.chatUserId, ElementCodec.TYPE_USER);
                if (row.getTag() == null) {
                    // The chat's unread messages at the row's right: the badge animator reads them from the user
                    // that is the badge's tag, and hides the badge's box while there are none.
                    RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ViewGroup counter = (ViewGroup) inflater.inflate(R.layout.tab_indicator_with_number, null);
                    counter.removeView(counter.findViewById(R.id.tabWithNumberIndicatorImg));
                    ((ViewGroup) row).addView(counter, right);
                    TextBadge badge = new TextBadge();
                    badge.container = row.findViewById(R.id.tabWithNumberRelativeLayout);
                    badge.textView = row.findViewById(R.id.tabWithNumberCountText);
                    badge.tag = "MHELA.UNREAD_MSGS_ICON_TAG";
                    row.setTag(badge);
                    badges.add(badge);
                    AnimatorManager.updateTarget(333, badge, true, "mhela.unread", getActivity());
                }
                ((TextBadge) row.getTag()).container.setTag(user);
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        StringUtils.orDefault(user.getTitle(), "Пользователь " + item.chatUserId));
                CharSequence text = StringUtils.parseMarkup(preview(item.text), 0, new HashSet<String>(), 0, 0, null,
                        item.outgoing ? "Вы:" : null, 1, null, false);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        StringUtils.formatDate(item.dateBase, true) + "  " + text);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseActivity.openMessages(getActivity(), adapter.getItem(position).chatUserId);
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onDestroyView() {
        // The rows go with the view: their badges leave the badge animator (another tab opened).
        for (TextBadge badge : badges) {
            AnimatorManager.updateTarget(333, badge, false, "mhela.unread", getActivity());
        }
        badges.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        request = new ServerRequest("/api/messages/history", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.equals(request) && response.isSuccess() && isAdded()) {
                    MessageItem.saveConversations(response.data);
                    refresh();
                }
            }
        }).send();
    }

    /** A message's text for the list: a quoted message left out, files named by a word. */
    static String preview(String text) {
        return text.replaceAll("(?s)\\[quote [^\\]]*\\].*?\\[/quote\\]", "")
                .replaceAll("(?s)\\[files_json\\].*?\\[/files_json\\]", " [файл]").trim();
    }

    /** Shows the chats the store holds. */
    public void refresh() {
        adapter.clear();
        adapter.addAll(MessageItem.loadConversations());
        emptyText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
