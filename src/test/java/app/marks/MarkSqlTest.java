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

/** The marks query the lists use to filter by reminder state (set, due). */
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
    public void filtersByReminderState() {
        DatabaseHelper.deleteAllData();
        int now = (int) (System.currentTimeMillis() / 1000);
        ElementCodec ann = new ElementCodec(2, 15, "Анна");
        MarksStore.addMark(ann, "без флажка", 0, 0, null, "", false, null, null, null);
        MarksStore.addMark(ann, "завтра", 3, now + 86400, null, "", false, null, null, null);
        MarksStore.addMark(ann, "просрочено", 3, now - 60, null, "", false, null, null, null);
        // A periodic reminder (daily at 08:00 from tomorrow on) keeps remind_time 0.
        int daily = MarksStore.addMark(ann, "каждый день", 0, 0, null, "", false, null, null, null);
        MarksStore.setReminderTag(ann, 0, daily, "type=0|date_begin=" + (now + 86400) * 1000L + "|hours_start=8|minutes_start=0|day=1");

        assertEquals(3, count(DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(-1, -1, 0, 1, true))));
        assertEquals(1, count(DatabaseHelper.query(ElementRepository.MarkSql.buildMarksSql(-1, -1, 0, 2, true))));
    }
}
