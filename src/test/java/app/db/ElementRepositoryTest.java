/*
 * Runs the SQL that ElementRepository's builders produce through DatabaseHelper, on the app's real
 * schema under Robolectric. Each test starts from deleteAllData and writes rows through the app's
 * store calls or plain inserts. It then checks row counts and columns by position, so a change in
 * a builder's column order shows up here. count closes every cursor it measures.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.ElementStorage;
import app.store.MarksStore;
import model.ElementCodec;

/** The SQL builders run against the app's real SQLite store. */
@RunWith(RobolectricTestRunner.class)
public class ElementRepositoryTest {

    static int count(Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    // The filter by reminder state: app.marks.MarkSqlTest.
    @Test
    public void markCountsOneMarkAndTheChangesSinceAVersion() {
        DatabaseHelper.deleteAllData();
        ElementCodec user = new ElementCodec(2, 15, "Ann");
        long now = System.currentTimeMillis() / 1000;
        int plain = MarksStore.addMark(user, "plain", 0, 0, null, "", false, null, null, null);
        // The two type-1 reminders fall 60 seconds before now and 3600 seconds after it. The plain
        // mark has type 0 and no time.
        int red = MarksStore.addMark(user, "red, due", 1, (int) now - 60, null, "", false, null, null, null);
        MarksStore.addMark(user, "red, later", 1, (int) now + 3600, null, "", false, null, null, null);

        // Three marks of two types must give three list rows, two type-count rows and two
        // status-count rows.
        assertEquals(3, count(DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(-1, -1, -1, -1, true))));
        assertEquals(2, count(DatabaseHelper.query(ElementRepository.MarkSql.typeCountsSql())));
        assertEquals(2, count(DatabaseHelper.query(ElementRepository.MarkSql.statusCountsSql())));

        // Columns by position: 2 local id, 11 type, 12 reminder, 13 text (the lists' layout).
        Cursor c = DatabaseHelper.query(ElementRepository.MarkSql.singleMarkSql(red, -1, -1));
        assertTrue(c.moveToFirst());
        assertEquals(red, c.getInt(2));
        assertEquals(1, c.getInt(11));
        assertEquals("red, due", c.getString(13));
        c.close();
        // The highest version before the delete is kept, so the later query asks only for what
        // changed after it.
        int version = ElementRepository.intOf("SELECT MAX(version) FROM marks");

        // A deleted mark leaves the full list but comes back in the changes since a version.
        MarksStore.deleteMark(user, plain);
        assertEquals(2, ElementRepository.MarkSql.countMarks());
        // Given the version from before the delete, the query must return the deleted plain mark
        // with -1 in column 10.
        Cursor changed = DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(version, red + 10, -1, -1, false));
        assertTrue(changed.moveToFirst());
        assertEquals(plain, changed.getInt(2));
        assertEquals(-1, changed.getInt(10));
        changed.close();
    }

    @Test
    public void downloadsNotesStorageHistoryAndTasks() {
        DatabaseHelper.deleteAllData();
        ElementRepository.DownloadDb.insert("/files/docs/a.txt", 1, 10, 0, "a.txt", "text/plain", 100);
        Cursor d = DatabaseHelper.query(ElementRepository.DownloadDb.queryAll());
        assertTrue(d.moveToFirst());
        assertEquals(0, d.getInt(3));
        // Column 5 holds the path up to its last slash, /files/docs/, and column 6 holds the size
        // of 100.
        assertEquals("/files/docs/", d.getString(5));
        assertEquals(100, d.getLong(6));
        d.close();
        // An ended file download is listed from the cache: the records leave it out, the cache lookup finds it.
        ElementRepository.DownloadDb.update("/files/docs/a.txt", 1, -1, 200);
        assertEquals(0, count(DatabaseHelper.query(ElementRepository.DownloadDb.queryAll())));
        assertEquals(1, count(DatabaseHelper.query(ElementRepository.ElementDb.queryByName("a.txt"))));
        ElementRepository.DownloadDb.delete("/files/docs/a.txt", 1);
        assertEquals(0, count(DatabaseHelper.query(ElementRepository.DownloadDb.queryAll())));

        // A change for note 42 is saved and read back through the note archive query: column 1
        // holds the note id and column 8 the text.
        DatabaseHelper.save(ElementRepository.Change.create(42, 500, 3, 1, 5, "enc", "hello"));
        Cursor n = DatabaseHelper.query(ElementRepository.NoteArchive.forNote(42));
        assertTrue(n.moveToFirst());
        assertEquals(42, n.getInt(1));
        assertEquals("hello", n.getString(8));
        n.close();

        ElementStorage.Entry flags = ElementStorage.forType(337);
        // forObject(15, 336, 337) must find the row for object 15, and loading its column 3 into
        // an empty Entry must give back the same value.
        flags.put("15", "2;look");
        assertEquals("2;look", ElementStorage.forType(337).get("15", ""));
        Cursor h = DatabaseHelper.query(ElementRepository.ElementQueries.forObject(15, 336, 337));
        assertTrue(h.moveToFirst());
        ElementStorage.Entry loose = new ElementStorage.Entry(0, 0);
        loose.put(h.getString(3), null);
        assertEquals("2;look", loose.get("15", ""));
        h.close();
        assertEquals(0, count(DatabaseHelper.query(ElementRepository.ElementQueries.forObject(16, 336, 337))));

        ContentValues t = new ContentValues();
        // The key contains a single quote, so findQuery must match it without breaking the SQL;
        // the count of 1 shows it matched.
        t.put("key", "mark=1:2 'x'");
        t.put("kind", "mark");
        t.put("fire_time", 900);
        DatabaseHelper.db().insert("tasks", null, t);
        assertEquals(1, ElementRepository.TaskQueries.count());
        assertEquals(1, count(DatabaseHelper.query(ElementRepository.TaskQueries.findQuery("mark=1:2 'x'", "mark"))));

        ContentValues v = new ContentValues();
        v.put("text", "server restarts tonight");
        v.put("important", 1);
        DatabaseHelper.db().insert("notifications", null, v);
        Cursor i = DatabaseHelper.query(ElementRepository.Notifications.important());
        assertTrue(i.moveToFirst());
        assertEquals("server restarts tonight", i.getString(1));
        i.close();
        // After the data is cleared, the lookup of 15, 2 must give an element without EL_CONTENT.
        assertFalse(ElementRepository.ElementLookup.find(15, 2).getParam("EL_CONTENT") != null);
    }
}
