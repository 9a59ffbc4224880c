/*
 * Drives the channels tab of ContactsMainMenuActivity under Robolectric against the server that
 * StandInSession.start brings up. It checks the list order, opening a channel, the manual sort
 * menu, mark-all-read, joining and unsubscribing. openChannelsTab runs before each test and resets
 * both the stored pin and position columns and the in-memory ForumMarks.pinned set before opening
 * the tab, so every test starts from the default order; stopServer ends the session afterwards.
 * The static helpers mainMenu, tapMainMenu and findList find and tap entries in the popup main
 * menu, and title and row read the list's adapter directly.
 */
package app.forums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.counters.ForumMarks;
import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import core.CurrentUser;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** The channels tab on the user's synced channels: the list, opening one, moving one, joining a group on the server. */
@RunWith(RobolectricTestRunner.class)
public class ForumsFragmentTest {

    /**
     * Kept so that stopServer can stop it and the join and unsubscribe tests can read
     * server.dump().
     */
    private StandInServer server;
    private ContactsMainMenuActivity activity;
    private ListView list;

    @Before
    public void openChannelsTab() throws Exception {
        server = StandInSession.start(true);
        // The store outlives a test: no channel pinned or placed by hand yet.
        DatabaseHelper.db().execSQL("UPDATE forum_state SET pinned = 0, position = -1");
        // Reset together with the table, so the in-memory pins and the stored pins both start
        // empty.
        ForumMarks.pinned.clear();
        // Opened only after the reset, so the list it builds shows the default order.
        activity = StandInSession.openTab("forums_fragment_code");
        list = activity.findViewById(R.id.forumsListView);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    /** Opens the main menu with its button and taps the entry with the title. */
    public static void mainMenu(ContactsMainMenuActivity activity, String title) {
        // The click only shows the popup; tapMainMenu then looks up the latest popup window and
        // taps the entry.
        activity.findViewById(R.id.main_menu_button).performClick();
        tapMainMenu(title);
    }

    /** Taps the entry with the title in the open main menu. */
    static void tapMainMenu(String title) {
        // Runs the queued main-looper work so the popup is shown before getLatestPopupWindow reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The adapter items are MenuItems, and String.valueOf turns their CharSequence title
            // into a String for the equals check.
            if (title.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // Passes no row view; position and id are both i.
                items.performItemClick(null, i, i);
                // Idled again so the item click's handling is done before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A renamed or missing entry fails the test here instead of letting it go on silently.
        throw new AssertionError("no main menu entry " + title);
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when there is
     * none.
     */
    static ListView findList(View v) {
        // The loop stops at non-groups and at a ListView itself, so it never descends into a
        // list's own rows. For example, with a FrameLayout that holds a ListView, i=0 recurses
        // into the ListView, which skips the loop and returns itself.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Reached when v is a leaf or a ListView, or when none of its children held one.
        return v instanceof ListView ? (ListView) v : null;
    }

    String title(int position) {
        // Casts to ElementCodec, because the channel adapter's items are ElementCodec.
        return ((ElementCodec) list.getAdapter().getItem(position)).getTitle();
    }

    View row(int position) {
        // Passes no recycled view, so every call builds a new row, and clicks on it go through the
        // adapter's own listeners.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsTheChannelsPriorityFirstAndOpensOne() {
        // The synced data holds two channels, and the priority channel comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Новости компании", title(0));
        assertEquals("Клуб садоводов", title(1));
        row(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getComponent().getClassName().endsWith(".OneElementActivity"));
        // The extra names the channel that was tapped at row 1.
        assertEquals("4:501", opened.getStringExtra("bundle_param_element"));
    }

    @Test
    public void anEmptyListOffersToAddChannels() {
        // Clears the database, the element cache and the pins, then opens a second activity that
        // has no channels; the activity from openChannelsTab goes unused.
        DatabaseHelper.deleteAllData();
        ElementFactory.clear();
        ForumMarks.pinned.clear();
        ContactsMainMenuActivity empty = StandInSession.openTab("forums_fragment_code");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.forumsNoForumsLayout).getVisibility());
        // This click opens the main menu popup itself, so tapMainMenu is called directly instead
        // of mainMenu.
        empty.findViewById(R.id.forumsNoForumsAddForumLayout).performClick();
        tapMainMenu("Добавить канал");
        assertTrue(shadowOf(empty).getNextStartedActivity().getComponent().getClassName().endsWith(".ManageForumsActivity"));
    }

    @Test
    public void manualOrderStartsFromTheDefaultOrderShown() {
        // The order is recorded before manual sorting is switched on, which must keep that order.
        List<String> shown = List.of(title(0), title(1));
        mainMenu(activity, "Сортировка каналов");
        assertEquals(shown, List.of(title(0), title(1)));
    }

    @Test
    public void manualOrderMovesAChannelAndRefusesAMoveAcrossPinned() {
        mainMenu(activity, "Сортировка каналов");
        assertEquals("Каналы: ручная сортировка", ShadowToast.getTextOfLatestToast());
        // The item is held so the list can be compared against it after the move.
        ElementCodec second = (ElementCodec) list.getAdapter().getItem(1);
        row(1).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
        StandInSession.tapMenu("Переместить в списке");
        StandInSession.tapMenu("В начало списка");
        assertEquals(second, list.getAdapter().getItem(0));
        // The stored order for the moved channel is position 0.
        assertEquals(0, ForumMarks.getOrder(second).position);

        row(0).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
        // Pins the channel that is now first, so the next move would cross from a pinned channel
        // to an unpinned one.
        StandInSession.tapMenu("Закрепить");
        row(0).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
        StandInSession.tapMenu("Переместить в списке");
        StandInSession.tapMenu("Ниже");
        assertEquals("Нельзя перемещать каналы с разной закрепленностью!", ShadowToast.getTextOfLatestToast());
        // The refused move leaves the order as it was.
        assertEquals(second, list.getAdapter().getItem(0));
    }

    @Test
    public void markingAllReadClearsTheSyncedUnreadCount() {
        // The sync gave Новости компании one unread message (Борис's, important).
        ElementCodec news = (ElementCodec) list.getAdapter().getItem(0);
        assertEquals(1, ForumMarks.getUnreadCount(news));
        row(0).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
        StandInSession.tapMenu("Отметить всё прочитанным");
        assertEquals(0, ForumMarks.getUnreadCount(news));
        // The important-unread count is cleared along with the plain unread count.
        assertEquals(0, ForumMarks.getImportantUnread(news));
    }

    @Test
    public void joiningAGroupGoesToTheServerAndTheStore() throws Exception {
        row(0).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
        StandInSession.tapMenu("Вступить");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirms the join in the dialog that the menu entry opened.
        dialog.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        // The server call finishes asynchronously, so the test waits for the success toast before
        // reading the dump.
        StandInSession.await(() -> "Вступление прошло успешно".equals(ShadowToast.getTextOfLatestToast()));
        // The dump is parsed as JSON and the list under memberships, then "1001", is read.
        List<Object> memberships = Json.array(Json.object(Json.object(Json.parse(server.dump())).get("memberships")).get("1001"));
        assertTrue(memberships.contains("4:601"));
        // Besides the server, the local CurrentUser now also reports membership.
        assertTrue(CurrentUser.getCurrent().isMember(ElementCodec.TYPE_FORUM, 601));
    }

    @Test
    public void unsubscribingDropsTheChannelHereAndOnTheServer() throws Exception {
        row(0).findViewById(R.id.forumOneItemPopupMenuBtn).performClick();
        StandInSession.tapMenu("Отписаться от канала");
        // Clicks the dialog view whose id is 2.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // The list drops the channel at once, before the server has answered.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Клуб садоводов", title(0));
        // Waits for the unsubscribe toast, so the server dump that follows reflects the change.
        StandInSession.await(() -> "Каналы: Отписка от канала прошла успешно".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Json.array(Json.object(Json.object(Json.parse(server.dump())).get("subscriptions")).get("1001")).contains("4:601"));
    }
}
