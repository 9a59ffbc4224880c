package core;

import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.adapter.BaseItemAdapter;
import app.core.ServerRequest;
import app.core.ServerResponse;
import app.elements.ElementFactory;
import app.ui.ChannelActions;
import app.ui.ViewUtils;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The channels management screen (ManageForumsActivity binds it): the channels the server offers
 * the user (/api/channels/available, a page at a time, the last row loading more), a search by
 * name in a list of its own, subscribing or unsubscribing with a tap (ChannelActions, then a
 * sync), and the "new channel" button, which the screen handles. While the screen does not accept
 * events, responses are kept and shown when it does again.
 */
public class CalendarView {

    /** The "new channel" button was tapped. */
    public interface OnAddNewListener {
        void onAddNew();
    }

    static final int PAGE_SIZE = 20;

    /** One channel of a list, or the row that loads the next page (element null). */
    static class ChannelRow {
        final ElementCodec element;
        final String description;
        boolean subscribed;

        ChannelRow(ElementCodec element, String description, boolean subscribed) {
            this.element = element;
            this.description = description;
            this.subscribed = subscribed;
        }
    }

    private final BaseActivity activity;
    private final OnAddNewListener addNewListener;
    private final ArrayList<ChannelRow> available = new ArrayList<ChannelRow>();
    private final ArrayList<ChannelRow> found = new ArrayList<ChannelRow>();
    private final ArrayList<Message> postponed = new ArrayList<Message>();
    private ChannelAdapter availableAdapter;
    private ChannelAdapter foundAdapter;
    private ListView availableList;
    private ListView searchList;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;
    private ServerRequest availableRequest;
    private ServerRequest searchRequest;
    private String query = "";
    private boolean acceptEvents = true;

    public CalendarView(BaseActivity activity, OnAddNewListener addNewListener) {
        this.activity = activity;
        this.addNewListener = addNewListener;
    }

