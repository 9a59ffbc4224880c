package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.core.ServerSync;
import app.forums.ForumsFragmentTest;
import app.ui.ProfileStore;
import ru.talvovan.app_288000054410.ActivityEditAdminStartpage;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.OwnWebView;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/**
 * The start page tab in its links mode, the admin's settings saved on the server and shown when the tab is back, a
 * refused save, the links' font colour, then its app-URL mode.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    /**
     * A new server for each test; its address prefixes every URL the tab is expected to open.
     */
    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        // Started fresh here for each test and stopped again in stopServer.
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
        // Clicking the second link starts an activity whose data is that link's path joined to the
        // server address.
        links.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getAddress() + "/web/news", opened.getDataString());
    }

    @Test
    public void appUrlModeOfflineShowsTheErrorAndRetryLoadsThePage() {
        // The fourth field is the app URL; with it set, the tab runs in its app-URL mode.
        ProfileStore.save("ООО «Пример»", "", "", "/web/portal", "");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored before the retry.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // No active network, so the tab must show its error instead of loading the page.
        network.setActiveNetworkInfo(null);
        ContactsMainMenuActivity activity = StandInSession.openTab("startpage_fragment_code");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout).getVisibility());
        assertEquals("Нет соединения", ((TextView) activity.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText)).getText().toString());

        // Once the network is back, Retry hides the error and loads the app URL resolved against
        // the server address.
        network.setActiveNetworkInfo(connected);
        activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout).getVisibility());
        OwnWebView page = activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertEquals(server.getAddress() + "/web/portal", shadowOf(page).getLastLoadedUrl());
    }

    /** The main screen on the start page tab and the start-page editor opened from its main menu, settings loaded. */
    private ActivityEditAdminStartpage openEditor(ActivityController<ContactsMainMenuActivity> main) throws Exception {
        // The menu item starts the editor as a separate activity, so the intent it sent is read
        // next.
        ForumsFragmentTest.mainMenu(main.get(), "Настройки стартовой страницы");
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing and stopping the main screen mirrors it going to the background, and lets a test
        // restart and resume it later.
        main.pause().stop();
        // The editor is built from the very intent the menu produced, so any extras it carries
        // reach the editor.
        final ActivityEditAdminStartpage editor = Robolectric.buildActivity(ActivityEditAdminStartpage.class, intent).setup().get();
        // The loaded settings tick the platforms (unticked in the layout).
        final CheckBox android = editor.findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        // Waiting here means later edits are made on top of the settings loaded from the server.
        StandInSession.await(android::isChecked);
        return editor;
    }

    /**
     * Builds the main screen opened straight on the start page tab, then idles the main looper so
     * that work the tab posted during setup has run before the caller looks at its views.
     */
    private static ActivityController<ContactsMainMenuActivity> startTab() {
        ActivityController<ContactsMainMenuActivity> main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra("start_tab_activity", "startpage_fragment_code")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void savedAppUrlSettingsSwitchTheStartPageToTheWebPage() throws Exception {
        ActivityController<ContactsMainMenuActivity> main = startTab();
        // Before anything is saved, the tab shows its default links mode.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        ActivityEditAdminStartpage editor = openEditor(main);
        ((RadioButton) editor.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
        ((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("/web/portal");
        // Back saves the settings; the editor finishes only after the server has accepted them.
        editor.onBackPressed();
        StandInSession.await(editor::isFinishing);

        // The server dump is JSON; the first account holds the saved start page settings.
        Map<String, Object> account = Json.object(Json.array(Json.object(Json.parse(server.dump())).get("accounts")).get(0));
        assertEquals("/web/portal", account.get("app_url"));
        // Choosing the app URL mode leaves the links empty.
        assertEquals("", account.get("links"));

        // Back on the main screen, the tab shows the web page at once.
        ContactsMainMenuActivity activity = main.restart().resume().get();
        // The idle lets the tab refresh after resuming before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        OwnWebView page = activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertEquals(server.getAddress() + "/web/portal", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aRefusedSaveLetsBackLeaveTheEditor() throws Exception {
        ServerSync.signIn("boris@example.org", "secret2"); // not an admin of the company
        ActivityEditAdminStartpage editor = openEditor(startTab());
        ((EditText) editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit)).setText("Портал");
        // The server refuses the save, so the editor shows the server's message in a toast and
        // stays open.
        editor.onBackPressed();
        StandInSession.await(() -> "Настройки не сохранены: access denied".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
        // A second back is allowed to leave the editor despite the failed save.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editsAfterARefusedSaveSurviveTheEditorResuming() throws Exception {
        ServerSync.signIn("boris@example.org", "secret2"); // not an admin of the company
        ActivityEditAdminStartpage editor = openEditor(startTab());
        EditText name = editor.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        name.setText("Портал");
        editor.onBackPressed();
        StandInSession.await(() -> "Настройки не сохранены: access denied".equals(ShadowToast.getTextOfLatestToast()));
        // Edited again after the refusal and before the pause and resume below.
        name.setText("Портал компании");
        // The editor is paused and resumed, as when the user comes back from the image picker.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(editor);
        instrumentation.callActivityOnResume(editor);
        // This gives any reload on resume time to overwrite the field; the assertion then checks
        // that it did not.
        StandInSession.waitFor(() -> !"Портал компании".equals(name.getText().toString()));
        assertEquals("Портал компании", name.getText().toString());
    }

    @Test
    public void thePickedFontColourColoursTheLinks() throws Exception {
        ActivityEditAdminStartpage editor = openEditor(startTab());
        // Opens the colour picker dialog from the font colour button.
        editor.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.colorPickerDialogRedEdit)).setText("229");
        ((EditText) picker.findViewById(R.id.colorPickerDialogGreenEdit)).setText("57");
        ((EditText) picker.findViewById(R.id.colorPickerDialogBlueEdit)).setText("53");
        // Red 229, green 57 and blue 53 are hex E5, 39 and 35, the colour checked at the end; OK
        // applies it in the editor.
        picker.findViewById(R.id.colorPickerDialogBtnOk).performClick();
        // Back saves the colour along with the other settings.
        editor.onBackPressed();
        StandInSession.await(editor::isFinishing);

        // A fresh main screen on the tab reads the saved settings, so its links carry the picked
        // colour.
        LinearLayout links = startTab().get().findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        assertEquals(Color.parseColor("#E53935"), ((TextView) links.getChildAt(0)).getCurrentTextColor());
    }
}
