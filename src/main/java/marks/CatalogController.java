/*
 * Runs the users catalog screen on top of PagedSearch. load asks the server for the catalog's
 * groups and fills serverGroups, or, when the answer fails, fills storeGroups from the store's
 * organizations; each list is drawn by its own GroupsAdapter in its own ExpandableListView. A
 * non-empty query switches to the inherited paged search, whose rows pass through row and whose
 * pages arrive in handleMessage through takePage. showLists chooses which of the three lists, or
 * the empty caption, is visible from the query, fromStore, loaded and the running-request count.
 * Row taps go through onItem, which loads the next page, opens the user or shows the menu.
 * bindViews must run before load, onStart or any call that uses the adapters or views.
 */
package marks;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.adapter.ContactItem;
import app.adapter.ContactListAdapter;
import app.core.ServerRequest;
import app.core.ServerResponse;
import app.core.ServerSync;
import app.elements.ElementFactory;
import app.marks.PagedSearch;
import app.model.Contact;
import app.model.ContactActions;
import app.ui.AddToContactsDialog;
import app.ui.ContactNameFormatter;
import app.ui.PopupMenu;
import app.ui.PopupMenu.MenuItem2;
import app.ui.ViewUtils;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The users catalog (UsersCatalogActivity): the catalog's groups of users as the server gives
 * them (without the server: the store's organizations with their users), a search of users by
 * name on the server with a "more" row for the next page, an "online only" filter, and a menu on a
 * user: open the user's page, add the user to the contacts (AddToContactsDialog). A default group
 * (a catalog group: a department or another element) is expanded and shown first.
 */
public class CatalogController extends PagedSearch<ContactItem> {

    /** Told when a user is picked; returning true takes the pick over from the controller. */
    public interface ItemListener {
        /**
         * Returns false by default, so a listener that does not override it leaves opening the
         * user's page to the controller.
         */
        default boolean onUserPicked(ElementCodec user) {
            return false;
        }
    }

    /** A group of the catalog (a department or another element: type, id) and its users. */
    static class CatalogGroup {
        /**
         * type and id are compared with defaultGroup's in expandAndScroll to find the group to
         * show first.
         */
        final int type;
        final int id;
        final String title;
        /**
         * Every user as loaded; the online filter never changes this list, GroupsAdapter.rebuild
         * copies the users it shows.
         */
        final ArrayList<ContactItem> users = new ArrayList<>();

        CatalogGroup(int type, int id, String title) {
            this.type = type;
            this.id = id;
            this.title = title;
        }
    }

    private final ItemListener listener;
    private final ElementCodec defaultGroup;
    private final ElementCodec scrollTo;
    /**
     * A negative value expands every group; otherwise at most this many groups from the top.
     */
    private final int groupsToShow;

    private ExpandableListView serverList;
    private ExpandableListView storeList;
    private HorizontalScrollView filtersScroll;

    /**
     * Only one of these two lists is shown at a time, chosen by fromStore.
     */
    private final ArrayList<CatalogGroup> serverGroups = new ArrayList<>();
    private final ArrayList<CatalogGroup> storeGroups = new ArrayList<>();
    /**
     * The one map passed to every ContactListAdapter built here, for the server groups, the store
     * groups and the search results.
     */
    private final HashMap<String, Drawable> avatarCache = new HashMap<>();
    private GroupsAdapter serverAdapter;
    private GroupsAdapter storeAdapter;

    /**
     * scrolled is whether the first visible row of a list is past the top; it is reported to the
     * screen only when it changes.
     */
    private boolean onlineOnly = false;
    private boolean scrolled = false;
    /**
     * Set after the first catalog answer, failed or not, so the empty caption can appear only
     * after that.
     */
    private boolean loaded = false;
    private boolean fromStore = false;
    /**
     * running counts catalog loads in flight; read counts users received in the current search,
     * used as the offset for the next page.
     */
    private int running = 0;
    private int read = 0;
    /**
     * Kept to recognise the answer to an addition in handleMessage; once collected, get() gives
     * null, no answer matches and no toast is shown.
     */
    private SoftReference<ServerRequest> addRequest;

    public CatalogController(BaseActivity activity, ItemListener listener, ElementCodec defaultGroup,
                             ElementCodec scrollTo, int groupsToShow) {
        super(activity, "/api/catalog/search", "users", ContactItem.more(), "Поиск недоступен: ", null);
        this.listener = listener;
        this.defaultGroup = defaultGroup;
        this.scrollTo = scrollTo;
        this.groupsToShow = groupsToShow;
    }

    public void bindViews(LinearLayout nothingLayout, TextView nothingCaption, ExpandableListView serverList,
                          ExpandableListView storeList, ListView searchList, ImageView globalSearchButton,
                          final EditText searchText, ImageView clearImage, LinearLayout searchButton,
                          ImageView searchImage, LinearLayout nothingCaptionLayout, HorizontalScrollView filtersScroll,
                          LinearLayout filtersLayout, LinearLayout preloaderLayout, ImageView preloaderImage) {
        // These fields must be set before setupPreloader and showLists below, which read them.
        this.nothingLayout = nothingLayout;
        this.nothingCaption = nothingCaption;
        this.serverList = serverList;
        this.storeList = storeList;
        this.searchList = searchList;
        this.searchText = searchText;
        this.clearImage = clearImage;
        this.filtersScroll = filtersScroll;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;
        BaseActivity.setupPreloader(preloaderImage);

        // open opens a row's user; menu and longMenu show the user's menu; all three go through
        // onItem, which reads the row's tag.
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItem(v, false);
            }
        };
        View.OnClickListener menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItem(v, true);
            }
        };
        View.OnLongClickListener longMenu = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItem(v, true);
                return true;
            }
        };
        serverAdapter = new GroupsAdapter(serverGroups, menu, open, longMenu);
        storeAdapter = new GroupsAdapter(storeGroups, menu, open, longMenu);
        serverList.setAdapter(serverAdapter);
        storeList.setAdapter(storeAdapter);
        searchAdapter = new ContactListAdapter(activity, found, avatarCache, menu, open, menu, longMenu);
        searchList.setAdapter(searchAdapter);
        bindSearch(false, true, searchButton, searchImage);
        globalSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app's search over everything (users, channels, messages) with the same text.
                Intent intent = new Intent(activity, ru.talvovan.app_288000054410.GlobalSearchActivity.class);
                // The trimmed search text is passed on, so the global search starts with what was
                // typed here.
                intent.putExtra("global_search_string", searchText.getText().toString().trim());
                BaseActivity.startActivitySafely(activity, intent, "catalog:global_search");
            }
        });

        CheckBox online = new CheckBox(activity);
        online.setText("Только в сети");
        ViewUtils.applyFont(online, activity);
        online.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                setOnlineOnly(checked);
            }
        });
        filtersLayout.addView(online);
        // One listener for all three lists, so the scrolled flag follows whichever list the user
        // scrolls.
        android.widget.AbsListView.OnScrollListener scroll = new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.widget.AbsListView view, int state) {
            }

            @Override
            public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {
                // The screen hears of it (UsersCatalogActivity.onScrolledChanged gives it back to setScrolled).
                if ((first > 0) != scrolled) {
                    scrolled = first > 0;
                    activity.onScrolledChanged(scrolled);
                }
            }
        };
        serverList.setOnScrollListener(scroll);
        storeList.setOnScrollListener(scroll);
        searchList.setOnScrollListener(scroll);
        nothingCaptionLayout.setVisibility(View.VISIBLE);
        showLists();
    }

    /** Shows only the users who are online (in the groups and the search results), or all again. */
    public void setOnlineOnly(boolean on) {
        // The flag is set first because rebuild, run by notifyDataSetChanged, reads it.
        onlineOnly = on;
        serverAdapter.notifyDataSetChanged();
        storeAdapter.notifyDataSetChanged();
        // Search rows are filtered as they are read in row, so a running search is started again
        // to filter its results.
        if (query.length() > 0) {
            search(query);
        }
        showLists();
    }

    /** While the lists are scrolled the filters strip makes room. */
    public void setScrolled(boolean scrolled) {
        if (filtersScroll != null) {
            filtersScroll.setVisibility(scrolled ? View.GONE : View.VISIBLE);
        }
    }

    // ---- loading

    /** Asks the server for the catalog's groups; without an answer the store's organizations are shown. */
    public void load() {
        // The count goes up before the request so isLoading keeps the empty caption hidden while
        // it runs.
        startLoading();
        new ServerRequest("/api/catalog", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                stopLoading();
                // Set even when the answer failed, so an empty store list can still show
                // "Справочник пуст".
                loaded = true;
                serverGroups.clear();
                // Any unsuccessful answer switches the screen to the store's organizations.
                fromStore = !response.isSuccess();
                if (fromStore) {
                    loadFromStore();
                } else {
                    JSONArray groups = response.data.optJSONArray("groups");
                    for (int i = 0; groups != null && i < groups.length(); i++) {
                        JSONObject json = groups.optJSONObject(i);
                        CatalogGroup group = new CatalogGroup(json.optInt("type"), json.optInt("id"), json.optString("title", ""));
                        JSONArray users = json.optJSONArray("users");
                        for (int j = 0; users != null && j < users.length(); j++) {
                            group.users.add(itemOf(users.optJSONObject(j)));
                        }
                        serverGroups.add(group);
                    }
                }
                serverAdapter.notifyDataSetChanged();
                storeAdapter.notifyDataSetChanged();
                showLists();
                // Called after the adapters are notified, so the group counts and children it
                // walks are the new ones.
                expandAndScroll(fromStore ? storeList : serverList, fromStore ? storeAdapter : serverAdapter);
            }
        }).send();
    }

    /** The store's organizations (type 1) with their users, contacts (kept under their contact groups) too. */
    private void loadFromStore() {
        storeGroups.clear();
        // Each organization reads the full user source again, so the work grows as organizations
        // times users; an organization with no users still gets a group.
        for (ElementCodec org : ElementFactory.getSource(ElementCodec.TYPE_ORGANIZATION).toList()) {
            CatalogGroup group = new CatalogGroup(org.getType(), org.getId(), ContactNameFormatter.format(org));
            for (ElementCodec user : new app.data.ContactGroupSource(ElementCodec.TYPE_USER, 0, 0).toList()) {
                // A user belongs by parent (type and id) or by a USER_ORG string equal to the
                // organization's encoded key; deleted users and users that are not Contact objects
                // are skipped.
                boolean inOrg = user.getParentType() == org.getType() && user.getParentId() == org.getId()
                        || ElementCodec.encode(org.getType(), org.getId()).equals(user.getString("USER_ORG", ""));
                if (inOrg && user instanceof Contact && !user.isDeleted()) {
                    group.users.add(ContactItem.of((Contact) user, group.title));
                }
            }
            storeGroups.add(group);
        }
    }

    /** A user as the server lists it (id, title, company, online, in_contacts). */
    static ContactItem itemOf(JSONObject json) {
        ContactItem item = new ContactItem();
        item.userId = json.optInt("id");
        item.elementType = ElementCodec.TYPE_USER;
        item.name = json.optString("title", "");
        item.company = json.optString("company", "");
        item.online = json.optBoolean("online");
        // The server's in_contacts flag is stored as hasStatusIcon.
        item.hasStatusIcon = json.optBoolean("in_contacts");
        item.isExternal = true;
        return item;
    }

    /** Searches the users by name on the server, a page at a time; an empty text shows the groups again. */
    @Override
    public void search(String text) {
        // Reset before super.search so the first page starts from offset 0.
        read = 0;
        super.search(text);
        if (query.length() > 0) {
            BaseActivity.hideKeyboard(activity, searchText);
        }
    }

    /** A user of the answer, counted in the pages read; left out while only users online are shown and this one is not. */
    @Override
    protected ContactItem row(JSONObject json) {
        ContactItem item = itemOf(json);
        // Counted before the online filter, so filtered-out users still move the offset; with 20
        // users read and 12 shown, "more" asks from 20.
        read++;
        // null leaves the user out of the results.
        return !onlineOnly || item.online ? item : null;
    }

    // ---- what is shown

    @Override
    protected void showLists() {
        boolean searching = query.length() > 0;
        // Search results are counted while searching, otherwise the groups of whichever list is
        // visible.
        int count = searching ? found.size() : (fromStore ? storeAdapter : serverAdapter).getGroupCount();
        searchList.setVisibility(searching ? View.VISIBLE : View.GONE);
        serverList.setVisibility(!searching && !fromStore ? View.VISIBLE : View.GONE);
        storeList.setVisibility(!searching && fromStore ? View.VISIBLE : View.GONE);
        // The empty view waits for a first answer or a search and for no request running, so it
        // does not flash before data arrives.
        boolean nothing = (loaded || searching) && !isLoading() && count == 0;
        nothingCaption.setText(searching ? "Ничего не найдено" : "Справочник пуст");
        nothingLayout.setVisibility(nothing ? View.VISIBLE : View.GONE);
    }

    private void expandAndScroll(ExpandableListView list, GroupsAdapter adapter) {
        int groups = adapter.getGroupCount();
        // groupsToShow 3 with 5 groups expands groups 0 to 2; 10 with 5 expands all 5; -1 expands
        // all.
        int expand = groupsToShow < 0 ? groups : Math.min(groupsToShow, groups);
        for (int i = 0; i < expand; i++) {
            list.expandGroup(i);
        }
        // The group the screen was opened for is expanded and shown first.
        for (int g = 0; defaultGroup != null && g < groups; g++) {
            CatalogGroup group = (CatalogGroup) adapter.getGroup(g);
            if (group.type == defaultGroup.getType() && group.id == defaultGroup.getId()) {
                list.expandGroup(g);
                list.setSelectedGroup(g);
            }
        }
        if (scrollTo == null) {
            return;
        }
        // Only children present after the online filter are searched, by user id alone; the first
        // match is expanded and selected, and the search stops.
        for (int g = 0; g < groups; g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((ContactItem) adapter.getChild(g, c)).userId == scrollTo.getId()) {
                    list.expandGroup(g);
                    list.setSelectedChild(g, c, true);
                    return;
                }
            }
        }
    }

    private void startLoading() {
        running++;
        // The preloader shows at once; stopLoading hides it through setLoadingState once nothing
        // is running.
        preloaderLayout.setVisibility(View.VISIBLE);
    }

    private void stopLoading() {
        // Never below zero, even for a stop without a matching start.
        running = Math.max(0, running - 1);
        setLoadingState(isLoading());
    }

    @Override
    protected boolean isLoading() {
        // A running search request also counts, so the empty caption stays hidden during a search.
        return running > 0 || searchRequest != null;
    }

    // ---- a user picked

    /** A row's view was tapped (menu: the user's menu; else open the user, or the next page for "more"). */
    private void onItem(View v, boolean menu) {
        Object tag = v == null ? null : v.getTag();
        if (!(tag instanceof ContactItem)) {
            return;
        }
        ContactItem item = (ContactItem) tag;
        // The "more" row asks for the next page from offset read; storing the request in
        // searchRequest lets isLoading report it.
        if (item.isMore) {
            searchRequest = load(query, read);
            return;
        }
        // Found by id and type; the name from the row is passed along with them.
        final ElementCodec user = ElementFactory.find(item.userId, ElementCodec.TYPE_USER, item.name);
        if (!menu) {
            // A listener returning true has handled the pick itself, and no page is opened.
            if (listener == null || !listener.onUserPicked(user)) {
                BaseActivity.openElement(activity, user.getId(), ElementCodec.TYPE_USER);
            }
            return;
        }
        ArrayList<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", "Информация о пользователе",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivity.openElement(activity, user.getId(), ElementCodec.TYPE_USER);
                    }
                }));
        items.add(new MenuItem2("@drawable;vmg_empty;vmg_plus_white", "Добавить в контакты",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addToContacts(user);
                    }
                }));
        // The popup is placed using the screen size and the activity's top and bottom menu
        // offsets.
        Point size = activity.getScreenSize();
        PopupMenu.show(items, activity, v, size.x, size.y, activity.getMenuTopOffset(), activity.getMenuBottomOffset(), false);
    }

    /**
     * Asks for the contact group (AddToContactsDialog; the one named like the catalog group the
     * screen was opened for comes first) and sends the addition to the server.
     */
    public void addToContacts(final ElementCodec user) {
        AddToContactsDialog.showAddToContactsDialog(activity, user.getId(), user, defaultGroup,
                new AddToContactsDialog.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, ElementCodec.ContactGroup group, String newName) {
                        // Only result code 0 goes on to send anything; any other code ends here.
                        if (resultCode != 0) {
                            return;
                        }
                        // An existing group gets the user directly; with no group chosen, a new
                        // group named newName is created for it.
                        ServerRequest request = group != null
                                ? ContactActions.addToGroup(user, group, activity.getHandler(), null)
                                : ContactActions.addToNewGroup(user, newName, activity.getHandler(), null);
                        if (request != null) {
                            addRequest = new SoftReference<>(request);
                        }
                    }
                }, 0);
    }

    // ---- messages and lifecycle

    /** 15: a page of the search, or the answer to an addition (a toast tells it); 63: the store changed (the lists are read again). */
    public boolean handleMessage(Message msg) {
        // Page answers are offered to the inherited search first; the addition check runs only if
        // takePage does not take the message.
        if (takePage(msg)) {
            return true;
        }
        if (msg.what == ServerRequest.MESSAGE_RESPONSE && msg.obj instanceof ServerResponse) {
            ServerRequest request = addRequest == null ? null : addRequest.get();
            // Only the answer matched to the pending addition shows a toast; the reference is then
            // cleared so the toast is shown once.
            if (request != null && request.equals(msg.obj)) {
                boolean ok = ((ServerResponse) msg.obj).isSuccess();
                Toast.makeText(activity, ok ? "Пользователь добавлен в контакты" : "Пользователь не добавлен в контакты",
                        Toast.LENGTH_SHORT).show();
                addRequest = null;
                return true;
            }
        } else if (msg.what == ServerSync.MESSAGE_SYNCED && loaded) {
            load();
        }
        return false;
    }

    public void onStart() {
        // Loads only once per controller and not while a load is running.
        if (!loaded && running == 0) {
            load();
        }
    }

    public void onResume() {
        // Each notify rebuilds the group row adapters, so users changed while the screen was
        // paused are drawn again.
        serverAdapter.notifyDataSetChanged();
        storeAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    public void onPause() {
        BaseActivity.hideKeyboard(activity, searchText);
    }

    public void onStop() {
        BaseActivity.stopLoadingAnimation(preloaderImage);
    }

    /** Groups of users; a group's rows are drawn by a ContactListAdapter over its (filtered) users. */
    class GroupsAdapter extends BaseExpandableListAdapter {
        private final ArrayList<CatalogGroup> groups;
        private final ArrayList<ContactListAdapter> rows = new ArrayList<>();
        private final View.OnClickListener menu;
        private final View.OnClickListener open;
        private final View.OnLongClickListener longMenu;

        GroupsAdapter(ArrayList<CatalogGroup> groups, View.OnClickListener menu, View.OnClickListener open,
                      View.OnLongClickListener longMenu) {
            this.groups = groups;
            this.menu = menu;
            this.open = open;
            this.longMenu = longMenu;
            rebuild();
        }

        /**
         * Fresh ContactListAdapters are built over filtered copies of each group's users, one
         * adapter per group, at the same positions as groups.
         */
        private void rebuild() {
            rows.clear();
            for (CatalogGroup group : groups) {
                ArrayList<ContactItem> shown = new ArrayList<>();
                for (ContactItem item : group.users) {
                    if (!onlineOnly || item.online) {
                        shown.add(item);
                    }
                }
                rows.add(new ContactListAdapter(activity, shown, avatarCache, menu, open, menu, longMenu));
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilt before the list is told, so it reads the new child counts.
            rebuild();
            super.notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return rows.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return rows.get(groupPosition).getCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return rows.get(groupPosition).getItem(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids; hasStableIds is false because rebuild can change them.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // A user's id serves as the child's id.
            return ((ContactItem) getChild(groupPosition, childPosition)).userId;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
            TextView name = view.findViewById(R.id.contactListGroupLayoutName);
            ViewUtils.applyFont(name, activity);
            name.setText(groups.get(groupPosition).title);
            ((TextView) view.findViewById(R.id.contactListGroupLayoutCount)).setText(String.valueOf(getChildrenCount(groupPosition)));
            // The arrow points down when expanded and is turned a quarter left when collapsed.
            view.findViewById(R.id.contactListGroupLayoutArrowImg).setRotation(isExpanded ? 0f : -90f);
            view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).setVisibility(View.GONE);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The group's ContactListAdapter draws the row, so rows in groups look the same as
            // search rows.
            return rows.get(groupPosition).getView(childPosition, convertView, parent);
        }
    }
}
