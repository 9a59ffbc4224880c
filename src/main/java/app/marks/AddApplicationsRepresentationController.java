package app.marks;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapter.ApplicationItem;
import app.adapter.ApplicationListAdapter;
import app.core.ServerRequest;
import app.core.ServerResponse;
import app.core.ServerSync;
import app.elements.ElementFactory;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The "add a service" screen: the services the server offers the user and has not added yet
 * (/api/services/available, a page at a time, with a "more" row), a search over them by name
 * (shown in its own list), and adding one with a tap (/api/services/add, then a sync so the
 * services tab shows it). The responses come back as message 15.
 */
public class AddApplicationsRepresentationController {

    static final int PAGE_SIZE = 20;

    private final BaseActivity activity;
    private final ArrayList<ApplicationItem> available = new ArrayList<ApplicationItem>();
    private final ArrayList<ApplicationItem> found = new ArrayList<ApplicationItem>();
    private final HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
    private final HashMap<ElementCodec, String> keyCache = new HashMap<ElementCodec, String>();

    private ListView availableList;
    private ListView searchList;
    private LinearLayout nothingLayout;
    private TextView nothingCaption;
    private EditText searchText;
    private ImageView clearImage;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;
    private ApplicationListAdapter availableAdapter;
    private ApplicationListAdapter searchAdapter;

    private ServerRequest availableRequest;
    private ServerRequest searchRequest;
    private ServerRequest addRequest;
    private ApplicationItem adding;
    private String query = "";

    public AddApplicationsRepresentationController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindViews(ListView availableList, ListView searchList, LinearLayout nothingLayout, TextView nothingCaption,
                          EditText searchText, ImageView clearImage, LinearLayout searchButton, ImageView searchButtonImage,
                          LinearLayout nothingCaptionLayout, LinearLayout preloaderLayout, ImageView preloaderImage) {
        this.availableList = availableList;
        this.searchList = searchList;
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() instanceof ApplicationItem) {
                    onItemClick((ApplicationItem) v.getTag());
                }
            }
        };
        View.OnClickListener photoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() instanceof ApplicationItem) {
                    ApplicationItem item = (ApplicationItem) v.getTag();
                    BaseActivity.openElement(AddApplicationsRepresentationController.this.activity, item.getId(), item.getType());
                }
            }
        };
        availableAdapter = new ApplicationListAdapter(activity, available, itemClick, photoClick, imageCache, keyCache);
        searchAdapter = new ApplicationListAdapter(activity, found, itemClick, photoClick, imageCache, keyCache);
        availableList.setAdapter(availableAdapter);
        searchList.setAdapter(searchAdapter);
        searchList.setVisibility(View.GONE);
        if (nothingCaption != null) {
            nothingCaption.setText("Нет доступных сервисов");
        }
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
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddApplicationsRepresentationController.this.searchText.setText("");
            }
        });
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search(AddApplicationsRepresentationController.this.searchText.getText().toString());
                }
            });
        }
        updateViews();
        availableRequest = load("", 0);
    }

    ServerRequest load(String q, int offset) {
        setLoadingState(true);
        return new ServerRequest("/api/services/available", activity.getHandler(), null)
                .param("q", q).param("offset", offset).param("limit", PAGE_SIZE).send();
    }

    /** Shows the services whose names hold the text in the search list; an empty text shows them all. */
    public void search(String text) {
        query = text == null ? "" : text.trim();
        found.clear();
        searchAdapter.notifyDataSetChanged();
        searchRequest = query.length() == 0 ? null : load(query, 0);
        updateViews();
    }

    void onItemClick(ApplicationItem item) {
        if (item.isMore) {
            boolean inSearch = found.contains(item);
            ArrayList<ApplicationItem> list = inSearch ? found : available;
            int offset = list.size() - 1;
            if (inSearch) {
                searchRequest = load(query, offset);
            } else {
                availableRequest = load("", offset);
            }
            return;
        }
        if (addRequest != null) {
            return;
        }
        adding = item;
        setLoadingState(true);
        addRequest = new ServerRequest("/api/services/add", activity.getHandler(), null)
                .param("type", item.getType()).param("id", item.getId()).afterSuccess(ServerSync.RESYNC).send();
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

    public boolean handleMessage(Message msg) {
        if (msg == null || msg.what != ServerRequest.MESSAGE_RESPONSE || !(msg.obj instanceof ServerResponse)) {
            return false;
        }
        ServerResponse response = (ServerResponse) msg.obj;
        if (response.equals(availableRequest)) {
            availableRequest = null;
            fill(available, availableAdapter, response);
        } else if (response.equals(searchRequest)) {
            searchRequest = null;
            fill(found, searchAdapter, response);
        } else if (response.equals(addRequest)) {
            addRequest = null;
            onAdded(response);
        } else {
            return false;
        }
        setLoadingState(availableRequest != null || searchRequest != null || addRequest != null);
        updateViews();
        return true;
    }

    void fill(ArrayList<ApplicationItem> list, ApplicationListAdapter adapter, ServerResponse response) {
        if (!response.isSuccess()) {
            Toast.makeText(activity, "Не удалось получить список сервисов: " + response.error, Toast.LENGTH_LONG).show();
            return;
        }
        if (list.size() > 0 && list.get(list.size() - 1).isMore) {
            list.remove(list.size() - 1);
        }
        JSONArray services = response.data.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject s = services.optJSONObject(i);
            if (s == null) {
                continue;
            }
            ApplicationItem item = new ApplicationItem(s.optInt("id"), s.optInt("type"), s.optString("title", ""),
                    s.optString("parent_title", ""), s.optString("image", ""));
            ElementCodec stored = ElementFactory.create(item.getId(), item.getType());
            if (stored.getTitle() != null && stored.getTitle().length() > 0) {
                item.setElement(stored);
            }
            list.add(item);
        }
        if (response.data.optBoolean("more", false)) {
            list.add(ApplicationItem.more());
        }
        adapter.notifyDataSetChanged();
    }

    void onAdded(ServerResponse response) {
        ApplicationItem item = adding;
        adding = null;
        if (!response.isSuccess() || item == null) {
            Toast.makeText(activity, "Сервис не добавлен: " + response.error, Toast.LENGTH_LONG).show();
            return;
        }
        available.remove(item);
        found.remove(item);
        availableAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        Toast.makeText(activity, "Сервис «" + item.getName() + "» добавлен", Toast.LENGTH_SHORT).show();
    }

    void updateViews() {
        boolean searching = query.length() > 0;
        availableList.setVisibility(searching ? View.GONE : View.VISIBLE);
        searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
        clearImage.setVisibility(searchText.getText().length() > 0 ? View.VISIBLE : View.GONE);
        boolean loading = searching ? searchRequest != null : availableRequest != null;
        boolean empty = (searching ? found : available).isEmpty();
        if (nothingCaption != null) {
            nothingCaption.setText(searching ? "Ничего не найдено" : "Нет доступных сервисов");
        }
        nothingLayout.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
    }
}
