package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ServerResponse;
import app.core.ServerSync;
import app.elements.ElementFactory;
import app.state.ElementAccess;
import app.ui.Settings;
import model.ElementCodec;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** Adding a service: the services the server offers, a search among them, a tap adds one on the server and in the store. */
@RunWith(RobolectricTestRunner.class)
public class AddApplicationActivityTest {

    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start("stubs/server/data.json", 0);
        Settings.setServerAddress(server.getAddress());
        ElementFactory.clear();
        assertEquals(ServerResponse.STATUS_OK, ServerSync.signIn("anna@example.org", "secret1").status);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void searchedServiceIsAddedWithATap() throws Exception {
        AddApplicationActivity activity = Robolectric.buildActivity(AddApplicationActivity.class).setup().get();
        final ListView available = activity.findViewById(R.id.addApplicationAvailableAppsListView);
        await(() -> available.getAdapter().getCount() == 1);

        ((EditText) activity.findViewById(R.id.addApplicationSearchText)).setText("скл");
        final ListView found = activity.findViewById(R.id.addApplicationCurrentSearchListView);
        await(() -> found.getAdapter().getCount() == 1);
        found.getAdapter().getView(0, null, found).findViewById(R.id.applicationItemClickLayout).performClick();
        await(() -> found.getAdapter().getCount() == 0);

        List<Object> services = Json.array(Json.object(Json.object(Json.parse(server.dump())).get("services")).get("1001"));
        assertTrue(services.contains("3:703"));
        assertTrue(ElementAccess.isServiceAdded(ElementFactory.create(703, ElementCodec.TYPE_SERVICE)));
        assertEquals("Сервис «Склад» добавлен", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
