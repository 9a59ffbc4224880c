/*
 * Tests the attention-flag screen for object 15 under subtype 37, and the attention list screen
 * that shows marks added through MarksStore. The store is cleared before and after each test, so
 * neither test sees the other's marks.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.ElementTypes;
import app.db.DatabaseHelper;
import app.storage.ElementStorage;

/** Job 5: an "important" attention flag with a text set on a user, shown again; the attention screen lists the marks. */
@RunWith(RobolectricTestRunner.class)
public class OneAttOnActivityTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        DatabaseHelper.deleteAllData();
    }

    private static OneAttOnActivity open() {
        // These extras pick the storage bucket and key. The stored value is read back under
        // typeId(3, 37) and key "15".
        Intent intent = new Intent().putExtra("oosubtype", 37).putExtra("objectID", 15);
        return Robolectric.buildActivity(OneAttOnActivity.class, intent).setup().get();
    }

    @Test
    public void importantFlagIsStoredAndShownAgain() {
        // Clearing at the start as well removes anything left by tests that ran before this class.
        DatabaseHelper.deleteAllData();
        OneAttOnActivity screen = open();
        screen.<RadioButton>findViewById(R.id.oneAttOnActRadioBtnImportant).setChecked(true);
        screen.<EditText>findViewById(R.id.oneAttOnActText).setText("не забыть договор");
        screen.findViewById(R.id.oneAttOnActBtnSet).performClick();

        assertTrue(screen.isFinishing());
        // The saved value joins 2 for the "important" choice and the text with a semicolon. It is
        // escaped in storage, so it is unescaped before comparing.
        assertEquals("2;не забыть договор", app.util.StringUtils.unescape(
                ElementStorage.forType(ElementTypes.typeId(3, 37)).get("15", "")));

        // A fresh screen for the same object must restore both the radio choice and the text from
        // storage.
        OneAttOnActivity again = open();
        assertTrue(again.<RadioButton>findViewById(R.id.oneAttOnActRadioBtnImportant).isChecked());
        assertEquals("не забыть договор", again.<EditText>findViewById(R.id.oneAttOnActText).getText().toString());
    }

    @Test
    public void attentionScreenListsTheMarks() throws Exception {
        DatabaseHelper.deleteAllData();
        // Adds one mark with text "срочно" on element type 2, id 15; the list below is expected to
        // show it first.
        app.store.MarksStore.addMark(new model.ElementCodec(2, 15, "Анна"), "срочно", 1, 0, null, "", false, null, null, null);
        AttentionOnActivity screen = Robolectric.buildActivity(AttentionOnActivity.class).setup().get();
        android.widget.ListView list = screen.findViewById(R.id.otherUserMarksListView);
        // Polls up to 200 times, idling the main looper and sleeping 10 ms each time, so about two
        // seconds at most. If the list never fills, getItem(0) below fails.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("срочно", ((app.adapter.Mark) list.getAdapter().getItem(0)).text);
    }
}
