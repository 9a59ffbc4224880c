/*
 * Runs the tabbed screen for one element, which is either a user contact or some other element. It
 * builds the tab row, switches pages when tabs, menu actions or back presses ask for it, and keeps
 * the header icons and tab badges in step with the element's counters. When usePager holds, pages
 * live in a ViewPager2 addressed by string keys such as "messages_tab", and the tab row comes from
 * tabKeys while page positions come from tabOrder. Otherwise a TabBar or TabHost drives fragment
 * transactions tagged with the tab title plus tabPrefix. A caller constructs the controller,
 * passes the header views to setHeaderViews, calls setupTabs and then setInitialized(true); only
 * after that does refreshAll, which handleMessage reaches on model events, do any work.
 */
package app.marks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.state.ElementAccess;
import app.counters.ForumMarks;
import app.access.ReadTracking;
import account.AccountFlags;
import app.adapter.ElementArgs;
import app.adapter.ItemMenuRows;
import app.adapter.TextBadge;
import app.forums.ElementInfoLinks;
import app.forums.ForumLinks;
import app.forums.ForumsFragment;
import app.forums.MarksBaseFragment;
import app.forums.OneElementMessagesFragment;
import app.forums.OtherUserMarksFragment;
import app.forums.OtherUserMarksFragment2;
import app.forums.OtherUserPublicFilesFragment;
import app.forums.OtherUserReminderFragment;
import app.forums.UserInfoLinks;
import app.model.Contact;
import app.model.ContactActions;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.model.ElementKinds;
import app.tabs.TabViewFactory;
import app.ui.AddToContactsDialog;
import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import app.ui.ContactNameFormatter;
import app.ui.LogUtils;
import app.ui.MessageActions;
import app.ui.MoveContactsDialog;
import app.ui.PreferenceUtils;
import app.ui.ResourceUtils;
import app.ui.Scheduler;
import app.ui.ScreenTitles;
import app.ui.SubscriptionDialogs;
import app.ui.ChannelActions;
import app.ui.SuggestionsHelper;
import app.ui.ViewUtils;
import app.ui.WebdavSupport;
import core.CurrentUser;
import app.user.MessageCodes;
import app.user.SessionState;
import logging.Logger;
import app.util.StringUtils;
import app.core.ServerSync;
import utils.BitmapLoader;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.OneElementActivity;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.AppUtils;
import ru.talvovan.app_288000054410.utils.DialogInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Implements View.OnClickListener only so that it can forward clicks to the listener passed to the
 * constructor. Every other click handler is an anonymous listener built inside this class.
 */
public class ElementTabsController implements View.OnClickListener {

    // true while page changes are pushed to the history stack
    boolean recordHistory;

    /**
     * Starts null and is filled lazily by getFragmentManager from the provider. The first non-null
     * result is cached and reused by the non-pager openTab path and by getFragment.
     */
    FragmentManager fragmentManager = null;

    /**
     * Holds the pager positions of pages the user has left, newest on top. setupTabs restores it
     * from historyTag, onPageSelected pushes to it, onBackPressed pops it, and saveState writes it
     * back out as a string.
     */
    private Stack<Integer> pageHistoryStack;

    private BaseActivity activity;

    private TabHost tabHost;

    /**
     * The element the screen shows. Most methods return early or report false when it is null.
     * Type code 2 or an instance of Contact makes it count as a user element, depending on which
     * helper asks.
     */
    private ElementCodec element;

    /**
     * Suffix appended to a tab title to form the fragment tag in the non-pager openTab path.
     * findTabByName also accepts it after a title, and it prefixes several log messages and the
     * TabBar init tag.
     */
    private String tabPrefix;

    /**
     * Id of the view that the non-pager fragment transactions add fragments into and detach
     * fragments from.
     */
    private int containerId;

    /**
     * Titles of the tabs in the order the non-pager paths added them. Because each title is
     * appended right after its tab is added, an index here equals the TabHost or TabBar child
     * index, and the badge updaters rely on that through getTabView.
     */
    private ArrayList<String> tabNames = new ArrayList<>();

    /**
     * Opaque tag handed to the AnimatorManager calls for the header and the messages and forum
     * badges, and to updateHeader from refreshAll.
     */
    private Object userData;

    private int initialTabPosition;

    /**
     * Link parameters per page position, passed unchanged to the ElementArgs adapter when
     * setupTabs creates it.
     */
    private HashMap<Integer, ElementArgs.LinkParams> tabResults;

    /**
     * Every key shown in the tab row, including keys with no page in tabOrder. A TabLayout index
     * is an index into this list, which is why the badge updaters look tabs up by indexOf on it.
     */
    private ArrayList<String> tabKeys;

    /**
     * Keys of the pages in the ViewPager2, where a key's index is its page position. refreshAll
     * inserts or removes "feed_tab" here in place when forum availability changes, so it can
     * differ from tabKeys in both length and order.
     */
    private ArrayList<String> tabOrder;

    /**
     * Serialized page history from a saved state, parsed into pageHistoryStack on the first
     * setupTabs call.
     */
    private String historyTag;

    private LinearLayout headerContainer,
                        nameLayout,
                        subtitleLayout,
                        extraLayout;

    private ImageView frameView,
                        avatarView,
                        draftView,
                        alarmView,
                        typingView;

    private TextView nameText,
                        statusText;

    /**
     * initialized gates refreshAll. ignoreTabChange is raised by selectTab before a programmatic
     * TabHost switch, so the change listener skips openTab once and then lowers it.
     */
    private boolean initialized, ignoreTabChange = false;

    /**
     * The messages and forum badge holders below are created on first use and then reused, so
     * AnimatorManager sees the same badge object on every refresh.
     */
    private TextBadge messagesBadge = null;
    private RelativeLayout messagesBadgeLayout = null;
    private TextView messagesBadgeText = null;
    private TextBadge forumBadge = null;
    private RelativeLayout forumBadgeLayout = null;
    private TextView forumBadgeText = null;

    /**
     * The public-files chooser popup of the pager tab row. A new click dismisses the old one
     * first, and its dismiss listener sets this back to null.
     */
    PopupWindow popup = null;

    /**
     * Only stores the references it is given and touches no views. initialized starts false, so
     * refreshAll does nothing until setInitialized(true) is called after the tabs exist.
     */
    public ElementTabsController(BaseActivity activity_,
                           TabHost tabHost_,
                           ElementCodec element_,
                           String tabPrefix_,
                           int containerId_,
                           LinearLayout tabsContainer_,
                           HorizontalScrollView tabsScroll_,
                           LinearLayout actionsLayout_,
                           TextView actionButton_,
                           View.OnClickListener externalClickListener_,
                           FragmentManagerProvider fragmentManagerProvider_,
                           WidthProvider screenWidthProvider_,
                           AvailabilityCheck selectedTabProvider_,
                           TabEnabledCheck tabEnabledCheck_,
                           AvailabilityCheck hasPublicFilesProvider_,
                           AvailabilityCheck hasMessagesProvider_,
                           AvailabilityCheck hasMarksProvider_,
                           AvailabilityCheck hasInfoProvider_,
                           Object userData_,
                           ViewPager2 viewPager2,
                           TabLayout tabLayout,
                           int tabPosition,
                           HashMap<Integer, ElementArgs.LinkParams> tabBundles,
                           ArrayList<String> tabTitles,
                           ArrayList<String> currentTabs,
                           String pagerHistoryTag,
                           boolean publicFilesEnabled_,
                           boolean feedEnabled_,
                           LinearLayout overlayContainer_,
                           EditText searchEditText_,
                           LinearLayout searchContainer_) {
        activity = activity_;
        tabHost = tabHost_;
        element = element_;
        tabPrefix = tabPrefix_;
        containerId = containerId_;
        tabsContainer = tabsContainer_;
        tabsScroll = tabsScroll_;
        actionsLayout = actionsLayout_;
        actionButton = actionButton_;
        externalClickListener = externalClickListener_;
        fragmentManagerProvider = fragmentManagerProvider_;
        screenWidthProvider = screenWidthProvider_;
        isTabSelected = selectedTabProvider_;
        isTabEnabled = tabEnabledCheck_;
        hasPublicFiles = hasPublicFilesProvider_;
        hasMessages = hasMessagesProvider_;
        hasMarks = hasMarksProvider_;
        hasInfo = hasInfoProvider_;
        initialized = false;
        userData = userData_;

        viewPager = viewPager2;
        this.tabLayout = tabLayout;
        initialTabPosition = tabPosition;
        tabResults = tabBundles;
        tabKeys = tabTitles;
        tabOrder = currentTabs;
        historyTag = pagerHistoryTag;

        publicFilesEnabled = publicFilesEnabled_;
        feedEnabled  = feedEnabled_;

        overlayLayout = overlayContainer_;
        searchField = searchEditText_;
        searchContainer = searchContainer_;
    }

    /**
     * Chooses between the custom TabBar and the TabHost when the pager path is not used. It is
     * read by setupTabs, getTabView, selectTab and updateTabsWidth.
     */
    private boolean useCustomTabs = true;
    private TabBar tabsController;

    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private LinearLayout actionsLayout = null;
    private TextView actionButton = null;
    private View.OnClickListener externalClickListener;
    private FragmentManagerProvider fragmentManagerProvider;
    private WidthProvider screenWidthProvider;

    /**
     * Callbacks that answer the selection tests when the pager path is not used.
     * isPublicFilesSelected also reads hasInfo in that branch, and isPublicFilesVisible reads
     * hasPublicFiles in every mode.
     */
    private AvailabilityCheck isTabSelected;
    private TabEnabledCheck isTabEnabled;
    private AvailabilityCheck hasPublicFiles;
    private AvailabilityCheck hasMessages;
    private AvailabilityCheck hasMarks;
    private AvailabilityCheck hasInfo;

    /**
     * Adds a TabHost tab with its icon at full opacity.
     */
    private void addIconTab(String title, String icon) {
        addTabWithIndicator(title, icon, true);
    }

    /**
     * Tests the element's type code, 2 meaning a user, and returns false for null. hasUserElement
     * instead tests whether the object is a Contact.
     */
    public static boolean isUserElement(ElementCodec element_) {
        boolean ok = false;
        if (element_ == null) return ok;
        ok = element_.getType() == 2;
        return ok;
    }

    /**
     * Builds a TabHost tab whose indicator is the custom_tab_indicator layout with its text hidden
     * and its image sized to half of ResourceUtils' screen size. The icon is drawn at alpha 0.3
     * when hasImg is false. The title serves as both the tab tag and the tabNames entry, and every
     * tab shares the android tabcontent frame, since openTab swaps fragments on its own.
     */
    private void addTabWithIndicator(String title, String icon, boolean hasImg) {
        if (tabHost != null) {
            TabHost.TabSpec ts = tabHost.newTabSpec(title);
            Drawable img = ResourceUtils.getDrawable(icon);
            // Copies the cached drawable through its constant state and mutates the copy, so that
            // later changes such as alpha apply only to this tab and not to other users of the
            // same resource.
            img = img.getConstantState().newDrawable().mutate();
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            View tabIndicator = inflater.inflate(R.layout.custom_tab_indicator, null, false);
            View textView = tabIndicator.findViewById(R.id.tabIndicatorText);
            if(textView!=null) textView.setVisibility(View.GONE);
            ImageView imgView = (ImageView) tabIndicator.findViewById(R.id.tabIndicatorImg);
            ViewUtils.setViewSize(imgView, (int)(ResourceUtils.getScreenSize().width*0.5f), (int)(ResourceUtils.getScreenSize().height*0.5f));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            imgView.setAlpha(hasImg?1f:0.3f);
            imgView.setImageDrawable(img);
            ts.setIndicator(tabIndicator);
            ts.setContent(android.R.id.tabcontent);
            tabHost.addTab(ts);
            tabNames.add(title);
            // The tab just added is the last child of the tab widget, so this index points at it
            // for the background and enabled state.
            int index = tabHost.getTabWidget().getTabCount() - 1;
            tabHost.getTabWidget().getChildAt(index).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(index).setEnabled(true);
        } else
            LogUtils.warn("OERC", tabPrefix + "addTab !!! no tab host !!!");
    }

