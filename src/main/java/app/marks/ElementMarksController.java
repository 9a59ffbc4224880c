/*
 * Runs the marks tab of one element and holds static helpers that other mark screens share: flag
 * icons, titles and colours, reminder icons, and opening, editing or re-timing a mark. The
 * constructor stores the element and the start options, bindViews keeps the views it needs, wires
 * every listener, and then triggers the first reload. Each reload clears the shared marks list and
 * refills it from the database, with folder rows first at the root, so the adapter always sees the
 * same list object. The add panel keeps the new mark's flag, time and rule in fields until
 * sendMark stores them and resets them. The lifecycle hooks, filter changes, store messages and
 * returning from the editor all end in reload.
 */
package app.marks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import app.adapter.FilterAdapter;
import app.adapter.FilterItem;
import app.adapter.Mark;
import app.adapter.MarkListAdapter;
import app.adapter.ReminderFormatter;
import app.db.DatabaseHelper;
import app.db.ElementRepository;
import app.elements.ElementFactory;
import app.store.MarksStore;
import app.ui.LogUtils;
import app.ui.PopupMenu;
import app.ui.ReminderDialogHelper;
import app.ui.ReminderRules;
import app.ui.ResourceUtils;
import listeners.ElementClickListener;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054410.utils.FlowLayout;

/**
 * Marks of one element (the marks tab of an element's or a user's page): the list of the marks on
 * the element in its current folder, filtered by flag colour and reminder state and by text, the
 * panel that adds a mark (text, flag, reminder), folders, and each mark's menu (edit, reminder,
 * delete). Also the marks' shared helpers: flag icon names, titles and colours, reminder state
 * icons, opening and editing a mark.
 */
public class ElementMarksController {

    /** Flag colour codes 0..5: none, red, yellow, green, blue, orange. */
    private static final String[] FLAG_NAMES = {"none", "red", "yellow", "green", "blue", "orange"};
    /**
     * Parallel to FLAG_NAMES: the same index gives the title of that flag code, and codes outside
     * the range fall back to index 0.
     */
    private static final String[] FLAG_TITLES = {"Без флажка", "Красный", "Жёлтый", "Зелёный", "Синий", "Оранжевый"};
    /**
     * Also parallel by index, and clamped the same way as the names and titles.
     */
    private static final String[] FLAG_COLORS = {"#9E9E9E", "#E53935", "#FDD835", "#43A047", "#1E88E5", "#FB8C00"};

    /**
     * The request code that editMark starts the editor with. onActivityResult reloads the list
     * when this code comes back, whatever the result.
     */
    public static final int REQUEST_EDIT_MARK = 7301;

    // ---- shared helpers ----

    /**
     * The drawable name of a flag colour's icon. In a filter (forFilter) code 0 stands for all
     * colours, elsewhere for a mark without a flag.
     */
    public static String getIcon(int code, boolean forFilter) {
        // Only in a filter does code 0 get the separate "all" icon. Outside a filter, code 0 means
        // a mark with no flag.
        if (code == 0 && forFilter) {
            return "vmg_mark_flag_all";
        }
        // An out-of-range code is clamped to 0, so getIcon(7, false) gives vmg_mark_flag_none and
        // getIcon(2, true) gives vmg_mark_flag_yellow.
        return "vmg_mark_flag_" + FLAG_NAMES[code >= 0 && code < FLAG_NAMES.length ? code : 0];
    }

    /**
     * Clamped like getIcon: getTitle(-1) and getTitle(6) both return the first title.
     */
    public static String getTitle(int code) {
        return FLAG_TITLES[code >= 0 && code < FLAG_TITLES.length ? code : 0];
    }

    /** The colour (#RRGGBB) of a flag colour code. */
    public static String getColor(int code) {
        return FLAG_COLORS[code >= 0 && code < FLAG_COLORS.length ? code : 0];
    }

    /**
     * The icon of a reminder state: a set reminder a coloured clock; no reminder an empty clock,
     * greyed when the choice is disabled.
     */
    public static String getStatusIcon(boolean hasReminder, boolean enabled) {
        // A set reminder always gets the coloured clock, so enabled only matters when there is no
        // reminder.
        if (hasReminder) {
            return "vmg_clock_color";
        }
        return enabled ? "vmg_clock_empty" : "vmg_alarm_inactive";
    }

    /** The icon spec of the flag colours in use (code 0 first): their icons drawn over each other. */
    public static String joinTypeIds(ArrayList<Integer> typeIds) {
        // The spec is "@drawable" followed by ";"-separated names. For example, [0, 1] gives
        // "@drawable;vmg_mark_flag_all;vmg_mark_flag_red", null entries are skipped, and an empty
        // list gives only "@drawable".
        StringBuilder spec = new StringBuilder("@drawable");
        for (Integer id : typeIds) {
            if (id != null) {
                spec.append(';').append(getIcon(id, true));
            }
        }
        return spec.toString();
    }

