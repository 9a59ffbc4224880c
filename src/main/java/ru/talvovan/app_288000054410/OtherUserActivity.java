/*
 * Shows another user's page as a set of tabs, keyed messages_tab, feed_tab, public_files_tab,
 * marks_tab and info_tab, which an ElementTabsController manages. The activity also answers the
 * menu, notification, navigation and location hooks around those tabs. onCreate reads the start
 * bundle into per-tab LinkParams slots and a string "bridge" map, then loads the Contact for the
 * user id. It then builds the controller with callbacks that inspect the currently shown fragment
 * and opens the requested tab; if no Contact is found, the activity finishes. Most later hooks
 * forward to the controller when it exists; otherwise they log the missing controller and fall
 * back to the base class. saveState writes the flags that onCreate reads back when the activity is
 * recreated.
 */
package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.ElementArgs;
import app.marks.AppSettings;
import app.marks.ElementTabsController;
import app.forums.ForumLinks;
import app.forums.MarksBaseFragment;
import app.forums.OtherUserMarksFragment2;
import app.forums.OtherUserPublicFilesFragment;
import app.forums.PublicFilesListFragment;
import app.forums.UserInfoLinks;

import app.model.Contact;
import model.ElementCodec;
import app.elements.ElementFactory;

import com.google.android.gms.location.LocationRequest;
import com.google.android.material.tabs.TabLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import core.CurrentUser;
import logging.Logger;
import app.log.NumberUtils;

import marks.ElementChecks;
import app.counters.ForumMarks;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.BundleUtils;
import app.ui.DownloadStore;
import app.ui.LogUtils;
import utils.MenuOption;
import app.ui.ResourceStrings;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.utils.VerticalViewPager;

