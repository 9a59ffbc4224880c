/*
 * Shows a brand homepage tab either as a menu of links or as a web page run by a WebRequest
 * controller. On each resume, and on message 185 when app settings are in use, reloadAppUrl picks
 * the mode from SettingsStore or ProfileStore, shows one of the two layouts and sets up the links
 * background or the request URL. The hasAppUrl flag it sets decides whether activity results, back
 * presses, log sending, the description and messages go to the web controller; otherwise
 * image-loaded messages refresh the links. reloadAppUrl expects initViews to have created
 * appUrlController, since the web branch calls it without a null check.
 */
package fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.forums.MarksBaseFragment;
import controllers.LinksController;
import app.marks.WebRequest;

import utils.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.ProfileStore;
import app.ui.SettingsStore;

import model.ElementCodec;

import logging.Logger;

import app.util.StringUtils;

import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.OwnWebView;

/**
 * Implements the click listener, but onClick is empty; this instance is also handed to the web
 * controller in attachViews.
 */
public class BrandHomepageFragment extends MarksBaseFragment implements View.OnClickListener {

    /* Tab identification arguments */
    private String tabName;

    /* Flag that indicates show brand homepage using loading URL or links UI */
    private boolean hasAppUrl = false;

    /* UI elements */
    private LinearLayout linksLayout;

    /**
     * Holds the web view, swipe refresh and error panel; it is visible only in web mode.
     */
    private LinearLayout appUrlLayout;

    /**
     * URL used by the previous reload, compared with the new one to decide whether the web
     * controller must be told to reload.
     */
    private String lastAppUrl = "";

    /* Variables that represent state of fields to load page using appUrlController */
    private String pendingUrl = "";

    /**
     * Gets the settings title on each reload, while pendingUrl and pendingRequest are reset there.
     */
    private String pendingTitle = "";

    private ElementCodec pendingRequest = null;

    /* Image source used as the links background */
    private String appUrl = null;

    public int viewState = 0;

    /**
     * Guards initViews so the views and controllers are built only once per cached view.
     */
    private boolean viewCreated = false;

    /* tab stated (active/inactive) */
    private boolean isTabActive = false;

    /* Controllers */
    /* links controller */
    private LinksController linksController;

    /* web_request controller */
    private WebRequest appUrlController;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments go through newInstance.
     */
    public BrandHomepageFragment() {

    }

    /* reload App URL & links */
    private void reloadAppUrl() {

        // Cleared first so an image URL from an earlier reload is not kept when neither store
        // supplies one.
        appUrl = null;

        boolean brandHasLinks = false;
        boolean brandHasAppUrl = false;

        // This local shadows the pendingUrl field; the field itself is reset to empty near the
        // end.
        String pendingUrl = "";
        String title = "";

        // Two sources decide the mode: the current settings entry, or the loaded profile.
        if (Logger.usesAppSettings()) {


            SettingsStore.Entry app = SettingsStore.getCurrent();

            // Stays -1 when there is no current entry, which falls to the default case and hides
            // both layouts.
            int branchSetting = -1;

            if (app != null) {
                branchSetting = app.getHomepageMode();
                appUrl = app.getImageUrl();
                title = app.getTitle();
            }

            // Mode 0 shows links; mode 1 shows the web page if a URL is configured, else links;
            // any other value shows neither.
            switch (branchSetting) {

                case 0:

                    brandHasLinks = true;
                    brandHasAppUrl = false;
                    break;

                case 1:

                    // app is non-null here, because branchSetting can only become 1 when an entry
                    // was found.
                    String configUrl = app.getAppUrl();

                    // Example: mode 1 with an empty app URL falls back to the links menu, and
                    // pendingUrl stays empty.
                    if (configUrl.length() > 0) {

                        brandHasLinks = false;
                        brandHasAppUrl = true;
                        pendingUrl = configUrl;

                    } else {

                        brandHasLinks = true;
                        brandHasAppUrl = false;

                    }

                    break;

                default:

                    brandHasLinks = false;
                    brandHasAppUrl = false;

                    break;
            }


        } else {

            // Links take precedence over the web page; if the profile is not loaded, both flags
            // stay false and appUrl stays null.
            if (ProfileStore.isLoaded()) {

                if (ProfileStore.hasLinks()) {

                    brandHasLinks = true;
                    brandHasAppUrl = false;

                } else {

                    // On this path pendingUrl stays empty, so the web branch below passes an empty
                    // URL to setRequest.
                    brandHasAppUrl = ProfileStore.hasAppUrl();
                }

                appUrl = ProfileStore.getImageUrl();
            }

        }


        // Null checks let a reload run before the views have been looked up.
        if (linksLayout != null) {
            linksLayout.setVisibility(brandHasLinks ? View.VISIBLE : View.GONE);
        }

        if (appUrlLayout != null) {
            appUrlLayout.setVisibility(brandHasAppUrl ? View.VISIBLE : View.GONE);
        }

        if (brandHasLinks) {

            if (linksController != null) {

                linksController.clear();

                Bitmap linksBackgroundBitmap = null;

                // With no image URL the background is set to null, clearing any earlier one.
                if (appUrl != null) {

                    linksBackgroundBitmap = BitmapLoader.getBitmap(null, appUrl);
                }

                // When the image arrives later, the MSG_IMAGE_LOADED case in handleMessage sets
                // the background again.
                linksController.setBackground(linksBackgroundBitmap);
            }

        } else if (brandHasAppUrl) {

            appUrlController.setRequest(
                    pendingUrl,
                    "",
                    title,
                    null
            );

            // A reload is forced only when the URL changed, so resuming the tab on the same page
            // keeps it loaded.
            if (pendingUrl.equals(lastAppUrl) == false) {
                appUrlController.setNeedsReload(true);
            }
        }

        // Updated in every mode; for example web URL X, then links (stored as empty), then web URL
        // X again forces a reload.
        lastAppUrl = pendingUrl;

        this.pendingUrl = "";
        this.pendingTitle = title;
        this.pendingRequest = null;

        // This flag drives all later routing between the web controller and the links menu.
        this.hasAppUrl = brandHasAppUrl;


        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_reload");
    }

