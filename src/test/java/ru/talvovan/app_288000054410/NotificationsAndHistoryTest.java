/*
 * Robolectric tests for two screens: the notifications screen and the main menu's message-history
 * tab. Each test runs against a server object that StandInSession starts before the test and stops
 * after it. The first test opens an item on the notifications page chosen by an intent extra. It
 * checks the read flag in the local notifications table and in the server's dump, then checks back
 * navigation. The second lists two chats newest first, opens one, and checks that opening another
 * tab drops a row badge from the animator. The third follows unread counts from 2 to 1 after a
 * chat is opened and a sync is run.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.core.ServerResponse;
import app.core.ServerSync;
import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import app.marks.TalvovanNotificationsRepresentationController;
import model.ElementCodec;
import stubs.server.StandInServer;

/** Job 6: browse and open notifications; job 7: the message-history tab and opening a chat, the chats' unread counts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndHistoryTest {

    /**
     * Assigned in signIn and handed to StandInSession.stop afterwards; the first test reads its
     * state through dump().
     */
    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        // true is the value the signed-in tests in this package pass. ScreenEntriesTest passes
        // false when it expects the launcher to open the sign-up instead.
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    @Test
    public void theImportantPageOpensAndOpeningANotificationMarksItRead() throws Exception {
        // The extra value picks the starting page, and the assertion below expects index 1 for it.
        Intent intent = new Intent().putExtra("talvovan_notification_type", "Важные");
        TalvovanNotificationsActivity activity = Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup().get();
        androidx.viewpager2.widget.ViewPager2 pager = activity.findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(1, pager.getCurrentItem());
        // load(true) is called twice. If it returned an empty list, get(0) would throw before the
        // size check runs.
        TalvovanNotificationsRepresentationController.Item item = TalvovanNotificationsRepresentationController.load(true).get(0);
        assertEquals(1, TalvovanNotificationsRepresentationController.load(true).size());
        activity.representationController.open(item);
        // No waiting happens before this query, so open() must have written the read flag to the
        // local table by the time it returns.
        Cursor c = DatabaseHelper.rawQuery("SELECT read FROM notifications WHERE _id = ?", String.valueOf(item.id));
        assertTrue(c.moveToFirst() && c.getInt(0) == 1);
        c.close();
        // The server learns of the read mark later, so the test polls the raw dump text for
        // "read":true instead of asserting at once.
        StandInSession.await(() -> server.dump().contains("\"read\":true"));
        // The jump has no smooth scroll, so the pager is at page 0 at once. onBackPressed
        // returning true means the controller handled back by moving to page 1.
        pager.setCurrentItem(0, false);
        assertTrue(activity.representationController.onBackPressed());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theHistoryTabListsChatsAndOpensOne() throws Exception {
        Intent intent = new Intent().putExtra("start_tab_activity", "messages_history_fragment_code");
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        // The fragment's tag is the same code passed as start_tab_activity.
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("messages_history_fragment_code");
        // The list has no id lookup here, so findList searches the fragment's view tree for it.
        final ListView list = findList(tab.getView());
        // The adapter fills asynchronously; the test waits until both chats are in it.
        StandInSession.await(() -> list.getAdapter().getCount() == 2);
        app.adapter.MessageItem newest = (app.adapter.MessageItem) list.getAdapter().getItem(0);
        // Rows are ordered by dateBase, newest first. The >= comparison lets two chats with equal
        // dates pass.
        assertTrue(newest.dateBase >= ((app.adapter.MessageItem) list.getAdapter().getItem(1)).dateBase);
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The extra joins 2 and the chat user's id with a colon, the same form the third test
        // builds by hand as "2:1002".
        assertEquals("2:" + newest.chatUserId, started.getStringExtra("bundle_param_element"));
        assertTrue(started.getComponent().getClassName().endsWith("OtherUserActivity"));
        // Another tab: the rows' unread badges leave the badge animator with the list.
        shadowOf(Looper.getMainLooper()).idle();
        // The first row's tag is the object looked up in the animator's target set under key 333,
        // before and after the tab change.
        Object badge = list.getChildAt(0).getTag();
        assertTrue(app.ui.AnimatorManager.targets.get(333).contains(badge));
        activity.openTab("contacts_fragment_code", null, false, false, "test");
        assertFalse(app.ui.AnimatorManager.targets.get(333).contains(badge));
    }

    @Test
    public void unreadChatsAreCountedUntilTheChatIsRead() throws Exception {
        // openTab returns the main activity with the given tab already open.
        ContactsMainMenuActivity main = StandInSession.openTab("messages_history_fragment_code");
        // Before any chat is read, both counters on the main activity report the two chats.
        assertEquals(2, main.getHistoryMessagesCount());
        assertEquals(2, main.getNewMessagesCount());
        TextView tabBadge = ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).getCustomView().findViewById(R.id.tabWithNumberCountText);
        // Advancing the main looper by 100 ms lets badge updates posted with a delay run before
        // the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("2", tabBadge.getText().toString());
        // User 1002 starts with one unread item in slot 1; the last line expects 0 after the sync.
        assertEquals(1, ElementFactory.create(1002, ElementCodec.TYPE_USER).getUnreadCount(1));
        // "Переписка" selects the tab the user page opens on; the wait below expects it to show a
        // PublicFilesListFragment.
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "Переписка");
        final OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        StandInSession.await(() -> page.tabsController.getCurrentFragment() instanceof app.forums.PublicFilesListFragment);
        final app.forums.PublicFilesListFragment chat = (app.forums.PublicFilesListFragment) page.tabsController.getCurrentFragment();
        // Both messages of the chat must be loaded before the unread count is checked.
        StandInSession.await(() -> chat.items.size() == 2);
        // The page still counts one unread chat here. The main activity's counts are only expected
        // to drop after the sync below returns STATUS_OK.
        assertEquals(1, page.getUnreadChatsCount());
        assertEquals(ServerResponse.STATUS_OK, ServerSync.run().status);
        assertEquals(1, main.getHistoryMessagesCount());
        assertEquals(1, main.getNewMessagesCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1", tabBadge.getText().toString());
        assertEquals(0, ElementFactory.create(1002, ElementCodec.TYPE_USER).getUnreadCount(1));
    }

    /**
     * Searches depth first, in child order, and returns the first ListView found. It returns null
     * when there is none, including when view itself is null, because instanceof is then false.
     */
    static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
