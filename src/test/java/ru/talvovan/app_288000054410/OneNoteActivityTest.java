/*
 * Tests the note screen on a note with id 21 that is rebuilt before each test. Saving happens when
 * the activity is paused and stopped. Changed text goes to the note store and adds one unsent row
 * to the changes table, holding both the encoded and the plain text. Unchanged text adds no row.
 * The flag spinner writes its choice under preference key keyFor(3, 65), and the reminder is kept
 * under keyFor(3, 67). Both are keyed by the note id "21".
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.NoteTextProvider;
import app.common.SettingsKeys;
import app.db.DatabaseHelper;
import app.elements.Element;
import app.prefs.PreferenceStore;
import app.util.StringUtils;
import logging.Logger;

/** Jobs 2 and 3: read a note, edit and save it; its flag and reminder. */
@RunWith(RobolectricTestRunner.class)
public class OneNoteActivityTest {
    /**
     * Rebuilt by makeNote before every test; its id 21 is the "21" key the preference checks use.
     */
    private Element.Note note;

    @Before
    public void makeNote() {
        // The store is cleared first so the changes table starts empty, which both the row count
        // of 1 and countChanges() depend on.
        NotesTestData.clearStore();
        note = NotesTestData.makeNote(21, "Покупки", 0, "Молоко\nХлеб");
    }

    private ActivityController<OneNoteActivity> open() {
        Intent intent = new Intent().putExtra("note_id", note.getId());
        return Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
    }

    /**
     * Counts only rows with sent = 0, the changes still queued for the server.
     */
    private static int countChanges() {
        Cursor c = DatabaseHelper.rawQuery("SELECT COUNT(*) FROM changes WHERE sent = 0");
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void editedTextIsSavedAndQueuedForTheServer() {
        ActivityController<OneNoteActivity> screen = open();
        EditText text = screen.get().findViewById(R.id.oneNoteViewText);
        assertEquals("Молоко\nХлеб", text.getText().toString());

        text.setText("Молоко и хлеб");
        // There is no save button: pausing and stopping the activity is what writes the text.
        screen.pause().stop();

        assertEquals("Молоко и хлеб", NoteTextProvider.getText(note.getId()));
        Cursor c = DatabaseHelper.rawQuery("SELECT element_id, content, text, sent FROM changes");
        assertTrue(c.moveToFirst());
        assertEquals(note.getId(), c.getInt(0));
        // The content column holds the text encoded with the note's key; the text column holds it
        // as typed.
        assertEquals(StringUtils.encodeNote("Молоко и хлеб", note.getKey()), c.getString(1));
        assertEquals("Молоко и хлеб", c.getString(2));
        assertEquals(0, c.getInt(3));
        // Exactly one queued row is expected for one edit.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void unchangedTextWritesNothing() {
        open().pause().stop();
        assertEquals(0, countChanges());
    }

    @Test
    public void flagIsChosenAndReminderClearedAndSet() {
        // The due time is one minute in the past, in seconds since the epoch.
        int due = (int) (System.currentTimeMillis() / 1000) - 60;
        PreferenceStore.Editor reminders = PreferenceStore.open(SettingsKeys.keyFor(3, 67));
        // The same editor is kept to read the reminder back after it is cancelled and set again.
        reminders.putString("21", String.valueOf(Logger.formatDate(due)));
        OneNoteActivity activity = open().get();

        Spinner flags = activity.findViewById(R.id.activityOneNoteFlagSpinner);
        flags.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Index 2 is expected to be stored as the string "2" under the flag key once the main
        // looper idles.
        flags.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", PreferenceStore.open(SettingsKeys.keyFor(3, 65)).getString("21", ""));

        View alarm = activity.findViewById(R.id.oneNoteActivityCancelAlarmLay);
        // The cancel-alarm row is visible because a reminder was stored for the note before the
        // screen opened.
        assertEquals(View.VISIBLE, alarm.getVisibility());
        activity.findViewById(R.id.oneNoteActivityCancelAlarmBtn).performClick();
        // After cancelling, the key holds an empty string; the default "x" would mean the key was
        // gone.
        assertEquals("", reminders.getString("21", "x"));
        assertEquals(View.GONE, alarm.getVisibility());

        // Exact alarms are allowed on the shadow AlarmManager before a new reminder is set.
        shadowOf(activity.getSystemService(AlarmManager.class)).setCanScheduleExactAlarms(true);
        Spinner reminder = activity.findViewById(R.id.activityOneNoteAlarmSpinner);
        // Releasing a touch on the reminder spinner opens the dialog, and OK accepts its preset
        // choice.
        reminder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        // A missing or unparsable value becomes 0, which fails the check below.
        int stored = StringUtils.parseInt(reminders.getString("21", ""), 0);
        assertTrue(Logger.toMillis(stored) > System.currentTimeMillis() / 1000);
    }
}
