package app.marks;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.core.ServerRequest;
import app.core.ServerResponse;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * A list the server gives a page at a time and searches by name (path, with q, offset and limit; the
 * answer's array under key, and "more" while pages follow): the rows available and the rows found
 * for the search text, each in a list of its own that ends in the "Ещё" row while pages follow. The
 * answers come back as message 15. The add-a-service and channels screens show both lists; the
 * users catalog shows its groups instead of the available rows.
 */
public abstract class PagedSearch<T> {

    private static final int PAGE_SIZE = 20;

    protected final BaseActivity activity;
    protected final ArrayList<T> available = new ArrayList<T>();
    protected final ArrayList<T> found = new ArrayList<T>();
    protected BaseAdapter availableAdapter;
    protected BaseAdapter searchAdapter;
    protected ListView availableList;
    protected ListView searchList;
    protected EditText searchText;
    protected ImageView clearImage;
    protected LinearLayout nothingLayout;
    protected TextView nothingCaption;
    protected LinearLayout preloaderLayout;
    protected ImageView preloaderImage;
    protected ServerRequest availableRequest;
    protected ServerRequest searchRequest;
    protected String query = "";
    private final String path;
    private final String key;
    private final T more;
    private final String failure;
    private final String nothing;

    /** more: the "Ещё" row; failure: the toast's words before the error; nothing: the caption of an empty available list. */
    protected PagedSearch(BaseActivity activity, String path, String key, T more, String failure, String nothing) {
        this.activity = activity;
        this.path = path;
        this.key = key;
        this.more = more;
        this.failure = failure;
        this.nothing = nothing;
    }

    /** The row of an item of the answer; null leaves it out. */
    protected abstract T row(JSONObject json);

    /** Searches as the text is typed (asYouType) and with the keyboard's search key (onKey); the buttons search, the clear image empties the text. */
    protected void bindSearch(final boolean asYouType, boolean onKey, View... buttons) {
        if (asYouType) {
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
        }
        if (onKey) {
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                        search(v.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
        }
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
                if (!asYouType) {
                    search("");
                }
            }
        });
        for (View button : buttons) {
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        search(searchText.getText().toString());
                    }
                });
            }
        }
    }

    /** Asks for the page from offset of the rows whose names hold q (of all the rows for an empty q). */
    protected ServerRequest load(String q, int offset) {
        setLoadingState(true);
        return new ServerRequest(path, activity.getHandler(), null)
                .param("q", q).param("offset", offset).param("limit", PAGE_SIZE).send();
    }

    /** Shows the rows whose names hold the text in the search list; an empty text shows the other list again. */
    public void search(String text) {
        query = text == null ? "" : text.trim();
        found.clear();
        searchAdapter.notifyDataSetChanged();
        searchRequest = query.length() == 0 ? null : load(query, 0);
        setLoadingState(isLoading());
        showLists();
    }

    /** The "Ещё" row of the list shown was tapped: its next page. */
    protected void loadMore() {
        if (query.length() > 0) {
            searchRequest = load(query, found.size() - 1);
        } else {
            availableRequest = load("", available.size() - 1);
        }
    }

    /** Whether the message is the answer to the page asked for last of either list. */
    protected boolean isPage(Message msg) {
        return msg != null && msg.what == ServerRequest.MESSAGE_RESPONSE && msg.obj instanceof ServerResponse
                && (msg.obj.equals(availableRequest) || msg.obj.equals(searchRequest));
    }

    /** Adds the page the message answers to its list; false for other messages. */
    protected boolean takePage(Message msg) {
        if (!isPage(msg)) {
            return false;
        }
        ServerResponse response = (ServerResponse) msg.obj;
        if (response.equals(availableRequest)) {
            availableRequest = null;
            fill(available, availableAdapter, response);
        } else {
            searchRequest = null;
            fill(found, searchAdapter, response);
        }
        setLoadingState(isLoading());
        showLists();
        return true;
    }

    void fill(ArrayList<T> rows, BaseAdapter adapter, ServerResponse response) {
        if (!response.isSuccess()) {
            Toast.makeText(activity, failure + response.error, Toast.LENGTH_LONG).show();
            return;
        }
        if (!rows.isEmpty() && rows.get(rows.size() - 1) == more) {
            rows.remove(rows.size() - 1);
        }
        JSONArray items = response.data.optJSONArray(key);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            T row = json == null ? null : row(json);
            if (row != null) {
                rows.add(row);
            }
        }
        if (response.data.optBoolean("more", false)) {
            rows.add(more);
        }
        adapter.notifyDataSetChanged();
    }

    /** Whether an answer is awaited (the preloader shows while one is). */
    protected boolean isLoading() {
        return availableRequest != null || searchRequest != null;
    }

    public void setLoadingState(boolean loading) {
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

    /** Shows the search list while there is a search text, else the available one; "nothing" when the one shown is empty. */
    protected void showLists() {
        boolean searching = query.length() > 0;
        availableList.setVisibility(searching ? View.GONE : View.VISIBLE);
        searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
        clearImage.setVisibility(searchText.getText().length() > 0 ? View.VISIBLE : View.GONE);
        boolean loading = searching ? searchRequest != null : availableRequest != null;
        boolean empty = (searching ? found : available).isEmpty();
        nothingCaption.setText(searching ? "Ничего не найдено" : nothing);
        nothingLayout.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
    }
}
