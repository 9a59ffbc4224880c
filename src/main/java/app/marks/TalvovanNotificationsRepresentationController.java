/*
 * bindViews must run before start and the other view methods, because it creates one ArrayAdapter
 * per page and the ViewPager2 whose pages are ListViews bound to those adapters by position. Every
 * reload queries the notifications table through load and refills both adapters. A click goes to
 * open, which writes the read flag, sends the server request and reloads. The page-change callback
 * and onBackPressed share a stack of visited pages, and goingBack tells the callback not to record
 * a back step; saveState writes the current page's title and that stack.
 */
package app.marks;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Stack;

import app.core.ServerRequest;
import app.core.ServerSync;
import app.db.DatabaseHelper;
import app.ui.BundleUtils;
import app.util.StringUtils;
import listeners.ElementClickListener;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * Runs the notifications screen: pages "Все" and "Важные" (the type the screen is opened with
 * picks the first), each a list of the stored notifications, newest first, unread ones in bold.
 * Opening one shows its text, marks it read in the store and tells the server. Back goes through
 * the pages visited before leaving the screen.
 */
public class TalvovanNotificationsRepresentationController {

    public interface FragmentManagerProvider {
        FragmentManager get();
    }

    public interface WidthProvider {
        int getWidth();
    }

    /** The page titles; a notification type given to the screen names one of them. */
    public static final String[] PAGES = {"Все", "Важные"};

    /** A notification row. */
    public static class Item {
        public int id;
        public String text;
        public int time;
        public boolean important;
        public boolean read;

        @Override
        public String toString() {
            return text;
        }
    }

    private final BaseActivity activity;
    private int startPage;
    private final Stack<Integer> history;
    private ViewPager2 viewPager;
    /**
     * The list is indexed like PAGES and the pager positions. It stays empty until bindViews, so
     * refreshCurrentPage before that does nothing.
     */
    private final ArrayList<ArrayAdapter<Item>> pageAdapters = new ArrayList<>();
    /**
     * onBackPressed sets this flag just before it changes the page, so the next onPageSelected
     * skips the push; onPageSelected then clears it.
     */
    private boolean goingBack = false;

    public TalvovanNotificationsRepresentationController(BaseActivity activity, String notificationType, String pagerHistory,
                                                          int containerId, ElementClickListener elementListener,
                                                          FragmentManagerProvider fragmentManagerProvider, WidthProvider widthProvider) {
        this.activity = activity;
        // indexOf gives -1 for a null type or one not in PAGES, and max turns that into 0. So
        // "Важные" opens on page 1, and anything else opens on page 0.
        this.startPage = Math.max(0, java.util.Arrays.asList(PAGES).indexOf(notificationType));
        // The history is restored from the saved string. When it is not empty, its top wins over
        // startPage in start.
        this.history = StringUtils.parseHistory(pagerHistory);
    }

    /** The stored notifications, newest first; only the important ones for page 1. */
    public static ArrayList<Item> load(boolean importantOnly) {
        ArrayList<Item> items = new ArrayList<>();
        // With "0", every row whose important value is at least 0 is kept; with "1", only the
        // important ones. Rows with the same time come with the higher id first.
        Cursor c = DatabaseHelper.rawQuery("SELECT _id, text, type, time, important, read FROM notifications "
                + "WHERE important >= ? ORDER BY time DESC, _id DESC", importantOnly ? "1" : "0");
        try {
            while (c.moveToNext()) {
                Item item = new Item();
                item.id = c.getInt(0);
                item.text = c.getString(1);
                item.time = c.getInt(3);
                item.important = c.getInt(4) != 0;
                item.read = c.getInt(5) != 0;
                items.add(item);
            }
        } finally {
            // Closing in finally frees the cursor even when reading a row throws.
            c.close();
        }
        return items;
    }

