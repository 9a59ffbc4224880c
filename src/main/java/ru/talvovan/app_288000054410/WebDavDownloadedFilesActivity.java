/*
 * Shows the list of downloaded files with a delete-all control and an empty-state placeholder.
 * onCreate inflates the layout and binds its views to a DownloadsView controller. onResume asks
 * the controller to ensure its data is loaded, and onPause forwards the pause. Messages reach the
 * controller only when the base class does not consume them.
 */
package ru.talvovan.app_288000054410;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.marks.DownloadsView;

import logging.Logger;

import app.util.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created and bound in onCreate; the callbacks check it for null before use.
     */
    private DownloadsView representationController;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        // The title comes from a string resource, then the bar is redrawn.
        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));

        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the first chance; unhandled messages go to the controller, and
        // without a controller the result is false.
        if (super.handleMessage(message)) {
            return true;
        }

        boolean result = false;

        if (representationController != null) {
            result = representationController.handleMessage(message);
        } else {
            Logger.logNull("elementRepresentationController", "element.handleMessage");
        }

        return result;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null));

        LinearLayout deleteAllFilesTotalLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);

        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);

        LinearLayout deleteAllFilesLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView deleteAllFilesCaption = (TextView) findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);

        ListView listView = (ListView) findViewById(R.id.webdavDownloadedFilesListView);

        LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsLayout);

        LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView noItemsCaption = (TextView) findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        // The views must be bound here before onResume calls ensureLoaded.
        representationController = new DownloadsView(this);
        representationController.bindViews(deleteAllFilesTotalLayout,
                listViewLayout,
                deleteAllFilesLayout, deleteAllFilesCaption,
                listView,
                noItemsLayout, noItemsCaptionLayout, noItemsCaption);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (representationController != null) {
            // Called on every resume, so the list is checked again after returning to this screen.
            representationController.ensureLoaded();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (representationController != null) {
            representationController.onPause();
        }
    }

    @Override
    public String getDebugInfo() {
        return "WebDavDownloadedFilesActivity>main";
    }
}
