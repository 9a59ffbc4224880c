package fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Map;

import app.ui.ProfileStore;
import ru.talvovan.app_288000054410.ActivityEditAdminStartpage;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.OwnWebView;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** The start page tab in its links mode, the admin's settings saved on the server, then its app-URL mode. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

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
    public void linksModeShowsTheCompanyLinksAndOpensOne() {
        ContactsMainMenuActivity activity = StandInSession.openTab("startpage_fragment_code");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        LinearLayout links = activity.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        assertEquals(2, links.getChildCount());
        assertEquals("Сайт компании", ((TextView) links.getChildAt(0)).getText().toString());
        links.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getAddress() + "/web/news", opened.getDataString());
    }

    @Test
    public void appUrlModeOfflineShowsTheErrorAndRetryLoadsThePage() {
        ProfileStore.save("ООО «Пример»", "", "", "/web/portal");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        ContactsMainMenuActivity activity = StandInSession.openTab("startpage_fragment_code");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout).getVisibility());
        assertEquals("Нет соединения", ((TextView) activity.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText)).getText().toString());

        network.setActiveNetworkInfo(connected);
        activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout).getVisibility());
        OwnWebView page = activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertEquals(server.getAddress() + "/web/portal", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void savedAppUrlSettingsSwitchTheStartPageToTheWebPage() throws Exception {
        final ActivityEditAdminStartpage editor = Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();
        final LinearLayout links = editor.findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        StandInSession.await(() -> links.getChildCount() == 2);
        ((RadioButton) editor.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
        ((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("/web/portal");
        editor.onBackPressed();
        StandInSession.await(editor::isFinishing);

        Map<String, Object> account = Json.object(Json.array(Json.object(Json.parse(server.dump())).get("accounts")).get(0));
        assertEquals("/web/portal", account.get("app_url"));
        assertEquals("", account.get("links"));
        ProfileStore.load();
        assertEquals("/web/portal", ProfileStore.getAppUrl());

        ContactsMainMenuActivity activity = StandInSession.openTab("startpage_fragment_code");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        OwnWebView page = activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertEquals(server.getAddress() + "/web/portal", shadowOf(page).getLastLoadedUrl());
    }
}