    public void bindViews(View a, View b, View c, View d, View e, ViewPager2 viewPager, TabLayout tabLayout) {
        this.viewPager = viewPager;
        for (int i = 0; i < PAGES.length; i++) {
            pageAdapters.add(createAdapter());
        }
        // Each of the PAGES.length pages is a full-size ListView. Binding swaps in that page's
        // adapter and click listener, so a reused view shows the right list.
        viewPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ListView list = new ListView(parent.getContext());
                list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerView.ViewHolder(list) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ListView list = (ListView) holder.itemView;
                final ArrayAdapter<Item> adapter = pageAdapters.get(position);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        open(adapter.getItem(index));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return PAGES.length;
            }
        });
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(PAGES[position]);
            }
        }).attach();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // A page is recorded only when it differs from the top. With history [0],
                // selecting page 1 gives [0, 1], and selecting 1 again adds nothing.
                if (!goingBack && (history.isEmpty() || history.peek() != position)) {
                    history.push(position);
                }
                goingBack = false;
            }
        });
    }

    private ArrayAdapter<Item> createAdapter() {
        // simple_list_item_2 shows toString, the notification text, in text1. getView then fills
        // the second line.
        return new ArrayAdapter<Item>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Item>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Item item = getItem(position);
                TextView text = row.findViewById(android.R.id.text1);
                // The typeface is set on every row, read or not, because rows are reused.
                text.setTypeface(null, item.read ? Typeface.NORMAL : Typeface.BOLD);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        StringUtils.formatDate(item.time, true) + (item.important ? " · важное" : ""));
                return row;
            }
        };
    }

    /** Fills the pages and shows the page asked for. */
    public void start() {
        refreshCurrentPage();
        // The page is shown without animation. For example, if the type picks page 0 but the
        // restored history's top is 1, page 1 is shown, and onPageSelected does not push it again
        // because it equals the top.
        viewPager.setCurrentItem(history.isEmpty() ? startPage : history.peek(), false);
    }

    /** Reloads the pages from the store. */
    public void refreshCurrentPage() {
        // Every page is reloaded, not only the visible one. load(i == 1) makes page 1 the
        // important-only list.
        for (int i = 0; i < pageAdapters.size(); i++) {
            ArrayAdapter<Item> adapter = pageAdapters.get(i);
            adapter.clear();
            adapter.addAll(load(i == 1));
        }
    }

    /** Shows the notification, marks it read here and on the server. */
    public void open(final Item item) {
        if (item == null) {
            return;
        }
        // Only an unread item writes to the store, tells the server and triggers a reload.
        // Reopening a read item only shows the dialog.
        if (!item.read) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            DatabaseHelper.db().update("notifications", values, "_id = ?", new String[]{String.valueOf(item.id)});
            new ServerRequest("/api/notifications/read", activity.getHandler(), null).param("id", item.id).send();
            // The reload builds new Item objects from the store, so the row loses its bold. The
            // passed item itself keeps read as false.
            refreshCurrentPage();
        }
        new AlertDialog.Builder(activity).setTitle(item.important ? "Важное уведомление" : "Уведомление")
                .setMessage(item.text + "\n\n" + StringUtils.formatDate(item.time, true))
                .setPositiveButton("OK", null).show();
    }

    /** A sync brought new notifications: the pages are reloaded. */
    public boolean handleMessage(Message message) {
        if (message.what == ServerSync.MESSAGE_SYNCED) {
            refreshCurrentPage();
        }
        // Returning false leaves the message to other handlers, even after a sync.
        return false;
    }

    /** Goes back to the page shown before; false when there is none. */
    public boolean onBackPressed() {
        // A single entry is the page shown now, so with fewer than two entries, back leaves the
        // screen.
        if (history.size() < 2) {
            return false;
        }
        // With [0, 1], the pop leaves [0], and page 0 is shown without animation.
        history.pop();
        goingBack = true;
        viewPager.setCurrentItem(history.peek(), false);
        return true;
    }

    public void onConfigurationChanged() {
        viewPager.requestLayout();
    }

    /** A notification type in a new intent shows its page. */
    public void onNewIntent(Intent intent) {
        // A missing or unknown type gives -1 and keeps the current page. A known type switches
        // pages, and onPageSelected records the switch.
        int page = java.util.Arrays.asList(PAGES).indexOf(BundleUtils.getString(intent, "talvovan_notification_type", ""));
        if (page >= 0) {
            viewPager.setCurrentItem(page, false);
        }
    }

    public void saveState(Bundle outState) {
        // The title is saved under the same key that onNewIntent reads, so indexOf over PAGES maps
        // it back to the page.
        BundleUtils.putString(outState, "talvovan_notification_type", PAGES[viewPager.getCurrentItem()]);
        BundleUtils.putString(outState, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", StringUtils.serializeHistory(history));
    }

    public String getStateDescription() {
        // -1 stands for a controller whose views are not bound yet.
        return "page=" + (viewPager != null ? viewPager.getCurrentItem() : -1) + ";history=" + StringUtils.serializeHistory(history);
    }
}
