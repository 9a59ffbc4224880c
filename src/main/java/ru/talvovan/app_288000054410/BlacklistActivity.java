/*
 * Shows a list of users on its own screen. onCreate inflates the layout, builds a UserListPanel
 * and hands it seven views, and from then on the panel owns the list display. Lifecycle callbacks
 * and messages are passed on to that panel: onStart refreshes it, onResume resumes it, and both
 * onPause and onStop call its onPause. Each of these checks the panel for null and logs instead of
 * failing, because the panel exists only after onCreate has run.
 */
package ru.talvovan.app_288000054410;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.marks.UserListPanel;

import logging.Logger;

public class BlacklistActivity extends BaseActivity implements View.OnClickListener
{
    //region public & private props
    private UserListPanel blacklistController;
    //endregion

    //region public methods
    @Override
    public void setupActionBar()
    {
        super.setupActionBar();

        String text = "Черный список";
        setActionBarTitle(text);
        // The title takes effect only once updateActionBar runs, so it has to follow
        // setActionBarTitle.
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // The base activity gets first chance at each message. Only messages it does not consume
        // reach the panel, and with no panel the message is reported as unhandled.
        if (super.handleMessage(message))
            return true;

        if (blacklistController != null)
            return blacklistController.handleMessage(message);
        else Logger.logNull("blacklistRepresentationController", "handleMessage");

        return false;
    }
    //endregion

    //region events handlers


    @Override
    public void onClick(View v)
    {

    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflator = getInflater(this);
        View contentView = inflator.inflate(R.layout.activity_blacklist, null);

        setContentView(contentView);

        LinearLayout mainLayout = contentView.findViewById(R.id.activityBlacklistMainLayout);
        LinearLayout clearListLayout = contentView.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView mainClearListCaptionText = contentView.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView usersListView = contentView.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout usersNotTotalLayout = contentView.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout usersNotCaptionLayout = contentView.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionText = contentView.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // The panel is built after every view has been looked up. bindViews takes the views by
        // position, so their order here must match the parameter order of UserListPanel.bindViews.
        blacklistController = new UserListPanel(this);
        blacklistController.bindViews(
                mainLayout,
                clearListLayout,
                mainClearListCaptionText,
                usersListView,
                usersNotTotalLayout,
                usersNotCaptionLayout,
                noUsersCaptionText);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (blacklistController != null) blacklistController.onPause();
        else Logger.logNull("blacklistRepresentationController", "onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (blacklistController != null) blacklistController.onResume();
        else Logger.logNull("blacklistRepresentationController", "onResume");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Starting the screen refreshes the panel rather than resuming it, so the list is reloaded
        // each time the screen becomes visible, before onResume runs.
        if (blacklistController != null) blacklistController.refresh();
        else Logger.logNull("blacklistRepresentationController", "onStart");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // There is no separate stop call on the panel. Both onPause and onStop reach its onPause,
        // so it runs once on pause and once more on stop.
        if (blacklistController != null) blacklistController.onPause();
        else Logger.logNull("blacklistRepresentationController", "onStop");
    }
    //endregion

    //region protected methods
    @Override
    public void saveState(Bundle outState)
    {
    }

    @Override
    public String getDebugInfo() {
        return "BlacklistActivity";
    }
    //endregion
}
