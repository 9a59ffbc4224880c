package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

/** Job 5: a community is created, renamed and users are invited to it, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serverElement(String title) {
        for (Object e : StandInSession.serverList(server, "elements")) {
            if (title.equals(((Map<String, Object>) e).get("title"))) {
                return (Map<String, Object>) e;
            }
        }
        return null;
    }

    @Test
    public void communityIsCreatedAndRenamed() throws Exception {
        CreateTalvovanCommunityActivity create = Robolectric.buildActivity(CreateTalvovanCommunityActivity.class).setup().get();
        create.findViewById(R.id.talvovanCreateCommnunityNewTypeText).performClick();
        // Pressing OK with the name still empty only shows the toast "Не задано название".
        create.findViewById(R.id.talvovanCreateCommunityOkText).performClick(); // no name yet
        StandInSession.await(() -> "Не задано название".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) create.findViewById(R.id.talvovanCreateCommunityNameEditText)).setText("Клуб шахматистов");
        create.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        View done = create.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        // The done panel is shown once the server has answered the creation.
        StandInSession.waitFor(() -> done.getVisibility() == View.VISIBLE);

        Map<String, Object> community = serverElement("Клуб шахматистов");
        // The minitel is the short name the server gave the community, and it forms the tail of
        // the address "portal.example/<minitel>".
        String minitel = (String) community.get("minitel");
        TextView address = create.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        assertTrue(address.getText().toString().contains("portal.example/" + minitel));

        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        ShadowActivity.IntentForResult rename = shadowOf(create).getNextStartedActivityForResult();
        // The rename screen starts from the current short name.
        assertEquals(minitel, rename.intent.getStringExtra("community_initial_name"));
        // The rename screen is built from the recorded intent, since Robolectric does not start it
        // on its own.
        ChangeTalvovanCommunityNameActivity change = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, rename.intent).setup().get();
        ((EditText) change.findViewById(R.id.changeCommunityNameEdit)).setText("chess");
        change.findViewById(R.id.changeCommunityNameBtnSave).performClick();
        // Saving finishes the screen once the server has answered; RESULT_OK is checked only after
        // that.
        StandInSession.waitFor(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        // Results between separately built activities are not delivered automatically, so the
        // rename's result intent is passed to the create screen by hand.
        shadowOf(create).receiveResult(rename.intent, Activity.RESULT_OK, shadowOf(change).getResultIntent());
        assertTrue(address.getText().toString().contains("portal.example/chess"));
        // The new short name is on the server too, still under the same title.
        assertEquals("chess", serverElement("Клуб шахматистов").get("minitel"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void usersAreInvited() throws Exception {
        Intent intent = new Intent().putExtra("community_id_param", 501);
        InviteUsersToTalvovanCommunityActivity invite = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        EditText user = invite.findViewById(R.id.talvovanInviteUsersUserInfo);
        // One address the server knows and one it does not; each still gets a row, giving the
        // count of 2.
        for (String who : new String[]{"boris@example.org", "nobody@example.org"}) {
            user.setText(who);
            invite.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
            // The field is cleared once an add has been handled, so the next address is typed only
            // after that.
            StandInSession.waitFor(() -> user.getText().length() == 0);
        }
        ListView list = invite.findViewById(R.id.talvovanInviteUsersListView);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        invite.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // A one-slot array lets the polling lambda hand out the status view it found.
        TextView[] result = new TextView[1];
        StandInSession.waitFor(() -> {
            View row = list.getAdapter().getView(0, null, list);
            // Each row's second child is its status text, which stays hidden until the send result
            // arrives.
            result[0] = (TextView) ((android.view.ViewGroup) row).getChildAt(1);
            return result[0].getVisibility() == View.VISIBLE;
        });
        assertEquals("приглашён", result[0].getText().toString());
        TextView second = (TextView) ((android.view.ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(1);
        // The unknown address gets "не приглашён" while the known one gets "приглашён".
        assertEquals("не приглашён", second.getText().toString());
        List<Object> invitations = StandInSession.serverList(server, "invitations/1002");
        // Invitations are kept per user id; 1002 is the known address, and the parsed JSON numbers
        // are Long, hence 501L.
        assertTrue(invitations.contains(501L));
    }
}