    /**************************************************************************/
    /******************************* TAB ACTIONS ******************************/
    /**************************************************************************/

    /******************** Methods to get/create tab *****************************/

    /* returns tab key instead of tab title */
    public static String getTabKey() {
        // Also returned as the screen name by getScreenName.
        return "main:brandhomepage";
    }


    /**
     * Factory method to generate a new instance of the fragment.
     *
     * @param tabName a parameter that identifies the tab
     * @return A new instance of fragment BrandHomepageFragment.
     */
    public static BrandHomepageFragment newInstance(String tabName) {

        /* Create new fragment AND set 'arguments' attributes */
        Bundle fragmentArgs = new Bundle();
        // The same key is read back in initViews and used by saveState and restoreSavedState.
        fragmentArgs.putString("tab_name", tabName);

        BrandHomepageFragment fragment = new BrandHomepageFragment();
        fragment.setArguments(fragmentArgs);

        return fragment;
    }

    /**************************************************************************/
    /*********************Fragment lifecycle methods***************************/
    /**************************************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results go to the web controller only in web mode; in links mode the call is only
        // logged.
        if (hasAppUrl && (appUrlController != null)) {
            appUrlController.onActivityResult(
                    requestCode,
                    resultCode,
                    data
            );
        } else {
            Logger.log("appUrlController", "brand.onActivityResult");
        }

    }

    /**
     * Returns the controller's answer in web mode and false otherwise.
     */
    public boolean sendOwnLog() {

        if (hasAppUrl && (appUrlController != null)) {

            return appUrlController.sendOwnLog();

        } else {

            Logger.log("appUrlController", "brand.sendOwnLog");

            return false;
        }
    }


    /**
     * Called when the Fragment is no longer resumed.
     */

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when the Fragment is visible to the user and actively running.
     */

