package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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

import app.db.DatabaseHelper;
import app.db.ElementRepository;
import app.store.MarksStore;
import model.ElementCodec;

/** Job 2: "change" in a mark's menu on the marks tab opens the editor; new text and flag colour are saved. */
@RunWith(RobolectricTestRunner.class)
public class MarkEditActivityTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        DatabaseHelper.deleteAllData();
    }

    @Test
    public void changedTextAndFlagAreSaved() throws Exception {
        DatabaseHelper.deleteAllData();
        int id = MarksStore.addMark(new ElementCodec(2, 15, "Анна"), "купить билеты", 1, 0, null, "", false, null, null, null);
        Intent tab = new Intent().putExtra("start_tab_activity", "all_marks_fragment_code");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, tab).setup().get();
        ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        main.<Spinner>findViewById(R.id.allMarksFragmentColorFilter).setSelection(MarksStore.positionOfColor(1));
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(AllMarksTabTest.clickText(menu.getContentView(), main.getString(R.string.action_mark_change_name)));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(MarkEditActivity.class.getName(), edit.getComponent().getClassName());

        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, edit).setup().get();
        editor.<EditText>findViewById(R.id.activityMarkEditMarkText).setText("купить билеты на поезд");
        Spinner flag = editor.findViewById(R.id.activityMarkEditFlagSpinner);
        long now = SystemClock.uptimeMillis();
        flag.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        flag.setSelection(MarksStore.positionOfColor(3));
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();

        Cursor c = DatabaseHelper.query(ElementRepository.MarksTable.selectById("type, text", id));
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(0));
        assertEquals("купить билеты на поезд", c.getString(1));
        c.close();
    }
}