    /**
     * Sets up the avatar, the draft overlay, the alarm bell and the typing pencil for an element,
     * and returns the icon size grown to at least the avatar's natural size. For example,
     * iconWidth 48 and iconHeight 48 with an avatar measuring 56 by 40 return (56, 48).
     * updateHeader uses the x value as the width of the name layout.
     */
    public static Point layoutHeaderIcons(ElementCodec e, ImageView typingStatus_, ImageView avatarImage_, ImageView draftStatus_, ImageView frameImage_, ImageView alarmStatus_, int iconWidth, int iconHeight, Object animTag) {

        int w, h;

        boolean isUser = isUserElement(e);

        Drawable d;

        // Only user elements can show the typing pencil, so it is hidden at once for any other
        // element.
        if (!isUser) typingStatus_.setVisibility(View.GONE);

        // The draft overlay is shown only for a Contact whose hasPhoto is true.
        final boolean hasDraft = isUser && ((Contact)e).hasPhoto();

        d = ResourceUtils.getDrawable((isUser ? ((Contact)e).getAvatarKey() : e.getImageKey()).toString());

        avatarImage_.setImageDrawable(d);

        // Measuring with UNSPECIFIED specs yields the drawable's natural size, which is then
        // compared with the size the caller passed in.
        avatarImage_.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        if (hasDraft) {
            d = ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage");
            draftStatus_.setImageDrawable(d);
            draftStatus_.setVisibility(View.VISIBLE);
        } else draftStatus_.setVisibility(View.GONE);

        h = avatarImage_.getMeasuredHeight();
        w = avatarImage_.getMeasuredWidth();

        // The sizes only ever grow here, so a frame larger than the avatar keeps its own size.
        if (h > iconHeight) iconHeight = h;
        if (w > iconWidth) iconWidth = w;

        // If either dimension is zero, the product is zero and the views keep whatever size they
        // had.
        if (iconHeight * iconWidth != 0) {
            ViewUtils.setViewSize(frameImage_, iconWidth, iconHeight);
            ViewUtils.setViewSize(avatarImage_, iconWidth, iconHeight);
            ViewUtils.setViewSize(draftStatus_, iconWidth, iconHeight);
        }

        avatarImage_.setVisibility(View.VISIBLE);

        // The alarm shows when the element's unread count of kind 3 is above zero.
        boolean hasAlarm = e.getUnreadCount(3)>0;
        if (hasAlarm) {
            // Animator target 111 returns a status. A negative value leaves the bell untouched. A
            // positive value also loads the bell drawable and sizes it to a third of the scaled
            // dimension. Any value of zero or more starts the alarm animation and shows the bell.
            int r = AnimatorManager.updateTarget(111, alarmStatus_, true, "oneElementAppBarAlarm", animTag);
            if (r>=0) {
                if (r>0) {
                    d = ResourceUtils.getDrawable("@drawable;vmg_alarm");
                    alarmStatus_.setImageDrawable(d);

                    h = (int) (ResourceUtils.scaledDimension(0.33333334f, false));
                    w = (int) (ResourceUtils.scaledDimension(0.33333334f, true));

                    if (h * w != 0)
                        ViewUtils.setViewSize(alarmStatus_, w, h);
                }
                BaseActivity.startAlarmAnimation(alarmStatus_);
                alarmStatus_.setVisibility(View.VISIBLE);
            }
        } else {
            // When no alarm is due and the animator reports 0, the pivot and rotation go back to
            // zero so a later start begins from an upright bell. The bell is hidden whatever the
            // status.
            int r = AnimatorManager.updateTarget(111, alarmStatus_, false, "oneElementAppBarAlarm", animTag);
            if (r==0) {
                alarmStatus_.setPivotX(0f);
                alarmStatus_.setPivotY(0f);
                alarmStatus_.setRotation(0f);
            }
            alarmStatus_.setVisibility(View.GONE);
        }
        // The pencil uses animator target 222. Its drawable, size and visibility are set only when
        // the animator returns a positive status.
        if (isUser && ((Contact) e).isTyping()) {
            int r = AnimatorManager.updateTarget(222, typingStatus_, true, "oneElementAppBarTyping", animTag);
            if (r>0) {
                d = ResourceUtils.getDrawable("@drawable;vmg_pencil");
                typingStatus_.setImageDrawable(d);
                h = (int) (ResourceUtils.scaledDimension(0.33333334f, false));
                w = (int) (ResourceUtils.scaledDimension(0.33333334f, true));
                if (h * w != 0)
                    ViewUtils.setViewSize(typingStatus_, w, h);
                typingStatus_.setVisibility(View.VISIBLE);
            }
        } else {
            int r = AnimatorManager.updateTarget(222, typingStatus_, false, "oneElementAppBarTyping", animTag);
            // A status of 0 puts the pencil's horizontal translation back to zero before it is
            // hidden.
            if (r==0) typingStatus_.setTranslationX(0f);
            typingStatus_.setVisibility(View.GONE);
        }
        return new Point(iconWidth, iconHeight);
    }


    /**
     * Returns true only for a Contact instance, a different test from isUserElement, which checks
     * the type code.
     */
    private boolean hasUserElement() {
        if (element == null) return false;
        return (element instanceof Contact);
    }

    /**
     * Defers to the TabEnabledCheck callback and answers false when none was supplied.
     */
    private boolean isTabEnabled(int action) {
        if (isTabEnabled != null) return isTabEnabled.isEnabled(action);
        return false;
    }

    /**
     * Returns the status text and its time for the header. A null element gives an empty text with
     * time 0. A user whose state is null or active gives empty text while the current user is not
     * authorized, and otherwise gives the contact's own name info. Any other element gives its
     * formatted name with time 0, and a time of 0 makes scheduleRefresh post nothing.
     */
    public static Contact.NameInfo getStatusInfo(ElementCodec element_) {
        if (element_ == null) return new Contact.NameInfo("", 0);
        if (isUserElement(element_)) {
            Contact contact_ = (Contact) element_;
            Contact.State state = contact_.state;
            boolean isActive = state == null || state.isActive();
            if (isActive && !CurrentUser.isAuthorized()) return new Contact.NameInfo("", 0);
            return contact_.getNameInfo();
        }
        return new Contact.NameInfo(ContactNameFormatter.format(element_), 0);
    }

    /**
     * A user element shows its own title, while other elements go through ContactNameFormatter. A
     * null element gives an empty string.
     */
    public static String getElementTitle(ElementCodec element_) {
        if (element_ == null) return "";
        return isUserElement(element_) ? element_.getTitle() : ContactNameFormatter.formatElementName(element_);
    }

    /**
     * A WidthProvider, when given, overrides the activity's screen width. updateTabsWidth uses the
     * result as the space to share out.
     */
    private int getScreenWidth() {
        if (screenWidthProvider != null)
            return screenWidthProvider.getWidth();
        return activity.getScreenSize().x;
    }

    /**
     * refreshEnabled is checked again inside the task when it runs. refreshScheduled and
     * refreshTargetTime stop updateHeader from posting the same refresh twice.
     */
    boolean refreshEnabled = true, refreshScheduled = false;

    int refreshTargetTime = 0;

    Runnable refreshTask = null;

