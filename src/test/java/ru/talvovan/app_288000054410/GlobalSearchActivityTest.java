/*
 * Covers GlobalSearchActivity started with search type "0" and the query "клуб". It checks that
 * the first page receives the query and shows the server's two matching elements, and that
 * pressing back on that page closes the screen. A third test needs no activity. It saves a
 * FeedMessages row directly, then calls SearchFragment.searchStore with different arguments to see
 * which calls find the row.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.store.FeedMessages;
import app.forums.SearchFragment;
import stubs.server.StandInServer;

/** Job 5: the global search, its elements page asking the server and its stored-messages pages. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {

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
    public void searchingElementsFindsTheClubs() throws Exception {
        // Both extras are strings; the activity hands the query on to its first page.
        Intent intent = new Intent().putExtra("global_search_type", "0").putExtra("global_search_string", "клуб");
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        // The first page is looked up by its fragment tag "f0". The cast fails if another fragment
        // type holds that tag.
        final SearchFragment page = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("f0");
        assertEquals("клуб", page.getSearchText());
        // The list view is found inside the page's view by a helper borrowed from
        // NotificationsAndHistoryTest.
        final android.widget.ListView list = NotificationsAndHistoryTest.findList(page.getView());
        // The results come from the server asynchronously, so the test waits for exactly two of
        // them. The first item's toString is the element's name.
        StandInSession.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Клуб садоводов", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void backOnTheFirstPageLeavesTheSearch() {
        Intent intent = new Intent().putExtra("global_search_type", "0").putExtra("global_search_string", "клуб");
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup().get();
        // Back is pressed while the first page is showing, so the whole activity finishes rather
        // than switching pages.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedChannelMessagesAreSearchedWithinTheParticipant() {
        // The row is written straight into the store, giving searchStore something to find without
        // any server call.
        FeedMessages.Row msg = new FeedMessages.Row();
        msg.elementType = 4;
        msg.elementId = 601;
        msg.ser = 1002;
        msg.num = 4;
        msg.text = "Общее собрание в пятницу";
        msg.save();
        // With first argument 2 and no element key the row is found. Narrowing to element 4:602,
        // which differs from the row's 4:601, drops it. First argument 1 finds nothing for the
        // same text.
        assertEquals(1, SearchFragment.searchStore(2, "собрание", null).size());
        assertEquals(0, SearchFragment.searchStore(2, "собрание", new logging.Logger.ElementKey(4, 602)).size());
        assertEquals(0, SearchFragment.searchStore(1, "собрание", null).size());
    }
}
