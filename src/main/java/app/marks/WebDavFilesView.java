/*
 * Drives a WebDAV file browser screen: it keeps the current folder, back stack, listing, sort
 * mode, clipboard and per-folder scroll positions, and updates the views handed to bindViews. Work
 * runs as DownloadStore tasks tagged by newTaskTag, which also records each tag in pendingTasks.
 * Results return through handleMessage, which drops messages whose tag is no longer pending and
 * then, by action code, rebuilds the list, reloads the folder or shows a toast. Listings pass
 * through updateList, which builds FileItems, moves the parent entry to its own row, sorts by name
 * and restores saved scroll. The expected order is construct, bindViews, then refresh.
 */
package app.marks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapter.FileItem;
import app.adapter.FileListAdapter;
import app.adapter.ItemMenuRows;

import account.AccountFlags;

import core.CurrentUser;
import core.ProcessInfo;

import data.ContextPaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import app.ui.AnimatorManager;
import app.ui.DownloadStore;
import helpers.FileHistory;
import app.ui.ListStyler;
import app.ui.LogUtils;
import app.ui.PathUtils;
import app.ui.PreferenceUtils;
import app.ui.ResourceStrings;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import helpers.WebDavListing;
import app.ui.WebdavCredentialsDialog;

import app.model.Contact;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.model.ElementKinds;

import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.OneElementActivity;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.DialogInfo;

import text.PathStrings;
import app.util.StringUtils;

/**
 * Модель списка ресурсов WebDAV: хранит состояние и управляет интерфейсом.
 */
public class WebDavFilesView {

    /**
     * The views below stay null until bindViews attaches them; most helpers check for null, but
     * updateList uses emptyLayout and contentLayout directly.
     */
    private LinearLayout listContainer = null;
    private LinearLayout contentLayout = null;
    private LinearLayout copyPanel = null;
    private LinearLayout pasteLayout = null;
    private ListView fileListView = null;
    private LinearLayout emptyLayout = null;
    private LinearLayout headerLayout = null;
    private TextView emptyTitleView = null;
    private TextView titleView = null;
    private RelativeLayout actionLayout = null;
    private ImageView uploadButton = null;
    private LinearLayout pathBarLayout = null;
    private LinearLayout messageLayout = null;
    private TextView messageView = null;
    private LinearLayout loadingLayout = null;
    private ImageView loadingIcon = null;
    /**
     * Package-visible because FileMenuClickListener and updateMenuPosition place the overflow
     * popup against this icon.
     */
    ImageView anchorView = null;

    /**
     * Package-visible so FileMenuItemClickListener can toggle date and size display; created in
     * initViews only when fileListView was bound.
     */
    FileListAdapter adapter = null;
    /**
     * The rows shown by the adapter; updateList and sortItems refill this same list in place, and
     * sortItems locks on it while doing so.
     */
    ArrayList<FileItem> items = new ArrayList<FileItem>();

    BaseActivity activity = null;
    public String title = null;
    public String rootPath = null;
    /**
     * Folder URL currently listed; updateList moves it only on a listing with at least one entry,
     * and uploads and reloads target it.
     */
    public String currentPath = null;
    /**
     * Back stack for goBack; a listing result with action 1 pushes its parentUrl here.
     */
    public Stack<String> pathStack = null;
    /**
     * Base that decides in updateList whether the parent entry row is shown; resolved through
     * ResourceStrings on the first listing of a session.
     */
    public String sessionPath = null;
    /**
     * Paths supplied by ContextPaths; loadSelection sends them as one SelectionTask, and null or
     * empty means nothing is loaded.
     */
    public ArrayList<String> selectedPaths = null;
    /**
     * sessionId stays -1 and initialized false until the first listing result adopts the result's
     * sessionId; refresh and applyState reset both.
     */
    public int sessionId = -1;
    public boolean initialized = false;

    /**
     * Owner of the file location: type 2 with a positive id enables the location menus, and an id
     * equal to the current user marks the user's own files.
     */
    public int folderId = -1;
    public int folderType = -1;

    /**
     * Action id last applied by performAction; asking for the same id again skips the switch.
     */
    public int lastAction = 0;
    public int savedFolderId = -1;
    public int savedFolderType = -1;

    private FileListAdapter.ItemCallback itemCallback = null;
    private View.OnClickListener itemClickListener = null;

    /**
     * Overflow popup, replaced by FileMenuClickListener on every open and moved by
     * updateMenuPosition.
     */
    PopupWindow menuPopup = null;
    /**
     * Menu size in pixels, -1 until the menu is first built; menuOffsetY holds the uncapped height
     * used when repositioning.
     */
    int menuHeight = -1;
    int menuOffsetY = -1;
    int menuWidth = -1;

    /**
     * Popup opened from the title; its own dismiss listener sets this back to null.
     */
    private PopupWindow actionPopup = null;
    /**
     * Scroll positions keyed by UrlBuilderParts.getKey of the decoded folder path; an entry is
     * used once and removed when that folder's listing arrives.
     */
    private HashMap<String, ScrollState> scrollStates = new HashMap<String, ScrollState>();
    /**
     * Tags of tasks whose results this view still accepts: newTaskTag adds, handleMessage removes
     * on result, cancelAll clears all.
     */
    private HashSet<String> pendingTasks = new HashSet<String>();
    /**
     * Mode of the last sort, normally 0 to 5; FileMenuClickListener checks the sort sub-row that
     * matches it.
     */
    int sortMode = 0;
    /**
     * Source waiting to be pasted; updateClipboardRow shows it as a paste row, and a finished move
     * or the row's close button clears it.
     */
    ClipboardItem clipboard = null;
    /**
     * Lets only the first refresh skip opening a folder when currentPath is null.
     */
    private boolean firstLoad = true;

    /**
     * Nothing loads here. bindViews builds the views and refresh starts the first load.
     */
    public WebDavFilesView(BaseActivity activity, String title, String rootUrl, String path, Stack<String> pathStack, String sessionPath, ArrayList<String> selectedPaths, int folderId, int folderType, int action) {
        this.activity = activity;
        this.title = title;
        this.rootPath = rootUrl;
        this.currentPath = path;

        this.pathStack = pathStack;
        // A null stack is replaced so goBack can call size and pop directly; an empty one is
        // replaced too.
        if (this.pathStack == null || this.pathStack.size() == 0)
            this.pathStack = new Stack<String>();

        this.sessionPath = sessionPath;
        this.selectedPaths = selectedPaths;
        this.folderId = folderId;
        this.folderType = folderType;
        this.lastAction = action;

    }

    /**
     * Returns false if either path is null; otherwise the negation of parentRoot.isWithin(subUrl,
     * true), which is isSubPathOf's test with the two parsed paths in swapped roles.
     */
    final boolean isNotSubPath(String subPath, String parentPath) {
        if (subPath == null || parentPath == null)
            return false;
        PathUtils.UrlBuilderParts subUrl = new PathUtils.UrlBuilderParts();
        subUrl.parse(subPath);
        PathUtils.UrlBuilderParts parentRoot = new PathUtils.UrlBuilderParts();
        parentRoot.parse(parentPath);

        return !parentRoot.isWithin(subUrl, true);
    }


    /**
     * With a null parentPath the session's configured root URL is used instead; without a config
     * for sessionId the answer is false.
     */
    private boolean isSubPathOf(String itemPath, String parentPath) {
        if (parentPath == null) {
            ResourceStrings.ResourceConfig resourceConfig = ResourceStrings.getConfig(sessionId);
            if (resourceConfig == null)
                return false;
            parentPath = resourceConfig.getRootUrl();
        }

        PathUtils.UrlBuilderParts parent = new PathUtils.UrlBuilderParts();
        parent.parse(parentPath);

        PathUtils.UrlBuilderParts item = new PathUtils.UrlBuilderParts();
        item.parse(itemPath);

        return item.isWithin(parent, true);
    }

