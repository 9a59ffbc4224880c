package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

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
        openTab(start != null ? start : TAB_CODES[0], null, false, false, "cmma:create");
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

    public int getCurrentTab() {
        return currentTab;
    }

    /** The fragment of a tab, or null for a tab that has none in this build. */
    protected Fragment createTabFragment(int index, Bundle args) {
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
        return false;
    }
}
