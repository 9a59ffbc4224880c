/*
 * Hosts a tabbed global search screen whose pages sit in a ViewPager2 set up by VerticalViewPager.
 * onCreate reads the search type, query, checkbox string, a compact default-element link and page
 * history from the launching intent, then hands them to a GlobalSearchTabs controller that owns
 * the tabs, fragments and navigation history. Back presses, configuration changes, state saving
 * and debug info are all delegated to that controller. The action bar uses a custom layout whose
 * subtitle shows the controller's current title and is refreshed through the controller's close
 * callback.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import model.ElementCodec;
import app.elements.ElementFactory;
import app.marks.AppSettings;
import app.marks.GlobalSearchTabs;

import logging.Logger;

import java.util.HashMap;
import java.util.Map;

import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.ScreenTitles;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created only in onCreate, so every delegating method checks it for null before use.
     */
    private GlobalSearchTabs representationController;
    /**
     * Filled lazily by the FragmentManagerProvider on first request, then reused.
     */
    FragmentManager fragmentManager = null;


    /**
     * Replaced each time updateActionBar inflates a fresh layout; stays null until the custom bar
     * has been built once.
     */
    private TextView areaNameView = null;

    private String checkboxString = "";
    private String pageHistory = "";

    private ViewPager2 viewPager = null;


    /**
     * Static so the same tag can be read without an instance; getTag returns it.
     */
    public static String screenIdentifier() {
        return "main:globalsearch";
    }

    @Override
    public String getTag() {

        return screenIdentifier();
    }


    @Override
    public void updateActionBar() {
        super.updateActionBar();

        // The custom layout is built only when the bar is visible and all three base views exist;
        // otherwise only the subtitle refresh below runs.
        if ( !isActionBarHidden() ) {
            if (this.defaultActionBarView != null && this.customActionBarContainer != null && this.actionBarView != null) {
                this.defaultActionBarView.setVisibility(View.GONE);
                this.customActionBarContainer.removeAllViews();

                LayoutInflater actionBarInflater = BaseActivity.getInflater(this);

                View v = actionBarInflater.inflate(R.layout.global_search_action_bar_layout, null);

                ImageButton backButton = (ImageButton) v.findViewById(R.id.globalSearchAppBarBackBtn);

                // The back button gets this drawable but is hidden right after, so it never shows
                // in this bar.
                Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon");

                backButton.setImageDrawable(drawable);
                backButton.setVisibility(View.GONE);

                TextView appBarName = (TextView) v.findViewById(R.id.AppBarGlobalSearchName);
                ViewUtils.applyFont(appBarName, this);
                ViewUtils.applyTextColor(appBarName, AppSettings.getActionBarTitleColor());
                appBarName.setTypeface(appBarName.getTypeface(), android.graphics.Typeface.BOLD);

                appBarName.setText("Поиск");

                areaNameView = v.findViewById(R.id.AppBarGlobalSearchAreaName);
                ViewUtils.applyFont(areaNameView, this);
                ViewUtils.applyTextColor(areaNameView, AppSettings.getActionBarSubtitleColor());


                int dpLeft = ViewUtils.dpToPx(5, this);
                int dpRight = ViewUtils.dpToPx(5, this);

                this.actionBarView.setPadding(dpLeft, 0, dpRight, 0);

                this.customActionBarContainer.addView(v);
                this.customActionBarContainer.setVisibility(View.VISIBLE);
                this.customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                this.customActionBarContainer.setPadding(dpLeft, 0, 0, 0);

                setCustomActionBarShown(true);
            }
        }



        // Runs even when the bar is hidden, as long as a previous call has inflated the subtitle
        // view.
        if(areaNameView != null) {

            String text = "";

            // Before onCreate assigns the controller, the subtitle is set to an empty string and
            // the null is logged.
            if(representationController != null){
                text = representationController.getCurrentTitle();
            } else {
                Logger.logNull("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }

            areaNameView.setText(text);

        }

        onActionBarUpdated();
    }

    @Override
    public String getPageTitle() {

        return ScreenTitles.globalSearchTitle();
    }



    @Override
    public void goToPreviousPage() {

        if(viewPager != null){

            // Jumps one page back without animation and then straight back to the current page.
            // For current item 3, page becomes 2, the pager visits 2 and returns to 3, and history
            // is popped twice.
            int currentItem = viewPager.getCurrentItem();

            int page = currentItem - 1;
            // Clamping keeps page 0 at 0; then page equals currentItem, so the check below skips
            // the history pops.
            if(page<0)page=0;

            boolean b = false;

            viewPager.setCurrentItem(page, b);

            viewPager.setCurrentItem(currentItem, b);

            if(representationController != null && page != currentItem) {
                representationController.popHistory();
                representationController.popHistory();
            }
        }

    }


    @Override
    public void onBackPressed() {
        // The controller gets the first chance to consume back; the default activity behaviour
        // runs only when it declines or is absent.
        boolean handled = representationController != null && representationController.handleBack();
        if (!handled) {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View view) {
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            representationController.onConfigurationChanged(newConfig);
        } else {
            Logger.logNull("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search_pager);
        Intent intent = getIntent();

        // Defaults used when there is no intent: type -1 and empty strings, which the controller
        // receives unchanged.
        int tabInd = -1;
        String searchString = "";
        checkboxString = "";
        pageHistory = "";

        Map<String, String> stringSearches = new HashMap<>();

        ElementCodec defaultElement = null;

        if (intent != null) {
            tabInd = BundleUtils.getInt(intent, "global_search_type", -1);
            searchString = BundleUtils.getString(intent, "global_search_string", "");

            checkboxString = BundleUtils.getString(intent, "global_checkbox_string", "");

            String compactDefaultLink = BundleUtils.getString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", "");

            // A default element is built only when the compact link parses into a valid pair;
            // otherwise the controller gets null.
            ElementCodec.CountPair pair = ElementCodec.parsePair(compactDefaultLink);
            if( ElementCodec.isValidPair(pair) ) {
                defaultElement = ElementFactory.create(pair.first, pair.second);
            }

            pageHistory = BundleUtils.getString(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");

        }

        viewPager = null;

        TabLayout tabLayout = (TabLayout) findViewById(R.id.globalSearchTabLayout);

        viewPager = (ViewPager2) findViewById(R.id.globalSearchViewPager);

        // The pager must be configured before the controller is created and attached to it below.
        VerticalViewPager.setup(viewPager);

        representationController = new GlobalSearchTabs(this, new GlobalSearchTabs.WidthProvider() {
            @Override
            public int getWidth() {
                // Reads the screen width at call time, so it follows rotations instead of the
                // width at creation.
                return getScreenSize().x;
            }
        }, new GlobalSearchTabs.CloseCallback() {
            @Override
            public void run() {
                // Rebuilds the action bar when the controller reports a close, keeping the
                // subtitle in step with getCurrentTitle.
                updateActionBar();
            }
        }, new GlobalSearchTabs.FragmentManagerProvider() {
            @Override
            public FragmentManager get() {
                if(fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                return fragmentManager;
            }
        },
            R.id.globalSearchContent,
            tabInd,
            searchString,
            checkboxString,
            defaultElement,
            pageHistory
        );

        // Only the tab layout and pager are passed; the first three view slots are left null.
        representationController.attachViews(null, null, null, tabLayout, viewPager);
    }

    @Override
    public void saveState(Bundle savedState) {
        // A null bundle or a missing controller leaves nothing saved; otherwise the controller
        // writes its own state.
        if(savedState == null) {
            return;
        }

        try {
            if(representationController == null) {
                return;
            }
            representationController.saveState(savedState);


        } catch (Exception ex) {

        }
    }

    @Override
    public String getDebugInfo() {
        String tag = "no_info";
        if(representationController != null) {
            tag = representationController.getCurrentFragmentTag();
        }

        // Yields for example "GlobalSearchActivity>no_info" when no controller exists, otherwise
        // the current fragment tag after the separator.
        return String.format("GlobalSearchActivity>%s", tag);
    }
}
