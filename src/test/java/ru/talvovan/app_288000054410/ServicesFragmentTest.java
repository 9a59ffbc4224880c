/*
 * Tests the services tab for a signed-in user. Before each test it opens the tab and takes its
 * list. The helpers read a row's name from the adapter and build a row view for clicking. They
 * also parse the server dump into the user's services list, whose entries look like "3:702".
 * Launching a row or its icon opens a web page for the service or its editor, titled with the
 * service name. The row menu moves a service up or removes it, and both changes are checked on the
 * server.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.elements.ElementFactory;
import app.model.ApplicationModel;
import app.state.ElementAccess;
import app.ui.MessageActions;
import app.user.MessageCodes;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** The services tab: the user's services by priority, launching one and its editor under its name, moving one up and removing one on the server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesFragmentTest {

    private StandInServer server;
    private ContactsMainMenuActivity activity;
    private ListView list;

    @Before
    public void openServicesTab() throws Exception {
        server = StandInSession.start(true);
        activity = StandInSession.openTab("services_fragment_code");
        list = activity.findViewById(R.id.servicesView);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    /**
     * Reads the name from the adapter's item, not from a view.
     */
    String name(int position) {
        return ((ApplicationModel.ApplicationItem) list.getAdapter().getItem(position)).name;
    }

    /**
     * Builds a fresh row view on each call, so clicks go through the listeners the adapter sets.
     */
    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    List<Object> serverServices() {
        // The dump is parsed as JSON: "services" holds an array per user id, here "1001".
        return Json.array(Json.object(Json.object(Json.parse(server.dump())).get("services")).get("1001"));
    }

    /** The name in the bar of the web page the intent opens. */
    static String barName(Intent intent) {
        // Builds the page from the intent only to read the name its bar shows.
        WebAppUrlActivity page = Robolectric.buildActivity(WebAppUrlActivity.class, intent).setup().get();
        return ((TextView) page.findViewById(R.id.AppBarUserName)).getText().toString();
    }

    @Test
    public void launchesTheServiceAndOpensItsEditorUnderItsName() {
        // The two services come in priority order, Календарь first.
        assertEquals(Arrays.asList("Календарь", "Заявки"), Arrays.asList(name(0), name(1)));
        row(0).findViewById(R.id.serviceItemMainLayout).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(server.getAddress() + "/web/calendar", launched.getStringExtra("web_app_start_url_param"));
        assertEquals("Календарь", barName(launched));
        row(1).findViewById(R.id.serviceItemIconImage).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // The icon opens the editor URL for the service with type 3 and id 702, while the bar
        // keeps the service's own name.
        assertEquals(server.getAddress() + "/web/service/edit?type=3&id=702", editor.getStringExtra("web_app_start_url_param"));
        assertEquals("Заявки", barName(editor));
        // After a message with code 66 and MessageCodes.ACTIVITY is sent and the looper drained,
        // the order must stay unchanged.
        MessageActions.send(66, MessageCodes.ACTIVITY, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Календарь", "Заявки"), Arrays.asList(name(0), name(1)));
    }

    @Test
    public void movesAServiceUpAndRemovesOneOnTheServer() throws Exception {
        row(1).findViewById(R.id.serviceItemMenuImage).performClick();
        StandInSession.tapMenu("Переместить выше");
        // The server's order changes asynchronously, so the test waits until "3:702" comes first
        // before checking the local list.
        StandInSession.await(() -> serverServices().indexOf("3:702") == 0);
        assertEquals("Заявки", name(0));

        row(1).findViewById(R.id.serviceItemMenuImage).performClick();
        StandInSession.tapMenu("Удалить сервис");
        // Clicks the view with id 2 in the latest dialog. The test then waits for service 701 to
        // be dropped locally, and it must also be gone from the server's list.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        StandInSession.await(() -> !ElementAccess.isServiceAdded(ElementFactory.create(701, 3)));
        assertFalse(serverServices().contains("3:701"));
        // Only one service is left in the list.
        assertEquals(1, list.getAdapter().getCount());
    }
}
