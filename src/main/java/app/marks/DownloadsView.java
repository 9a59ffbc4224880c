/*
 * Keeps the list of downloaded files in step with the download database, the cache directory and
 * the running download tasks, and shows that list with open, open-with and delete actions. Code
 * that starts a download registers it through addFileTask or addStreamTask, which put the task
 * into a static map, insert a database row and send message 179. cancelFileTask and
 * cancelStreamTask update or delete the row and drop the task from the map. handleMessage answers
 * 179 by rebuilding the list. bindViews must run before the list can be shown, because the adapter
 * is created only there.
 */
package app.marks;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.FileListAdapter2;

import app.ui.BackgroundHelper;
import app.ui.DownloadStore;
import app.ui.ListStyler;
import app.ui.LogUtils;
import app.ui.MessageActions;
import app.ui.PopupMenu;
import app.ui.ResourceUtils;
import app.ui.Task;
import app.ui.TaskCache;
import app.ui.ViewUtils;

import app.db.DatabaseHelper;
import app.db.ElementRepository;

import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.CameraUtils;
import ru.talvovan.app_288000054410.utils.DialogInfo;

public class DownloadsView {

    // Running download tasks by key
    public static HashMap<String, Task> fileTasks = new HashMap<>();
    /**
     * Stream downloads keyed by the StreamTask's own key; loadItems looks up a stream row's
     * comment column in this map to decide whether the download is still running.
     */
    public static HashMap<String, Task> streamTasks = new HashMap<>();

    /**
     * Used as the context for views, dialogs, toasts and intents, and as the target of runOnUi in
     * reloadItems.
     */
    private BaseActivity activity;
    /**
     * The adapter built in setupViews holds this same list object, so reloadItems must clear and
     * refill it in place rather than assign a new list, or the adapter would keep showing stale
     * rows.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    private FileListAdapter2 adapter;

    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private ListView listView;
    private LinearLayout emptyView;
    private LinearLayout footerLayout;
    private TextView titleView;

    /**
     * The clear button and its container both trigger the same confirm-and-clear handler; the
     * container is also hidden or shown by updateVisibility depending on whether the list has
     * items.
     */
    private TextView clearButton;
    private LinearLayout clearContainer;

