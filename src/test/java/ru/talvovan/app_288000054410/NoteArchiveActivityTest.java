/*
 * Tests NoteArchiveActivity, a note's list of saved versions. The first test edits a note in
 * OneNoteActivity across pauses. It then opens the archive through the menu intent and checks the
 * row count and order, the label formats, and the collapsed content that a button expands. The
 * second test opens archives for two notes and checks that the first screen's saved state still
 * holds its own note id.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Job 4: a note's menu opens its change history, one row a saved version. */
@RunWith(RobolectricTestRunner.class)
public class NoteArchiveActivityTest {

    @Test
    public void savedVersionsAreListedNewestFirst() {
        // The store and ElementFactory are emptied so that only the notes made here exist.
        NotesTestData.clearStore();
        // Note 31 is created as a text note, subtype 0, whose text is "один".
        NotesTestData.makeNote(31, "План", 0, "один");
        Intent intent = new Intent().putExtra("note_id", 31);
        ActivityController<OneNoteActivity> screen = Robolectric.buildActivity(OneNoteActivity.class, intent).setup();
        EditText text = screen.get().findViewById(R.id.oneNoteViewText);
        text.setText("два");
        // Each pause stores the text being edited, so the two pauses record "два" and then "три".
        screen.pause().resume();
        text.setText("три");
        screen.pause();

        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_one_note_archive));
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        NoteArchiveActivity archive = Robolectric.buildActivity(NoteArchiveActivity.class, started).setup().get();
        // Runs pending main-thread work so the archive list is filled before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ListView list = archive.findViewById(R.id.noteArchiveListView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        // Rows prefix their text with "Текст: " and their caption with "Имя: "; row 0 holds the
        // newest version.
        assertEquals("Текст: три", ((TextView) row.findViewById(R.id.noteArchiveItemText)).getText().toString());
        assertEquals("Имя: План", ((TextView) row.findViewById(R.id.noteArchiveItemCaption)).getText().toString());
        View content = row.findViewById(R.id.noteArchiveItemContentLayout);
        // A row's content starts hidden and only the drop button shows it.
        assertEquals(View.GONE, content.getVisibility());
        row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void aHistoryScreenKeepsItsNoteWhenAnotherIsOpened() {
        NotesTestData.clearStore();
        NotesTestData.makeNote(31, "План", 0, "один");
        NotesTestData.makeNote(32, "Список", 0, "два");
        ActivityController<NoteArchiveActivity> first =
                Robolectric.buildActivity(NoteArchiveActivity.class, new Intent().putExtra("note_id", 31)).setup();
        // The second screen is built only to show that creating it leaves the first screen's note
        // unchanged.
        Robolectric.buildActivity(NoteArchiveActivity.class, new Intent().putExtra("note_id", 32)).setup();
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // The saved state must still carry 31 under "note_id", not the 32 used by the newer
        // screen.
        assertEquals(31, state.getInt("note_id"));
    }
}