    @Override
    public void onResume() {

        // The activity is told about the resume before the mode is reloaded, and the settings
        // store is marked active last.
        super.onResume();

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_resume");

        /* Load App URL or links */
        reloadAppUrl();

        // The settings store is marked active only when app settings are the source.
        if (Logger.usesAppSettings()) {
            SettingsStore.setActive(true);
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     */

    @Override
    public void onStart() {

        super.onStart();

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_start");
    }

    /**
     * Called when the Fragment is no longer started.
     */

    @Override
    public void onStop() {

        super.onStop();
    }

    /* Save control state on base of bundle */
    @Override
    public void saveState(Bundle outState) {

        // A null bundle is ignored, so nothing is saved.
        if (outState == null) {

            return;
        }

        // Any exception from writing is swallowed, leaving the bundle without the tab name rather
        // than failing the save.
        try {

            /* tab_name */
            BundleUtils.putString(
                    outState,
                    "tab_name",
                    StringUtils.orDefault(tabName, "")
            );

        } catch (Exception ex) {

        }
    }


    /* Restore control state from bundle */
    @Override
    protected void restoreSavedState(Bundle savedInstanceState) {

        super.restoreSavedState(savedInstanceState);

        if (savedInstanceState == null) {

            return;
        }

        // The current tabName is the default, and it is overwritten only when the key was actually
        // found.
        BundleUtils.BundleValue xRet;

        /* tab_name */
        xRet = BundleUtils.readString(savedInstanceState, "tab_name", tabName);

        if ((xRet != null) && (xRet.found == true)) {

            tabName = xRet.stringValue;
        }


    }


    /***************************************************************************/
    /************************* BaseFragment methods ****************************/
    /***************************************************************************/

    /* Method to get fragment name */
    @Override
    public String getScreenName() {

        return (getTabKey());
    }

    /**
     * Method that returns description text
     *
     * @return - string
     */

    @Override
    public String getDescription() {

        // Empty in links mode, giving just the fixed prefix followed by ">".
        StringBuilder outResult = new StringBuilder();

        /* Append web_request controller state to description if exist */
        if (hasAppUrl && (appUrlController != null)) {

            outResult.append(appUrlController.getDescription());
        }

        return String.format(
                "TalvovanHomepageFragment>%s",
                outResult.toString()
        );

    }

    /**
     * Back press handling: true if the web page consumed it
     */
    @Override
    public boolean isModal() {

        // In web mode the web page gets the back press first; if it does not consume it, or in
        // links mode, the base class decides.
        if (hasAppUrl && (appUrlController != null)) {

            if (appUrlController.handleBackPressed()) {

                return true;
            }

        } else {
            Logger.log("appUrlController", "brand.handleBackPressed");
        }

        return super.isModal();
    }


    /**
     * Messages go to the base class first, then to the reload trigger, then to the links or web
     * handling for the current mode.
     */
    @Override
    public boolean handleMessage(Message msg) {

        /* Process general messages, no 'break' here */
        if (super.handleMessage(msg) == true) {

            return true;
        }

        // Message 185 triggers a reload under app settings, and false is returned so the message
        // is not treated as consumed.
        if (Logger.usesAppSettings() && (msg.what == 185)) {

            reloadAppUrl();

            return false;
        }

        // In links mode only image-loaded messages are acted on; all others return false.
        if (hasAppUrl == false) {

            switch (msg.what) {

                case BitmapLoader.MSG_IMAGE_LOADED:

                    if (linksController != null) {

                        // Each loaded image refreshes the links without a global change, whatever
                        // the image is.
                        linksController.refresh(false);
                    }

                    if ((appUrl != null) && (msg.obj != null)) {

                        String bmFileName = null;

                        if (msg.obj instanceof String) {

                            bmFileName = (String) msg.obj;
                        }

                        // The background is replaced only when the loaded name equals appUrl, the
                        // image chosen by the last reload.
                        if ((bmFileName != null) && bmFileName.equals(appUrl)) {

                            if (linksController != null) {

                                Bitmap linksBackgroundBitmap = BitmapLoader.getBitmap(null, appUrl);
                                linksController.setBackground(linksBackgroundBitmap);

                            }

                            // Only the background image message is reported as consumed; other
                            // loaded images fall through to false.
                            return true;
                        }
                    }

                    break;

            }

            return false;

        } else {

            // In web mode every remaining message goes to the web controller, whose result is
            // returned.
            if (appUrlController != null) {

                return appUrlController.handleMessage(msg);
            }
        }

        return false;
    }

    /***************************************************************************/
    /*********************** Fragment view methods *****************************/
    /***************************************************************************/

    /**
     * Called to instantiate Fragment View Hierarchy's view
     *
     * @param inflater           - The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          - If non-null, this is the parent view that the fragment's UI
     *                           should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState -  if non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState
    ) {

        // The view is inflated once and cached; later calls only invalidate it and return the same
        // view, so initViews is not run again.
        if (getCachedView() == null) {

            View fragmentView;

            fragmentView = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);

            /* init controller */
            viewCreated = false;

            /* Save view to cache */
            setCachedView(fragmentView);

            // Runs after the view is cached and after viewCreated is reset, so the guard in
            // initViews lets it build.
            initViews(
                    fragmentView,
                    savedInstanceState
            );

        } else {

            /* Invalidate main view & view holder */
            invalidateView();
        }

        return getCachedView();
    }

