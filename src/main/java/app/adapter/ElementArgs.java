package app.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.forums.ElementInfoLinks;
import app.forums.ForumLinks;
import app.forums.OneElementMessagesFragment;
import app.forums.OtherUserMarksFragment;
import app.forums.OtherUserMarksFragment2;
import app.forums.OtherUserPublicFilesFragment;
import app.forums.PublicFilesListFragment;
import app.forums.UserInfoLinks;
import app.ui.ResourceUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The pages of an element's or a user's screen (ElementTabsController's pager): one page for each
 * tab key in the order given (messages_tab, feed_tab, public_files_tab, marks_tab, info_tab), each
 * started with its LinkParams; and the tabs' views.
 */
public class ElementArgs extends FragmentStateAdapter {

    /** What a page starts with (the screen's intent, or a link opening the page). */
    public static class LinkParams {
        public boolean fromPush;
        public String elementKey = "";
        public String startFragment = "";
        public String tabKey = "";
        // messages
        public String messagesStartSearchString = "";
        public boolean needToScrollTypeMsg;
        public boolean scrollToMsgFromMark;
        public int scrollSerId = -1;
        public int scrollNumId = -1;
        // feed
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumRootSerId = -1;
        public int forumRootNumId = -1;
        public String forumSearchString = "";
        // marks
        public String tryOpenReminder = "";
        public String searchString = "";
        public int folderId = -1;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;
        // public files
        public int folderMode = 1;
        public model.ElementCodec element;
        public String startUrl;
        public String currentUrl;
        public String topParentUrl;

        public LinkParams() {
        }

        public LinkParams(boolean fromPush, String elementKey, String startFragment, String tryOpenReminder, String searchString,
                          int folderId, int forumMsgSerId, int forumMsgNumId, int forumRootSerId, int forumRootNumId,
                          String forumSearchString) {
            this.fromPush = fromPush;
            this.elementKey = elementKey;
            this.startFragment = startFragment;
            this.tryOpenReminder = tryOpenReminder;
            this.searchString = searchString;
            this.folderId = folderId;
            this.forumMsgSerId = forumMsgSerId;
            this.forumMsgNumId = forumMsgNumId;
            this.forumRootSerId = forumRootSerId;
            this.forumRootNumId = forumRootNumId;
            this.forumSearchString = forumSearchString;
        }
    }

    /** The tab keys; a page's item id is its key's index here. */
    public static final String[] KEYS = {"messages_tab", "feed_tab", "public_files_tab", "marks_tab", "info_tab"};

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final boolean isUser;
    private final boolean publicFilesEnabled;
    private boolean feedEnabled;
    private final HashMap<Integer, LinkParams> params;
    private ArrayList<String> tabOrder;
    /** The height of the tallest tab view made. */
    public int tabHeight = 0;

    public ElementArgs(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
                       boolean publicFilesEnabled, boolean feedEnabled, boolean noSwipe,
                       HashMap<Integer, LinkParams> params, ArrayList<String> tabOrder) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.isUser = isUser;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;
        this.params = params != null ? params : new HashMap<Integer, LinkParams>();
        this.tabOrder = tabOrder != null ? tabOrder : new ArrayList<String>();
    }

    private static int slot(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** The params of a tab key (the screens number their map's slots each their own way). */
    private LinkParams paramsFor(String key) {
        for (LinkParams p : params.values()) {
            if (p != null && key.equals(p.tabKey)) {
                return p;
            }
        }
        return new LinkParams();
    }

    /** Keeps the params a page is (re)made with, in place of the tab's earlier ones. */
    public void attachParams(LinkParams linkParams) {
        if (linkParams == null || slot(linkParams.tabKey) < 0) {
            return;
        }
        for (java.util.Map.Entry<Integer, LinkParams> entry : params.entrySet()) {
            if (entry.getValue() != null && linkParams.tabKey.equals(entry.getValue().tabKey)) {
                entry.setValue(linkParams);
                return;
            }
        }
        params.put(KEYS.length + params.size(), linkParams);
    }

    @Override
    public Fragment createFragment(int position) {
        // A tab the page does not show (position -1: the marks or files tab on a phone) makes its first tab.
        String key = tabOrder.get(Math.max(position, 0));
        LinkParams p = paramsFor(key);
        Bundle args = new Bundle();
        args.putString("bundle_param_element", p.elementKey);
        args.putString("bundle_param_from_push", String.valueOf(p.fromPush));
        Fragment fragment;
        switch (key) {
            case "messages_tab":
                args.putString("messages_start_search_string", p.messagesStartSearchString);
                args.putString("need_to_scroll_type_msg", String.valueOf(p.needToScrollTypeMsg));
                args.putString("scroll_to_msg_from_mark", String.valueOf(p.scrollToMsgFromMark));
                if (p.scrollSerId > 0 || p.scrollNumId > 0) {
                    args.putString("msg_to_scroll_to_on_start", p.scrollNumId + ":" + p.scrollSerId);
                }
                fragment = isUser ? new PublicFilesListFragment() : new OneElementMessagesFragment();
                break;
            case "feed_tab":
                args.putString("forum_msg_ser_id", String.valueOf(p.forumMsgSerId));
                args.putString("forum_msg_num_id", String.valueOf(p.forumMsgNumId));
                args.putString("forum_msg_root_ser_id", String.valueOf(p.forumRootSerId));
                args.putString("forum_msg_root_num_id", String.valueOf(p.forumRootNumId));
                args.putString("forums_start_search_string", p.forumSearchString);
                fragment = new ForumLinks();
                break;
            case "public_files_tab":
                return OtherUserPublicFilesFragment.newInstance(p, p.folderMode);
            case "marks_tab":
                return isUser ? OtherUserMarksFragment2.newInstance(p) : OtherUserMarksFragment.newInstance(p);
            default:
                fragment = isUser ? new UserInfoLinks() : new ElementInfoLinks();
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return tabOrder.size();
    }

    @Override
    public long getItemId(int position) {
        return slot(tabOrder.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        return itemId >= 0 && itemId < KEYS.length && tabOrder.contains(KEYS[(int) itemId]);
    }

    /** The page's fragment once the pager has made it, else null. */
    public Fragment getFragment(int position) {
        if (position < 0 || position >= tabOrder.size()) {
            return null;
        }
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    public void setFeedEnabled(boolean enabled) {
        feedEnabled = enabled;
    }

    /** A new tab order (null keeps the one there is); the feed tab is left out while the feed is off. */
    public void setTabOrder(ArrayList<String> order) {
        if (order != null) {
            tabOrder = new ArrayList<>(order);
        }
        if (!feedEnabled) {
            tabOrder.remove("feed_tab");
        }
        if (!publicFilesEnabled) {
            tabOrder.remove("public_files_tab");
        }
    }

    /** The pages follow a changed tab order. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** The tabs were made again: the pages' titles and order are checked anew. */
    public void notifyTabsChanged() {
        notifyItemRangeChanged(0, getItemCount());
    }

    private String titleFor(String key) {
        switch (key) {
            case "messages_tab":
                return activity.getString(isUser ? R.string.action_messages_with_user : R.string.action_element_messages);
            case "feed_tab":
                return activity.getString(isUser ? R.string.action_forum_with_user : R.string.action_element_forums);
            case "public_files_tab":
                return activity.getString(isUser ? R.string.action_public_files_with_user : R.string.action_element_public_files);
            case "marks_tab":
                return activity.getString(isUser ? R.string.action_marks_with_user : R.string.action_element_marks);
            default:
                return activity.getString(isUser ? R.string.action_other_user_info : R.string.action_element_info);
        }
    }

    private static String iconFor(String key) {
        switch (key) {
            case "messages_tab":
                return "vmg_new_messages";
            case "feed_tab":
                return "vmg_forums_white";
            case "public_files_tab":
                return "vmg_public_files_icon_yellow_for_tab";
            case "marks_tab":
                return "vmg_tabs_flag";
            default:
                return "vmg_tabs_info";
        }
    }

    /**
     * The tab's view: its icon, the counter badge (hidden until the controller's tab badges show it)
     * and title; a tab with no page (clickable false) is dimmed. otherUser names the user page of
     * someone else (the title then speaks of "with the user").
     */
    public View createTabView(String key, boolean otherUser, boolean clickable) {
        // The icon and title, with the counter badge laid over their top.
        FrameLayout view = new FrameLayout(activity);
        view.addView(BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, view, false));
        ViewGroup badge = (ViewGroup) BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, view, false);
        badge.removeView(badge.findViewById(R.id.tabWithNumberIndicatorImg));
        view.addView(badge);
        ImageView icon = view.findViewById(R.id.tabIndicatorImg);
        icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty;" + iconFor(key == null ? "" : key)));
        TextView text = view.findViewById(R.id.tabIndicatorText);
        text.setText(key == null ? "" : titleFor(key));
        view.setEnabled(clickable);
        view.setAlpha(clickable ? 1f : 0.5f);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        tabHeight = Math.max(tabHeight, view.getMeasuredHeight());
        return view;
    }
}