    /** The icon spec of the reminder states present: a set reminder (1) or a due one (2). */
    public static String joinStatusIds(ArrayList<Integer> statusIds) {
        // For example, [2] gives "@drawable;vmg_clock_color;vmg_alarm", [1] gives
        // "@drawable;vmg_clock_color", and [0] gives "@drawable;vmg_clock_empty".
        boolean set = statusIds.contains(1) || statusIds.contains(2);
        return "@drawable;" + getStatusIcon(set, true) + (statusIds.contains(2) ? ";vmg_alarm" : "");
    }

    /** Opens the page of the mark's element on its marks tab with the mark as the start mark. */
    public static void openMark(BaseActivity activity, Mark mark, int elementId, int elementType, String event, String search) {
        // A null activity or mark makes the call do nothing, without any error.
        if (activity == null || mark == null) {
            return;
        }
        Bundle extras = new Bundle();
        // The folder id goes in as a string, while the start mark ids go in as ints.
        extras.putString("marks_folder_id", String.valueOf(mark.folderId));
        extras.putInt("start_mark_increment_id", mark.id);
        extras.putInt("start_mark_ser_id", mark.elementId);
        extras.putInt("start_mark_num_id", mark.markId);
        extras.putString("marks_search_string", search == null ? "" : search);
        LogUtils.logEvent("MARKS", event);
        // The page is built from the elementId and elementType arguments, not from mark.element.
        openMarksTab(activity, ElementFactory.create(elementId, elementType), extras);
    }

    /** Opens the marks tab of the mark's element in the mark's folder. */
    public static void openMarkFolder(BaseActivity activity, Mark mark) {
        if (mark != null) {
            // A null mark is ignored here. A null activity or element is stopped later, in
            // openMarksTab.
            openFolder(activity, mark.element, mark.folderId);
        }
    }

    /** Opens the element's marks tab in a folder. */
    public static void openFolder(BaseActivity activity, ElementCodec element, int folderId) {
        Bundle extras = new Bundle();
        extras.putString("marks_folder_id", String.valueOf(folderId));
        openMarksTab(activity, element, extras);
    }

    private static void openMarksTab(BaseActivity activity, ElementCodec element, Bundle extras) {
        // This guard covers both openFolder and openMark.
        if (activity == null || element == null) {
            return;
        }
        // User elements open the tab under the marks-with-user title, and every other type opens
        // it under the element marks title.
        BaseActivity.openElementTab(activity, element, element.getType() == ElementCodec.TYPE_USER
                ? R.string.action_marks_with_user : R.string.action_element_marks, extras);
    }

    /** Opens the mark in the mark editor (text, flag, reminder, folder). */
    public static void editMark(BaseActivity activity, Mark mark, ElementCodec element, String event) {
        if (activity == null || mark == null || element == null) {
            return;
        }
        // The result comes back to the caller's onActivityResult with REQUEST_EDIT_MARK.
        Intent intent = new Intent(activity, ru.talvovan.app_288000054410.MarkEditActivity.class);
        intent.putExtra("mark_increment_id", mark.id);
        intent.putExtra("mark_ser_id", mark.elementId);
        intent.putExtra("mark_num_id", mark.markId);
        // The element is passed as one encoded value built from its type and id.
        intent.putExtra("bundle_param_element", ElementCodec.encode(element.getType(), element.getId()));
        intent.putExtra("mark_flag", mark.typeCode);
        // A periodic reminder's moment (its first one, once come) is not a one-time reminder.
        intent.putExtra("mark_reminder", ReminderRules.isValid(mark.reminderRule) ? 0 : mark.reminderTime);
        intent.putExtra("mark_date_modify", mark.created);
        intent.putExtra("mark_text", mark.text);
        intent.putExtra("mark_folder_id", mark.folderId);
        intent.putExtra("mark_periodic_reminder", mark.reminderRule);
        // The event string is passed with the start, for the logged start.
        BaseActivity.startActivityForResultLogged(activity, intent, REQUEST_EDIT_MARK, event);
    }

    /** Newest mark first (by the local id, which grows with each new mark). */
    public static class DateDescComparator implements Comparator<Mark> {
        @Override
        public int compare(Mark a, Mark b) {
            // Marks are ordered by created, larger first. On equal created values the larger id
            // comes first, so with created 100 for both and ids 5 and 9, id 9 sorts first.
            if (a.created != b.created) {
                return a.created > b.created ? -1 : 1;
            }
            return Integer.compare(b.id, a.id);
        }
    }

    // ---- the marks of one element ----

    /** Asks the host for the storage permission (the result comes to onRequestPermissionsResult). */
    public interface StoragePermissionListener {
        /**
         * pickImage calls this when the storage permission is missing. The host is expected to
         * pass the result on to onRequestPermissionsResult.
         */
        void onRequestStoragePermission();
    }

