/*
 * Hosts a WebDAV file-browser screen and passes the browsing work to a WebDavFilesView controller.
 * onCreate reads a start URL, a current URL, a page history and a session index from the start
 * bundle, and resolves the URLs against that session. It then inflates the layout and hands the
 * found views to the controller. Lifecycle callbacks forward to the controller: pending work is
 * cancelled on start and pause, the view is refreshed on resume, and back presses go to the
 * controller first. saveState writes the same four keys that onCreate reads, so the navigation
 * position survives recreation. Activity and permission results reach DownloadStore only when
 * WebDAV is enabled.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.marks.WebDavFilesView;

import logging.Logger;

import app.util.StringUtils;

import java.util.Stack;

import app.ui.ResourceStrings;
import app.ui.BundleUtils;
import app.ui.DownloadStore;

public class WebDavPublicFilesActivity extends BaseActivity
                                       implements
                                       View.OnClickListener
{
    /**
     * Assigned in onCreate and null before that, which is why every callback checks it before use.
     */
    private WebDavFilesView controller;

    @Override
    public void invalidateActionBarForActivity()
    {
        // The base update runs first, then this screen's caption replaces its title, and
        // refreshActionBar makes the change visible.
        super.invalidateActionBarForActivity();

        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_public_files_caption));

        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // The base class gets the first chance at a message, and the controller only sees messages
        // the base did not consume; with no controller the message is reported unhandled.
        if (super.handleMessage(message)) {
            return true;
        }

        if (controller != null) {
            return controller.handleMessage(message);
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The controller is passed along so DownloadStore can report back to the browser; when
        // WebDAV is disabled only the base handling above runs.
        if (ResourceStrings.isWebDavEnabled()) {
            DownloadStore.handleActivityResult(requestCode, resultCode, data, controller);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (controller != null) {
            // True means the controller consumed the press and the activity stays; false falls
            // through to the base back handling.
            if (controller.goBack()) {
                return;
            }
        }
        else {
            Logger.logNull("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (controller != null) {
            // Menu state is rebuilt after a configuration change such as rotation.
            controller.refreshMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater layoutInflater = getInflater(this);

        setContentView(layoutInflater.inflate(R.layout.activity_webdav_public_files_layout, null));

        Bundle extras = getStartBundle(savedInstanceState);

        // These defaults stand when there is no bundle: null URLs, null history and a session
        // index of -1.
        String startUrl = null; String currentUrl = null;

        Stack<String> pagesHistory = null; int sessionId = -1;
        if (extras != null) {
            startUrl = BundleUtils.getString(extras, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // The current URL falls back to the start URL when its key is absent.
            currentUrl = BundleUtils.getString(extras, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            // The history travels as one string and is parsed back into a stack; an absent key is
            // read as "".
            pagesHistory = StringUtils.stringToStack(BundleUtils.getString(extras, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", ""));
            sessionId = BundleUtils.getInt(extras, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }

        // finish() is requested when WebDAV is disabled, when the session index is negative, and
        // when the start URL does not resolve to a root path.
        if (!ResourceStrings.isWebDavEnabled()) {
            finish();
        }

        if (sessionId < 0) {
            finish();
        }

        // Both paths are resolved with the same session index: the root from the start URL and the
        // current path from the current URL.
        String rootPath = ResourceStrings.resolveUrl(startUrl, sessionId);
        if (rootPath == null) {
            finish();
        }

        String currentPath = ResourceStrings.resolveUrl(currentUrl, sessionId);

        // These lookups depend on setContentView above having attached the inflated layout.
        LinearLayout listViewTotalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);

        LinearLayout listViewUpFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout listViewCopyMoveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);

        ListView listView = (ListView) findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);

        TextView currentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);

        ImageView menuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout noFilesLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);

        RelativeLayout uploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadImg = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);

        LinearLayout preloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImageView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);

        String userLocalPath = ResourceStrings.getUserLocalPath();

        controller = new WebDavFilesView(this, userLocalPath, rootPath, currentPath, pagesHistory, null, null, -1, -1, -1);

        // All seventeen views are passed by position, so any change here must match the order of
        // the controller's parameter list.
        controller.bindViews(
            listViewTotalLayout,
            listViewLayout,
            listViewUpFolderLayout,
            listViewCopyMoveLayout,
            listView,
            noItemsLayout,
            noItemsCaptionLayout,
            noItemsCaptionText,
            currentTabCaptionText,
            menuBtn,
            noFilesLayout,
            noFilesCaptionTextLayout,
            noFilesCaptionText,
            uploadFileImgLayout,
            uploadImg,
            preloaderLayout,
            preloaderImageView
        );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (controller != null) {
            // Pending controller work is cancelled while the screen leaves the foreground.
            controller.cancelAll();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean done = false;

        // DownloadStore may claim the result; the base class only sees it when DownloadStore did
        // not, or when WebDAV is disabled.
        if (ResourceStrings.isWebDavEnabled()) {
            done = DownloadStore.handlePermissionsResult(requestCode, permissions, grantResults, this);
        }

        if (!done) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (controller != null) {
            // onResume follows onStart, so this refresh runs after onStart's cancelAll.
            controller.refresh();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (controller != null) {
            // Any leftover work is cancelled before onResume refreshes.
            controller.cancelAll();
        }
    }

    @Override
    public void saveState(Bundle savedState)
    {
        // A null bundle leaves nothing to save.
        if (savedState == null) {
            return;
        }

        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null; int sessionId = -1;

        if (controller != null) {
            startUrl = controller.rootPath;
            currentUrl = controller.currentPath;
            pagesHistory = controller.pathStack;
            // The session index is saved only once the controller is initialized; otherwise -1 is
            // written, and onCreate reading that bundle reaches its finish() call for a negative
            // index.
            if (controller.initialized) {
                sessionId = controller.sessionId;
            }
        }

        // Null URLs are written as "" and the stack is flattened into one string; any exception
        // while writing is ignored, so the bundle may hold only the keys written before it.
        try {
            BundleUtils.putString(savedState, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(savedState, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(savedState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pagesHistory));
            BundleUtils.putInt(savedState, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", sessionId);
        }
        catch (Exception e) {
        }
    }

    @Override
    public String getDebugInfo()
    {
        String startUrl = null;
        String currentUrl = null;

        if (controller != null) {
            startUrl = controller.rootPath;
            currentUrl = controller.currentPath;
        }

        // With no controller this gives
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
            StringUtils.orDefault(startUrl, "(null)"),
            StringUtils.orDefault(currentUrl, "(null)")
        );
    }
}