    /**
     * Null paths start nothing; otherwise a copy or move task runs under a new tag and its result
     * arrives in handleMessage as action 9 or 10.
     */
    final void startCopyOrMove(String fromPath, String toPath, String newName, boolean isCopy) {
        if (fromPath == null || toPath == null)
            return;

        PathUtils.UrlBuilderParts fromParts = new PathUtils.UrlBuilderParts();
        fromParts.parse(fromPath);
        // The target is toPath plus newName, or the source's own file name when newName is null,
        // e.g. moving …/a/report.pdf to …/b gives …/b/report.pdf.
        String realFileName = newName;
        if (realFileName == null)
        	realFileName = fromParts.getFileName(true);
        PathUtils.UrlBuilderParts toParts = new PathUtils.UrlBuilderParts();
        toParts.parse(toPath);
        toParts.append(realFileName);

        toPath = toParts.build();
        fromPath = fromParts.build();

        if(isCopy) {
        	DownloadStore.CopyTask copyTask = new DownloadStore.CopyTask(fromPath, toPath, sessionId, newTaskTag());
        	copyTask.execute(new Void[0]);
        } else {
        	DownloadStore.MoveTask moveTask = new DownloadStore.MoveTask(fromPath, toPath, sessionId, newTaskTag());
        	moveTask.execute(new Void[0]);
		}
    }