    /**
     * Method that initializes fragment's views and controllers
     *
     * @param fragmentView          - local cached fragmentView for buiding
     * @param savedInstanceState        - it savedInstateState != null, then restore saved variables
     */
    public void initViews(View fragmentView,
                          Bundle savedInstanceState) {

        // Stops a second build once the views are in place.
        if (viewCreated) {

            return;
        }

        if (fragmentView == null) {

            return;
        }


        // The tab name comes from the resolved bundle with "" as its default, and is read before
        // the tab-created event is sent.
        Bundle bundle;

        // check for bundle arguments
        bundle = resolveBundle(savedInstanceState);

        // If we have bundle, read values
        if (bundle != null) {

            /* fill fragment arguments */
            /* tab_name */
            this.tabName = BundleUtils.getString(bundle, "tab_name", "");
        }

        // Set before the web controller is built, because its constructor receives this flag.
        isTabActive = true;

        this.linksLayout = (LinearLayout) fragmentView.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);

        /* If we have app url layout */
        this.appUrlLayout =
                (LinearLayout) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        final SwipeRefreshLayout appUrlSwipeRefreshLayout =
                (SwipeRefreshLayout) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        final OwnWebView appUrlWebView =
                (OwnWebView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        final ScrollView appUrlErrorLayout =
                (ScrollView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        final ImageView appUrlErrorImage =
                (ImageView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        final TextView appUrlErrorCaption =
                (TextView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        final TextView appUrlErrorText =
                (TextView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        final Button appUrlErrorRetryButton =
                (Button) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        final Button appUrlErrorNetSettingsButton =
                (Button) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        final Button appUrlErrorSendLogButton =
                (Button) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);

        /* Hide progress image */
        ImageView appUrlProgressImageView =
                (ImageView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

        if (appUrlProgressImageView != null) {
            appUrlProgressImageView.setVisibility(View.GONE);
        }

        // The error panel starts hidden.
        appUrlErrorLayout.setVisibility(View.GONE);

        /* Create web_request context */
        appUrlController = new WebRequest(
                "",
                "",
                "STARTPAGE",
                true,
                false,
                "",
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                isTabActive
        );
        // Home mode is set before the views are attached.
        appUrlController.setHomeMode(true);
        // Hands the web view, the error panel and its buttons, the progress image and the swipe
        // refresh to the controller.
        appUrlController.attachViews(
                getMainActivity(),
                appUrlWebView,
                appUrlErrorLayout,
                appUrlErrorImage,
                appUrlErrorCaption,
                appUrlErrorText,
                appUrlErrorRetryButton,
                appUrlErrorNetSettingsButton,
                appUrlErrorSendLogButton,
                appUrlProgressImageView,
                appUrlSwipeRefreshLayout,
                null,
                null,
                null,
                false,
                this,
                null
        );

        /* init controller */
        linksController = new LinksController();

        /* create links controller(s) */
        LinearLayout linksLayout =
                (LinearLayout) fragmentView.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        // The local linksLayout above shadows the field but looks up the same id, so both refer to
        // the same view.
        ScrollView linksScrollView =
                (ScrollView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout linksInnerLayout
                = (LinearLayout) fragmentView.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout linksUrlsCaptionLayout
                = (LinearLayout) fragmentView.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);

        /* create links menu (urls, buttons) */
        linksController.init(getMainActivity(), linksLayout, linksScrollView, linksInnerLayout, linksUrlsCaptionLayout);

        LinearLayout loginButtonLayout
                = (LinearLayout) fragmentView.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView loginButtonText
                = (TextView) fragmentView.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);

        // The login button is hidden only when both its layout and its text are found.
        if ((loginButtonLayout != null) && (loginButtonText != null)) {
            loginButtonLayout.setVisibility(View.GONE);
        }

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_create");


        // Set last, so an early return on a null view leaves it false and a later call tries
        // again.
        viewCreated = true;
    }

    /**
     * Clicks are ignored; the button handling shown lives in the web and links controllers.
     */
    @Override
    public void onClick(View v) {
    }

    /* Refreshes links when the links layout is shown and has items */
    public void updateLinksState(boolean globalChange) {

        // Returns without refreshing when the layout is missing, hidden, has no controller, or the
        // controller has no items.
        if (linksLayout == null) {
            return;
        }

        if (linksLayout.getVisibility() == View.GONE) {
            return;
        }

        if (linksController == null) {
            return;
        }

        // An empty links menu is not refreshed.
        if (linksController.itemCount == 0) {
            return;
        }

        // globalChange is passed through unchanged to the controller.
        linksController.refresh(globalChange);
    }
}
