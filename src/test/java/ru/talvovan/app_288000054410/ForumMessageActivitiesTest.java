package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.store.FeedMessages;
import stubs.server.StandInServer;

/** Job 3: write a channel message (OneForumMessageActivity) and see a message's edit history. */
@RunWith(RobolectricTestRunner.class)
public class ForumMessageActivitiesTest {

    /**
     * Set anew by each test's signIn, then handed back to StandInSession.stop.
     */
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
    public void aNewChannelMessageGoesToTheServerAndTheStore() throws Exception {
        // The element extra "4:601" names the same element that is read back from
        // FeedMessages.feed(4, 601) below.
        Intent intent = new Intent().putExtra("forum_action_type", "0").putExtra("bundle_param_element", "4:601");
        final OneForumMessageActivity activity = Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.oneForumMessageSubjectValue)).setText("Отпуск");
        ((EditText) activity.findViewById(R.id.oneForumMessageText)).setText("График отпусков готов.");
        activity.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        // Saving happens asynchronously, so the test waits until the activity finishes before it
        // inspects the server or the store.
        StandInSession.await(() -> activity.isFinishing());
        // The server dump holds the message text only if the activity sent it.
        assertTrue(server.dump().contains("График отпусков готов."));
        FeedMessages.Row stored = null;
        for (FeedMessages.Row row : FeedMessages.feed(4, 601)) {
            // The last row whose text matches is kept. If no row matches, stored stays null and
            // the next assertion throws a NullPointerException instead of failing cleanly.
            stored = row.text.equals("График отпусков готов.") ? row : stored;
        }
        assertEquals("Отпуск", stored.subject);
    }

    @Test
    public void theEditHistoryListsTheCurrentVersionFirst() throws Exception {
        // The extras forum_msg_ser_id and forum_msg_num_id pick the message within element 4:601;
        // the search test stores the same pair as ser 1002 and num 4.
        Intent intent = new Intent().putExtra("bundle_param_element", "4:601")
                .putExtra("forum_msg_ser_id", "1002").putExtra("forum_msg_num_id", "4");
        ForumOneMsgChangesActivity activity = Robolectric.buildActivity(ForumOneMsgChangesActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(R.id.forumMsgChangesListView);
        // The history loads asynchronously, so the checks wait for exactly two rows.
        StandInSession.await(() -> list.getAdapter().getCount() == 2);
        // Row 0 is the version that contains "в пятницу" and row 1 is the version that contains "в
        // четверг", which fixes the newest-first order.
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).contains("в пятницу"));
        assertTrue(String.valueOf(list.getAdapter().getItem(1)).contains("в четверг"));
        assertNotNull(activity.getTitle());
    }
}