    /**
     * Keeps a single delayed header refresh pending for an online contact. When enabled, it lazily
     * creates one Runnable that sends message 9 for the element, a code handleMessage turns into
     * refreshAll for user elements. It reposts only when a nonzero time arrives and either nothing
     * is pending or the target time changed. When disabled, it cancels the task and clears all of
     * the state.
     */
    private void scheduleRefresh(boolean enabled_, int time_) {
        refreshEnabled = enabled_;
        if (enabled_) {
            if (refreshTask == null) {
                refreshScheduled = false;
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        if (!refreshEnabled) return;
                        if (element != null) {
                            // Clearing the flag before sending lets the refresh this message
                            // triggers post the next one, even if the target time is unchanged.
                            refreshScheduled = false;
                            MessageActions.send(9, 0, 1, element);
                        }
                    }
                };
            }
            if (time_ != 0 && (!refreshScheduled || time_ != refreshTargetTime)) {
                Point p = computeRefreshWindow(time_);
                int nowSec = p.x;
                int dueSec = p.y;
                refreshScheduled = true;
                refreshTargetTime = time_;
                Scheduler.postAt(refreshTask, dueSec, nowSec);
            }
        } else {
            if (refreshTask != null) Scheduler.cancel(refreshTask);
            refreshTask = null;
            refreshScheduled = false;
            refreshTargetTime = 0;
        }
    }

    // x: current time in seconds, y: time at which the next refresh is due
    private Point computeRefreshWindow(int time_) {
        // Aligns the next refresh to the second of the minute given by time_. For example, if the
        // current time ends in second 50 and time_ % 60 is 10, then delta is 10 - 50 + 60 = 20 and
        // the refresh is due 21 seconds from now. When the two seconds are equal, delta is a full
        // 60, and a time of zero or less gives a refresh one second from now.
        int curtime = (int) (System.currentTimeMillis() / 1000L);
        if (time_ <= 0) return new Point(curtime, curtime + 1);
        int t = curtime % 60;
        int target = time_ % 60;
        int delta = target > t ? target - t : target - t + 60;
        return new Point(curtime, curtime + 1 + delta);
    }

    // keys: 0 common files, 1 user files, 2 user department, 3 my department, 4 root organization, 5 my files
    public static ItemMenuRows.Row buildFilesMenuItem(int key_, Contact contact_) {
        ElementCodec el_ = contact_;
        String s = "";
        boolean common = false;
        switch (key_) {
            case 0:
                if (contact_ != null && contact_.getId() != CurrentUser.getId()) {
                    s = String.format("Общие файлы с \"%s\"", getElementTitle(contact_));
                    common = true;
                } else el_ = null;
                break;
            case 1:
                if (contact_ != null && contact_.getId() != CurrentUser.getId()) {
                    s = String.format("Файлы \"%s\"", getElementTitle(contact_));
                } else el_ = null;
                break;
            case 2:
                // The assignment inside the condition sets el_ to the contact's parent before the
                // accessibility test. A failed test resets it to null, and the empty label then
                // makes the method return null.
                if (contact_ != null && contact_.getId() != CurrentUser.getId() && (el_ = contact_.parent) != null
                        && ElementAccess.isAccessible(el_.getId(), el_.getType())) {
                    s = String.format("Файлы отдела \"%s\"", el_.getTitle());
                } else el_ = null;
                break;
            case 3: {
                Contact self = CurrentUser.getCurrent();
                if (self != null && (el_ = self.parent) != null && ElementAccess.isAccessible(el_.getId(), el_.getType())) {
                    s = String.format("Файлы отдела \"%s\"", el_.getTitle());
                } else el_ = null;
            }
                break;
            case 4:
                el_ = ElementKinds.getRoot();
                if (el_ != null) {
                    // The wording is the organization form unless the account is a company or
                    // community account.
                    s = String.format("Файлы %s \"%s\"", !AccountFlags.isCompanyAccount() && !AccountFlags.isCommunityAccount() ? "организации" : "сообщества", el_.getTitle());
                }
                break;
            case 5: {
                Contact self = CurrentUser.getCurrent();
                el_ = self;
                if (self != null) {
                    s = "Мои файлы";
                }
            }
                break;
            default:
                el_ = null;
                break;
        }
        if (s.length()==0) return null;
        // Only key 0, files shared with the contact, gets the common-files icon. Every other row
        // uses the plain public-files icon at scale 2.
        String f_ = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;", common?"vmg_public_files_common_icon_yellow":"vmg_public_files_icon_yellow");
        ItemMenuRows.Row r = new ItemMenuRows.Row(s, key_, false, f_);
        r.element = el_;
        return r;
    }


    /**
     * Adds the row's view to the container and returns its natural measured width, or 0 when the
     * container or row is null or no view was made. The public-files popup takes the largest of
     * these widths as its own width.
     */
    public static int addMenuItemView(Context ctx, LinearLayout container, ItemMenuRows.Row r, View.OnClickListener onClickListener) {
        if (container == null || r == null) return 0;
        int w = 0;
        View v = ItemMenuRows.createView(ctx, r, onClickListener);
        if (v != null) {
            container.addView(v);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            w = v.getMeasuredWidth();
        }
        return w;
    }

    /**
     * Returns the tag of the first tab whose title equals name, or whose title followed by exactly
     * tabPrefix equals name. For example, with prefix "_u" the name "Info_u" matches the tab
     * "Info". An empty string means no match, and null or empty input gives the same result.
     */
    private String findTabByName(String name) {
        if (name == null || name.length() == 0) return "";
        for (int k = 0; k < tabNames.size(); k++) {
            boolean eq = false;
            String tab = tabNames.get(k);
            eq = name.equals(tab);
            if (!eq && name.startsWith(tab)) {
                String s = name.substring(tab.length());
                eq = s.equals(tabPrefix);
            }
            if (eq) return tab;
        }
        return "";
    }

    /**
     * Reads the view from the TabBar or from the TabHost child at that position. An exception from
     * the widget, for example for index -1 when indexOf found nothing, is swallowed and yields
     * null.
     */
    private View getTabView(int position) {
        if (useCustomTabs)
        {
            if (tabsController == null) return null;
            return tabsController.getTabAt(position);
        }
        if (tabHost == null) return null;
        View tabView = null;
        try {
            tabView = tabHost.getTabWidget().getChildAt(position);
        } catch (Exception e) {

        }
        return tabView;
    }

    /**
     * Called after every page change. It tells a MarksBaseFragment on the new page that its load
     * is complete.
     */
    private void refreshCurrentFragment() {
        Fragment f = getCurrentFragment();
        if (f != null) {
            if (f instanceof MarksBaseFragment)
                ((MarksBaseFragment) f).onLoadComplete();
        }
    }

    /**
     * Redraws the info tab icon as a layered drawable spec. The base info icon gets a live marker
     * at top right for live contacts, and a green plus at bottom right for users who are not
     * contacts or for channels not yet added as a service. The pager path finds the tab by its
     * index in tabKeys; the other path finds it by the localized title in tabNames.
     */
    private void updateInfoTabBadge() {
        View tabView = null;

        if (usePager) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("info_tab");
                // TabLayout.getTabAt returns null for an index out of range, so a missing
                // "info_tab" key (index -1) simply leaves tabView null.
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null)
                    tabView = tab.getCustomView();
            }
        } else {
            if (tabHost != null) {
                int titleId = isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info;
                String title = activity.getResources().getString(titleId);
                tabView = getTabView(tabNames.indexOf(title));
            } else
                LogUtils.warn("OERC", "invalidateInfoTab !!! no tab host !!!");
        }

        if (tabView != null) {
            RelativeLayout tabLayout_ = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberLayout);
            if (tabLayout_ != null) {
                ImageView imgView = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
                ViewUtils.dpToPx(5.0f, activity);
                int screenHeight = ResourceUtils.getScreenSize().height;
                if (imgView != null) {
                    // String.valueOf keeps the float text in Java's own format, for example
                    // "1.32", inside the spec whatever the device locale.
                    String scale = String.format("scaleXY=%sf|%sf", String.valueOf(1.32f), String.valueOf(1.1f));
                    StringBuilder icon = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s", String.valueOf(0.8333333f), scale));
                    if (isUserElement(element)) {
                        if (element != null) {
                            if (((Contact) element).isLive()) {
                                icon.append(";");
                                icon.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f)));
                            }
                            if (!((Contact) element).isContact()) {
                                icon.append(";");
                                icon.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                            }
                        }
                    } else if (ElementCodec.isChannelKind(element) && !ElementAccess.isServiceAdded(element)) {
                        icon.append(";");
                        icon.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                    }

                    // The image is 1.2 times wider than the half-screen size the other tabs use,
                    // which makes room for the overlays drawn at the right edge.
                    ViewUtils.setViewSize(imgView, (int) (ResourceUtils.getScreenSize().width * 0.5f * 1.2f), (int) (ResourceUtils.getScreenSize().height * 0.5f * 1f));
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgView.setImageDrawable(ResourceUtils.getDrawable(icon.toString()));
                }
            }
        }

    }

    /**
     * Builds the layered icon spec for the marks tab: a base 0.64 wide, a checkmark at bottom
     * right, a star that is enabled for favorites, an optional clock and a flag. The clock is
     * added only when alarm <= 0. alarm 0 gives the colored clock, alarm -1 gives the empty clock,
     * and alarm 2 gives no clock layer, since updateMarksTabBadge then shows a separate animated
     * clock image. In the format strings, %% yields a literal percent sign in the offsets.
     */
    public static String buildIndicatorSpec(boolean fav, int alarm, int flags) {
        StringBuilder s = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64f, 1f));

        s.append(";");
        s.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55f, 0.9919999f));

        s.append(";");
        s.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%",
                String.format("vmg_marks_favorite_star%s",fav?"_enabled":""),3.2f,2.048f));
        boolean hasAlarm = alarm>=0, hasNoAlarm = alarm<=0;
        if (hasNoAlarm) {
            String clockIcon = hasAlarm?"vmg_clock_color":"vmg_clock_empty";
            s.append(";");
            s.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", clockIcon, 3f, 1.92f));
        }

        // When flags are set, ElementMarksController supplies the flag icon; otherwise the generic
        // tab flag is used.
        String flagIcon = "@drawable;" + (flags>0 ? ElementMarksController.getIcon(flags, false) : "vmg_tabs_flag")
                + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4f, 2.56f);
        return s.append(";").append(flagIcon).toString();
    }

    public boolean isChannel() {
        if (element == null) return false;
        return ElementCodec.isChannelKind(element);
    }

    /**
     * Paints each tab in the row. A tab gets the selected color only if its key is the key of the
     * current page, and a tab whose key has no page in tabOrder is always painted unselected.
     * Colors are matched by key and not by TabLayout selection, because row indexes follow tabKeys
     * while pages follow tabOrder.
     */
    private void updateTabColors() {
        if (viewPager != null && tabLayout != null) {
            int count = tabLayout.getTabCount();
            int selectedPosition = viewPager.getCurrentItem();
            String selectedTabKey = tabOrder.get(selectedPosition);
            int color1 = R.color.colorTabSelected;
            int color0 = R.color.colorPrimary;
            for (int i = 0; i < count; i++) {
                String key = tabKeys.get(i);
                boolean isSelected = key.equals(selectedTabKey);
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    View view = tab.getCustomView();
                    if (view != null) {
                        boolean isFullTab = tabOrder.contains(key);
                        int color = (isFullTab ? (isSelected ? color1 : color0) : color0);
                        view.setBackgroundColor(ResourceUtils.getColor(activity, color));
                    }
                }
            }
        }
    }

    /**
     * Tabs with no page in tabOrder get a null listener. Ordinary tabs jump the pager to their
     * key's position. For a user element with public files enabled, the public-files tab gets a
     * listener that either opens the files page or shows a chooser of file scopes.
     */
    private void setupTabClick(String key, TabLayout.Tab tab) {
        View tabView = tab.getCustomView();
        if (tabView == null) return;
        View.OnClickListener listener = null;
        if (key == null || tabOrder == null || !tabOrder.contains(key)) tabView.setOnClickListener(listener);
        else {
            boolean simpleMode = (publicFilesEnabled && hasUserElement() && key.equals("public_files_tab"));
            if (!(simpleMode)) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time, so the listener follows
                        // tabOrder after refreshAll adds or removes the feed page.
                        int position = tabOrder.indexOf(key);
                        if (position < 0) return;
                        try {
                            viewPager.setCurrentItem(position);
                        } catch (Exception e) {
                        }
                    }
                };
            } else {

                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v_) {

                        if (!WebdavSupport.isWebdavSupported()) return;

                        String s = StringUtils.getString(activity, R.string.action_public_files_with_user);

                        Contact contact_ = hasUserElement() ? (Contact)element : null;

                        boolean isUser_ = contact_ != null;

                        boolean isSelf = isUser_ && contact_.getId()==CurrentUser.getId();

                        String currentTab = getCurrentTabName();

                        // From any other page, a click opens the public-files page with the last
                        // folder mode and element, or with the defaults. The scope chooser appears
                        // only when the files page is already current.
                        if (viewPager != null && currentTab != null && !currentTab.equals("public_files_tab")) {

                            HashMap<String, String> h = new HashMap<>();
                            int folderMode = publicFilesMode;
                            // When publicFilesMode is still -1, the mode defaults as in openTab,
                            // and the element falls back to the screen's element.
                            if (folderMode<0) folderMode = isSelf ? 7 : 2;
                            ElementCodec contact = publicFilesElement;
                            if (contact == null) contact = element;
                            String elementInfo = ElementCodec.serialize(contact);

                            h.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
                            h.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", elementInfo);

                            updatePublicFilesIcon(folderMode);
                            publicFilesElement = contact;

                            openTab(s, h, false);
                            return;
                        }
                        if (!isUser_) return;
                        // Any earlier popup is dismissed first, so at most one chooser is shown.
                        BaseActivity.dismissPopup(popup);
                        popup = null;
                        ScrollView scrollView = new ScrollView(activity);
                        scrollView.setScrollbarFadingEnabled(false);
                        scrollView.setFillViewport(true);

                        LinearLayout vBox = new LinearLayout(activity);
                        vBox.setOrientation(LinearLayout.VERTICAL);

                        // Maps the row id to folder mode id + 2, so rows 0 to 5 become modes 2 to
                        // 7. For example, row 5, my files, opens mode 7, the same mode openTab
                        // picks for the current user. The chosen mode and element are remembered,
                        // and the popup is closed after every tap.
                        View.OnClickListener ml_ = new  View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (view != null) {
                                    Object tag = view.getTag();
                                    if (tag != null && tag instanceof ItemMenuRows.Row) {
                                        ItemMenuRows.Row r_ = (ItemMenuRows.Row) tag;
                                        int index = -1;
                                        ElementCodec el = r_.element;
                                        switch (r_.id) {
                                            case 0:
                                                index = 2;
                                                break;
                                            case 1:
                                                index = 3;
                                                break;
                                            case 2:
                                                index = 4;
                                                break;
                                            case 3:
                                                index = 5;
                                                break;
                                            case 4:
                                                index = 6;
                                                break;
                                            case 5:
                                                index = 7;
                                                break;
                                        }
                                        if (index >= 0) {
                                            HashMap<String, String> h = new HashMap<>();
                                            h.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(index));
                                            if (el != null)
                                                h.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ElementCodec.serialize(el));

                                            updatePublicFilesIcon(index);
                                            publicFilesElement = el;

                                            openTab(s, h, false);
                                        }
                                    }
                                }
                                popup.dismiss();
                            }
                        };

                        ElementCodec c = null;
                        int w;
                        int w0;
                        boolean myFilesAdded;
                        ItemMenuRows.Row r_;

                        // The current user's own files row goes first when the screen shows the
                        // current user; for anyone else it is added last, after the root row.
                        if (isSelf && (r_ = buildFilesMenuItem(5, contact_)) != null) {
                            w = addMenuItemView(activity, vBox, r_, ml_);
                            if (w <= 0) w = 0;
                            myFilesAdded = true;
                        } else {
                            w = 0;
                            myFilesAdded = false;
                        }

                        r_ = buildFilesMenuItem(0, contact_);
                        if (r_!=null) {
                            w0 = addMenuItemView(activity, vBox, r_, ml_);
                            if (w0 > w) w = w0;
                        }

                        r_ = buildFilesMenuItem(1, contact_);
                        if (r_!=null) {
                            w0 = addMenuItemView(activity, vBox, r_, ml_);
                            if (w0 > w) w = w0;
                        }

                        r_ = buildFilesMenuItem(2, contact_);
                        if (r_!=null) {
                            c = r_.element;
                            w0 = addMenuItemView(activity, vBox, r_, ml_);
                            if (w0 > w) w = w0;
                        }

                        r_ = buildFilesMenuItem(3, contact_);
                        // The current user's department is skipped when it equals the other user's
                        // department already listed. For example, two colleagues in one department
                        // get a single department row.
                        if (r_!=null&&(c==null||!c.equals(r_.element))) {
                            w0 = addMenuItemView(activity, vBox, r_, ml_);
                            if (w0 > w) w = w0;
                        }

                        r_ = buildFilesMenuItem(4, contact_);
                        if (r_!=null) {
                            w0 = addMenuItemView(activity, vBox, r_, ml_);
                            if (w0 > w) w = w0;
                        }

                        if (!myFilesAdded) {
                            r_ = buildFilesMenuItem(5, contact_);
                            if (r_!=null) {
                                w0 = addMenuItemView(activity, vBox, r_, ml_);
                                if (w0 > w) w = w0;
                            }
                        }

                        // w is the widest row measured so far, and the scroll view and column take
                        // that width. The popup falls back to wrap-content when w is zero.
                        scrollView.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));
                        vBox.setLayoutParams(new androidx.appcompat.widget.LinearLayoutCompat.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
                        scrollView.addView(vBox);

                        popup = new PopupWindow(activity);
                        popup.setContentView(scrollView);
                        popup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));
                        popup.setWidth(w>0?w:ViewGroup.LayoutParams.WRAP_CONTENT);
                        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        popup.setFocusable(true);
                        popup.setClippingEnabled(false);
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                popup = null;
                            }
                        });

                        scrollView.forceLayout();

                        // Places the popup just below the tab with its right edge on the tab's
                        // right edge, clamped to the screen's left edge. For example, a tab ending
                        // at 700 with w 500 gives x 200, while w 800 gives x 0.
                        Rect r = new Rect();
                        tabView.getGlobalVisibleRect(r);
                        int x = r.right - w;
                        if (x<0) x = 0;
                        int y = r.bottom;
                        popup.showAtLocation(tabView, Gravity.TOP|Gravity.LEFT, x, y);
                    }
                };
            }
            tabView.setOnClickListener(listener);
        }
    }

    private boolean publicFilesEnabled, feedEnabled, usePager = true;

    private void updateTabs() {

    }

    /**
     * Position of the page onPageSelected last reported, -1 before the first report. openTab
     * presets it when told to skip history.
     */
    private int currentfragmentPosition = -1;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    /**
     * Created once by the first setupTabs call. Its presence is what sends later setupTabs calls
     * down the rebuild branch.
     */
    private ElementArgs pagerAdapter = null;

    /**
     * Stores the header views. updateHeader does nothing until all seven of frameView, avatarView,
     * draftView, alarmView, typingView, nameText and statusText are non-null.
     */
    public void setHeaderViews(LinearLayout headerContainer_, ImageView frameView_, ImageView avatarView_, ImageView draftView_, ImageView alarmView_, ImageView typingView_,
                               LinearLayout nameLayout_, LinearLayout subtitleLayout_, LinearLayout extraLayout_, TextView nameText_, TextView statusText_) {
        headerContainer = headerContainer_;
        frameView = frameView_;
        avatarView = avatarView_;
        draftView = draftView_;
        alarmView = alarmView_;
        typingView = typingView_;
        nameLayout = nameLayout_;
        subtitleLayout = subtitleLayout_;
        extraLayout = extraLayout_;
        nameText = nameText_;
        statusText = statusText_;
    }

    /**
     * On the first pager call, it creates the adapter, links the TabLayout to the ViewPager2,
     * installs the tab and page listeners and restores history before building the tab row. Later
     * calls, once the adapter exists, rebuild the tab row for the new order after the activity is
     * ready and then move to position; the first call ignores position. Without the pager, it
     * builds either the custom TabBar or the TabHost from localized titles.
     */
    public void setupTabs(ArrayList<String> tabOrder_, int position) {
        if (usePager) {

            if (viewPager == null || tabLayout == null) return;
            if (pagerAdapter == null) {
                pagerAdapter = new ElementArgs(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, hasUserElement(), publicFilesEnabled, feedEnabled, !SessionState.shouldUseSwipe(), tabResults, tabOrder);
                viewPager.setAdapter(pagerAdapter);
                // The mediator's configure step is empty because the row is cleared and rebuilt
                // from tabKeys below. That is why the number of tabs follows tabKeys and not the
                // adapter's page count.
                TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                        new TabLayoutMediator.TabConfigurationStrategy() {
                            @Override
                            public void onConfigureTab(TabLayout.Tab tab, int position) {
                            }
                        });
                tabLayoutMediator.attach();

                // Every selection event repaints the row, since colors depend on the current page
                // key and not on which tab is selected.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }
                });

                // A missing or empty saved history is replaced by an empty stack, so the later
                // push and pop calls find a stack.
                pageHistoryStack = StringUtils.parseHistory(historyTag);
                if (pageHistoryStack == null || pageHistoryStack.size()==0) pageHistoryStack = new Stack<>();
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int newPosition) {
                        // The page being left is pushed for onBackPressed. A cleared recordHistory
                        // skips exactly one push and re-arms itself. Until the first call
                        // currentfragmentPosition is still -1, which is not pushed.
                        if (recordHistory && currentfragmentPosition >= 0) pageHistoryStack.push(currentfragmentPosition);
                        else recordHistory = true;
                        currentfragmentPosition = newPosition;
                        refreshCurrentFragment();
                        updateTabColors();
                    }
                });

                // A limit of page count minus one keeps every page alive off screen, and tabOrder_
                // takes precedence when given. For example, five pages give a limit of 4.
                // ViewPager2 rejects 0, so a single page keeps the default.
                int offscreenPageLimit = tabOrder.size()-1;
                if (tabOrder_ != null) offscreenPageLimit = tabOrder_.size()-1;
                if (offscreenPageLimit>0) viewPager.setOffscreenPageLimit(offscreenPageLimit);
                recordHistory = true;
                // Tabs share the width equally only for elements that are not a Contact. User
                // screens keep each tab's natural width.
                boolean useWeights_ = !hasUserElement();

                tabLayout.removeAllTabs();

                if (tabKeys != null && tabKeys.size() > 0) {
                    boolean otherUser = false;
                    for (int j = 0; j < tabKeys.size(); j++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        if (element != null && element instanceof Contact && element.getId() != CurrentUser.getId())
                            otherUser = true;

                        String key = tabKeys.get(j);

                        // A tab is clickable only when its key has a page in tabOrder.
                        boolean needClick = key==null?false:tabOrder.contains(key);

                        tab.setCustomView(pagerAdapter.createTabView(key, otherUser, needClick));

                        setupTabClick(key, tab);

                        tabLayout.addTab(tab);
                    }
                }

                // The row height comes from the adapter's tabHeight, which is read after the tab
                // views are created.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                layoutParams.height = pagerAdapter.tabHeight;
                tabLayout.setLayoutParams(layoutParams);

                if (useWeights_) {
                    for (int j = 0; j < tabLayout.getTabCount(); j++) {
                        // The TabLayout's first child is its tab strip, a LinearLayout whose
                        // children are the tab views; a weight of 1 on each spreads them evenly.
                        View tabStrip = (LinearLayout) ((LinearLayout) (tabLayout.getChildAt(0))).getChildAt(j);
                        LinearLayout.LayoutParams layoutParams_ = (LinearLayout.LayoutParams) tabStrip.getLayoutParams();
                        layoutParams_.weight = 1f;
                        tabStrip.setLayoutParams(layoutParams_);
                    }
                }
            }
            else {
                // The rebuild runs later through runWhenReady, so the tab row and current page
                // still show the old order when setupTabs returns.
                BaseActivity.runWhenReady(activity, new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.setFeedEnabled(feedEnabled);
                        pagerAdapter.setTabOrder(tabOrder_);
                        pagerAdapter.refresh();
                        int offscreenPageLimit = tabOrder.size()-1;
                        if (tabOrder_ != null) offscreenPageLimit = tabOrder_.size()-1;
                        if (offscreenPageLimit>0) viewPager.setOffscreenPageLimit(offscreenPageLimit);
                        recordHistory = true;
                        boolean useWeights_ = !hasUserElement();

                        tabLayout.removeAllTabs();

                        if (tabKeys != null && tabKeys.size() > 0) {
                            boolean otherUser = false;
                            for (int j = 0; j < tabKeys.size(); j++) {
                                TabLayout.Tab tab = tabLayout.newTab();

                                if (element != null && element instanceof Contact && element.getId() != CurrentUser.getId())
                                    otherUser = true;

                                String key = tabKeys.get(j);

                                // A new order, when given, decides which tabs are clickable;
                                // otherwise the current tabOrder does.
                                boolean needClick = key==null?false:(tabOrder_ == null?tabOrder.contains(key):tabOrder_.contains(key));

                                tab.setCustomView(pagerAdapter.createTabView(key, otherUser, needClick));

                                setupTabClick(key, tab);

                                tabLayout.addTab(tab);
                            }
                        }

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                        layoutParams.height = pagerAdapter.tabHeight;
                        tabLayout.setLayoutParams(layoutParams);

                        if (useWeights_) {
                            for (int j = 0; j < tabLayout.getTabCount(); j++) {
                                View tabStrip = (LinearLayout) ((LinearLayout) (tabLayout.getChildAt(0))).getChildAt(j);
                                LinearLayout.LayoutParams layoutParams_ = (LinearLayout.LayoutParams) tabStrip.getLayoutParams();
                                layoutParams_.weight = 1f;
                                tabStrip.setLayoutParams(layoutParams_);
                            }
                        }
                        // The adapter is told about the tab change before the move. Because
                        // recordHistory was just set, the page being left is pushed onto the
                        // history.
                        pagerAdapter.notifyTabsChanged();
                        viewPager.setCurrentItem(position);

                    }
                });

            }
        } else {
            if (useCustomTabs) {
                if (tabsContainer != null) {
                    tabsContainer.setVisibility(View.VISIBLE);
                }
                if (tabsScroll != null) {
                    tabsScroll.setVisibility(View.VISIBLE);
                }
                tabsController = new TabBar();
                int selectedTextColor = ResourceUtils.getColor(activity, R.color.colorTabSelected);
                int unselectedTextColor = ResourceUtils.getColor(activity, R.color.colorPrimary);

                // The TabBar's tag is the prefix, or "?" when it is null, followed by "_tabs". The
                // two colors mark the selected and unselected tabs.
                tabsController.init(StringUtils.orDefault(tabPrefix, "?") + "_tabs", activity, tabsContainer, tabsScroll, 1, selectedTextColor, unselectedTextColor);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        // Each tab view's tag holds its title, which is also the name openTab
                        // expects.
                        String titleByTag = (String)v.getTag();
                        if (titleByTag == null) return;
                        // For a user element, the public-files tab opens a menu of file scopes
                        // instead of switching at once. Every other tab title goes straight to
                        // openTab.
                        if (WebdavSupport.isWebdavSupported() && titleByTag.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                            Contact userElement = hasUserElement()? (Contact)element : null;
                            int ownerId = -1;
                            if (userElement != null) ownerId = userElement.getId();
                            boolean isUser_ = userElement != null;
                            // accessible here means the screen shows the current user. In that
                            // case the per-user titles keep their defaults and the other user's
                            // files item is hidden.
                            boolean accessible = isUser_ && ownerId == CurrentUser.getId();
                            if (!isUser_) return;
                            PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle), v, Gravity.END);
                            popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());

                            Menu menu = popupMenu.getMenu();
                            MenuItem menuItem = menu.findItem(R.id.action_webdav_upload_file);
                            if (menuItem!=null) {
                                menuItem.setVisible(false);
                            }
                            menuItem = menu.findItem(R.id.action_webdav_create_folder);
                            if (menuItem!=null) {
                                menuItem.setVisible(false);
                            }
                            menuItem = menu.findItem(R.id.action_webdav_show_all_downloads);
                            if (menuItem!=null) {
                                menuItem.setVisible(false);
                            }
                            menuItem = menu.findItem(R.id.action_webdav_files_with_user);
                            if (menuItem!=null&&!accessible) {
                                menuItem.setTitle(String.format("Общие файлы с \"%s\"", getElementTitle(ElementFactory.create(ownerId, 2))));
                            }
                            menuItem = menu.findItem(R.id.action_webdav_user_files);
                            if (menuItem!=null) {
                                if (!accessible) {
                                    menuItem.setTitle(String.format("Файлы \"%s\"", getElementTitle(ElementFactory.create(ownerId, 2))));
                                }
                                menuItem.setVisible(!accessible);
                            }

                            menuItem = menu.findItem(R.id.action_webdav_files_of_user_main_section);
                            if (menuItem!=null) {
                                // Rebuilds the user element from its id with type 2, to reach its
                                // parent department.
                                Contact sent = (Contact)ElementFactory.create(ownerId, 2);
                                boolean ok = false;
                                ElementCodec el;
                                if (sent != null && (el = sent.parent) != null && ElementAccess.isAccessible(el.getId(), el.getType())) {
                                    menuItem.setTitle(String.format("Файлы отдела \"%s\"", el.getTitle()));
                                    ok = true;
                                }
                                menuItem.setVisible(ok);
                            }
                            menuItem = menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                            if (menuItem!=null) {
                                Contact sent = CurrentUser.getCurrent();
                                boolean ok = false;
                                ElementCodec el;
                                if (sent != null && (el = sent.parent) != null && ElementAccess.isAccessible(el.getId(), el.getType())) {
                                    menuItem.setTitle(String.format("Файлы отдела \"%s\"", el.getTitle()));
                                    ok = true;
                                }
                                menuItem.setVisible(ok);
                            }

                            menuItem = menu.findItem(R.id.action_webdav_files_of_root_element);
                            if (menuItem!=null) {
                                ElementCodec el = ElementKinds.getRoot();
                                boolean ok = false;
                                if (el != null) {
                                    menuItem.setTitle(String.format("Файлы %s \"%s\"", !AccountFlags.isCompanyAccount()&&!AccountFlags.isCommunityAccount()?"организации":"сообщества", el.getTitle()));
                                    ok = true;
                                }
                                menuItem.setVisible(ok);
                            }

                            menuItem = menu.findItem(R.id.action_webdav_files_of_my_user);
                            if (menuItem!=null) {
                                boolean ok = false;
                                if (CurrentUser.getCurrent()!=null) {
                                    menuItem.setTitle("Мои файлы");
                                    ok = true;
                                }
                                menuItem.setVisible(ok);
                            }

                            ViewUtils.tintMenu(menu, activity);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item!=null) {
                                        int itemId = item.getItemId();
                                        int index;
                                        // Only the shared-files and user-files items act, opening
                                        // modes 2 and 3. Other items are consumed without doing
                                        // anything.
                                        if (itemId == R.id.action_webdav_files_with_user) index = 2;
                                        else if (itemId == R.id.action_webdav_user_files) index = 3;
                                        else index = -1;
                                        if (index < 0) return true;
                                        // If the files page is already showing, its folder is
                                        // changed in place instead of reopening the tab.
                                        if (isPublicFilesSelected()) {
                                            MarksBaseFragment f = (MarksBaseFragment) getCurrentFragment();
                                            if (f != null && f instanceof OtherUserPublicFilesFragment) {
                                                ((OtherUserPublicFilesFragment) f).applyElementChange(index, null, null, null, null);
                                                return true;
                                            }
                                        }
                                        HashMap<String, String> linkHash = new HashMap<>();
                                        linkHash.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(index));
                                        openTab(titleByTag, linkHash, false);
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                            return;
                        }
                        openTab(titleByTag, null, false);
                    }
                };
                // Builds each tab view from its localized title, picking the icon by string
                // comparison. The info titles keep the default info icon, and an unknown title
                // gets only the blank base layer. It returns null once the activity is no longer
                // alive.
                TabViewFactory factory = new TabViewFactory() {
                    @Override
                    public LinearLayout createView(String title_, boolean enabled) {
                        if (title_ == null) return null;
                        if (!BaseActivity.isAlive(activity)) return null;
                        String icon = "vmg_tabs_info";
                        if (title_.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                            icon = "vmg_new_messages";
                        } else if (title_.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                            icon = "vmg_forums_white";
                        } else if (title_.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                            icon = element instanceof Contact? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                        } else if (title_.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                            icon = "vmg_flag_important";
                        } else if (!title_.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                            if (title_.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                                icon = "vmg_new_messages";
                            } else if (title_.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                                icon = "vmg_forums_white";
                            } else if (title_.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                                icon = "vmg_public_files_icon_yellow_for_tab";
                            } else if (title_.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                                icon = "vmg_flag_important";
                            } else if (!title_.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                                icon = null;
                            }
                        }

                        icon = "@drawable;vmg_empty;" + StringUtils.orDefault(icon, "");
                        Drawable img = ResourceUtils.getDrawable(icon);
                        img = img.getConstantState().newDrawable().mutate();
                        int offset_y_px = ViewUtils.dpToPx(3.75f, activity);
                        LayoutInflater inflater = BaseActivity.getInflater(activity);
                        View tabIndicator = inflater.inflate(R.layout.tab_indicator_with_number, null, false);
                        RelativeLayout tabLayout_ = (RelativeLayout) tabIndicator.findViewById(R.id.tabWithNumberLayout);
                        // 3.75dp of padding above and below gives the icon vertical room inside
                        // the tab.
                        tabLayout_.setPadding(0, offset_y_px, 0, offset_y_px);
                        ImageView imgView = (ImageView) tabIndicator.findViewById(R.id.tabWithNumberIndicatorImg);
                        ViewUtils.setViewSize(imgView, (int) (ResourceUtils.getScreenSize().width * 0.5f), (int) (ResourceUtils.getScreenSize().height * 0.5f));
                        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imgView.setAlpha(enabled ? 1f : 0.3f);
                        imgView.setImageDrawable(img);
                        RelativeLayout tabCountBox = (RelativeLayout) tabIndicator.findViewById(R.id.tabWithNumberRelativeLayout);
                        TextView tabCountText = (TextView) tabIndicator.findViewById(R.id.tabWithNumberCountText);
                        ViewUtils.applyFont(tabCountText, activity);
                        tabCountText.setIncludeFontPadding(false);
                        // The count text uses 17/24 of the app's text scale. For example, a scale
                        // of 1.2 gives 0.85.
                        ViewUtils.setTextScale(tabCountText, AppSettings.getTextScale() * 17f / 24f);
                        ViewUtils.applyFont(tabCountText, activity);


                        // The count box sits to the right of the icon, aligned with its top, and
                        // stays hidden until a badge update fills it.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, 0);
                        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                        tabCountBox.setLayoutParams(layoutParams);
                        tabCountBox.setVisibility(View.GONE);

                        LinearLayout v = new LinearLayout(activity);
                        v.addView(tabIndicator);
                        return v;
                    }
                };
                // For users, the tabs go messages, forum, optional public files, marks, info;
                // other elements have the same order with their own titles. Each title is appended
                // to tabNames right after its tab, so that indexes line up with the bar.
                String title;
                if (isUserElement(element)) {
                    title = StringUtils.getString(activity, R.string.action_messages_with_user);
                    tabsController.addTab(title, onClickListener, factory);
                    tabNames.add(title);
                    title = StringUtils.getString(activity, R.string.action_forum_with_user);
                    tabsController.addTab(title, onClickListener, factory);
                    tabNames.add(title);
                    if (publicFilesEnabled) {
                        title = StringUtils.getString(activity, R.string.action_public_files_with_user);
                        tabsController.addTab(title, onClickListener, factory);
                        tabNames.add(title);
                    }
                    title = StringUtils.getString(activity, R.string.action_marks_with_user);
                    tabsController.addTab(title, onClickListener, factory);
                    tabNames.add(title);
                    title = StringUtils.getString(activity, R.string.action_other_user_info);
                } else {
                    title = StringUtils.getString(activity, R.string.action_element_messages);
                    tabsController.addTabView(title, onClickListener, factory, true, false);
                    tabNames.add(title);
                    title = StringUtils.getString(activity, R.string.action_element_forums);
                    tabsController.addTab(title, onClickListener, factory);
                    tabNames.add(title);
                    if (publicFilesEnabled) {
                        title = StringUtils.getString(activity, R.string.action_element_public_files);
                        tabsController.addTab(title, onClickListener, factory);
                        tabNames.add(title);
                    }
                    title = StringUtils.getString(activity, R.string.action_element_marks);
                    tabsController.addTab(title, onClickListener, factory);
                    tabNames.add(title);
                    title = StringUtils.getString(activity, R.string.action_element_info);
                }
                tabsController.addTab(title, onClickListener, factory);
                tabNames.add(title);
                tabsController.layoutTabs();
                // The first tab, messages, starts selected.
                tabsController.setSelectedIndex(0);
            } else {
                if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
                if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);
                if (tabHost != null) {
                    tabHost.setup();
                    tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                    if (isUserElement(element)) {
                        addIconTab(StringUtils.getString(activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
                        addIconTab(StringUtils.getString(activity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
                        addIconTab(StringUtils.getString(activity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
                        addIconTab(StringUtils.getString(activity, R.string.action_other_user_info), "@drawable;vmg_empty;vmg_tabs_info");
                    } else {
                        // For elements that are not users, the messages tab is added with hasImg
                        // false, which dims its icon to 0.3 alpha.
                        addTabWithIndicator(StringUtils.getString(activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false
                        );
                        addIconTab(StringUtils.getString(activity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
                        addIconTab(StringUtils.getString(activity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
                        addIconTab(StringUtils.getString(activity, R.string.action_element_info), "@drawable;vmg_empty;vmg_tabs_info");
                    }
                    // Widths are shared out only after every tab exists, since the split depends
                    // on the total of the natural widths.
                    updateTabsWidth();
                    // Every user tab change opens the fragment for that title. A change made by
                    // selectTab is skipped once through ignoreTabChange, which is then lowered
                    // again.
                    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String title) {
                            if (!ignoreTabChange)
                                openTab(title, null, false);
                            else
                                ignoreTabChange = false;
                        }
                    });
                } else
                    LogUtils.warn("OERC", tabPrefix + "initTabs !!! no tab host !!!");
            }
        }
    }

    /**
     * Does nothing until setInitialized(true). It refreshes the session copy of the element, the
     * header and every badge, and then checks whether the element still has a forum. When forum
     * availability changes, "feed_tab" is removed from tabOrder and reinserted only if the forum
     * now exists, and the pager is rebuilt at an adjusted position.
     */
    public void refreshAll() {
        if (!initialized) return;
        SessionState.updateElement(element);
        updateHeader(userData);
        updateMessagesTabBadge();
        updateForumTabBadge();
        updateTabs();
        updateMarksTabBadge();
        updateInfoTabBadge();
        boolean wasFeedEnabled = feedEnabled;
        // updateForumTabBadge above ran with the old feedEnabled value; the new value applies from
        // this point on.
        if ((feedEnabled = element.hasForum()) != wasFeedEnabled) {
            int currentItem = viewPager.getCurrentItem();
            // The feed page sits after messages for users and first for other elements.
            int feedIndex = hasUserElement() ? 1 : 0;
            String currentKey = tabOrder.get(currentItem);
            boolean onFeed = currentKey != null && currentKey.equals("feed_tab");
            tabOrder.remove("feed_tab");
            // When the forum disappears while the feed page is current, the pager goes back to
            // page 0; otherwise the position moves down one.
            if (!feedEnabled) {
                if (!onFeed) currentItem--;
                else currentItem = 0;
            } else {
                tabOrder.add(feedIndex, "feed_tab");
                // When the forum appears, pages at or after its slot shift up. For example, a user
                // on marks at position 1 of [messages, marks, info] stays on marks at position 2
                // after feed is inserted at 1.
                if (currentItem >= feedIndex) currentItem++;
            }
            setupTabs(tabOrder, currentItem);
        }
    }

    /**
     * Redraws the header from the element. The frame icon's natural size is the minimum size
     * passed to layoutHeaderIcons, and the width it returns becomes the name layout's width. The
     * status text and time also drive scheduleRefresh, so an online contact keeps one refresh
     * pending and anything else cancels it.
     */
    public void updateHeader(Object animTag) {
        if (frameView != null && avatarView != null && draftView != null && alarmView != null && typingView != null && nameText != null && statusText != null) {
            if (element != null) {
                Drawable d = ElementCodec.iconOf(element);
                frameView.setImageDrawable(d);
                frameView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h = frameView.getMeasuredHeight();
                int w = frameView.getMeasuredWidth();
                int width = layoutHeaderIcons(element, typingView, avatarView, draftView, frameView, alarmView, w, h, animTag).x;
                nameText.setText(getElementTitle(element));
                Contact.NameInfo info = getStatusInfo(element);
                String text = info.text;
                scheduleRefresh(isOnlineContact(), info.time);
                statusText.setText(text);
                if (nameLayout != null) {
                    // Fresh RelativeLayout params replace any rules the name layout had, with its
                    // width set to the icon width just computed.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.width = width;
                    nameLayout.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Shows the unread forum count on the feed tab, and only while the feed is enabled. With
     * replies present, the badge is handed to animator target 333 as active. Without replies, it
     * is drawn as a static solid badge and fitted to its text. A zero or negative count, or a
     * count that formats to empty text, hides the badge.
     */
    public void updateForumTabBadge() {
        if (!feedEnabled) return;
        View tabView = null;
        if (usePager) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) tabView = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int titleId = isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums;
            tabView = getTabView(tabNames.indexOf(activity.getResources().getString(titleId)));
        }
        if (tabView != null) {
            forumBadgeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
            forumBadgeText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
            if (forumBadge == null) forumBadge = new TextBadge();
            TextBadge badge = forumBadge;
            badge.container = forumBadgeLayout;
            badge.textView = forumBadgeText;
            // The tag and owner let AnimatorManager tell this badge apart from the messages badge
            // and from badges of other elements.
            badge.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
            badge.owner = element;
            int count = ForumMarks.getUnreadCount(element, true);
            boolean hasReplies = ForumMarks.getAnswersCount(element, true) > 0;
            if (count <= 0) {
                if (forumBadgeLayout != null) forumBadgeLayout.setVisibility(View.GONE);
                AnimatorManager.updateTarget(333, forumBadge, false, "oneElementForumsTab", userData);
                if (forumBadgeText != null) forumBadgeText.setText("");
            } else {
                String countText = StringUtils.formatCount(count);
                if (countText.length() == 0) {
                    AnimatorManager.updateTarget(333, forumBadge, false, "oneElementForumsTab", userData);
                    if (forumBadgeLayout != null) forumBadgeLayout.setVisibility(View.GONE);
                } else {
                    if (forumBadgeText != null) forumBadgeText.setText(countText);
                    if (hasReplies) {
                        AnimatorManager.updateTarget(333, forumBadge, true, "oneElementForumsTab", userData);
                    } else {
                        AnimatorManager.updateTarget(333, forumBadge, false, "oneElementForumsTab", userData);
                        forumBadgeText.setTextColor(BaseActivity.BADGE_TEXT_COLOR);
                        BackgroundHelper.setBackground(forumBadgeLayout, new BadgeDrawables.SolidDrawable(BaseActivity.BADGE_COLOR));
                        BaseActivity.fitBadge(forumBadgeLayout, forumBadgeText, false);
                        if (forumBadgeLayout != null) forumBadgeLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else
            LogUtils.warn("OERC", "invalidateForumTab !!! no tab host !!!");
    }

    /**
     * Redraws the marks tab icon from the favorite state, the alarm count of kind 3 and the
     * element flags. A positive alarm count also shows a separate animated clock, offset from the
     * left by 2.5% of the screen width and from the bottom by 1.25% of its height. When the count
     * is not positive, that clock is hidden and its rotation reset if the animator reports 0.
     */
    public void updateMarksTabBadge() {
        View tabView = null;
        if (usePager) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) tabView = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int titleId = isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks;
            tabView = getTabView(tabNames.indexOf(activity.getResources().getString(titleId)));
        } else
            LogUtils.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
        if (tabView != null) {
            ImageView imgView = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
            if (imgView != null) {
                // A favorite is decided by whether the element's key is in
                // ElementCodec.favoriteKeys.
                boolean fav = element != null ? ElementCodec.favoriteKeys.contains(element.getKey()) : false;
                int alarm = -1;
                if (element != null) alarm = element.getUnreadCount(3);
                String icon = buildIndicatorSpec(fav, alarm, element != null ? element.getFlags() : 0);
                boolean hasAlarm = alarm > 0;
                ImageView alarmImg = (ImageView) tabView.findViewById(R.id.tabWithNumberAlarmImg);
                if (alarmImg != null) {
                    if (hasAlarm) {
                        float w = ResourceUtils.getScreenSize().width;
                        float h = ResourceUtils.getScreenSize().height;
                        ViewGroup.MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) alarmImg.getLayoutParams();
                        layoutParams.setMargins((int) (w * 10f / 400f), 0, 0, (int) (h * 5f / 400f));
                        alarmImg.setLayoutParams(layoutParams);
                        alarmImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_clock_color_scale=4.0f"));
                        if (AnimatorManager.updateTarget(111, alarmImg, true, "allMarksAlarmsIcon", activity) >= 0) {
                            alarmImg.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (AnimatorManager.updateTarget(111, alarmImg, false, "allMarksAlarmsIcon", activity) == 0) {
                            alarmImg.setPivotX(0f);
                            alarmImg.setPivotY(0f);
                            alarmImg.setRotation(0f);
                        }
                        alarmImg.setVisibility(View.GONE);
                    }
                }
                // Dividing the width by 0.64 offsets the base layer's 0.64 width scale in
                // buildIndicatorSpec. For example, a half width of 100 becomes 156, so the visible
                // base matches the other tab icons.
                ViewUtils.setViewSize(imgView, (int) ((int) (ResourceUtils.getScreenSize().width * 0.5f) / 0.64f), (int) ((int) (ResourceUtils.getScreenSize().height * 0.5f) / 1f));
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setImageDrawable(ResourceUtils.getDrawable(icon));
            }
        }
    }

    /**
     * Shows the count of unread messages (kind 1) on the messages tab, for users only. A positive
     * count that formats to text turns on the animator badge for target 333. A zero count, or one
     * that formats to empty text, hides it.
     */
    public void updateMessagesTabBadge() {
        if (!isUserElement(element)) return;
        View tabView = null;
        if (usePager) {
            if (tabLayout != null) {
                int i = tabKeys.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) tabView = tab.getCustomView();
            }
        } else if (tabHost != null) {
            tabView = getTabView(tabNames.indexOf(activity.getResources().getString(R.string.action_messages_with_user)));
        } else
            LogUtils.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
        if (tabView != null) {
            messagesBadgeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
            messagesBadgeText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
            if (messagesBadge == null) messagesBadge = new TextBadge();
            TextBadge badge = messagesBadge;
            badge.container = messagesBadgeLayout;
            badge.textView = messagesBadgeText;
            badge.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
            badge.owner = element;
            int count = element.getUnreadCount(1);
            if (count <= 0) {
                if (messagesBadgeLayout != null) messagesBadgeLayout.setVisibility(View.GONE);
                AnimatorManager.updateTarget(333, messagesBadge, false, "oneElementMessagesTab", userData);
                if (messagesBadgeText != null) messagesBadgeText.setText("");
            } else {
                String countText = StringUtils.formatCount(count);
                if (messagesBadgeText != null) messagesBadgeText.setText(countText);
                if (countText.length() == 0) {
                    AnimatorManager.updateTarget(333, messagesBadge, false, "oneElementMessagesTab", userData);
                    if (messagesBadgeLayout != null) messagesBadgeLayout.setVisibility(View.GONE);
                } else {
                    AnimatorManager.updateTarget(333, messagesBadge, true, "oneElementMessagesTab", userData);
                }
            }
        }
    }

    private boolean actionsInitialized = false;

    /**
     * The first call styles the button once: a rounded background recolored green, white bold
     * text, and padding of 20dp across and 5dp down from the 5dp unit. Each call then shows the
     * actions row only for a channel already added as a service. Clicking the button or the row
     * opens the element.
     */
    public void setupActionButton() {
        if (!actionsInitialized) {
            if (actionsLayout != null && actionButton != null) {
                Drawable bg = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (bg != null) {
                    Drawable bg_ = bg.getConstantState().newDrawable().mutate();
                    BackgroundHelper.setBackground(actionButton,bg_);
                    bg_ = actionButton.getBackground();
                    // The background is copied again after being set and cast to GradientDrawable
                    // for the recolor, so the resource must be a shape drawable.
                    bg_ = bg_.getConstantState().newDrawable().mutate();
                    GradientDrawable g_ = (GradientDrawable) bg_;
                    g_.setColor(Color.parseColor("#00B300"));
                    BackgroundHelper.setBackground(actionButton,bg_);
                }
                int pad = ViewUtils.dpToPx(5f, activity);
                ViewUtils.applyFont(actionButton, activity);
                actionButton.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextScale(actionButton, AppSettings.getTextScale());
                actionButton.setTypeface(actionButton.getTypeface(), Typeface.BOLD);
                actionButton.setPadding(4 * pad, pad, 4 * pad, pad);

                actionsLayout.setVisibility(View.GONE);


                View.OnClickListener ml_ = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!BaseActivity.isAlive(activity)) return;
                        BaseActivity.openElement(activity, element.getId(), element.getType());
                    }
                };
                actionButton.setOnClickListener(ml_);
                actionsLayout.setOnClickListener(ml_);
            }
            actionsInitialized = true;
        }
        if (actionsLayout != null) actionsLayout.setVisibility(isChannel()&& ElementAccess.isServiceAdded(element)?View.VISIBLE:View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (externalClickListener != null) {
            externalClickListener.onClick(v);
        }
    }

    /**
     * Switches the visible tab without opening a fragment a second time. It needs a TabHost even
     * when the custom bar is used. It does nothing when name starts with the current tag or no tab
     * matches. Only the TabHost switch raises ignoreTabChange, because only its change listener
     * calls openTab.
     */
    public void selectTab(String name) {
        if (tabHost != null) {
            String current = StringUtils.orDefault(useCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
            if (name != null && !name.startsWith(current)) {
                String found = findTabByName(name);
                if (found.length() > 0) {
                    if (useCustomTabs) {
                        if (tabsController != null) tabsController.selectTag(found);
                    } else {
                        ignoreTabChange = true;
                        tabHost.setCurrentTabByTag(found);
                    }
                }
            }
        } else
            LogUtils.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(name, "(null)")));
    }

    // distributes the available screen width between the TabHost tabs via layout weights
    public void updateTabsWidth() {
        LogUtils.debug("OERC", ">tabs:elem");
        if (useCustomTabs) {
            if (tabsController != null) {
                tabsController.layoutTabs();
                return;
            }
            LogUtils.warn("OERC", tabPrefix + "invalidateTabsWidth !!! no tabsController !!!");
            return;
        }
        if (tabHost == null) {
            LogUtils.warn("OERC", tabPrefix + "invalidateTabsWidth !!! no tab host !!!");
            return;
        }
        // Each tab is measured at its natural width, and the widest and the total are recorded.
        ArrayList<Integer> widths = new ArrayList<>();
        int tabCount = tabHost.getTabWidget().getTabCount();
        int maxWidth = 0;
        int totalWidth = 0;
        for (int i = 0; i < tabCount; i++) {
            View child = tabHost.getTabWidget().getChildAt(i);
            int w;
            if (child != null) {
                child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                w = child.getMeasuredWidth();
                if (w > maxWidth) maxWidth = w;
                totalWidth += w;
            } else w = 0;
            LogUtils.debug("OERC", String.format(">tabs:elem %d need %d", i, w));
            widths.add(w);
        }
        int screenWidth = getScreenWidth();
        LogUtils.debug("OERC", String.format(">tabs:elem max -> %d", maxWidth));
        LogUtils.debug("OERC", String.format(">tabs:elem screen - %d", screenWidth));
        LogUtils.debug("OERC", String.format(">tabs:elem total - %d", totalWidth));
        // The widths are redistributed only when their total differs from the screen width. If an
        // equal share is narrower than the widest tab, each tab is scaled by screen over total;
        // otherwise all get the equal share. For example, a screen of 1080 with tabs of 200, 300,
        // 250 and 250 has a share of 270, which is below 300, so the tabs become 216, 324, 270 and
        // 270.
        if (screenWidth != totalWidth && totalWidth > 0) {
            float screen = screenWidth;
            float count = tabCount;
            float total = totalWidth;
            float average = screen / count;
            LogUtils.debug("OERC", String.format(">tabs:elem avwidth -> %d", (int) average));
            boolean proportional = average < maxWidth;
            int used = 0;
            for (int i = 0; i < tabCount; i++) {
                float need = widths.get(i);
                int w = (int) (proportional ? need * screen / total : average);
                used += w;
                widths.set(i, w);
            }
            // The spare pixels, plus one per gap between tabs, are spread evenly, and the
            // remainder goes one pixel at a time to the first tabs. In the example above, left is
            // 3, so the first three tabs each gain 1.
            int left = screenWidth - used + (tabCount - 1);
            if (left > 0) {
                float leftF = left;
                int one = (int) (leftF / count);
                int rest = left - one * tabCount;
                LogUtils.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", (int) leftF, one, rest));
                for (int i = 0; i < tabCount; i++) {
                    int w = widths.get(i) + one;
                    if (rest > 0) {
                        w++;
                        rest--;
                    }
                    LogUtils.debug("OERC", String.format(">tabs:elem %d w -> %d", i, w));
                    widths.set(i, w);
                }
            }
        }
        // Each tab's weight is its width, and the weight sum is their total, so each tab gets its
        // share of the row.
        int weightSum = 0;
        for (int i = 0; i < tabCount; i++) {
            View child = tabHost.getTabWidget().getChildAt(i);
            if (child != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                int w = widths.get(i);
                layoutParams.weight = w;
                weightSum += w;
                LogUtils.debug("OERC", String.format(">tabs:elem %d w f -> %d", i, w));
                child.setLayoutParams(layoutParams);
            }
        }
        tabHost.getTabWidget().setWeightSum(weightSum);
    }

    public boolean isOnlineContact() {
        if (element != null && isUserElement(element)) return ((Contact) element).isOnline();
        return false;
    }

    /**
     * Action codes come in pairs that behave the same. Code 10007 is enabled for another user
     * while the messages or info page is current. The feed codes need the feed page, the marks
     * codes need the marks page, and 10012/10025 follow the hasPublicFiles callback. 10016 and
     * 10017 depend on whether the user is someone else or the current user, with public files
     * enabled. 10022/10033 are always enabled, and 10029 needs an accessible element. Unknown
     * codes answer false.
     */
    public boolean isActionEnabled(int action) {
        switch (action) {
            case 10007:
                if (!hasUserElement()) return false;
                if (element != null && element.getId() != CurrentUser.getId())
                    return isMessagesSelected() || isInfoSelected();
                return false;
            case 10010:
            case 10023:
                return isFeedSelected();
            case 10011:
            case 10024:
                return isFeedSelected();
            case 10012:
            case 10025:
                return isPublicFilesVisible();
            case 10013:
            case 10026:
                return isMarksSelected();
            case 10014:
            case 10027:
                return isTabEnabled(action);
            case 10015:
            case 10028:
                return isTabEnabled(action);
            case 10016:
                if (hasUserElement() && element.getId() != CurrentUser.getId()) return publicFilesEnabled;
                return false;
            case 10017:
                if (hasUserElement() && element.getId() == CurrentUser.getId()) return publicFilesEnabled;
                return false;
            case 10018:
            case 10030:
                return isTabEnabled(action);
            case 10019:
            case 10031:
                return isTabEnabled(action);
            case 10020:
            case 10021:
                if (!hasUserElement()) return false;
                return element != null && element.getId() != CurrentUser.getId();
            case 10022:
            case 10033:
                return true;
            case 10029:
                return element != null && ElementAccess.isAccessible(element.getId(), element.getType());
            default:
                return false;
        }
    }

    /**
     * Returns the menu title for an action, or null when the element is null or the case does not
     * apply to it. 10007 toggles between the add and remove contact labels. 10022/10033 name the
     * current page, and for the files page they also depend on whether the screen shows the
     * current user, a group or a department. 10029 gives the files label for an accessible group
     * or department.
     */
    public String getActionTitle(int action) {
        if (element == null) return null;
        String title = null;

        switch (action) {
            case 10007:
                if (hasUserElement())
                    return !((Contact) element).isContact() ? "Добавить в контакты" : "Удалить из контактов";
                break;
            case 10008:
                if (hasUserElement())
                    return ((Contact) element).isContact() ? "Удалить из контактов" : null;
                break;
            case 10009:
                if (hasUserElement())
                    return ((Contact) element).isContact() ? "Добавить в другую группу" : null;
                break;
            case 10010:
            case 10023:
                if (isChannel())
                    return ElementAccess.isServiceAdded(element) ? "Удалить сервис" : "Добавить сервис";
                // For elements that are not channels, ForumsFragment.isSelectable decides between
                // the subscribe and unsubscribe labels.
                return ForumsFragment.isSelectable(element) ? "Подписаться на канал" : "Отписаться от канала";
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025:
                return "Пометить все прочитанным";
            case 10013:
            case 10026:
                return "Создать папку пометок";
            case 10014:
            case 10027:
                return "Сообщения";
            case 10015:
            case 10028:
                return "Канал";
            case 10016:
                if (hasUserElement()&&element.getId()!=CurrentUser.getId())
                    return "Общие файлы с пользователем";
                break;
            case 10017:
                if (hasUserElement()&&element.getId()==CurrentUser.getId())
                    return "Мои файлы";
                break;
            case 10018:
            case 10030:
                return "Пометки";
            case 10019:
            case 10031:
                return "Информация";
            case 10020:
                if (hasUserElement()&&element.getId()!=CurrentUser.getId())
                    return "Пожаловаться";
                break;
            case 10021:
                if (hasUserElement()&&element.getId()!=CurrentUser.getId())
                    return AppUtils.isBlacklisted(element.getId()) ? "Убрать из черного списка" : "Добавить в черный список";
                break;
            case 10022:
            case 10033:
                if (isMessagesSelected())
                    title = "Сообщения";
                else if (isFeedSelected())
                    title = "Канал";
                else if (isMarksSelected())
                    title = "Пометки";
                else if (isPublicFilesSelected()) {
                    if (hasUserElement()) {
                        if (element.getId() == CurrentUser.getId())
                            title = "Мои файлы";
                        else
                            title = "Общие файлы с пользователем";
                    } else {
                        if (element!=null&&ElementAccess.isAccessible(element.getId(), element.getType())) {
                            if (ElementKinds.isGroup(element)) {
                                if (!AccountFlags.isCompanyAccount() && !AccountFlags.isCommunityAccount())
                                    return "Файлы организации";
                                return "Файлы сообщества";
                            }
                            return "Файлы отдела";
                        }
                    }
                }
                else if (isInfoSelected())
                    title = "Информация";
                return title;
            case 10029:
                if (element!=null&&ElementAccess.isAccessible(element.getId(), element.getType())) {
                    if (ElementKinds.isGroup(element)) {
                        if (!AccountFlags.isCommunityAccount() && !AccountFlags.isCompanyAccount())
                            return "Файлы организации";
                        return "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Carries out a menu action. Every code listed here returns true even when a guard stops it,
     * so the caller treats the action as handled. Unknown codes return false, as do the report and
     * blacklist codes on elements that are not users. Code 5 is accepted without doing anything.
     */
    public boolean performAction(int action) {
        ElementCodec element_ = element;
        if (element_ == null) return false;
        if (action == 5) return true;
        switch (action) {
            case 10007:
                if (!CurrentUser.isAuthorized()) return true;
                if (!hasUserElement()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                if (((Contact) element).isContact()) {
                    // An existing contact gets the move dialog. Result 0 removes the contact from
                    // its group, and result 1 moves it to the chosen group or to a new group with
                    // the typed name.
                    MoveContactsDialog.showMoveDialog(activity, element.getId(), ((Contact) element).parent, ((Contact) element).getGroup(), new MoveContactsDialog.GroupChooseListener() {
                        @Override
                        public void onGroupChosen(int result, ElementCodec.ContactGroup group, String groupName) {
                            if (result == 0) {
                                ContactActions.removeContact(element, ((Contact) element).getGroup(), activity.getHandler(), null);
                            } else if (result == 1) {
                                if (group != null) {
                                    ContactActions.moveToGroup(element, ((Contact) element).getGroup(), group, activity.getHandler(), null);
                                } else if (groupName != null && groupName.length() > 0) {
                                    ContactActions.moveToNewGroup(element, null, groupName, activity.getHandler(), null);
                                }
                            }
                        }
                    });
                } else {
                    // A user who is not a contact gets the add dialog, and only result 0 adds
                    // them, to a chosen group or to a new named one.
                    AddToContactsDialog.showAddToContactsDialog(activity, element.getId(), ((Contact) element).parent, null, new AddToContactsDialog.ResultCallback() {
                        @Override
                        public void onResult(int result, ElementCodec.ContactGroup group, String groupName) {
                            if (result == 0) {
                                if (!CurrentUser.isAuthorized()) return;
                                if (group != null) {
                                    ContactActions.addToGroup(element, group, activity.getHandler(), null);
                                } else if (groupName != null && groupName.length() > 0) {
                                    ContactActions.addToNewGroup(element, groupName, activity.getHandler(), null);
                                }
                            }
                        }
                    }, 0);
                }
                return true;
            case 10010:
            case 10023:
                if (element_ == null) return true;
                if (isChannel()) {
                    boolean add = !ElementAccess.isServiceAdded(element);
                    SubscriptionDialogs.toggleService(element, activity, add, null, false);
                } else {
                    boolean subscribe = ForumsFragment.isSelectable(element);
                    ChannelActions.showConfirm(element, activity, null, subscribe, "Оформление подписки", null, false);
                }
                return true;
            case 10011:
            case 10024: {
                if (!isFeedSelected()) return true;
                if (element == null) return true;
                // Toggles read tracking. Turning it on first asks for confirmation unless the user
                // ticked don't-ask-again, which is stored under the same preference section and
                // key read here. Turning it off applies at once.
                final boolean enable = !ReadTracking.isEnabled(element);
                if (enable && PreferenceUtils.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    DialogInfo dialogInfo = new DialogInfo("Канал",
                            "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.",
                            2, -1);
                    dialogInfo.setButtonText(2, "Включить");
                    dialogInfo.setButtonText(-1, "Отменить");
                    dialogInfo.setShowDontAskAgain(true);
                    dialogInfo.setPrefsSection("element_settings");
                    dialogInfo.setPrefsKey("show_complex_scheme_dialog");
                    DialogActivity.showDialog(activity, dialogInfo, new DialogInfo.ConfirmCallback() {
                        @Override
                        public void onResult(DialogInfo info, int button) {
                            if (button == 2) {
                                ReadTracking.setEnabled(element, enable);
                            }
                        }
                    }, false);
                    return true;
                }
                ReadTracking.setEnabled(element, enable);
                return true;
            }
            case 10012:
            case 10025:
                if (!isFeedSelected()) return true;
                if (element == null) return true;
                ForumMarks.markAllRead(element);
                return true;
            case 10013:
            case 10026:
                if (!isMarksSelected()) return true;
                if (element == null) return true;
                if (BaseActivity.isAlive(activity)) activity.createMarksFolder();
                return true;
            case 10014:
            case 10027:
                if (isMessagesSelected()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                openTab(StringUtils.getString(activity, isUserElement(element) ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
                return true;
            case 10015:
            case 10028:
                if (isFeedSelected()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                openTab(StringUtils.getString(activity, isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
                return true;
            case 10016:
            case 10017:
                if (action == 10017 && element_ != null) {
                    element_.getId();
                    CurrentUser.getId();
                }
                if (!hasUserElement()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                // Nothing opens when an OtherUserActivity already shows its public-files fragment
                // or public files are disabled. The empty map lets openTab choose the mode and
                // element.
                if (activity instanceof OtherUserActivity && ((OtherUserActivity) activity).isPublicFilesFragment()) return true;
                if (!publicFilesEnabled) return true;
                openTab(StringUtils.getString(activity, R.string.action_public_files_with_user), new HashMap<>(), false);
                return true;
            case 10018:
            case 10030:
                if (isMarksSelected()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                openTab(StringUtils.getString(activity, isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
                return true;
            case 10019:
            case 10031:
                if (isInfoSelected()) return true;
                if (!BaseActivity.isAlive(activity)) return true;
                openTab(StringUtils.getString(activity, isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info), null, false);
                return true;
            case 10020:
                if (hasUserElement()) {
                    AppUtils.reportElement(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;
            case 10021:
                if (hasUserElement()) {
                    final int ownerId = element.getId();
                    // A status of 0 asks to add the user to the blacklist and 1 asks to remove
                    // them. Any other status shows no dialog, and nothing changes.
                    int state = AppUtils.blacklistStatus(ownerId);
                    String question = null;
                    boolean add;
                    if (state == 0) {
                        question = "Добавить пользователя в черный список?";
                        add = true;
                    } else if (state == 1) {
                        question = "Убрать пользователя из черного списка?";
                        add = false;
                    } else {
                        add = true;
                    }
                    if (question != null) {
                        final boolean addToBlacklist = add;
                        DialogActivity.showDialog(activity, new DialogInfo("Пользователь", question, 2, -3), new DialogInfo.ConfirmCallback() {
                            @Override
                            public void onResult(DialogInfo info, int button) {
                                if (button == 2) {
                                    AppUtils.setBlacklisted(ownerId, addToBlacklist);
                                }
                            }
                        }, false);
                    }
                    return true;
                }
                return false;
            // Only elements that are not users and that the current user can access get their
            // public-files tab opened, and not while the webdav fragment is already shown.
            case 10029:
                if (!hasUserElement()) {
                    if (element != null) {
                        if (!ElementAccess.isAccessible(element.getId(), element.getType())) return true;
                        if (!BaseActivity.isAlive(activity)) return true;
                        if (activity instanceof OneElementActivity && ((OneElementActivity) activity).isWebdavFragmentShown()) return true;
                        openTab(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<>(), false);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the current tab title under a key that depends on forUser. A forum page also stores
     * its element and message positions, under the same keys createTabParams reads when the screen
     * is rebuilt. In pager mode the history stack is stored too.
     */
    public void saveState(Bundle bundle, boolean forUser) {
        if (bundle == null) return;
        BundleUtils.putString(bundle, forUser ? "user_activity" : "one_element_start_fragment", StringUtils.orDefault(getCurrentTabTitle(), ""));
        Fragment f = getCurrentFragment();
        if (f != null && f instanceof ForumLinks) {
            ForumLinks forum = (ForumLinks) f;
            BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(forum.getElementType(), forum.getElementOwnerId()));
            BundleUtils.putInt(bundle, "forum_msg_ser_id", forum.getMsgSerId());
            BundleUtils.putInt(bundle, "forum_msg_num_id", forum.getMsgNumId());
            BundleUtils.putInt(bundle, "forum_msg_root_ser_id", forum.getRootSerId());
            BundleUtils.putInt(bundle, "forum_msg_root_num_id", forum.getRootNumId());
        }
        if (usePager) {
            BundleUtils.putString(bundle, forUser ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.serializeHistory(pageHistoryStack));
        }
    }

    /**
     * Returns the page key at the pager's current position, or null when there is no pager or the
     * position is outside tabOrder.
     */
    public String getCurrentTabName() {
        if (viewPager != null && tabOrder != null) {
            int position = viewPager.getCurrentItem();
            if (position>=0&&position<tabOrder.size()) return tabOrder.get(position);
        }
        return null;
    }

    /**
     * In pager mode, each of these selection tests compares the current page key. Otherwise it
     * asks the matching callback and answers false when the callback is missing. The feed test
     * also answers false whenever the feed is disabled.
     */
    public boolean isFeedSelected() {
        if (!feedEnabled) return false;

        boolean ok = false;
        if (usePager) {
            if (viewPager == null || tabOrder == null) return ok;
            ok = "feed_tab".equals(getCurrentTabName());
        }
        else if (isTabSelected != null) ok = isTabSelected.isAvailable();
        return ok;
    }

    public boolean isInfoSelected() {
        boolean ok = false;
        if (usePager) {
            if (viewPager == null || tabOrder == null) return ok;
            ok = "info_tab".equals(getCurrentTabName());
        }
        else if (hasInfo != null) ok = hasInfo.isAvailable();
        return ok;
    }

    public boolean isMarksSelected() {
        boolean ok = false;
        if (usePager) {
            if (viewPager == null || tabOrder == null) return ok;
            ok = "marks_tab".equals(getCurrentTabName());
        }
        else if (hasMarks != null) ok = hasMarks.isAvailable();
        return ok;
    }

    public boolean isMessagesSelected() {
        boolean ok = false;
        if (usePager) {
            if (viewPager == null || tabOrder == null || !hasUserElement()) return ok;
            ok = "messages_tab".equals(getCurrentTabName());
        }
        else if (hasMessages != null) ok = hasMessages.isAvailable();
        return ok;
    }

    public boolean isPublicFilesVisible() {
        if (hasPublicFiles == null) return false;
        return hasPublicFiles.isAvailable();
    }

    public boolean isPublicFilesSelected() {

        boolean ok = false;
        if (usePager) {
            if (viewPager == null || tabOrder == null || !publicFilesEnabled) return ok;
            ok = "public_files_tab".equals(getCurrentTabName());
        }
        else if (hasInfo != null) ok = hasInfo.isAvailable();
        return ok;
    }

    /**
     * Returns the localized title of the current messages, feed, marks or info page. For public
     * files or any other page it returns null, which saveState stores as an empty string.
     */
    public String getCurrentTabTitle() {
        String res = null;
        boolean forUser = isUserElement(element);
        if (activity == null) return res;
        if (isMessagesSelected()) {
            res = StringUtils.getString(activity, forUser?R.string.action_messages_with_user:R.string.action_element_messages);
        }
        else if (isFeedSelected()) {
            res = StringUtils.getString(activity, forUser?R.string.action_forum_with_user:R.string.action_element_forums);
        }
        else if (isMarksSelected()) {
                res = StringUtils.getString(activity, forUser?R.string.action_marks_with_user:R.string.action_element_marks);
        } else if (isInfoSelected()) {
            res = StringUtils.getString(activity, forUser?R.string.action_other_user_info:R.string.action_element_info);
        }
        return res;
    }

    /**
     * Only the dialog, feed and info pages have a screen title, and the messages page only for
     * user elements. Any other page gives null.
     */
    public String getScreenTitle() {
        if (element == null) return null;
        String subphase = null;
        ElementCodec element_ = null;
        if (isMessagesSelected()&&hasUserElement()) {
            element_ = element;
            subphase = "dialog";
        }
        else if (isFeedSelected()) {
            element_ = element;
            subphase = "feed";
        }
        else if (isInfoSelected()) {
            element_ = element;
            subphase = "info";
        }
        else return null;
        return ScreenTitles.getTitle(element_, subphase);
    }

    /**
     * Builds the link parameters for one tab key from the arguments bundle. It returns null for a
     * null element or name, an unknown key, or a feed or public-files key whose feature is
     * disabled. Each kind reads its own argument keys with defaults of -1, false or empty text.
     * Public files default to folder mode 1, and an element is built from the encoded key only for
     * users and only when both parts are positive.
     */
    public ElementArgs.LinkParams createTabParams(String name, Bundle arguments) {

        ElementArgs.LinkParams bundle = null;

        if (element == null||name==null) return bundle;

        String key = ElementCodec.serialize(element);

        boolean isUserElement = (element instanceof Contact);

        boolean isMessagesTab = name.equals("messages_tab");
        boolean isFeedTab = feedEnabled ? name.equals("feed_tab") : false;
        boolean isPublicFilesTab = publicFilesEnabled ? name.equals("public_files_tab") : false;
        boolean isMarksTab = name.equals("marks_tab");
        boolean isInfoTab = name.equals("info_tab");

        if (isMessagesTab) {
            bundle = new ElementArgs.LinkParams();
            bundle.elementKey = key;
            bundle.messagesStartSearchString = BundleUtils.getString(arguments, "messages_start_search_string", "");
            bundle.needToScrollTypeMsg = BundleUtils.getBoolean(arguments, "need_to_scroll_type_msg", false);
            String msgToScrollToOnStart = BundleUtils.getString(arguments, "msg_to_scroll_to_on_start", "");
            boolean fromPush = BundleUtils.getBoolean(arguments, "bundle_param_from_push", false);

            // The stored scroll target is a pair that is copied only when one of its parts is
            // positive, so an empty or zero target leaves the fields at their defaults.
            ElementCodec.CountPair p = ElementCodec.parsePair(msgToScrollToOnStart);
            if (p.second > 0 || p.first > 0) {
                bundle.scrollSerId = p.second;
                bundle.scrollNumId = p.first;
            }
            bundle.scrollToMsgFromMark = BundleUtils.getBoolean(arguments, "scroll_to_msg_from_mark",false);
            bundle.tabKey = "messages_tab";
            bundle.fromPush = fromPush;
        } else if (isFeedTab) {
            bundle = new ElementArgs.LinkParams();
            bundle.elementKey = key;
            bundle.forumMsgSerId = BundleUtils.getInt(arguments, "forum_msg_ser_id", -1);
            bundle.forumMsgNumId = BundleUtils.getInt(arguments, "forum_msg_num_id", -1);
            bundle.forumRootSerId = BundleUtils.getInt(arguments, "forum_msg_root_ser_id", -1);
            bundle.forumRootNumId = BundleUtils.getInt(arguments, "forum_msg_root_num_id", -1);
            bundle.forumSearchString = BundleUtils.getString(arguments, "forums_start_search_string", "");
            bundle.scrollToMsgFromMark = BundleUtils.getBoolean(arguments, "scroll_to_msg_from_corresponding_mark",false);
            bundle.tabKey = "feed_tab";
            bundle.fromPush = BundleUtils.getBoolean(arguments, "bundle_param_from_push", false);
        } else if (isMarksTab) {
            bundle = new ElementArgs.LinkParams();
            bundle.elementKey = key;
            bundle.tryOpenReminder = BundleUtils.getString(arguments, "marks_try_open_reminder", "");
            bundle.searchString = BundleUtils.getString(arguments, "marks_search_string", "");
            bundle.folderId = BundleUtils.getInt(arguments, "marks_folder_id", -1);
            bundle.startMarkIncrementId = BundleUtils.getInt(arguments, "start_mark_increment_id", -1);
            bundle.startMarkSerId = BundleUtils.getInt(arguments, "start_mark_ser_id", -1);
            bundle.startMarkNumId = BundleUtils.getInt(arguments, "start_mark_num_id", -1);
            bundle.tabKey = "marks_tab";
            bundle.fromPush = BundleUtils.getBoolean(arguments, "bundle_param_from_push", false);
        } else if (isInfoTab) {
            bundle = new ElementArgs.LinkParams();
            bundle.elementKey = key;
            bundle.tabKey = "info_tab";
        } else if (isPublicFilesTab) {
            bundle = new ElementArgs.LinkParams();
            bundle.elementKey = key;
            bundle.folderMode = BundleUtils.getInt(arguments, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
            if (isUserElement) {
                Logger.ElementKey keys = ElementCodec.parseKey(BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                ElementCodec element_ = (keys!=null&&keys.first>0&&keys.second>0)?ElementFactory.create(keys.second, keys.first):null;
                bundle.element = element_;
            }
            bundle.startUrl = BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            bundle.currentUrl = BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            bundle.topParentUrl = BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            bundle.tabKey = "public_files_tab";
        }

        return bundle;

    }

    /**
     * Asks the provider once and caches a non-null result. A null provider or a null answer leaves
     * null, which the non-pager openTab path logs and stops on.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null) {
            if (fragmentManagerProvider != null) fragmentManager = fragmentManagerProvider.getFragmentManager();
        }
        return fragmentManager;
    }

    /**
     * Opens the page or fragment for a localized tab title. In pager mode, the title maps to a
     * key, and a feed title with the feed disabled or an unknown title does nothing. The method
     * builds a bundle with the encoded element and any extras, reuses or creates the page's
     * fragment, and moves the pager without animation. It is synchronized, so calls made from
     * listeners and actions run one at a time.
     */
    public synchronized void openTab(String name, HashMap<String, String> extraParams, boolean ignoreHistory) {
        if (element == null) {
            LogUtils.warn("OERC", tabPrefix + "launchFragment !!!element==null!!!");
            return;
        }
        String key = null;

        boolean isUserElement = isUserElement(element);

        int elementId = element.getId(), elementType = element.getType();

        if (usePager) {

            if (isUserElement) {
                if (name.equals(StringUtils.getString(activity, R.string.action_messages_with_user)))
                    key = "messages_tab";
                else {
                    if (name.equals(StringUtils.getString(activity, R.string.action_forum_with_user)))
                        key = feedEnabled ? "feed_tab" : null;
                    else {
                        if (name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user)))
                            key = "public_files_tab";
                        else {
                            if (name.equals(StringUtils.getString(activity, R.string.action_marks_with_user)))
                                key = "marks_tab";
                            else {
                                if (name.equals(StringUtils.getString(activity, R.string.action_other_user_info)))
                                    key = "info_tab";
                            }
                        }
                    }
                }
            } else {
                if (name.equals(StringUtils.getString(activity, R.string.action_element_forums)))
                    key = feedEnabled ? "feed_tab" : null;
                else {
                    if (name.equals(StringUtils.getString(activity, R.string.action_element_public_files)))
                        key = "public_files_tab";
                    else {
                        if (name.equals(StringUtils.getString(activity, R.string.action_element_marks)))
                            key = "marks_tab";
                        else {
                            if (name.equals(StringUtils.getString(activity, R.string.action_element_info)))
                                key = "info_tab";
                        }
                    }
                }
            }

            if (key == null) return;

            if (viewPager != null && pagerAdapter != null) {
                Bundle bundle = new Bundle();
                BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(elementType, elementId));
                if (extraParams != null) for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    BundleUtils.putString(bundle, entry.getKey(), entry.getValue());
                }
                ElementArgs.LinkParams bundle_ = createTabParams(key, bundle);

                int fileStoreModePager = 1;
                ElementCodec fileStorageElementPager = null;

                if (publicFilesEnabled && key.equals("public_files_tab")) {
                    // 7: own files of the current user, 2: files shared with the other user
                    int userMode = 2;
                    if (element != null && element.getType() == 2 && element.getId() == CurrentUser.getId()) userMode = 7;
                    if (isUserElement) fileStoreModePager = userMode;
                    // The folder mode is taken from the extras when it is 0 or above, then from
                    // the remembered mode, and otherwise from the default picked above, which is 1
                    // for elements that are not users. For example, another user with no extras
                    // and nothing remembered gets mode 2.
                    int r = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                    if (r >= 0 || (r = publicFilesMode) >= 0)
                        fileStoreModePager = r;
                    Logger.ElementKey keys = ElementCodec.parseKey(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                    if (keys != null && keys.first > 0 && keys.second > 0) fileStorageElementPager = ElementFactory.create(keys.second, keys.first);
                    // The files element falls back from the one parsed out of the extras to the
                    // remembered one, and then to the screen's element. Both the mode and the
                    // element are remembered for the next open.
                    if (fileStorageElementPager == null) {
                        fileStorageElementPager = publicFilesElement == null ? element : publicFilesElement;
                    }
                    if (bundle_!=null) {
                        bundle_.folderMode = fileStoreModePager;
                        bundle_.element = fileStorageElementPager;
                    }
                    updatePublicFilesIcon(fileStoreModePager);
                    publicFilesElement = fileStorageElementPager;
                } else {
                    fileStorageElementPager = null;
                    fileStoreModePager = -1;
                }

                int currentfragmentPosition_ = tabOrder.indexOf(key);

                // A fragment the adapter already holds is reused. A public-files fragment is
                // retargeted to the new mode, URLs and element; when there is no fragment, the
                // params are attached before the adapter creates one. Either way the fragment
                // receives the raw bundle as its saved state.
                MarksBaseFragment fragment = (MarksBaseFragment) pagerAdapter.getFragment(currentfragmentPosition_);
                if (fragment == null) {
                    if (pagerAdapter != null) pagerAdapter.attachParams(bundle_);
                    fragment = (MarksBaseFragment) pagerAdapter.createFragment(currentfragmentPosition_);
                }
                else if (fragment instanceof OtherUserPublicFilesFragment) {
                    ((OtherUserPublicFilesFragment) fragment).applyElementChange(fileStoreModePager, bundle_.startUrl, bundle_.currentUrl, bundle_.topParentUrl, fileStorageElementPager);
                }
                if (fragment != null)
                    fragment.setSavedState(bundle);
                // When history is ignored, recordHistory is cleared so onPageSelected skips the
                // push, and the target position is preset as current.
                if (ignoreHistory) {
                    recordHistory = false;
                    currentfragmentPosition = currentfragmentPosition_;
                }
                viewPager.setCurrentItem(currentfragmentPosition_, false);
            }
            return;
        }
        try {

            if ((fragmentManager = getFragmentManager()) == null) {
                LogUtils.warn("OERC", tabPrefix + "launchFragment !!!fragmentManager==null!!!");
                return;
            }
            // Fragments are found and tagged by title plus prefix, so the same title under two
            // prefixes yields separate fragments.
            key = name + tabPrefix;
            Fragment last_fragment_ = fragmentManager.findFragmentById(containerId);
            boolean hasFragment = last_fragment_ != null;

            Fragment last_fragment = fragmentManager.findFragmentByTag(key);
            boolean fragmentExists = last_fragment != null;
            boolean createFragment = !fragmentExists;

            if (createFragment) {
                if (isUserElement) {
                    if (name.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) {
                        last_fragment = new OneElementMessagesFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) {
                        last_fragment = new ForumLinks();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_other_user_info))) {
                        last_fragment = new UserInfoLinks();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) {
                        last_fragment = new OtherUserReminderFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) {
                        last_fragment = new OtherUserMarksFragment2();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        last_fragment = new OtherUserPublicFilesFragment();
                    }
                }
                else {
                    if (name.equals(StringUtils.getString(activity, R.string.action_element_forums))) {
                        last_fragment = new ForumLinks();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_public_files))) {
                        last_fragment = new OtherUserPublicFilesFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_marks))) {
                        last_fragment = new OtherUserMarksFragment();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_info))) {
                        last_fragment = new ElementInfoLinks();
                    } else if (name.equals(StringUtils.getString(activity, R.string.action_element_messages))) {
                        last_fragment = new OneElementMessagesFragment();
                    }
                }
            }

            // Arguments are set on every open, for both new and reused fragments, so each open
            // carries the latest extras.
            if (last_fragment != null) {
                Bundle bundle = new Bundle();

                BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(elementType, elementId));

                if (extraParams != null)
                    for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                        BundleUtils.putString(bundle, entry.getKey(), entry.getValue());
                    }
                last_fragment.setArguments(bundle);
            }

            // Wires the fragment back to this controller: a string it reports selects the matching
            // tab, and its void callback refreshes the whole screen.
            if (last_fragment != null && last_fragment instanceof MarksBaseFragment) {
                ((MarksBaseFragment) (last_fragment)).setStringCallback(new MarksBaseFragment.StringCallback() {
                    @Override
                    public void onValue(String val) {
                        selectTab(val);
                    }
                });
                ((MarksBaseFragment) (last_fragment)).setVoidCallback(new MarksBaseFragment.VoidCallback() {
                    @Override
                    public void run() {
                        refreshAll();
                    }
                });
            }

            if (last_fragment!=null) {

                // The fragment in the container is detached, and the target is then added, if new,
                // or reattached. The transaction is pushed on the back stack and run at once, so
                // the fragment is in place when openTab returns. Any exception here is logged and
                // swallowed.
                FragmentTransaction fragmentTransactionNew = fragmentManager.beginTransaction();
                if (hasFragment)
                    fragmentTransactionNew.detach(last_fragment_);
                if (createFragment) {
                    fragmentTransactionNew.add(containerId, last_fragment, key);
                    fragmentTransactionNew.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else fragmentTransactionNew.attach(last_fragment);

                fragmentTransactionNew.addToBackStack(BaseActivity.buildBreadCrumbTitle(key, ignoreHistory));
                fragmentTransactionNew.commit();
                fragmentManager.executePendingTransactions();
            }
        }
        catch (Exception e) {
            LogUtils.logException(e);
            LogUtils.warn("OERC", "launchFragment exception "+e.getMessage());
        }
    }

    /**
     * Filters app messages down to those about this element and refreshes the screen for them. It
     * always returns false, leaving the message for other handlers. For message 3, a matching
     * element type is enough, and otherwise the object must be the same element. For message 66,
     * codes 113 and 123 count for every element, 36 and 37 for users, and ELEMENT_UPDATE or 333
     * for other elements, which also updates the action button.
     */
    public boolean handleMessage(Message msg_) {
        switch (msg_.what) {
            case 3:
                if (element == null) return false;
                if (msg_.arg1 != element.getType()) {
                    if (msg_.obj == null || !ElementCodec.isSameElement(msg_.obj, element)) return false;
                }
                break;
            case 9:
                if (!isUserElement(element)) return false;
                break;
            case 56:
                break;
            case BitmapLoader.MSG_IMAGE_LOADED:
                if (msg_.obj == null || !msg_.obj.equals(element)) return false;
                break;
            case 99:
            case 192:
                break;
            case ServerSync.MESSAGE_SYNCED:
                if (!isUserElement(element)) return false;
                break;
            case 64:
            case 65:
            case 67:
                break;
            case 66: {
                boolean handled = msg_.arg1 == 113 || msg_.arg1 == 123;
                if (!handled) {
                    if (isUserElement(element)) {
                        handled = msg_.arg1 == 36 || msg_.arg1 == 37;
                    } else {
                        handled = msg_.arg1 == MessageCodes.ELEMENT_UPDATE || msg_.arg1 == 333;
                        if (handled) setupActionButton();
                    }
                }
                if (!handled) return false;
            }
                break;
            default:
                return false;
        }
        refreshAll();
        return false;
    }

    public boolean isOverlayVisible() {
        return overlayLayout != null && overlayLayout.getVisibility()==View.VISIBLE;
    }

    /**
     * A fragment with pending modal changes takes the back press first. Otherwise it pops the last
     * page left and moves there with animation, clearing recordHistory so that move is not pushed
     * back. An empty stack, or a popped value below zero, returns false so the activity handles
     * back itself.
     */
    public boolean onBackPressed() {
        if (hasPendingChanges()) return true;
        if (usePager) {
            if (pageHistoryStack != null && pageHistoryStack.size() != 0) {
                if (viewPager == null) return false;
                recordHistory = false;
                try {
                    Integer num_pos = pageHistoryStack.pop();
                    if (num_pos != null && num_pos >= 0) {
                        viewPager.setCurrentItem(num_pos, true);
                        return true;
                    }
                    recordHistory = true;
                } catch (Exception e) {

                }
            }
        }
        return false;
    }

    /**
     * Drops the newest history entry. Stack.pop throws on an empty stack, so callers need at least
     * one entry.
     */
    public void popHistory() {
        if (pageHistoryStack != null) {
            pageHistoryStack.pop();
        }
    }

    /**
     * Cancels the pending status refresh, tells the current fragment that search is off and hides
     * the search overlay. clearState performs the same three steps.
     */
    public void reset() {
        scheduleRefresh(false, 0);
        notifyFragmentSearch(false);
        this.showSearchOverlay(null, false, null, null);
    }

    public void setInitialized(boolean initialized_) {
        initialized = initialized_;
    }

    public void refreshView() {
        refreshAll();
    }

    /**
     * -1 until updatePublicFilesIcon records a mode, which it does only once it finds the tab's
     * image. openTab and the tab click fall back to this value when no mode is passed.
     */
    private int publicFilesMode = -1;

    /**
     * The element whose files were last opened, reused as the fallback when no element is passed.
     */
    private ElementCodec publicFilesElement = null;

    /**
     * Modes 0 and 2, the shared-files scopes, get the common-files icon, and every other mode gets
     * the plain icon; for example, mode 7 shows the plain icon.
     */
    public void updatePublicFilesIcon(int mode) {
        if (!publicFilesEnabled) return;
        try {
            // The public-files tab position is its index in tabKeys, the list the tab row is built
            // from. A missing tab throws, and the exception is ignored.
            int i_ = tabKeys.indexOf("public_files_tab");

            View tabView = tabLayout.getTabAt(i_).getCustomView();

            if (tabView != null) {
                ImageView imgView = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);

                if (imgView != null) {
                    boolean ok = mode == 0 || mode == 2;
                    publicFilesMode = mode;
                    Drawable img_ = ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(ok ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab", ""));
                    img_ = img_.getConstantState().newDrawable().mutate();
                    imgView.setImageDrawable(img_);
                }
            }
        } catch (Exception e) {

        }
    }

    public void resumeView() {
        refreshAll();
    }

    public void clearState() {
        scheduleRefresh(false, 0);
        notifyFragmentSearch(false);
        this.showSearchOverlay(null, false, null, null);
    }

    private LinearLayout overlayLayout;
    private EditText searchField;
    private LinearLayout searchContainer;

    /**
     * Shows or hides the search overlay. It shows only when the tag is non-empty and visible is
     * true, so a null tag always hides it. Tapping the overlay or the search field's parent hides
     * it again. Showing it also shows the activity's loading view, applies the suggestions and
     * sets the search container's height to the tab height.
     */
    public void showSearchOverlay(String tag, boolean visible, ArrayList<SuggestionsHelper.Suggestion> list, SuggestionsHelper.SuggestionListener listener) {
        if (!BaseActivity.isAlive(activity)) return;
        if (searchField == null || overlayLayout == null) return;
        visible = tag != null && tag.length() != 0 && visible;

        ViewGroup.LayoutParams layoutParams = null;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchOverlay(null, false, null, null);
            }
        };
        overlayLayout.setOnClickListener(onClickListener);
        ((View) (searchField.getParent())).setOnClickListener(onClickListener);


        if (visible) {
            View indicator = activity.loadingView;
            if(indicator != null ) indicator.setVisibility(View.VISIBLE);
            SuggestionsHelper.applySuggestions(searchField, tag, list, listener);
            if (searchContainer != null) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getTabHeight());
                searchContainer.setLayoutParams(layoutParams);
                searchContainer.setOnClickListener(onClickListener);
            }
            overlayLayout.setVisibility(View.VISIBLE);
        } else {
            View indicator = activity.loadingView;
            if(indicator != null ) indicator.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the overlay's on-screen rectangle, or null while it is hidden.
     */
    public Rect getOverlayBounds() {
        if (!isOverlayVisible()) return null;
        Rect r = new Rect();
        overlayLayout.getGlobalVisibleRect(r);
        return r;
    }

    /**
     * Reports whether the current public-files or marks fragment is in a modal state. Any other
     * fragment, or none, gives false.
     */
    public boolean hasPendingChanges() {
        MarksBaseFragment f = (MarksBaseFragment) getFragment(true);
        if (f == null) return false;
        if (f instanceof OtherUserPublicFilesFragment) {
            return ((OtherUserPublicFilesFragment) f).isModal();
        }
        if (f instanceof OtherUserMarksFragment) {
            return ((OtherUserMarksFragment) f).isModal();
        } else {
            if (f instanceof OtherUserMarksFragment2) {
                return ((OtherUserMarksFragment2) f).isModal();
            } else
                return false;
        }
    }

    /**
     * Passes the search visibility to the messages fragment on a user's messages page, or
     * otherwise to the forum fragment on the feed page.
     */
    public void notifyFragmentSearch(boolean visible) {
        Fragment f = null;
        if (hasUserElement() && isMessagesSelected()) {
            f = getCurrentFragment();
            if (f != null && f instanceof OneElementMessagesFragment)
                ((OneElementMessagesFragment) f).onTokenChanged(visible);
        } else {
            if (isFeedSelected()) {
                f = getCurrentFragment();
                if (f != null && f instanceof ForumLinks)
                    ((ForumLinks) f).onTokenChanged(visible);
            }
        }
    }

    public Fragment getCurrentFragment() {
        return getFragment(true);
    }

    /**
     * In pager mode, it returns the adapter's fragment for the current item, falling back to the
     * adapter's createFragment. current_ false goes straight to that fallback, and any exception
     * gives null. Without a pager, it returns the fragment in oneElementFragmentContent, which is
     * not necessarily containerId.
     */
    public Fragment getFragment(boolean current_) {
        if (usePager) {
            if (viewPager!=null) {
                if (pagerAdapter != null) {
                    try {
                        MarksBaseFragment f = null;
                        if (current_)
                            f = (MarksBaseFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
                        return f == null ? (MarksBaseFragment) pagerAdapter.createFragment(viewPager.getCurrentItem()) : f;
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        if (fragmentManager == null) fragmentManager = getFragmentManager();
        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    /**
     * Receives an action code and decides whether that tab-switch action is enabled. With no
     * callback, those actions are reported disabled.
     */
    public interface TabEnabledCheck {
        boolean isEnabled(int action);
    }

    /**
     * Answers one yes or no question, such as whether a given tab is current when the pager is not
     * used.
     */
    public interface AvailabilityCheck {
        boolean isAvailable();
    }

    /**
     * Supplies the width updateTabsWidth shares among tabs instead of the activity's screen width.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Supplies the manager for the non-pager path, asked once and cached by getFragmentManager.
     */
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }
}
