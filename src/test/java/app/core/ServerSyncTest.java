/*
 * Starts a StandInServer signed out before each test and stops it after, then calls
 * ServerSync.signIn directly. A good sign-in must make the session active for user 1001. It must
 * also fill every store the app reads: groups, contact 1003 with its group, subscriptions, the
 * user's own forums, added services, account flags and the important notification row. A wrong
 * password must come back as a server error with the server's message and leave the session
 * inactive.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import account.AccountFlags;
import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import app.model.Contact;
import app.state.ElementAccess;
import core.CurrentUser;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;

/** Sign-in and the sync against the stand-in server: the store then holds what the server holds. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInSession.start(false);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    @Test
    public void signInFillsTheStore() {
        ServerResponse response = ServerSync.signIn("anna@example.org", "secret1");
        // response.error is the assert's message, so a failed sign-in shows the server's reason.
        assertEquals(response.error, ServerResponse.STATUS_OK, response.status);
        assertTrue(Logger.isActive());
        assertEquals(1001, CurrentUser.getId());

        ArrayList<ElementCodec> groups = new ArrayList<>();
        ElementFactory.getSource(ElementCodec.TYPE_GROUP).fillElements(groups);
        assertEquals(3, groups.size());
        Contact vera = (Contact) ElementFactory.create(1003, ElementCodec.TYPE_USER);
        assertEquals("Вера Смирнова", vera.getTitle());
        assertTrue(vera.isContact());
        assertEquals(1, vera.getGroup().getId());
        assertEquals("Прочие контакты", vera.getGroup().getTitle());
        // User 1005 must not count as a contact after the sign-in.
        assertFalse(Contact.isInContacts(1005));

        assertTrue(ElementAccess.subscriptions.containsKey(ElementFactory.create(601, ElementCodec.TYPE_FORUM)));
        // Forum 601 must be among the subscriptions and forum 501 among the current user's
        // children; the two lists are checked separately.
        assertTrue(CurrentUser.getCurrent().getChildren().toSet().contains(ElementFactory.create(501, ElementCodec.TYPE_FORUM)));
        assertTrue(ElementAccess.isServiceAdded(ElementFactory.create(701, ElementCodec.TYPE_SERVICE)));
        assertTrue(AccountFlags.isCompanyAccount() && AccountFlags.isCatalogEnabled());
        // The notification row is read straight from SQLite, with important bound as the string
        // "1".
        Cursor c = DatabaseHelper.rawQuery("SELECT text FROM notifications WHERE important = ?", "1");
        assertTrue(c.moveToFirst());
        assertEquals("Вас пригласили в «Закрытый клуб»", c.getString(0));
        c.close();
    }

    @Test
    public void wrongPasswordLeavesTheSessionEmpty() {
        ServerResponse response = ServerSync.signIn("anna@example.org", "wrong");
        assertEquals(ServerResponse.STATUS_SERVER_ERROR, response.status);
        assertEquals("wrong login or password", response.error);
        assertFalse(Logger.isActive());
    }
}
