/*
 * Drives a screen that lists marks from the database, with a type filter spinner, a status filter
 * spinner, an empty state with a dismissable reminder, and an in-list text search with match
 * navigation. bindViews stores the views and wires them in setupViews. After that, loadMarks runs
 * AllMarksLoadTask for a full reload, while change messages passed to handleMessage run
 * ChangedMarksLoadTask, which uses the maxMarkId and maxMarkTime watermarks to append new rows and
 * update known ones. Both tasks refill the shared marks list that the MarkListAdapter displays,
 * then refresh the empty state and filter labels. Search sends queries through a reused
 * SearchLoader and accepts only replies whose request id matches pendingRequestId; while
 * searchMode is set, change messages do not reload the list.
 */
package app.marks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.adapter.FilterItem;
import app.adapter.FilterAdapter;
import app.adapter.Mark;
import app.adapter.MarkListAdapter;
import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import app.ui.RowMapper;
import app.ui.ListStyler;
import app.ui.LogUtils;
import app.ui.PreferenceUtils;
import app.ui.ResourceUtils;
import app.ui.SearchLoader;
import app.ui.Task;
import app.ui.TaskTracker;
import app.ui.ViewUtils;

import model.ElementCodec;
import app.elements.ElementFactory;

import listeners.ElementClickListener;

import app.db.DatabaseHelper;
import app.db.ElementRepository;

import app.store.MarksStore;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.GlobalSearchActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.DialogInfo;

public class MarksListController implements View.OnClickListener
{
    /**
     * Message codes that handleMessage accepts as search replies. Both are matched against
     * pendingRequestId through arg1, and only MARK_NEED_VIEW_RESULT_EVENT also stops the refresh
     * spinner.
     */
    private static final int MARK_NEED_VIEW_EVENT = 15221;
    private static final int MARK_NEED_VIEW_RESULT_EVENT = 15222;

    private BaseActivity activity;
    private LinearLayout rootLayout;
    private LinearLayout emptyLayout = null;
    private ListView marksListView;
    private ScrollView listScroll;
    private LinearLayout reminderLayout;
    private TextView noMarksTitle;
    private TextView reminderDismissText;
    private TextView noMarksText;
    private TextView noMarksTextAlt;
    private LinearLayout headerLayout;
    private LinearLayout buttonRow;
    private LinearLayout secondHeaderLayout;
    private LinearLayout searchBarLayout;
    private ImageView emptyImage;
    private RelativeLayout headerRelative;
    private LinearLayout filterPanel;
    private LinearLayout searchPanel;
    private LinearLayout navigationPanel;
    private LinearLayout closeSearchButton;
    private LinearLayout filterContainer;
    private EditText searchEditText;
    private ImageView globalSearchButton;
    private ImageView refreshIcon;
    private ImageView clearSearchIcon;
    private ImageView nextMatchButton;
    private ImageView prevMatchButton;
    private TextView matchCounterText;
    private LinearLayout typeFilterContainer;
    private Spinner typeFilterSpinner;
    private ImageView typeFilterArrow;
    private LinearLayout openSearchButton;
    private ImageView statusFilterIcon;
    private LinearLayout statusFilterContainer;
    private Spinner statusFilterSpinner;
    private ImageView statusFilterArrow;
    private ImageView cancelSearchButton;
    private LinearLayout loadingContainer;
    private ImageView loadingIcon;

    /**
     * List shared with the adapter and read by the tasks, the search merge and the match
     * navigation. It is created in setupViews, so it is null until bindViews runs. Every reload
     * clears and refills this same object instead of replacing it, which keeps the adapter bound
     * to it.
     */
    private ArrayList<Mark> marks;
    private MarkListAdapter marksAdapter;
    /**
     * Watermarks from the last load: the largest column 8 value and the largest column 2 value
     * (the Mark id). -1 means nothing loaded yet, or the last load was cancelled.
     */
    private int maxMarkId = -1;
    private int maxMarkTime = -1;
    /**
     * Passed to singleMarkSql in refreshMarkStatus together with the mark id.
     */
    private int sourceTypeId = -1;
    private int sourceFolderId = -1;
    private int pendingMarkId = -1;
    private int pendingFolderId = -1;
    private boolean loaded = false;

    /**
     * Current spinner positions. Position 0 means no filter for either spinner, see
     * hasActiveFilters. The value is passed unchanged into buildMarksSql and compared with
     * computed codes in refreshMarkStatus.
     */
    private int typeFilterIndex = 0;
    private int statusFilterIndex = 0;
    /**
     * Set just before a programmatic setSelection so that the spinner's listener skips the event
     * it triggers. The listener also clears the flag when it consumes an event.
     */
    private boolean suppressTypeSpinnerEvent = false;
    private boolean suppressStatusSpinnerEvent = false;

    private ArrayList<FilterItem> typeFilterItems;
    private FilterAdapter typeFilterAdapter;

    private ArrayList<FilterItem> statusFilterItems;
    private FilterAdapter statusFilterAdapter;
    /**
     * When true, setupViews preselects status position 2, but only if ElementCodec.countMarks
     * reports any marks.
     */
    private boolean openReminderOnStart;

    /**
     * True while the search panel is open. In this mode, change messages in handleMessage skip the
     * incremental reload and updateEmptyState keeps the search bar hidden.
     */
    private boolean searchMode = false;
    /**
     * Request id of the search whose replies handleMessage accepts. It is reset to -1 on every
     * cancel and on every search mode change.
     */
    private int pendingRequestId = -1;
    /**
     * Zero-based row of the current match in marks, or -1 when no match is selected. While it is
     * -1, moveToMatch returns false and updateMatchCounter hides the navigation panel.
     */
    private int selectedMatchIndex = -1;
    /**
     * Created on the first non-empty query and reused afterwards. cancelPendingSearch cancels it
     * but never drops it.
     */
    private SearchLoader searchTask = null;
    private ElementClickListener filterCallback;
    /**
     * Guards measureSearchPanel so the search bar height is taken from the panel only once.
     */
    private boolean headerHeightMeasured = false;

    public MarksListController(BaseActivity activity, ElementClickListener filterCallback, boolean openReminderOnStart)
    {
        // Stores collaborators only; no view is touched until bindViews. bindViews must come
        // before any other public method, because most of them dereference bound views.
        this.activity = activity;
        this.filterCallback = filterCallback;
        this.openReminderOnStart = openReminderOnStart;
    }

    //============================================================================================================================
    private boolean hasActiveFilters()
    {
        // Either spinner away from position 0 counts as filtering.
        return typeFilterIndex > 0 || statusFilterIndex > 0;
    }

    //============================================================================================================================
    private void onFilterSelected(int position, boolean isTypeFilter)
    {
        // Reloads only on an actual change, so selecting the same position again costs no query.
        if (setFilterIndex(position, isTypeFilter)) {
            loadMarks(true);
        }
    }

    //============================================================================================================================
    private boolean setFilterIndex(int position, boolean isTypeFilter)
    {
        // Returns whether the stored index differed; the caller decides about reloading and
        // spinner sync. Example: typeFilterIndex 3 and position 3 give false and no change, while
        // position 4 stores 4 and gives true.
        boolean changed = true;
        if (isTypeFilter) {
            if (typeFilterIndex != position) {
                typeFilterIndex = position;
            } else {
                changed = false;
            }
        } else {
            if (statusFilterIndex != position) {
                statusFilterIndex = position;
            } else {
                changed = false;
            }
        }
        return changed;
    }

