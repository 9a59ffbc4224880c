/*
 * Hosts a notifications screen whose content is driven by a
 * TalvovanNotificationsRepresentationController. onCreate reads the notification type and pager
 * history from the start bundle and sets up a vertical ViewPager2 with a tab layout. It then
 * builds the controller with callbacks for element clicks, fragment-manager lookup and screen
 * width, binds the views and starts it. From then on, messages, back presses, configuration
 * changes, new intents, saved state and debug text are handed to the controller whenever it is
 * non-null.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.marks.TalvovanNotificationsRepresentationController;

import model.ElementCodec;

import listeners.ElementClickListener;

import logging.Logger;

import app.util.StringUtils;

import app.ui.BundleUtils;

import ru.talvovan.app_288000054410.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener
{
    //region --- init ---
    FragmentManager fragmentManager = null;
    //endregion

    //region --- private & protected vars ---
    private ViewPager2 viewPager = null;
    /**
     * Both fields are reset to empty in onCreate and then read from the start bundle with empty
     * defaults. Only the type is used again, in saveState when there is no controller.
     */
    private String notificationType = "";
    private String pagerHistory = "";
    /**
     * Stays null until onCreate builds it, which is why every delegating method checks it first.
     */
    public TalvovanNotificationsRepresentationController representationController;
    //endregion

    //region --- public methods ---
    @Override
    public void setupActionBar() {
        super.setupActionBar();

        String text = StringUtils.getString(this, R.string.action_talvovan_notifications_name);
        setActionBarTitle(text);
        updateActionBar();
    }

    @Override
    public void refreshLayout()
    {
        // Re-select the current page so the pager lays its pages out again
        int item = 0;
        if (viewPager != null)
        {
            item = viewPager.getCurrentItem();
            // A worked case: with item 3 the pager moves to 2 and then back to 3. With item 0 the
            // clamp keeps item_1 at 0, so both calls target page 0. Passing false makes both jumps
            // instant, with no scroll animation.
            int item_1 = item - 1;
            if (item_1 < 0)
                item_1 = 0;
            viewPager.setCurrentItem(item_1, false);
            viewPager.setCurrentItem(item, false);
        }
        // The controller then refreshes the current page.
        if (representationController != null) representationController.refreshCurrentPage();
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Same order as the other handlers: the base activity first, then the controller, and
        // false when neither exists.
        if (super.handleMessage(message))
            return true;

        if (representationController != null)
            return representationController.handleMessage(message);
        else Logger.logNull("talvovanNotificationsRepresentationController", "handleMessage");
        return false;
    }
    //endregion

    //region --- Event handlers ---
    @Override
    public void onBackPressed()
    {
        // The activity's default back handling runs only when there is no controller or when the
        // controller returns false.
        if (representationController == null || !representationController.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (representationController != null) representationController.onConfigurationChanged();
        else Logger.logNull("talvovanNotificationsRepresentationController", "onConfigurationChanged");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //region view init
        LayoutInflater inflator = getInflater(this);
        View contentView = inflator.inflate(R.layout.activity_talvovan_notifications_pager, null);

        notificationType = "";
        pagerHistory = "";
        // saveState's fallback path writes the notification type under the same key that is read
        // here.
        Bundle extras = getStartBundle(savedInstanceState);
        if (extras != null) {
            notificationType = BundleUtils.getString(extras, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(extras, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }

        viewPager = null;
        viewPager = contentView.findViewById(R.id.talvovanNotificationsViewPager);
        VerticalViewPager.setup(viewPager);

        TabLayout tabLayout = contentView.findViewById(R.id.talvovanNotificationsTabLayout);
        // The fragment manager and the width are passed as providers rather than values. The
        // controller therefore reads them when it needs them, and the width is re-read from
        // getScreenSize on every call. The content id tells the controller where to place its
        // content, and element clicks are routed to openElement.
        representationController = new TalvovanNotificationsRepresentationController(
                this,
                notificationType,
                pagerHistory,
                R.id.talvovanNotificationsContent,
                new ElementClickListener() {
                    @Override
                    public void onElementClick(ElementCodec elementCodec, int rootPosition)
                    {
                        openElement(elementCodec, rootPosition);
                    }
                },
                new TalvovanNotificationsRepresentationController.FragmentManagerProvider() {
                    @Override
                    public FragmentManager get() {
                        // Fetched lazily and cached. getSupportFragmentManager() is called again only while it keeps
                        // returning null.
                        if (fragmentManager == null)
                            fragmentManager = getSupportFragmentManager();
                        return fragmentManager;
                    }
                },
                new TalvovanNotificationsRepresentationController.WidthProvider() {
                    @Override
                    public int getWidth() {
                        return getScreenSize().x;
                    }
                });
        // Only the pager and the tab layout are supplied; the five leading view slots are null for
        // this screen.
        representationController.bindViews(null, null, null, null, null, viewPager, tabLayout);

        // The controller is started before setContentView, so it starts while the inflated view is
        // not yet set as the activity's content.
        representationController.start();

        //Установка содержимого <view> экрана
        setContentView(contentView);
        //endregion
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The base activity handles the new intent first, and the controller then gets it.
        if (representationController != null) representationController.onNewIntent(intent);
        else Logger.logNull("talvovanNotificationsRepresentationController", "onNewIntent");
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
    //endregion

    //region --- protected methods ---
    @Override
    public void saveState(Bundle outState) {
        if (outState == null)
            return;
        // Any exception while writing state is swallowed, so saving never throws out of this
        // method. With a controller, the controller writes its own state. Without one, only the
        // notification type is stored, with null turned into an empty string.
        try {
            if (representationController != null) representationController.saveState(outState);
            else {
                BundleUtils.putString(outState, "talvovan_notification_type", StringUtils.orDefault(notificationType, ""));
            }}
        catch (Exception e)
        {
        }
    }

    @Override
    public String getDebugInfo() {
        // A controller that returns a null description is shown as "(null)" in the result.
        String msg = representationController != null ? representationController.getStateDescription() : "no_info";
        // With no controller this yields "TalvovanNotificationsActivity>no_info".
        return String.format( "TalvovanNotificationsActivity>%s", StringUtils.orDefault(msg, "(null)"));
    }

    @Override
    public boolean handleAction(int item)
    {
        // Both branches make the same call, so every item, including 5, gets the base activity's
        // result.
        if (item == 5)
        {
            return super.handleAction(item);
        }
        else
        {
            return super.handleAction(item);
        }
    }
    //endregion
}
