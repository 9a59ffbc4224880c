/*
 * Shows the screen for adding a service. onCreate inflates the layout, looks up the list, search
 * and empty-state views, and applies the app font to the two text views. It then hands all of
 * these views to an AddApplicationsRepresentationController. Loading-state changes and messages
 * the base activity does not handle are passed to that controller, which does the screen's work.
 */
package ru.talvovan.app_288000054410;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.marks.AddApplicationsRepresentationController;

import logging.Logger;

import app.ui.ViewUtils;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until onCreate creates it, so setLoadingState and handleMessage check for null rather
     * than assume it exists.
     */
    private AddApplicationsRepresentationController addApplicationsRepresentationController;

    /**
     * Lets the base class set up its title first, then sets this screen's own title.
     * refreshActionBar runs last so the change is shown.
     */
    @Override
    public void updateTitle()
    {
        super.updateTitle();
        setActionBarTitle("Добавить сервис");
        refreshActionBar();
    }

    @Override
    public void setLoadingState(boolean isLoading)
    {
        if (addApplicationsRepresentationController != null) {
            addApplicationsRepresentationController.setLoadingState(isLoading);
        }
    }

    @Override
    public boolean handleMessage(Message paramMessage)
    {
        // The base activity gets the first chance to handle the message. Only messages it does not
        // handle reach the controller.
        if (super.handleMessage(paramMessage)) {
            return true;
        }

        if (addApplicationsRepresentationController != null) {
            return addApplicationsRepresentationController.handleMessage(paramMessage);
        } else {
            // With no controller, the missing field is reported through Logger.logNull. Returning
            // false tells the caller the message was not handled.
            Logger.logNull("addApplicationsRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public void onClick(View view)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View layout_root = getInflater(this).inflate(R.layout.activity_add_application, null);
        setContentView(layout_root);

        ListView availableApps = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
        ListView currentSearch = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
        LinearLayout searchBtnLayout = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
        ImageView searchBtnImage = (ImageView) findViewById(R.id.addApplicationImgSearch);
        EditText searchText = (EditText) findViewById(R.id.addApplicationSearchText);
        ImageView searchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);

        ViewUtils.applyFont(searchText);

        // These views are found on layout_root, the others through findViewById. Both search the
        // same tree once setContentView has run.
        LinearLayout nothingAvailableLayout = ((LinearLayout) layout_root.findViewById(R.id.addApplicationNothingAvailableLayout));
        LinearLayout nothingAvailableCaptionLayout = ((LinearLayout) layout_root.findViewById(R.id.addApplicationNothingAvailableCaptionLayout));
        TextView nothingAvailableCaption = ((TextView) layout_root.findViewById(R.id.addApplicationNothingAvailableCaption));
        LinearLayout activityPreloaderLayout = ((LinearLayout) layout_root.findViewById(R.id.addApplicationActivityPreloaderLayout));
        ImageView activityPreloaderImageView = ((ImageView) layout_root.findViewById(R.id.addApplicationActivityPreloaderImageView));

        ViewUtils.applyFont(nothingAvailableCaption);

        // The controller is created only after every view has been found. bindViews takes them in
        // the order of its own parameter list.
        addApplicationsRepresentationController = new AddApplicationsRepresentationController(this);
        addApplicationsRepresentationController.bindViews(availableApps, currentSearch, nothingAvailableLayout, nothingAvailableCaption, searchText, searchTextClearImage, searchBtnLayout, searchBtnImage, nothingAvailableCaptionLayout, activityPreloaderLayout, activityPreloaderImageView);
    }

    @Override
    public String getScreenKey()
    {
        // A fixed key for this screen, equal to the class name.
        return "AddApplicationActivity";
    }
}
