/*
 * Both lists share the same two caches and the same tap handlers, so a row behaves the same
 * whether it came from the page list or from the search. bindViews must run first: it sets the
 * paging base's view fields, hides the search list and starts the first page request. From then on
 * the activity hands each handler message to handleMessage, which offers it first to the paging
 * base through takePage and only then checks it against the pending add. Only one add can be
 * pending at a time; addRequest guards it and adding keeps the tapped item until its response
 * arrives.
 */
package app.marks;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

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
public class AddApplicationsRepresentationController extends PagedSearch<ApplicationItem> {

    /**
     * Both adapters get these same two maps, so whatever one list stores in them the other can
     * reuse.
     */
    private final HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
    private final HashMap<ElementCodec, String> keyCache = new HashMap<ElementCodec, String>();

    /**
     * Non-null only while an add is in flight: onItemClick uses it to refuse a second add, and
     * handleMessage uses it to match the response.
     */
    private ServerRequest addRequest;
    /**
     * The item being added, read and cleared in onAdded.
     */
    private ApplicationItem adding;

    public AddApplicationsRepresentationController(BaseActivity activity) {
        super(activity, "/api/services/available", "services", ApplicationItem.more(),
                "Не удалось получить список сервисов: ", "Нет доступных сервисов");
    }

    /**
     * Fills the paging base's view fields before the adapters, the search binding and the first
     * load, because those read them.
     */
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
                // The row's tag carries its item; views without one are ignored.
                if (v != null && v.getTag() instanceof ApplicationItem) {
                    onItemClick((ApplicationItem) v.getTag());
                }
            }
        };
        // A tap on the picture opens the service's element instead of adding it.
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
        // Hidden until a search shows results; showLists decides which list is visible.
        searchList.setVisibility(View.GONE);
        bindSearch(true, true, searchButton);
        showLists();
        // Kept as availableRequest so the paging base can match the first page's response.
        availableRequest = load("", 0);
    }

    @Override
    protected ApplicationItem row(JSONObject s) {
        // Missing numbers become 0 and missing texts "", so a row always has non-null strings.
        ApplicationItem item = new ApplicationItem(s.optInt("id"), s.optInt("type"), s.optString("title", ""),
                s.optString("parent_title", ""), s.optString("image", ""));
        ElementCodec stored = ElementFactory.create(item.getId(), item.getType());
        // The locally built element is attached only when it has a non-empty title; otherwise the
        // row keeps only the server's fields.
        if (stored.getTitle() != null && stored.getTitle().length() > 0) {
            item.setElement(stored);
        }
        return item;
    }

    void onItemClick(ApplicationItem item) {
        // The "more" row asks for the next page instead of adding anything.
        if (item.isMore) {
            loadMore();
            return;
        }
        // Taps while an add is pending are ignored.
        if (addRequest != null) {
            return;
        }
        adding = item;
        setLoadingState(true);
        // No listener is given, so the response comes back through the activity's handler to
        // handleMessage.
        addRequest = new ServerRequest("/api/services/add", activity.getHandler(), null)
                .param("type", item.getType()).param("id", item.getId()).afterSuccess(ServerSync.RESYNC).send();
    }

    @Override
    protected boolean isLoading() {
        // Keeps the preloader on while either a page load or an add is pending.
        return super.isLoading() || addRequest != null;
    }

    public boolean handleMessage(Message msg) {
        if (takePage(msg)) {
            return true;
        }
        // Anything that is not the response to the current add returns false, so the activity can
        // pass it on.
        if (msg == null || msg.what != ServerRequest.MESSAGE_RESPONSE || addRequest == null || !addRequest.equals(msg.obj)) {
            return false;
        }
        // Cleared before isLoading is asked again, so the preloader can go off.
        addRequest = null;
        onAdded((ServerResponse) msg.obj);
        setLoadingState(isLoading());
        showLists();
        return true;
    }

    void onAdded(ServerResponse response) {
        ApplicationItem item = adding;
        adding = null;
        if (!response.isSuccess() || item == null) {
            Toast.makeText(activity, "Сервис не добавлен: " + response.error, Toast.LENGTH_LONG).show();
            return;
        }
        // The item is removed from both lists because the same service may be shown in either.
        available.remove(item);
        found.remove(item);
        availableAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        Toast.makeText(activity, "Сервис «" + item.getName() + "» добавлен", Toast.LENGTH_SHORT).show();
    }
}
