package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.elements.ElementFactory;
import app.state.ElementAccess;
import model.ElementCodec;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** Managing channels: the channels the server offers, subscribing to one with a tap, starting a new one. */
@RunWith(RobolectricTestRunner.class)
public class ManageForumsActivityTest {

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
     * Inflates a fresh row for the position each time, passing null as the recycled view. It
     * returns the text of the row's state label, so repeated calls see the adapter's current data.
     */
    static String state(ListView channels, int position) {
        View row = channels.getAdapter().getView(position, null, channels);
        return ((TextView) row.findViewById(R.id.manageForumsItemStateText)).getText().toString();
    }

    @Test
    public void subscribesToAChannelAndStartsANewOne() throws Exception {
        ManageForumsActivity activity = Robolectric.buildActivity(ManageForumsActivity.class).setup().get();
        final ListView channels = activity.findViewById(R.id.manageForumsAvailableForumsListView);
        // Channels load asynchronously from the server, so the test waits for all three.
        StandInSession.await(() -> channels.getAdapter().getCount() == 3);
        assertEquals("Подписаться", state(channels, 2));
        // The click goes to a newly built row view rather than to the list item, so the row's own
        // click handler is what subscribes.
        channels.getAdapter().getView(2, null, channels).performClick();
        // The label changes only after the subscription completes, so the test polls it.
        StandInSession.await(() -> "Вы подписаны".equals(state(channels, 2)));
        assertTrue(ElementAccess.isSubscribed(ElementFactory.create(602, ElementCodec.TYPE_FORUM)));
        // The dump is parsed as JSON. The subscriptions object is keyed by "1001", and that key's
        // array must contain "4:602" once the tap has gone through.
        List<Object> subscriptions = Json.array(Json.object(Json.object(Json.parse(server.dump())).get("subscriptions")).get("1001"));
        assertTrue(subscriptions.contains("4:602"));

        activity.findViewById(R.id.manageForumsAddBtnLayout).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebAddTalvovanOrgCommunityActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getAddress() + "/web/channel/new", page.getStringExtra("web_app_start_url_param"));
    }
}
