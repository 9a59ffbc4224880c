package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.ElementArgs;
import app.adapter.MessageItem;
import app.forums.ElementInfoLinks;
import app.forums.ForumLinks;
import app.forums.OneElementMessagesFragment;
import app.forums.PublicFilesListFragment;
import app.forums.OtherUserMarksFragment;
import app.forums.UserInfoLinks;
import app.store.FeedMessages;
import model.ElementCodec;
import stubs.server.StandInServer;

/**
 * Jobs 1 and 2: a channel's page on its feed and info tabs, its menu's subscription; a user page's menu and its tabs
 * sub-menu; the chat on a user's page, its messages made favourites and marked; a page asked for a tab it does not show.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementPagesTest {

    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    @Test
    public void aChannelPageOpensOnItsFeedAndSwitchesToInfo() throws Exception {
        Intent intent = new Intent().putExtra("bundle_param_element", "4:601")
                .putExtra("one_element_start_fragment", "Канал");
        final OneElementActivity activity = Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
        // The channel tab is opened explicitly, whatever tab the start extra chose.
        activity.elementController.openTab(activity.getString(R.string.action_element_forums), null, false);
        // Tab switches do not take effect at once, so the test polls for the fragment class.
        StandInSession.await(() -> activity.elementController.getCurrentFragment() instanceof ForumLinks);
        StandInSession.await(() -> FeedMessages.feed(4, 601).size() == 2);
        activity.elementController.openTab(activity.getString(R.string.action_element_info), null, false);
        StandInSession.await(() -> activity.elementController.getCurrentFragment() instanceof ElementInfoLinks);
        // From the info tab, back is handled by the controller (true) instead of closing the page.
        assertTrue(activity.elementController.onBackPressed());
    }

    /** The page's options menu as the screen builds it. */
    private static MenuBuilder menuOf(BaseActivity activity) {
        // An appcompat MenuBuilder gives a real menu to read without an action bar being shown.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // A null title becomes the text "null" through String.valueOf.
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    @Test
    public void aChannelPageMenuUnsubscribesFromTheChannel() throws Exception {
        Intent intent = new Intent().putExtra("bundle_param_element", "4:601");
        final OneElementActivity activity = Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
        activity.elementController.openTab(activity.getString(R.string.action_element_forums), null, false);
        StandInSession.await(() -> activity.elementController.getCurrentFragment() instanceof ForumLinks);
        MenuBuilder menu = menuOf(activity);
        assertTrue(titles(menu).contains("Отписаться от канала"));
        // A channel's menu offers unsubscribing but not adding a service.
        assertFalse(titles(menu).contains("Добавить сервис"));
        // Item 10023 is the one whose selection removes the subscription checked below.
        activity.onOptionsItemSelected(menu.findItem(10023));
        StandInSession.await(() -> !StandInSession.serverList(server, "subscriptions/1001").contains("4:601"));
        // The channel is absent from the user's services on the server too.
        assertFalse(StandInSession.serverList(server, "services/1001").contains("4:601"));
    }

    @Test
    public void theUserPageMenuGoesToATabThroughItsSubMenu() throws Exception {
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "О пользователе");
        final OtherUserActivity activity = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        // Item 10022 holds the tabs sub-menu, listed in the order asserted next.
        SubMenu tabs = menuOf(activity).findItem(10022).getSubMenu();
        assertEquals(Arrays.asList("Сообщения", "Канал", "Общие файлы с пользователем", "Пометки", "Информация"), titles(tabs));
        // The first entry, "Сообщения", opens the chat, which is PublicFilesListFragment.
        activity.onOptionsItemSelected(tabs.getItem(0));
        StandInSession.await(() -> activity.tabsController.getCurrentFragment() instanceof PublicFilesListFragment);
    }

    @Test
    public void aUserPageOpenedToGoBackByDefaultOnlyKeepsItsBackAfterRecreation() throws Exception {
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "Переписка")
                .putExtra("GO_BACK_BY_DEFAULT_ONLY_TAG", "true");
        // The page starts on the chat tab, with the "GO_BACK_BY_DEFAULT_ONLY_TAG" extra passed as
        // the string "true".
        ActivityController<OtherUserActivity> screen = Robolectric.buildActivity(OtherUserActivity.class, intent).setup();
        screen.get().tabsController.openTab("О пользователе", null, false);
        StandInSession.await(() -> screen.get().tabsController.getCurrentFragment() instanceof UserInfoLinks);
        // The page is recreated after moving to the info tab, so the back handling must survive
        // recreation.
        final OtherUserActivity activity = screen.recreate().get();
        // Back goes to the chat first, then the bar's back only closes the page.
        activity.onBackPressed();
        // After recreation, back returns to the chat, the tab the page was opened on.
        StandInSession.await(() -> activity.tabsController.getCurrentFragment() instanceof PublicFilesListFragment);
        activity.onBackIconClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The bar's back icon then closes the page without starting any other screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theChatWithAUserLoadsAndSends() throws Exception {
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "Переписка");
        final OtherUserActivity activity = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        StandInSession.await(() -> activity.tabsController.getCurrentFragment() instanceof PublicFilesListFragment);
        final PublicFilesListFragment chat = (PublicFilesListFragment) activity.tabsController.getCurrentFragment();
        StandInSession.await(() -> chat.items.size() == 2);
        // The fragment's second child is the input bar, holding the text field and then the send
        // button.
        LinearLayout bar = (LinearLayout) ((LinearLayout) chat.getView()).getChildAt(1);
        ((EditText) bar.getChildAt(0)).setText("Договорились");
        ((Button) bar.getChildAt(1)).performClick();
        // The local chat with 1002 then holds three messages, and the server's dump holds the new
        // text.
        StandInSession.await(() -> MessageItem.loadChat(1002).size() == 3);
        assertTrue(server.dump().contains("Договорились"));
    }

    /** The chat with Борис on his page, loaded; the row of its first message. */
    private static View firstMessageRow(OtherUserActivity[] page) throws Exception {
        // The opened page is handed back through the one-slot array, since the method returns only
        // the row.
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "Переписка");
        final OtherUserActivity activity = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        page[0] = activity;
        StandInSession.await(() -> activity.tabsController.getCurrentFragment() instanceof PublicFilesListFragment);
        final PublicFilesListFragment chat = (PublicFilesListFragment) activity.tabsController.getCurrentFragment();
        StandInSession.await(() -> chat.items.size() == 2);
        // The fragment's first child is the message list, and the row is built with a null
        // convertView.
        ListView list = (ListView) ((ViewGroup) chat.getView()).getChildAt(0);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void aStarredMessageIsAFavouriteOnTheMarksTabUntilRemoved() throws Exception {
        OtherUserActivity[] page = new OtherUserActivity[1];
        View row = firstMessageRow(page);
        View star = row.findViewById(R.id.msgFavoriteImgLeftLayout);
        // The star sits on the left or the right depending on the message's side; whichever has a
        // click listener is used.
        star = star.hasOnClickListeners() ? star : row.findViewById(R.id.msgFavoriteImgRightLayout);
        star.performClick();
        // Starring stores a mark at once.
        assertEquals(1, ElementCodec.countMarks());
        ContactsMainMenuActivity main = StandInSession.openTab("all_marks_fragment_code");
        // The favourites filter on the all-marks tab lists the starred message.
        main.findViewById(R.id.allMarksFragmentFavoriteLayout).performClick();
        final ListView marks = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        StandInSession.await(() -> marks.getAdapter().getCount() == 1);

        // The favourite's menu (its star again): "remove from favourites", confirmed.
        star.performClick();
        // A second tap on the star opens a menu instead of toggling; its "Удалить из избранного"
        // entry is confirmed with button 2.
        assertTrue(AllMarksTabTest.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                "Удалить из избранного"));
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        StandInSession.await(() -> marks.getAdapter().getCount() == 0);
        // Removing the favourite also deletes its mark from the store.
        assertEquals(0, ElementCodec.countMarks());
    }

    @Test
    public void aMessagesMenuMarksItAndReachesItsMark() throws Exception {
        OtherUserActivity[] page = new OtherUserActivity[1];
        View row = firstMessageRow(page);
        row.findViewById(R.id.msgContextMenuImg).performClick();
        // Opening the message's menu already stores one mark, before any entry is chosen.
        assertEquals(1, ElementCodec.countMarks());
        assertTrue(AllMarksTabTest.clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                "К пометке"));
        // "К пометке" starts OtherUserActivity on its marks tab.
        Intent mark = shadowOf(page[0]).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), mark.getComponent().getClassName());
        assertEquals(page[0].getString(R.string.action_marks_with_user), mark.getStringExtra("user_activity"));
    }

    @Test
    public void aPageAskedForATabItDoesNotShowOpensOnItsFirstTab() throws Exception {
        // A phone: the department's page has no marks tab; a tablet (sw600dp) shows it.
        Intent intent = new Intent().putExtra("bundle_param_element", "1:11").putExtra("one_element_start_fragment", "Пометки");
        // On a phone, the department page has no marks tab, so a request for "Пометки" falls back
        // to the info tab.
        final OneElementActivity phone = Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
        StandInSession.await(() -> phone.elementController.getCurrentFragment() instanceof ElementInfoLinks);
        // Changing the qualifiers affects only activities built after this line.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp");
        final OneElementActivity tablet = Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
        // On the tablet the same intent does open the marks tab.
        StandInSession.await(() -> tablet.elementController.getCurrentFragment() instanceof OtherUserMarksFragment);
    }

    @Test
    public void theUserPageMenuPutsTheUserOnTheBlacklist() throws Exception {
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "О пользователе");
        OtherUserActivity activity = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        // Option 10021 is handled (true) and asks for confirmation first.
        assertTrue(activity.processOptionClick(10021));
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // The new id is added after the existing 1005 in the user's server blacklist.
        StandInSession.await(() -> server.dump().contains("\"1001\":[1005,1002]"));
    }

    @Test
    public void tabKeysMapToTheUserOrElementPages() {
        // The activity is built without setup, since only its fragment manager and lifecycle are
        // needed.
        OneElementActivity activity = Robolectric.buildActivity(OneElementActivity.class).get();
        ArrayList<String> order = new ArrayList<>(Arrays.asList("messages_tab", "feed_tab", "info_tab"));
        // The first flag is true for the user page and false for the element page; both use the
        // same three-key order.
        ElementArgs user = new ElementArgs(activity.getSupportFragmentManager(), activity.getLifecycle(), activity,
                true, false, true, false, null, order);
        ElementArgs element = new ElementArgs(activity.getSupportFragmentManager(), activity.getLifecycle(), activity,
                false, false, false, false, null, order);
        // The same keys give different fragments: "messages_tab" is the chat on a user page and
        // OneElementMessagesFragment on an element page.
        assertTrue(user.createFragment(0) instanceof PublicFilesListFragment);
        assertTrue(user.createFragment(2) instanceof UserInfoLinks);
        assertTrue(element.createFragment(0) instanceof OneElementMessagesFragment);
        Fragment info = element.createFragment(2);
        // The element page's info tab is ElementInfoLinks, but not its UserInfoLinks subclass.
        assertTrue(info instanceof ElementInfoLinks && !(info instanceof UserInfoLinks));
        element.setTabOrder(null);
        // With the order set to null, the element page reports two tabs.
        assertEquals(2, element.getItemCount());
    }
}
