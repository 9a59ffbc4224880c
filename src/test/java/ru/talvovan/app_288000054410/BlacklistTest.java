package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import java.util.List;

import ru.talvovan.app_288000054410.utils.AppUtils;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** The blacklist against the stand-in (Anna has blacklisted Дарья Козлова, 1005): see, open, take off, clear. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    private List<Object> serverBlacklist() {
        // Parses the dump, takes its "blacklist" object and returns the array stored under the
        // signed-in user's id "1001".
        return Json.array(Json.object(Json.object(Json.parse(server.dump())).get("blacklist")).get("1001"));
    }

    @Test
    public void seeOpenAndTakeAUserOffTheList() throws Exception {
        // Reached from the settings screen's "Чёрный список" row.
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettingsBlackListLayout).performClick();
        // A click under Robolectric only records the started intent, so the screen is built from
        // that intent and gets the same extras.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class, opened).setup().get();
        ListView list = activity.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(1, list.getAdapter().getCount());
        // A row built by getView with a null convertView does not depend on the ListView having
        // been laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Дарья Козлова", ((TextView) row.findViewById(R.id.blacklistUserNameText)).getText().toString());

        row.findViewById(R.id.blacklistUserAvatar).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        // The user page is addressed as "2:1005", that is type 2 and id 1005, and opened on its "О
        // пользователе" tab.
        assertEquals("2:1005", info.getStringExtra("bundle_param_element"));
        assertEquals("О пользователе", info.getStringExtra("user_activity"));

        row.findViewById(R.id.blacklistUserMenuImgBtn).performClick();
        UsersCatalogTest.tapMenu("Убрать из черного списка");
        // The dialog's buttons use their code as view id; 2 is the confirming "Да" button.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // The removal reaches the server in the background, so the test waits for the server list
        // to empty.
        StandInSession.await(() -> serverBlacklist().isEmpty());
        // Idling the main looper runs the callbacks posted after the answer, which update the
        // local id set and the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.blacklistIds.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        // With no rows left, the empty-list layout is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
    }

    @Test
    public void clearTheWholeList() throws Exception {
        // A second entry, 1004, makes the clear cover more than one user; the wait ensures the
        // server holds both before the screen loads.
        AppUtils.setBlacklisted(1004, true);
        StandInSession.await(() -> serverBlacklist().size() == 2);
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        View footer = activity.findViewById(R.id.activityBlacklistMainClearListLayout);
        // The clear-list footer is visible while the list has entries.
        assertEquals(View.VISIBLE, footer.getVisibility());

        activity.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        StandInSession.await(() -> serverBlacklist().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.blacklistIds.isEmpty());
        assertEquals(0, ((ListView) activity.findViewById(R.id.activityBlacklistUsersListView)).getAdapter().getCount());
    }
}
