/*
 * Checks ApplicationSettingsController's silent-mode rules: the static isInPeriod on times given
 * in minutes since midnight, and isSilentNow, which also reads the on/off flag from the
 * preferences.
 */
package controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.PreferenceUtils;

/** Silent mode's hours: the start is inside, the end is not, a period may pass midnight; off means never. */
@RunWith(RobolectricTestRunner.class)
public class SilentHoursTest {

    @Test
    public void aPeriodOverMidnight() {
        // Arguments are in minutes: 03:00 lies inside 22:00 to 08:00, a period that wraps past
        // midnight.
        assertTrue(ApplicationSettingsController.isInPeriod(3 * 60, 22 * 60, 8 * 60));
        // 08:00 is the end itself, which is excluded.
        assertFalse(ApplicationSettingsController.isInPeriod(8 * 60, 22 * 60, 8 * 60));
        // A start equal to the end makes an empty period, not a whole day.
        assertFalse(ApplicationSettingsController.isInPeriod(12 * 60, 12 * 60, 12 * 60));
    }

    @Test
    public void silentOnlyWhenTurnedOn() {
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 22);
        night.set(Calendar.MINUTE, 0);
        // The flag is off at first, so 22:00 is not silent; once the flag is set to true, the same
        // time counts as silent.
        assertFalse(ApplicationSettingsController.isSilentNow(night));
        PreferenceUtils.putBoolean(ApplicationSettingsController.SECTION, ApplicationSettingsController.KEY_SILENT, true, true);
        assertTrue(ApplicationSettingsController.isSilentNow(night));
    }
}
