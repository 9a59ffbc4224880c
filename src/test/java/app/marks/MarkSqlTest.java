package app.marks;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.DatabaseHelper;
import app.db.ElementRepository;
import app.store.MarksStore;
import model.ElementCodec;

/** The marks queries the lists filter with: by flag, by reminder state (set, due), by element and folder. */
@RunWith(RobolectricTestRunner.class)
public class MarkSqlTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        DatabaseHelper.deleteAllData();
    }

    private static int count(Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void filtersByFlagReminderElementAndFolder() {
        DatabaseHelper.deleteAllData();
        int now = (int) (System.currentTimeMillis() / 1000);
        ElementCodec ann = new ElementCodec(2, 15, "Анна");
        ElementCodec.Folder trips = MarksStore.getFolders().add("Поездки");
        MarksStore.addMark(ann, "без флажка", 0, 0, null, "", false, null, null, null);
        MarksStore.addMark(ann, "завтра", 3, now + 86400, null, "", false, null, null, null);
        MarksStore.addMark(ann, "просрочено", 3, now - 60, trips, "", false, null, null, null);
        int other = MarksStore.addMark(new ElementCodec(2, 16, "Борис"), "чужая", 1, 0, null, "", false, null, null, null);
        MarksStore.deleteMark(new ElementCodec(2, 16, "Борис"), other);

        assertEquals(3, count(DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(-1, -1, 0, 0, true))));
        assertEquals(2, count(DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(-1, -1, 3, 0, true))));
        assertEquals(2, count(DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(-1, -1, 0, 1, true))));
        assertEquals(1, count(DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(-1, -1, 0, 2, true))));
        // The element's marks tab: the top level, the folder, and all folders when searching.
        assertEquals(2, count(DatabaseHelper.query(ElementRepository.MarkSql.elementMarks(2, 15, 0, false, 0, 0))));
        assertEquals(1, count(DatabaseHelper.query(ElementRepository.MarkSql.elementMarks(2, 15, trips.getId(), false, 0, 0))));
        assertEquals(1, count(DatabaseHelper.query(ElementRepository.MarkSql.elementMarks(2, 15, 0, true, 3, 2))));
        assertEquals(1, count(DatabaseHelper.query(ElementRepository.MarkSql.elementFolders(2, 15))));
    }
}
