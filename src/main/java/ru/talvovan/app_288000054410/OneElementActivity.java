/*
 * Shows one element, identified by a category id and an element id decoded from the launch bundle,
 * in a tabbed pager run by an ElementTabsController. onCreate sets the layout and calls
 * initFromBundle, which loads the element, turns the extras into per-tab LinkParams plus a flat
 * string map, builds the controller with callbacks back into this activity, and opens the start
 * tab. After that, most overrides either hand off to the controller or check the type of its
 * current fragment. The fragment on screen therefore decides notification suppression, the badge
 * count, menu ticks and which action handler runs. The shared state is elementId, categoryId, the
 * loaded element and the controller; they stay -1 or null until initialization succeeds.
 */
package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.forums.ElementInfoLinks;
import app.forums.ForumLinks;
import app.forums.MarksBaseFragment;
import app.forums.OneElementMessagesFragment;
import app.forums.OtherUserMarksFragment;
import app.forums.OtherUserPublicFilesFragment;

import com.google.android.material.tabs.TabLayout;

import app.marks.AppSettings;
import app.marks.ElementTabsController;

import app.adapter.ElementArgs;

import logging.Logger;
import app.log.NumberUtils;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.BundleUtils;
import app.ui.DownloadStore;
import app.ui.LogUtils;
import app.ui.MenuItemInfo;
import app.ui.ResourceStrings;
import app.ui.ViewUtils;

import model.ElementCodec;
import app.elements.ElementFactory;
import app.counters.ForumMarks;
import app.forum.MarkUtils;

import ru.talvovan.app_288000054410.utils.VerticalViewPager;

/**
 * Menu groups, notification filters and activity results are routed by checking which fragment the
 * controller currently shows. Action bar header clicks are wired to the controller and to the
 * listener built in initFromBundle, not to this class's own onClick.
 */
