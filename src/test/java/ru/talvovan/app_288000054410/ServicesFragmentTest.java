package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ServerResponse;
import app.core.ServerSync;
import app.elements.ElementFactory;
import app.model.ApplicationModel;
import app.state.ElementAccess;
import app.ui.Settings;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** The services tab: the user's services by priority, launching one, its editor, moving one up and removing one on the server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesFragmentTest {

    private StandInServer server;
    private ContactsMainMenuActivity activity;
    private ListView list;

    @Before
    public void openServicesTab() throws Exception {
        server = StandInServer.start("stubs/server/data.json", 0);
        Settings.setServerAddress(server.getAddress());
        ElementFactory.clear();
        assertEquals(ServerResponse.STATUS_OK, ServerSync.signIn("anna@example.org", "secret1").status);
        Intent intent = new Intent().putExtra("start_tab_activity", "services_fragment_code");
        activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.servicesView);
    }

    @After
    public void stopServer() {
        // The app keeps its open menu and dialog in static fields: close them before the next test.
        app.ui.PopupMenu.dismiss(false);
        android.app.Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            open.dismiss();
        }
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

    String name(int position) {
        return ((ApplicationModel.ApplicationItem) list.getAdapter().getItem(position)).name;
    }

    View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    List<Object> serverServices() {
        return Json.array(Json.object(Json.object(Json.parse(server.dump())).get("services")).get("1001"));
    }

    static void tapMenu(String text) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(window.getContentView(), text);
        assertNotNull("no menu item " + text, item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        if (v.getId() == R.id.contextMenuItemLayoutTotalLayout
                && text.equals(((TextView) v.findViewById(R.id.contextMenuItemLayoutText)).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void launchesTheServiceAndOpensItsEditor() {
        assertEquals(Arrays.asList("Календарь", "Заявки"), Arrays.asList(name(0), name(1)));
        row(0).findViewById(R.id.serviceItemMainLayout).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("/web/calendar", launched.getStringExtra("web_app_start_url_param"));
        row(1).findViewById(R.id.serviceItemIconImage).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getAddress() + "/web/service/edit?type=3&id=702", editor.getStringExtra("web_app_start_url_param"));
    }

    @Test
    public void movesAServiceUpAndRemovesOneOnTheServer() throws Exception {
        row(1).findViewById(R.id.serviceItemMenuImage).performClick();
        tapMenu("Переместить выше");
        await(() -> serverServices().indexOf("3:702") == 0);
        assertEquals("Заявки", name(0));

        row(1).findViewById(R.id.serviceItemMenuImage).performClick();
        tapMenu("Удалить сервис");
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        await(() -> !ElementAccess.isServiceAdded(ElementFactory.create(701, 3)));
        assertFalse(serverServices().contains("3:701"));
        assertEquals(1, list.getAdapter().getCount());
    }
}