    /**
     * Names of all items in list order, skipping null items and empty names; duplicates are kept.
     */
    final ArrayList<String> getItemNames() {
        ArrayList<String> itemNames = new ArrayList<String>();
        if (items == null || items.size() == 0)
            return itemNames;
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            if (item != null && !StringUtils.isEmpty((item.name))) {
                itemNames.add(item.name);
            }
        }
        return itemNames;
    }

    /**
     * Lower-cased names of real folders, leaving out the parent entry; being a set, Docs and docs
     * count once.
     */
    final HashSet<String> getFolderNamesLower() {
        HashSet<String> names = new HashSet<String>();
        if (items == null || items.size() <= 0) {
            return names;
        }
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            if (item != null && item.isDirectory() && !item.isParentEntry()) {
                String itemName = item.name;
                if (itemName != null && itemName.length() > 0) {
                    String lowerName = itemName.toLowerCase();
                    names.add(lowerName);
                }
            }
        }
        return names;
    }

    /**
     * Opens a folder with no target path; used for reloads after an action succeeds and by goBack.
     */
    private void openPath(String path) {
        loadPath(path, null);
    }

    /**
     * Each load registers a new tag, so its result is accepted by handleMessage unless cancelAll
     * runs first.
     */
    private void loadPath(String path, String targetPath) {
        DownloadStore.OpenPathTask task = new DownloadStore.OpenPathTask(path, targetPath, sessionId, newTaskTag());
        task.execute(new Void[0]);
    }

    /**
     * Does nothing when there are no selected paths.
     */
    private void loadSelection() {
        if (selectedPaths == null || selectedPaths.size() == 0)
            return;
        DownloadStore.SelectionTask task = new DownloadStore.SelectionTask(selectedPaths, sessionId, newTaskTag());
        task.execute(new Void[0]);
    }

    /**
     * Turns listing entries into FileItems in listing order, passing selectedUrl to each. Only the
     * first entry can be a root: it must be a collection whose URL matches currentUrl, and it then
     * takes getDisplayName instead of name. Null entries or URLs are skipped, and any exception
     * empties the whole result instead of returning a partial list.
     */
    private ArrayList<FileItem> buildItems(ArrayList<WebDavListing.Entry> entries, String currentUrl, String selectedUrl) {
        ArrayList<FileItem> result = new ArrayList<FileItem>();
        if ((entries == null) || (entries.size() == 0) || (currentUrl == null))
            return result;

        try {
            HashSet<String> urlSet = new HashSet<String>();
            for (int i = 0; i < entries.size(); ++i) {
                WebDavListing.Entry e = entries.get(i);
                if (e == null)
                    continue;
                String itemUrl = e.getUrl();
                if (itemUrl == null)
                    continue;
                String itemTitle = e.name;
                boolean isFolder = e.isCollection();
                boolean isRoot = false;
                if (isFolder && i == 0) {
                    isRoot = PathUtils.isSameUrl(itemUrl, currentUrl);
                    itemTitle = e.getDisplayName();
                }
                urlSet.add(itemUrl);

                FileItem newItem = new FileItem(itemUrl, itemTitle, isFolder, isRoot, selectedUrl, e.getContentLength(), e.getLastModified(), e.getContentType());
                result.add(newItem);
            }
        } catch (Exception e) {
            result.clear();
        }
        return result;
    }


    /**
     * Styles the bound views, installs click handlers and the adapter, and hides the optional
     * panels until a listing arrives; it returns at once if the activity is no longer alive.
     */
    private void initViews() {
        if (!BaseActivity.isAlive(activity))
            return;
        float basicFontSize = AppSettings.getTextSize();

        ViewUtils.applyFont(emptyTitleView, activity);
        ViewUtils.setTextSize(emptyTitleView, basicFontSize);
        // Padding equals the text size in pixels, so header spacing follows the chosen font size,
        // e.g. 42 px text gives 42 px on each side.
        int emptyPadding = (int) emptyTitleView.getTextSize();
        headerLayout.setPadding(emptyPadding, emptyPadding, emptyPadding, emptyPadding);
        headerLayout.setBackground(null);

        // Copy and paste panels start hidden; updateEmptyRow and updateClipboardRow show them when
        // they have content.
        if (copyPanel != null)
            copyPanel.setVisibility(View.GONE);
        if (pasteLayout != null)
            pasteLayout.setVisibility(View.GONE);

        if (contentLayout != null)
            contentLayout.setVisibility(View.GONE);
        if (emptyLayout != null)
            emptyLayout.setVisibility(View.GONE);

        if (emptyTitleView != null && headerLayout != null) {
            ViewUtils.applyFont(emptyTitleView, activity);
            ViewUtils.setTextSize(emptyTitleView, basicFontSize);
            emptyTitleView.setIncludeFontPadding(false);

            ViewUtils.applyFont(emptyTitleView, activity);
            emptyPadding = (int) emptyTitleView.getTextSize();
            headerLayout.setPadding(emptyPadding,
                    emptyPadding,
                    emptyPadding,
                    emptyPadding);

            headerLayout.setBackground(null);
        }

        if (titleView != null) {
            titleView.setSingleLine(true);
            titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            titleView.setText(title);
            ViewUtils.applyFont(titleView, activity);
            // Title size is the average of caption and body sizes, e.g. 20 and 16 give 18.
            ViewUtils.setTextSize(titleView, (AppSettings.getCaptionFontSize() + AppSettings.getTextSize()) * 0.5f);
            titleView.setTextColor(Color.parseColor("#ffffff"));
            // Only group-type folders with a positive id get a tappable title, which opens a
            // location menu like the lower part of the overflow menu.
            if (folderType == 2 && folderId > 0) {
                titleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Any previous title popup is closed first so only one exists at a time.
                        BaseActivity.dismissPopup(actionPopup);
                        actionPopup = null;

                        Contact activeElement = (Contact) ElementFactory.create(folderId, folderType);
                        boolean isMyFiles = (folderId == CurrentUser.getId());

                        ScrollView scroller = new ScrollView(activity);
                        scroller.setScrollbarFadingEnabled(false);
                        scroller.setFillViewport(true);

                        LinearLayout menuContainer = new LinearLayout(activity);
                        menuContainer.setOrientation(LinearLayout.VERTICAL);

                        // Row ids 0 to 5 map to action ids 2 to 7; the popup is dismissed after
                        // any click, even one on a view without a Row tag.
                        View.OnClickListener rowClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v != null) {
                                    Object tag = v.getTag();
                                    if (tag instanceof ItemMenuRows.Row) {
                                        ItemMenuRows.Row row = (ItemMenuRows.Row) tag;
                                        ElementCodec elem = row.element;
                                        int rowId = row.id;
                                        switch (rowId) {
                                            case 0:
                                                performAction(2, null, null, null, elem);
                                                break;
                                            case 1:
                                                performAction(3, null, null, null, elem);
                                                break;
                                            case 2:
                                                performAction(4, null, null, null, elem);
                                                break;
                                            case 3:
                                                performAction(5, null, null, null, elem);
                                                break;
                                            case 4:
                                                performAction(6, null, null, null, elem);
                                                break;
                                            case 5:
                                                performAction(7, null, null, null, elem);
                                                break;
                                        }
                                    }
                                }
                                actionPopup.dismiss();
                            }
                        };
                        int maxWidth = 0;
                        boolean hasMyFiles = false;
                        ElementCodec groupElement = null;

                        // As in the overflow menu, the own-files row (5 here) leads when the
                        // folder belongs to the current user and otherwise is added last.
                        if (isMyFiles) {
                            ItemMenuRows.Row menuItem = ElementTabsController.buildFilesMenuItem(5, activeElement);
                            if (menuItem != null) {
                                hasMyFiles = true;
                                int rowWidth = ElementTabsController.addMenuItemView(activity, menuContainer, menuItem, rowClickListener);
                                if (rowWidth > maxWidth)
                                    maxWidth = rowWidth;
                            }
                        }

                        ItemMenuRows.Row menuItem = ElementTabsController.buildFilesMenuItem(0, activeElement);
                        if (menuItem != null) {
                            int rowWidth = ElementTabsController.addMenuItemView(activity, menuContainer, menuItem, rowClickListener);
                            if (rowWidth > maxWidth)
                                maxWidth = rowWidth;
                        }

                        menuItem = ElementTabsController.buildFilesMenuItem(1, activeElement);
                        if (menuItem != null) {
                            int rowWidth = ElementTabsController.addMenuItemView(activity, menuContainer, menuItem, rowClickListener);
                            if (rowWidth > maxWidth)
                                maxWidth = rowWidth;
                        }

                        menuItem = ElementTabsController.buildFilesMenuItem(2, activeElement);
                        if (menuItem != null) {
                            groupElement = menuItem.element;
                            int rowWidth = ElementTabsController.addMenuItemView(activity, menuContainer, menuItem, rowClickListener);
                            if (rowWidth > maxWidth)
                                maxWidth = rowWidth;
                        }

                        menuItem = ElementTabsController.buildFilesMenuItem(3, activeElement);
                        if (menuItem != null) {
                            // Row 3 is dropped when its element equals row 2's, so one department
                            // is not listed twice.
                            if (groupElement == null || !groupElement.equals(menuItem.element)) {
                                int rowWidth = ElementTabsController.addMenuItemView(activity, menuContainer, menuItem, rowClickListener);
                                if (rowWidth > maxWidth)
                                    maxWidth = rowWidth;
                            }
                        }

                        menuItem = ElementTabsController.buildFilesMenuItem(4, activeElement);
                        if (menuItem != null) {
                            int rowWidth = ElementTabsController.addMenuItemView(activity, menuContainer, menuItem, rowClickListener);
                            if (rowWidth > maxWidth)
                                maxWidth = rowWidth;
                        }

                        if (!hasMyFiles) {
                            menuItem = ElementTabsController.buildFilesMenuItem(5, activeElement);
                            if (menuItem != null) {
                                int rowWidth = ElementTabsController.addMenuItemView(activity, menuContainer, menuItem, rowClickListener);
                                if (rowWidth > maxWidth)
                                    maxWidth = rowWidth;
                            }
                        }

                        // The content is fixed to the widest row; with no rows maxWidth is 0 and
                        // the popup width falls back to WRAP_CONTENT.
                        LinearLayout.LayoutParams scrollerLayout = new LinearLayout.LayoutParams(maxWidth,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        scroller.setLayoutParams(scrollerLayout);
                        ViewGroup.LayoutParams containerLayout = new LinearLayoutCompat.LayoutParams(maxWidth,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        menuContainer.setLayoutParams(containerLayout);
                        scroller.addView(menuContainer);

                        actionPopup = new PopupWindow(activity);
                        actionPopup.setContentView(scroller);
                        actionPopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));
                        actionPopup.setWidth(maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
                        actionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        actionPopup.setFocusable(true);
                        actionPopup.setClippingEnabled(false);
                        actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            public void onDismiss() {
                                actionPopup = null;
                            }
                        });

                        scroller.forceLayout();
                        Rect anchorRect = new Rect();
                        titleView.getGlobalVisibleRect(anchorRect);

                        // Unlike the overflow menu, this popup starts at the left screen edge,
                        // directly under the title.
                        int popupX = 0;
                        int popupY = anchorRect.bottom;

                        actionPopup.showAtLocation(titleView, Gravity.TOP | Gravity.LEFT, popupX, popupY);

                    }
                });
            }
        }

        if (uploadButton != null && actionLayout != null) {
            int padding = ViewUtils.dpToPx(5.0f, activity);
            // The button spans 1.25 icon sizes minus 5 dp padding on each side: a 48 px icon with
            // 10 px padding gives (int)(60 - 20) = 40 px for width and height.
            float buttonWidth = ResourceUtils.getIconSize().width * 1.25f;
            float paddings = padding * 2.0f;
            int buttonHeight = (int) (ResourceUtils.getIconSize().height * 1.25f - paddings);
            ViewUtils.setViewSize(uploadButton, (int) (buttonWidth - paddings), buttonHeight);
            uploadButton.setScaleType(ImageView.ScaleType.FIT_XY);

            Drawable uploadDrawable = ResourceUtils.getDrawable("@drawable;vmg_file_upload");
            uploadButton.setImageDrawable(uploadDrawable);

            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadStore.pickFileForUpload(activity);
                }
            });

            RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
            if (pl != null) {
                // The action layout's bottom margin is set to the activity's bottom menu offset.
                int bottomMargin = activity.getMenuBottomOffset();
                pl.setMargins(0, 0, 0, bottomMargin);
                actionLayout.setLayoutParams(pl);
            }
        }

        if (anchorView != null) {
            // Each tap on the anchor icon builds the overflow menu afresh through
            // FileMenuClickListener.
            anchorView.setOnClickListener(new FileMenuClickListener(this, activity));
        }

        // The path bar starts hidden; updateEmptyView shows it when there is nothing to list.
        if (pathBarLayout != null)
            pathBarLayout.setVisibility(View.GONE);

        if (messageView != null && messageLayout != null) {
            ViewUtils.applyFont(messageView, activity);
            ViewUtils.setTextSize(messageView, basicFontSize);
            messageView.setIncludeFontPadding(false);

            ViewUtils.applyFont(messageView, activity);
            emptyPadding = (int) messageView.getTextSize();
            messageLayout.setPadding(emptyPadding,
                    emptyPadding,
                    emptyPadding,
                    emptyPadding);
            messageLayout.setBackground(null);
        }

        itemCallback = new FileListAdapter.ItemCallback() {
            @Override
            public void onItemSelected(FileItem item) {
                if (item == null)
                    return;
                // Folders save the current scroll first and load with currentPath as target path;
                // files start a FileOpenTask under a new tag.
                if (item.isDirectory()) {
                    saveScrollState();
                    loadPath(item.url, currentPath);
                } else {
                    DownloadStore.FileOpenTask openFileTask = new DownloadStore.FileOpenTask(item.url,
                            newTaskTag(),
                            null,
                            -1,
                            -1,
                            false);
                    openFileTask.execute(new Void[0]);
                }
            }
        };

        // Passed to the adapter and to the parent-entry row; on a view tagged with a FileItem it
        // opens the item context menu.
        itemClickListener = new ItemContextMenuListener(this, activity);

        if (fileListView != null) {
            fileListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            fileListView.setDivider(null);
            ListStyler.apply(fileListView, activity, true);

            // Date and size display starts from the stored preference, default false, the same key
            // the overflow toggle writes.
            boolean shouldShowDates = PreferenceUtils.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
                    "SHOW_DATE_AND_SIZE_TAG",
                    false, true);
            adapter = new FileListAdapter(activity,
                    items,
                    itemCallback,
                    itemClickListener,
                    shouldShowDates);
            fileListView.setAdapter(adapter);
        }

        if(loadingLayout != null && loadingIcon != null) {
            loadingLayout.setVisibility(View.GONE);
            BaseActivity.stopLoadingAnimation(loadingIcon);
        }

        // The list area is shown only when both rootPath and currentPath are known; otherwise the
        // path bar and placeholder message appear.
        updateEmptyView((rootPath != null) && (currentPath != null), null);
    }

    /**
     * Copy or cut source waiting to be pasted; isCut separates a move from a copy.
     */
    public static class ClipboardItem {
        public String path = null;
        public String name = null;
        public boolean isFolder = false;
        public boolean isCut = false;

        public ClipboardItem(String path, String name, boolean isFolder, boolean isCut) {
            this.path = path;
            this.name = name;
            this.isFolder = isFolder;
            this.isCut = isCut;
        }
    }

    /**
     * Saved list position: index of the first visible row and that row's top in pixels, negative
     * when it is partly scrolled out.
     */
    public static class ScrollState {
        public int position = -1;
        public int offset = 0;

        public ScrollState(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    /**
     * Folders before files, folders by name and files by ascending size, e.g. sizes 5, 120, 40
     * sort as 5, 40, 120; null items go last.
     */
    public static final class SizeAscComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            if (lhs == null && rhs == null)
                return 0;
            if (rhs == null)
                return -1;
            if (lhs == null)
                return 1;

            if (lhs.isDirectory() && !rhs.isDirectory())
                return -1;
            if (rhs.isDirectory() && !lhs.isDirectory())
                return 1;

            if (lhs.isDirectory() && rhs.isDirectory()) {
                return lhs.name.compareTo(rhs.name);
            }

            return (lhs.size - rhs.size);
        }
    }

    /**
     * Same folder-first, name-ordered folders as the ascending version, with files largest first.
     */
    public static final class SizeDescComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            if (lhs == null && rhs == null)
                return 0;
            if (rhs == null)
                return -1;
            if (lhs == null)
                return 1;

            if (lhs.isDirectory() && !rhs.isDirectory())
                return -1;
            if (rhs.isDirectory() && !lhs.isDirectory())
                return 1;

            if (lhs.isDirectory() && rhs.isDirectory()) {
                return lhs.name.compareTo(rhs.name);
            }

            return -(lhs.size - rhs.size);
        }
    }

    /**
     * Folders first, then by String.compareTo, which is case-sensitive so B sorts before a; nulls
     * go last.
     */
    public static final class NameAscComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            if (lhs == null && rhs == null)
                return 0;
            if (rhs == null)
                return -1;
            if (lhs == null)
                return 1;

            if (lhs.isDirectory() && !rhs.isDirectory())
                return -1;
            if (rhs.isDirectory() && !lhs.isDirectory())
                return 1;

            return lhs.name.compareTo(rhs.name);
        }
    }

    /**
     * Files before folders, each group in reverse name order; nulls still go last.
     */
    public static final class NameDescComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            if (lhs == null && rhs == null)
                return 0;
            if (rhs == null)
                return -1;
            if (lhs == null)
                return 1;

            if (lhs.isDirectory() && !rhs.isDirectory())
                return 1;
            if (rhs.isDirectory() && !lhs.isDirectory())
                return -1;

            return -lhs.name.compareTo(rhs.name);

        }
    }

    /**
     * Orders timestamps larger first: (200, 100) gives -1, (100, 200) gives 1 and equal values
     * give 0.
     */
    static public int compareDateDesc(long lhsValue, long rhsValue) {
        if (lhsValue == rhsValue)
            return 0;
        if (lhsValue > rhsValue)
            return -1;
        return 1;
    }


    /**
     * Folders first, then by compareDateDesc, so the larger date value comes first.
     */
    public static final class DateAscComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            if (lhs == null && rhs == null)
                return 0;
            if (rhs == null)
                return -1;
            if (lhs == null)
                return 1;

            if (lhs.isDirectory() && !rhs.isDirectory())
                return -1;
            if (rhs.isDirectory() && !lhs.isDirectory())
                return 1;

            return compareDateDesc(lhs.date, rhs.date);
        }
    }

    /**
     * Files before folders, then the smaller date value first, the exact reverse of
     * DateAscComparator.
     */
    public static final class DateDescComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            if (lhs == null && rhs == null)
                return 0;
            if (rhs == null)
                return -1;
            if (lhs == null)
                return 1;

            if (lhs.isDirectory() && !rhs.isDirectory())
                return 1;
            if (rhs.isDirectory() && !lhs.isDirectory())
                return -1;

            return -compareDateDesc(lhs.date, rhs.date);
        }
    }

    /**
     * Rebuilds the paste row from scratch whenever an item is given, wiring every part of the row
     * to one PasteClickListener; a null item only hides it. Nothing happens before bindViews sets
     * pasteLayout.
     */
    final void updateClipboardRow(ClipboardItem item) {
        final boolean showRow = (item != null);
        if (pasteLayout == null)
            return;

        if (showRow) {
            pasteLayout.removeAllViews();
            // Inflated with a null parent; the caption and text layouts below are then given
            // WRAP_CONTENT with weight 0 so they take only their content width.
            View row = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, null);
            pasteLayout.addView(row);
            View.OnClickListener pasteActionListener = new PasteClickListener(this, item);

            LinearLayout pasteContent = (LinearLayout) row.findViewById(R.id.oneWebdavResContentLayout);
            int pasteBgColor = ResourceUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorSearchPanel);
            pasteContent.setBackgroundColor(pasteBgColor);
            pasteContent.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout pasteTextLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResActionTextLayout);
            pasteTextLayout.setVisibility(View.VISIBLE);

            TextView pasteWholeText = (TextView) row.findViewById(R.id.oneWebdavResActionTextView);
            ViewUtils.applyFont(pasteWholeText, activity);
            float pasteActionTextFontSize = AppSettings.getTextSize();
            ViewUtils.setTextSize(pasteWholeText, pasteActionTextFontSize);
            pasteWholeText.setTextColor(Color.parseColor("#FFFFFF"));
            pasteWholeText.setSingleLine(true);
            pasteWholeText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            pasteWholeText.setText(StringUtils.decode(clipboard.name));
            pasteWholeText.setOnClickListener(pasteActionListener);

            LinearLayout pasteCaptionLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResCaptionLayout);
            pasteCaptionLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams pasteCaptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pasteCaptionLayoutParams.weight = 0;
            pasteCaptionLayout.setLayoutParams(pasteCaptionLayoutParams);
            pasteCaptionLayout.setPadding(0, 0, ViewUtils.dpToPx(10.0f, activity), 0);
            pasteCaptionLayout.setOnClickListener(pasteActionListener);

            ImageView pasteImageView = (ImageView) row.findViewById(R.id.oneWebdavResImageView);
            Drawable pasteImage = null;
            pasteImage = ResourceUtils.getDrawable(item.isCut ? "@drawable;vmg_copy_icon" : "@drawable;vmg_paste_icon");
            pasteImageView.setImageDrawable(pasteImage);
            pasteImageView.setOnClickListener(pasteActionListener);

            RelativeLayout pasteImageParentLayout = (RelativeLayout) row.findViewById(R.id.oneWebdavResImageRelativeLay);
            pasteImageParentLayout.setOnClickListener(pasteActionListener);

            LinearLayout pasteTextLayout2 = (LinearLayout) row.findViewById(R.id.oneWebdavResTextLayout);

            LinearLayout.LayoutParams pasteTextLayout2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pasteTextLayout2Params.weight = 0;
            pasteTextLayout2.setLayoutParams(pasteTextLayout2Params);
            pasteTextLayout2.setOnClickListener(pasteActionListener);

            LinearLayout pasteTextParentLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResTextParentLayout);
            LinearLayout.LayoutParams pasteTextParentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pasteTextParentLayoutParams.weight = 0;
            pasteTextParentLayout.setLayoutParams(pasteTextParentLayoutParams);
            pasteTextParentLayout.setOnClickListener(pasteActionListener);

            LinearLayout pasteTextTotalLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResTextTotalParentLayout);
            LinearLayout.LayoutParams pasteTextTotalLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pasteTextTotalLayoutParams.weight = 0;
            pasteTextTotalLayout.setLayoutParams(pasteTextTotalLayoutParams);
            pasteTextTotalLayout.setOnClickListener(pasteActionListener);


            RelativeLayout menuLayout = (RelativeLayout) row.findViewById(R.id.oneWebdavResMenuBtnLayout);
            ImageView menuImageView = (ImageView) row.findViewById(R.id.oneWebdavResMenuBtn);
            // The close button clears the clipboard and calls this method again with null, which
            // just hides the row.
            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clipboard = null;
                    updateClipboardRow(clipboard);
                }
            };
            final String closeImageFormat = "@drawable;vmg_copy_cut_close_icon_scale=2.5f";
            Drawable closeImage = ResourceUtils.getDrawable(closeImageFormat);
            menuImageView.setImageDrawable(closeImage);
            menuImageView.setOnClickListener(closeListener);
            menuLayout.setOnClickListener(closeListener);

            TextView actionTextView = (TextView) row.findViewById(R.id.oneWebdavResCaptionTextView);
            ViewUtils.applyFont(actionTextView, activity);
            float actionTextFontSize = AppSettings.getCaptionFontSize();
            ViewUtils.setTextSize(actionTextView, actionTextFontSize);
            actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            actionTextView.setTypeface(actionTextView.getTypeface(), Typeface.BOLD);
            actionTextView.setSingleLine(true);
            actionTextView.setEllipsize(android.text.TextUtils.TruncateAt.END);

            String actionTxt = clipboard.isCut ? "Копировать" : "Вставить";
            actionTextView.setText(actionTxt);
        }
        pasteLayout.setVisibility(showRow ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the parent entry that updateList removed from the list as a separate row, bound with
     * the same callbacks as list rows; a null item hides the panel.
     */
    private void updateEmptyRow(FileItem item) {
        final boolean showRow = (item != null);
        if (copyPanel == null)
            return;

        if (showRow) {
            copyPanel.removeAllViews();
            View emptyRow = activity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, null);
            copyPanel.addView(emptyRow);

            FileListAdapter.ItemHolder emptyHolder = FileListAdapter.holderFor(emptyRow);
            FileListAdapter.bind(activity, item, emptyHolder, 0, 0, null, itemCallback, itemClickListener, false);
        }
        copyPanel.setVisibility(showRow ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the list is not bound or has no child views yet, for example before its
     * first layout.
     */
    public ScrollState captureScrollState() {
        if (fileListView == null)
            return null;
        int firstVisible = fileListView.getFirstVisiblePosition();
        View firstChild = fileListView.getChildAt(0);
        if (firstChild == null)
            return null;

        int topOffset = firstChild.getTop();
        return new ScrollState(firstVisible, topOffset);
    }

    /**
     * The key comes from the decoded current path, the same derivation updateList uses for lookup;
     * a null capture is stored and later counts as no saved state.
     */
    public void storeScrollState(boolean isRemove) {
        if (currentPath == null)
            return;
        PathUtils.UrlBuilderParts currentParts = new PathUtils.UrlBuilderParts();
        currentParts.parse(StringUtils.decode(currentPath));
        String key = currentParts.getKey();
        if (isRemove) {
            scrollStates.remove(key);
        } else {
            ScrollState state = captureScrollState();
            scrollStates.put(key, state);
        }
    }

    public void saveScrollState() {
        storeScrollState(false);
    }

    /**
     * Switches to a new location: replaces title, paths and selection, forgets the session so the
     * next listing adopts a new one, and starts loading the selection; items and scroll states are
     * left as they are.
     */
    private void applyState(String titleValue,
                            String rootPathValue,
                            String currentPathValue,
                            Stack<String> pathStackValue,
                            String sessionPathValue,
                            ArrayList<String> selectedPathsValue) {
        title = titleValue;
        rootPath = rootPathValue;
        currentPath = currentPathValue;
        pathStack = pathStackValue;

        if (pathStack == null || pathStack.size() == 0)
            pathStack = new Stack<String>();
        sessionPath = sessionPathValue;
        selectedPaths = selectedPathsValue;
        if (titleView != null)
            titleView.setText(titleValue);
        sessionId = -1;
        initialized = false;
        loadSelection();
    }

    /**
     * Builds the items at the call, then does all list and view work in a Runnable passed to
     * BaseActivity.runOnUi.
     */
    private void updateList(ArrayList<WebDavListing.Entry> entries, final String currentUrl, String rootUrl, final String newSessionPath) {
        final ArrayList<FileItem> newList = buildItems(entries, currentUrl, newSessionPath);
        final boolean hasItems = (newList != null && newList.size() > 0);
        Runnable runTask = new Runnable() {
            @Override
            public void run() {
                FileItem itemToHide = null;
                WebDavFilesView.this.items.clear();
                if (hasItems) {
                    // A parent entry in first position is taken out of the list so it can appear
                    // in the separate copy panel row instead.
                    itemToHide = newList.get(0);
                    if ((itemToHide != null) && (itemToHide.isParentEntry())) {
                        newList.remove(itemToHide);
                    } else
                        itemToHide = null;
                }

                // Every new listing is sorted by name ascending, and sortList also sets sortMode
                // back to 0, so an earlier sort choice is not kept across loads.
                sortList(newList, 0);
                WebDavFilesView.this.items.addAll(newList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // The parent row is kept only when its URL lies within sessionPath, so it is not
                // offered above the session's base.
                if ((itemToHide != null) && 
                		!isSubPathOf(itemToHide.url, sessionPath))
                    itemToHide = null;
                if (itemToHide != null) {
                    String rootTitle = StringUtils.decode(currentUrl);
                    rootTitle = PathStrings.normalize(rootTitle);
                    // For an owner-bound location the row is titled with the last path segment;
                    // otherwise ResourceStrings supplies a display name.
                    if (folderId > 0 && folderType > 0) {
                        PathUtils.UrlBuilderParts rootParts = new PathUtils.UrlBuilderParts();
                        rootParts.parse(rootTitle);
                        rootTitle = rootParts.getLastSegment();
                    } else
                        rootTitle = ResourceStrings.getDisplayName(rootTitle);
                    itemToHide.name = rootTitle;
                }

                updateEmptyRow(itemToHide);
                updateClipboardRow(clipboard);
                // currentPath advances only on a non-empty listing, so an empty result keeps the
                // previous folder as the reload target.
                if (hasItems) {
                    currentPath = currentUrl;
                }

                boolean hasAny = (newList.size() > 0);
                int visibility = hasItems ? View.GONE : View.VISIBLE;
                emptyLayout.setVisibility(visibility);

                visibility = hasItems ? View.VISIBLE : View.GONE;
                contentLayout.setVisibility(visibility);

                if (hasItems) {
                    PathUtils.UrlBuilderParts currentParts = new PathUtils.UrlBuilderParts();
                    currentParts.parse(StringUtils.decode(currentPath));
                    String key = currentParts.getKey();
                    // A saved state is used once and removed: position 30 saved with 12 items now
                    // gives row 11 at offset 0, while position 5 keeps its offset.
                    ScrollState state = scrollStates.get(key);
                    if (state != null) {
                        int first = state.position;
                        int offset = 0;
                        // a position past the end is clamped and restored without offset
                        if (first > 0 && first >= items.size())
                            first = items.size() - 1;
                        else
                            offset = state.offset;
                        restoreScrollPosition(first, offset);
                        scrollStates.remove(key);
                    } else {
                        restoreScrollPosition(0, 0);
                    }
                }
                // hasAny counts the list after the parent entry is removed, so a folder holding
                // only its parent entry shows the empty layout even though hasItems is true.
                updateEmptyView(hasItems, "Файлов нет");
                String emptyTitle = hasAny ? "Файлов нет" : "Файлов нет";
                setEmptyState(hasAny, emptyTitle);
            }
        };

        BaseActivity.runOnUi(activity, runTask);
    }

    /**
     * Sorts a copy and writes it back under a lock on items, so the adapter is notified once with
     * the full new order; redraw jumps to the first row.
     */
    final void sortItems(final int sortMode, final boolean redraw) {
        if (items == null)
            return;
        synchronized (items) {
            ArrayList<FileItem> newList = new ArrayList<FileItem>();
            newList.addAll(items);
            sortList(newList, sortMode);
            items.clear();
            items.addAll(newList);

            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (redraw && fileListView != null)
                fileListView.setSelection(0);
        }
    }

    /**
     * The mode is recorded before the empty check, so the menu follows the choice even for an
     * empty folder; an unknown mode sorts by name ascending but is still stored.
     */
    private void sortList(ArrayList<FileItem> list, int _sortMode) {
        this.sortMode = _sortMode;
        if (list == null || list.size() == 0)
            return;
        Comparator<FileItem> comparator = null;
        switch (_sortMode) {
            case 0: {
                comparator = new NameAscComparator();
                break;
            }
            case 1: {
                comparator = new NameDescComparator();
                break;
            }
            case 2: {
                comparator = new SizeAscComparator();
                break;
            }
            case 3: {
                comparator = new SizeDescComparator();
                break;
            }
            case 4: {
                comparator = new DateAscComparator();
                break;
            }
            case 5: {
                comparator = new DateDescComparator();
                break;
            }
            default:
                comparator = new NameAscComparator();
                break;
        }
        // Collections.sort is stable, so items equal under the comparator keep their listing
        // order.
        Collections.sort(list, comparator);
    }

    /**
     * Returns a Row for the id, or null when the row does not apply here; an id without a case
     * leaves the text empty and also yields null. Location rows 3 to 8 carry the element that
     * performAction switches to.
     */
    public ItemMenuRows.Row createMenuItem(int rowType) {
        String text = "";
        String iconFormat = null;
        boolean addCaption = false;
        ElementCodec element = null;

        switch (rowType) {
            case 0:
                text = StringUtils.getString(activity, R.string.action_webdav_upload_file);
                break;
            case 1:
                text = StringUtils.getString(activity, R.string.action_webdav_create_folder);
                addCaption = true;
                break;
            case 2:
                text = StringUtils.getString(activity, R.string.action_webdav_show_all_downloads);
                addCaption = true;
                break;
            case 3:
                // Rows 3 to 5 need a group-type folder that is not the current user's own.
                if (folderType == 2 && folderId != CurrentUser.getId()) {
                    ElementCodec groupElement = ElementFactory.create(folderId, folderType);
                    element = groupElement;
                    String groupTitle = ElementTabsController.getElementTitle(groupElement);
                    text = String.format("Общие файлы с \"%s\"", groupTitle);
                } else
                    return null;
                break;
            case 4:
                if (folderType == 2 && folderId != CurrentUser.getId()) {
                    ElementCodec groupElement = ElementFactory.create(folderId,
                            folderType);
                    element = groupElement;
                    String groupTitle = ElementTabsController.getElementTitle(groupElement);
                    text = String.format("Файлы \"%s\"", groupTitle);
                } else
                    return null;
                break;
            case 5:
                if (folderType == 2 && folderId != CurrentUser.getId()) {
                    Contact userItem = (Contact) ElementFactory.create(folderId, folderType);
                    if (userItem != null) {
                        ElementCodec departmentElement = userItem.parent;
                        // A missing department, or one isElementAvailable rejects, hides the row.
                        if (departmentElement == null || !BaseActivity.isElementAvailable(departmentElement.getId(), departmentElement.getType()))
                            return null;
                        element = departmentElement;
                        String departmentTitle = departmentElement.getTitle();
                        text = String.format("Файлы отдела \"%s\"", departmentTitle);
                    } else
                        return null;
                } else
                    return null;
                break;
            case 6:
                ElementCodec departmentElement;
                Contact meItem = CurrentUser.getCurrent();
                if (meItem != null) {
                    departmentElement = meItem.parent;
                    if (departmentElement == null || !BaseActivity.isElementAvailable(departmentElement.getId(), departmentElement.getType()))
                        return null;
                    element = departmentElement;
                    String departmentTitle = departmentElement.getTitle();
                    text = String.format("Файлы отдела \"%s\"", departmentTitle);
                } else
                    return null;
                break;
            case 7:
                departmentElement = ElementKinds.getRoot();
                if (departmentElement == null)
                    return null;
                element = departmentElement;
                String departmentTitle = departmentElement.getTitle();
                String ownerKind = null;
                // Community accounts or networks get the community wording, all others the
                // organisation wording.
                if (AccountFlags.isCommunityAccount() || AccountFlags.isCommunityNetwork())
                    ownerKind = "сообщества";
                else
                    ownerKind = "организации";
                text = String.format("Файлы %s \"%s\"", ownerKind, departmentTitle);
                break;
            case 8:
                departmentElement = CurrentUser.getCurrent();
                if (departmentElement == null)
                    return null;
                element = departmentElement;
                text = "Мои файлы";
                break;
            case 9:
                text = "Показывать дату и размер";
                break;
            case 10:
                iconFormat = "@drawable;vmg_arrow_up_outline";
                // Sort captions start with two tabs so they sit indented under the sort row; the
                // up or down arrow icon tells the two directions apart.
                text = "\t\tпо имени";
                break;
            case 11:
                iconFormat = "@drawable;vmg_arrow_down_outline";
                text = "\t\tпо имени";
                break;
            case 12:
                iconFormat = "@drawable;vmg_arrow_up_outline";
                text = "\t\tпо размеру";
                break;
            case 13:
                iconFormat = "@drawable;vmg_arrow_down_outline";
                text = "\t\tпо размеру";
                break;
            case 14:
                iconFormat = "@drawable;vmg_arrow_up_outline";
                text = "\t\tпо дате";
                break;
            case 15:
                iconFormat = "@drawable;vmg_arrow_down_outline";
                text = "\t\tпо дате";
                break;
            case 16:
                iconFormat = null;
                text = "Сортировать";
                // Row 16 gets a caption only when location rows follow it, using the same test as
                // FileMenuClickListener.
                addCaption = (folderType == 2 && folderId > 0);
                break;
        }
        if (text.length() == 0)
            return null;

        ItemMenuRows.Row menuRow = new ItemMenuRows.Row(text, rowType, addCaption, null, iconFormat);
        menuRow.element = element;
        return menuRow;
    }

    /**
     * Adds the built row to parent and returns its width measured without constraints; returns 0
     * without adding anything when parent, row or the built view is null.
     */
    public int measureMenuRow(Context context,
                              LinearLayout parent,
                              ItemMenuRows.Row row,
                              View.OnClickListener clickListener,
                              ItemMenuRows.Holder tabsController,
                              int themeColor) {
        if (parent == null || row == null)
            return 0;
        View rowView = ItemMenuRows.createRowView(context,
                row,
                clickListener,
                tabsController,
                themeColor,
                row.showTopDivider,
                row.showBottomDivider,
                row.firstInGroup);
        if (rowView == null)
            return 0;
        parent.addView(rowView);
        rowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return rowView.getMeasuredWidth();
    }

    /**
     * Switches the view to the location named by actionId, for elem or, when elem is null, for
     * this folder's owner. The tab icon is updated first, even when the switch is then skipped
     * because the id repeats, the folder is not type 2, or action 2 is asked for the user's own
     * folder.
     */
    public void performAction(int actionId, String currentUrl, String rootUrl, String sessionPath, ElementCodec elem) {
        if (actionId < 0)
            return;
        if (activity != null) {
            ElementTabsController tabsController = null;
            if (activity instanceof OtherUserActivity) {
                tabsController = ((OtherUserActivity) activity).tabsController;
            } else if (activity instanceof OneElementActivity) {
                tabsController = ((OneElementActivity) activity).elementController;
            }
            if (tabsController != null)
                tabsController.updatePublicFilesIcon(actionId);
        }

        if (lastAction == actionId)
            return;

        if (folderType != 2)
            return;
        if (folderId == CurrentUser.getId() && actionId == 2)
            return;
        int _folderId = folderId;
        int _folderType = folderType;
        if (elem != null) {
            _folderId = elem.getId();
            _folderType = elem.getType();
        }
        if (rootUrl == null)
            rootUrl = currentUrl;
        // ContextPaths supplies paths and title for the target; with no currentUrl the last
        // selected path becomes both current and root, e.g. selected [a, b] gives b.
        ArrayList<String> selected = ContextPaths.getPaths(_folderId, _folderType, actionId);
        if (currentUrl == null && selected != null && selected.size() > 0) {
            currentUrl = selected.get(selected.size() - 1);
            rootUrl = currentUrl;
        }
        if (sessionPath == null)
            sessionPath = currentUrl;

        String title = ContextPaths.getTitle(_folderId, _folderType, actionId);
        // Argument order matters here: currentUrl fills rootPath and rootUrl fills currentPath in
        // applyState.
        applyState(title, currentUrl, rootUrl, null, sessionPath, selected);
        lastAction = actionId;
        savedFolderId = _folderId;
        savedFolderType = _folderType;
    }

    /**
     * Returns true when the message was consumed; messages for tags not in pendingTasks return
     * false so other handlers can see them.
     */
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case DownloadStore.MSG_RESULT: {
                DownloadStore.ResourceTask resourceTask;
                // With no pending task no tag can match, so the message is passed on untouched.
                if (pendingTasks.size() == 0)
                    return false;
                final DownloadStore.ActionResult actionResult;
                String taskKey = null;
                String message = null;

                Object obj = msg.obj;
                if (obj != null && ((obj instanceof DownloadStore.ActionResult) || (obj instanceof DownloadStore.ResourceTask))) {
                    // A ResourceTask instead of an ActionResult means credentials are needed: the
                    // dialog is shown and, on result 0 with both login and password, a config is
                    // added and the task retried under a new tag.
                    boolean isCredentialsRequest = (obj instanceof DownloadStore.ResourceTask);
                    if (!isCredentialsRequest) {
                        actionResult = (DownloadStore.ActionResult) obj;
                        taskKey = actionResult.tag;
                    } else {
                        actionResult = null;
                        resourceTask = (DownloadStore.ResourceTask) obj;
                        taskKey = resourceTask.tag;
                    }

                    // The tag is removed before acting, so a second result for the same tag is
                    // ignored.
                    if (taskKey != null && pendingTasks.contains(taskKey)) {
                        pendingTasks.remove(taskKey);
                    } else {
                        return false;
                    }

                    if (isCredentialsRequest) {
                        final DownloadStore.ResourceTask savedCreds = (DownloadStore.ResourceTask) obj;
                        final WebdavCredentialsDialog.CredentialsCallback credsCallback = new WebdavCredentialsDialog.CredentialsCallback() {
                            @Override
                            public void onCredentialsEntered(int result, String login, String password) {
                                if (result == 0) {
                                    if (!StringUtils.isEmpty(login) && !StringUtils.isEmpty(password)) {
                                        ResourceStrings.ResourceConfig newConfig = new ResourceStrings.ResourceConfig("", "webdav", login, password);
                                        ResourceStrings.addConfig(newConfig);

                                        AsyncTask loadTask = DownloadStore.createRetryTask(savedCreds, newTaskTag());
                                        if (loadTask != null)
                                            loadTask.execute(new Void[0]);
                                    }

                                }
                            }
                        };
                        WebdavCredentialsDialog.show(activity, credsCallback);
                        return true;
                    } else {
                        // A non-zero error code shows the task's own message or, when it has none,
                        // DownloadStore's text for the code.
                        int errorCode = actionResult.errorCode;
                        if (errorCode != 0) {
                            message = actionResult.errorMessage;
                            if (message == null)
                                message = DownloadStore.getErrorText(errorCode);
                        } else {
                            switch (actionResult.action) {
                                case 0: {
                                    DownloadStore.UserProvider userProvider = new DownloadStore.UserProvider() {
                                        @Override
                                        public String getTaskTag() {
                                            return newTaskTag();
                                        }
                                    };
                                    // Follow-up tasks started while opening the file take their
                                    // tags from newTaskTag, so their results come back here too.
                                    return DownloadStore.openFile(actionResult, activity, userProvider);
                                }
                                case 1:
                                case 6:
                                    if (actionResult.entries != null) {
                                        // The first listing after refresh or applyState fixes
                                        // sessionId and resolves sessionPath against it.
                                        if (!initialized) {
                                            initialized = true;
                                            sessionId = actionResult.sessionId;
                                            sessionPath = ResourceStrings.resolveUrl(sessionPath, sessionId);
                                        }
                                        // Only action 1 pushes the parent URL for goBack; action 6
                                        // lists without growing the stack.
                                        if (actionResult.action == 1) {
                                            String pathKey = actionResult.parentUrl;
                                            if (pathKey != null) {
                                                pathStack.push(pathKey);
                                            }
                                        }
                                        ResourceStrings.ResourceConfig config = ResourceStrings.getConfig(sessionId);
                                        // message is still null on this path, so rootPath stays
                                        // null unless a config exists; it reaches buildItems as
                                        // the selected URL.
                                        String rootPath = message;
                                        if (config != null)
                                            rootPath = config.getRootUrl();

                                        String url = actionResult.url;
                                        url = ResourceStrings.resolveUrl(url, sessionId);

                                        updateList(actionResult.entries, url, actionResult.url,
                                                rootPath);
                                        return true;
                                    }
                                    // A listing result without entries turns into an error toast.
                                    message = "Не удалось получить содержимое папки";
                                    break;
                                case 2:
                                    uploadFile(actionResult.fileUri);
                                    break;
                                case 4:
                                    Toast.makeText(activity, "Папка успешно создана", Toast.LENGTH_LONG).show();
                                    // After create, upload, copy, move, delete or rename the
                                    // current folder is reloaded to show the change.
                                    openPath(currentPath);
                                    break;
                                case 5:
                                    return DownloadStore.handleDownload(actionResult, activity, true);
                                case 3:
                                    FileHistory.register(actionResult.uploadInfo);
                                    Toast.makeText(activity, "Файл успешно загружен", Toast.LENGTH_LONG).show();
                                    openPath(currentPath);
                                    break;
                                case 9: {
                                    Toast.makeText(activity, "Скопировано", Toast.LENGTH_LONG).show();
                                    openPath(currentPath);
                                    break;
                                }
                                case 10: {
                                    Toast.makeText(activity, "Перемещено", Toast.LENGTH_LONG).show();
                                    // A finished move also clears the clipboard and hides the
                                    // paste row.
                                    clipboard = null;
                                    updateClipboardRow(clipboard);
                                    openPath(currentPath);
                                    break;
                                }
                                case 7: {
                                    String deletedText = (actionResult.isFolder) ? "Папка успешно удалена" : "Файл успешно удален";
                                    Toast.makeText(activity, deletedText, Toast.LENGTH_LONG).show();
                                    openPath(currentPath);
                                    break;
                                }
                                case 8: {
                                    Toast.makeText(activity, "Ресурс успешно переименован", Toast.LENGTH_LONG).show();
                                    openPath(currentPath);
                                    break;
                                }

                            }
                        }

                    }
                } else {
                    // A null or unrelated object produces a generic error toast.
                    message = "Ошибка операции с публичными файлами";
                }
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
            case DownloadStore.MSG_PROGRESS: {
                String progressKey = null;
                if (msg.obj != null && (msg.obj instanceof String)) {
                    progressKey = (String) msg.obj;
                } else {
                    return false;
                }
                if (!pendingTasks.contains(progressKey))
                    return false;
                // arg2 of 0 shows the loading indicator; any other value hides it.
                boolean isLoading = (msg.arg2 == 0);
                setLoading(isLoading);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Re-places a showing overflow popup at the anchor, recapping its height to the space below:
     * anchor bottom 1700 with menuOffsetY 400 on a 1920 px screen gives 220. A width of -1 keeps
     * the current width, and exceptions are swallowed.
     */
    final void updateMenuPosition() {
        try {
            PopupWindow popup = menuPopup;
            if (popup == null || !popup.isShowing())
                return;
            if (anchorView == null)
                return;
            Rect anchorRect = new Rect();
            anchorView.getGlobalVisibleRect(anchorRect);
            int popupDownY = anchorRect.bottom + menuOffsetY;
            Point screenSize = activity.getScreenSize();
            int updateOffset = menuOffsetY;
            if (screenSize.y < popupDownY)
                updateOffset = screenSize.y - anchorRect.bottom;
            menuPopup.update(anchorRect.right - menuWidth, anchorRect.bottom, -1, updateOffset);
        } catch (Exception ex) {
        }
    }

    public void refreshMenu() {
        updateMenuPosition();
    }

    /**
     * Uploads a picked file into the current folder, asking first when a file of that name is
     * already listed; a missing file or name ends in a toast.
     */
    public void uploadFile(Uri pickedFile) {
        LogUtils.debug("WDPFC", "doOnFileUpload>");

        final String missingFileError = "Не выбран файл для загрузки";
        String error = null;
        if (pickedFile == null) {
            error = missingFileError;
        } else {
            String curUrl = currentPath;
            LogUtils.debug("WDPFC", "doOnFileUpload> curUrl = " + curUrl);

            String fileTitle = DownloadStore.getFileName(pickedFile);
            final String uploadName = fileTitle;
            String fileTitle2 = uploadName;
            try {
                // Slashes are removed so the name forms one path segment, e.g. a/b.txt becomes
                // ab.txt.
                if (fileTitle != null)
                    fileTitle2 = fileTitle.replace("/", "");
            } catch (Exception ex) {
            }
            boolean fileAlreadyExists = false;

            if (StringUtils.isEmpty(fileTitle) || StringUtils.isEmpty(fileTitle2)) {
                error = "Не задано имя файла для загрузки";
            } else {
                if (items != null) {
                    for (int i = 0; i < items.size(); ++i) {
                        FileItem item = items.get(i);
                        // Only files are compared, so a folder of the same name does not trigger
                        // the overwrite prompt; the raw and stripped names both count as a match.
                        if (item == null || item.isDirectory())
                            continue;
                        if (fileTitle.equals(item.name)
                                || fileTitle2.equals(item.name)) {
                            fileAlreadyExists = true;
                            break;
                        }
                    }
                }
                LogUtils.debug("WDPFC", "doOnFileUpload> fileAlreadyExists " + String.valueOf(fileAlreadyExists));

                // A slash is added only when missing: …/docs and report.pdf give
                // …/docs/report.pdf, and …/docs/ gives the same.
                String backSlash = curUrl.endsWith("/") ? "" : "/";
                String filePath = String.format("%s%s", curUrl, backSlash + fileTitle2);
                final String fileUrl = filePath;
                final String _fileTitle = fileTitle;
                final Uri uploadFile = pickedFile;
                LogUtils.debug("WDPFC", String.format("doOnFileUpload> filePath=%s uri=%s", filePath, uploadFile.toString()));

                if (fileAlreadyExists) {
                    String msg = "Файл с таким именем уже существует. Перезаписать его?";
                    DialogInfo dialogData = new DialogInfo("Общие файлы", msg, 2, -1);

                    DialogInfo.ConfirmCallback confirmCallback = new DialogInfo.ConfirmCallback() {
                        @Override
                        public void onResult(DialogInfo dialogInfo, int result) {
                            // Only result 2 starts the overwriting upload; any other answer
                            // uploads nothing.
                            if (result == 2) {
                                DownloadStore.UploadTask uploadTask = new DownloadStore.UploadTask(fileUrl,
                                        uploadFile, sessionId, _fileTitle,
                                        activity.getTaskOwner(),	newTaskTag());
                                uploadTask.execute(new Void[0]);
                            }
                        }
                    };

                    DialogActivity.showDialog(activity, dialogData, confirmCallback, false);

                } else {
                    DownloadStore.UploadTask uploadTask = new DownloadStore.UploadTask(fileUrl,
                            uploadFile, sessionId,
                            uploadName,
                            activity.getTaskOwner(),
                            newTaskTag());
                    uploadTask.execute(new Void[0]);
                }
            }
        }
        if (error != null) {
            LogUtils.debug("WDPFC", "doOnFileUpload>" + error);
            Toast.makeText(this.activity, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the scroll position and forgets every pending tag, so results or progress still
     * arriving are ignored by handleMessage; the loading indicator is hidden.
     */
    public void cancelAll() {
        saveScrollState();
        pendingTasks.clear();
        setLoading(false);
    }


    /**
     * Reloads from scratch and forgets the session so the next listing adopts a new one. On the
     * first call with no currentPath the selected paths load instead; later calls always reopen
     * currentPath.
     */
    public void refresh() {
        sessionId = -1;
        initialized = false;
        boolean needOpen = true;
        if (firstLoad) {
            needOpen = (currentPath != null);
            firstLoad = false;
        }
        if (needOpen) {
            openPath(currentPath);
        } else
            loadSelection();
    }

    public void release() {

    }

    /**
     * Tags join this object's toString with the current time in milliseconds and are registered as
     * pending at once; two tags made in the same millisecond are equal and share one set entry.
     */
    public String newTaskTag() {
        String result = String.format("%s_%s",
                toString(),
                String.valueOf(System.currentTimeMillis()));
        pendingTasks.add(result);
        return result;
    }

    /**
     * Pops the previous folder and reopens it; returns false when the stack is empty or the popped
     * entry is null.
     */
    public boolean goBack() {

        if (pathStack.size() > 0) {
            String backPath = pathStack.pop();
            if (backPath != null) {
                openPath(backPath);
                return true;
            }

        }
        return false;
    }

    /**
     * Stores the views and styles them at once through initViews; calling it again restyles them
     * and creates a new adapter when a list view is given.
     */
    public void bindViews(LinearLayout listContainer,
                           LinearLayout contentLayout,
                           LinearLayout copyLayout,
                           LinearLayout pasteLayout,
                           ListView fileListView,
                           LinearLayout emptyLayout,
                           LinearLayout headerLayout,
                           TextView emptyTitleView,
                           TextView titleView,
                           ImageView anchorView,
                           LinearLayout pathBarLayout,
                           LinearLayout messageLayout,
                           TextView messageView,
                           RelativeLayout actionLayout,
                           ImageView uploadButton,
                           LinearLayout loadingLayout,
                           ImageView loadingIcon) {
        this.listContainer = listContainer;
        this.contentLayout = contentLayout;
        this.copyPanel = copyLayout;
        this.pasteLayout = pasteLayout;
        this.fileListView = fileListView;
        this.emptyLayout = emptyLayout;
        this.headerLayout = headerLayout;
        this.emptyTitleView = emptyTitleView;
        this.titleView = titleView;
        this.anchorView = anchorView;
        this.pathBarLayout = pathBarLayout;
        this.messageLayout = messageLayout;
        this.messageView = messageView;
        this.actionLayout = actionLayout;
        this.uploadButton = uploadButton;
        this.loadingLayout = loadingLayout;
        this.loadingIcon = loadingIcon;
        initViews();
    }


    /**
     * Posting defers the jump until the list has handled its pending layout; from API 21 the pixel
     * offset is kept, otherwise only the row index.
     */
    public void restoreScrollPosition(final int first, final int offset) {
        if (fileListView == null)
            return;
        fileListView.post(new Runnable() {
            @Override
            public void run() {
                if (ProcessInfo.isApiAtLeast(21)) {
                    fileListView.setSelectionFromTop(first, offset);
                } else
                    fileListView.setSelection(first);
            }
        });
    }

    /**
     * Shows the empty layout only when there are no items and sets its title, using an empty
     * string for a null text.
     */
    public void setEmptyState(boolean hasItems, String emptyText) {
        if (emptyLayout != null) {
            int visibility = hasItems ? View.GONE : View.VISIBLE;
            emptyLayout.setVisibility(visibility);
        }
        if (emptyTitleView != null) {
            emptyTitleView.setText(StringUtils.orDefault(emptyText, ""));
        }
    }

    /**
     * With items the list container shows and the path bar hides, and the reverse without; a null
     * message shows the default unavailable text.
     */
    public void updateEmptyView(boolean hasItems, String message) {
        int visibility = hasItems ? View.VISIBLE : View.GONE;
        if (listContainer != null)
            listContainer.setVisibility(visibility);
        visibility = hasItems ? View.GONE : View.VISIBLE;
        if (pathBarLayout != null)
            pathBarLayout.setVisibility(visibility);
        if (messageView != null) {
            String placeholder = "Общие файлы недоступны";
            String text = message;
            if (text == null)
                text = placeholder;
            messageView.setText(text);
        }
    }

    /**
     * Runs the 444 ms show or hide animation on the icon and toggles the layout; does nothing
     * until both loading views are bound.
     */
    public void setLoading(boolean isLoading) {
        if (loadingLayout == null || loadingIcon == null)
            return;
        int animDurationMs = 444;

        if(isLoading) {
            AnimatorManager.updateTarget(animDurationMs, loadingIcon, true, "wdpfc.load->show", this);
        } else {
            AnimatorManager.updateTarget(animDurationMs, loadingIcon, false, "wdpfc.load->hide", this);
        }

        int visibility = isLoading ? View.VISIBLE : View.GONE;
        loadingLayout.setVisibility(visibility);

    }
}
