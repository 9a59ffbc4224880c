package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import app.adapter.TextBadge;
import app.ui.AnimatorManager;
import app.ui.LogUtils;

/**
 * The main screen and launcher: the tabs of contacts, message history, channels, services, marks
 * and the start page, and the main menu. The intent extra "start_tab_activity" (a tab code) picks
 * the tab shown first.
 */
public class ContactsMainMenuActivity extends BaseActivity {

    public static final String[] TAB_CODES = {
            "contacts_fragment_code", "messages_history_fragment_code", "forums_fragment_code",
            "services_fragment_code", "all_marks_fragment_code", "startpage_fragment_code"};
    private static final int[] TAB_TITLES = {
            R.string.tab_contacts, R.string.tab_messages_history, R.string.tab_forums,
            R.string.tab_services, R.string.tab_marks, R.string.tab_startpage};

    private TabLayout tabs;
    private int currentTab = -1;

    /** The tab code for a tab index; the contacts tab for an index out of range. */
    public static String getStartTab(int index) {
        return index >= 0 && index < TAB_CODES.length ? TAB_CODES[index] : TAB_CODES[0];
    }

    /** The tab code a page returns to: its last feeds or messages tab ("forums_last_fragment", "messages_last_fragment"). */
    public static String getStartTab(String lastFragment) {
        return "forums_last_fragment".equals(lastFragment) ? TAB_CODES[2]
                : "messages_last_fragment".equals(lastFragment) ? TAB_CODES[1] : TAB_CODES[0];
    }

