/*
 * Drives a four-page global search screen (elements, messages, forums, marks), choosing at setup
 * between a ViewPager2 with a TabLayout, a custom TabBar, or a TabHost that swaps fragments in a
 * container view. Construction only stores settings; attachViews supplies the views and triggers
 * initTabs and selection of the initial page, so nothing works before it is called. In pager mode
 * each page change pushes the previous page index onto a history stack, which handleBack walks
 * backwards and saveState serializes. Tab and fragment changes update a display title and report
 * through the callback given to the constructor, while a page is identified by an index 0 to 3
 * and, for tabs, by its localized label.
 */
package app.marks;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapter.SearchPagerAdapter;
import model.ElementCodec;
import app.forums.MarksBaseFragment;
import app.forums.SearchFragment;
import app.tabs.TabViewFactory;
import app.ui.BundleUtils;
import app.ui.LogUtils;
import app.ui.ViewUtils;
import app.ui.ResourceUtils;
import app.util.StringUtils;
import account.AccountFlags;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class GlobalSearchTabs
        implements View.OnClickListener
{
    /**
     * Picked once when the class loads, from the account flag, and used as the title of page 0 and
     * as the starting title.
     */
    public static final String elementsTitle = AccountFlags.isCorporateVersion() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества";

    private BaseActivity activity;
    /**
     * Lets the host supply the width the tabs should fill; when absent, getScreenWidth falls back
     * to the activity's screen width.
     */
    public interface WidthProvider {
        int getWidth();
    }
    private WidthProvider widthProvider;

    private TabHost tabHost;
    /**
     * Only created in custom-tab mode; the width and selection methods reach it when useCustomTabs
     * is set.
     */
    private TabBar tabsController;
    private SearchPagerAdapter pagerAdapter;


    /**
     * Page indices visited before the current one, most recent on top; seeded from savedHistory
     * and the initial page in initTabs, and null until then.
     */
    private Stack<Integer> pageHistory;


    /**
     * Serialized history handed in by the constructor and parsed once by initTabs through
     * StringUtils.parseHistory.
     */
    public String savedHistory;

    /**
     * When false, the next onPageSelected skips pushing the page being left and sets the flag back
     * to true; handleBack clears it so its own navigation is not recorded as a new step.
     */
    private boolean historyReady;

    /**
     * Selects TabBar over TabHost, consulted only when usePager is false.
     */
    private boolean useCustomTabs = true;

    /**
     * Invoked by notifyListener after title changes and when a fragment's void callback fires.
     */
    public interface CloseCallback {
        void run();
    }

    private CloseCallback closeCallback;
    /**
     * Optional element whose type and id are passed to every page as a "type:id" string; for
     * example type 3 and id 42 give "3:42".
     */
    public ElementCodec defaultElement;


    /**
     * getFragmentManager asks this provider only while the cached manager is still null.
     */
    public interface FragmentManagerProvider {
        FragmentManager get();
    }

    private FragmentManagerProvider fragmentManagerProvider;

    /**
     * Id of the view that hosts search fragments in the non-pager modes; fragments are looked up
     * and added by this id.
     */
    private int containerId;
    private String checkboxText;
    private String searchText;

    /**
     * Page index 0 to 3 shown first; only this page receives the initial search text.
     */
    private int initialPage;


    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;


    /**
     * Set just before a programmatic TabHost switch so the resulting onTabChanged does not launch
     * a fragment; that callback clears it again.
     */
    private boolean ignoreTabChange = false;
    private String currentTitle = elementsTitle;
    /**
     * Localized tab labels in tab order, collected as tabs are added; findTabTag matches against
     * them.
     */
    private ArrayList<String> tabTags = new ArrayList<String>();

    /**
     * Cached by getFragmentManager; callers invoke that method first and then read this field.
     */
    FragmentManager fragmentManager = null;
    /**
     * Chooses the ViewPager2 mode; when false, the custom TabBar or TabHost path is used instead.
     */
    private boolean usePager =
            true;

    /**
     * Index of the page shown, kept so onPageSelected can push the page being left; -1 until a
     * page is chosen.
     */
    private int currentPage = -1;


    /**
     * Only stores its arguments; searchText and checkboxText must be non-null because
     * applyInitialPage reads their lengths.
     */
    public GlobalSearchTabs(BaseActivity activity, WidthProvider widthProvider, CloseCallback closeCallback, FragmentManagerProvider fragmentManagerProvider, int containerId, int initialPage, String searchText, String checkboxText,
                            ElementCodec defaultElement, String savedHistory) {
        this.activity = activity;
        this.widthProvider = widthProvider;
        this.closeCallback = closeCallback;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.containerId = containerId;
        this.initialPage = initialPage;
        this.searchText = searchText;
        this.checkboxText = checkboxText;
        this.defaultElement = defaultElement;
        this.savedHistory = savedHistory;
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Builds the tab UI for the active mode. Pager mode needs both viewPager and tabLayout and
     * otherwise does nothing; TabHost mode needs tabHost and otherwise only logs a warning.
     */
    private void initTabs()
    {
        if (usePager) {


            if (viewPager != null && tabLayout != null) {
                // Encodes the default element as type, a colon, then id, or an empty string when
                // there is none.
                String defaultParticipantId = defaultElement != null ? String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()) : "";

                // textForPage gives the search text only to the initial page, so with initialPage
                // 1 only the messages page starts filled.
                final SearchPagerAdapter.PageInfo contactsInfo = new SearchPagerAdapter.PageInfo(textForPage(0, searchText), checkboxText, defaultParticipantId, "elements_search");
                final SearchPagerAdapter.PageInfo messagesInfo = new SearchPagerAdapter.PageInfo(textForPage(1, searchText), "", defaultParticipantId, "messages_search");
                final SearchPagerAdapter.PageInfo postsInfo = new SearchPagerAdapter.PageInfo(textForPage(2, searchText), "", defaultParticipantId, "forums_search");
                final SearchPagerAdapter.PageInfo marksInfo = new SearchPagerAdapter.PageInfo(textForPage(3, searchText), "", defaultParticipantId, "marks_search");

                final ArrayList<SearchPagerAdapter.PageInfo> pageInfoList = new ArrayList<>();
                pageInfoList.add(contactsInfo);
                pageInfoList.add(messagesInfo);
                pageInfoList.add(postsInfo);
                pageInfoList.add(marksInfo);


                // Tags are in the same order as the page infos and as tagForIndex, so adapter
                // position i and tag i describe the same page.
                ArrayList<String> pageTags = new ArrayList<>();
                pageTags.add("elements_search");
                pageTags.add("messages_search");
                pageTags.add("forums_search");
                pageTags.add("marks_search");
                pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, pageTags, pageInfoList);

                viewPager.setAdapter(pagerAdapter);
                // Keeps all other pages alive (3 for four pages), so switching tabs does not
                // destroy search fragments and their results.
                if (pageInfoList.size() > 1) viewPager.setOffscreenPageLimit(pageInfoList.size() - 1);


                // The configuration strategy leaves tabs blank; their titles are filled in after
                // attach by the loop below.
                TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
                        new TabLayoutMediator.TabConfigurationStrategy() {
                            @Override
                            public void onConfigureTab(TabLayout.Tab tab, int position) {

                            }
                        }
                );
                mediator.attach();

                // Restores history; unless the saved top is already initialPage, initialPage is
                // pushed so back navigation can return to it.
                pageHistory = StringUtils.parseHistory(savedHistory);
                boolean addFirst = true;
                if (pageHistory != null && pageHistory.size() != 0) {
                    // Example: saved history [0, 2] with initialPage 2 gives idx 1, equal to size
                    // minus one, so nothing is pushed; with initialPage 1, idx is -1 and 1 is
                    // pushed.
                    int idx = pageHistory.lastIndexOf(initialPage);
                    addFirst = idx != pageHistory.size() - 1;
                }
                else {
                    pageHistory = new Stack<Integer>();
                }
                if (addFirst) {
                    pageHistory.push(initialPage);
                }

                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // Records the page being left; when historyReady is false (after
                        // handleBack) the step is not recorded and the flag is restored.
                        if (historyReady) {
                            pageHistory.push(currentPage);
                        }
                        else {
                            historyReady = true;
                        }
                        currentPage = position;
                        updateTitleForPage(position);
                    }
                });

                // Enabled only after the callback is registered, so later selections, including
                // the one made in applyInitialPage, are recorded.
                historyReady = true;


                // Reassigns the existing params unchanged; setLayoutParams requests a new layout
                // of the tab strip.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                tabLayout.setLayoutParams(layoutParams);


                // Runs after attach, when the mediator has created one tab per adapter page.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
                }

            }

        }
        else if (useCustomTabs) {
            if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
            if (tabsScroll != null) tabsScroll.setVisibility(View.VISIBLE);

            // TabBar is fed the container and scroll views; tabs are added with their markers
            // below, then laid out and the first one selected.
            tabsController = new TabBar();

            int inner = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
            int selectedInner = ResourceUtils.getColor(activity, R.color.colorPrimary);

            tabsController.init("search_tabs", activity, tabsContainer, tabsScroll, 1, inner, selectedInner);

            // Each tab view carries its marker as its tag; views without a tag are ignored.
            View.OnClickListener tapListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == null) return;

                    String marker = (String) view.getTag();
                    if (marker == null) return;

                    launchFragment(marker, 0, null, false);
                }
            };

            // Maps a localized label to its icon name; an unknown label leaves an empty name, and
            // a null marker or a finished activity yields no view.
            TabViewFactory tabViewFactory = new TabViewFactory() {
                @Override
                public LinearLayout createView(String marker, boolean selected) {
                    if (marker == null) return null;

                    if (!BaseActivity.isAlive(activity)) return null;

                    String drawableId = null;
                    if (marker.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                        drawableId = "vmg_search_contacts";
                    }
                    else if (marker.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                        drawableId = "vmg_search_messages";
                    }
                    else if (marker.equals(StringUtils.getString(activity,R.string.action_global_search_forums))) {
                        drawableId = "vmg_search_forums";
                    }
                    else if (marker.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                        drawableId = "vmg_search_marks";
                    }

                    drawableId = StringUtils.orDefault(drawableId, "");

                    Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_empty;" + drawableId);
                    // A fresh mutable copy, so state changes on this tab's icon do not affect
                    // other drawables sharing the same constant state.
                    drawable = drawable.getConstantState().newDrawable().mutate();


                    LayoutInflater inflater = BaseActivity.getInflater(activity);
                    View c = inflater.inflate(R.layout.custom_tab_indicator, null, false);

                    TextView title = (TextView) c.findViewById(R.id.tabIndicatorText);
                    title.setVisibility(View.GONE);

                    ImageView img = (ImageView) c.findViewById(R.id.tabIndicatorImg);

                    // Sizes the icon view from ResourceUtils.getScreenSize(), with FIT_XY
                    // stretching the drawable to fill it.
                    ViewUtils.setViewSize(img, ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);

                    img.setScaleType(ImageView.ScaleType.FIT_XY);
                    img.setImageDrawable(drawable);

                    LinearLayout l = new LinearLayout(activity);
                    l.addView(c);
                    return l;
                }
            };


            // Stops before adding any tab if the activity is no longer alive, leaving the bar
            // empty.
            if (!BaseActivity.isAlive(activity)) {
                return;
            }
            // Markers are the localized labels, the same strings launchFragment and onTabSelected
            // compare against.
            String marker = StringUtils.getString(activity, R.string.action_global_search_elements);
            tabsController.addTab(marker, tapListener, tabViewFactory);
            tabTags.add(marker);

            marker = StringUtils.getString(activity, R.string.action_global_search_messages);
            tabsController.addTab(marker, tapListener, tabViewFactory);
            tabTags.add(marker);

            marker = StringUtils.getString(activity, R.string.action_global_search_forums);
            tabsController.addTab(marker, tapListener, tabViewFactory);
            tabTags.add(marker);

            marker = StringUtils.getString(activity, R.string.action_global_search_marks);
            tabsController.addTab(marker, tapListener, tabViewFactory);
            tabTags.add(marker);

            // Layout runs after all four tabs exist, then index 0 is selected.
            tabsController.layoutTabs();

            tabsController.setSelectedIndex(0);
        }
        else {
            if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
            if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);

            if (tabHost != null) {
                // TabHost needs setup() before tabs can be added when it is not hosted by a
                // TabActivity.
                tabHost.setup();

                tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);

                addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
                addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
                addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
                addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");

                // Widths are computed after all tabs exist so the total covers every indicator.
                invalidateTabsWidth();

                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {

                        // User-driven changes launch the tab's fragment; a change caused by
                        // onTabSelected only consumes the flag.
                        if (!ignoreTabChange) {
                            launchFragment(tabId, 0, null, false);
                        }
                        else {
                            ignoreTabChange = false;
                        }
                    }
                });

            }
            else {
                LogUtils.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
            }

        }
    }


    /**
     * Spreads the TabHost indicators across the screen width through layout weights, or relays
     * layout to TabBar in custom-tab mode.
     */
    private void invalidateTabsWidth()
    {
        LogUtils.debug("GSRC", ">tabs:gsearch");

        if (useCustomTabs) {
            if (tabsController != null) {
                tabsController.layoutTabs();
            }
            else {
                LogUtils.warn("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
            }

        } else {
            if (tabHost != null) {
                int tabsCount = tabHost.getTabWidget().getTabCount();

                int maxWidth = 0;
                int maxHeight = 0;
                int sum = 0;
                ArrayList<Integer> wds = new ArrayList<>();
                for (int i = 0; i < tabsCount; i++) {
                    int tabWidth = 0;
                    int tabHeight = 0;

                    View v = tabHost.getTabWidget().getChildAt(i);
                    if (v != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                        // Measured with unspecified specs so each indicator reports its natural
                        // size.
                        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        // will have width set
                        tabWidth = v.getMeasuredWidth();
                        tabHeight = v.getMeasuredHeight();
                        if (tabWidth > maxWidth) maxWidth = tabWidth;
                        if (tabHeight > maxHeight) maxHeight = tabHeight;
                        sum += tabWidth;
                    }

                    LogUtils.debug("GSRC", String.format(">tabs:gsearch %d need %d", i, tabWidth));

                    wds.add(tabWidth);
                }

                // Adds 10 dp to the tallest indicator; every tab gets this height.
                maxHeight += ViewUtils.dpToPx(10.0F, activity);


                int screenW = getScreenWidth();

                LogUtils.debug("GSRC", String.format(">tabs:gsearch max -> %d", maxWidth));
                LogUtils.debug("GSRC", String.format(">tabs:gsearch screen - %d", screenW));
                LogUtils.debug("GSRC", String.format(">tabs:gsearch total - %d", sum));

                // When measured widths already add up to the screen width, or nothing was
                // measured, the measured widths are used as weights unchanged.
                if (screenW != sum && sum > 0) {
                    float avWidth = screenW / (float) tabsCount;

                    LogUtils.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int) avWidth));

                    // If an equal share is narrower than the widest tab, widths are scaled
                    // proportionally; otherwise every tab gets the equal share.
                    boolean applyPropotion = avWidth < maxWidth;

                    // measured total, used to scale each tab proportionally
                    float totalWidth = sum;
                    sum = 0;
                    for (int i = 0; i < tabsCount; i++) {
                        float w0 = wds.get(i);
                        if (applyPropotion) {
                            w0 = (w0 * (float)screenW) / totalWidth;
                        }
                        else {
                            w0 = avWidth;
                        }

                        // Truncated, so the new sum can fall short of screenW; the shortfall is
                        // handed out below.
                        w0 = (int) w0;

                        sum += w0;
                        wds.set(i, (int) w0);
                    }


                    // Example: screenW 1000 and four tabs of 300 sum to 1200; the average 250 is
                    // below 300, so each scales to 250, sum 1000, diff is 0 plus 3, oneTiny 0 and
                    // ln 3, giving 251, 251, 251, 250.
                    int diff = screenW - sum + (tabsCount - 1);
                    if (diff > 0) {
                        // oneTiny is the even share of diff, ln the remainder handed out one pixel
                        // each to the first ln tabs.
                        int oneTiny = (int) (diff / (float) tabsCount);
                        int ln = diff - (oneTiny * tabsCount);

                        LogUtils.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", diff, oneTiny, ln));

                        for (int i = 0; i < tabsCount; i++) {
                            int w = oneTiny + wds.get(i);
                            if (ln > 0) {
                                w++;
                                ln--;
                            }

                            LogUtils.debug("GSRC", String.format(">tabs:gsearch %d w -> %d", i, w));

                            wds.set(i, w);
                        }
                    }
                }

                sum = 0;
                for (int i = 0; i < tabsCount; i++) {
                    View v = tabHost.getTabWidget().getChildAt(i);
                    if (v != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                        int w = wds.get(i);
                        sum += w;
                        // Widths become weights; the cast holds because TabWidget is a
                        // LinearLayout.
                        layoutParams.weight = w;

                        LogUtils.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, w));

                        layoutParams.height = maxHeight;
                        v.setLayoutParams(layoutParams);
                    }
                }

                // The weight sum equals the total of the weights, so each tab's share is its width
                // over that total.
                tabHost.getTabWidget().setWeightSum(sum);
            }
            else {
                LogUtils.warn("GSRC","GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
            }
        }
    }


    /**
     * Adds one TabHost tab whose tag is the localized label and whose indicator shows only an
     * icon; skipped when the activity is gone.
     */
    private void addTab(int labelId, String iconId)
    {
        if (!BaseActivity.isAlive(activity)) {
            return;
        }

        if (tabHost != null) {
            String label = activity.getString(labelId);
            TabHost.TabSpec tabSpec  = tabHost.newTabSpec(label);

            Drawable drawable = ResourceUtils.getDrawable(iconId);
            drawable = drawable.getConstantState().newDrawable().mutate();


            LayoutInflater inflater = BaseActivity.getInflater(activity);
            // Inflated against the tab widget without attaching, so its layout params come from
            // that LinearLayout.
            View c = inflater.inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);

            TextView title = (TextView) c.findViewById(R.id.tabIndicatorText);
            title.setVisibility(View.GONE);

            ImageView img = (ImageView) c.findViewById(R.id.tabIndicatorImg);

                ViewUtils.setViewSize(img, ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);

            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setImageDrawable(drawable);

            tabSpec.setIndicator(c);
            // All tabs share the TabHost's standard content view; the search fragments are placed
            // in containerId by launchFragment.
            tabSpec.setContent(android.R.id.tabcontent);

            tabHost.addTab(tabSpec);
            tabTags.add(label);

            // The new indicator is the last child, so its background is set after addTab.
            int tabIndex = tabHost.getTabWidget().getTabCount() - 1;
            View view = tabHost.getTabWidget().getChildAt(tabIndex);
            view.setBackgroundResource(R.drawable.search_tab_background);
        }
        else {
            LogUtils.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
        }
    }

    /**
     * In pager mode returns the adapter item at the current position, or null if the lookup or the
     * SearchFragment cast throws; otherwise, or when pager views are missing, returns the fragment
     * in containerId.
     */
    private Fragment getCurrentFragment()
    {
        if (usePager) {
            if (viewPager != null && pagerAdapter != null) {
                try {
                    return (SearchFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
                }
                catch (Exception e) {
                    return null;
                }
            }
        }


        Fragment frag = null;

        getFragmentManager();
        if (fragmentManager != null) {
            frag = fragmentManager.findFragmentById(containerId);
        }

        return frag;
    }


    /**
     * Inverse of indexForTag for 0 to 3; any other index, negative included, yields the elements
     * tag.
     */
    public static String tagForIndex(int idx)
    {
        String tag = "elements_search";
        switch (idx) {
            case 1:
                tag = "messages_search";
                break;
            case 2:
                tag = "forums_search";
                break;
            case 3:
                tag = "marks_search";
                break;
        }
        return tag;
    }

    /**
     * Returns -1 for null or unknown tags; "services_search" maps to -10, a value tagForIndex
     * never takes.
     */
    public static int indexForTag(String tag)
    {
        int index = -1;
        if (tag != null) {
            switch (tag) {
                case "elements_search":
                    index = 0;
                    break;
                case "messages_search":
                    index = 1;
                    break;
                case "forums_search":
                    index = 2;
                    break;
                case "marks_search":
                    index = 3;
                    break;
                case "services_search":
                    index = -10;
                    break;
            }
        }
        return index;
    }





    /**
     * Only the initial page gets the search text; others start empty.
     */
    private String textForPage(int page, String text)
    {
        if (page == initialPage) {
            return text;
        }
        return "";
    }


    /**
     * Returns the stored label equal to s, or an empty string for null, empty or unmatched input.
     */
    private String findTabTag(String s)
    {
        if (s != null && s.length() > 0) {
            for (int i = 0; i < tabTags.size(); i++) {
                String ti = tabTags.get(i);
                if (s.equals(ti)) {
                    return ti;
                }
            }
        }

        return "";
    }


    /**
     * Runs initTabs first so the pager or tabs exist before the initial page is selected.
     */
    private void applyInitialPage()
    {
        initTabs();


        HashMap<String, String> extra = new HashMap<>();
        // Only non-empty texts are passed on, and only the non-pager launch uses them; pager pages
        // got the text through their PageInfo.
        if (searchText.length() > 0) extra.put("search_fragment_search_string", searchText);
        if (checkboxText.length() > 0) extra.put("search_fragment_checkbox_string", checkboxText);

        if (usePager) {
            // Set before moving so that, if onPageSelected fires, it pushes the initial page
            // rather than -1; handleBack skips such repeats of the current page.
            currentPage = initialPage;
            viewPager.setCurrentItem(initialPage, true);
        }
        else {
            // The non-pager modes switch by label, taken from the page's string resource.
            launchFragment(getTabTitle(initialPage), 0, extra, true);
        }
    }


    /**
     * Must be called once the views exist, since it triggers all tab setup; views the active mode
     * does not use may be null.
     */
    public void attachViews(TabHost tabHost, LinearLayout tabsContainer, HorizontalScrollView tabsScroll, TabLayout tabLayout, ViewPager2 viewPager) {
        this.tabHost = tabHost;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        applyInitialPage();
    }


    /**
     * Indices outside 0 to 3 keep the previous title, but the listener is still notified.
     */
    public void updateTitleForPage(int page) {
        switch (page) {
            case 0:
                currentTitle = elementsTitle;
                break;
            case 1:
                currentTitle = "В переписках";
                break;
            case 2:
                currentTitle = "В каналах";
                break;
            case 3:
                currentTitle = "В пометках";
                break;
        }
        notifyListener();
    }


    /**
     * Sets the title from a tab label. In pager mode that is all; in the tab modes it first brings
     * the tab strip in line with tabId without relaunching the fragment.
     */
    public void onTabSelected(String tabId) {
        if (usePager) {
            if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = elementsTitle;
            }
            else if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                currentTitle = "В переписках";
            }
            else if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                currentTitle = "В каналах";
            }
            else if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                currentTitle = "В пометках";
            }
            return;
        }


        // This branch runs only when tabHost was attached, including in custom-tab mode.
        if (tabHost != null) {

            // When no tab is selected, tid is empty and every tabId starts with it, so no
            // reselection happens.
            String tid = StringUtils.orDefault(useCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
            if (tabId != null && !tabId.startsWith(tid)) {
                String marker = findTabTag(tabId);
                if (marker.length() > 0) {
                    if (useCustomTabs) {
                        if (tabsController != null) {
                            tabsController.selectTag(marker);
                        }
                    }
                    else {
                        // Makes the onTabChanged triggered by the next line skip launchFragment,
                        // so the fragment is not launched twice.
                        ignoreTabChange = true;
                        tabHost.setCurrentTabByTag(marker);
                    }
                }
            }



            if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
                currentTitle = elementsTitle;
            }
            else if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
                currentTitle = "В переписках";
            }
            else if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
                currentTitle = "В каналах";
            }
            else if (tabId.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
                currentTitle = "В пометках";
            }
        }
        else {
            LogUtils.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.orDefault(tabId, "(null)")));
        }
    }


    /**
     * Switches to the search page named by a localized label, synchronized on this object. Unknown
     * labels give type -1: pager mode then does nothing, and container mode only shows an already
     * existing fragment with that tag.
     */
    public synchronized void launchFragment(String marker, int flags, HashMap<String, String> args, boolean force)
    {
        int currentSearchType = -1;
        if (marker.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
            currentSearchType = 0;
        }
        else if (marker.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
            currentSearchType = 1;
        }
        else if (marker.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
            currentSearchType = 2;
        }
        else if (marker.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
            currentSearchType = 3;
        }


        if (usePager) {

            if (viewPager != null && pagerAdapter != null && currentSearchType >= 0) {
                // Arguments hold the type, the default element as "type:id", then args, whose
                // entries replace either key if they share its name.
                Bundle arguments = new Bundle();
                BundleUtils.putInt(arguments, "search_fragment_type", currentSearchType);
                if (defaultElement != null) {
                    BundleUtils.putString(arguments, "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
                            String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId())
                    );
                }


                if (args != null) {

                    for (Map.Entry<String, String> entry : args.entrySet()) {
                        BundleUtils.putString(arguments, entry.getKey(), entry.getValue());
                    }
                }


                // Prefers the fragment already created for the position; the new state is handed
                // over through setSavedState rather than arguments.
                MarksBaseFragment fragment = (MarksBaseFragment) pagerAdapter.findFragment(currentSearchType);
                if (fragment == null) fragment = (MarksBaseFragment) pagerAdapter.getItem(currentSearchType);
                if (fragment != null) {
                    fragment.setSavedState(arguments);
                }



                // Jumps without animation; onPageSelected still records history when the page
                // changes, and onTabSelected then sets the title.
                viewPager.setCurrentItem(currentSearchType, false);
                onTabSelected(marker);
            }
            return;
        }


        try {
            getFragmentManager();

            // The fragment shown now, which gets detached, and any earlier instance for this
            // label, which is reattached instead of rebuilt.
            Fragment fragment = fragmentManager.findFragmentById(containerId);
            boolean hasFragment = fragment != null;
            Fragment newFragment = fragmentManager.findFragmentByTag(marker);

            boolean hasNewFragment = newFragment != null;
            // A new SearchFragment is created only for the four known types.
            if (!hasNewFragment && (currentSearchType == 0 || currentSearchType == 1 || currentSearchType == 2 || currentSearchType == 3)) {
                newFragment = new SearchFragment();
            }


            if (newFragment != null && newFragment instanceof MarksBaseFragment) {
                MarksBaseFragment mb = (MarksBaseFragment)newFragment;
                // Fragments report a label to sync the tab and title, and a plain signal to notify
                // the listener; both are ignored once the activity is gone.
                mb.setStringCallback(new MarksBaseFragment.StringCallback() {
                            @Override
                            public void onValue(String value) {
                                if (BaseActivity.isAlive(activity)) {
                                    onTabSelected(value);
                                }
                            }
                        }
                );
                mb.setVoidCallback(new MarksBaseFragment.VoidCallback() {
                    @Override
                    public void run() {
                        if (BaseActivity.isAlive(activity)) {
                            notifyListener();
                        }
                    }
                });
            }


            if (newFragment != null) {
                Bundle arguments = new Bundle();
                BundleUtils.putInt(arguments, "search_fragment_type", currentSearchType);
                if (defaultElement != null) {
                    BundleUtils.putString(arguments, "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
                            String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId())
                    );
                }


                if (args != null) {

                    for (Map.Entry<String, String> entry : args.entrySet()) {
                        BundleUtils.putString(arguments, entry.getKey(), entry.getValue());
                    }
                }


                // Existing fragments also receive fresh arguments on every launch.
                newFragment.setArguments(arguments);
            }

            if (newFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Detaching keeps the old fragment in the manager under its tag, so a later launch
                // with its label finds and reattaches it.
                if (hasFragment) {
                    ft.detach(fragment);
                }
                if (!hasNewFragment) {
                    ft.add(containerId, newFragment, marker);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                else {
                    ft.attach(newFragment);
                }
                // Each switch is a back stack entry, titled by BaseActivity.buildBreadCrumbTitle
                // from the label and force.
                ft.addToBackStack(BaseActivity.buildBreadCrumbTitle(marker, force));

                ft.commit();

                // Runs the transaction now, so containerId holds the new fragment before the
                // method returns and getCurrentFragment sees it.
                fragmentManager.executePendingTransactions();
            }
        }
        catch (Exception e) {
            // Any failure is logged and swallowed; the caller gets no signal.
            LogUtils.logException(e);
            LogUtils.warn("GSA", "launchFragment exception " + e.getMessage());
        }
    }


    /**
     * Runs the constructor's callback if one was given; called after title changes.
     */
    public void notifyListener()
    {
        if (closeCallback != null) {
            closeCallback.run();
        }
    }


    /**
     * Drops the newest history entry; Stack.pop throws EmptyStackException when empty, so callers
     * need at least one entry.
     */
    public void popHistory()
    {
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }

    /**
     * Returns true when it moved the pager back, false when the caller should handle back itself:
     * outside pager mode, with no history or pager, or when every remaining entry equals the
     * current page.
     */
    public boolean handleBack() {
        if (!usePager) {
            return false;
        }

        if (pageHistory != null && pageHistory.size() != 0) {
            if (viewPager == null) return false;

            // Cleared before moving so the resulting onPageSelected does not push the page being
            // left.
            historyReady = false;
            try {
                Integer i = pageHistory.pop();
                // Skips entries equal to the current page. Example: history [0, 2, 2] on page 2
                // pops 2, 2, then 0, and moves to 0, leaving the stack empty.
                while (i != null && i == viewPager.getCurrentItem() && pageHistory.size() != 0) {
                    i = pageHistory.pop();
                }
                if (i != null && i != viewPager.getCurrentItem()) {
                    viewPager.setCurrentItem((int) i, true);
                    return true;
                }
                // Reached when no page change will come to restore the flag.
                historyReady = true;
            }
            catch (Exception e) {

            }
        }
        return false;
    }


    /**
     * Width or orientation changes invalidate the computed tab weights.
     */
    public void onConfigurationChanged(Configuration config) {
        invalidateTabsWidth();
    }


    /**
     * Stores page index, search text, checkbox text as adjusted by the current SearchFragment, the
     * default element and the serialized history; a null bundle is ignored.
     */
    public void saveState(Bundle outState)
    {
        if (outState == null) return;


        BundleUtils.putInt(outState, "global_search_type", getCurrentPageIndex());
        BundleUtils.putString(outState, "global_search_string", getSearchText());
        BundleUtils.putString(outState, "global_checkbox_string", adjustCheckboxText(checkboxText));
        if (defaultElement != null) {
            BundleUtils.putString(outState, "GLOBAL_SEARCH_DEFAULT_ELEMENT", ElementCodec.serialize(defaultElement));
        }

        BundleUtils.putString(outState, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.serializeHistory(pageHistory));
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Width used to spread TabHost tabs; the provider wins over the activity's screen size.
     */
    public int getScreenWidth() {
        if (widthProvider != null) {
            return widthProvider.getWidth();
        }
        return activity.getScreenSize().x;
    }

    /**
     * Lets the current SearchFragment rewrite the checkbox text; otherwise returns it unchanged.
     */
    public String adjustCheckboxText(String checkboxText)
    {
        Fragment frag  = getCurrentFragment();
        return frag != null && frag instanceof SearchFragment ?
                ((SearchFragment) frag).adjustCheckboxText(checkboxText) : checkboxText;
    }

    /**
     * Name of the current fragment as given by MarksBaseFragment.getFragmentName, which may
     * receive null.
     */
    public String getCurrentFragmentTag() {
        return MarksBaseFragment.getFragmentName(getCurrentFragment());
    }

    /**
     * Empty when the current fragment is missing or not a SearchFragment.
     */
    public String getSearchText() {
        Fragment frag  = getCurrentFragment();
        return frag != null && frag instanceof SearchFragment ?
                ((SearchFragment) frag).getSearchText() : "";
    }

    /**
     * Pager mode returns the pager position, or 0 without a pager; otherwise the searchType of the
     * SearchFragment in containerId, or -1.
     */
    public int getCurrentPageIndex() {
        if (usePager) {
            int currentIndex = 0;
            if (viewPager != null) currentIndex = viewPager.getCurrentItem();
            return currentIndex;
        }
        int currentIndex = -1;
        getFragmentManager();
        if (fragmentManager != null) {
            Fragment frag = fragmentManager.findFragmentById(containerId);
            if (frag != null && frag instanceof SearchFragment) {
                currentIndex = ((SearchFragment) frag).searchType;
            }
        }
        return currentIndex;
    }

    /**
     * Indices 1 to 3 select their own label, any other index the elements label.
     */
    public String getTabTitle(int index)
    {
        int resId = R.string.action_global_search_elements;
        switch (index) {
            case 1:
                resId = R.string.action_global_search_messages;
                break;
            case 2:
                resId = R.string.action_global_search_forums;
                break;
            case 3:
                resId = R.string.action_global_search_marks;
                break;
        }
        return activity.getString(resId);
    }

    /**
     * Fetched once and cached; while the provider returns null, each call asks again.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null && fragmentManagerProvider != null) {
            fragmentManager = fragmentManagerProvider.get();
        }
        return fragmentManager;
    }

}