public class OtherUserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Id of the shown user. It is -1 before the bundle is read, 0 when the bundle's element key is
     * not of type 2, and positive for a real user. Notification filters and menu checks compare
     * incoming ids against it.
     */
    public int elementId;
    /**
     * Owns the pager, tab layout, header views and fragments. It stays null when onCreate finishes
     * without a Contact, so every later hook checks it before use.
     */
    public ElementTabsController tabsController;
    private FusedLocationProviderClient locationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    /**
     * Refreshed by updateContact in onCreate, onStart and onResume. It stays null when elementId
     * is not positive or the source has no element with that id.
     */
    private Contact contact=null;
    /**
     * Filled lazily by the FragmentManagerProvider passed to the controller, so the support
     * manager is fetched only on first request.
     */
    FragmentManager fragmentManager=null;

    /**
     * Back-navigation targets for onBackIconClick. They are read from the bundle, or inferred in
     * onCreate from the user_activity string.
     */
    private boolean goBackToMessages=false;
    private boolean goBackToForums=false;
    private boolean fromDefault=false;
    /**
     * When true, onBackIconClick ignores goBackToMessages and goBackToForums and always just
     * finishes.
     */
    private boolean goBackByDefaultOnly=false;
    /**
     * Page history restored from USER_PAGER_HISTORY_TAG and handed to the controller constructor.
     */
    private String oneElementPagerHistory="";

    private ViewPager2 pager=null;
    /**
     * Latest fix delivered by the callback built in requestLocationAccess; it stays null until a
     * LocationResult arrives.
     */
    private Location lastLocation=null;
    private boolean locationPending=false;
    /**
     * Created at most once by the settings-success listener, and removed in onDestroy if it was
     * ever created.
     */
    private LocationCallback locationCallback=null;

    // 2 is the element type of a user
    private void updateContact() {
        // Loads the Contact from the element source each time, so later changes to that user are
        // picked up on start and resume. An id of 0 or -1 skips the lookup and yields null.
        contact=(elementId>0?(Contact)ElementFactory.getSource(2).findById(elementId):null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timestamp returned here is passed back to Logger.timing at the end of a successful
        // create, pairing the two timing entries.
        long nowS=Logger.timing("OUA.create>",0L);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        // The settings request wraps this single location request. The same request is used later
        // both for the settings check and for requestLocationUpdates, so the two stay consistent.
        locationRequest = LocationRequest.create();
        locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();

        // Stays true for a fresh start. saveState writes false under FIRST_LAUNCH_TAG, so a
        // recreated activity passes false to openTab.
        boolean firstLaunch=true;
        // String-only copy of the launch parameters, handed to openTab so the opened fragment can
        // read them. Values are stored as text, such as "true" or "-1".
        HashMap<String,String> bridge=new HashMap<>();
        elementId=-1;

        // All four navigation flags are cleared before the bundle is read, so a bundle without
        // them leaves them false.
        goBackToMessages=false;goBackToForums=false;fromDefault=false;goBackByDefaultOnly=false;

        HashMap<Integer, ElementArgs.LinkParams> argsMap=null;
        ArrayList<String> argsTabs=null;
        ArrayList<String> argsTabsFull=null;
        String user_activity="";
        boolean isForumsTabEnabled=false;
        // Public files tab visibility depends only on a global resource setting, while forum tab
        // visibility is set below from the Contact.
        boolean isPublicFilesTabEnabled=ResourceStrings.isFilesEnabled();

        // When the bundle is null, the whole block below is skipped; contact stays null and the
        // activity finishes further down.
        Bundle bundle=getStartBundle(savedInstanceState);
        if (bundle!=null){
            firstLaunch=BundleUtils.getBoolean(bundle,FIRST_LAUNCH_TAG,true);

            fromDefault=BundleUtils.getBoolean(bundle,FROM_DEFAULT,false);
            goBackToMessages=BundleUtils.getBoolean(bundle,GO_BACK_TO_MESSAGES_TAG,false);
            goBackToForums=BundleUtils.getBoolean(bundle,GO_BACK_TO_FORUMS_TAG,false);
            goBackByDefaultOnly=BundleUtils.getBoolean(bundle,GO_BACK_BY_DEFAULT_ONLY_TAG,false);
            oneElementPagerHistory=BundleUtils.getString(bundle,USER_PAGER_HISTORY_TAG,"");

            int wdfsPublicUserFoldersMode= BundleUtils.getInt(bundle,"WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE",0);

            Logger.ElementKey elementKey=ElementCodec.parseKey(BundleUtils.getString(bundle,"bundle_param_element",""));
            int et=elementKey.first;
            // Only keys of element type 2 give a user id. Any other type sets elementId to 0, and
            // updateContact then returns null.
            elementId=(et==2?elementKey.second:0);
            if (elementId>0){
                bridge.put("bundle_param_element",ElementCodec.encode(2,elementId));
            }
            // Stores "true" only when the pushed flag equals "true" ignoring case; a missing value
            // gives "" and so "false". For example, "TRUE" becomes "true".
            bridge.put("bundle_param_from_push",String.valueOf(BundleUtils.getString(bundle,"bundle_param_from_push","").toLowerCase().equals("true")));

            updateContact();
            if (contact!=null){
                // Whether the feed tab exists depends on the contact having a forum. That decides
                // both the tab lists below and the tabToShow positions.
                isForumsTabEnabled=contact.hasForum();
            }

            bridge.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE",String.valueOf(wdfsPublicUserFoldersMode));
            ElementCodec wdfsElement;
            Logger.ElementKey partnerKey = ElementCodec.parseKey(
                    BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            // A public-files element is rebuilt only when both parts of the parsed key are
            // positive. Otherwise wdfsElement is null and no bridge entry is written.
            if (partnerKey != null && partnerKey.first > 0 && partnerKey.second > 0) {
                wdfsElement=ElementFactory.create(partnerKey.second, partnerKey.first);
                bridge.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.serialize(wdfsElement));
            }else{
                wdfsElement=null;
            }

            user_activity=BundleUtils.getString(bundle,"user_activity","");

            // A back target is inferred from user_activity only when the bundle set none and the
            // start was not from the default screen. Opening the messages action makes back return
            // to messages, and the forum action makes it return to forums.
            if (!fromDefault && !goBackToMessages && !goBackToForums && user_activity.length()>0){
                if (user_activity.equals(StringUtils.getString(this, R.string.action_messages_with_user))){
                    goBackToMessages=true;
                }else if (user_activity.equals(StringUtils.getString(this, R.string.action_forum_with_user))){
                    goBackToForums=true;
                }
            }

            // Encoded even when elementId is 0, so every LinkParams below carries the same key
            // string.
            String bps=ElementCodec.encode(2, elementId);

            // argsMap always holds fixed slots 0 to 4: messages, feed, public files, marks and
            // info. argsTabs and argsTabsFull list only the tabs actually shown, in that same
            // order.
            argsMap=new HashMap<>();
            argsTabs=new ArrayList<>();
            argsTabsFull=new ArrayList<>();
            ElementArgs.LinkParams slMessages=new ElementArgs.LinkParams(false, bps, user_activity, "", "", -1, -1, -1, -1, -1,"");
            slMessages.messagesStartSearchString=BundleUtils.getString(bundle, "messages_start_search_string", "");
            slMessages.needToScrollTypeMsg=BundleUtils.getBoolean(bundle, "need_to_scroll_type_msg", false);
            slMessages.scrollToMsgFromMark=BundleUtils.getBoolean(bundle, "scroll_to_msg_from_mark", false);
            String faststart_msgs=BundleUtils.getString(bundle,"msg_to_scroll_to_on_start","");
            // A start-message marker is applied only when it parses to a pair with at least one
            // positive part. Its second part becomes scrollSerId and its first part becomes
            // scrollNumId.
            if (faststart_msgs.length()>0){
                bridge.put("msg_to_scroll_to_on_start",faststart_msgs);
                ElementCodec.CountPair cp=ElementCodec.parsePair(faststart_msgs);
                if (cp.second>0||cp.first>0){
                    slMessages.scrollSerId=cp.second;
                    slMessages.scrollNumId=cp.first;
                }
            }
            bridge.put("scroll_to_msg_from_mark",String.valueOf(slMessages.scrollToMsgFromMark));
            slMessages.tabKey="messages_tab";

            argsMap.put(0, slMessages);
            argsTabs.add("messages_tab");
            argsTabsFull.add("messages_tab");

            bridge.put("messages_start_search_string",slMessages.messagesStartSearchString);

            bridge.put("need_to_scroll_type_msg",String.valueOf(slMessages.needToScrollTypeMsg));

            // getIntExtra returns -1 for a missing key, so an absent forum message leaves all four
            // ids at -1.
            int forum_msg_ser_id=getIntExtra(bundle,"forum_msg_ser_id");
            int forum_msg_num_id=getIntExtra(bundle,"forum_msg_num_id");
            int forum_msg_root_ser_id=getIntExtra(bundle,"forum_msg_root_ser_id");
            int forum_msg_root_num_id=getIntExtra(bundle,"forum_msg_root_num_id");
            String forms_start_search_string=getStringExtra(bundle,"forums_start_search_string");

            ElementArgs.LinkParams slFeed=new ElementArgs.LinkParams(false, bps, user_activity, "", "", -1,
                    forum_msg_ser_id,forum_msg_num_id,forum_msg_root_ser_id,forum_msg_root_num_id,forms_start_search_string);

            slFeed.tabKey="feed_tab";

            // The feed tab reads a different bundle key for scrollToMsgFromMark than the messages
            // tab does.
            slFeed.scrollToMsgFromMark=getBoolExtra(bundle,"scroll_to_msg_from_corresponding_mark");

            // Slot 1 is filled even when the feed tab is hidden, so argsMap indices never shift.
            argsMap.put(1, slFeed);

            bridge.put("forum_msg_ser_id",String.valueOf(slFeed.forumMsgSerId));
            bridge.put("forum_msg_num_id",String.valueOf(slFeed.forumMsgNumId));
            bridge.put("forum_msg_root_ser_id",String.valueOf(slFeed.forumRootSerId));
            bridge.put("forum_msg_root_num_id",String.valueOf(slFeed.forumRootNumId));
            bridge.put("forums_start_search_string",slFeed.forumSearchString);

            // The feed tab is listed only outside limited mode and when the contact has a forum.
            if (!Logger.isLimitedMode() && isForumsTabEnabled) {
                argsTabs.add("feed_tab");
                argsTabsFull.add("feed_tab");
            }

            //публичные файлы
            ElementArgs.LinkParams slPublicFiles=new ElementArgs.LinkParams(
                    false, bps, "", "", "", -1, -1,-1,-1,-1,"");
            // A missing WEBDAV folder mode was read as 0, and missing URLs as null; the nulls are
            // also put into the bridge as they are.
            slPublicFiles.folderMode=wdfsPublicUserFoldersMode;
            slPublicFiles.element=(wdfsElement!=null?wdfsElement:null);
            slPublicFiles.startUrl=BundleUtils.getString(bundle,"WEBDAV_USER_PUBLIC_FILES_START_URL",null);
            slPublicFiles.currentUrl=BundleUtils.getString(bundle,"WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",null);
            slPublicFiles.topParentUrl=BundleUtils.getString(bundle,"WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",null);
            bridge.put("WEBDAV_USER_PUBLIC_FILES_START_URL",slPublicFiles.startUrl);
            bridge.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",slPublicFiles.currentUrl);
            bridge.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",slPublicFiles.topParentUrl);

            //metki
            String marks_try_open_reminder = getStringExtra(bundle, "marks_try_open_reminder");
            String marks_search_string = getStringExtra(bundle, "marks_search_string");
            int marks_folder_id = getIntExtra(bundle, "marks_folder_id");
            // Marks parameters carry the reminder, the search string and the folder id. A missing
            // folder id arrives as -1 from getIntExtra.
            ElementArgs.LinkParams slMarks = new ElementArgs.LinkParams(false, bps, user_activity, marks_try_open_reminder, marks_search_string, marks_folder_id,
                    -1,-1,-1,-1,"");
            slMarks.startMarkIncrementId = getIntExtra(bundle,"start_mark_increment_id");
            slMarks.startMarkSerId = getIntExtra(bundle,"start_mark_ser_id");
            slMarks.startMarkNumId = getIntExtra(bundle,"start_mark_num_id");
            bridge.put("marks_try_open_reminder", slMarks.tryOpenReminder);
            bridge.put("marks_search_string", slMarks.searchString);
            bridge.put("marks_folder_id", String.valueOf(slMarks.folderId));
            bridge.put("start_mark_increment_id",String.valueOf(slMarks.startMarkIncrementId));
            bridge.put("start_mark_ser_id",String.valueOf(slMarks.startMarkSerId));
            bridge.put("start_mark_num_id",String.valueOf(slMarks.startMarkNumId));

            //инфо
            ElementArgs.LinkParams slInfo=new ElementArgs.LinkParams(false, bps, user_activity, "", "", -1,
                    -1,-1,-1,-1,"");

            slPublicFiles.tabKey="public_files_tab";
            argsMap.put(2, slPublicFiles);

            // The public files tab needs both non-limited mode and the global files setting.
            if (!Logger.isLimitedMode() && isPublicFilesTabEnabled) {
                argsTabs.add("public_files_tab");
                argsTabsFull.add("public_files_tab");
            }

            slMarks.tabKey="marks_tab";
            argsMap.put(3, slMarks);
            // The marks tab is always in argsTabs, but it enters argsTabsFull only outside limited
            // mode. This is the one place the two lists differ.
            argsTabs.add("marks_tab");
            if (!Logger.isLimitedMode()) {
                argsTabsFull.add("marks_tab");
            }

            slInfo.tabKey="info_tab";
            argsMap.put(4, slInfo);
            // The info tab is appended last to both lists with no condition.
            argsTabs.add("info_tab");
            argsTabsFull.add("info_tab");
        }

        // contact is null when the bundle was missing, the key was not a user key, or the lookup
        // failed. All three cases end in the finish branch below.
        if (contact!=null) {
            Logger.logElement(contact);
            String _logPrefix=String.format(" e->%d:%d", contact.getType(), contact.getId());
            pager=null;
            // The pager is stored in the field and configured in one step. refreshPager later
            // relies on this field.
            VerticalViewPager.setup(pager=(ViewPager2)findViewById(R.id.activityOtherUserPagerViewPager));
            TabLayout tabLayout=(TabLayout)findViewById(R.id.activityOtherUserPagerTabLayout);

            // tab positions shift when the forum or public files tabs are hidden
            int tabToShow=-1;
            // Computes the tab index for the requested action by counting only visible tabs. With
            // forums hidden and public files shown, the marks action gives 2 and the info action
            // gives 3; with both shown, the info action gives 4. The forum action with forums
            // hidden gives -1, and an unknown action keeps -1.
            if (user_activity.equals(StringUtils.getString(this, R.string.action_messages_with_user))){
                tabToShow=0;
            }else if (user_activity.equals(StringUtils.getString(this, R.string.action_forum_with_user))){
                tabToShow=(isForumsTabEnabled?1:-1);
            }else if (user_activity.equals(StringUtils.getString(this, R.string.action_public_files_with_user))){
                tabToShow=(isForumsTabEnabled?2:1);
            }else if (user_activity.equals(StringUtils.getString(this, R.string.action_marks_with_user))){
                tabToShow=(isPublicFilesTabEnabled
                        ?(isForumsTabEnabled?3:2)
                        :(isForumsTabEnabled?2:1));
            }else if (user_activity.equals(StringUtils.getString(this, R.string.action_other_user_info))){
                tabToShow=(isPublicFilesTabEnabled
                        ?(isForumsTabEnabled?4:3)
                        :(isForumsTabEnabled?3:2));
            }

            LinearLayout popupEditLayout=(LinearLayout)findViewById(R.id.oneUserMessagePopupEditTextLayout);
            EditText popupEditText=(EditText)findViewById(R.id.oneUserMessagePopupEditText);
            LinearLayout popupEditBottomLayout=(LinearLayout)findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);

            // Final copy of the Contact handed to the controller. The controller keeps this
            // object, while later updateContact calls replace only the field.
            final Contact _contact=contact;

            View.OnClickListener commonClickHandler=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header clicks on the name or its layouts open the info tab unless it is
                    // already showing; the back button goes to onBackIconClick.
                    if (v==null) return;
                    switch(v.getId()) {
                        case R.id.AppBarUserClickableLayout,R.id.AppBarUserLeftLayout,R.id.AppBarUserRightLayout,R.id.AppBarUserName -> {
                            if (!isUserInfoFragment()){
                                tabsController.openTab(
                                        StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info),null,false);
                            }
                        }
                        case R.id.AppBarBackBtn -> onBackIconClick();
                    }
                }
            };

            ElementTabsController.FragmentManagerProvider _fragmentManagerProvider=new ElementTabsController.FragmentManagerProvider(){
                @Override
                public FragmentManager getFragmentManager() {
                    // Lazily caches the support FragmentManager in the field on first request.
                    if (fragmentManager==null){
                        fragmentManager=getSupportFragmentManager();
                    }
                    return fragmentManager;
                }
            };

            ElementTabsController.WidthProvider _widthProvider=new ElementTabsController.WidthProvider(){
                @Override
                public int getWidth() {
                    // Screen width, used by the controller for tab sizing.
                    return getScreenSize().x;
                }
            };

            ElementTabsController.AvailabilityCheck _availabilityCheck=new ElementTabsController.AvailabilityCheck(){
                @Override
                public boolean isAvailable() {
                    return isForumLinksFragment();
                }
            };

            ElementTabsController.TabEnabledCheck _isTabEnabled=new ElementTabsController.TabEnabledCheck(){
                @Override
                public boolean isEnabled(int Type) {
                    // Only tab type 1 depends on the contact's forum flag, read from the current
                    // field. Every other type reports enabled.
                    if (contact!= null && Type==1) {
                        return contact.hasForum();
                    }
                    return true;
                }
            };

            ElementTabsController.AvailabilityCheck _availability1Check=new ElementTabsController.AvailabilityCheck(){
                @Override
                public boolean isAvailable() {
                    return hasForumMarks();
                }
            };

            ElementTabsController.AvailabilityCheck _availability2Check=new ElementTabsController.AvailabilityCheck(){
                @Override
                public boolean isAvailable() {
                    return isMessagesFragment();
                }
            };

            ElementTabsController.AvailabilityCheck _availability3Check=new ElementTabsController.AvailabilityCheck(){
                @Override
                public boolean isAvailable() {
                    return isMarksFragment();
                }
            };

            ElementTabsController.AvailabilityCheck _availability4Check=new ElementTabsController.AvailabilityCheck(){
                @Override
                public boolean isAvailable() {
                    return isUserInfoFragment();
                }
            };

            // Local copies captured for the constructor below.
            ViewPager2 _pager=pager;
            String _oneElementPagerHistory=oneElementPagerHistory;

            // Every callback passed here reads the activity's current fragment through
            // tabsController. Those checks therefore return false until the controller has a
            // fragment, because currentFragment yields null before that.
            tabsController=new ElementTabsController(
                    this,
                    null,
                    _contact,
                    _logPrefix,
                    R.id.otherUserFragmentContent,
                    null,
                    null,
                    null,
                    null,
                    commonClickHandler,
                    _fragmentManagerProvider,
                    _widthProvider,
                    _availabilityCheck,
                    _isTabEnabled,
                    _availability1Check,
                    _availability2Check,
                    _availability3Check,
                    _availability4Check,
                    this,
                    _pager,
                    tabLayout,
                    tabToShow,
                    argsMap,
                    argsTabs,
                    argsTabsFull,
                    _oneElementPagerHistory,
                    isPublicFilesTabEnabled,
                    isForumsTabEnabled,
                    popupEditLayout,
                    popupEditText,
                    popupEditBottomLayout);
            // Tabs are set up before any tab is opened, since openTab selects among the tabs built
            // here.
            tabsController.setupTabs(null,-1);

            // Opens the requested action, or the messages action when none was given, passing the
            // bridge parameters and the launch flag.
            if (user_activity.length()>0) {
                tabsController.openTab(user_activity, bridge, firstLaunch);
            }else {
                tabsController.openTab(
                        StringUtils.getString(OtherUserActivity.this, R.string.action_messages_with_user),bridge,firstLaunch);
            }

            Logger.timing("OUA.create<",nowS);
        } else {
            // Logs the start bundle and closes the activity, since the page cannot be built
            // without a user.
            LogUtils.warn("OUA",String.format("!!!user==null!!! intent=%s", BundleUtils.toDebugString(bundle)));
            finish();
        }
    }

    /**
     * These three helpers read a bundle key with fixed defaults: false, -1 or "". They return the
     * same default when the bundle itself is null.
     */
    private boolean getBoolExtra(Bundle bundle, String name) {
        return (bundle!=null?BundleUtils.getBoolean(bundle,name,false):false);
    }

    private int getIntExtra(Bundle bundle, String name) {
        return (bundle!=null?BundleUtils.getInt(bundle,name,-1):-1);
    }

    private String getStringExtra(Bundle bundle, String name) {
        return (bundle!=null?BundleUtils.getString(bundle,name,""):"");
    }

    @Override
    public void onBackIconClick() {
        // Goes back to the contacts menu only when a back target is set and the default-only flag
        // is off. If both targets are set, forums win because that branch is tested first.
        if (!goBackByDefaultOnly && (goBackToMessages||goBackToForums)){
            Intent intent=new Intent(OtherUserActivity.this, ContactsMainMenuActivity.class);
            String backTo="";
            if (goBackToForums){
                backTo="forums_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTab(backTo));
            }else if (goBackToMessages){
                backTo="messages_last_fragment";
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTab(backTo));
            }

            // NEW_TASK is set on the intent before it is started through the base helper.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivitySafely(this, intent, "oua:onBackIconClick");

            // Applies the back-icon animations to this transition.
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        }else {
            finish();
        }
    }

    /**
     * Both fragment getters return null until the controller exists. isPublicFilesFragment uses
     * this variant with needToFix true; the other checks use currentFragment.
     */
    public Fragment getFragment(boolean needToFix){
        return (tabsController!=null? tabsController.getFragment(needToFix):null);
    }

    public Fragment currentFragment() {
        return (tabsController!=null? tabsController.getCurrentFragment():null);
    }

    /**
     * Returns true only when the current fragment is a PublicFilesListFragment. The message
     * notification filter, the unread counters and menu option 10014 all depend on this check.
     */
    public boolean isMessagesFragment() {
        Fragment f=currentFragment();
        if (f!=null&&f instanceof PublicFilesListFragment){
            return true;
        }
        return false;
    }

    /**
     * Null unless the marks fragment is showing. isMarkNotificationAllowed uses it to read the
     * visible marks position.
     */
    public OtherUserMarksFragment2 currentMarksFragment() {
        Fragment f=currentFragment();
        if (f!=null&&f instanceof OtherUserMarksFragment2){
            return (OtherUserMarksFragment2)f;
        }
        return null;
    }

    /**
     * True only on a ForumLinks fragment whose element has at least one unread mark, as counted by
     * ForumMarks.getUnreadCount with its flag set to true.
     */
    public boolean hasForumMarks() {
        Fragment f=currentFragment();
        if (f!=null&&f instanceof ForumLinks){
            ElementCodec element=((ForumLinks)f).getElement();
            return (element!=null? ForumMarks.getUnreadCount(element,true) > 0 :false);
        }
        return false;
    }

    @Override
    public boolean isOptionVisible(final int itemId) {
        if (tabsController!=null) {
            // An option is visible if either the controller enables it for the current tab or the
            // base class shows it.
            return tabsController.isActionEnabled(itemId) || super.isOptionVisible(itemId);
        }
        Logger.logNull("userRepresentationController","user.isOptionVisible");
        return super.isOptionVisible(itemId);
    }

    @Override
    public String getDebugInfo(){
        // The debug string names the current fragment, or whatever getFragmentName gives when
        // there is none.
        return String.format("OtherUserActivity>%s",MarksBaseFragment.getFragmentName(currentFragment()));
    }

    @Override
    public int getGlobalSearchType() {
        if (tabsController!=null){
            // Returns search type 3 only while the marks fragment is shown; other tabs use the
            // base type.
            if (isMarksFragment()) return 3;
        }else{
            Logger.logNull("userRepresentationController","user.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    @Override
    public String getCurrentObjectLink() {
        if (tabsController!=null) {
            // Returns the current tab name as the object link, or "" when there is no controller.
            return tabsController.getCurrentTabName();
        }
        Logger.logNull("userRepresentationController","user.getCurrentObjectLink");
        return "";
    }

    @Override
    public String getElementCaption(Logger.ElementKey key) {
        // Element captions come only from the PublicFilesListFragment or ForumLinks fragment; any
        // other fragment gives null.
        Fragment f=currentFragment();
        if (f!=null){
            if (f instanceof PublicFilesListFragment) {
                return ((PublicFilesListFragment)f).getElementCaption(key);
            }else if (f instanceof ForumLinks) {
                return ((ForumLinks)f).getElementCaption(key);
            }
        }
        return null;
    }

    @Override
    public String getOptionCaptionById(int dataId) {
        if (tabsController!=null) {
            // A null title from the controller falls through to the base caption.
            String caption=tabsController.getActionTitle(dataId);
            if (caption!=null) return caption;
        }else{
            Logger.logNull("userRepresentationController","user.getOptionCaptionById");
        }
        return super.getOptionCaptionById(dataId);
    }

    public boolean isForumLinksFragment() {
        Fragment f=currentFragment();
        if (f!=null&&f instanceof ForumLinks){
            return true;
        }
        return false;
    }

    public boolean isUserInfoFragment() {
        Fragment f=currentFragment();
        if (f!=null&&f instanceof UserInfoLinks){
            return true;
        }
        return false;
    }

    public boolean isMarksFragment() {
        Fragment f=currentFragment();
        if (f!=null&&f instanceof OtherUserMarksFragment2){
            return true;
        }
        return false;
    }

    public boolean isPublicFilesFragment() {
        Fragment f=getFragment(true);
        if (f!=null&&f instanceof OtherUserPublicFilesFragment){
            return true;
        }
        return false;
    }

    /**
     * A tab counts as selected only for element type 2 with this page's user id.
     */
    public boolean isTabSelected(int Type,int id) {
        return (Type==2 && elementId==id);
    }

    public boolean isLocationPending() {
        return locationPending;
    }

    @Override
    public boolean isForumNotificationAllowed(int id, int maxId){
        // Suppresses a forum notification only when the forum fragment is showing for this same
        // user with maxId 2. For example, with elementId 42 and the forum tab open, a call with id
        // 42 and maxId 2 returns false, while id 43 returns true.
        return (!isForumLinksFragment()||(id!=elementId||maxId!=2));
    }

    @Override
    public boolean isInfoNotificationAllowed(int id, int maxId){
        // Same rule for info notifications, applied while the info fragment is showing.
        return (!isUserInfoFragment()||(id!=elementId||maxId!=2));
    }

    @Override
    public boolean isMessageNotificationAllowed(int id){
        // A message notification is blocked only while the messages check passes and the id equals
        // this user.
        return (!isMessagesFragment()||elementId!=id);
    }

    @Override
    public boolean isMarkNotificationAllowed(int id, int maxId,int favType) {
        // A mark notification is blocked only when it is for this user with maxId 2, the marks
        // fragment is open, and its current position equals favType.
        return (id!=elementId||maxId!=2||currentMarksFragment()==null||currentMarksFragment().getCurrentPosition()!=favType);
    }

    /**
     * A checkbox shows for an option when any earlier option of its chain is visible. The chains
     * are 10007, 10020, 10021 and 10010 to 10013, and 10014 to 10019; 10008 and 10009 also look at
     * 10007, 10020 and 10021. For example, 10015 is selectable only when 10014 is visible.
     */
    public boolean isMenuOptionSelectable(int dataId) {
        return switch (dataId) {
            case 10008 -> (isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021));
            case 10009 -> (isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021)||isOptionVisible(10008));
            case 10010 -> isOptionVisible(10007);
            case 10011 -> (isOptionVisible(10010)||isOptionVisible(10007));
            case 10012 -> (isOptionVisible(10011)||isOptionVisible(10010)||isOptionVisible(10007));
            case 10013 -> (isOptionVisible(10012)||isOptionVisible(10011)||isOptionVisible(10010)||isOptionVisible(10007));
            case 10015 -> isOptionVisible(10014);
            case 10016 -> (isOptionVisible(10015)||isOptionVisible(10014));
            case 10017 -> (isOptionVisible(10016)||isOptionVisible(10015)||isOptionVisible(10014));
            case 10018 -> (isOptionVisible(10017)||isOptionVisible(10016)||isOptionVisible(10015)||isOptionVisible(10014));
            case 10019 ->
                    (isOptionVisible(10018)||isOptionVisible(10017)||isOptionVisible(10016)||isOptionVisible(10015)||isOptionVisible(10014));
            case 10020 -> isOptionVisible(10007);
            case 10021 -> (isOptionVisible(10007)||isOptionVisible(10020));
            default -> false;
        };
    }

    /**
     * Decides the tick for each option. In the 10014 to 10019 group, each option is ticked only
     * while its tab is showing. 10016 and 10017 split on whether the page belongs to someone else
     * or to the signed-in user. 10011 depends on ElementChecks for this user, and 10022 is always
     * ticked.
     */
    public boolean isMenuOptionEnabled(int dataId){
        if (dataId==10014){
            return isMessagesFragment();
        }else if (dataId==10015){
            return isForumLinksFragment();
        }else if (dataId==10016){
            return (elementId>0&&elementId!=CurrentUser.getId()&&isPublicFilesFragment());
        }else if (dataId==10017){
            return (elementId>0&&elementId==CurrentUser.getId()&&isPublicFilesFragment());
        }else if (dataId==10018){
            return isMarksFragment();
        }else if (dataId==10019){
            return isUserInfoFragment();
        }else if (dataId==10011){
            return ElementChecks.isEnabled(2,elementId);
        }else if (dataId==10022){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Checked means some later option in the same chain is visible. For example, when 10007 and
     * 10012 are both visible, 10007 and 10010 and 10011 report checked, but 10012 does not because
     * 10013 is hidden.
     */
    public boolean isMenuOptionChecked(int dataId) {
        return switch (dataId) {
            case 10007 -> (isOptionVisible(10020)||isOptionVisible(10021)||isOptionVisible(10010)||isOptionVisible(10011)||isOptionVisible(10012)||isOptionVisible(10013));
            case 10008 -> isOptionVisible(10009);
            case 10010 -> (isOptionVisible(10011)||isOptionVisible(10012)||isOptionVisible(10013));
            case 10011 -> (isOptionVisible(10012)||isOptionVisible(10013));
            case 10012 -> isOptionVisible(10013);
            case 10014 ->
                    (isOptionVisible(10015)||isOptionVisible(10016)||isOptionVisible(10017)||isOptionVisible(10018)||isOptionVisible(10019));
            case 10015 -> (isOptionVisible(10016)||isOptionVisible(10017)||isOptionVisible(10018)||isOptionVisible(10019));
            case 10016 -> (isOptionVisible(10017)||isOptionVisible(10018)||isOptionVisible(10019));
            case 10017 -> (isOptionVisible(10018)||isOptionVisible(10019));
            case 10018 -> isOptionVisible(10019);
            default -> false;
        };
    }

    /**
     * Within each chain, only the first visible option is allowed. Each case returns false as soon
     * as an earlier chain member is visible, and hidden options are rejected first. With 10007
     * hidden and 10020 visible, 10020 is allowed and 10021 is not.
     */
    public boolean isMenuOptionAllowed(int dataId) {
        if (!isOptionVisible(dataId)) return false;

        return switch (dataId) {
            case 10007 -> true;
            case 10010 -> !(isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021));
            case 10011 ->
                    !(isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021)||isOptionVisible(10010));
            case 10012 ->
                    !(isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021)||isOptionVisible(10010)||isOptionVisible(10011));
            case 10013 ->
                    !(isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021)||isOptionVisible(10010)||isOptionVisible(10011)||isOptionVisible(10012));

            case 10014 -> true;
            case 10015 -> !(isOptionVisible(10014));
            case 10016 -> !(isOptionVisible(10014)||isOptionVisible(10015));
            case 10017 ->
                    !(isOptionVisible(10014)||isOptionVisible(10015)||isOptionVisible(10016));
            case 10018 ->
                    !(isOptionVisible(10014)||isOptionVisible(10015)||isOptionVisible(10016)||isOptionVisible(10017));
            case 10019 ->
                    !(isOptionVisible(10014)||isOptionVisible(10015)||isOptionVisible(10016)||isOptionVisible(10017)||isOptionVisible(10018));
            case 10020 -> !(isOptionVisible(10007));
            case 10021 -> !(isOptionVisible(10007)||isOptionVisible(10020));
            case 10022 -> true;
            default -> false;
        };
    }

    @Override
    public BaseActivity.OptionItem getOptionItem(int dataId){
        if (!isOptionVisible(dataId)) return null;

        // Only 10007 and 10010 to 10022 are built here; 10008, 10009 and all other ids go to the
        // base item.
        if (dataId==10007||(dataId>=10010&&dataId<=10022)){
            boolean isEnabled=isMenuOptionAllowed(dataId);
            // The tick icon follows isMenuOptionEnabled, while the item's enabled state comes from
            // isMenuOptionAllowed.
            boolean isSelected=isMenuOptionEnabled(dataId);
            boolean isCheckboxVisible=isMenuOptionSelectable(dataId);
            boolean isChecked=isMenuOptionChecked(dataId);
            String iconName=isSelected?"vmg_menu_tick":null;

            if (dataId==10007){
                if (contact!=null){
                    // Chooses the delete icon when the user is already a contact and the plus icon
                    // otherwise. Without a Contact, the tick or null icon chosen above stays.
                    iconName=contact.isContact()?"vmg_context_menu_delete":"vmg_plus_white";
                }
            }else if (dataId==10020){
                iconName="vmg_context_menu_complaint";
            }else if (dataId==10021){
                iconName="vmg_context_menu_black_list";
            }

            ArrayList<MenuOption> menuOptions = null;
            boolean hasMenuOptions=false;

            // Option 10022 is built as a submenu of the tab options. Messages, forum, marks and
            // info are always listed; the own and other public-files entries are inserted between
            // forum and marks only when visible. Each child gets a tick only when its tab is
            // showing.
            if (dataId==10022){
                hasMenuOptions=true;
                String menuIconNameMessages=isMenuOptionEnabled(10014)?"vmg_menu_tick":null;
                String menuIconNameForum=isMenuOptionEnabled(10015)?"vmg_menu_tick":null;
                String menuIconNameMetka=isMenuOptionEnabled(10018)?"vmg_menu_tick":null;
                String menuIconNameChecked=isMenuOptionEnabled(10019)?"vmg_menu_tick":null;
                MenuOption childOptionMessages=new MenuOption(10014,false,false,true,
                        menuIconNameMessages,
                        null,false,true);
                MenuOption childOptionForum=new MenuOption(10015,false,true,true,
                        menuIconNameForum,
                        null,false,true);
                MenuOption childOptionMetka=new MenuOption(10018,false,true,true,
                        menuIconNameMetka,
                        null,false,true);
                MenuOption childOptionChecked=new MenuOption(10019,false,true,false,
                        menuIconNameChecked,
                        null,false,true);
                menuOptions = new ArrayList<MenuOption>();
                menuOptions.add(childOptionMessages);
                menuOptions.add(childOptionForum);
                if (isOptionVisible(10016)){
                    String menuIconNamePublic = isMenuOptionEnabled(10016)?"vmg_menu_tick":null;
                    MenuOption childOptionPublic=new MenuOption(10016,false,true,true,
                            menuIconNamePublic,
                            null,false,true);
                    menuOptions.add(childOptionPublic);
                }
                if (isOptionVisible(10017)){
                    String menuIconNamePublic = isMenuOptionEnabled(10017)?"vmg_menu_tick":null;
                    MenuOption childOptionPublic=new MenuOption(10017,false,true,true,
                            menuIconNamePublic,
                            null,false,true);
                    menuOptions.add(childOptionPublic);
                }

                menuOptions.add(childOptionMetka);
                menuOptions.add(childOptionChecked);
            }

            // hasMenuOptions is true only for 10022, so other items carry a null child list.
            return createOptionItem(dataId,isEnabled,isCheckboxVisible,isChecked,
                    iconName,
                    menuOptions,false,false,hasMenuOptions);
        }else{
            return super.getOptionItem(dataId);
        }
    }

    @Override
    public ElementCodec getCurrentElement() {
        return null;
    }

    @Override
    public ElementCodec getTargetElement() {
        return null;
    }

    @Override
    public int getUnreadMessagesCount() {
        // Removes this user's unread messages from the total while the messages check passes. For
        // example, a base count of 7 with 3 unread for the contact gives 4. The result is clamped
        // at 0.
        int count=super.getUnreadMessagesCount();
        if (isMessagesFragment()) {
            if (contact!=null&&Contact.unreadMessages!=null) {
                int rtc=NumberUtils.orDefault(Contact.unreadMessages.get(contact),0);
                if (rtc>0) count-=rtc;
                if (count<0) count=0;
            }
        }
        return count;
    }

    @Override
    public int getUnreadForumsCount() {
        int count=super.getUnreadForumsCount();
        if (isForumLinksFragment()) {
            if (contact!=null&& ForumMarks.unreadCounts!=null) {
                // Unlike the message count, the forum count drops by one when this user has any
                // unread forum items, counting the user as a single entry. For example, 5 becomes
                // 4.
                int rtc=NumberUtils.orDefault(ForumMarks.unreadCounts.get(contact),0);
                if (rtc>0) count--;
                if (count<0) count=0;
            }
        }
        return count;
    }

    @Override
    public int getUnreadChatsCount() {
        int count=super.getUnreadChatsCount();
        if (isMessagesFragment()) {
            if (contact!=null&&Contact.unreadMessages!=null) {
                int rtc=NumberUtils.orDefault(Contact.unreadMessages.get(contact),0);
                // Chats are also counted per user, so one unread chat with this contact lowers the
                // total by one, never below 0.
                if (rtc>0) count--;
                if (count<0) count=0;
            }
        }
        return count;
    }

    @Override
    public void setTyping(boolean isTyping) {
        // The typing flag is not read; any change just redraws the controller's header.
        if (tabsController!=null) tabsController.updateHeader(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only press and release events are checked against the overlay. Other actions, such as
        // moves, pass straight to the base dispatch.
        if (event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_UP) {
            if (tabsController!=null&&tabsController.isOverlayVisible()) {
                // a touch outside the popup editor closes the bottom panels
                Rect rect=tabsController.getOverlayBounds();
                if (rect!=null&&!rect.contains((int)event.getRawX(),(int)event.getRawY())) {
                    closePopup();
                    // Returning true consumes the touch, so the view underneath never receives it.
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean handleMessage(Message message){
        // The base class gets the first chance at the message; the controller sees it only when
        // the base returns false.
        if (super.handleMessage(message)) return true;
        if (tabsController!=null) {
            return tabsController.handleMessage(message);
        } else {
            Logger.logNull("userRepresentationController","user.handleMessage");
        }
        return false;
    }

    @Override
    public void invalidateActionBarForActivity(){
        super.invalidateActionBarForActivity();
        // The custom header is built only while the action bar is shown and the default, container
        // and action bar views all exist. Each call replaces the container's contents with a fresh
        // inflated layout.
        if (!isActionBarHidden()){
            if (defaultActionBarView!=null&& customActionBarContainer !=null&& actionBarView!=null){
                defaultActionBarView.setVisibility(View.GONE);
                customActionBarContainer.removeAllViews();

                View v=BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout=(LinearLayout)v.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout=(LinearLayout)v.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout=(LinearLayout)v.findViewById(R.id.AppBarUserRightLayout);
                ImageButton imageButton=(ImageButton)v.findViewById(R.id.AppBarBackBtn);
                // The back button in this header is hidden; its drawable is still set.
                imageButton.setVisibility(View.GONE);
                imageButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));

                ImageView photoImage=(ImageView)v.findViewById(R.id.AppBarUserPhoto);
                ImageView statusImage=(ImageView)v.findViewById(R.id.AppBarUserStatus);
                ImageView draftImage=(ImageView)v.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmAnimation=(ImageView)v.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingAnimation=(ImageView)v.findViewById(R.id.AppBarUserTypingAnimation);
                TextView nameText=(TextView)v.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(nameText,this);
                ViewUtils.setTextSize(nameText,AppSettings.getTitleTextSize());
                nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
                // Name and layout clicks go to the controller as listener. When the controller is
                // null, this passes null as the listener.
                nameText.setOnClickListener(tabsController);
                TextView exStatusText=(TextView)v.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(exStatusText,this);
                ViewUtils.setTextSize(exStatusText,AppSettings.getSubtitleTextSize());

                // Both paddings are 5dp, converted to pixels for this screen.
                int padding1=ViewUtils.dpToPx(5.0F,this);int padding2=ViewUtils.dpToPx(5.0F,this);
                actionBarView.setPadding(padding1,0,padding2,0);

                if (clickableLayout!=null) clickableLayout.setOnClickListener(tabsController);
                if (leftLayout!=null) leftLayout.setOnClickListener(tabsController);
                if (rightLayout!=null) rightLayout.setOnClickListener(tabsController);

                customActionBarContainer.addView(v);
                customActionBarContainer.setVisibility(View.VISIBLE);
                customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarContainer.setPadding(padding1,0,0,0);

                if (tabsController!=null) {
                    // The new header views are handed to the controller before it is marked
                    // initialized and refreshed, so its refresh draws into the views just
                    // inflated.
                    tabsController.setHeaderViews(null,photoImage,statusImage, draftImage,alarmAnimation,typingAnimation,
                            clickableLayout,leftLayout,rightLayout,nameText,exStatusText);
                    tabsController.setInitialized(true);
                    tabsController.refreshAll();
                }else {
                    Logger.logNull("userRepresentationController","user.invalidateActionBarForActivity - init");
                }
            }

            setCustomActionBarShown(true);
        }

        // Runs on every call, including when the action bar is hidden. In the build branch above,
        // the controller is therefore refreshed twice.
        if (tabsController!=null) {
            tabsController.refreshAll();
        }else {
            Logger.logNull("userRepresentationController","user.invalidateActionBarForActivity - invalidate");
        }
        if (customActionBarContainer !=null) {
            customActionBarContainer.requestLayout();
            customActionBarContainer.invalidate();
        }
    }

    @Override
    public void refreshPager() {
        if (pager!=null) {
            // jump to the previous page and back to rebuild the current one
            int curr=pager.getCurrentItem();
            int _prev=curr-1;
            int prev=_prev<0?0:_prev;
            pager.setCurrentItem(prev,false);
            pager.setCurrentItem(curr,false);
            if (tabsController!=null&&prev!=curr){
                tabsController.refreshAll();
                tabsController.refreshAll();
            }
        }
    }

    @Override
    public boolean processOptionClick(int dataId){
        boolean res;
        if (tabsController!=null) {
            res=tabsController.performAction(dataId);
        }else {
            Logger.logNull("userRepresentationController","user.processOptionClick");
            res=false;
        }
        // The base handler also runs whenever the controller did not handle the click, including
        // when no controller exists.
        return res||super.processOptionClick(dataId);
    }

    @Override
    public boolean handleFragmentAction(){
        Fragment f=currentFragment();
        if (f!=null){
            // The action goes to the PublicFilesListFragment or ForumLinks fragment; other
            // fragments report false.
            if (f instanceof PublicFilesListFragment) {
                ((PublicFilesListFragment)f).performAction();
                return true;
            }else if (f instanceof ForumLinks) {
                ((ForumLinks)f).performAction();
                return true;
            }
        }
        return false;
    }

    @Override
    public void refreshMarks() {
        Fragment f=currentFragment();
        // Only the marks fragment is refreshed; on other tabs this does nothing.
        if (f!=null&&f instanceof OtherUserMarksFragment2){
            ((OtherUserMarksFragment2)f).refreshMarks();
        }
    }

    @Override
    public void addOptionIds(ArrayList<Integer> aIds) {
        if (aIds==null) return;
        // Fixed order of the top-level options: the 10022 submenu first, then the 10007, 10020 and
        // 10021 chain, then 10010 to 10013. Options 10014 to 10019 appear only as children of
        // 10022.
        aIds.add(Integer.valueOf(10022));
        aIds.add(Integer.valueOf(10007));
        aIds.add(Integer.valueOf(10020));
        aIds.add(Integer.valueOf(10021));
        aIds.add(Integer.valueOf(10010));
        aIds.add(Integer.valueOf(10011));
        aIds.add(Integer.valueOf(10012));
        aIds.add(Integer.valueOf(10013));
    }

    @Override
    protected void onDestroy() {
        // Stops updates only if requestLocationAccess ever registered a callback.
        if (locationCallback!=null) locationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    public void requestLocationAccess(){
        // Checks the location settings against the stored request, with success and failure
        // listeners scoped to this activity. Tasks runs such activity-scoped listeners on the main
        // thread.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // Prevents a second registration when access is requested again after
                        // updates are already running.
                        if (locationCallback!=null) return;
                        locationCallback=new LocationCallback() {
                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                if (locationResult!=null) lastLocation=locationResult.getLastLocation();
                            }
                        };
                        // Updates are delivered on the looper of the calling thread, which is the
                        // main thread inside this listener.
                        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Only two status codes are handled; any other status does nothing.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case 6:
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Launches the settings dialog with request code 1.
                                    // onActivityResult here does not check that code, so the
                                    // outcome goes only to the base class.
                                    rae.startResolutionForResult(OtherUserActivity.this, 1);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    // Ignore the error.
                                }
                                break;
                            case 8502:
                                // For this status, a fixed long toast is shown and the pending
                                // flag is cleared.
                                String errorMessage = "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0433\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u0438, \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u0432 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445";
                                Toast.makeText(OtherUserActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                locationPending = false;
                                break;
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        long nowS=Logger.timing("OUA.resume>",0L);

        // The Contact field is reloaded before base and controller resume handling, so code
        // reading the field sees current data.
        updateContact();
        super.onResume();

        // The controller restores its views on both start and resume.
        if (tabsController!=null) tabsController.resumeView();

        Logger.timing("OUA.end<",nowS);
    }

    @Override
    public void onStart() {
        long nowS=Logger.timing("OUA.start>",0L);

        updateContact();
        super.onStart();

        if (tabsController!=null) tabsController.resumeView();

        Logger.timing("OUA.start<",nowS);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller's state is cleared on every stop and reset on every pause, always after
        // the base class has run.
        if (tabsController!=null) tabsController.clearState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (tabsController!=null) tabsController.reset();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // After base handling, the controller only recomputes tab widths for the new
        // configuration.
        super.onConfigurationChanged(configuration);
        if (tabsController!=null) {
            tabsController.updateTabsWidth();
        }else {
            Logger.logNull("userRepresentationController","user.onConfigurationChanged");
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Forwards the interaction to the PublicFilesListFragment or ForumLinks fragment; other
        // fragments are not told.
        Fragment f=currentFragment();
        if (f!=null){
            if (f instanceof PublicFilesListFragment) {
                ((PublicFilesListFragment)f).onUserInteraction("onUserInteraction");
            }else if (f instanceof ForumLinks) {
                ((ForumLinks)f).onUserInteraction("onUserInteraction");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reuses the existing tabs for a new intent. Only non-empty search strings, a true scroll
        // flag and a start marker enter the bridge, while the listed extras are copied through
        // BundleUtils.copyExtra.
        if (intent!=null) {
            HashMap<String,String> bridge=new HashMap<>();

            BundleUtils.getBoolean(intent,FROM_DEFAULT,false);
            int elementType=ElementCodec.parseKey(BundleUtils.getString(intent,"bundle_param_element","")).first;
            String user_activity=BundleUtils.getString(intent, "user_activity", "");
            String marks_try_open_reminder=BundleUtils.getString(intent, "marks_try_open_reminder", "");
            boolean need_to_scroll_to_first_unread=BundleUtils.getBoolean(intent, "need_to_scroll_to_first_unread", false);
            boolean needToScrollTypeMsg=BundleUtils.getBoolean(intent, "need_to_scroll_type_msg", false);
            bridge.put("marks_try_open_reminder", marks_try_open_reminder);

            String messages_start_search_string=BundleUtils.getString(intent, "messages_start_search_string", "");
            if (messages_start_search_string.length()>0) bridge.put("messages_start_search_string", messages_start_search_string);
            if (needToScrollTypeMsg) bridge.put("need_to_scroll_type_msg", String.valueOf(true));
            String marks_search_string=BundleUtils.getString(intent, "marks_search_string", "");
            if (marks_search_string.length()>0) bridge.put("marks_search_string", marks_search_string);
            String faststart_msgs=BundleUtils.getString(intent,"msg_to_scroll_to_on_start","");
            if (faststart_msgs.length()>0){
                bridge.put("msg_to_scroll_to_on_start",faststart_msgs);
            }

            BundleUtils.copyExtra(intent,bridge,"bundle_param_element");
            BundleUtils.copyExtra(intent,bridge,"marks_folder_id");
            BundleUtils.copyExtra(intent,bridge,"forum_msg_ser_id");
            BundleUtils.copyExtra(intent,bridge,"forum_msg_num_id");
            BundleUtils.copyExtra(intent,bridge,"forum_msg_root_ser_id");
            BundleUtils.copyExtra(intent,bridge,"forum_msg_root_num_id");
            BundleUtils.copyExtra(intent,bridge,"forums_start_search_string");

            boolean _consumedInTab = false;

            Fragment f=null;
            // When asked to scroll to the first unread on the messages action while a
            // PublicFilesListFragment is showing, that fragment scrolls in place and no tab is
            // reopened.
            if (need_to_scroll_to_first_unread&&user_activity!=null&&user_activity.length()>0){
                if (user_activity.equals(StringUtils.getString(this, R.string.action_messages_with_user))){
                    f=currentFragment();
                    if (f!=null&&f instanceof PublicFilesListFragment) {
                        ((PublicFilesListFragment)f).scrollToFirstUnread();
                        _consumedInTab=true;
                    }
                }
            }

            if (!_consumedInTab){
                if (tabsController!=null) {
                    if (user_activity!=null&&user_activity.length()>0) {
                        // The tab is reopened with firstLaunch true, so a new intent is handled
                        // like a fresh open of that tab.
                        tabsController.openTab(user_activity, bridge, true);
                    }else{
                        tabsController.openTab(
                                StringUtils.getString(this, R.string.action_messages_with_user),bridge,true);
                    }
                }else {
                    Logger.logNull("userRepresentationController","user.onNewIntent");
                }
            }
        }
    }

    public boolean handleMarksAction(){
        return dispatchFragmentAction(1);
    }

    public boolean handleMessagesAction(){
        return dispatchFragmentAction(0);
    }

    /**
     * Action 1 goes to a ForumLinks fragment and action 0 to a PublicFilesListFragment. Any other
     * pairing returns false. Any exception is swallowed and also yields false.
     */
    public boolean dispatchFragmentAction(int Action){
        try {
            Fragment f=currentFragment();
            if (f!=null){
                if (Action==1&&f instanceof ForumLinks) {
                    ((ForumLinks)f).handleAction();
                    return true;
                }else if (Action==0&&f instanceof PublicFilesListFragment){
                    ((PublicFilesListFragment)f).handleAction();
                    return true;
                }
            }
        } catch(Exception e) {}
        return false;
    }

    public void switchToForumsTab() {
        if (tabsController!=null) {
            // Opens the forum action without bridge parameters and with firstLaunch false.
            tabsController.openTab(StringUtils.getString(this, R.string.action_forum_with_user),null,false);
        }else {
            Logger.logNull("userRepresentationController","user.switchToForumsTab");
        }
    }

    public void switchToMessagesTab() {
        if (tabsController!=null) {
            tabsController.openTab(StringUtils.getString(this, R.string.action_messages_with_user),null,false);
        }else {
            Logger.logNull("userRepresentationController","user.switchToMessagesTab");
        }
    }

    @Override
    public void saveState(Bundle bundle){
        // Writes FIRST_LAUNCH_TAG as false, so the next onCreate treats the restore as a repeat
        // launch. It also stores the element key and the navigation flags that onCreate reads
        // back. The controller then adds its own state, and any exception aborts the rest
        // silently.
        if (bundle==null) return;
        try {
            BundleUtils.putBoolean(bundle,FIRST_LAUNCH_TAG,false);
            BundleUtils.putBoolean(bundle,FROM_DEFAULT,fromDefault);
            BundleUtils.putString(bundle,"bundle_param_element", ElementCodec.encode(2, elementId));
            BundleUtils.putBoolean(bundle,GO_BACK_TO_MESSAGES_TAG,goBackToMessages);
            BundleUtils.putBoolean(bundle,GO_BACK_TO_FORUMS_TAG,goBackToForums);
            BundleUtils.putBoolean(bundle,GO_BACK_BY_DEFAULT_ONLY_TAG,goBackByDefaultOnly);

            if (tabsController!=null) {
                tabsController.saveState(bundle,true);
            }
        } catch(Exception e) {
        }
    }

    private static final String FIRST_LAUNCH_TAG="first_launch_tag";
    private static final String FROM_DEFAULT="from_default";
    // ElementTabsController.saveState(bundle, true) keeps the user page's page history under this key.
    private static final String USER_PAGER_HISTORY_TAG="USER_PAGER_HISTORY_TAG";
    private static final String GO_BACK_TO_MESSAGES_TAG="go_back_to_messages_tag";
    private static final String GO_BACK_TO_FORUMS_TAG="go_back_to_forums_tag";
    private static final String GO_BACK_BY_DEFAULT_ONLY_TAG ="GO_BACK_BY_DEFAULT_ONLY_TAG";

    @Override
    public void onBackPressed() {
        // A visible popup is closed first. Otherwise the controller may consume the back press,
        // and only when it does not does the base handling run.
        if ((popupView!=null&&popupView.getVisibility()==View.VISIBLE)) {
            closePopup();
        }else if (!(tabsController!=null && tabsController.onBackPressed())) super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void closePopup() {
        // Hides the controller's search overlay before the base closes the popup.
        // dispatchTouchEvent and onBackPressed both route through here.
        if (tabsController!=null) tabsController.showSearchOverlay(null, false, null, null);
        super.closePopup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3113 with RESULT_OK carries a mark id. Only a positive id filters the marks
        // fragment, and only if that fragment is still showing.
        if (requestCode==3113&&resultCode==Activity.RESULT_OK) {
            int markIncrementId=BundleUtils.getInt(data, "mark_edit_increment_id_param",-1);
            Logger.log("MARKINCRID","onActivityResult id="+String.valueOf(markIncrementId));
            if (markIncrementId>0){
                Fragment f=currentFragment();
                if (f!=null&&f instanceof OtherUserMarksFragment2){
                    ((OtherUserMarksFragment2)f).setFilterForMark(markIncrementId);
                }
            }
        }else if (requestCode==DownloadStore.REQUEST_PICK_FILE) {
            // File-pick results go to DownloadStore with the public files fragment's presenter.
            // The result is dropped when another tab is showing.
            Fragment f=currentFragment();
            if (f!=null&&f instanceof OtherUserPublicFilesFragment){
                DownloadStore.handleActivityResult(requestCode,resultCode,data, ((OtherUserPublicFilesFragment)f).presenter);
            }
        }
    }

}
