/*
 * Builds the notes screen from the local elements table. Every non-deleted note goes on the
 * all-notes desktop, which is keyed by the screen key. A note with a parent also goes on a desktop
 * keyed by its encoded parent. setupViews must run first: it stores the views, creates the
 * empty-state text and both adapters, and then calls reload. reload rebuilds the desktops map,
 * showTabs redraws the tab row, and showDesktop copies the selected desktop into the shared shown
 * list and cuts it into sectors, which the list adapter, the pager adapter and the dots all read.
 * resume, handleMessage and tab taps come back through reload or selectDesktop.
 */
package marks;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import adapter.NoteDetails;
import app.adapter.NoteTextProvider;
import app.db.DatabaseHelper;
import app.drafts.PointProvider;
import app.elements.Element;
import app.elements.ElementFactory;
import app.ui.ViewUtils;
import app.user.MessageCodes;
import listeners.ElementClickListener;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The notes screen's logic. The notes (elements of type -10 in the app's store) are laid out on
 * desktops: one for all notes (the host's tab name) and one for each element notes belong to,
 * shown as a row of tabs. The chosen desktop's notes are a list, or on a wide screen pages
 * (sectors) of a pager with a dot for each page. A tap on a note opens it (OpenNoteCallback), a
 * long press opens it for editing even when it is a link (OpenOneNoteCallback), and a long press
 * on a desktop's tab opens the element the desktop belongs to (ElementClickListener).
 */
public class NotesController {

    /**
     * Receives a NoteDetails built from the tapped note, from both the list and the pages.
     */
    public interface OpenNoteCallback {
        void openNote(NoteDetails note);
    }

    /**
     * Receives the note's id on a long press, from both the list and the pages.
     */
    public interface OpenOneNoteCallback {
        void openOneNote(int noteId);
    }

    /** The notes of one desktop; owner is null for the desktop of all notes. */
    static class Desktop {
        /**
         * The screen key for the all-notes desktop; otherwise the parent's type and id encoded by
         * ElementCodec.encode.
         */
        final String key;
        final String title;
        final ElementCodec owner;
        /**
         * Filled by reload in query order, newest update first.
         */
        final List<Element.Note> notes = new ArrayList<>();

        Desktop(String key, String title, ElementCodec owner) {
            this.key = key;
            this.title = title;
            this.owner = owner;
        }
    }

    private static final int TAB_SELECTED_COLOR = Color.parseColor("#1565C0");
    private static final int TAB_COLOR = Color.parseColor("#E3E8EF");
    private static final int DOT_SELECTED_COLOR = Color.parseColor("#1565C0");
    private static final int DOT_COLOR = Color.parseColor("#B0B8C4");

    private final BaseActivity activity;
    private final PointProvider sizeProvider;
    private final OpenNoteCallback openNoteCallback;
    private final OpenOneNoteCallback openOneNoteCallback;
    private final ElementClickListener elementClickListener;

    /**
     * Keeps insertion order, so the all-notes desktop comes first and the others follow in the
     * order their first note appears in the query.
     */
    private final LinkedHashMap<String, Desktop> desktops = new LinkedHashMap<>();
    /**
     * Starts as the screen key, the all-notes desktop's key. reload falls back to that key when
     * the selected desktop no longer exists.
     */
    private String selectedKey;
    /**
     * Backing list of listAdapter. It is cleared and refilled in place rather than replaced,
     * because the adapter holds this same list object.
     */
    private final List<Element.Note> shown = new ArrayList<>();
    /**
     * The shown notes cut into pages of perSector notes each, read by SectorsAdapter and by
     * showDots.
     */
    private final List<List<Element.Note>> sectors = new ArrayList<>();

    private LinearLayout tabsLayout;
    private HorizontalScrollView tabsScrollView;
    private ListView listView;
    private ViewPager2 pager;
    private LinearLayout dotsLayout;
    private TextView emptyText;
    private ArrayAdapter<Element.Note> listAdapter;
    private SectorsAdapter sectorsAdapter;

    public NotesController(BaseActivity activity, PointProvider sizeProvider, OpenNoteCallback openNoteCallback,
            OpenOneNoteCallback openOneNoteCallback, ElementClickListener elementClickListener) {
        this.activity = activity;
        this.sizeProvider = sizeProvider;
        this.openNoteCallback = openNoteCallback;
        this.openOneNoteCallback = openOneNoteCallback;
        this.elementClickListener = elementClickListener;
        this.selectedKey = activity.getScreenKey();
    }

    /**
     * The desktops' tabs are drawn in tabsLayout; the TabHost row of the layout is not used and
     * stays hidden.
     */
    public void setupViews(TabHost tabHost, LinearLayout tabsLayout, HorizontalScrollView tabsScrollView, ListView listView,
            HorizontalScrollView tabHostScrollView, ViewPager2 pager, LinearLayout desktopLayout, LinearLayout dotsLayout) {
        this.tabsLayout = tabsLayout;
        this.tabsScrollView = tabsScrollView;
        this.listView = listView;
        this.pager = pager;
        this.dotsLayout = dotsLayout;
        tabHost.setVisibility(View.GONE);
        tabHostScrollView.setVisibility(View.GONE);

        emptyText = new TextView(activity);
        emptyText.setText("Нет заметок");
        emptyText.setGravity(Gravity.CENTER);
        int padding = ViewUtils.dpToPx(16f, activity);
        emptyText.setPadding(padding, padding, padding, padding);
        // Inserted as the first child of desktopLayout, so it sits ahead of the list and the
        // pager.
        desktopLayout.addView(emptyText, 0);

        // The adapter fills text1 with the note's toString, and bindRow then overwrites both text
        // views.
        listAdapter = new ArrayAdapter<Element.Note>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                bindRow(row, getItem(position));
                return row;
            }
        };
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes shown directly, which matches the rows because the adapter
                // uses the same list.
                openNote(shown.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openOneNoteCallback.openOneNote(shown.get(position).getId());
                return true;
            }
        });

        sectorsAdapter = new SectorsAdapter();
        pager.setAdapter(sectorsAdapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with swipes. showDesktop also redraws them after each
                // data change.
                showDots(position);
            }
        });
        // Runs last because reload needs the adapters, the views and emptyText set up above.
        reload();
    }

    public void resume() {
        reload();
    }

    /** Notes changed (a note saved or synced): the desktops are read again. */
    public boolean handleMessage(Message message) {
        // Message code 3 counts only when arg1 is the note type. Every other message is left to
        // the caller.
        if (message.what == MessageCodes.refreshTarget || (message.what == 3 && message.arg1 == ElementCodec.TYPE_NOTE)) {
            reload();
            return true;
        }
        return false;
    }

    /** A turn of the screen may switch between the list and the pages. */
    public void onConfigurationChanged(Configuration configuration) {
        // Only the layout is redone, from the notes already loaded; nothing is read from the
        // store.
        showDesktop();
    }

    /** Reads the notes from the store and lays them out on their desktops. */
    void reload() {
        // Desktops are rebuilt from scratch on every call, so a parent with no remaining notes
        // loses its tab.
        desktops.clear();
        Desktop all = new Desktop(activity.getScreenKey(), "Все заметки", null);
        desktops.put(all.key, all);
        // Newest update first, with ties broken by the larger id. Each desktop keeps this order
        // because notes are appended as they are read.
        Cursor cursor = DatabaseHelper.rawQuery("SELECT id FROM elements WHERE type = ? ORDER BY updated DESC, id DESC",
                String.valueOf(ElementCodec.TYPE_NOTE));
        try {
            while (cursor.moveToNext()) {
                // Deleted notes are skipped before any desktop sees them, so they count nowhere.
                Element.Note note = (Element.Note) ElementFactory.create(cursor.getInt(0), ElementCodec.TYPE_NOTE);
                if (note.isDeleted()) {
                    continue;
                }
                all.notes.add(note);
                // A parent id of 0 means no owner, and such a note appears only on the all-notes
                // desktop.
                if (note.getParentId() != 0) {
                    String key = ElementCodec.encode(note.getParentType(), note.getParentId());
                    Desktop desktop = desktops.get(key);
                    if (desktop == null) {
                        ElementCodec owner = ElementFactory.create(note.getParentId(), note.getParentType());
                        String title = owner.getTitle();
                        // The tab title falls back to the key when the owner's title is null or
                        // empty.
                        desktop = new Desktop(key, title == null || title.isEmpty() ? key : title, owner);
                        desktops.put(key, desktop);
                    }
                    desktop.notes.add(note);
                }
            }
        } finally {
            // The finally block closes the cursor even if the factory call or the cast throws.
            cursor.close();
        }
        // The selection survives a reload while its desktop still has notes; otherwise it falls
        // back to all notes, since owner desktops exist only with at least one note.
        if (!desktops.containsKey(selectedKey)) {
            selectedKey = all.key;
        }
        showTabs();
        showDesktop();
    }

    private void showTabs() {
        // The row is rebuilt completely on every call, which refreshes the counts and the
        // selection colours.
        tabsLayout.removeAllViews();
        int padding = ViewUtils.dpToPx(8f, activity);
        for (final Desktop desktop : desktops.values()) {
            TextView tab = new TextView(activity);
            // Example: a desktop titled Work with three notes reads "Work (3)".
            tab.setText(desktop.title + " (" + desktop.notes.size() + ")");
            tab.setPadding(2 * padding, padding, 2 * padding, padding);
            boolean selected = desktop.key.equals(selectedKey);
            tab.setBackgroundColor(selected ? TAB_SELECTED_COLOR : TAB_COLOR);
            tab.setTextColor(selected ? Color.WHITE : Color.BLACK);
            tab.setTag(desktop.key);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDesktop(desktop.key);
                }
            });
            tab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The all-notes desktop has no owner, so the long press returns false and
                    // leaves the press unconsumed.
                    if (desktop.owner == null) {
                        return false;
                    }
                    elementClickListener.onElementClick(desktop.owner, view.getId());
                    return true;
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding / 2, 0, padding / 2, 0);
            tabsLayout.addView(tab, params);
            if (selected) {
                final View selectedTab = tab;
                // Posted so the scroll runs after layout, when the new tab's left edge is known.
                tabsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        tabsScrollView.smoothScrollTo(selectedTab.getLeft(), 0);
                    }
                });
            }
        }
    }

    void selectDesktop(String key) {
        // Unknown keys and the current key are ignored, so a tap on the selected tab redraws
        // nothing.
        if (desktops.containsKey(key) && !key.equals(selectedKey)) {
            selectedKey = key;
            showTabs();
            showDesktop();
        }
    }

    /**
     * The selected desktop's notes: a list on a narrow screen, pages of sectors on a wide one
     * (as many notes a page as fit half the screen's height).
     */
    private void showDesktop() {
        Desktop desktop = desktops.get(selectedKey);
        shown.clear();
        shown.addAll(desktop.notes);
        listAdapter.notifyDataSetChanged();

        Point size = sizeProvider.getPoint();
        // Wide means the provider's width exceeds its height; with no size, the list is used.
        boolean wide = size != null && size.x > size.y;
        // Rows per page are half the height divided by 56 dp, with a minimum of 1. Example: a
        // height of 1080 px with 56 dp at 147 px gives 540/147 = 3 notes a page. With no size the
        // division gives 0, and the max raises it to 1.
        int perSector = Math.max(1, (size != null ? size.y : 0) / 2 / ViewUtils.dpToPx(56f, activity));
        sectors.clear();
        // Example: 7 notes at 3 a page give sectors of 3, 3 and 1 notes.
        for (int i = 0; i < shown.size(); i += perSector) {
            // Copied, because subList is a view of shown, which the next call clears.
            sectors.add(new ArrayList<>(shown.subList(i, Math.min(shown.size(), i + perSector))));
        }
        sectorsAdapter.notifyDataSetChanged();

        emptyText.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(!wide && !shown.isEmpty() ? View.VISIBLE : View.GONE);
        pager.setVisibility(wide && !shown.isEmpty() ? View.VISIBLE : View.GONE);
        // Dots show only in wide mode and only when there is more than one page.
        dotsLayout.setVisibility(wide && sectors.size() > 1 ? View.VISIBLE : View.GONE);
        // The pager's current page is clamped to the last sector, or to 0 when there are none, so
        // the highlighted dot stays in range after the page count shrinks.
        showDots(Math.min(pager.getCurrentItem(), Math.max(0, sectors.size() - 1)));
    }

    private void showDots(int current) {
        // All dots are recreated on each call, one per sector, and the current one takes the
        // selected colour.
        dotsLayout.removeAllViews();
        dotsLayout.setGravity(Gravity.CENTER);
        int padding = ViewUtils.dpToPx(4f, activity);
        for (int i = 0; i < sectors.size(); i++) {
            final int page = i;
            TextView dot = new TextView(activity);
            dot.setText("●");
            dot.setPadding(padding, padding, padding, padding);
            dot.setTextColor(i == current ? DOT_SELECTED_COLOR : DOT_COLOR);
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scrolls smoothly; the page-change callback then redraws the dots.
                    pager.setCurrentItem(page, true);
                }
            });
            dotsLayout.addView(dot);
        }
    }

    private void openNote(Element.Note note) {
        // Only the id, type, subtype and title are passed on.
        openNoteCallback.openNote(new NoteDetails(note.getId(), note.getType(), note.subtype, note.getTitle()));
    }

    /** A note's row: its title over the first line of its text ("ссылка: ..." for a link). */
    private void bindRow(View row, Element.Note note) {
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView text = (TextView) row.findViewById(android.R.id.text2);
        String content = NoteTextProvider.getText(note.getId());
        int end = content.indexOf('\n');
        // The first line is everything before the first newline, or the whole text when there is
        // none.
        String firstLine = end >= 0 ? content.substring(0, end) : content;
        title.setText(note.getTitle());
        title.setTypeface(null, Typeface.BOLD);
        text.setText(NoteDetails.isLink(note.getType(), note.subtype) ? "ссылка: " + firstLine : firstLine);
        ViewUtils.applyFont(title, activity);
        ViewUtils.applyFont(text, activity);
    }

    /** The pages of the wide layout: each a column of note rows. */
    private class SectorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each page is a vertical LinearLayout that fills the pager, since ViewPager2 requires
            // full-size pages.
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(page) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LinearLayout page = (LinearLayout) holder.itemView;
            // A recycled page may still hold another sector's rows, so it is emptied before rows
            // are added.
            page.removeAllViews();
            for (final Element.Note note : sectors.get(position)) {
                // Rows are inflated fresh on every bind; only the page containers are recycled.
                View row = BaseActivity.getInflater(activity).inflate(android.R.layout.simple_list_item_2, page, false);
                bindRow(row, note);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openNote(note);
                    }
                });
                // Gives the same actions as the list: a tap opens the note, and a long press opens
                // it for editing by id.
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        openOneNoteCallback.openOneNote(note.getId());
                        return true;
                    }
                });
                page.addView(row);
            }
        }

        @Override
        public int getItemCount() {
            // One page per sector; the count is zero for an empty desktop, when the pager is
            // hidden anyway.
            return sectors.size();
        }
    }
}
