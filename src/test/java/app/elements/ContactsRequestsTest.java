package app.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.ServerRequest;
import app.core.ServerResponse;
import model.ElementCodec;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;

/** A group request the server refuses: the failed response reaches the screen's handler as message 15. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRequestsTest {

    private StandInServer server;
    private ServerResponse received;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 15) {
                received = (ServerResponse) msg.obj;
            }
        }
    };

    @Before
    public void signIn() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    private ServerResponse awaitResponse() throws InterruptedException {
        for (int i = 0; i < 200 && received == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no response", received);
        return received;
    }

    @Test
    public void deletingAnUnknownGroupGivesAFailedResponse() throws Exception {
        ServerRequest request = ContactsRequests.deleteGroup(new ElementCodec.ContactGroup(99, "нет такой"), handler, null);
        ServerResponse response = awaitResponse();
        assertTrue(request.equals(response));
        assertEquals(ServerResponse.STATUS_SERVER_ERROR, response.status);
        assertEquals("contact group not found", response.error);
        assertEquals(3, ElementFactory.getSource(ElementCodec.TYPE_GROUP).toList().size());
    }
}
