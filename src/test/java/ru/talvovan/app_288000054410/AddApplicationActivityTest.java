package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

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

/** Adding a service: the services the server offers, a search among them, a tap adds one on the server and in the store. */
@RunWith(RobolectricTestRunner.class)
public class AddApplicationActivityTest {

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
    public void searchedServiceIsAddedWithATap() throws Exception {
        AddApplicationActivity activity = Robolectric.buildActivity(AddApplicationActivity.class).setup().get();
        final ListView available = activity.findViewById(R.id.addApplicationAvailableAppsListView);
        // The server offers a single service; the list fills asynchronously, hence the wait.
        StandInSession.await(() -> available.getAdapter().getCount() == 1);

        ((EditText) activity.findViewById(R.id.addApplicationSearchText)).setText("скл");
        final ListView found = activity.findViewById(R.id.addApplicationCurrentSearchListView);
        // The typed text filters the search list down to the one matching service.
        StandInSession.await(() -> found.getAdapter().getCount() == 1);
        // The row is built through the adapter, and the tap goes to its inner click layout.
        found.getAdapter().getView(0, null, found).findViewById(R.id.applicationItemClickLayout).performClick();
        // The added service drops out of the search results.
        StandInSession.await(() -> found.getAdapter().getCount() == 0);

        // The server keeps added services in lists by key; the list under 1001 must now hold the
        // new service's key.
        List<Object> services = Json.array(Json.object(Json.object(Json.parse(server.dump())).get("services")).get("1001"));
        assertTrue(services.contains("3:703"));
        // The local store must also report service 703 as added.
        assertTrue(ElementAccess.isServiceAdded(ElementFactory.create(703, ElementCodec.TYPE_SERVICE)));
        assertEquals("Сервис «Склад» добавлен", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
