/*
 * Builds the launcher activity, with and without a "start_tab_activity" extra, and checks its tab
 * bar. By default it shows six tabs, with "Контакты" first and selected; the extra picks a tab by
 * its key, and an unknown key leaves the selection unchanged.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheMainScreenTabs() {
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // A non-null app context shows that the manifest's application class was created before
        // the activity.
        assertNotNull("ApplicationCustom.onCreate ran", ApplicationCustom.getAppContext());
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void startTabExtraPicksTheTab() {
        Intent intent = new Intent().putExtra("start_tab_activity", "all_marks_fragment_code");
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        // The key "all_marks_fragment_code" selects the tab at index 4.
        assertEquals(4, tabs.getSelectedTabPosition());
        // An unknown key neither throws nor moves the selection, which stays at 4.
        activity.openTab("no_such_tab", null, false, false, "test");
        assertEquals(4, tabs.getSelectedTabPosition());
    }
}