    public interface ShareListener {
        /**
         * Called from the panel menu's share item, which leaves the whole action to the host.
         */
        void onShare();
    }

    public interface PointProvider {
        /**
         * showMenu uses the returned point's x and y as the size it passes to PopupMenu.show.
         */
        Point getPoint();
    }

    /** The element's own info is asked for (type, number). */
    public interface UserInfoListener {
        /**
         * Called from the panel menu's info item with this controller's type and number.
         */
        void onUserClick(int elementType, int elementNumber);
    }

    /**
     * These public fields name the element whose marks are shown. folderId 0 means the root, which
     * also lists the folders.
     */
    public int elementType;
    public int elementNumber;
    public int folderId;

    private final BaseActivity activity;
    private final Fragment fragment;
    /**
     * Matched against a mark's elementId (first) and markId (second), and set to null once found,
     * so the scroll happens only once.
     */
    private Logger.ElementKey startKey;
    /**
     * A negative value means there is no start mark by local id. changeFiltersForMarkToBeVisible
     * can set it again.
     */
    private int startIncrementId;
    /**
     * Used up by the first matching start mark, so the reminder dialog opens at most once per
     * request.
     */
    private boolean tryOpenReminder;
    /**
     * Never null: the constructor, setSearchString and the watcher all store text, and null
     * becomes "".
     */
    private String searchString;
    /**
     * One code serves both the storage permission request and the image pick result.
     */
    private final int requestCode;
    private final ElementClickListener clickListener;
    private final StoragePermissionListener permissionListener;
    private final ShareListener shareListener;
    private final PointProvider pointProvider;
    private final UserInfoListener userInfoListener;

    /**
     * The adapter holds this same list, so reload clears and refills it in place and then notifies
     * the adapter.
     */
    private final ArrayList<Mark> marks = new ArrayList<Mark>();
    private MarkListAdapter adapter;
    private final ArrayList<FilterItem> typeItems = new ArrayList<FilterItem>();
    private final ArrayList<FilterItem> stateItems = new ArrayList<FilterItem>();
    /**
     * These are spinner positions, not codes. The colour position goes through MarksStore.colorAt,
     * and the state position (0 all, 1 set, 2 active) goes to the query as it is.
     */
    private int typeFilter = 0;
    private int stateFilter = 0;
    private boolean favoritesOnly = false;
    /**
     * The add panel's state for the next mark: flag code, one-time reminder in seconds (0 for
     * none), and periodic rule (null for none). sendMark resets all three.
     */
    private int newMarkFlag = 0;
    private int newMarkReminder = 0;
    private String newMarkRule = null;

    private LinearLayout alarmsLayout;
    private TextView alarmCaption;
    private TextView alarmCountText;
    private LinearLayout clearFilterLayout;
    private Spinner typeSpinner;
    private Spinner stateSpinner;
    private LinearLayout searchEditLayout;
    private EditText searchEdit;
    private TextView searchResultsText;
    private ScrollView noMarksScroll;
    private TextView noMarksCaption;
    private LinearLayout listLayout;
    private LinearLayout upFolderLayout;
    private ListView listView;
    private ImageButton flagButton;
    private ImageButton reminderButton;
    private EditText markText;
    private TextView selectedReminderText;
    private LinearLayout preloaderLayout;
    private ImageView favoriteButton;

    /**
     * Only stores state. Until bindViews runs, listView is null and reload returns at once.
     */
    public ElementMarksController(BaseActivity activity, Fragment fragment, int elementNumber, int elementType,
                                  int folderId, Logger.ElementKey startKey, int startIncrementId, boolean tryOpenReminder,
                                  String searchString, int requestCode, ElementClickListener clickListener,
                                  StoragePermissionListener permissionListener, ShareListener shareListener,
                                  PointProvider pointProvider, UserInfoListener userInfoListener) {
        this.activity = activity;
        this.fragment = fragment;
        this.elementNumber = elementNumber;
        this.elementType = elementType;
        // A negative folder id, for example -3, becomes 0, which is the root.
        this.folderId = folderId > 0 ? folderId : 0;
        this.startKey = startKey;
        this.startIncrementId = startIncrementId;
        this.tryOpenReminder = tryOpenReminder;
        // null becomes "", so later length checks never see null.
        this.searchString = searchString == null ? "" : searchString;
        this.requestCode = requestCode;
        this.clickListener = clickListener;
        this.permissionListener = permissionListener;
        this.shareListener = shareListener;
        this.pointProvider = pointProvider;
        this.userInfoListener = userInfoListener;
    }

