package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.ServerSync;
import model.ElementCodec;
import ru.talvovan.app_288000054410.utils.OwnWebView;
import stubs.server.StandInServer;

/** Vera's account runs in services mode and app-settings mode: the server's settings fill the tabs and follow its changes. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsModesTest {

    private StandInServer server;

    @Before
    public void signInAsVera() throws Exception {
        server = StandInSession.start(false);
        // Here the sign-in is a separate call made after the session starts, so the settings the
        // tabs read are Vera's.
        ServerSync.signIn("vera@example.org", "secret3");
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    /**
     * Reads the adapter in its own order and casts each item to ElementCodec. An item of another
     * type throws ClassCastException, and an empty adapter gives an empty list.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((ElementCodec) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** The server's settings changed as its operator would, then the next sync. */
    private void changeSettings(String settings) {
        // Only this account's settings change on the server; the JSON string is passed as it
        // stands.
        server.setAppSettings("vera@example.org", settings);
        // The sync is what brings the new settings into the app; until it does, the tabs keep
        // showing the old ones.
        ServerSync.run();
    }

    @Test
    public void servicesModeListsTheSettingsServicesInTheChannelsAndServicesTabs() throws Exception {
        ContactsMainMenuActivity activity = StandInSession.openTab("forums_fragment_code");
        ListView channels = activity.findViewById(R.id.forumsListView);
        // Both tabs list the same two services from the starting data, in this order.
        assertEquals(Arrays.asList("Календарь", "Склад"), titles(channels));
        assertEquals(Arrays.asList("Календарь", "Склад"),
                titles(StandInSession.openTab("services_fragment_code").findViewById(R.id.servicesView)));

        // Keeping only "3:703" leaves "Склад", so that key is the Склад service and the calendar
        // service drops out.
        changeSettings("{\"services\": [\"3:703\"]}");
        // The ListView captured before the change is the one polled, so the tab must update its
        // list in place.
        StandInSession.await(() -> titles(channels).equals(Arrays.asList("Склад")));
    }

    @Test
    public void appSettingsModeLoadsTheSettingsStartPage() throws Exception {
        ContactsMainMenuActivity activity = StandInSession.openTab("startpage_fragment_code");
        OwnWebView page = activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        // The start page is the server address followed by the settings' app_url path,
        // "/web/calendar" in the starting data.
        assertEquals(server.getAddress() + "/web/calendar", shadowOf(page).getLastLoadedUrl());

        // With homepage_mode 1 and app_url "/web/stock", the page is expected to load the server
        // address plus "/web/stock".
        changeSettings("{\"homepage_mode\": 1, \"title\": \"Склад\", \"app_url\": \"/web/stock\"}");
        StandInSession.await(() -> (server.getAddress() + "/web/stock").equals(shadowOf(page).getLastLoadedUrl()));
    }
}