    public DownloadsView(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only for message 179, the value that addFileTask, addStreamTask and
     * cancelFileTask send, so other messages are left for other handlers.
     */
    public boolean handleMessage(android.os.Message msg) {
        if (msg.what == 179) {
            reloadItems();
            return true;
        }
        return false;
    }

    /**
     * Loads the list once; the flag is set before reloadItems runs, so a second call made during
     * or after the first load does nothing.
     */
    public void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            reloadItems();
        }
    }

    public void onPause() {
    }

    private boolean loaded = false;

    /**
     * All views may be null; each step in setupViews and updateVisibility checks its own view, so
     * a caller can bind only some of them.
     */
    public void bindViews(LinearLayout headerLayout, LinearLayout contentLayout, LinearLayout clearContainer,
                          TextView clearButton, ListView listView, LinearLayout emptyView, 
                          LinearLayout footerLayout, TextView titleView) {
        this.headerLayout = headerLayout;
        this.contentLayout = contentLayout;
        this.clearContainer = clearContainer;
        this.clearButton = clearButton;
        this.listView = listView;
        this.emptyView = emptyView;
        this.footerLayout = footerLayout;
        this.titleView = titleView;

        setupViews();
    }
    
    /**
     * The footer padding is the title's text size in pixels, or 0 when there is no title view.
     */
    private void setupViews() {
        float scale = 1.0f;
        int idialogWidth = 0;
        // Apply settings
        if (titleView != null) {
            scale = AppSettings.getTextScale();
            ViewUtils.applyFont(titleView, activity);
            ViewUtils.setTextScale(titleView, scale);
            idialogWidth = (int) titleView.getTextSize();
        }
        if (footerLayout != null) {
            footerLayout.setPadding(idialogWidth,idialogWidth,idialogWidth,idialogWidth);
            footerLayout.setBackground(null);
        }
        
        // Clear button click handler
        View.OnClickListener clearHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // With an empty list the click only hides the container and no dialog appears; if
                // the container is null, the dialog is shown even for an empty list.
                if ((items == null || items.size() == 0) && clearContainer != null) {
                    clearContainer.setVisibility(View.GONE);
                    return;
                }
                
                // Show confirmation dialog
                DialogInfo dlg = new DialogInfo(
                    "Загруженные файлы",
                    "Очистить папку загруженных файлов?",
                    2,
                    -1
                );
                
                // The callback acts only when the result is 2, the same value passed as the third
                // DialogInfo argument.
                DialogActivity.showDialog(activity, dlg, new DialogInfo.ConfirmCallback() {
                    @Override
                    public void onResult(DialogInfo dialog, int result) {
                        if (result == 2) {
                            // Clears files on disk, then the task cache and the download table,
                            // and only then reloads, so loadItems sees no rows and no files; the
                            // static task maps are left as they are.
                            deleteAllDownloads();
                            TaskCache.clearAll();
                            ElementRepository.DownloadDb.clearAll();
                            reloadItems();
                        }
                    }
                }, false);
            }
        };

        if (clearButton != null && activity != null) {
            // A fresh mutated copy of the drawable is made so changes to this button's background
            // do not reach other views sharing the same drawable resource.
            Drawable rect = ResourceUtils.getDrawable(activity, R.drawable.rounded_bg_for_mark_alarm_cancel_btn);
            if (rect != null) {
                Drawable d = rect.getConstantState().newDrawable().mutate();
                BackgroundHelper.setBackground(clearButton, d);
            }

            ViewUtils.applyFont(clearButton, activity);
            clearButton.setTextColor(Color.parseColor("#FFFFFF"));
            ViewUtils.setBoldText(clearButton);
            clearButton.setTypeface(clearButton.getTypeface(), Typeface.BOLD);

            // Padding is 5 dp vertically and 20 dp horizontally, converted to pixels for the
            // current screen.
            int pad = ViewUtils.dpToPx(5.0F, activity);
            clearButton.setPadding(pad*4, pad, pad*4, pad);
            clearButton.setOnClickListener(clearHandler);
        }        
        if (clearContainer != null) {
            // The container gets the same handler so a tap anywhere on it works, and it starts
            // hidden until updateVisibility finds items.
            clearContainer.setOnClickListener(clearHandler);
            clearContainer.setVisibility(View.GONE);
        }
        
        // Setup list
        if (listView != null) {
            // Click handler
            final View.OnClickListener clickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's tag is expected to be the FileItem the adapter put there; a tag of
                    // another type fails the cast, leaves item null and does nothing.
                    if (view == null || view.getTag() == null) {
                        return;
                    }
                    FileItem item = null;
                    try {
                        item = (FileItem) view.getTag();
                    } catch (Exception e) {
                        // ignore
                    }
                    // Only items with an existing file and type 1 open; loadItems gives type 1 to
                    // cache files, while database rows carry their state as type.
                    if (item != null && item.isOpenable()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(item.file));
                            // The read grant lets the receiving app read the content URI built for
                            // the file.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            BaseActivity.startActivitySafely(activity, intent, "wddfc:open_file");
                        } catch (Exception e) {
                            LogUtils.logException(e);
                            android.widget.Toast.makeText(activity,
                                "Ошибка при открытии файла", android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
            
            // Context menu handler
            final View.OnClickListener longClickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == null || view.getTag() == null) {
                        return;
                    }
                    FileItem item = null;
                    try {
                        item = (FileItem) view.getTag();
                    } catch (Exception e) {
                        // ignore
                    }
                    if (item == null) {
                        return;
                    }
                    
                    // For items that are not openable this list stays empty, yet PopupMenu.show
                    // below is still called with it.
                    ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<PopupMenu.MenuItem2>();
                    
                    if (item.isOpenable()) {
                        final FileItem fi = item;
                        menuItems.add(new PopupMenu.MenuItem2(
                            "@drawable;vmg_empty",
                            StringUtils.getString(R.string.action_downloaded_file_open),
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The file is checked again at tap time because it may have
                                    // been deleted between showing the menu and choosing the
                                    // entry.
                                    if (fi.file == null || !fi.file.exists()) {
                                        return;
                                    }
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(fi.file));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        BaseActivity.startActivitySafely(activity, intent, "wddfc:open_file");
                                    } catch (Exception e) {
                                        LogUtils.logException(e);
                                        android.widget.Toast.makeText(activity,
                                            "Ошибка при открытии файла", android.widget.Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        ));
                        menuItems.add(new PopupMenu.MenuItem2(
                            "@drawable;vmg_empty",
                            StringUtils.getString(R.string.action_downloaded_file_open_with),
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (fi.file == null || !fi.file.exists()) {
                                        return;
                                    }
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForFile(fi.file));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Wrapping the intent in a chooser makes the system ask
                                        // which app to use every time instead of using a default
                                        // handler.
                                        Intent chooser = Intent.createChooser(intent, "Открыть с помощью");
                                        BaseActivity.startActivitySafely(activity, chooser, "wddfc:open_file");
                                    } catch (Exception e) {
                                        LogUtils.logException(e);
                                        android.widget.Toast.makeText(activity,
                                            "Ошибка при открытии файла", android.widget.Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        ));
                        // Delete is offered only when fromCache is false; loadItems passes false
                        // for cache files and the stream flag for database rows, so stream rows
                        // never get it.
                        if (!item.fromCache) {
                            menuItems.add(new PopupMenu.MenuItem2(
                                "@drawable;vmg_empty;vmg_context_menu_delete",
                                StringUtils.getString(R.string.action_downloaded_file_delete),
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (fi.file == null || !fi.file.exists()) {
                                            return;
                                        }
                                        
                                        DialogInfo confirmDialog = new DialogInfo(
                                            "Загруженные файлы",
                                            "Удалить файл?",
                                            2,
                                            -1
                                        );
                                        
                                        DialogActivity.showDialog(activity, confirmDialog,
                                            new DialogInfo.ConfirmCallback() {
                                                @Override
                                                public void onResult(DialogInfo dialog, int result) {
                                                    if (result == 2) {
                                                        try {
                                                            // All conditions are rechecked because the dialog is
                                                            // asynchronous and the file or item state may change
                                                            // while it is open.
                                                            if (fi.file != null && fi.file.exists() && fi.isOpenable() && !fi.fromCache) {
                                                                fi.file.delete();
                                                                // The cache entry is removed by the item's name
                                                                // field, which loadItems fills with the derived
                                                                // display title.
                                                                TaskCache.remove(fi.name);
                                                                reloadItems();
                                                            }
                                                        } catch (Exception e) {
                                                            LogUtils.logException(e);
                                                            android.widget.Toast.makeText(activity,
                                                                "Ошибка при удалении файла",
                                                                android.widget.Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            }, false);
                                    }
                                }
                            ));
                        }
                    }
                    
                    // Screen size and the activity's menu offsets bound where the popup can be
                    // placed around the tapped row.
                    Point screenSize = activity.getScreenSize();
                    PopupMenu.show(menuItems, activity, view, screenSize.x, screenSize.y,
                        activity.getMenuTopOffset(), activity.getMenuBottomOffset(), false);
                }
            };
            
            // Disabling transcript mode keeps the list from jumping to the bottom when reloadItems
            // changes the data.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            
            // Set divider to null before styling the list
            listView.setDivider(null);
            
            ListStyler.apply(listView, activity, true);
            
            // The adapter gets the shared items list, which stays empty until the first
            // reloadItems posts its results.
            adapter = new FileListAdapter2(activity, items, clickHandler, longClickHandler, true);
            listView.setAdapter(adapter);
            
        }
    }
    
    /**
     * Removes only plain files directly in the cache directory; subdirectories and database rows
     * are left alone, and any exception ends the pass without a message.
     */
    public static void deleteAllDownloads() {
        try {
            File cacheDir = DownloadStore.getCacheDir();
            if (cacheDir == null || !cacheDir.exists()) {
                return;
            }
            
            // Collect file paths first
            ArrayList<String> filePaths = new ArrayList<String>();
            // Paths are gathered first and deleted in a second pass, so the directory listing is
            // not changed while it is walked.
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                if (file.exists() && !file.isDirectory()) {
                    filePaths.add(file.getAbsolutePath());
                }
            }
            
            // Delete collected files
            for (String path : filePaths) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // Silently ignore errors
        }
    }
    
    /**
     * Empty view and content are mutually exclusive: exactly one is visible when both are bound,
     * and the clear container follows the content.
     */
    private void updateVisibility() {
        boolean hasItems = items != null && items.size() > 0;
        
        if (emptyView != null) {
            emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }
        
        if (contentLayout != null) {
            contentLayout.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
        
        if (clearContainer != null) {
            clearContainer.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * loadItems runs on the calling thread and touches disk and the database; only the list swap,
     * adapter notify and visibility change are posted to the UI thread.
     */
    private void reloadItems() {
        final ArrayList<FileItem> loadedItems = loadItems();

        BaseActivity.runOnUi(activity, new Runnable() {
            public void run() {
                // The shared list is changed and the adapter notified in the same UI runnable, so
                // the adapter never sees the new contents without being told.
                items.clear();
                items.addAll(loadedItems);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                updateVisibility();
            }
        });
    }
    
    /**
     * Builds a fresh list in five steps: prune and list cache files, read download rows, mark rows
     * whose task has gone, remove rows for finished files, then sort. An exception in the first
     * four steps stops them and returns whatever was gathered so far, still sorted.
     */
    private ArrayList<FileItem> loadItems() {
        ArrayList<FileItem> result = new ArrayList<FileItem>();

        try {
            // 1) Check files from DownloadStore cache directory and delete orphaned files
            // (Files that no longer exist in database should be deleted)
            {
                // Cache files follow a "prefix_suffix" name; the prefix is the element name to
                // look up and the text after the first underscore is treated as the extension.
                File cacheDir = DownloadStore.getCacheDir();
                if (cacheDir != null && cacheDir.exists()) {
                    File[] cacheFiles = cacheDir.listFiles();
                    for (File file : cacheFiles) {
                        if (!file.exists() || file.isDirectory()) {
                            continue;
                        }
                        String fileName = file.getName();

                        // The part before the first underscore is looked up in the database
                        int lastUnderscore = fileName.indexOf("_");
                        boolean isInDb = false;
                        
                        // A name with no underscore (index -1) or starting with one (index 0)
                        // never matches, so such files are deleted below.
                        if (lastUnderscore > 0) {
                            String filenameWithoutExt = fileName.substring(0, lastUnderscore);
                            
                            // Check if this filename exists in database
                            if (filenameWithoutExt.length() > 0) {
                                Cursor cursor = null;
                                try {
                                    // Column 0 of the element row holds the stored name and column
                                    // 3 a path prefix to strip from it.
                                    cursor = DatabaseHelper.query(
                                        ElementRepository.ElementDb.queryByName(filenameWithoutExt)
                                    );
                                    
                                    if (cursor != null && cursor.moveToFirst()) {
                                        String paramsString = cursor.getString(0);
                                        String filePath = cursor.getString(3);
                                        
                                        // A row with an empty stored name counts as no match, so
                                        // the file is deleted.
                                        if (paramsString.length() > 0) {
                                            // Strip the path prefix from the stored name
                                            String title = paramsString;
                                            // Example: stored name "/d/report.pdf" with column 3
                                            // "/d/" leaves "report.pdf"; for file "abc_pdf" the
                                            // extension is "pdf", so if normalizeName keeps the
                                            // text, the title becomes "report.".
                                            if (paramsString.startsWith(filePath)) {
                                                int filepathLength = filePath.length();
                                                title = paramsString.substring(filepathLength);
                                            }
                                            
                                            title = StringUtils.normalizeName(title);
                                            String extension = fileName.substring(lastUnderscore + 1);
                                            
                                            // Remove extension if title ends with it
                                            if (title.endsWith(extension)) {
                                                int actualLength = title.length() - extension.length();
                                                title = title.substring(0, actualLength);
                                            }
                                            
                                            isInDb = true;
                                            // The constructor order is file, name, title, so the
                                            // derived text goes to the item's name and the
                                            // extension goes to its title field; type 1 makes the
                                            // item openable.
                                            FileItem item = new FileItem(
                                                file, title, extension, file.getAbsolutePath(), false,
                                                1, file.lastModified()
                                            );
                                            result.add(item);
                                        }
                                    }
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                        
                        // If no database entry matched, delete the file
                        if (!isInDb) {
                            // Files whose prefix has no matching element row are removed from disk
                            // during every load.
                            file.delete();
                        }
                    }
                }
            }

            // 2) Check all download records from database
            HashSet<String> missedFiles = new HashSet<String>();
            HashSet<String> missedInCache = new HashSet<String>();
            HashMap<String, Long> missedEndTimes = new HashMap<String, Long>();
            HashMap<String, Long> missedFilesEndTimes = new HashMap<String, Long>();

            Cursor cursor = null;
            try {
            	// Row columns are read by position: 0 key, 1 length with 0 meaning a stream, 2
            	// extension, 3 state, 4 task key, 5 path prefix, 6 time in seconds.
            	cursor = DatabaseHelper.query(ElementRepository.DownloadDb.queryAll());
            	
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String data2 = cursor.getString(0);
                        int len = cursor.getInt(1);
                        String text = cursor.getString(2);
                        int state = cursor.getInt(3);
                        String comment = cursor.getString(4);
                        String path = cursor.getString(5);
                        long dateTime = cursor.getLong(6);

                        boolean isStream = (len == 0);

                        // Check task exists
                        if (state == 0) {
                            // State 0 means a download is still expected; if no task with that key
                            // is running, the row is shown as state -1 with the current time and
                            // is written back in step 3.
                            if (isStream) {
                                if (!streamTasks.containsKey(comment)) {
                                    state = -1;
                                    long now = System.currentTimeMillis() / 1000;
                                    dateTime = now;
                                    missedEndTimes.put(data2, now);
                                }
                            } else {
                                // A file row whose task has gone but whose file at the comment
                                // path exists is not shown, and its record is deleted in step 4.
                                if (!fileTasks.containsKey(comment)) {
                                    File file = new File(comment);
                                    // File exists without a running task: its record is removed below
                                    if (file.exists()) {
                                        missedFiles.add(data2);
                                        continue;
                                    }
                                    state = -1;
                                    long now = System.currentTimeMillis() / 1000;
                                    dateTime = now;
                                    missedFilesEndTimes.put(data2, now);
                                }
                            }
                        }

                        // Try to find file on disk
                        File file = null;
                        String title = "";
                        
                        // Stream rows are shown only if the file named by column 0 exists on disk,
                        // and that name is used as the title unchanged.
                        if (isStream) {
                            try {
                                file = new File(data2);
                            } catch (Exception e) {
                                file = null;
                            }
                            if (file == null || !file.exists()) {
                                // Not found on disk - skip
                                continue;
                            }
                            title = data2;
                        } else {
                            // File task: derive the display name from the stored name
                            title = data2;
                            // File rows keep a null file, so they are never openable; their title
                            // is the stored name minus the column 5 prefix, then normalized.
                            if (title.length() > 0) {
                                // Remove file path prefix, then apply normalization
                                String stripped = title;
                                if (title.startsWith(path)) {
                                    int pathLength = path.length();
                                    stripped = title.substring(pathLength);
                                }
                                title = StringUtils.normalizeName(stripped);
                            }
                        }

                        // Both branches strip a trailing extension from the title and mark the
                        // item as coming from the database; the stream flag goes into fromCache
                        // and the row state into type.
                        if (isStream) {
                            String extensionFromDb = text;
                            // Remove extension if title ends with it
                            if (title.endsWith(extensionFromDb)) {
                                int actualLength = title.length() - extensionFromDb.length();
                                title = title.substring(0, actualLength);
                            }
                            
                            FileItem item = new FileItem(
                                file,
                                title,
                                extensionFromDb,
                                comment,
                                isStream,
                                state,
                                dateTime
                            );
                            item.fromDatabase = true;
                            result.add(item);
                        } else {
                            String extensionFromDb = text;
                            
                            // Remove extension if title ends with it
                            if (title.endsWith(extensionFromDb)) {
                                int actualLength = title.length() - extensionFromDb.length();
                                title = title.substring(0, actualLength);
                            }
                            
                            FileItem item = new FileItem(
                                file,
                                title,
                                extensionFromDb,
                                comment,
                                isStream,
                                state,
                                dateTime
                            );
                            item.fromDatabase = true;
                            result.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // 3) Update database for missed items
            for (Map.Entry<String, Long> entry : missedFilesEndTimes.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    // Written only after the cursor is closed: type 1 rows get state -1 and the
                    // end time recorded above.
                    ElementRepository.DownloadDb.update(entry.getKey(), 1, -1, entry.getValue());
                }
            }
            for (Map.Entry<String, Long> entry : missedEndTimes.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    // Stream rows marked as missing get state -1 and their recorded end time under
                    // type 0.
                    ElementRepository.DownloadDb.update(entry.getKey(), 0, -1, entry.getValue());
                }
            }

            // 4) Remove records of files that exist on disk without a running task
            for (String key : missedFiles) {
                if (key != null) {
                    // Deletes, with type 1, the records of file rows whose file existed on disk
                    // with no running task.
                    ElementRepository.DownloadDb.delete(key, 1);
                }
            }
            
        } catch (Exception e) {
            // Ignore
        }
        
        // 5) Sort the results
        if (result.size() > 0) {
            // Newest first by timestamp; equal timestamps fall back to ascending title, the field
            // that holds the extension text.
            Collections.sort(result, new ItemComparator());
        }

        return result;
    }
        
    /**
     * Does nothing unless the task is a StreamTask; always removes the key from streamTasks but
     * sends no message 179, so the list refreshes only on a later reload.
     */
    public static void cancelStreamTask(Task task, boolean isError, boolean isDelete)
    {
        if (task == null) return;
        
        if (!(task instanceof DownloadStore.StreamTask)) {
            return;
        }

        DownloadStore.StreamTask streamTask = (DownloadStore.StreamTask)task;
        String key = streamTask.getKey();
        String file = streamTask.getFilePath();
        // On error the row's state becomes 1; the -1 value is never used because a call without
        // error or delete leaves the row alone.
        int len = isError ? 1 : -1;

        if (isDelete) {
            // Delete record in db
            ElementRepository.DownloadDb.delete(file, 0);
        } else if (isError) {
            // Update item in db
            ElementRepository.DownloadDb.update(file, 0, len, System.currentTimeMillis() / 1000);
        }
        // Delete key from streamTasks hash
        streamTasks.remove(key);
    }
    
    /**
     * Both delete and error remove the type 1 row; a normal finish keeps it with state -1 and the
     * current time. The map entry is always removed and message 179 triggers a reload.
     */
    public static void cancelFileTask(String key, Task task, boolean isError, boolean isDelete)
    {
        if (key == null) return;
        
        if (isDelete || isError) {
            // Delete item in db
            ElementRepository.DownloadDb.delete(key, 1);
        } else {
            // Update item in db
            int len = -1;
            ElementRepository.DownloadDb.update(key, 1, len, System.currentTimeMillis() / 1000);
        }
        // Delete record from filetasks map
        fileTasks.remove(key);

        MessageActions.send(179);
    }

    /**
     * Only FileTask instances are accepted. The task is put in fileTasks before its row is
     * inserted with state 0, so a reload started by message 179 sees the task as running.
     */
    public static void addFileTask(String key, Task task)
    {
        if (key == null || task == null) {
            return;
        }
        
        if (!(task instanceof DownloadStore.FileTask)) {
            return;
        }

        // Put task into fileTasks map
        fileTasks.put(key, task);
        DownloadStore.FileTask fileTask = (DownloadStore.FileTask)task;
        // Put record in db
        String path = key;
        // The key doubles as the stored path; the row gets type 1, the task's size, state 0, its
        // name and type, and the current time in seconds.
        ElementRepository.DownloadDb.insert(path, 1, fileTask.getSize(), 0,
        	fileTask.getName(), fileTask.getType(), System.currentTimeMillis()/1000);
 
        MessageActions.send(179);
    }
    
    /**
     * Only StreamTask instances are accepted; the map uses the task's key while the database row
     * uses its file path, so both are needed to find the download later.
     */
    public static void addStreamTask(Task task)
    {
        if (task == null) {
            return;
        }
        
        if (!(task instanceof DownloadStore.StreamTask)) {
            return;
        }

        DownloadStore.StreamTask streamTask = (DownloadStore.StreamTask)task;
        // Put task into streamTasks map
        String key = streamTask.getKey();
        streamTasks.put(key, task);
        // Put record in db
        String path = streamTask.getFilePath();
        // Type 0 marks a stream row; the task key and header are stored alongside its size, state
        // 0 and the current time.
        ElementRepository.DownloadDb.insert(path, 0, streamTask.getSize(),
        	0, key, streamTask.getHeader(), System.currentTimeMillis()/1000);
 
        MessageActions.send(179);
    }

    /**
     * Orders nulls after non-null items, then by descending timestamp, then by title text with
     * null treated as empty.
     */
    public static final class ItemComparator implements Comparator<FileItem>
    {
        @Override
        public int compare(FileItem lhs, FileItem rhs)
        {
            if (lhs == null && rhs == null) {
                return 0;
            }
            if (rhs == null) {
                return -1;
            }
            if (lhs == null) {
                return 1;
            }

        long ts1 = 0;
        long ts2 = 0;
        try {
            ts1 = lhs.timestamp;
        } catch (Exception t) {
            // Ignore
        }
        try {
            ts2 = rhs.timestamp;
        } catch (Exception t) {
            // Ignore
        }
        // Example: timestamps 100 and 200 give 1, so the item at 100 sorts after the one at 200.
        if (ts1 != ts2) {
            return (ts1 <= ts2) ? 1 : -1;
                } else {
                    return StringUtils.orDefault(lhs.title, "").compareTo(StringUtils.orDefault(rhs.title, ""));
                }
        }
    }

    /**
     * One row in the list, built only by loadItems from either a cache file or a download table
     * row.
     */
    public static class FileItem {
        public File file;
        public String key;
        public String title;
        public String name;
        public boolean fromCache;
        /**
         * Holds 1 for cache files and the row state for database rows (0 running, -1 ended, 1
         * after a stream error).
         */
        public int type;
        public long timestamp;
        public boolean fromDatabase;
        
        /**
         * Note the parameter order name before title; loadItems relies on it when passing display
         * text and extension.
         */
        public FileItem(File file, String name, String title, String key, boolean fromCache, int type, long timestamp) {
            this.file = file;
            this.name = name;
            this.title = title;
            this.key = key;
            this.fromCache = fromCache;
            this.type = type;
            this.timestamp = timestamp;
            this.fromDatabase = false;
        }
        
        /**
         * Requires an existing file and type 1, so database file rows with their null file are
         * never openable.
         */
        public boolean isOpenable() {
            return file != null && file.exists() && type == 1;
        }

        /**
         * True when type is 0, which for database rows is the still-running state.
         */
        public boolean isStream() {
            return type == 0;
        }
    }
}