    /** Takes the views of the marks tab (other_user_marks_fragment_layout) and fills them. */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout rootLayout, LinearLayout filterLayout, LinearLayout clearFilterLayout,
                          ImageView dropFiltersImg, LinearLayout colorFilterLayout, Spinner colorFilterSpinner,
                          ImageView colorFilterImg, LinearLayout reminderFilterLayout, Spinner reminderFilterSpinner,
                          ImageView reminderFilterImage, LinearLayout filterBottomLayout, ImageView searchBtnFromFilters,
                          LinearLayout searchLayout, ImageView searchShowBtn, LinearLayout searchEditLayout,
                          EditText searchEditText, ImageView searchProgress, LinearLayout searchBtnLayout,
                          ImageView searchBtn, LinearLayout searchResultsLayout, TextView searchResultsText,
                          ImageView searchNextBtn, ImageView searchPrevBtn, LinearLayout searchCloseLayout,
                          ImageView searchCloseBtn, ScrollView noMarksScrollView, LinearLayout noMarksTotalLayout,
                          LinearLayout noMarksCaptionTopLayout, LinearLayout noMarksReminderLayout,
                          TextView noMarksReminderText, TextView noMarksReminderHideButton, TextView noMarksCaptionText,
                          LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkText,
                          LinearLayout noMarksDummyBottomLayout, TextView noMarksCaptionTextInvisible,
                          LinearLayout listViewLayout, LinearLayout upFolderLayout, LinearLayout copyCutLayout,
                          ListView listView, LinearLayout sendMarkPanel, Spinner autoCancelSpinner,
                          ImageButton flagButton, ImageButton reminderButton, LinearLayout markTextLayout,
                          EditTextWithKeyPrelistener markText, ImageView menuImg, LinearLayout sendLayout,
                          ImageView sendButton, TextView selectedReminderText, ScrollView attachmentsScrollView,
                          FlowLayout attachmentsPanel, Object unused, ImageView addMarkImg,
                          LinearLayout preloaderLayout, ImageView preloaderImage, LinearLayout favoriteLayout,
                          ImageView favoriteButton) {
        // Only the views that later code reads are kept. The others get listeners here or are not
        // used.
        this.alarmsLayout = alarmsLayout;
        this.alarmCaption = alarmCaption;
        this.alarmCountText = alarmAnimationCountText;
        this.clearFilterLayout = clearFilterLayout;
        this.typeSpinner = colorFilterSpinner;
        this.stateSpinner = reminderFilterSpinner;
        this.searchEditLayout = searchEditLayout;
        this.searchEdit = searchEditText;
        this.searchResultsText = searchResultsText;
        this.noMarksScroll = noMarksScrollView;
        this.noMarksCaption = noMarksCaptionText;
        this.listLayout = listViewLayout;
        this.upFolderLayout = upFolderLayout;
        this.listView = listView;
        this.flagButton = flagButton;
        this.reminderButton = reminderButton;
        this.markText = markText;
        this.selectedReminderText = selectedReminderText;
        this.preloaderLayout = preloaderLayout;
        this.favoriteButton = favoriteButton;

        // Six colour positions, mapped through MarksStore.colorAt. Position 0 is titled "Все"
        // whatever code it maps to, and the icon comes from getIcon in filter mode.
        for (int k = 0; k < 6; k++) {
            int code = MarksStore.colorAt(k);
            typeItems.add(new FilterItem(k == 0 ? "Все" : getTitle(code), getIcon(code, true), false, getIcon(code, true), false));
        }
        // The order of the three state entries is the stateFilter value that reload passes to the
        // query.
        stateItems.add(new FilterItem("Все", getStatusIcon(false, true), false, getStatusIcon(false, true), false));
        stateItems.add(new FilterItem("Установлен", getStatusIcon(true, true), false, getStatusIcon(true, true), false));
        stateItems.add(new FilterItem("Активен", getStatusIcon(true, true), true, getStatusIcon(true, true), true));
        colorFilterSpinner.setAdapter(new FilterAdapter(activity, typeItems, activity));
        reminderFilterSpinner.setAdapter(new FilterAdapter(activity, stateItems, activity));
        colorFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners also report a selection once the adapter is set. The equality check
                // keeps a selection that didn't change from causing an extra reload.
                if (typeFilter != position) {
                    typeFilter = position;
                    reload();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        reminderFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stateFilter != position) {
                    stateFilter = position;
                    reload();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Clears the filters with -1, so no mark is made the start mark.
        View.OnClickListener clearFilters = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFiltersForMarkToBeVisible(-1);
            }
        };
        clearFilterLayout.setOnClickListener(clearFilters);
        dropFiltersImg.setOnClickListener(clearFilters);

        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(true);
            }
        };
        searchShowBtn.setOnClickListener(openSearch);
        searchBtnFromFilters.setOnClickListener(openSearch);
        searchCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch(false);
            }
        });
        // Runs on every change, including setText and the clear done by showSearch(false), but it
        // reloads only when the text differs from searchString.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.equals(searchString)) {
                    searchString = text;
                    reload();
                }
            }
        });

        // Hides the hint and its button for this view only. Nothing is stored, so the hint can
        // show again when the views are rebuilt.
        noMarksReminderHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                noMarksReminderLayout.setVisibility(View.GONE);
            }
        });
        noMarksAddMarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-list prompt sends the user to the add panel's text field and keyboard.
                ElementMarksController.this.markText.requestFocus();
                BaseActivity.showKeyboard(ElementMarksController.this.activity, ElementMarksController.this.markText);
            }
        });
        upFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always goes to the root (0), since folders are only listed at the root.
                openFolder(0);
            }
        });

        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFlagMenu(v);
            }
        });
        reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the panel's current time and rule. Action 0 takes the
                // dialog's values, action 1 clears them, any other action leaves them as they are,
                // and the panel is redrawn in every case.
                ReminderDialogHelper.showReminderDialogDefault(activity, newMarkReminder, newMarkRule, true,
                        new ReminderDialogHelper.ReminderCallback() {
                            @Override
                            public void onReminderResult(int action, int remindSeconds, String reminderRule) {
                                if (action == 0) {
                                    // A negative time from the dialog is stored as 0, which means
                                    // no one-time reminder.
                                    newMarkReminder = Math.max(remindSeconds, 0);
                                    newMarkRule = reminderRule;
                                } else if (action == 1) {
                                    newMarkReminder = 0;
                                    newMarkRule = null;
                                }
                                updateSendPanel();
                            }
                        });
            }
        });
        View.OnClickListener send = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMark();
            }
        };
        sendButton.setOnClickListener(send);
        sendLayout.setOnClickListener(send);
        menuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanelMenu(v);
            }
        });
        View.OnClickListener favorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourites-only filter, which reload applies after the query.
                favoritesOnly = !favoritesOnly;
                reload();
            }
        };
        favoriteLayout.setOnClickListener(favorites);
        favoriteButton.setOnClickListener(favorites);

        // The menu listener acts only on views whose tag is a Mark, so clicks on views with any
        // other tag do nothing.
        adapter = new MarkListAdapter(activity, marks, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Mark) {
                    showMarkMenu(v, (Mark) tag);
                }
            }
        }, new MarkListAdapter.OnMarkClickListener() {
            @Override
            public void onMarkClick(Mark mark) {
                // Folder rows made by reload carry their folder in folderId, so clicking one opens
                // that folder. Any other row opens the editor.
                if (mark.folder) {
                    openFolder(mark.folderId);
                } else {
                    editMark(activity, mark, mark.element, "element_marks:click");
                }
            }
        }, null, null, null, null, activity, false);
        listView.setAdapter(adapter);
        // An initial search from the constructor fills the field and opens the search. The watcher
        // then sees the same text and does not reload again.
        if (searchString.length() > 0) {
            searchEditText.setText(searchString);
            showSearch(true);
        }
        updateSendPanel();
        // The host registers the element for live updates of its marks.
        clickListener.onElementClick(element(), elementNumber);
        // The first fill of the list, done only after the adapter and the listeners are in place.
        reload();
    }

    private ElementCodec element() {
        // Builds a new element object from the number and type on every call.
        return ElementFactory.create(elementNumber, elementType);
    }

    /** Reads the element's marks in the current folder under the filters into the list. */
    public void reload() {
        // Calls that come before bindViews, such as onResume or handleMessage, do nothing.
        if (listView == null) {
            return;
        }
        marks.clear();
        // Folder rows are listed only at the root and only without a search, so inside a folder or
        // while searching the list holds marks only.
        if (folderId <= 0 && searchString.length() == 0) {
            Cursor f = DatabaseHelper.query(ElementRepository.MarkSql.elementFolders(elementType, elementNumber));
            try {
                while (f.moveToNext()) {
                    // A folder row is marked as a folder, with the title from column 1 and the
                    // folder id from column 0.
                    Mark folderRow = new Mark(element(), 0, f.getString(1), 0, 0, 0, 0, 0, 0, -1, false, true, 0, 0);
                    folderRow.folderId = f.getInt(0);
                    marks.add(folderRow);
                }
            } finally {
                f.close();
            }
        }
        Cursor c = DatabaseHelper.query(ElementRepository.MarkSql.elementMarks(elementType, elementNumber, folderId,
                searchString.length() > 0, MarksStore.colorAt(typeFilter), stateFilter));
        // The text search runs here in memory and ignores case in the default locale. For example,
        // the needle "abc" keeps the text "xABCy".
        String needle = searchString.toLowerCase(Locale.getDefault());
        try {
            while (c.moveToNext()) {
                // A null text column counts as "", so such marks drop out whenever a search is
                // running.
                String text = c.isNull(13) ? "" : c.getString(13);
                if (needle.length() > 0 && !text.toLowerCase(Locale.getDefault()).contains(needle)) {
                    continue;
                }
                Mark mark = new Mark(element(), c.getInt(2), c.getString(13), c.getInt(11), c.getInt(12), c.getInt(10),
                        c.getInt(7), c.getInt(8), c.getInt(14), -1, false, false, c.getInt(0), c.getInt(1));
                // The favourites filter runs after the query and looks each mark up in the store
                // by elementId and markId.
                if (!favoritesOnly || MarksStore.isFavorite(mark.elementId, mark.markId)) {
                    marks.add(mark);
                }
            }
        } finally {
            c.close();
        }
        adapter.notifyDataSetChanged();
        boolean empty = marks.isEmpty();
        // All four filters count toward the empty caption, but the clear-filter bar appears only
        // for the colour or state filter.
        boolean filtered = typeFilter > 0 || stateFilter > 0 || favoritesOnly || searchString.length() > 0;
        listLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        noMarksScroll.setVisibility(empty ? View.VISIBLE : View.GONE);
        // For example, an empty list with no filters shows "Папка пуста" inside a folder and "Нет
        // пометок" at the root. Any active filter gives "Нет пометок по фильтру".
        noMarksCaption.setText(filtered ? "Нет пометок по фильтру" : (folderId > 0 ? "Папка пуста" : "Нет пометок"));
        clearFilterLayout.setVisibility(typeFilter > 0 || stateFilter > 0 ? View.VISIBLE : View.GONE);
        upFolderLayout.setVisibility(folderId > 0 ? View.VISIBLE : View.GONE);
        favoriteButton.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly
                ? "vmg_marks_favorite_star_enabled" : "vmg_marks_favorite_star"));
        if (searchResultsText != null) {
            // Locale.ROOT keeps the count in plain ASCII digits. The text is cleared when no
            // search is running.
            searchResultsText.setText(searchString.length() > 0 ? String.format(Locale.ROOT, "Найдено: %d", marks.size()) : "");
        }
        // The alarm bar shows the element's due reminders and is hidden when there are none.
        int alarms = ElementCodec.countAlarms(elementNumber, elementType);
        alarmsLayout.setVisibility(alarms > 0 ? View.VISIBLE : View.GONE);
        alarmCaption.setText("Сработавшие напоминания");
        alarmCountText.setText(String.valueOf(alarms));
        preloaderLayout.setVisibility(View.GONE);
        // Runs after each reload until the start mark is found, so a start mark hidden by a filter
        // can still be reached later.
        showStartMark();
    }

    /** Scrolls to the start mark once, and opens its reminder when asked to. */
    private void showStartMark() {
        // Stops early once both the local id and the key have been used up.
        if (startIncrementId < 0 && startKey == null) {
            return;
        }
        for (int i = 0; i < marks.size(); i++) {
            Mark m = marks.get(i);
            // Folder rows are skipped. A mark matches by its local id or by the ser:num key.
            if (!m.folder && (m.id == startIncrementId
                    || (startKey != null && m.elementId == startKey.first && m.markId == startKey.second))) {
                // Both are cleared before scrolling, so later reloads keep the user's own scroll
                // position.
                startIncrementId = -1;
                startKey = null;
                listView.setSelection(i);
                if (tryOpenReminder) {
                    tryOpenReminder = false;
                    // The reminder is opened only for the mark that was found.
                    openReminder(m);
                }
                return;
            }
        }
    }

    private void showSearch(boolean show) {
        searchEditLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            searchEdit.requestFocus();
        } else {
            // Clearing the text fires the watcher, which reloads the list without the search when
            // a search was running.
            searchEdit.setText("");
            BaseActivity.hideKeyboard(activity, searchEdit);
        }
    }

    /**
     * Sets the folder without any check and reloads. Any id above 0 counts as being inside a
     * folder.
     */
    private void openFolder(int id) {
        folderId = id;
        reload();
    }

    private void updateSendPanel() {
        flagButton.setImageDrawable(ResourceUtils.getDrawable(getIcon(newMarkFlag, false)));
        // The panel counts a reminder as set with either a one-time time or a rule. The shown text
        // prefers the time over "Периодически".
        boolean hasReminder = newMarkReminder > 0 || newMarkRule != null;
        reminderButton.setImageDrawable(ResourceUtils.getDrawable(getStatusIcon(hasReminder, true)));
        selectedReminderText.setText(newMarkReminder > 0 ? ReminderFormatter.formatDate(newMarkReminder, true)
                : (newMarkRule != null ? "Периодически" : ""));
        selectedReminderText.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
    }

    /** Adds the mark the panel holds to the element (in the current folder). */
    private void sendMark() {
        // Text that is only whitespace adds nothing and keeps the panel as it is.
        String text = markText.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        // At the root, no folder is passed. Inside a folder, the folder is looked up by its id in
        // the store.
        ElementCodec.Folder folder = folderId > 0 ? MarksStore.getFolders().findById(folderId) : null;
        // The panel's flag, time and rule are stored as they are. A rule alone is enough to count
        // as a reminder.
        MarksStore.addMark(element(), text, newMarkFlag, newMarkReminder, folder, null, false, null, null, newMarkRule);
        // After storing, the panel is cleared so the next mark starts with no flag and no
        // reminder.
        markText.setText("");
        newMarkFlag = 0;
        newMarkReminder = 0;
        newMarkRule = null;
        updateSendPanel();
        reload();
    }

    private void showFlagMenu(View anchor) {
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<PopupMenu.MenuItem2>();
        // The same six colour positions as the filter spinner, also mapped through
        // MarksStore.colorAt.
        for (int k = 0; k < 6; k++) {
            final int code = MarksStore.colorAt(k);
            items.add(new PopupMenu.MenuItem2("@drawable;" + getIcon(code, false), getTitle(code), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each item captures its own final code. Choosing one only changes the panel
                    // and stores nothing.
                    newMarkFlag = code;
                    PopupMenu.dismiss(false);
                    updateSendPanel();
                }
            }));
        }
        showMenu(items, anchor);
    }

    private void showPanelMenu(View anchor) {
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<PopupMenu.MenuItem2>();
        // Each item closes the menu first and then runs its action.
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_mark_folder_new", "Создать папку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu.dismiss(false);
                showCreateFolderDialog();
            }
        }));
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Вложить изображение", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu.dismiss(false);
                // Asks for the storage permission first when it is missing.
                pickImage();
            }
        }));
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Поделиться", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu.dismiss(false);
                shareListener.onShare();
            }
        }));
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Информация", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu.dismiss(false);
                userInfoListener.onUserClick(elementType, elementNumber);
            }
        }));
        showMenu(items, anchor);
    }

    private void showMarkMenu(View anchor, final Mark mark) {
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<PopupMenu.MenuItem2>();
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Изменить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu.dismiss(false);
                editMark(activity, mark, mark.element, "element_marks_popup:change");
            }
        }));
        // This item's icon spec draws the coloured clock over the empty icon.
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_clock_color", "Напоминание", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu.dismiss(false);
                openReminder(mark);
            }
        }));
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Удалить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu.dismiss(false);
                // The mark is deleted only on the positive button. Cancelling keeps the mark and
                // does not reload.
                new AlertDialog.Builder(activity).setTitle("Пометка").setMessage("Удалить пометку?")
                        .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The mark is deleted by its element and local id, and the list is
                                // then reloaded.
                                MarksStore.deleteMark(mark.element, mark.id);
                                reload();
                            }
                        }).setNegativeButton("Отмена", null).show();
            }
        }));
        showMenu(items, anchor);
    }

    private void showMenu(ArrayList<PopupMenu.MenuItem2> items, View anchor) {
        Point size = pointProvider.getPoint();
        // The menu is placed using the host's size and the activity's top and bottom menu offsets.
        PopupMenu.show(items, activity, anchor, size.x, size.y, activity.getMenuTopOffset(),
                activity.getMenuBottomOffset(), false);
    }

    private void openReminder(Mark mark) {
        // The instance form reloads this list after any change is saved.
        openReminder(activity, mark, new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    /**
     * The reminder dialog for a mark: a one-time moment or a periodic rule set, or the reminder
     * deleted, goes to the store; then done runs (when given).
     */
    public static void openReminder(BaseActivity activity, final Mark mark, final Runnable done) {
        // Like editMark, a mark with a valid periodic rule gets 0 as its one-time moment, so the
        // dialog opens in periodic form.
        ReminderDialogHelper.showReminderDialogDefault(activity, ReminderRules.isValid(mark.reminderRule) ? 0 : mark.reminderTime, mark.reminderRule, true,
                new ReminderDialogHelper.ReminderCallback() {
                    @Override
                    public void onReminderResult(int action, int remindSeconds, String reminderRule) {
                        // Action 2 leaves the mark untouched and does not run done.
                        if (action == 2) {
                            return;
                        }
                        // Action 0 stores the time (negative becomes 0) and the rule. Any other
                        // value clears both, by storing 0 and null.
                        boolean set = action == 0;
                        // The time and the rule are stored by two separate calls, the time by
                        // local id and the rule by ser:num.
                        MarksStore.updateMark(mark.element, mark.id, null, null, set ? Math.max(remindSeconds, 0) : 0);
                        MarksStore.setReminderTag(mark.element, mark.elementId, mark.markId, set ? reminderRule : null);
                        if (done != null) {
                            done.run();
                        }
                    }
                });
    }

    /** The live mark with the key ser:num, null when there is none. */
    public static Mark findMark(Logger.ElementKey key) {
        if (key == null) {
            return null;
        }
        // The key's values are bound as query arguments. Rows with a negative state are skipped,
        // and only the first match is used.
        Cursor c = DatabaseHelper.rawQuery("SELECT " + ElementRepository.MarkSql.COLUMNS
                + " FROM marks WHERE ser = ? AND num = ? AND state >= 0", String.valueOf(key.first), String.valueOf(key.second));
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The element comes from columns 5 and 4 of the row, while reload uses the
            // controller's own element.
            return new Mark(ElementFactory.create(c.getInt(5), c.getInt(4)), c.getInt(2), c.getString(13), c.getInt(11),
                    c.getInt(12), c.getInt(10), c.getInt(7), c.getInt(8), c.getInt(14), -1, false, false, c.getInt(0), c.getInt(1));
        } finally {
            c.close();
        }
    }

    public void showCreateFolderDialog() {
        // The dialog's only content is a plain text field.
        final EditText name = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle("Новая папка").setView(name)
                .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = name.getText().toString().trim();
                        // A blank title creates nothing. A new folder is opened at once, which
                        // clears the root's folder rows.
                        if (title.length() > 0) {
                            openFolder(MarksStore.getFolders().add(title).getId());
                        }
                    }
                }).setNegativeButton("Отмена", null).show();
    }

    private void pickImage() {
        // Without the permission the host is asked, and the pick is retried from
        // onRequestPermissionsResult once it is granted.
        if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionListener.onRequestStoragePermission();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Started from the fragment, so the result returns with requestCode through the fragment's
        // result path.
        fragment.startActivityForResult(intent, requestCode);
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A denial or another request code does nothing.
        if (code == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        }
    }

    /** A picked image goes into the new mark's text as its address; an edited mark reloads the list. */
    public void onActivityResult(int code, int resultCode, Intent data) {
        // The picked content's URI string is appended to the panel text, on its own line when text
        // is already there. For example, "hi" becomes "hi", a newline, and then the URI.
        if (code == requestCode && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            markText.append((markText.length() > 0 ? "\n" : "") + data.getData().toString());
        } else if (code == REQUEST_EDIT_MARK) {
            reload();
        }
    }

    public void onPause() {
        // Closes any open popup so it does not stay over a paused screen.
        PopupMenu.dismiss(false);
    }

    public void onResume() {
        // Reloading on resume picks up changes made while the tab was hidden.
        reload();
    }

    public void onStart() {
        // Redraws the panel from its saved flag, time and rule.
        updateSendPanel();
    }

    public void onStop() {
        // Hides the keyboard when the tab is no longer visible.
        BaseActivity.hideKeyboard(activity, markText);
    }

    public void onTokenChanged(boolean valid) {
        // Only a valid token reloads. An invalid one leaves the list as it is.
        if (valid) {
            reload();
        }
    }

    /** Back goes up from a folder or closes the search first. */
    public boolean handleBackPressed() {
        // Leaving a folder comes before closing the search. Returning false lets the host handle
        // back.
        if (folderId > 0) {
            openFolder(0);
            return true;
        }
        // The null check covers back pressed before bindViews.
        if (searchEditLayout != null && searchEditLayout.getVisibility() == View.VISIBLE) {
            showSearch(false);
            return true;
        }
        return false;
    }

    /** Store changes (64, 65, 67) reload the list; the message stays for other handlers. */
    public boolean handleMessage(Message msg) {
        // Returning false in every case lets other handlers still see the message.
        if (msg.what == 64 || msg.what == 65 || msg.what == 67) {
            reload();
        }
        return false;
    }

    /** Drops the filters so the mark (local id, -1 for none) shows, and scrolls to it. */
    public void changeFiltersForMarkToBeVisible(int markIncrementId) {
        // Favourites are cleared too, though the clear-filter bar only shows for the colour and
        // state filters.
        typeFilter = 0;
        stateFilter = 0;
        favoritesOnly = false;
        if (typeSpinner != null) {
            // Setting the spinners back to 0 does not cause extra reloads, because the listeners
            // see the filters already at 0.
            typeSpinner.setSelection(0);
            stateSpinner.setSelection(0);
        }
        // -1 keeps any start mark that is still pending.
        if (markIncrementId >= 0) {
            startIncrementId = markIncrementId;
        }
        reload();
    }

    public int getMarksFolderId() {
        // The folder currently shown, where 0 is the root with its folder rows.
        return folderId;
    }

    public void refresh() {
        // Public entry to reload, which is skipped until bindViews has run.
        reload();
    }

    public void setTryOpenReminder(boolean tryOpen) {
        // Makes the next found start mark open its reminder dialog.
        tryOpenReminder = tryOpen;
    }

    public void setSearchString(String text) {
        // Before bindViews only the string is stored, and bindViews later shows it.
        searchString = text == null ? "" : text;
        if (searchEdit != null) {
            // searchString is set before setText, so the watcher sees the same text and does not
            // reload. The list follows the text on the next reload.
            searchEdit.setText(searchString);
            showSearch(searchString.length() > 0);
        }
    }
}
