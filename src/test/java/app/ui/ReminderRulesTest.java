/*
 * Checks ReminderRules on fixed dates. buildRule turns a period type and a map of dialog fields
 * into a rule string, and parseRule reads it back into fields. getFirstReminderMillis and
 * nextReminderMillis compute when the rule fires. Every rule built here starts at 8:30, so each
 * expected moment is a midnight from day() plus 8.5 hours.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;

/** The periodic reminder rules: built from the dialog's fields, read back, and when they fire. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    /**
     * Returns midnight of the given date in the default time zone. clear() drops the current time
     * of day and the milliseconds, so results compare exactly. month0 is zero-based, as Calendar
     * expects.
     */
    private static long day(int year, int month0, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month0, dayOfMonth);
        return c.getTimeInMillis();
    }

    /**
     * Fills in the start date and the 8:30 start time, then adds the given pairs as key, value,
     * key, value. An odd number of arguments throws on the last key.
     */
    private static HashMap<String, String> fields(long begin, String... pairs) {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("date_begin", String.valueOf(begin));
        p.put("hours_start", "8");
        p.put("minutes_start", "30");
        for (int i = 0; i < pairs.length; i += 2) {
            p.put(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    @Test
    public void builtRuleIsReadBackWithItsType() {
        // Type 1 with a week index and days gives a rule whose type and days survive the round
        // trip.
        String rule = ReminderRules.buildRule(1, fields(day(2030, 0, 7), "week_index", "2", "days", "m;f;"));
        HashMap<String, String> back = ReminderRules.parseRule(rule);
        assertEquals("1", back.get("type"));
        assertEquals("m;f;", back.get("days"));
        assertTrue(ReminderRules.hasRule(back));
        assertTrue(ReminderRules.isValid(rule));
        // Incomplete fields form no rule.
        assertNull(ReminderRules.buildRule(0, fields(day(2030, 0, 7))));
        assertNull(ReminderRules.buildRule(3, fields(day(2030, 0, 7), "month_index", "1", "month_day", "30")));
        // A rule with type 9 is not valid.
        assertFalse(ReminderRules.isValid("type=9"));
        assertEquals(4, ReminderRules.weekdayIndex("tu"));
    }

    @Test
    public void firstMomentFollowsEachPeriod() {
        long monday = day(2030, 0, 7); // 7 Jan 2030 is a Monday
        // 8 h 30 min in milliseconds: 8 × 3600000 + 30 × 60000 = 30600000.
        long at = 8 * 3600000L + 30 * 60000L;
        // Every 3 days: the start day itself.
        assertEquals(monday + at, ReminderRules.getFirstReminderMillis(
                ReminderRules.buildRule(0, fields(monday, "day", "3")), monday));
        // Fridays every week: 11 Jan.
        assertEquals(day(2030, 0, 11) + at, ReminderRules.getFirstReminderMillis(
                ReminderRules.buildRule(1, fields(monday, "week_index", "1", "days", "f;")), monday));
        // The last workday of each month: 31 Jan 2030 (a Thursday).
        assertEquals(day(2030, 0, 31) + at, ReminderRules.getFirstReminderMillis(
                ReminderRules.buildRule(2, fields(monday, "month_index", "1", "weekday_index", "4", "weekday", "workday")), monday));
        // Yearly on 1 March.
        assertEquals(day(2030, 2, 1) + at, ReminderRules.getFirstReminderMillis(
                ReminderRules.buildRule(3, fields(monday, "month_index", "2", "month_day", "1")), monday));
        // An end before the first moment: never.
        assertEquals(-1, ReminderRules.getFirstReminderMillis(ReminderRules.buildRule(3,
                fields(monday, "month_index", "2", "month_day", "1", "date_end", String.valueOf(day(2030, 1, 1)))), monday));
        // The next moment after one has fired.
        String daily = ReminderRules.buildRule(0, fields(monday, "day", "1"));
        // One second after the first daily moment on 7 Jan, the next moment is 8 Jan at 8:30.
        assertEquals(day(2030, 0, 8) + at, ReminderRules.nextReminderMillis(daily, monday + at + 1000));
    }
}