    public void bind(LinearLayout addButton, TextView plusText, TextView addText, ListView availableList,
                     ListView searchList, EditText searchText, ImageView clearImage, LinearLayout nothingLayout,
                     TextView nothingCaption, LinearLayout nothingCaptionLayout, LinearLayout searchButton,
                     ImageView searchButtonImage, LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        View.OnClickListener addClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addNewListener != null) {
                    addNewListener.onAddNew();
                }
            }
        };
        addButton.setOnClickListener(addClick);
        addText.setOnClickListener(addClick);
        plusText.setOnClickListener(addClick);
        availableAdapter = new ChannelAdapter(available);
        foundAdapter = new ChannelAdapter(found);
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(foundAdapter);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarView.this.searchText.setText("");
            }
        });
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search(CalendarView.this.searchText.getText().toString());
                }
            });
        }
        availableRequest = load("", 0);
        updateViews();
    }

    ServerRequest load(String q, int offset) {
        setLoading(true);
        return new ServerRequest("/api/channels/available", activity.getHandler(), null)
                .param("q", q).param("offset", offset).param("limit", PAGE_SIZE).send();
    }

    /** Shows the channels whose names hold the text in the search list; an empty text, all of them. */
    public void search(String text) {
        query = text == null ? "" : text.trim();
        found.clear();
        foundAdapter.notifyDataSetChanged();
        searchRequest = query.length() == 0 ? null : load(query, 0);
        updateViews();
    }

    /** Subscribes to the channel of the row, or unsubscribes; the row follows the server's answer. */
    void toggle(final ChannelRow row) {
        final boolean subscribe = !row.subscribed;
        setLoading(true);
        ChannelActions.showConfirm(row.element, activity, null, subscribe, "Каналы", new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                setLoading(availableRequest != null || searchRequest != null);
                if (response.isSuccess()) {
                    row.subscribed = subscribe;
                    availableAdapter.notifyDataSetChanged();
                    foundAdapter.notifyDataSetChanged();
                }
            }
        }, true);
    }

    public void setAcceptEvents(boolean acceptEvents) {
        this.acceptEvents = acceptEvents;
        if (acceptEvents && !postponed.isEmpty()) {
            ArrayList<Message> messages = new ArrayList<Message>(postponed);
            postponed.clear();
            for (Message m : messages) {
                handleMessage(m);
                m.recycle();
            }
        }
    }

    public boolean handleMessage(Message msg) {
        if (msg == null || msg.what != ServerRequest.MESSAGE_RESPONSE || !(msg.obj instanceof ServerResponse)) {
            return false;
        }
        ServerResponse response = (ServerResponse) msg.obj;
        if (!response.equals(availableRequest) && !response.equals(searchRequest)) {
            return false;
        }
        if (!acceptEvents) {
            postponed.add(Message.obtain(msg));
            return true;
        }
        if (response.equals(availableRequest)) {
            availableRequest = null;
            fill(available, availableAdapter, response);
        } else {
            searchRequest = null;
            fill(found, foundAdapter, response);
        }
        setLoading(availableRequest != null || searchRequest != null);
        updateViews();
        return true;
    }

    void fill(ArrayList<ChannelRow> rows, ChannelAdapter adapter, ServerResponse response) {
        if (!response.isSuccess()) {
            Toast.makeText(activity, "Не удалось получить список каналов: " + response.error, Toast.LENGTH_LONG).show();
            return;
        }
        if (!rows.isEmpty() && rows.get(rows.size() - 1).element == null) {
            rows.remove(rows.size() - 1);
        }
        JSONArray channels = response.data.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject c = channels.optJSONObject(i);
            if (c == null) {
                continue;
            }
            ElementCodec element = ElementFactory.create(c.optInt("id"), c.optInt("type", 4));
            if (element.getTitle() == null || element.getTitle().length() == 0) {
                element.setTitle(c.optString("title", ""));
            }
            if (element.getMinitelId().length() == 0) {
                element.setUniqueName(c.optString("minitel", ""));
            }
            rows.add(new ChannelRow(element, c.optString("text", ""), c.optBoolean("subscribed", false)));
        }
        if (response.data.optBoolean("more", false)) {
            rows.add(new ChannelRow(null, "", false));
        }
        adapter.notifyDataSetChanged();
    }

    void setLoading(boolean loading) {
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (preloaderImage != null) {
            if (loading) {
                BaseActivity.setupPreloader(preloaderImage);
            } else {
                BaseActivity.stopLoadingAnimation(preloaderImage);
            }
        }
    }

    void updateViews() {
        boolean searching = query.length() > 0;
        availableList.setVisibility(searching ? View.GONE : View.VISIBLE);
        searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
        clearImage.setVisibility(searchText.getText().length() > 0 ? View.VISIBLE : View.GONE);
        boolean loading = searching ? searchRequest != null : availableRequest != null;
        boolean empty = (searching ? found : available).isEmpty();
        nothingCaption.setText(searching ? "Ничего не найдено" : "Нет доступных каналов");
        nothingLayout.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
    }

    /** The rows of one list; a tap on a channel changes its subscription, on the last row loads more. */
    class ChannelAdapter extends BaseItemAdapter {
        final ArrayList<ChannelRow> rows;

        ChannelAdapter(ArrayList<ChannelRow> rows) {
            super(activity, R.layout.manage_forums_item_layout);
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflateRow(parent);
            final ChannelRow row = rows.get(position);
            TextView title = (TextView) view.findViewById(R.id.manageForumsItemTitleText);
            TextView description = (TextView) view.findViewById(R.id.manageForumsItemDescriptionText);
            TextView state = (TextView) view.findViewById(R.id.manageForumsItemStateText);
            ViewUtils.applyFont(title, activity);
            if (row.element == null) {
                title.setText("Ещё");
                description.setVisibility(View.GONE);
                state.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rows == found) {
                            searchRequest = load(query, rows.size() - 1);
                        } else {
                            availableRequest = load("", rows.size() - 1);
                        }
                    }
                });
                return view;
            }
            title.setText(row.element.getTitle());
            description.setText(row.description);
            description.setVisibility(row.description.length() > 0 ? View.VISIBLE : View.GONE);
            state.setVisibility(View.VISIBLE);
            state.setText(row.subscribed ? "Вы подписаны" : "Подписаться");
            state.setTextColor(row.subscribed ? Color.parseColor("#2E7D32") : Color.WHITE);
            state.setBackgroundColor(row.subscribed ? Color.TRANSPARENT : Color.parseColor("#1E5AA8"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(row);
                }
            });
            return view;
        }
    }
}