public class OneElementActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created only in initFromBundle, and only once the element has loaded. Every later method
     * checks it for null, and most log a warning or fall back to BaseActivity when it is missing.
     */
    public ElementTabsController elementController;

    /**
     * -1 means unset. Together with categoryId it must be >= 0 for isValidElement, so 0 counts as
     * a real id.
     */
    private int elementId = -1;
    /**
     * Category 2 is handled separately: initFromBundle builds no tab lists for it, and
     * getStartTabIndex uses a different index table.
     */
    private int categoryId = -1;
    /**
     * Filled lazily by the FragmentManagerProvider passed to the controller, so the support
     * manager is looked up on first use.
     */
    FragmentManager fragmentManager = null;
    /**
     * Set in initFromBundle after the layout is inflated. refreshPager does nothing while it is
     * null.
     */
    private ViewPager2 pager = null;
    /**
     * Formatted as "one_element=<category>:<element>" and given to the controller as its key.
     */
    private String elementKey = "";

    /**
     * Stays null when the ids are invalid. If it is still null after parsing, initFromBundle
     * finishes the activity instead of building tabs.
     */
    private ElementCodec element = null;

    /**
     * Set only after the controller is fully set up, so a second initFromBundle call after success
     * returns at once. A failed attempt leaves it false.
     */
    private boolean initialized = false;

    private void loadElement(){
        // Asks the ElementFactory source for categoryId to find elementId. With invalid ids the
        // source is not consulted and the field is cleared to null.
        element = (isValidElement())? ElementFactory.getSource(categoryId).findById(elementId) : null;
    }
    //-------------- Считывание параметров ----------------------
    private boolean getBooleanParam(Bundle extra, String key){
        // A null bundle gives false, the same value used when the key is missing.
        if(extra != null) return BundleUtils.getBoolean(extra, key, false);
        return false;
    }
    private int getIntParam(Bundle extra, String key){
        // Defaults to -1, which the forum id checks below treat as absent because they require >=
        // 0.
        if(extra != null ) return BundleUtils.getInt(extra, key, -1);
        return -1;
    }
    private String getStringParam(Bundle extra, String key ){
        // Defaults to an empty string when there is no bundle.
        if(extra != null) return BundleUtils.getString(extra, key, "");
        return "";
    }
    /**
     * Parses the extras once, builds the tab configuration and the controller, then opens the
     * start tab. Tab indexes in defaultParams are 0 forum, 1 public files, 2 marks and 3 info.
     * Member elements (category 2) skip this setup and pass null lists. An invalid id pair or a
     * missing element finishes the activity.
     */
    private void initFromBundle(Bundle extra) {
        // Stops re-entry once setup has succeeded, so the existing controller and pager are not
        // replaced.
        if (initialized) return;

        // Resetting the ids means a null bundle leaves an invalid pair, and the checks below then
        // finish the activity.
        elementId = -1;
        categoryId = -1;
        // True for a fresh launch. saveState writes "one_element_first_launch" as false, so a
        // restored activity opens its tab with fromDefault false.
        boolean fromDefault = true;
        ArrayList<String> tabs = null;
        ArrayList<String> visibleTabs = null;
        HashMap<String, String> params = new HashMap<>();

        String search = "";
        boolean showWebdav = false;
        boolean showForum = false;
        String startFragment = null;
        HashMap<Integer, ElementArgs.LinkParams> defaultParams = null;
        String tab = "";
        if (extra != null) {

            // A missing key keeps the fresh-launch default of true.
            fromDefault = BundleUtils.getBoolean(extra, "one_element_first_launch", fromDefault);


            // first is the category id and second is the element id. A missing key is parsed from
            // an empty string.
            Logger.ElementKey ek =
                    ElementCodec.parseKey(BundleUtils.getString(extra, "bundle_param_element", ""));
            categoryId = ek.first;
            elementId = ek.second;
            startFragment = BundleUtils.getString(extra, "one_element_start_fragment", "");
            // Loads only for a valid pair, so element stays null otherwise.
            if(isValidElement()) loadElement();
            // Category 2 skips the non-member block, so tabs, visibleTabs and defaultParams reach
            // the controller as null.
            boolean isMember = categoryId  == 2;
            // No element means no forum tab, and the tab-enabled check below follows the same
            // hasForum rule.
            showForum = (element !=null)? element.hasForum() : false;
            // The files tab needs both the global WebDAV switch and per-element permission.
            // getItem adds its files submenu entry using the permission check alone.
            showWebdav = ResourceStrings.isWebDavEnabled() && BaseActivity.canOpenFiles(elementId, categoryId);
            BundleUtils.copyExtra(extra, params, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            // The key is re-encoded from the parsed ids, so params carries the same form that
            // saveState writes back.
            params.put("bundle_param_element", ElementCodec.encode(categoryId, elementId));
            // An optional second element key for the public files view. A missing key yields
            // whatever parseKey returns for null, so the null check comes before field access.
            Logger.ElementKey ek1 =
                    ElementCodec.parseKey(BundleUtils.getString(extra, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            // Copied only when both parts are positive, so a pair like 0:5 is dropped.
            if(ek1!=null && ek1.first > 0 && ek1.second>0) params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.encode(ek1.first, ek1.second));


            // Shared by all four LinkParams so every tab points at the same element.
            String eKey = ElementCodec.encode(categoryId, elementId);
            if (!isMember) {
                defaultParams = new HashMap<>();
                tabs = new ArrayList<String>();
                visibleTabs = new ArrayList<String>();
                //ЗАГОТОВКИ ДАННЫХ
                //ПАРАМЕТРЫ ИЗ ЗАПУСКА
                int fmId = getIntParam(extra,"forum_msg_ser_id");
                // Each forum id defaults to -1, which means "not given" for the checks below.
                int fmnId = getIntParam(extra,"forum_msg_num_id");
                int fmsId = getIntParam(extra,"forum_msg_root_ser_id");
                int fmnsId = getIntParam(extra,"forum_msg_root_num_id");
                String fmSearch = getStringParam(extra,"forums_start_search_string");
                // Forum tab arguments; they carry the start fragment and the message ids so the
                // tab can jump to a specific message.
                ElementArgs.LinkParams forumArgs = new ElementArgs.LinkParams(false, eKey, startFragment, "", "", -1,fmId, fmnId, fmsId, fmnsId, fmSearch);
                // The forum LinkParams is tagged feed_tab, while the list below names its first
                // tab messages_tab.
                forumArgs.tabKey = "feed_tab";

                // Copied only into params below; the flag is passed through unchanged.
                forumArgs.scrollToMsgFromMark = getBooleanParam(extra, "scroll_to_msg_from_corresponding_mark");
                // Both halves of an id must be present. For example, ser 5 with num -1 copies
                // neither value, so the tab never gets half an id.
                if (forumArgs.forumMsgSerId >= 0 && forumArgs.forumMsgNumId >= 0) {
                    params.put("forum_msg_ser_id", String.valueOf(forumArgs.forumMsgSerId));
                    params.put("forum_msg_num_id", String.valueOf(forumArgs.forumMsgNumId));
                }
                // The same rule applies to the root message id pair.
                if (forumArgs.forumRootSerId >= 0 && forumArgs.forumRootNumId >= 0) {
                    params.put("forum_msg_root_ser_id", String.valueOf(forumArgs.forumRootSerId));
                    params.put("forum_msg_root_num_id", String.valueOf(forumArgs.forumRootNumId));
                }
                // Any non-null search string is copied, including an empty one.
                if (forumArgs.forumSearchString != null) {
                    params.put("forums_start_search_string", String.valueOf(forumArgs.forumSearchString));
                }

                // Read straight from the extras with its own key and default false, separate from
                // "one_element_first_launch".
                params.put("from_default", String.valueOf(BundleUtils.getBoolean(extra, "from_default", false)));
                params.put("scroll_to_msg_from_corresponding_mark", String.valueOf(forumArgs.scrollToMsgFromMark));
                // Index 0 is the forum configuration, matching the TabEnabledCheck that ties
                // position 0 to hasForum.
                defaultParams.put(0, forumArgs);
                // messages_tab is always in the full tab list but never in visibleTabs.
                tabs.add("messages_tab");

                // feed_tab is listed and shown only for elements that have a forum.
                if (showForum) {
                    tabs.add("feed_tab");
                    visibleTabs.add("feed_tab");
                }

                //ЗАГОТОВКИ ДАННЫХ
                //ПАРАМЕТРЫ ИЗ ЗАПУСКА
                search = getStringParam(extra,"marks_try_open_reminder");
                // The value is held in the outer search variable, and marksArgs reads it as
                // tryOpenReminder.
                String mSearch = getStringParam(extra,"marks_search_string");
                // Defaults to -1 when no folder is given.
                int mfId = getIntParam(extra,"marks_folder_id");


                // Marks tab arguments: reminder, search string and folder, with all forum ids
                // unset (-1).
                ElementArgs.LinkParams marksArgs = new ElementArgs.LinkParams(false, eKey, startFragment, search, mSearch, mfId,-1, -1, -1, -1, "");
                // The three start-mark ids default to -1 and are read separately from the
                // constructor.
                marksArgs.startMarkIncrementId = getIntParam(extra,"start_mark_increment_id");
                marksArgs.startMarkSerId = getIntParam(extra,"start_mark_ser_id");
                marksArgs.startMarkNumId = getIntParam(extra,"start_mark_num_id");


                // All mark values are copied unconditionally, so unset ids reach the tab as the
                // string "-1".
                params.put("marks_try_open_reminder", marksArgs.tryOpenReminder);
                params.put("marks_search_string", marksArgs.searchString);
                params.put("marks_folder_id", String.valueOf(marksArgs.folderId));
                params.put("start_mark_increment_id", String.valueOf(marksArgs.startMarkIncrementId));
                params.put("start_mark_ser_id", String.valueOf(marksArgs.startMarkSerId));
                params.put("start_mark_num_id", String.valueOf(marksArgs.startMarkNumId));

                // Public files arguments. They ignore startFragment and use folder mode 1.
                ElementArgs.LinkParams wfArgs = new ElementArgs.LinkParams(false, eKey, "", "", "", -1,-1, -1, -1, -1, "");
                wfArgs.folderMode = 1;
                // These URLs default to null. HashMap accepts null values, so params may hold null
                // entries for the three URL keys.
                wfArgs.startUrl = BundleUtils.getString(extra, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                wfArgs.currentUrl = BundleUtils.getString(extra, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                wfArgs.topParentUrl = BundleUtils.getString(extra, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                params.put("WEBDAV_USER_PUBLIC_FILES_START_URL", wfArgs.startUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", wfArgs.currentUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", wfArgs.topParentUrl);


                // Info tab arguments: just the element key and the start fragment.
                ElementArgs.LinkParams elArgs = new ElementArgs.LinkParams(false, eKey, startFragment, "", "", -1,-1, -1, -1, -1, "");

                //ПАРАМЕТРЫ ИЗ ЗАПУСКА
                tab = BundleUtils.getString(extra, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");

                //ЗАГОТОВКИ ДАННЫХ
                wfArgs.tabKey = "public_files_tab";
                // Index 1 is stored even when the files tab is not added below, so defaultParams
                // always holds four entries for non-members.
                defaultParams.put(1, wfArgs);
                // The files tab appears only on non-phone devices and only when showWebdav allows
                // it.
                if (!Logger.isPhone() && showWebdav) {
                    tabs.add("public_files_tab");
                    visibleTabs.add("public_files_tab");
                }

                // marks_tab is always in the full list but is made visible only on non-phone
                // devices.
                marksArgs.tabKey = "marks_tab";
                defaultParams.put(2, marksArgs);
                tabs.add("marks_tab");
                if (!Logger.isPhone()) visibleTabs.add("marks_tab");

                // info_tab is added to both lists in every non-member case.
                elArgs.tabKey = "info_tab";
                defaultParams.put(3, elArgs);
                tabs.add("info_tab");
                visibleTabs.add("info_tab");
            }
        }

        // finish() only schedules closing, so execution continues to the element check below.
        if (!this.isValidElement()) {
            LogUtils.warn("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", elementId, categoryId));
            this.finish();
        }
        // All view lookups and controller setup happen only with a loaded element, because the
        // controller needs it.
        if (element != null) {
            Logger.setCurrentElement(element);
            // For example, category 3 and element 17 give "one_element=3:17".
            elementKey = String.format("one_element=%d:%d", categoryId, elementId);
            pager = null;
            // Requires setContentView to have run in onCreate; otherwise these lookups find
            // nothing.
            pager=findViewById(R.id.activityOneElementPagerViewPager);
            // VerticalViewPager configures the pager before the controller takes it.
            VerticalViewPager.setup(pager);
            TabLayout tabLayout=findViewById(R.id.activityOneElementPagerTabLayout);
            LinearLayout oaLayout = findViewById(R.id.activityOneElementPagerOpenAppLayout);
            TextView oaCaption = findViewById(R.id.activityOneElementPagerOpenAppCaption);
            LinearLayout editLayout = findViewById(R.id.oneElementPopupEditTextLayout);
            EditText et = findViewById(R.id.oneElementPopupEditText);
            LinearLayout boLayout = findViewById(R.id.oneElementPopupEditTextBottomLayout);

            // Captured in locals before being handed to the controller with the views below.
            ElementCodec fel = element;
            String ekey = elementKey;
            // The controller receives the pager, tab layout, popup edit views, start index, tab
            // lists and callbacks. Each callback reads this activity's current fragment state, so
            // its answers change as tabs switch.
            elementController = new ElementTabsController(this, null, fel, ekey, R.id.oneElementFragmentContent, null, null,
                    oaLayout, oaCaption, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Header clicks: the back button goes to onBackIconClick. Any part of the user
                    // area opens the info tab unless info is already shown.
                    if (view != null) {
                        switch (view.getId()) {
                            case R.id.AppBarBackBtn:
                                onBackIconClick();
                                break;
                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserRightLayout:
                                // Avoids reopening the info tab when it is already on screen.
                                if(!infoShownCheck()) {
                                    elementController.openTab(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }

            }, new ElementTabsController.FragmentManagerProvider() {
                @Override
                public FragmentManager getFragmentManager() {
                    // Caches the support fragment manager on first request and reuses it on every
                    // later call.
                    if (fragmentManager == null)
                        fragmentManager = OneElementActivity.this.getSupportFragmentManager();
                    return fragmentManager;
                }
            }, new ElementTabsController.WidthProvider() {
                @Override
                public int getWidth() {
                    // Tab widths are based on the screen width, which updateTabsWidth rereads
                    // after configuration changes.
                    return OneElementActivity.this.getScreenSize().x;
                }
            }, new ElementTabsController.AvailabilityCheck() {
                @Override
                public boolean isAvailable() {
                    return OneElementActivity.this.messageFragmentShown();
                }
            }, new ElementTabsController.TabEnabledCheck() {
                @Override
                public boolean isEnabled(int pos) {
                    // Position 0, the forum tab, is enabled only if the element has a forum. Every
                    // other position is always enabled.
                    if (element != null && pos == 0)
                        return element.hasForum();
                    else return true;
                }
            }, new ElementTabsController.AvailabilityCheck() {
                @Override
                public boolean isAvailable() {
                    // The availability checks are passed in this order: message fragment shown,
                    // unread present, forum fragment shown, marks shown, info shown.
                    return OneElementActivity.this.hasUnread();
                }
            }, new ElementTabsController.AvailabilityCheck() {
                @Override
                public boolean isAvailable() {
                    return OneElementActivity.this.isForumFragmentShown();
                }
            }, new ElementTabsController.AvailabilityCheck() {
                @Override
                public boolean isAvailable() {
                    return OneElementActivity.this.marksShown();
                }
            }, new ElementTabsController.AvailabilityCheck() {
                @Override
                public boolean isAvailable() {
                    return OneElementActivity.this.infoShownCheck();
                }
            },
                    this, pager, tabLayout, getStartTabIndex(startFragment), defaultParams,
                    tabs, visibleTabs, tab, showWebdav, showForum, editLayout, et, boLayout);
            // Tabs are set up and refreshed before any tab is opened, so openTab works on a built
            // pager.
            elementController.setupTabs(null, -1);
            elementController.refreshAll();
            // An empty start fragment falls back to the info tab, looked up by its action title
            // string.
            if (startFragment != null && startFragment.length() > 0)
                elementController.openTab(startFragment, params, fromDefault);
            else
                elementController.openTab(StringUtils.getString(this, R.string.action_element_info), params, fromDefault);
            // Runs after the controller exists, so the header views built there can be bound to
            // it.
            this.invalidateActionBarForActivity();

            // Set only on this success path. Any path that finishes the activity leaves it false.
            this.initialized = true;
        } else {
            // Reached for an invalid id pair or an id the source could not find. The bundle is
            // logged before the activity closes.
            LogUtils.warn("OEA", "!!!element==null!!! bundle=" + BundleUtils.toDebugString(extra));
            this.finish();
        }


    }
    @Override
    public boolean handleFragmentAction() {
        // Only a current fragment implementing ForumLinks handles the action. With any other
        // fragment this returns false so the caller can handle it.
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null && f instanceof ForumLinks) {
                ForumLinks fl = (ForumLinks) f;
                fl.handleAction();
                return true;
            }
        }
        return false;

    }

    // ----- Переопределение для правильной обработки актионбара ------------
    @Override
    public void invalidateActionBarForActivity() {
        // Rebuilds the custom header on each call. The container is cleared first so repeated
        // calls do not stack inflated headers.
        super.invalidateActionBarForActivity();
        if (!isActionBarHidden()) {
            if (defaultActionBarView != null && customActionBarContainer != null && actionBarView != null) {
                defaultActionBarView.setVisibility(View.GONE);
                customActionBarContainer.removeAllViews();
                View aba = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout,
                        null);
                LinearLayout userClickableLayout = aba.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftImageListLayout = aba.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightImageListLayout = aba.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backBtn = (ImageButton) aba.findViewById(R.id.AppBarBackBtn);
                // The inflated back button is hidden. The controller's listener still handles a
                // click on that id if it becomes visible.
                backBtn.setVisibility(View.GONE);
                ImageView imageView = (ImageView) aba.findViewById(R.id.AppBarUserPhoto);
                ImageView onlineImg = (ImageView) aba.findViewById(R.id.AppBarUserStatus);
                ImageView draftImg = (ImageView) aba.findViewById(R.id.AppBarUserDraftImg);
                ImageView reminderAnim = (ImageView) aba.findViewById(R.id.AppBarUserAlarmAnimation);

                ImageView typingAnim = (ImageView) aba.findViewById(R.id.AppBarUserTypingAnimation);
                // Draft and typing indicators start hidden, and the controller can update them
                // after setHeaderViews.
                draftImg.setVisibility(View.GONE);
                typingAnim.setVisibility(View.GONE);
                TextView userName = (TextView) aba.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(userName, this);
                ViewUtils.applyTextColor(userName, AppSettings.getActionBarTitleColor());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // Header clicks go to the controller. If it is still null here, the views get no
                // click handler.
                userName.setOnClickListener(elementController);
                TextView userExStatus = (TextView) aba.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(userExStatus, this);
                ViewUtils.applyTextColor(userExStatus, AppSettings.getActionBarSubtitleColor());
                // Action bar padding is 5dp at both start and end, with no vertical padding.
                int addPadding = ViewUtils.dpToPx(5, this);
                int topPadding = 0;
                int bottomPadding = 0;
                int endPadding = ViewUtils.dpToPx(5, this);
                actionBarView.setPadding(addPadding, topPadding, endPadding, bottomPadding);

                if (userClickableLayout != null)
                    userClickableLayout.setOnClickListener(elementController);
                // The side image lists are wired to the controller but start hidden, so the
                // controller decides whether to show them.
                if (leftImageListLayout != null) {
                    leftImageListLayout.setOnClickListener(elementController);
                    leftImageListLayout.setVisibility(View.GONE);
                }
                if (rightImageListLayout != null) {
                    rightImageListLayout.setOnClickListener(elementController);
                    rightImageListLayout.setVisibility(View.GONE);
                }

                customActionBarContainer.addView(aba);
                customActionBarContainer.setVisibility(View.VISIBLE);
                customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarContainer.setPadding(addPadding, 0, 0, 0);
                // Binding header views marks the controller as initialized before refreshAll, so
                // the refresh can fill the new views.
                if (elementController != null) {
                    elementController.setHeaderViews(null, imageView, onlineImg, draftImg,
                            reminderAnim, typingAnim,
                            userClickableLayout, leftImageListLayout, rightImageListLayout,
                            userName, userExStatus);
                    elementController.setInitialized(true);
                    elementController.refreshAll();
                }
                else Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
            }
            // Marks the custom bar as shown only when the action bar itself is not hidden.
            setCustomActionBarShown(true);

        }

        // Runs even when the action bar is hidden, so tab state still refreshes. With a visible
        // bar and a controller, refreshAll runs twice.
        if (elementController != null) elementController.refreshAll();
        else Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        // Forces the container to measure and redraw after its children were replaced.
        if (customActionBarContainer != null) {
            customActionBarContainer.requestLayout();
            customActionBarContainer.invalidate();
        }
    }

    @Override
    public String getCurrentObjectLink() {
        if (elementController != null) {
            // The current tab name stands for the object link. An empty string means there is no
            // controller.
            return elementController.getCurrentTabName();
        } else
            Logger.warn("elementRepresentationController", "element.getCurrentObjectLink");
        return "";
    }

    @Override
    public int getGlobalSearchType() {
        if (elementController != null) {
            // Returns search type 3 while the marks fragment is current. Every other state uses
            // the base activity's type.
            if (marksShown()) {
                return 3;
            }
        } else
            Logger.warn("elementRepresentationController", "element.getGlobalSearchType");
        return super.getGlobalSearchType();
    }

    /**
     * True only when the current fragment implements ForumLinks, has an element, and ForumMarks
     * reports a positive unread count for it.
     */
    public boolean hasUnread() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null && f instanceof ForumLinks) {
                ForumLinks fl = (ForumLinks) f;
                ElementCodec fel = fl.getElement();

                if (fel != null && ForumMarks.getUnreadCount(fel, true) > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any ForumLinks fragment, not only one type, and false when there is no
     * controller or fragment.
     */
    public boolean messageFragmentShown() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null) {
                return (f instanceof ForumLinks);
            }
        }
        return false;
    }

    @Override
    public String getElementCaption(Logger.ElementKey ek) {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null && f instanceof ForumLinks) {
                return ((ForumLinks) f).getElementCaption(ek);

            }
        }
        return null;
    }

    /**
     * Used by the header click handler and by shouldNotifyInfo to detect the info tab.
     */
    public boolean infoShownCheck() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null) {
                return (f instanceof ElementInfoLinks);
            }
        }
        return false;
    }

    /**
     * Used by getGlobalSearchType, shouldNotifyMarks and the 10030 menu tick.
     */
    public boolean marksShown() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null) {
                return (f instanceof OtherUserMarksFragment);
            }
        }
        return false;
    }

    /**
     * Checks for the forum messages fragment specifically, and drives shouldNotifyForum and the
     * 10027 tick.
     */
    public boolean isForumFragmentShown() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null) {
                return (f instanceof OneElementMessagesFragment);
            }
        }
        return false;

    }

    /**
     * Drives the 10029 tick in the options menu.
     */
    public boolean isWebdavFragmentShown() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null) {
                return (f instanceof OtherUserPublicFilesFragment);
            }
        }
        return false;
    }
    /**
     * Both ids must be non-negative, so the -1 defaults fail and 0 passes.
     */
    public boolean isValidElement(){
        return categoryId>=0 && elementId>=0;
    }

    /**
     * While a forum-style fragment is shown and this element has unread entries, one is taken off
     * the base badge and the result is clamped at zero. For example, base 3 with 5 unread gives 2;
     * base 0 gives -1, which becomes 0.
     */
    @Override
    public int getBadgeCount() {
        int base = super.getBadgeCount();
        if (messageFragmentShown()) { //Если на форуме надо вычесть
            if (element != null) {
                if(ForumMarks.unreadCounts != null) {
                    // Reads this element's entry from the shared unread map, with 0 as the
                    // fallback.
                    int mCount= NumberUtils.orDefault(ForumMarks.unreadCounts.get(element), 0);
                    if (mCount > 0) --base;
                    if (base < 0) base = 0;
                }
            }

        }
        return base;
    }

    /**
     * Returns null unless the marks fragment is current, and the callers here treat null as "not
     * showing marks".
     */
    public OtherUserMarksFragment getMarksFragment() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f != null && f instanceof OtherUserMarksFragment) {
                return (OtherUserMarksFragment) f;
            }
        }
        return null;
    }

    /**
     * Notifications are suppressed only while a message fragment is shown for this same element
     * and category.
     */
    @Override
    public boolean shouldNotifyMessages(int elementId,int categoryId) {
        if(!messageFragmentShown()) return true;
        return !(elementId == this.elementId && categoryId == this.categoryId);
    }

    /**
     * Maps a start-fragment action title to a pager index. Members use one table and other
     * categories another. For example, a member with the marks title gets 3, a non-member with the
     * marks title gets 2, and any unmatched title gets 0.
     */
    public int getStartTabIndex(String startFragment) {
        int res = 0;
        {
            // With no start fragment, the first tab is used.
            if (startFragment == null || startFragment.length() == 0) return res;
            boolean isMember = (this.categoryId == 2);
            if (isMember) {
                if (startFragment.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
                    res = 0;
                else if (startFragment.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
                    res = 1;
                else if (startFragment.equals(StringUtils.getString(this, R.string.action_marks_with_user)))
                    res = 3;
                else if (startFragment.equals(StringUtils.getString(this, R.string.action_other_user_info)))
                    res = 4;
                else if (startFragment.equals(StringUtils.getString(this, R.string.action_reminders_with_user)))
                    res = 0;
            } else {
                if (startFragment.equals(StringUtils.getString(this, R.string.action_element_forums)))
                    res = 0;
                else if (startFragment.equals(StringUtils.getString(this, R.string.action_element_marks)))
                    res = 2;
                else if (startFragment.equals(StringUtils.getString(this, R.string.action_element_info)))
                    res = 3;
                else if (startFragment.equals(StringUtils.getString(this, R.string.action_element_messages)))
                    res = 0;
            }

        }
        return res;
    }

    /**
     * Info notifications are suppressed only while the info tab shows this same element.
     */
    @Override
    public boolean shouldNotifyInfo(int elementId,int categoryId) {
        if(!infoShownCheck()) return true;
        return !(elementId == this.elementId && categoryId == this.categoryId);
    }

    @Override
    public String getOptionCaptionById(int optionId) {
        // The controller's title wins. A null title falls back to the base activity.
        if (elementController != null) {
            String s = elementController.getActionTitle(optionId);
            if (s != null) return s;
        } else
            Logger.warn("elementRepresentationController", "element.getOptionCaptionById");
        return super.getOptionCaptionById(optionId);
    }

    /**
     * Always notifies for other elements. For this element, it notifies unless the marks fragment
     * is showing and its folder id equals optionId.
     */
    @Override
    public boolean shouldNotifyMarks(int elementId, int categoryId, int optionId) {
        if(!(elementId == this.elementId && categoryId == this.categoryId)) return true;
        OtherUserMarksFragment ouf = getMarksFragment();
        if(ouf==null) return true;
        return ouf.getMarksFolderId()!=optionId;
    }

    /**
     * Jumps one page back and then returns without animation to force a redraw. For example,
     * current 2 uses helper 1. On page 0 the helper is also 0, so no jump happens and refreshView
     * is skipped.
     */
    @Override
    public void refreshPager() {
        if (pager != null) {
            int activeFragmentPos = pager.getCurrentItem();
            int helperPos = activeFragmentPos-1;
            if(helperPos<0) helperPos = 0;
            // Переключаемся на соседнюю страницу и обратно, чтобы пейджер перерисовался
            pager.setCurrentItem(helperPos, false);
            pager.setCurrentItem(activeFragmentPos, false);
            if (elementController != null) {
                if(helperPos!=activeFragmentPos) {

                    elementController.refreshView();
                    elementController.refreshView();
                }
            }
        }
    }

    @Override
    public boolean shouldNotifyForum(int elementId) {
        // Suppresses forum notifications only when the forum fragment is shown, the element id
        // matches, and this activity's category is 2.
        if(!isForumFragmentShown()) return true;
        return !(this.elementId == elementId && this.categoryId==2);
    }

    /**
     * Compares the given pair with the pair parsed at startup. It gives the same result as
     * isSameElement.
     */
    public boolean isElement(int categoryId, int elementId) {
        return (this.categoryId == categoryId && this.elementId == elementId);
    }

    @Override
    public void showControls(boolean show) {
        // Only toggles the controller's search overlay, with no extra arguments.
        if(this.elementController!=null) this.elementController.showSearchOverlay(null, show, null, null);
    }

    public boolean isSameElement(int categoryId, int elementId) {
        return (this.categoryId == categoryId && this.elementId == elementId);
    }

    /**
     * A press or release outside the visible overlay closes the popup and consumes the event.
     * Bounds are compared in raw screen coordinates, so the overlay rect is expected in the same
     * space.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (elementController != null) {
                if (elementController.isOverlayVisible()) {
                    Rect r = elementController.getOverlayBounds();
                    if (r != null) {
                        // A null bounds rect lets the event through unchanged.
                        if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
                            closePopup();
                            return true;
                        }
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Within the group 10023, 10025, 10026 and within the group 10027 to 10031, only the first
     * visible id is shown. For example, if 10023 is hidden and 10025 is visible, 10025 is shown
     * and 10026 is not. Ids 10032 and 10033 are shown when visible, and any other id, including
     * 10024, returns false.
     */
    public boolean isMenuItemShown(int optionId) {
        if (!isOptionVisible(optionId)) return false;
        switch (optionId) {
            case 10023:
                return true;
            case 10025:
                return !isOptionVisible(10023);
            case 10026:
                return !isOptionVisible(10023) &&
                        !isOptionVisible(10025);
            case 10027:
                return true;

            case 10028:
                return !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10027) &&
                        !isOptionVisible(10028);
            case 10030:
                return !isOptionVisible(10027) &&
                        !isOptionVisible(10028) &&
                        !isOptionVisible(10029);
            case 10031:
                return !isOptionVisible(10027) &&
                        !isOptionVisible(10028) &&
                        !isOptionVisible(10029) &&
                        !isOptionVisible(10030);

            case 10032:
            case 10033:
                return true;

        }
        return false;
    }

    /**
     * True when a later id in the same group is visible. Group ends and ids outside a group return
     * false. getOptionItem uses this as its single-selection flag.
     */
    public boolean hasNextGroupOption(int optionId) {
        switch (optionId) {
            case 10023:
                return isOptionVisible(10025) ||
                        isOptionVisible(10026);
            case 10025:
                return isOptionVisible(10026);
            case 10027:
                return isOptionVisible(10028) ||
                        isOptionVisible(10029) ||
                        isOptionVisible(10030) ||
                        isOptionVisible(10031);
            case 10028:
                return isOptionVisible(10029) ||
                        isOptionVisible(10030) ||
                        isOptionVisible(10031);
            case 10029:
                return isOptionVisible(10030) ||
                        isOptionVisible(10031);
            case 10030:
                return isOptionVisible(10031);
        }
        return false;
    }

    /**
     * Ticks for 10027 to 10031 follow the type of the current fragment, 10024 asks MarkUtils about
     * this element, and 10033 is always ticked.
     */
    public boolean isOptionChecked(int optionId) {
        switch (optionId) {
            case 10024:
                return MarkUtils.isMarked(categoryId, elementId);
            case 10033:
                return true;
            case 10027:
                return isForumFragmentShown();

            case 10028:
                return messageFragmentShown();

            case 10029:
                return isWebdavFragmentShown();
            case 10030:
                return marksShown();

            case 10031:
                return infoShownCheck();


            default:
                return false;
        }


    }public boolean hasPreviousGroupOption(int optionId) {
        // True when an earlier id in the same group is visible. getOptionItem uses this as the
        // disabled flag, so only the first visible group member stays enabled.
        switch (optionId) {

            case 10025:
                return isOptionVisible(10023);
            case 10026:
                return isOptionVisible(10025) ||
                        isOptionVisible(10023);
            case 10028:
                return isOptionVisible(10027);
            case 10029:
                return isOptionVisible(10028) ||
                        isOptionVisible(10027);
            case 10030:
                return isOptionVisible(10029) ||
                        isOptionVisible(10028) ||
                        isOptionVisible(10027);
            case 10031:
                return isOptionVisible(10030) ||
                        isOptionVisible(10029) ||
                        isOptionVisible(10028) ||
                        isOptionVisible(10027);

        }
        return false;
    }

    /**
     * The base activity handles the message first. The controller sees it only when the base
     * returns false.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) return true;
        if (elementController != null) {
            return elementController.handleMessage(message);
        } else Logger.warn("elementRepresentationController", "element.handleMessage");
        return false;
    }

    /**
     * A true answer from the controller wins. A false answer defers to the base activity, so
     * either side can make an option visible.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        if (elementController != null) {
            boolean res = elementController.isActionEnabled(optionId);
            return (!res)? super.isOptionVisible(optionId):res;
        } else Logger.warn("elementRepresentationController", "element.isOptionVisible");
        return super.isOptionVisible(optionId);
    }

    /**
     * Opens the folder dialog only when the marks fragment is current, and does nothing otherwise.
     */
    @Override
    public void createMarksFolder() {
        if (elementController != null) {
            Fragment f = elementController.getCurrentFragment();
            if (f instanceof OtherUserMarksFragment) {
                OtherUserMarksFragment ouf = (OtherUserMarksFragment) f;
                ouf.showCreateFolderDialog();


            }
        }

    }

    /**
     * Position 1 is the only position runFragmentAction acts on.
     */
    public boolean runDefaultFragmentAction() {
        return runFragmentAction(1);
    }
    /**
     * Calls performAction only for position 1 on a ForumLinks fragment. Any exception thrown on
     * the way is swallowed and reported as false.
     */
    public boolean runFragmentAction(int pos) {
        try {
            if (elementController != null) {
                Fragment f = elementController.getCurrentFragment();
                if (f != null && pos == 1 && f instanceof ForumLinks) {
                    ForumLinks fl = (ForumLinks) f;
                    fl.performAction();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
    /**
     * Opens the forums tab by its action title with no parameters and fromDefault false.
     */
    public void switchToForumsTab() {
        if(elementController!=null) {
            elementController.openTab(StringUtils.getString(this,  R.string.action_element_forums), null, false);
        }else Logger.warn("elementRepresentationController", "element.switchToForumsTab");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3113 needs RESULT_OK and a positive increment id. A file pick passes any result code
        // on to DownloadStore.
        if (requestCode == 3113 && resultCode == Activity.RESULT_OK)
        {int id = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            Logger.log("MARKINCRID", "onActivityResult id="+String.valueOf(id));
            // Only a positive increment id is forwarded. It goes to the marks fragment's
            // changeFilters, and only if that fragment is still current.
            if(id>0) {
                        if(elementController!=null) {
                            Fragment f = elementController.getCurrentFragment();
                            if (f != null && (f instanceof OtherUserMarksFragment)) {
                                OtherUserMarksFragment ouf = (OtherUserMarksFragment) f;
                                ouf.changeFilters(id);
                            }
                        }
            }
        }else if(requestCode == DownloadStore.REQUEST_PICK_FILE){
            // The result is forwarded with the files fragment's presenter only while that fragment
            // is current; otherwise it is dropped.
            if (elementController != null) {
                Fragment f = elementController.getCurrentFragment();
                if (f != null && (f instanceof OtherUserPublicFilesFragment)) {
                    OtherUserPublicFilesFragment ouf =
                            (OtherUserPublicFilesFragment) f;
                    DownloadStore.handleActivityResult(requestCode, resultCode, data, ouf.presenter);
                }
            }
        }


    }


    /**
     * An open popup is closed first. Next, the controller may consume the press, for example to
     * step back inside a tab. Only then does the activity handle it.
     */
    @Override
    public void onBackPressed() {
        if (popupView != null && popupView.getVisibility() == View.VISIBLE) {
            closePopup();
            return;
        }
        if (elementController != null) {
            if (elementController.onBackPressed()) return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

    }


    /**
     * Tab widths depend on screen width, which can change on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (elementController != null) {
            elementController.updateTabsWidth();
        } else Logger.warn("elementRepresentationController", "element.onConfigurationChanged");

    }

    /**
     * The layout must be set before initFromBundle, because its view lookups rely on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned start value is passed back to the closing timing call.
        long t = Logger.timing("OEA.create>", 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_element_pager);
        // The bundle may come from saved state, which saveState fills with the element key and
        // controller state.
        Bundle extra = getStartBundle(savedInstanceState);
        this.initFromBundle(extra);
        Logger.timing("OEA.create<", t);
    }


    /**
     * Reuses the existing controller and element. Only the start tab and its parameters are taken
     * from the new intent, and the tab is opened with fromDefault true.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) return;
        HashMap<String, String> params = new HashMap<>();
        int newCategoryId =
                ElementCodec.parseKey(BundleUtils.getString(intent, "bundle_param_element", "")).first;
        String startFragment = BundleUtils.getString(intent, "one_element_start_fragment", "");
        // The reminder key is always put, even when empty, while the search string is added only
        // when it is non-empty.
        params.put("marks_try_open_reminder", BundleUtils.getString(intent, "marks_try_open_reminder", ""));
        String fMarksSearchStr = BundleUtils.getString(intent, "marks_search_string", "");
        if (fMarksSearchStr.length() > 0) params.put("marks_search_string", fMarksSearchStr);
        // These keys are copied as they appear in the intent, with no range checks on the forum
        // ids.
        BundleUtils.copyExtra(intent, params,"bundle_param_element");
        BundleUtils.copyExtra(intent, params,"marks_folder_id");

        BundleUtils.copyExtra(intent, params,"forum_msg_ser_id");
        BundleUtils.copyExtra(intent, params,"forum_msg_num_id");
        BundleUtils.copyExtra(intent, params,"forum_msg_root_ser_id");
        BundleUtils.copyExtra(intent, params,"forum_msg_root_num_id");
        BundleUtils.copyExtra(intent, params,"forums_start_search_string");
        // Without a controller the new intent is only logged.
        if (elementController != null) {
            if (startFragment != null && startFragment.length() > 0)
                elementController.openTab(startFragment, params, true);
            else
                elementController.openTab(StringUtils.getString(this, R.string.action_element_info), params, true);
        } else Logger.warn("elementRepresentationController", "element.onNewIntent");

    }
    @Override
    public void onResume() {
        long t = Logger.timing("OEA.resume>", 0);
        super.onResume();
        Logger.timing("OEA.resume<", t);
    }
    @Override
    public void saveState(Bundle outState) {

        // A null target is ignored. Any failure while writing is swallowed so saving state never
        // throws.
        if(outState == null) return;
        try{
            // Written as false so a restore from this state opens its tab with fromDefault false.
            BundleUtils.putBoolean(outState,"one_element_first_launch", false);
            BundleUtils.putString(outState,"bundle_param_element", ElementCodec.encode(categoryId, elementId));
            // The controller adds its own state after the element key.
            if(elementController!=null) elementController.saveState(outState, false);
        } catch (Exception ignored){
        }
    }
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (elementController != null) {
            // Only ForumLinks fragments are told about user interaction, with a fixed source tag.
            Fragment f = elementController.getCurrentFragment();
            if (f != null && f instanceof ForumLinks) {
                ((ForumLinks) f).onUserInteraction("onUserInteraction");
            }
        }
    }
    @Override
    public void closePopup() {
        if(elementController!=null) {
            // The overlay is hidden before the base popup is closed.
            elementController.showSearchOverlay(null, false, null, null); //Закрываем без взаимодействия
        }
        super.closePopup();
    }

    // ----- Описание меню опций ----------------------

    @Override
    public BaseActivity.OptionItem getOptionItem(int optionId) {

        // Group ids get their visibility from isMenuItemShown, their tick from isOptionChecked,
        // their disabled flag from hasPreviousGroupOption and their single-selection flag from
        // hasNextGroupOption.
        switch (optionId) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033:{
                boolean isVisible = isMenuItemShown(optionId);
                boolean optionSelected = isOptionChecked(optionId);
                boolean isDisabled = hasPreviousGroupOption(optionId);

                boolean onlySingleSelected = hasNextGroupOption(optionId);
                String checkedIcon = (optionSelected) ? "vmg_menu_tick" : null;
                ArrayList<MenuItemInfo> items = null;
                // 10033 also carries a submenu listing the forum, message, files, marks and info
                // options, each ticked by the same isOptionChecked rules.
                if (optionId == 10033)
                {
                    boolean curForumEnabled = isOptionChecked(10027);
                    boolean curNewEnabled = isOptionChecked(10028);
                    boolean curMarksEnabled = isOptionChecked(10030);
                    boolean curUserMarksEnabled = isOptionChecked(10031);


                    String curForumIcon = (curForumEnabled) ? "vmg_menu_tick" : null;
                    String curNewIcon = (curNewEnabled) ? "vmg_menu_tick" : null;
                    String curMarksIcon = (curMarksEnabled) ? "vmg_menu_tick" : null;
                    String curUserMarksIcon = (curUserMarksEnabled) ? "vmg_menu_tick" : null;

                    items = new ArrayList<>();
                    items.add(new MenuItemInfo(10027,false,  false, true, curForumIcon, null, false, false));
                    items.add(new MenuItemInfo(10028,false, true, true, curNewIcon, null, false, true));
                    // The files entry is included only when the element allows file access.
                    if(BaseActivity.canOpenFiles(elementId, categoryId)) {
                        String curFilesIcon = (isOptionChecked(10029)) ? "vmg_menu_tick" : null;
                        items.add(new MenuItemInfo(10029, false, true, true, curFilesIcon, null, false, true));
                    }
                    items.add(new MenuItemInfo(10030,false, true, true, curMarksIcon, null, false, true));
                    items.add(new MenuItemInfo(10031,false, true, false, curUserMarksIcon, null, false, true));
                }
                // The final flag is true only for 10033, the one option that carries submenu
                // items.
                return createOptionItem(optionId, isVisible, isDisabled, onlySingleSelected, checkedIcon, items, false,false, optionId == 10033);
            }
            // Ids outside these groups are described by the base activity.
            default:
                return super.getOptionItem(optionId);
        }

    }

    @Override
    public void addOptionIds(ArrayList<Integer> items) {
        // A null list is left alone.
        if (items == null) return;
        // 10027 to 10031 are not added here. They appear only as submenu items of 10033.
        items.add(10033);
        items.add(10023);
        items.add(10024);
        items.add(10025);
        items.add(10026);
    }

    @Override
    public ElementCodec getCurrentElement() {
        return null;
    }

    /**
     * Names the current fragment, or "???" when there is no controller.
     */
    @Override
    public String getDebugInfo() {
        return String.format("OneElementActivity>%s", (elementController != null) ? MarksBaseFragment.getFragmentName(elementController.getCurrentFragment()) : "???");
    }

    /**
     * The controller gets the first chance. If it does not handle the click, the base activity
     * processes it.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        boolean done = false;
        if (elementController != null) done = elementController.performAction(optionId);
        else Logger.warn("elementRepresentationController", "element.processOptionClick");
        return (!done) ? super.processOptionClick(optionId) : done;
    }

}