    static int indexOfTab(String code) {
        for (int i = 0; i < TAB_CODES.length; i++) {
            if (TAB_CODES[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        tabs = findViewById(R.id.main_tabs);
        for (int title : TAB_TITLES) {
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        // The messages history tab: its title with the element pages' tab badge, which the badge animator
        // fills with the new messages and the chats that have them in turn.
        ViewGroup tabView = (ViewGroup) getLayoutInflater().inflate(R.layout.tab_indicator_with_number, tabs, false);
        View icon = tabView.findViewById(R.id.tabWithNumberIndicatorImg);
        TextView title = new TextView(this);
        androidx.core.widget.TextViewCompat.setTextAppearance(title, R.style.TextAppearance_Design_Tab);
        title.setText(TAB_TITLES[1]);
        title.setId(icon.getId());
        tabView.removeView(icon);
        tabView.addView(title);
        TextBadge badge = new TextBadge();
        badge.container = tabView.findViewById(R.id.tabWithNumberRelativeLayout);
        badge.textView = tabView.findViewById(R.id.tabWithNumberCountText);
        badge.tag = "CMMA.TAB_MESSAGES_HISTORY_TAG";
        badge.owner = this;
        tabs.getTabAt(1).setCustomView(tabView);
        AnimatorManager.updateTarget(333, badge, true, "cmma.messagesHistoryTab", this);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                openTab(TAB_CODES[tab.getPosition()], null, false, false, "cmma:tab");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        findViewById(R.id.main_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainMenu();
            }
        });
        String start = getIntent().getStringExtra("start_tab_activity");
        openTab(start != null ? start : controllers.ApplicationSettingsController.getStartTab(), null, false, false, "cmma:create");
        // Nobody signed in: the sign-up (or "Войти" for a registered e-mail) first; its RESULT_OK comes back here.
        if (savedInstanceState == null && !core.CurrentUser.isAuthorized()) {
            startActivityForResultLogged(this, new Intent(this, RegisterUserActivity.class), REQUEST_SIGN_UP, "cmma:sign_up");
        }
    }

    static final int REQUEST_SIGN_UP = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_UP && resultCode == RESULT_OK) {
            // Signed up or in: the tab is built anew; the sync the sign-up started refreshes it again when it ends (63, 66).
            openTab(TAB_CODES[Math.max(currentTab, 0)], null, false, true, "cmma:signed_up");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String start = intent.getStringExtra("start_tab_activity");
        if (start != null) {
            openTab(start, null, false, false, "cmma:new_intent");
        }
    }

    /**
     * Shows the tab with the given code; an unknown code is logged and ignored.
     */
    public void openTab(String code, Bundle args, boolean addToHistory, boolean reload, String source) {
        int index = indexOfTab(code);
        LogUtils.debug("CMMA", String.format("openTab %s (%d) from %s", code, index, source));
        if (index < 0 || (index == currentTab && !reload)) {
            return;
        }
        currentTab = index;
        if (tabs.getSelectedTabPosition() != index) {
            tabs.selectTab(tabs.getTabAt(index));
        }
        Fragment fragment = createTabFragment(index, args);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_tab_content, fragment, code).commitNow();
        } else {
            Fragment old = getSupportFragmentManager().findFragmentById(R.id.main_tab_content);
            if (old != null) {
                getSupportFragmentManager().beginTransaction().remove(old).commitNow();
            }
        }
    }

    /** The fragment of a tab, or null for a tab that has none in this build. */
    protected Fragment createTabFragment(int index, Bundle args) {
        if (index == 0) {
            return app.forums.ContactListFragment.newInstance(TAB_CODES[0]);
        }
        if (index == 2) {
            return app.forums.ForumsFragment.newInstance(TAB_CODES[2], false);
        }
        if (index == 3) {
            return ServicesFragment.newInstance(TAB_CODES[3]);
        }
        if (index == 5) {
            return fragments.BrandHomepageFragment.newInstance(TAB_CODES[5]);
        }
        if (index == 1) {
            return new app.forums.MessagesHistoryListFragment();
        }
        if (index == 4) {
            // The alarms strip opens the marks tab on the active reminders (args from AlarmIndicator).
            return app.forums.AllMarksFragment.newInstance(TAB_CODES[4], args != null
                    && String.valueOf(true).equals(args.getString("NEED_TO_SHOW_ACTIVE_REMINDERS")));
        }
        return null;
    }

    public void onTabEvent(String tabName, String event) {
        LogUtils.logEvent("TAB", tabName + ":" + event);
    }

    public void showMainMenu() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.main_menu_button));
        Menu menu = popup.getMenu();
        getMenuInflater().inflate(R.menu.main_menu, menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMainMenuItem(item.getItemId());
            }
        });
        popup.show();
    }

    boolean onMainMenuItem(int itemId) {
        if (itemId == R.id.action_main_menu_notes) {
            return startActivitySafely(this, new Intent(this, NotesActivity.class), "cmma:main_menu notes");
        }
        if (itemId == R.id.action_main_menu_attention_on) {
            return startActivitySafely(this, new Intent(this, AttentionOnActivity.class), "cmma:menu_attention_on");
        }
        if (itemId == R.id.action_main_menu_create_community) {
            return startActivitySafely(this, new Intent(this, CreateTalvovanCommunityActivity.class), "cmma:menu_create_community");
        }
        if (itemId == R.id.action_main_menu_manage_forums) {
            return startActivitySafely(this, new Intent(this, ManageForumsActivity.class), "cmma:menu_manage_forums");
        }
        if (itemId == R.id.action_main_menu_forums_sorting) {
            Fragment tab = getSupportFragmentManager().findFragmentById(R.id.main_tab_content);
            if (!(tab instanceof app.forums.ForumsFragment)) {
                openTab(TAB_CODES[2], null, false, false, "cmma:menu_forums_sorting");
                tab = getSupportFragmentManager().findFragmentById(R.id.main_tab_content);
            }
            if (tab instanceof app.forums.ForumsFragment) {
                app.forums.ForumsFragment forums = (app.forums.ForumsFragment) tab;
                forums.setSortingMode(!forums.isCustomSorting());
                android.widget.Toast.makeText(this, forums.isCustomSorting() ? "Каналы: ручная сортировка"
                        : "Каналы: сортировка по умолчанию", android.widget.Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (itemId == R.id.action_main_menu_add_service) {
            showAddService();
            return true;
        }
        if (itemId == R.id.action_main_menu_settings) {
            return startActivitySafely(this, new Intent(this, ApplicationSettingsActivity.class), "cmma:menu_settings");
        }
        if (itemId == R.id.action_main_menu_fonts) {
            // The fonts of what the open tab shows: contacts (0), messages (1, history) or marks (2).
            int fontType = currentTab == 1 ? 1 : currentTab == 4 ? 2 : 0;
            return startActivitySafely(this, new Intent(this, FontAdjustmentActivity.class)
                    .putExtra("font_adjustment_type", fontType), "cmma:menu_fonts");
        }
        if (itemId == R.id.action_main_menu_about) {
            return startActivitySafely(this, new Intent(this, AboutApplicationActivity.class), "cmma:menu_about");
        }
        if (itemId == R.id.action_main_menu_edit_startpage) {
            return startActivitySafely(this, new Intent(this, ActivityEditAdminStartpage.class), "cmma:menu_edit_startpage");
        }
        return false;
    }

    // --- The contacts tab's actions on a user or a contact group. With focusTab the user's page
    // opens on the tab asked for, else on its first tab.

    public void openUserMessages(int userId, boolean focusTab) {
        openElementTab(this, app.elements.ElementFactory.create(userId, model.ElementCodec.TYPE_USER),
                focusTab ? R.string.action_messages_with_user : 0, null);
    }

    public void showUserInfo(int userId, boolean focusTab) {
        openElementTab(this, app.elements.ElementFactory.create(userId, model.ElementCodec.TYPE_USER),
                focusTab ? R.string.action_other_user_info : 0, null);
    }

    /** The user's channel; a user without one (channelId 0) gets the page's first tab. */
    public void openUserForum(int userId, int channelId, boolean focusTab) {
        openElementTab(this, app.elements.ElementFactory.create(userId, model.ElementCodec.TYPE_USER),
                focusTab && channelId > 0 ? R.string.action_forum_with_user : 0, null);
    }

    public void openUserMarks(int userId, boolean focusTab) {
        openElementTab(this, app.elements.ElementFactory.create(userId, model.ElementCodec.TYPE_USER),
                focusTab ? R.string.action_marks_with_user : 0, null);
    }

    /**
     * Opens the users catalog to add users to the contact group: on the element the group was made
     * for (a department) when it has one; allGroups shows the catalog's groups all expanded, else
     * only the first.
     */
    public void showAddContactToGroup(boolean allGroups, model.ElementCodec group) {
        Intent intent = new Intent(this, UsersCatalogActivity.class);
        model.ElementCodec linked = group instanceof model.ElementCodec.ContactGroup
                ? ((model.ElementCodec.ContactGroup) group).linkedElement : null;
        if (linked != null) {
            intent.putExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", linked.getKey());
        }
        intent.putExtra("USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", allGroups ? -1 : 1);
        startActivitySafely(this, intent, "cmma:add_contact_to_group " + (group == null ? "" : group.getKey()));
    }

    /** The channel (feed) of an element; an id of 0 or less (all channels) opens nothing. */
    public boolean openChannel(int id, int type, boolean fromTab) {
        LogUtils.debug("CMMA", String.format("openChannel %d:%d fromTab=%s", type, id, fromTab));
        return id > 0 && BaseActivity.openElementChannel(this, app.elements.ElementFactory.create(id, type));
    }

    /** The messages with a user. */
    public boolean openMessages(int userId, boolean fromTab) {
        LogUtils.debug("CMMA", String.format("openMessages %d fromTab=%s", userId, fromTab));
        return BaseActivity.openMessages(this, userId);
    }

    /** The screen that adds a service to the services tab. */
    public void showAddService() {
        startActivitySafely(this, new Intent(this, AddApplicationActivity.class), "cmma:add_service");
    }
}
