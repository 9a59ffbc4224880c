/*
 * Shows the channels the user can join as a paged list with a search list beside it, and flips a
 * channel's subscription when its row is tapped. bind wires the views and two adapters to the
 * base's available and found lists, then asks for the first page; the base turns each JSON channel
 * into a ChannelRow through row. Page messages go through handleMessage, which hands them to
 * takePage or, while events are off, keeps copies that setAcceptEvents replays in order. toggle
 * changes a row in place after the server answers, and both adapters redraw from that shared row.
 */
package core;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

import app.adapter.BaseItemAdapter;
import app.core.ServerRequest;
import app.core.ServerResponse;
import app.elements.ElementFactory;
import app.marks.PagedSearch;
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
public class CalendarView extends PagedSearch<CalendarView.ChannelRow> {

    /** The "new channel" button was tapped. */
    public interface OnAddNewListener {
        void onAddNew();
    }

    /** One channel of a list, or the row that loads the next page (element null). */
    static class ChannelRow {
        final ElementCodec element;
        final String description;
        /**
         * Not final, because toggle sets it in place once the server confirms the change.
         */
        boolean subscribed;

        ChannelRow(ElementCodec element, String description, boolean subscribed) {
            this.element = element;
            this.description = description;
            this.subscribed = subscribed;
        }
    }

    private final OnAddNewListener addNewListener;
    /**
     * Holds copies made with Message.obtain, since the Looper recycles a dispatched message once
     * handling returns.
     */
    private final ArrayList<Message> postponed = new ArrayList<Message>();
    /**
     * Starts true, so the first page from bind is shown as soon as it arrives.
     */
    private boolean acceptEvents = true;

    public CalendarView(BaseActivity activity, OnAddNewListener addNewListener) {
        // The ChannelRow with a null element is the row the base puts last to load more; the two
        // strings are its failure prefix and empty-list caption.
        super(activity, "/api/channels/available", "channels", new ChannelRow(null, "", false),
                "Не удалось получить список каналов: ", "Нет доступных каналов");
        this.addNewListener = addNewListener;
    }

    public void bind(LinearLayout addButton, TextView plusText, TextView addText, ListView availableList,
                     ListView searchList, EditText searchText, ImageView clearImage, LinearLayout nothingLayout,
                     TextView nothingCaption, LinearLayout nothingCaptionLayout, LinearLayout searchButton,
                     ImageView searchButtonImage, LinearLayout preloaderLayout, ImageView preloaderImage) {
        // These fields belong to the base class, which reads them when it loads, searches and
        // shows the lists.
        this.availableList = availableList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        // One listener on the button, its label and its plus sign, so a tap on any of them starts
        // a new channel.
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
        // The adapters hold the base's own lists, not copies, so notifyDataSetChanged shows
        // whatever the base has put in them.
        availableAdapter = new ChannelAdapter(available);
        searchAdapter = new ChannelAdapter(found);
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(searchAdapter);
        bindSearch(true, false, searchButton);
        availableRequest = load("", 0);
        showLists();
    }

    @Override
    protected ChannelRow row(JSONObject c) {
        // A missing type defaults to 4. The JSON title and name are used only when the element has
        // none, so a stored title wins over the server's.
        ElementCodec element = ElementFactory.create(c.optInt("id"), c.optInt("type", 4));
        if (element.getTitle() == null || element.getTitle().length() == 0) {
            element.setTitle(c.optString("title", ""));
        }
        if (element.getMinitelId().length() == 0) {
            element.setUniqueName(c.optString("minitel", ""));
        }
        return new ChannelRow(element, c.optString("text", ""), c.optBoolean("subscribed", false));
    }

    /** Subscribes to the channel of the row, or unsubscribes; the row follows the server's answer. */
    void toggle(final ChannelRow row) {
        // Worked out before the request, so the callback sets the state that was asked for.
        final boolean subscribe = !row.subscribed;
        setLoadingState(true);
        ChannelActions.showConfirm(row.element, activity, null, subscribe, "Каналы", new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                // Goes back to isLoading() rather than false, so a page load still running keeps
                // the indicator on.
                setLoadingState(isLoading());
                // On failure the row keeps its old state and the lists are not redrawn.
                if (response.isSuccess()) {
                    row.subscribed = subscribe;
                    // Both adapters are told, since the tapped row may come from either list.
                    availableAdapter.notifyDataSetChanged();
                    searchAdapter.notifyDataSetChanged();
                }
            }
        }, true);
    }

    public void setAcceptEvents(boolean acceptEvents) {
        this.acceptEvents = acceptEvents;
        if (acceptEvents && !postponed.isEmpty()) {
            // Copies and clears first, so a handleMessage that queues again does not change the
            // list being iterated; each copy is recycled once it has been handled.
            ArrayList<Message> messages = new ArrayList<Message>(postponed);
            postponed.clear();
            for (Message m : messages) {
                handleMessage(m);
                m.recycle();
            }
        }
    }

    public boolean handleMessage(Message msg) {
        // Only page messages are held back; any other message goes to takePage even while events
        // are off. Returning true marks the held message as handled.
        if (!acceptEvents && isPage(msg)) {
            postponed.add(Message.obtain(msg));
            return true;
        }
        return takePage(msg);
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
            // A reused view may come from the other kind of row, so each branch below sets every
            // visibility again.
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
                        loadMore();
                    }
                });
                return view;
            }
            title.setText(row.element.getTitle());
            description.setText(row.description);
            description.setVisibility(row.description.length() > 0 ? View.VISIBLE : View.GONE);
            // Needed because a recycled load-more row has the state text hidden.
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