    //============================================================================================================================
    private void refreshMarkStatus(int markId)
    {
        // There is nothing to reconcile when no filter is active, because every mark is then
        // shown.
        if (statusFilterIndex == 0 && typeFilterIndex == 0) {
            return;
        }
        if (markId < 0) {
            return;
        }
        Cursor c = null;
        int typeCode = -1;
        int statusCode = -1;
        boolean found = false;
        try {
            // Reads one row with the same column layout as the load tasks: column 11 is the type
            // code and column 12 is the reminder time in seconds.
            c = DatabaseHelper.query(ElementRepository.MarkSql.singleMarkSql(markId, sourceFolderId, sourceTypeId));
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                typeCode = c.getInt(11);
                int reminderTime = c.getInt(12);
                // 0 - no reminder, 1 - reminder set, 2 - reminder due
                if (reminderTime > 0) {
                    // Seconds, to match the stored reminder time. Example: with now at 1000, a
                    // reminder of 900 gives 2 and a reminder of 1200 gives 1.
                    long now = System.currentTimeMillis() / 1000L;
                    if (reminderTime <= now) {
                        statusCode = 2;
                    } else {
                        statusCode = 1;
                    }
                } else {
                    statusCode = 0;
                }
                found = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // When no row comes back, filters and list are left as they are.
        if (!found) {
            return;
        }
        // The codes are compared directly with the spinner positions. A mismatch in either active
        // one clears both filters so the edited mark stays visible, then reloads and scrolls to it.
        boolean changed = (typeFilterIndex > 0 && typeCode != typeFilterIndex) || (statusFilterIndex > 0 && statusCode != statusFilterIndex);
        // Example: status filter 2 and a reminder moved into the future give statusCode 1, so both
        // filters reset. A type filter of 4 with typeCode 4 and no status filter keeps everything
        // as it is.
        if (!changed) {
            return;
        }
        typeFilterIndex = 0;
        statusFilterIndex = 0;
        // Indexes are set before the spinners move, so a delivered event would find nothing to
        // change anyway. The flags keep the listener from running onFilterSelected at all.
        suppressTypeSpinnerEvent = true;
        try {
            typeFilterSpinner.setSelection(0);
        } finally {
            suppressTypeSpinnerEvent = false;
        }
        suppressStatusSpinnerEvent = true;
        try {
            statusFilterSpinner.setSelection(statusFilterIndex);
        } finally {
            suppressStatusSpinnerEvent = false;
        }
        // Runs a full reload with the edited mark's id, so that scrollToMark can select its row
        // once the list is refilled.
        startLoadMarks(true, markId);
    }

    //============================================================================================================================
    private void resetFilters()
    {
        // Both indexes are reset before either spinner is moved, and a single loadMarks follows.
        // Only a spinner whose index really changed is moved, each with its suppress flag, so the
        // listener starts no second reload.
        boolean typeChanged = setFilterIndex(0, true);
        boolean statusChanged = setFilterIndex(0, false);
        boolean needReload = typeChanged || statusChanged;
        if (needReload) {
            if (typeChanged) {
                suppressTypeSpinnerEvent = true;
                try {
                    typeFilterSpinner.setSelection(0);
                } finally {
                    suppressTypeSpinnerEvent = false;
                }
            }
            if (statusChanged) {
                suppressStatusSpinnerEvent = true;
                try {
                    statusFilterSpinner.setSelection(0);
                } finally {
                    suppressStatusSpinnerEvent = false;
                }
            }
            loadMarks(true);
        }
    }

    //============================================================================================================================
    private String getSearchText()
    {
        // Returns null unless the search panel is visible. A click outside search therefore passes
        // no text to openMark, while inside search it passes the typed query, which may be empty.
        String text = null;
        if (searchPanel != null && searchPanel.getVisibility() == View.VISIBLE && searchEditText != null) {
            if (searchEditText != null) {
                Editable editable = searchEditText.getEditableText();
                if (editable != null) {
                    text = editable.toString();
                }
            }
        }
        return text;
    }

    //============================================================================================================================
    private void setupViews()
    {
        // Runs once per bindViews and assumes that every view used here without a check is
        // non-null. It hides the loading view, styles the filters and texts, creates the marks
        // list before the adapter that wraps it, and installs all listeners.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        BaseActivity.stopLoadingAnimation(loadingIcon);
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }
        setTintedDrawable(typeFilterContainer, R.drawable.mark_filter);
        setTintedDrawable(typeFilterArrow, R.drawable.vmg_contact_group_down);
        setTintedDrawable(statusFilterContainer, R.drawable.mark_filter);
        setTintedDrawable(statusFilterArrow, R.drawable.vmg_contact_group_down);
        searchPanel.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorSearchPanel));
        setTintedDrawable(prevMatchButton, R.drawable.vmg_search_round_down);
        setTintedDrawable(nextMatchButton, R.drawable.vmg_search_round_up);
        ViewUtils.applyFont(noMarksTitle);
        ViewUtils.applyFont(reminderDismissText);
        ViewUtils.applyFont(noMarksText);
        ViewUtils.applyFont(noMarksTextAlt);
        ViewUtils.applyFont(searchEditText);
        searchEditText.setSingleLine(true);
        // Must exist before MarkListAdapter is built below, because the adapter is given this list
        // object.
        marks = new ArrayList();
        marksListView.setTranscriptMode(0);
        marksListView.setDivider(null);
        marksListView.setScrollbarFadingEnabled(false);
        ListStyler.apply(marksListView, activity, true);
        notifyFilterListener();
        // Shared by the row menu button and the long-click handler. The clicked view's tag must
        // hold the Mark, otherwise no menu opens.
        final View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (view != null) {
                    final Mark markItem = (Mark)view.getTag();
                    if (markItem != null) {
                        PopupMenu popupMenu = new PopupMenu(activity, view, 3);
                        popupMenu.getMenuInflater().inflate(R.menu.one_mark_menu, popupMenu.getMenu());
                        ViewUtils.tintMenu(popupMenu.getMenu(), activity);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                if (item != null) {
                                    int id = item.getItemId();
                                    // Handles change first, then delete behind a confirmation
                                    // dialog, then go to folder. Any other item id does nothing,
                                    // but the click still counts as consumed because the method
                                    // returns true.
                                    if (id != R.id.action_mark_change) {
                                        if (id != R.id.action_mark_delete) {
                                            if (id == R.id.action_mark_go_to_folder) {
                                                ElementMarksController.openMarkFolder(activity, markItem);
                                            }
                                        } else {
                                            DialogInfo dialogInfo = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
                                            DialogActivity.showDialog(activity, dialogInfo, new DialogInfo.ConfirmCallback() {
                                                                  @Override
                                                                  public void onResult(DialogInfo dialogInfo, int buttonId)
                                                                  {
                                                                      // Only button id 2 deletes; any other result closes
                                                                      // the dialog without changes. The shown list is not
                                                                      // edited here, because deletion goes through
                                                                      // MarksStore.
                                                                      if (buttonId == 2) {
                                                                          if (markItem == null) {
                                                                              LogUtils.error("AORC", "MarksSubscriber.uiRemoveMark no markItem");
                                                                              return;
                                                                          }
                                                                          MarksStore.deleteMark(markItem.element, markItem.id);
                                                                      }
                                                                  }
                                                              }, false
                                            );
                                        }
                                    } else {
                                        ElementMarksController.editMark(activity, markItem, markItem.element, "all_marks_popup:change");
                                    }
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                }
            }
        };
        marksAdapter = new MarkListAdapter(activity, marks, menuClickListener,
                new MarkListAdapter.OnMarkClickListener() {
                    @Override
                    public void onMarkClick(Mark mark)
                    {
                        // A mark opens only when its element gives a non-negative id and type. A
                        // mark without an element keeps both at -1, and the click is ignored.
                        if (mark != null) {
                            int folderId = -1;
                            int folderType = -1;
                            if (mark.element != null) {
                                folderId = mark.element.getId();
                                folderType = mark.element.getType();
                            }
                            if (folderId >= 0 && folderType >= 0) {
                                ElementMarksController.openMark(activity, mark, folderId, folderType, "all_marks:click", getSearchText());
                            }
                        }
                    }
                }, null, null,
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        // Finds the row's menu button and reuses the popup listener on it, because
                        // that listener reads the Mark from the button's tag. Any non-null row
                        // consumes the long click, even when no button is found.
                        boolean result = false;
                        if (view != null) {
                            ImageView menuButton = null;
                            try {
                                menuButton = (ImageView)view.findViewById(R.id.oneMarkMenuBtn);
                            } catch (Exception e) {
                                menuButton = null;
                            }
                            if (menuButton != null) {
                                menuClickListener.onClick(menuButton);
                            }
                            result = true;
                        }
                        return result;
                    }
                }, null, activity, true
                                 );

        marksListView.setAdapter(marksAdapter);
        // Hidden until updateEmptyState decides, since the list starts empty.
        listScroll.setVisibility(View.GONE);
        ViewUtils.applyButtonStyle(reminderDismissText, activity, true);
        noMarksTitle.setText(StringUtils.getString(activity, R.string.no_marks_description_text));
        reminderDismissText.setText("Я понял, больше не показывать");
        noMarksText.setText("Нет пометок");
        headerLayout.setVisibility(View.GONE);
        secondHeaderLayout.setVisibility(View.GONE);
        buttonRow.setWeightSum(2.0F);
        float textSize = AppSettings.getTextSize();
        ViewUtils.setTextSize(noMarksTitle, textSize);
        ViewUtils.setTextSize(reminderDismissText, textSize);
        ViewUtils.applyFont(noMarksTitle, activity);
        ViewUtils.applyFont(noMarksText, activity);
        ViewUtils.applyFont(noMarksText);
        ViewUtils.applyFont(noMarksTextAlt, activity);
        ViewUtils.applyFont(noMarksTextAlt);
        ViewUtils.applyFont(reminderDismissText, activity);
        reminderDismissText.setTypeface(reminderDismissText.getTypeface(), Typeface.BOLD);
        reminderDismissText.setTextColor(Color.parseColor("#FFFFFF"));
        noMarksText.setTextColor(Color.parseColor("#000000"));
        noMarksTitle.setTextColor(Color.parseColor("#000000"));
        // Dismissal is saved as hide. updateEmptyState reads this value back, so the reminder
        // stays hidden in later empty states.
        reminderDismissText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                reminderLayout.setVisibility(View.GONE);
                PreferenceUtils.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }
        });
        emptyImage.setVisibility(View.GONE);
        filterPanel.setBackgroundColor(0);
        filterPanel.setVisibility(View.GONE);
        typeFilterItems = new ArrayList();
        // Six type entries, position i mapping to MarksStore.colorAt(i). The position itself
        // becomes typeFilterIndex.
        for (int i = 0; i < 6; i++) {
            int typeId = MarksStore.colorAt(i);
            String typeName = ElementMarksController.getIcon(typeId, true);
            typeFilterItems.add(new FilterItem(ElementMarksController.getTitle(typeId), typeName, false, typeName, false));
        }
        typeFilterArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                typeFilterSpinner.performClick();
            }
        });
        typeFilterAdapter = new FilterAdapter(activity, typeFilterItems, activity);
        typeFilterSpinner.setAdapter(typeFilterAdapter);
        // A suppressed event is swallowed once and the flag is cleared. Otherwise the position
        // goes to onFilterSelected, which reloads only on change.
        typeFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (suppressTypeSpinnerEvent) {
                    suppressTypeSpinnerEvent = false;
                    return;
                }
                onFilterSelected(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        statusFilterItems = new ArrayList();
        // Three status entries. Position 0 shows all, and positions 1 and 2 are compared directly
        // with the status codes computed in refreshMarkStatus.
        statusFilterItems.add(new FilterItem("Все", ElementMarksController.getStatusIcon(false, true), false, ElementMarksController.getStatusIcon(false, true), false));
        statusFilterItems.add(new FilterItem("Установлен", ElementMarksController.getStatusIcon(true, true), false, ElementMarksController.getStatusIcon(true, true), false));
        statusFilterItems.add(new FilterItem("Активен", ElementMarksController.getStatusIcon(true, true), true, ElementMarksController.getStatusIcon(true, true), true));
        statusFilterArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                statusFilterSpinner.performClick();
            }
        });
        statusFilterAdapter = new FilterAdapter(activity, statusFilterItems, activity);
        statusFilterSpinner.setAdapter(statusFilterAdapter);
        // Preselects status position 2 without animation and stores the index directly, so the
        // next load uses the filter without waiting for a spinner event.
        if (openReminderOnStart) {
            int markCount = ElementCodec.countMarks();
            if (markCount > 0) {
                statusFilterSpinner.setSelection(2, false);
                statusFilterIndex = 2;
            }
        }
        statusFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (suppressStatusSpinnerEvent) {
                    suppressStatusSpinnerEvent = false;
                    return;
                }
                onFilterSelected(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // Hands the current text, or an empty string, to GlobalSearchActivity with search type 3.
        globalSearchButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view)
                                                {
                                                    Intent intent = new Intent(activity, GlobalSearchActivity.class);
                                                    String searchString = StringUtils.orDefault(searchEditText.getText().toString(), "");
                                                    BundleUtils.putInt(intent, "global_search_type", 3);
                                                    BundleUtils.putString(intent, "global_search_string", searchString);
                                                    BaseActivity.startActivitySafely(activity, intent, "aorc:global_search marks text=" + searchString);
                                                }
                                            }

        );
        searchPanel.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.GONE);
        openSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openSearch();
            }
        });
        // Every edit runs startSearchFromText, so a new query starts on each keystroke and an
        // empty field cancels the search. This includes clearing the field in setSearchMode.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                startSearchFromText();
            }
        });
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                BaseActivity.showKeyboard(activity, searchEditText);
            }
        });
        // The search key reruns the same query. Other editor actions return false and fall back to
        // the default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearchFromText();
                    return true;
                }
                return false;
            }
        });
        View.OnClickListener closeSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                closeSearch();
            }
        };
        closeSearchButton.setOnClickListener(closeSearchListener);
        cancelSearchButton.setOnClickListener(closeSearchListener);
        // Next calls moveToMatch(true), which steps to the row with the lower index. Previous
        // steps to the row with the higher index.
        nextMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                moveToMatch(true);
            }
        });
        prevMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                moveToMatch(false);
            }
        });
    }

    //============================================================================================================================
    private void updateFilterCounts(String typeLabel, String statusLabel)
    {
        // Writes the joined id strings from the tasks into the first, no-filter entry of each
        // filter list and clears that entry's active flag. A null string or an empty list leaves
        // that spinner as it is. Only that entry changes, so each adapter is just notified.
        int size = 0;
        if (typeFilterItems != null) {
            size = typeFilterItems.size();
        }
        if (size > 0 && typeLabel != null) {
            FilterItem typeItem = typeFilterItems.get(0);
            typeItem.active = false;
            typeItem.icon = typeLabel;
            if (typeFilterAdapter != null) {
                typeFilterAdapter.notifyDataSetChanged();
            }
        }
        size = 0;
        if (statusFilterItems != null) {
            size = statusFilterItems.size();
        }
        if (size > 0 && statusLabel != null) {
            FilterItem statusItem = statusFilterItems.get(0);
            statusItem.icon = statusLabel;
            statusItem.active = false;
            if (statusFilterAdapter != null) {
                statusFilterAdapter.notifyDataSetChanged();
            }
        }
    }

    //============================================================================================================================
    private void updateEmptyState()
    {
        // The database count separates the two empty cases. With no rows at all, the plain text
        // and the reminder can show; with rows hidden by filters, the longer text appears and
        // becomes a reset link.
        boolean isEmpty = marks == null || marks.size() == 0;
        boolean hasAllMarks = isEmpty && ElementRepository.MarkSql.countMarks() > 0;
        // Example: 0 loaded rows, 12 marks in the database and status filter 2 give useAlt true,
        // so the text is clickable and the search bar hides. With both filters at 0, the plain
        // text shows and stays unclickable.
        boolean useAlt = isEmpty && hasAllMarks && hasActiveFilters();
        String emptyText = "Нет пометок";
        if (useAlt) {
            emptyText = "Нет пометок\r\n(сбросить фильтры)";
        }
        if (noMarksText != null) {
            noMarksText.setText(emptyText);
            View.OnClickListener resetFilterClick = null;
            if (useAlt) {
                // The click checks the filters again, since they may have changed between drawing
                // and tapping.
                resetFilterClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if (hasActiveFilters()) {
                            resetFilters();
                        }
                    }
                };
            }
            // Passing null clears a reset listener left over from an earlier filtered empty state.
            noMarksText.setOnClickListener(resetFilterClick);
        }
        if (noMarksTextAlt != null) {
            noMarksTextAlt.setText(emptyText);
        }
        if (emptyLayout != null) {
            // emptyLayout shows only when there are rows, while listScroll below shows only when
            // there are none, so the two are always opposite.
            emptyLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        if (searchBarLayout != null) {
            if (searchMode) {
                searchBarLayout.setVisibility(View.GONE);
            } else {
                if (!isEmpty) {
                    searchBarLayout.setVisibility(View.VISIBLE);
                } else {
                    boolean hideSearchBar = useAlt;
                    searchBarLayout.setVisibility(hideSearchBar ? View.GONE : View.VISIBLE);
                }
            }
        }
        if (listScroll != null) {
            listScroll.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            if (isEmpty && reminderLayout != null) {
                // The reminder needs both the stored preference to still be show and no marks in
                // the database at all.
                String reminderMode = PreferenceUtils.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true);
                boolean showReminder = reminderMode.equals("show");
                reminderLayout.setVisibility(showReminder && !hasAllMarks ? View.VISIBLE : View.GONE);
            }
        }
    }

    //============================================================================================================================
    private void startChangedMarksTask()
    {
        (new Runnable() {
             // The Runnable is run at once on the calling thread. It only builds and executes a
             // ChangedMarksLoadTask, which snapshots the current list and watermarks in its
             // constructor.
             @Override
             public void run()
             {
                 (new ChangedMarksLoadTask(MarksListController.this)).execute();
             }
         }
        ).run();
    }

    //============================================================================================================================
    private void loadMarks(boolean keepSelection)
    {
        // Full reload with no mark to scroll to; scrollToMark ignores -1.
        startLoadMarks(keepSelection, -1);
    }

    //============================================================================================================================
    private void startLoadMarks(final boolean scrollToSelected, final int scrollToMarkId)
    {
        (new Runnable() {
            @Override
            public void run()
            {
                (new AllMarksLoadTask(MarksListController.this, scrollToSelected, scrollToMarkId)).execute();
            }
        }
        ).run();
    }

    //============================================================================================================================
    private void scrollToMark(final int markId)
    {
        // An id of 0 or below, an empty list, or an id that is not in the list leaves the scroll
        // position alone. Otherwise the first row whose Mark.id equals markId is selected, e.g. id
        // 42 at index 7 selects row 7.
        if (markId <= 0) {
            return;
        }
        int count = marks.size();
        if (count == 0) {
            return;
        }
        int index = -1;
        for (int i = 0; i < marks.size(); i++) {
            Mark item = marks.get(i);
            if (item == null || item.id != markId) {
                continue;
            }
            index = i;
            break;
        }
        if (index < 0) {
            return;
        }
        if (marksListView != null) {
            marksListView.setSelection(index);
        }
    }

    //============================================================================================================================
    public static class AllMarksLoadTask extends Task
    {
        /**
         * Full reload task. Its constructor copies the filters from the controller; doInBackground
         * reads every matching row, sorts the rows and gathers the filter label strings;
         * onPostExecute then replaces the controller's list and watermarks. Both phases first
         * check that the controller's activity is still alive.
         */
        private MarksListController controller;
        private int maxId = -1;
        private int maxTime = -1;
        private int typeFilter;
        private int statusFilter;
        private boolean scrollToSelected;
        private int scrollToMarkId;
        private ArrayList<Mark> marks = new ArrayList();
        /**
         * Reset to 0 in onPreExecute. Any positive value stops the work at the next check, and
         * onPostExecute then empties the result and watermarks through resetState.
         */
        private int cancelled;
        private String typeIdsParam;
        private String statusIdsParam;
        /**
         * Key under which TaskTracker counts this task between onPreExecute and onPostExecute.
         */
        private String accountKey = null;

        public AllMarksLoadTask(MarksListController controller, boolean scrollToSelected, int scrollToMarkId)
        {
            this.controller = controller;
            // Snapshot taken at construction, so a later filter change does not affect this run
            // and starts a task of its own.
            maxId = controller.maxMarkId;
            maxTime = controller.maxMarkTime;
            typeFilter = controller.typeFilterIndex;
            statusFilter = controller.statusFilterIndex;
            this.scrollToSelected = scrollToSelected;
            this.scrollToMarkId = scrollToMarkId;
            if (controller == null || controller.activity == null) {
            }
            else {
                accountKey = controller.activity.getActivityKey();
            }
        }

        /**
         * Empties the result and sets both watermarks to -1. A cancelled run calls this in
         * onPostExecute, so applyCounters then publishes -1.
         */
        private void resetState()
        {
            maxId = -1;
            maxTime = -1;
            marks.clear();
        }

        /**
         * Always starts with 0, then adds each positive column 0 value in row order. Example: rows
         * 3, 0, 5 give 0, 3, 5 for joinTypeIds. A cancel stops the scan but still returns what was
         * gathered.
         */
        private String collectTypeIds()
        {
            ArrayList<Integer> typeIds = new ArrayList();
            typeIds.add(0);
            Cursor c = null;
            try {
                c = DatabaseHelper.query(ElementRepository.MarkSql.typeCountsSql());
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int typeId = c.getInt(0);
                        if (typeId > 0) {
                            typeIds.add(typeId);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ElementMarksController.joinTypeIds(typeIds);
        }

        /**
         * Starts with 0 and adds status codes for each row from two second-based times. A due
         * column 1 adds 2; a future column 1 adds 1, plus 2 when column 0 is already due; column 1
         * at 0 or below adds nothing. Example: with now at 1000, row (900, 1500) adds 1 and 2, and
         * row (0, 800) adds 2.
         */
        private String collectStatusIds()
        {
            ArrayList<Integer> statusIds = new ArrayList();
            statusIds.add(0);
            Cursor c = null;
            try {
                c = DatabaseHelper.query(ElementRepository.MarkSql.statusCountsSql());
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int pendingTime = c.getInt(0);
                        int activeTime = c.getInt(1);
                        if (activeTime > 0) {
                            // Seconds truncated to int so they compare with the int cursor values.
                            int now = (int)(System.currentTimeMillis() / 1000);
                            if (activeTime <= now) {
                                statusIds.add(2);
                            } else {
                                statusIds.add(1);
                                if (pendingTime > 0 && pendingTime <= now) {
                                    statusIds.add(2);
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ElementMarksController.joinStatusIds(statusIds);
        }

        /**
         * Publishes the task's watermarks, so that the next ChangedMarksLoadTask starts from them.
         * After a cancel these are the -1 values set by resetState.
         */
        private void applyCounters()
        {
            if (controller == null) {
                return;
            }
            controller.maxMarkId = maxId;
            controller.maxMarkTime = maxTime;
        }

        /**
         * Valid only while the controller exists and its activity is alive. Both phases check
         * this, so no query or UI update happens for a closed screen.
         */
        @Override
        public boolean isTaskValid()
        {
            boolean valid = false;
            if (controller != null && BaseActivity.isAlive(controller.activity)) {
                valid = true;
            }
            return valid;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isTaskValid()) {
                return null;
            }
            if (cancelled > 0) {
                return null;
            }
            // Watermarks restart at -1, because a full reload recomputes them from every row it
            // reads, whatever the constructor copied.
            marks.clear();
            maxId = -1;
            maxTime = -1;
            Cursor c = null;
            try {
                // Full query: both watermark arguments are -1, the filters are the snapshot
                // indexes, and the last flag is true.
                ElementRepository.Query sql = ElementRepository.MarkSql.buildMarksSql(-1, -1, typeFilter, statusFilter, true);
                c = DatabaseHelper.query(sql);
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            return null;
                        }
                        // Column layout shared with ChangedMarksLoadTask and the search mapper: 0
                        // type id, 1 mark id, 2 the value tracked into maxTime, 4 and 5 folder id
                        // and type, 7, 8 the value tracked into maxId, and 10 to 14 state, type
                        // code, reminder time, text and extra value.
                        int markId = c.getInt(1);
                        int typeId = c.getInt(0);
                        int folderId = c.getInt(4);
                        int folderType = c.getInt(5);
                        int localMarkId = c.getInt(2);
                        int markKind = c.getInt(7);
                        int markSeq = c.getInt(8);
                        int color = c.getInt(10);
                        int typeCode = c.getInt(11);
                        int reminderTime = c.getInt(12);
                        String title = c.getString(13);
                        int reminderKind = c.getInt(14);
                        int markSeqValue = markSeq;
                        // Example: rows with column 8 values 5, 9 and 7 leave maxId at 9. Column 2
                        // is tracked the same way into maxTime.
                        if (markSeqValue > maxId) {
                            maxId = markSeqValue;
                        }
                        int localMarkIdValue = localMarkId;
                        if (localMarkIdValue > maxTime) {
                            maxTime = localMarkIdValue;
                        }
                        // Each row gets its own element built from folder type and id. The Mark
                        // keeps it for opening and for folder navigation.
                        ElementCodec element = ElementFactory.create(folderType, folderId);
                        Mark item = new Mark(element, localMarkId, title, typeCode, reminderTime, color, markKind, markSeqValue, -1, reminderKind, false, false, typeId, markId);
                        marks.add(item);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (cancelled > 0) {
                return null;
            }
            // Sorting happens here, before publication, so onPostExecute only copies.
            Collections.sort(marks, new ElementMarksController.DateDescComparator());
            if (cancelled > 0) {
                return null;
            }
            // The label queries take no filter arguments, so the labels cover the whole table
            // rather than only the filtered rows.
            typeIdsParam = collectTypeIds();
            statusIdsParam = collectStatusIds();
            return null;
        }

        /**
         * A cancelled run publishes an empty list and -1 watermarks rather than partial rows. The
         * finally block releases the TaskTracker entry on every path, including the early return
         * for a dead activity.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            try {
                if (cancelled > 0) {
                    resetState();
                }
                if (!isTaskValid()) {
                    return;
                }
                applyCounters();
                // With scrollToSelected set, the adapter is notified, the empty state and labels
                // are refreshed, and then the row for scrollToMarkId, if any, is selected. The
                // other branch refills the list and refreshes the empty state and labels without
                // the adapter call or scrolling.
                if (scrollToSelected) {
                    controller.marks.clear();
                    controller.marks.addAll(marks);
                    if (controller.marksAdapter != null) {
                        controller.marksAdapter.notifyDataSetChanged();
                    }
                    controller.updateEmptyState();
                    controller.updateFilterCounts(typeIdsParam, statusIdsParam);
                    controller.scrollToMark(scrollToMarkId);
                } else {
                    controller.marks.clear();
                    controller.marks.addAll(marks);
                    controller.updateEmptyState();
                    controller.updateFilterCounts(typeIdsParam, statusIdsParam);
                }
            } finally {
                TaskTracker.release(accountKey);
            }
        }

        /**
         * Clears the cancel flag and registers the run with TaskTracker; the matching release is
         * in onPostExecute.
         */
        @Override
        protected void onPreExecute()
        {
            cancelled = 0;
            TaskTracker.acquire(accountKey);
            LogUtils.debug("AORC", toString() + " onPreExecute");
        }
    }

    //============================================================================================================================
    public static class MarkCountsTask extends Task
    {
        /**
         * Refreshes only the filter labels: it reruns the two label queries and hands the results
         * to updateFilterCounts, leaving the list and watermarks untouched. Unlike the load tasks,
         * it has no cancel flag and uses TaskTracker.register and unregister with itself instead
         * of an account key.
         */
        private MarksListController controller;
        private String typeIdsParam;
        private String statusIdsParam;

        public MarkCountsTask(MarksListController controller)
        {
            this.controller = controller;
        }

        /**
         * Builds the labels the same way as the load tasks but without cancel checks, so every row
         * is read.
         */
        private String collectTypeIds()
        {
            ArrayList<Integer> typeIds = new ArrayList();
            typeIds.add(0);
            Cursor c = null;
            try {
                c = DatabaseHelper.query(ElementRepository.MarkSql.typeCountsSql());
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        int typeId = c.getInt(0);
                        if (typeId > 0) {
                            typeIds.add(typeId);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ElementMarksController.joinTypeIds(typeIds);
        }

        private String collectStatusIds()
        {
            ArrayList<Integer> statusIds = new ArrayList();
            statusIds.add(0);
            Cursor c = null;
            try {
                c = DatabaseHelper.query(ElementRepository.MarkSql.statusCountsSql());
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        int pendingTime = c.getInt(0);
                        int activeTime = c.getInt(1);
                        if (activeTime > 0) {
                            int now = (int)(System.currentTimeMillis() / 1000);
                            if (activeTime <= now) {
                                statusIds.add(2);
                            } else {
                                statusIds.add(1);
                                if (pendingTime > 0 && pendingTime <= now) {
                                    statusIds.add(2);
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ElementMarksController.joinStatusIds(statusIds);
        }

        /**
         * Valid only while the controller exists and its activity is alive; doInBackground and
         * onPostExecute both check this.
         */
        @Override
        public boolean isTaskValid()
        {
            boolean valid = false;
            if (controller != null && BaseActivity.isAlive(controller.activity)) {
                valid = true;
            }
            return valid;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isTaskValid()) {
                return null;
            }
            typeIdsParam = collectTypeIds();
            statusIdsParam = collectStatusIds();
            return null;
        }

        /**
         * The finally block unregisters the task even when the activity is gone or the label
         * update throws.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            try {
                if (!isTaskValid()) {
                    return;
                }
                controller.updateFilterCounts(typeIdsParam, statusIdsParam);
            } finally {
                TaskTracker.unregister(this);
            }
        }

        @Override
        protected void onPreExecute()
        {
            TaskTracker.register(this);
        }
    }

    //============================================================================================================================
    public static class ChangedMarksLoadTask extends Task
    {
        /**
         * Incremental update task. It snapshots the controller's list and watermarks, asks
         * buildMarksSql for rows relative to those watermarks with the last flag false, appends
         * rows past maxTime, and updates or removes the others. It then raises the watermarks,
         * sorts, and replaces the controller's list in onPostExecute.
         */
        private MarksListController controller;
        private int maxId = -1;
        private int maxTime = -1;
        private int typeFilter;
        private int statusFilter;
        private ArrayList<Mark> marks = new ArrayList();
        private int cancelled;
        private String typeIdsParam;
        private String statusIdsParam;
        private String accountKey = null;

        public ChangedMarksLoadTask(MarksListController controller)
        {
            this.controller = controller;
            maxId = controller.maxMarkId;
            maxTime = controller.maxMarkTime;
            typeFilter = controller.typeFilterIndex;
            statusFilter = controller.statusFilterIndex;
            // Copies references, not Marks. The in-place field updates below change the same
            // objects the adapter already shows, while adding and removing only affect this copy
            // until onPostExecute.
            marks.addAll(controller.marks);
            if (controller == null || controller.activity == null) {
            }
            else {
                accountKey = controller.activity.getActivityKey();
            }
        }

        /**
         * Empties the result and sets both watermarks to -1 for a cancelled run, so nothing
         * partial is published.
         */
        private void resetState()
        {
            maxId = -1;
            maxTime = -1;
            marks.clear();
        }

        /**
         * Same label building as AllMarksLoadTask, stopped early by a cancel.
         */
        private String collectTypeIds()
        {
            ArrayList<Integer> typeIds = new ArrayList();
            typeIds.add(0);
            Cursor c = null;
            try {
                c = DatabaseHelper.query(ElementRepository.MarkSql.typeCountsSql());
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int typeId = c.getInt(0);
                        if (typeId > 0) {
                            typeIds.add(typeId);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ElementMarksController.joinTypeIds(typeIds);
        }

        /**
         * Same status label rules as AllMarksLoadTask: 0 always, 2 for a due column 1, and 1 for a
         * future column 1, plus 2 when column 0 is due.
         */
        private String collectStatusIds()
        {
            ArrayList<Integer> statusIds = new ArrayList();
            statusIds.add(0);
            Cursor c = null;
            try {
                c = DatabaseHelper.query(ElementRepository.MarkSql.statusCountsSql());
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        if (cancelled > 0) {
                            break;
                        }
                        int pendingTime = c.getInt(0);
                        int activeTime = c.getInt(1);
                        if (activeTime > 0) {
                            int now = (int)(System.currentTimeMillis() / 1000);
                            if (activeTime <= now) {
                                statusIds.add(2);
                            } else {
                                statusIds.add(1);
                                if (pendingTime > 0 && pendingTime <= now) {
                                    statusIds.add(2);
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return ElementMarksController.joinStatusIds(statusIds);
        }

        /**
         * Linear search in the snapshot by Mark id. Returns null for a negative id, no match,
         * or a cancel.
         */
        public Mark findMarkById(int markId)
        {
            if (cancelled > 0) {
                return null;
            }
            if (markId < 0) {
                return null;
            }
            for (int i = 0; i < marks.size(); i++) {
                if (cancelled > 0) {
                    return null;
                }
                Mark item = marks.get(i);
                if (item != null && item.id == markId) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Publishes the raised watermarks, so that the next incremental run asks only relative to
         * them.
         */
        private void applyCounters()
        {
            if (controller == null) {
                return;
            }
            controller.maxMarkId = maxId;
            controller.maxMarkTime = maxTime;
        }

        /**
         * Valid only while the controller exists and its activity is alive.
         */
        @Override
        public boolean isTaskValid()
        {
            boolean valid = false;
            if (controller != null && BaseActivity.isAlive(controller.activity)) {
                valid = true;
            }
            return valid;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (!isTaskValid()) {
                return null;
            }
            if (cancelled > 0) {
                return null;
            }
            Cursor c = null;
            // New maxima start at -1 and are merged only after the scan, so the maxTime used for
            // isNew stays the snapshot value for the whole loop.
            int newMaxId = -1;
            int newMaxTime = -1;
            try {
                ElementRepository.Query sql = ElementRepository.MarkSql.buildMarksSql(maxId, maxTime, typeFilter, statusFilter, false);
                c = DatabaseHelper.query(sql);
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        Mark target = null;
                        if (cancelled > 0) {
                            return null;
                        }
                        int markId = c.getInt(1);
                        int typeId = c.getInt(0);
                        int folderId = c.getInt(4);
                        int folderType = c.getInt(5);
                        int localMarkId = c.getInt(2);
                        int markKind = c.getInt(7);
                        int markSeq = c.getInt(8);
                        int color = c.getInt(10);
                        int typeCode = c.getInt(11);
                        int reminderTime = c.getInt(12);
                        String title = c.getString(13);
                        int reminderKind = c.getInt(14);
                        if (markSeq > newMaxId) {
                            newMaxId = markSeq;
                        }
                        int localMarkIdValue = localMarkId;
                        if (localMarkIdValue > newMaxTime) {
                            newMaxTime = localMarkIdValue;
                        }
                        // marks newer than the last loaded one are added, the rest are updated in place
                        boolean isNew = localMarkId > maxTime;
                        if (cancelled > 0) {
                            return null;
                        }
                        // Example: with a snapshot maxTime of 40, a row with column 2 at 41 is
                        // appended, and a row at 17 is looked up among the current Marks by id 17.
                        if (isNew) {
                            ElementCodec element = ElementFactory.create(folderType, folderId);
                            Mark item = new Mark(element, localMarkId, title, typeCode, reminderTime, color, markKind, markSeq, -1, reminderKind, false, false, typeId, markId);
                            marks.add(item);
                        } else {
                            target = findMarkById(localMarkId);
                            if (cancelled > 0) {
                                return null;
                            }
                            if (target != null) {
                                // A column 10 value of -1 or below drops the mark from the list.
                                // Any other value overwrites the existing Mark's fields in
                                // place, keeping the same object.
                                if (color <= -1) {
                                    marks.remove(target);
                                } else {
                                    target.elementKind = markKind;
                                    target.markSeq = markSeq;
                                    target.state = color;
                                    target.typeCode = typeCode;
                                    target.reminderTime = reminderTime;
                                    target.text = title;
                                    target.extraValue = reminderKind;
                                }
                            }
                            else
                                LogUtils.warn("ALLMARKS", "!!! not found changed mark with id=" + String.valueOf(localMarkId));
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (cancelled > 0) {
                return null;
            }
            // Watermarks only move up, so a scan without rows keeps both snapshot values. Example:
            // maxTime 40 with a new maximum of 41 gives 41, and a new maximum of -1 keeps 40.
            if (newMaxTime > maxTime) {
                maxTime = newMaxTime;
            }
            if (cancelled > 0) {
                return null;
            }
            if (newMaxId > maxId) {
                maxId = newMaxId;
            }
            if (cancelled > 0) {
                return null;
            }
            // Re-sorts so that appended rows land among the existing ones.
            Collections.sort(marks, new ElementMarksController.DateDescComparator());
            if (cancelled > 0) {
                return null;
            }
            typeIdsParam = collectTypeIds();
            statusIdsParam = collectStatusIds();
            return null;
        }

        /**
         * Publishes like AllMarksLoadTask, but always notifies the adapter and never scrolls. A
         * cancel publishes an empty list and -1 watermarks, and the TaskTracker release sits in
         * finally.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            try {
                if (cancelled > 0) {
                    resetState();
                }
                if (!isTaskValid()) {
                    return;
                }
                applyCounters();
                controller.marks.clear();
                controller.marks.addAll(marks);
                if (controller.marksAdapter != null) {
                    controller.marksAdapter.notifyDataSetChanged();
                }
                controller.updateEmptyState();
                controller.updateFilterCounts(typeIdsParam, statusIdsParam);
            } finally {
                TaskTracker.release(accountKey);
            }
        }

        /**
         * Clears the cancel flag and acquires the TaskTracker entry that onPostExecute releases.
         */
        @Override
        protected void onPreExecute()
        {
            cancelled = 0;
            TaskTracker.acquire(accountKey);
            LogUtils.debug("AORC", toString() + " onPreExecute");
        }
    }

    //============================================================================================================================
    private void setTintedDrawable(View targetView, int drawableResId)
    {
        // Uses a mutated copy of the resource drawable, so each view owns its drawable state and
        // changes to one view do not reach others sharing the resource. A null view or a missing
        // drawable leaves the background as it is.
        if (targetView != null) {
            Drawable drawable = ResourceUtils.getDrawable(activity, drawableResId);
            if (drawable != null) {
                BackgroundHelper.setBackground(targetView, drawable.getConstantState().newDrawable().mutate());
            }
        }
    }

    //============================================================================================================================
    public boolean handleMessage(Message msg)
    {
        // Returns true only for search replies that match the current request. Change messages 64,
        // 65 and 67 start an incremental reload outside search mode, but still return false.
        boolean handled = false;
        switch (msg.what) {
        case MARK_NEED_VIEW_RESULT_EVENT:
        case MARK_NEED_VIEW_EVENT: {
                // Replies from an earlier or cancelled search carry another request id and are
                // dropped here, so a late reply cannot overwrite newer results.
                if (msg.arg1 != pendingRequestId) {
                    break;
                }
                handled = true;
                if (msg.what == MARK_NEED_VIEW_RESULT_EVENT) {
                    setRefreshing(false);
                }
                // arg2 > 0 means the found marks are merged into the current list
                boolean scrollToCurrent = msg.arg2 > 0;
                if (msg.obj != null && (msg.obj instanceof ArrayList)) {
                    int countAdded = 0;
                    ArrayList<Mark> result = new ArrayList();
                    boolean clearExisting = !scrollToCurrent;
                    @SuppressWarnings("unchecked")
                    ArrayList<Mark> list = (ArrayList<Mark>)msg.obj;
                    // Only Mark entries are kept; any other object in the reply is skipped and not
                    // counted.
                    for (int i = 0; i < list.size(); i++) {
                        Object rawItem = list.get(i);
                        if (rawItem instanceof Mark) {
                            Mark item = (Mark)rawItem;
                            result.add(item);
                            countAdded++;
                        }
                    }
                    // Merge mode keeps current items that are not in the reply (by Mark
                    // equality) and puts them in front, then re-sorts the whole list. Example:
                    // current A,B and reply B,C give A,B,C before sorting.
                    if (scrollToCurrent && marks != null && marks.size() > 0) {
                        ArrayList<Mark> existing = new ArrayList();
                        existing.addAll(marks);
                        for (int i = 0; i < result.size(); i++) {
                            Mark newItem = result.get(i);
                            if (existing.contains(newItem)) {
                                existing.remove(newItem);
                            }
                        }
                        result.addAll(0, existing);
                    }
                    // A reply without any Mark entries leaves the list as it is. In replace
                    // mode the match cursor goes back to the first row.
                    if (countAdded > 0) {
                        if (clearExisting) {
                            selectedMatchIndex = 0;
                        }
                        Collections.sort(result, new ElementMarksController.DateDescComparator());
                        // Clearing the shared list, refilling it and notifying the adapter are
                        // handed to BaseActivity.runOnUi as one Runnable, so they run together.
                        Runnable uiRunnable = new Runnable() {
                            @Override
                            public void run()
                            {
                                marks.clear();
                                marks.addAll(result);
                                if (marksAdapter != null) {
                                    marksAdapter.notifyDataSetChanged();
                                }
                            }
                        };
                        BaseActivity.runOnUi(activity, uiRunnable);
                    }
                }
                // The counter is refreshed for every accepted reply, even one without marks; it
                // reads the list size and selectedMatchIndex.
                updateMatchCounter();
            }
            break;
        // Change notifications with these codes are ignored while searching, so search results are
        // not replaced by the incremental reload.
        case 64:
        case 65:
        case 67:
            if (!searchMode) {
                startChangedMarksTask();
            }
            break;
        }
        return handled;
    }

    //============================================================================================================================
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A null intent counts as handled and skips both checks. Request 10 is only acknowledged,
        // for one chosen action. Request 3113 with a positive mark id runs refreshMarkStatus.
        boolean handled = false;
        if (data == null) {
            return true;
        }
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            String result = BundleUtils.getString(data, "chosen_item_fragment", "");
            if (result.startsWith("base_activity_")) {
                // Example: base_activity_attention_on becomes attention_on, the only action
                // reported as handled.
                String action = result.replace("base_activity_", "");
                if (action.equals("attention_on")) {
                    handled = true;
                }
            }
        } else if (requestCode == 3113 && resultCode == Activity.RESULT_OK) {
            int markId = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            if (markId > 0) {
                refreshMarkStatus(markId);
                handled = true;
            }
        }
        return handled;
    }

    //============================================================================================================================
    public void handleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        boolean openReminder = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
        // Unlike setupViews, only the spinner position changes here, with no suppress flag, so
        // applying the filter is left to the spinner's listener and onFilterSelected.
        if (openReminder && statusFilterSpinner != null) {
            int markCount = ElementCodec.countMarks();
            if (markCount > 0) {
                statusFilterSpinner.setSelection(2);
            }
        }
        (new Runnable() {
                @Override
                public void run()
                {
                    (new MarkCountsTask(MarksListController.this)).execute();
                }
            }
        ).run();
    }

    //============================================================================================================================
    public void onShown()
    {
        // searchMode is cleared before closeSearch, which then runs the full exit path of
        // setSearchMode.
        searchMode = false;
        closeSearch();
    }

    //============================================================================================================================
    public void refresh()
    {
        // In search mode this calls setSearchMode(true), which clears the query field and the
        // pending request and reopens the panel with the keyboard, instead of reloading.
        measureSearchPanel();
        if (!searchMode) {
            loadMarks(true);
        } else {
            setSearchMode(searchMode);
        }
    }

    //============================================================================================================================
    public void setLoading(boolean isLoading)
    {
        // Nothing happens unless both loading views were bound. The icon animation and the
        // container visibility follow the same flag.
        if (loadingContainer != null && loadingIcon != null) {
            if (isLoading) {
                AnimatorManager.updateTarget(444, loadingIcon, true, "aorc.load->show", activity);
            } else {
                AnimatorManager.updateTarget(444, loadingIcon, false, "aorc.load->hide", activity);
            }
            loadingContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    //============================================================================================================================
    public void onDestroy()
    {
    }

    //============================================================================================================================
    public void resetSearchMode()
    {
        // Only clears the flag. The panel, query and pending request stay as they are, unlike in
        // closeSearch.
        searchMode = false;
    }

    //============================================================================================================================
    public boolean cancelPendingSearch(boolean resetList)
    {
        // Returns true if a request id was set or a SearchLoader exists. The task is cancelled but
        // kept, so the next query reuses it. With resetList, the shared list is emptied through
        // runOnUi.
        boolean hasPending = pendingRequestId >= 0 || searchTask != null;
        // Clearing the request id makes handleMessage drop any reply that is still on its way.
        pendingRequestId = -1;
        selectedMatchIndex = -1;
        setRefreshing(false);
        if (searchTask != null) {
            searchTask.cancel();
        }
        if (resetList && marksAdapter != null) {
            Runnable clearList = new Runnable() {
                @Override
                public void run()
                {
                    marks.clear();
                    if (marksAdapter != null) {
                        marksAdapter.notifyDataSetChanged();
                    }
                }
            };
            BaseActivity.runOnUi(activity, clearList);
        }
        // Once any search has run, searchTask stays set, so this returns true on every later call
        // and callers then reload the list.
        return hasPending;
    }

    //============================================================================================================================
    public void closeSearch()
    {
        setSearchMode(false);
    }

    //============================================================================================================================
    public void bindViews(LinearLayout rootLayout, LinearLayout emptyLayout, ListView marksListView, ScrollView listScroll, LinearLayout reminderLayout, TextView noMarksTitle, TextView reminderDismissText, TextView noMarksText, TextView noMarksTextAlt, LinearLayout headerLayout, LinearLayout buttonRow, LinearLayout secondHeaderLayout, LinearLayout searchBarLayout, ImageView emptyImage, RelativeLayout headerRelative, LinearLayout filterPanel, LinearLayout searchPanel, LinearLayout navigationPanel, LinearLayout closeSearchButton, ImageView cancelSearchButton, LinearLayout filterContainer, EditText searchEditText, ImageView globalSearchButton, ImageView refreshIcon, ImageView clearSearchIcon, ImageView nextMatchButton, ImageView prevMatchButton, TextView matchCounterText, LinearLayout typeFilterContainer, Spinner typeFilterSpinner, ImageView typeFilterArrow, LinearLayout openSearchButton, ImageView statusFilterIcon, LinearLayout statusFilterContainer, Spinner statusFilterSpinner, ImageView statusFilterArrow, LinearLayout loadingContainer, ImageView loadingIcon)
    {
        // Only stores references and then calls setupViews. Each call reruns setupViews, which
        // creates a new list and adapter and installs the listeners again.
        this.rootLayout = rootLayout;
        this.emptyLayout = emptyLayout;
        this.marksListView = marksListView;
        this.listScroll = listScroll;
        this.reminderLayout = reminderLayout;
        this.noMarksTitle = noMarksTitle;
        this.reminderDismissText = reminderDismissText;
        this.noMarksText = noMarksText;
        this.noMarksTextAlt = noMarksTextAlt;
        this.headerLayout = headerLayout;
        this.buttonRow = buttonRow;
        this.secondHeaderLayout = secondHeaderLayout;
        this.searchBarLayout = searchBarLayout;
        this.emptyImage = emptyImage;
        this.headerRelative = headerRelative;
        this.filterPanel = filterPanel;
        this.searchPanel = searchPanel;
        this.navigationPanel = navigationPanel;
        this.closeSearchButton = closeSearchButton;
        this.cancelSearchButton = cancelSearchButton;
        this.filterContainer = filterContainer;
        this.searchEditText = searchEditText;
        this.globalSearchButton = globalSearchButton;
        this.refreshIcon = refreshIcon;
        this.clearSearchIcon = clearSearchIcon;
        this.nextMatchButton = nextMatchButton;
        this.prevMatchButton = prevMatchButton;
        this.matchCounterText = matchCounterText;
        this.typeFilterContainer = typeFilterContainer;
        this.typeFilterSpinner = typeFilterSpinner;
        this.typeFilterArrow = typeFilterArrow;
        this.openSearchButton = openSearchButton;
        this.statusFilterIcon = statusFilterIcon;
        this.statusFilterContainer = statusFilterContainer;
        this.statusFilterSpinner = statusFilterSpinner;
        this.statusFilterArrow = statusFilterArrow;
        this.loadingContainer = loadingContainer;
        this.loadingIcon = loadingIcon;
        setupViews();
    }

    //============================================================================================================================
    public void measureSearchPanel()
    {
        // Measures the search panel with no size limit to get its natural height, then gives the
        // search bar that height at full width (-1). The bar and the panel replace each other, so
        // they share one height. This runs once; later calls return at the flag.
        if (searchPanel == null || searchBarLayout == null) {
            return;
        }
        if (headerHeightMeasured) {
            return;
        }
        searchPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int panelHeight = searchPanel.getMeasuredHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, panelHeight);
        searchBarLayout.setLayoutParams(params);
        headerHeightMeasured = true;
    }

    //============================================================================================================================
    public void updateMatchCounter()
    {
        // Shows the 1-based position over the list size and shades the two arrows by whether a
        // step is possible. Example: index 0 of 5 rows gives 1 из 5, a normal down icon on
        // prevMatchButton and a dark up icon on nextMatchButton. With no rows or no selected
        // match, the navigation panel hides.
        if (searchPanel == null) {
            return;
        }
        int matchCount = marks.size();
        boolean hasMatch = selectedMatchIndex >= 0;
        if (matchCount > 0 && hasMatch) {
            String position = String.valueOf(selectedMatchIndex + 1);
            String total = String.valueOf(marks.size());
            String counter = String.format("%s из %s", position, total);
            matchCounterText.setText(counter);
            ViewUtils.pulse(matchCounterText);
            navigationPanel.setVisibility(View.VISIBLE);
            boolean canGoDown = false;
            // canGoDown needs at least one row after the selected one: 5 rows and index 3 give 5 -
            // 3 = 2, so true, while index 4 gives 1, so false.
            if (selectedMatchIndex >= 0 && marks.size() - selectedMatchIndex > 1) {
                canGoDown = true;
            }
            boolean canGoUp = selectedMatchIndex > 0;
            if (prevMatchButton != null) {
                int iconResId;
                if (canGoDown) {
                    iconResId = R.drawable.vmg_search_round_down;
                } else {
                    iconResId = R.drawable.vmg_search_round_down_dark;
                }
                Drawable drawable = ResourceUtils.getDrawable(activity, iconResId);
                if (drawable != null) {
                    Drawable.ConstantState state = drawable.getConstantState();
                    Drawable mutated = state.newDrawable().mutate();
                    BackgroundHelper.setBackground(prevMatchButton, mutated);
                }
            }
            if (nextMatchButton != null) {
                int iconResId;
                if (canGoUp) {
                    iconResId = R.drawable.vmg_search_round_up;
                } else {
                    iconResId = R.drawable.vmg_search_round_up_dark;
                }
                Drawable drawable2 = ResourceUtils.getDrawable(activity, iconResId);
                if (drawable2 != null) {
                    Drawable.ConstantState state2 = drawable2.getConstantState();
                    Drawable mutated2 = state2.newDrawable().mutate();
                    BackgroundHelper.setBackground(nextMatchButton, mutated2);
                }
                return;
            }
        } else {
            navigationPanel.setVisibility(View.GONE);
        }
    }

    //============================================================================================================================
    public void notifyFilterListener()
    {
        // Sends a null element with code 3 to the callback given to the constructor; nothing
        // happens without a callback.
        if (filterCallback != null) {
            filterCallback.onElementClick(null, 3);
        }
    }

    //============================================================================================================================
    public boolean moveToMatch(boolean forward)
    {
        // forward lowers the index and backward raises it, and the step happens only when the new
        // index is inside the list, e.g. index 0 forward gives -1 and returns false. The selection
        // is posted to the list view, and selectedMatchIndex changes only inside that post, so the
        // counter refreshes together with the scroll.
        int matchCount = marks.size();
        if (selectedMatchIndex < 0 || matchCount == 0) {
            return false;
        }
        int nextIndex = -1;
        if (forward) {
            nextIndex = selectedMatchIndex - 1;
        } else {
            nextIndex = selectedMatchIndex + 1;
        }
        if (nextIndex >= 0 && nextIndex < matchCount) {
            if (marksListView != null) {
                final int target = nextIndex;
                marksListView.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (marksListView != null) {
                            marksListView.setSelection(target);
                            selectedMatchIndex = target;
                            updateMatchCounter();
                        }
                    }
                });
                return true;
            }
            return false;
        }
        return false;
    }

    //============================================================================================================================
    public void setSearchMode(boolean isSearching)
    {
        // Both directions reset the query, request id, match index and spinner. Opening hides the
        // search bar and shows the keyboard in a 100 ms delayed post on the panel. Closing cancels
        // any search, then reloads the full list when one was pending, or otherwise only refreshes
        // the empty state.
        if (searchPanel == null) {
            return;
        }
        measureSearchPanel();
        searchMode = isSearching;
        pendingRequestId = -1;
        selectedMatchIndex = -1;
        setRefreshing(false);
        if (searchEditText != null) {
            // Clearing the field fires the text watcher, which runs startSearchFromText with an
            // empty query before the rest of this method.
            searchEditText.setText("");
        }
        searchPanel.setVisibility(isSearching ? View.VISIBLE : View.GONE);
        if (searchMode) {
            if (searchBarLayout != null) {
                searchBarLayout.setVisibility(View.GONE);
            }
            searchPanel.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (searchEditText != null) {
                        BaseActivity.showKeyboard(activity, searchEditText);
                    }
                }
            }, 100L);
            updateMatchCounter();
        } else {
            boolean cancelled = cancelPendingSearch(false);
            if (cancelled) {
                loadMarks(true);
            } else {
                updateEmptyState();
            }
            BaseActivity.hideKeyboard(activity, searchEditText);
        }
    }

    //============================================================================================================================
    public void setRefreshing(boolean refreshing)
    {
        // The spinner is a rotation around the icon's own centre (pivot type 1 at 0.5, 0.5),
        // lasting 2 s per turn and repeating without end (-1). Turning it off clears the animation
        // and hides the icon.
        if (refreshIcon == null) {
            return;
        }
        if (refreshing) {
            RotateAnimation animation = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
            animation.setDuration(2000L);
            animation.setRepeatCount(-1);
            refreshIcon.setAnimation(animation);
            refreshIcon.setVisibility(View.VISIBLE);
        } else {
            refreshIcon.clearAnimation();
            refreshIcon.setVisibility(View.GONE);
        }
    }

    //============================================================================================================================
    public void openSearch()
    {
        setSearchMode(true);
    }

    //============================================================================================================================
    public void startSearchFromText()
    {
        // An empty or missing query cancels the search and, if one was pending, reloads the full
        // list. Any other query first clears the shown list, then reuses or creates the
        // SearchLoader and records its request id.
        String query = null;
        if (searchEditText != null) {
            Editable editable = searchEditText.getEditableText();
            if (editable != null) {
                query = editable.toString();
            }
        }
        if (query == null || query.length() == 0) {
            boolean hadPending = cancelPendingSearch(false);
            if (hadPending) {
                loadMarks(true);
            }
            updateMatchCounter();
            return;
        }
        cancelPendingSearch(true);
        if (searchTask == null) {
            // The SearchLoader is created once with an unfiltered query (-1 for both filters) and
            // reused later through updateQuery. The mapper reads the same column layout as
            // ChangedMarksLoadTask.
            ElementRepository.Query sql = ElementRepository.MarkSql.buildMarksSql(-1, -1, -1, -1, true);
            RowMapper mapper = new RowMapper() {
                @Override
                public Object map(Cursor c)
                {
                    if (c != null) {
                        int typeId = c.getInt(0);
                        int markId = c.getInt(1);
                        int localMarkId = c.getInt(2);
                        int markKind = c.getInt(7);
                        int folderId = c.getInt(4);
                        int folderType = c.getInt(5);
                        int markSeq = c.getInt(8);
                        int color = c.getInt(10);
                        int typeCode = c.getInt(11);
                        int reminderTime = c.getInt(12);
                        String title = c.getString(13);
                        int reminderKind = c.getInt(14);
                        ElementCodec element = ElementFactory.create(folderType, folderId);
                        return new Mark(element, localMarkId, title, typeCode, reminderTime, color, markKind, markSeq, -1, reminderKind, false, false, typeId, markId);
                    }
                    return null;
                }
            };
            // The activity's handler is passed in. handleMessage accepts replies only when their
            // arg1 equals the request id taken below.
            searchTask = new SearchLoader(query, sql, "MRK_TEXT", activity.getHandler(), 10, -1, mapper);
        } else {
            searchTask.setQuery(query);
        }
        // Taken after the loader is created or its query updated, and the refresh spinner starts
        // only once an id is recorded.
        pendingRequestId = searchTask.getRequestId();
        setRefreshing(true);
    }

    //============================================================================================================================
    @Override
    public void onClick(View v)
    {
    }
}
