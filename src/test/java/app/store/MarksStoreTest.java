/*
 * Checks MarksStore through the database, which each test clears first. The first test adds and
 * updates a mark, then reads it back by raw cursor column, by colour position, reminder state and
 * reminder tag. The second creates a favourite message, finds it from the message side and from
 * the mark side, and checks that both links go away once the favourite is removed. The third
 * checks that removing a favourite's mark also cancels the alarm scheduled for its reminder.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import app.db.ElementRepository;
import logging.Logger;
import model.ElementCodec;

/** A mark saved is read back; a favourite message is found from either side; removing a favourite's mark is told. */
@RunWith(RobolectricTestRunner.class)
public class MarksStoreTest {

    @Test
    public void savedMarkIsReadBackAndUpdatedInParts() {
        DatabaseHelper.deleteAllData();
        ElementCodec user = new ElementCodec(2, 15, "Ann");
        // colorAt(2) is stored as the colour; column 11 reads back as 5, and positionOfColor(5)
        // gives 2, which closes the round trip.
        int id = MarksStore.addMark(user, "call back", MarksStore.colorAt(2), 0, null, "", false, null, null, null);
        // Passing null for two of the parts leaves them unchanged; only the value 1700000000 is
        // set, and it shows in column 12.
        MarksStore.updateMark(user, id, null, null, 1700000000);

        // Reads every column, so the indexes 0, 1 and 11 to 13 below depend on the table's column
        // order.
        Cursor c = DatabaseHelper.query(ElementRepository.MarksTable.selectById("*", id));
        assertTrue(c.moveToFirst());
        assertEquals(5, c.getInt(11));
        assertEquals(1700000000, c.getInt(12));
        assertEquals("call back", c.getString(13));
        Logger.ElementKey key = new Logger.ElementKey(c.getInt(0), c.getInt(1));
        c.close();
        assertEquals(2, MarksStore.positionOfColor(5));
        // The mark reports reminder state 1 after the update gave it a reminder time.
        assertEquals(1, MarksStore.getReminderState(key.first, key.second));
        MarksStore.setReminderTag(user, key.first, key.second, "daily");
        assertEquals("daily", MarksStore.getReminderTag(key.first, key.second));
    }

    @Test
    public void favouriteMessageLinksBothWays() {
        DatabaseHelper.deleteAllData();
        ElementCodec user = new ElementCodec(2, 15, "Ann");
        Logger.ElementKey message = new Logger.ElementKey(7, 70);
        // Marks the mark as a favourite that points to message key (7, 70) from
        // UserMessages.SOURCE.
        int id = MarksStore.addMark(user, "keep", 0, 0, null, "", true, message, UserMessages.SOURCE, null);
        Logger.ElementKey markKey = new Logger.ElementKey(0, id);

        MarksStore.MarkState state = MarksStore.findMark(new MarksStore.MarkQuery(7, 70, UserMessages.SOURCE));
        assertTrue(state.found && state.active);
        assertEquals(markKey, state.markKey);
        assertTrue(MarksStore.isFavorite(0, id));
        assertEquals(message, MarksStore.findLink(markKey).messageKey);
        assertTrue(UserMessages.isFavorite(123, 7, 70));

        // After this call the message is no longer a favourite, but the mark and its link stay
        // until removeFavorite runs.
        MessageCommands.post(123, 7, 70, 0);
        assertFalse(UserMessages.isFavorite(123, 7, 70));
        MarksStore.removeFavorite(7, 70, UserMessages.SOURCE);
        assertFalse(MarksStore.findMark(new MarksStore.MarkQuery(7, 70, UserMessages.SOURCE)).found);
        assertFalse(MarksStore.findLink(markKey).isValid());
    }

    @Test
    public void removingAFavouritesMarkDropsItsAlarm() {
        DatabaseHelper.deleteAllData();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ElementCodec user = new ElementCodec(2, 15, "Ann");
        int now = (int) (System.currentTimeMillis() / 1000);
        int id = MarksStore.addMark(user, "keep", 0, now + 600, null, "", true, new Logger.ElementKey(7, 70), UserMessages.SOURCE, null);
        // The alarm fires at the reminder time in milliseconds: (now + 600) * 1000.
        assertEquals((now + 600) * 1000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // As FavoriteRemoveListener does it ("Удалить из избранного" in the favourite's menu).
        MarksStore.removeMark(user, 0, id, 7, 70, UserMessages.SOURCE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
