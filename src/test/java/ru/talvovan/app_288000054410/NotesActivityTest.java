package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** Job 1: from the main menu to the notes list (the stand-in's, synced); a tap opens a note, a link or a toast. */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    private StandInServer server;

    @Before
    public void signInAndSync() throws Exception {
        // Emptying the store first keeps the list to the four notes that come from the server.
        NotesTestData.clearStore();
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void mainMenuOpensNotesAndATapOpensEachKind() {
        // Only create() is run, since nothing more is needed for the menu handler to start an
        // activity.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).create().get();
        // The handler reports that it handled the item and leaves the started intent on the
        // shadow.
        assertTrue(main.onMainMenuItem(R.id.action_main_menu_notes));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), started.getComponent().getClassName());

        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, started).setup().get();
        ListView list = notes.findViewById(R.id.notesDesktopListView);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        // The second line of row 3 previews the note's text, here "Молоко".
        TextView preview = adapter.getView(3, null, list).findViewById(android.R.id.text2);
        assertEquals("Молоко", preview.getText().toString());

        // The newest note is first: the drawing (unsupported), the link, a text note, the shopping list.
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        // An unsupported note opens nothing and only shows this toast.
        assertEquals("Формат заметки не поддерживается", ShadowToast.getTextOfLatestToast());

        list.performItemClick(adapter.getView(1, null, list), 1, 0);
        // A link note starts an ACTION_VIEW intent with the note's URL as data.
        Intent link = shadowOf(notes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/garden", link.getDataString());

        list.performItemClick(adapter.getView(3, null, list), 3, 0);
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(OneNoteActivity.class.getName(), open.getComponent().getClassName());
        // A text note opens OneNoteActivity, and the tapped note's id, 1, travels in "note_id";
        // the default -1 would show it was missing.
        assertEquals(1, open.getIntExtra("note_id", -1));
    }
}
