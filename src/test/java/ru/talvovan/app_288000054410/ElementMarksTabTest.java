/*
 * Tests a user's marks tab in OtherUserActivity. Two marks are stored, one for Борис (1002) and
 * one for Вера (1003), and the page for 1002 is opened on its marks tab. The test checks that only
 * his mark is listed, adds one from the tab's text field and send button, and deletes one through
 * the row's popup menu and its confirming alert.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.adapter.Mark;
import app.db.DatabaseHelper;
import app.forums.OtherUserMarksFragment2;
import app.store.MarksStore;
import model.ElementCodec;

/** Job 4: a user's marks tab lists the user's marks, adds one from its panel and deletes one from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ElementMarksTabTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        // The store is cleared after the test as well as before it, and the server is stopped here
        // because the test starts it itself.
        DatabaseHelper.deleteAllData();
        server.stop();
    }

    private stubs.server.StandInServer server;

    @Test
    public void userMarksAreListedAddedAndDeleted() throws Exception {
        // Clearing first removes marks that earlier tests may have left in the store.
        DatabaseHelper.deleteAllData();
        server = StandInSession.start(true); // the user (1002) comes with the sync
        MarksStore.addMark(new ElementCodec(2, 1002, "Борис"), "позвонить", 2, 0, null, "", false, null, null, null);
        // A mark for another user, which the tab must not list.
        MarksStore.addMark(new ElementCodec(2, 1003, "Вера"), "чужая пометка", 2, 0, null, "", false, null, null, null);
        Intent page = new Intent().putExtra("bundle_param_element", "2:1002")
                .putExtra("user_activity", RuntimeEnvironment.getApplication().getString(R.string.action_marks_with_user));
        OtherUserActivity host = Robolectric.buildActivity(OtherUserActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab opened by the intent is the controller's current fragment.
        OtherUserMarksFragment2 tab = (OtherUserMarksFragment2) host.tabsController.getCurrentFragment();
        ListView list = tab.getView().findViewById(R.id.otherUserMarksListView);
        // Only the mark for 1002 is listed, so the count is 1.
        assertEquals(1, list.getAdapter().getCount());

        tab.getView().<EditText>findViewById(R.id.otherUserMarksMarkText).setText("принести договор");
        tab.getView().findViewById(R.id.otherUserMarksBtnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // The new mark is at position 0, ahead of the older one.
        assertEquals("принести договор", ((Mark) list.getAdapter().getItem(0)).text);

        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // clickText finds the popup entry by its text and clicks it, returning whether one was
        // found.
        assertTrue(AllMarksTabTest.clickText(menu.getContentView(), "Удалить"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        // Two marks remain in the store: Вера's and Борис's older one.
        assertEquals(2, ElementCodec.countMarks());
    }
}
