/*
 * Sends queued client changes through ServerSync to a StandInServer that is started signed in
 * before each test and stopped after it. Each test makes a change through the app's own code and
 * runs the sync on the test thread. It then checks that the local queue is empty and that the
 * server's dump holds the change.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.counters.ForumMarks;
import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import model.ElementCodec;
import ru.talvovan.app_288000054410.OneNoteActivity;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** The changes the app queues reach the stand-in with the next sync, the server keeps them, and a note's screen hears of its save. */
@RunWith(RobolectricTestRunner.class)
public class SentChangesTest {

    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    /**
     * The query must return at least one row, since getInt reads the first column without checking
     * what moveToFirst returned.
     */
    private static int count(String sql) {
        Cursor c = DatabaseHelper.rawQuery(sql);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void markAllReadStaysReadAfterTheNextSync() {
        ElementCodec news = ElementFactory.create(601, ElementCodec.TYPE_FORUM);
        // Forum 601 starts with one unread item. The read mark must be queued and sent, or the
        // sync would bring the count back to 1.
        assertEquals(1, ForumMarks.getUnreadCount(news));
        ForumMarks.markAllRead(news);
        // The sync writes the server's counts over the local ones.
        assertEquals(ServerResponse.STATUS_OK, ServerSync.run().status);
        assertEquals(0, count("SELECT COUNT(*) FROM pending"));
        assertEquals(0, ForumMarks.getUnreadCount(news));
    }

    @Test
    public void aComplaintAndABlacklistChangeReachTheServerAndTheQueueGoesOn() throws Exception {
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "О пользователе");
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        // The result of option 10020 is toasted at once. Option 10021 opens a confirmation dialog,
        // which exists only after the main looper is idled.
        page.processOptionClick(10020);
        assertEquals("Жалоба отправлена", ShadowToast.getTextOfLatestToast());
        page.processOptionClick(10021);
        ShadowLooper.idleMainLooper();
        // View id 2 of the latest dialog is the button the test clicks. await polls until the dump
        // shows 1002 after 1005 under 1001, so that request has landed before the next change is
        // queued.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        StandInSession.await(() -> server.dump().contains("\"1001\":[1005,1002]"));
        ElementCodec news = ElementFactory.create(601, ElementCodec.TYPE_FORUM);
        // A mark queued after those requests must still be sent and cleared by the next sync,
        // which shows the queue keeps going.
        ForumMarks.markAllRead(news);
        assertEquals(ServerResponse.STATUS_OK, ServerSync.run().status);
        assertEquals(0, count("SELECT COUNT(*) FROM pending"));
        assertEquals(Json.parse("[{\"type\":2,\"id\":1002,\"from\":\"ms_user\"}]"), StandInSession.serverList(server, "complaints/1001"));
        assertEquals(Json.parse("[1005,1002]"), StandInSession.serverList(server, "blacklist/1001"));
        assertEquals(0, ForumMarks.getUnreadCount(news));
    }

    @Test
    public void aNoteEditReachesTheServerAndTheNoteScreenIsTold() {
        Intent intent = new Intent().putExtra("note_id", 1);
        ActivityController<OneNoteActivity> screen = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        ((EditText) screen.get().findViewById(R.id.oneNoteViewText)).setText("Молоко и хлеб");
        // Pausing and stopping the screen is what queues the edited text. The sync must then send
        // it and leave no unsent change rows.
        screen.pause().stop();
        assertEquals(ServerResponse.STATUS_OK, ServerSync.run().status);
        assertEquals(0, count("SELECT COUNT(*) FROM changes WHERE sent = 0"));
        Map<String, Object> notes = Json.object(Json.object(Json.parse(server.dump())).get("notes"));
        Map<String, Object> note = Json.object(Json.array(notes.get("1001")).get(0));
        assertEquals("Молоко и хлеб", Json.object(note.get("params")).get("EL_CONTENT"));
        // The screen's toast comes through the main looper, so it shows only after the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        assertEquals("заметка сохранена на сервере", ShadowToast.getTextOfLatestToast());
    }
}
