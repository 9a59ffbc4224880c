package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

/** Job 6: a material posted to a channel lands in its feed on the server; the channel is required. */
@RunWith(RobolectricTestRunner.class)
public class AddTalvovanMaterialActivityTest {

    /**
     * A new server for each test, stopped in stop.
     */
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds the screen with the two extras it reads for the target channel; setup runs create,
     * start and resume.
     */
    private AddTalvovanMaterialActivity open(int type, int id) {
        Intent intent = new Intent().putExtra("ELEMENT_TO_POST_CAT_ID", type).putExtra("ELEMENT_TO_POST_EL_ID", id);
        return Robolectric.buildActivity(AddTalvovanMaterialActivity.class, intent).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void materialIsAddedToTheChannelFeed() throws Exception {
        // A channel of type 4 with id 501; its feed is looked up below under the key "4:501".
        AddTalvovanMaterialActivity screen = open(4, 501);
        ((android.widget.RadioButton) screen.findViewById(R.id.activityAddTalvovanMaterialTypeArticle)).setChecked(true);
        ((EditText) screen.findViewById(R.id.activityAddTalvovanMaterialTitleEditText)).setText("Весенняя обрезка");
        // A title alone is not enough: the text is required.
        screen.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        assertEquals("Введите текст материала", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.activityAddTalvovanMaterialMessageEditText)).setText("Обрезайте яблони в марте.");
        screen.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        // Posting is asynchronous; the screen finishes once the server has accepted the material.
        StandInSession.waitFor(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertEquals("Материал добавлен", ShadowToast.getTextOfLatestToast());
        // The feed may already hold messages, so the new one is taken from the end.
        List<Object> feed = StandInSession.serverList(server, "forum_messages/4:501");
        Map<String, Object> msg = (Map<String, Object>) feed.get(feed.size() - 1);
        assertEquals("Весенняя обрезка", msg.get("subject"));
        assertEquals("Обрезайте яблони в марте.", msg.get("text"));
        // The chosen radio button is stored as the message's kind.
        assertEquals("article", msg.get("kind"));
    }

    @Test
    public void withoutAChannelTheScreenCloses() {
        // With id 0 the screen finishes during setup.
        AddTalvovanMaterialActivity screen = open(4, 0);
        assertTrue(screen.isFinishing());
        // Exactly one toast is shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
