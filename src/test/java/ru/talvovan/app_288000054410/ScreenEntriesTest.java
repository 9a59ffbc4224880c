/*
 * Tests how screens are reached from the main activity. With nobody signed in, opening the
 * contacts tab starts the sign-up for a result, and its result must replace the tab content.
 * Signed in, main-menu entries start the attention list and the community form. A channel row
 * leads through its page to the material form. A link into a WebDAV server opens its folder.
 * next() builds the started activity from its own intent, so extras carry over. After each test
 * the store is cleared and the server stopped.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.adapter.FileItem;
import app.db.DatabaseHelper;
import app.forums.ForumLinks;
import app.forums.ForumsFragmentTest;
import app.store.MarksStore;
import app.ui.LinkOpener;
import app.ui.WebDavFilesTest;
import core.CurrentUser;
import model.ElementCodec;
import stubs.server.StandInServer;
import stubs.webdav.WebDavStandIn;

/** How the launcher reaches the sign-up, the attention list, a new community, a channel's material form and one WebDAV folder. */
@RunWith(RobolectricTestRunner.class)
public class ScreenEntriesTest {

    /**
     * Gives the WebDAV test a folder to serve; JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StandInServer server;

    @After
    public void stop() {
        DatabaseHelper.deleteAllData();
        StandInSession.stop(server);
    }

    /** The screen of the activity the launcher (or a page) started last, built and running. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent, checks its target class and builds that activity with the
        // same intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void withNobodySignedInTheLauncherOpensTheSignUpAndShowsTheNewAccount() throws Exception {
        server = StandInSession.start(false);
        ContactsMainMenuActivity main = StandInSession.openTab("contacts_fragment_code");
        // The launcher started the sign-up for a result, which is delivered back by hand further
        // down.
        ShadowActivity.IntentForResult signUp = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RegisterUserActivity.class.getName(), signUp.intent.getComponent().getClassName());

        RegisterUserActivity screen = Robolectric.buildActivity(RegisterUserActivity.class, signUp.intent).setup().get();
        ((EditText) screen.findViewById(R.id.registrationEmailEditText)).setText("dina@example.org");
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        View form = screen.findViewById(R.id.registrationScrollView);
        // A new address opens the form; only the fields the form needs to finish are filled here.
        StandInSession.await(() -> form.getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.registrationPasswordlValue)).setText("secret9");
        ((EditText) screen.findViewById(R.id.registrationRepeatPasswordValue)).setText("secret9");
        ((EditText) screen.findViewById(R.id.registrationFirstNameValue)).setText("Дина");
        ((CheckBox) screen.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        screen.findViewById(R.id.registrationBtn).performClick();
        StandInSession.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Only a first name was entered, so the current user's title is "Дина".
        StandInSession.await(() -> CurrentUser.getCurrent() != null && "Дина".equals(CurrentUser.getCurrent().getTitle()));
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.main_tab_content);
        // The sign-up's result intent is passed to main by hand. The test expects that to replace
        // the tab fragment and select tab 0.
        shadowOf(main).receiveResult(signUp.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertNotSame(before, main.getSupportFragmentManager().findFragmentById(R.id.main_tab_content));
        assertEquals(0, ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.main_tabs)).getSelectedTabPosition());
    }

    @Test
    public void theMainMenuOpensTheAttentionList() throws Exception {
        server = StandInSession.start(true);
        // The mark is added before main opens, so the attention list must hold exactly this one.
        MarksStore.addMark(new ElementCodec(2, 1002, "Борис"), "позвонить в пятницу", 1, 0, null, "", false, null, null, null);
        ContactsMainMenuActivity main = StandInSession.openTab("contacts_fragment_code");
        // The menu entry is picked by its title.
        ForumsFragmentTest.mainMenu(main, "Флажки внимания");
        AttentionOnActivity attention = next(main, AttentionOnActivity.class);
        ListView marks = attention.findViewById(R.id.otherUserMarksListView);
        StandInSession.await(() -> marks.getAdapter() != null && marks.getAdapter().getCount() == 1);
        assertEquals("Флажки внимания", attention.getTitle().toString());
    }

    @Test
    public void theMainMenuOpensANewCommunity() throws Exception {
        server = StandInSession.start(true);
        ContactsMainMenuActivity main = StandInSession.openTab("contacts_fragment_code");
        ForumsFragmentTest.mainMenu(main, "Создать сообщество");
        CreateTalvovanCommunityActivity create = next(main, CreateTalvovanCommunityActivity.class);
        assertEquals(View.VISIBLE, create.findViewById(R.id.talvovanCreateCommnunityNewTypeText).getVisibility());
    }

    @Test
    public void aChannelPageOpensTheMaterialFormForThatChannel() throws Exception {
        server = StandInSession.start(true);
        ContactsMainMenuActivity main = StandInSession.openTab("forums_fragment_code");
        ListView channels = main.findViewById(R.id.forumsListView);
        // Row 1 is built straight from the adapter and clicked, without waiting for the list to
        // lay out.
        channels.getAdapter().getView(1, null, channels).performClick();
        OneElementActivity page = next(main, OneElementActivity.class);
        // The page's forums tab is opened by its string label.
        page.elementController.openTab(page.getString(R.string.action_element_forums), null, false);
        StandInSession.await(() -> page.elementController.getCurrentFragment() instanceof ForumLinks);

        Button material = findButton(page.elementController.getCurrentFragment().getView(), "Добавить материал");
        material.performClick();
        Intent form = shadowOf(page).getNextStartedActivity();
        assertEquals(AddTalvovanMaterialActivity.class.getName(), form.getComponent().getClassName());
        // The form receives the channel's category 4 and element 501.
        assertEquals(4, form.getIntExtra("ELEMENT_TO_POST_CAT_ID", -1));
        assertEquals(501, form.getIntExtra("ELEMENT_TO_POST_EL_ID", -1));
        // With these extras the form stays open after setup.
        assertFalse(Robolectric.buildActivity(AddTalvovanMaterialActivity.class, form).setup().get().isFinishing());
    }

    /**
     * Searches depth first for a Button whose text equals the given one exactly; returns null if
     * none. The loop re-checks instanceof ViewGroup, so leaf views have no children to visit.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aLinkIntoTheWebDavServerOpensItsFolderAlone() throws Exception {
        server = StandInSession.start(true);
        // The WebDAV server serves files from the temporary "dav" folder and is stopped in
        // finally, even if an assertion fails.
        WebDavStandIn webdav = WebDavFilesTest.startStandIn(temp.newFolder("dav"));
        try {
            ContactsMainMenuActivity main = StandInSession.openTab("contacts_fragment_code");
            LinkOpener.open(webdav.getAddress() + "/users/1001", main, null, 0, 0, false);
            WebDavPublicFilesActivity files = next(main, WebDavPublicFilesActivity.class);
            ListView list = files.findViewById(R.id.webdavPublicFilesListView);
            // The folder is expected to list two entries, with report.txt second.
            StandInSession.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            assertEquals("report.txt", ((FileItem) list.getAdapter().getItem(1)).name);
        } finally {
            webdav.stop();
        }
    }
}
