/*
 * Checks against Robolectric's shadows that adding a mark with a reminder sets the system alarm
 * for the reminder time, and that once the reminder is due the receiver posts one notification
 * with the mark's text, after which Alarmer.fire returns 0.
 */
package ru.talvovan.app_288000054410.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DatabaseHelper;
import app.store.MarksStore;
import model.ElementCodec;

/** Job 3: a mark's reminder sets the alarm; when it goes off the reminder is shown once. */
@RunWith(RobolectricTestRunner.class)
public class AlarmerTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        DatabaseHelper.deleteAllData();
    }

    @Test
    public void dueReminderIsNotifiedOnce() {
        // Clears the store before the test as well, so marks left behind by an earlier run cannot
        // add alarms or notifications to the counts checked below.
        DatabaseHelper.deleteAllData();
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int now = (int) (System.currentTimeMillis() / 1000);
        ElementCodec user = new ElementCodec(2, 15, "Ann");
        int id = MarksStore.addMark(user, "позвонить Анне", 1, now + 600, null, "", false, null, null, null);
        // The reminder time is in seconds and the alarm trigger is in milliseconds, so now + 600 s
        // is expected as (now + 600) * 1000 ms; the long literal keeps that product from
        // overflowing int.
        assertEquals((now + 600) * 1000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // Sets the mark's time to one second before now, so the receiver call below finds a
        // reminder that is already due.
        MarksStore.updateMark(user, id, null, null, now - 1);
        new ReminderReceiver().onReceive(context, new Intent(Alarmer.ACTION));
        NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notes).getAllNotifications().size());
        assertEquals("позвонить Анне", shadowOf(notes).getAllNotifications().get(0).extras.getString("android.text"));
        // Once the notification is posted, a second fire returns 0, which shows the same reminder
        // is not shown again.
        assertEquals(0, Alarmer.fire(context));
    }
}
