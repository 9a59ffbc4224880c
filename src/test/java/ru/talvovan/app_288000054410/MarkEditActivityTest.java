/*
 * Tests MarkEditActivity after reaching it the way a user would. openEditor stores one mark with
 * flag colour 1 and opens the marks tab filtered to that colour. It waits for the row, picks
 * "change" from the row's popup menu, and builds the editor from the intent this starts. Each test
 * then edits and saves, and reads the marks table through DatabaseHelper. The tests check a saved
 * change of text and colour, a refused save when the mark is left with no text and colour 0, and
 * saving on the way out through the menu. Store data is cleared before every editor is opened and
 * after every test.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.DatabaseHelper;
import app.db.ElementRepository;
import app.store.MarksStore;
import model.ElementCodec;

/**
 * Job 2: "change" in a mark's menu on the marks tab opens the editor; new text and flag colour are saved, an emptied mark
 * is not; leaving the editor for another screen saves first, and its picture opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkEditActivityTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        // Removes marks and reminders so the next test's list holds only its own mark.
        DatabaseHelper.deleteAllData();
    }

    /** A red-flagged mark on Анна with the text, opened in the editor from the marks tab's "change"; returns its id in ids[0]. */
    private static MarkEditActivity openEditor(String text, int[] ids) throws Exception {
        // Clearing here as well keeps the list at one row, so position 0 below is always this
        // mark.
        DatabaseHelper.deleteAllData();
        // The mark gets flag colour 1. The colour filter at the next step selects the same colour,
        // so the mark is listed.
        ids[0] = MarksStore.addMark(new ElementCodec(2, 15, "Анна"), text, 1, 0, null, "", false, null, null, null);
        Intent tab = new Intent().putExtra("start_tab_activity", "all_marks_fragment_code");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, tab).setup().get();
        ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        main.<Spinner>findViewById(R.id.allMarksFragmentColorFilter).setSelection(MarksStore.positionOfColor(1));
        // Polls for the list to fill for at most 200 rounds, each running the main looper and
        // sleeping 10 ms, about two seconds in all. If the list is still empty, the getView(0)
        // call that follows fails.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        // The row's menu button opens a PopupWindow, not an activity, so the window is taken from
        // the application shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // clickText returns false when no view in the menu carries the "change" label, and the
        // assertion then fails.
        assertTrue(AllMarksTabTest.clickText(menu.getContentView(), main.getString(R.string.action_mark_change_name)));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the exact intent the marks tab started, extras included.
        return Robolectric.buildActivity(MarkEditActivity.class, edit).setup().get();
    }

    /**
     * Sets the flag spinner to the position MarksStore gives for a colour.
     */
    private static void chooseFlag(MarkEditActivity editor, int color) {
        Spinner flag = editor.findViewById(R.id.activityMarkEditFlagSpinner);
        long now = SystemClock.uptimeMillis();
        // A touch-down is dispatched before the selection changes, the same order as a user's
        // pick.
        flag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        flag.setSelection(MarksStore.positionOfColor(color));
        // Runs queued main-thread work so the spinner's selection listener has acted before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one mark's text column by id and fails if no row exists. The cursor is closed even
     * when the assertion throws.
     */
    private static String storedText(int id) {
        Cursor c = DatabaseHelper.query(ElementRepository.MarksTable.selectById("text", id));
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void changedTextAndFlagAreSaved() throws Exception {
        // A one-element array lets openEditor pass the new mark's id back to the test.
        int[] id = new int[1];
        MarkEditActivity editor = openEditor("купить билеты", id);
        editor.<EditText>findViewById(R.id.activityMarkEditMarkText).setText("купить билеты на поезд");
        chooseFlag(editor, 3);
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();

        // Columns are requested as "type, text", so index 0 holds the flag colour, stored in type,
        // and index 1 holds the text.
        Cursor c = DatabaseHelper.query(ElementRepository.MarksTable.selectById("type, text", id[0]));
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(0));
        assertEquals("купить билеты на поезд", c.getString(1));
        c.close();
    }

    @Test
    public void aMarkLeftWithoutTextFlagOrReminderIsNotSaved() throws Exception {
        int[] id = new int[1];
        MarkEditActivity editor = openEditor("купить билеты", id);
        // Colour 0 together with empty text must be refused with a toast, and the stored text
        // stays "купить билеты".
        chooseFlag(editor, 0);
        editor.<EditText>findViewById(R.id.activityMarkEditMarkText).setText("");
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        assertEquals("Надо задать текст, цвет или дату напоминания", ShadowToast.getTextOfLatestToast());
        assertEquals("купить билеты", storedText(id[0]));
    }

    @Test
    public void leavingTheEditorSavesFirstAndItsPictureOpens() throws Exception {
        int[] id = new int[1];
        // The text starts with an attachments block holding one image URL, so the editor shows one
        // preview.
        MarkEditActivity editor = openEditor("[attachments][img]https://example.org/plan.png[/img][/attachments]купить билеты", id);
        ViewGroup pictures = editor.findViewById(R.id.activityMarkEditAttachmentsLayout);
        ((ViewGroup) pictures.getChildAt(0)).findViewWithTag("PREVIEW_IMG_TAG").performClick();
        // Tapping the preview starts an activity whose data is the image URL.
        assertEquals("https://example.org/plan.png", shadowOf(editor).getNextStartedActivity().getDataString());

        // The menu's "marks of the element" leaves the editor: the changed text is saved on the question first.
        editor.<EditText>findViewById(R.id.activityMarkEditMarkText).setText("купить билеты на поезд");
        // processOptionClick returns true once it has handled the option.
        assertTrue(editor.processOptionClick(10023));
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the dialog's view with id 2 lets the editor go on to the next screen.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        assertEquals(OtherUserActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // The check uses endsWith, so the stored text may keep something before the edited words,
        // such as the attachments block.
        assertTrue(storedText(id[0]).endsWith("купить билеты на поезд"));
    }
}
