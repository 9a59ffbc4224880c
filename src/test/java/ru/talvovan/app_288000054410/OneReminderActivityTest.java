/*
 * Tests the reminder screen for object category 2, id 15. A quick choice saves a time in seconds
 * under key "15" and the text under "xmsg15", in the storage for typeId(3, 36). Opening the screen
 * again shows a delete button that clears the time and closes the screen.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.ElementTypes;
import app.db.DatabaseHelper;
import app.storage.ElementStorage;

/** Job 6: a reminder on a user, set with a quick choice and saved, then deleted, on the one-reminder screen. */
@RunWith(RobolectricTestRunner.class)
public class OneReminderActivityTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        DatabaseHelper.deleteAllData();
    }

    private static OneReminderActivity open() {
        Intent intent = new Intent().putExtra("objectCatID", 2).putExtra("objectID", 15);
        return Robolectric.buildActivity(OneReminderActivity.class, intent).setup().get();
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    private static String stored(String key) {
        return ElementStorage.forType(ElementTypes.typeId(3, 36)).get(key, "");
    }

    @Test
    public void quickChoiceIsSavedAndThenDeleted() {
        DatabaseHelper.deleteAllData();
        OneReminderActivity screen = open();
        // With no reminder stored, the delete button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.oneReminderBtnDelete).getVisibility());

        screen.findViewById(R.id.oneReminderSetDefaultBtn).performClick();
        AlertDialog quick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(quick).clickOnItem(3); // "Через час"
        screen.<android.widget.EditText>findViewById(R.id.oneReminderText).setText("позвонить");
        // Taken just before saving, so the stored time is measured from this moment.
        long before = System.currentTimeMillis() / 1000;
        screen.findViewById(R.id.oneReminderBtnSave).performClick();

        assertTrue(screen.isFinishing());
        long at = Long.parseLong(stored("15"));
        // One hour is 3600 s. The window allows 100 s below and 60 s above that: with before =
        // 1000, the stored time must fall in (4500, 4660].
        assertTrue(at > before + 3500 && at <= before + 3660);
        assertEquals("позвонить", app.util.StringUtils.unescape(stored("xmsg15")));

        OneReminderActivity again = open();
        assertEquals(View.VISIBLE, again.findViewById(R.id.oneReminderBtnDelete).getVisibility());
        again.findViewById(R.id.oneReminderBtnDelete).performClick();
        // Deleting empties the time, and the screen finishes.
        assertEquals("", stored("15"));
        assertTrue(again.isFinishing());
    }
}
