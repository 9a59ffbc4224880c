/*
 * Opens the default reminder dialog in a OneReminderActivity before each test. Each test presses
 * OK with a time or date that breaks a rule and expects a toast and no callback. Since result
 * starts as {-1, 0}, a -1 still in result[0] shows the callback never ran. Periodic mode is
 * switched on by clicking its caption, and dates are set through the DatePickerDialog that each
 * date field opens. The dialog is dismissed after every test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.OneReminderActivity;
import ru.talvovan.app_288000054410.R;

/** Job 3's checks in the reminder dialog: a one-time reminder only in the future, a periodic start in the future, its end not before its start. */
@RunWith(RobolectricTestRunner.class)
public class ReminderDialogTest {
    /**
     * Slot 0 receives the action and slot 1 the seconds. A -1 left in slot 0 marks that no
     * callback came.
     */
    private final int[] result = {-1, 0};
    private BaseActivity activity;
    private Dialog dialog;

    @Before
    public void showDialog() {
        // The app holds the exact-alarm permission (without it the dialog asks for it instead).
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The activity is started with an empty Intent.
        activity = Robolectric.buildActivity(OneReminderActivity.class, new Intent()).setup().get();
        // The callback copies the action and the seconds into result.
        ReminderDialogHelper.showReminderDialogDefault(activity, 0, null, true, new ReminderDialogHelper.ReminderCallback() {
            @Override
            public void onReminderResult(int action, int remindSeconds, String reminderRule) {
                result[0] = action;
                result[1] = remindSeconds;
            }
        });
        // The latest dialog is the one just shown, and the tests find its views by id.
        dialog = ShadowDialog.getLatestDialog();
    }

    /** The helper keeps its dialog in a static: close it so the next test's dialog can replace it. */
    @After
    public void closeDialog() {
        BaseActivity.dismissDialog(dialog);
    }

    @Test
    public void oneTimeReminderOnlyInTheFuture() {
        EditText time = dialog.findViewById(R.id.markSetReminderDialogTimeEdit);
        // Midnight, which together with the dialog's default date the check refuses as not in the
        // future.
        time.setText("00:00");
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, result[0]);
    }

    @Test
    public void periodicStartMustBeInTheFuture() {
        // Clicking the caption switches the dialog to periodic mode, which brings the periodic
        // fields into use.
        dialog.findViewById(R.id.markSetReminderDialogPeriodicCaptionText).performClick();
        dialog.<EditText>findViewById(R.id.markSetReminderDialogPeriodicTimeEdit).setText("00:00");
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertEquals("Момент начала периодических напоминаний должен быть в будущем", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, result[0]);
    }

    @Test
    public void periodicEndNotBeforeStart() {
        dialog.findViewById(R.id.markSetReminderDialogPeriodicCaptionText).performClick();
        // The start is 3 days ahead and the end 2 days ahead, so both lie in the future but the
        // end comes one day before the start.
        pickDate(R.id.markSetReminderDialogPeriodicDatesStartValue, 3);
        // Ticking the end checkbox turns the end date on.
        dialog.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB).performClick();
        pickDate(R.id.markSetReminderDialogPeriodicDatesEndValue, 2);
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertEquals("Момент окончания периодических напоминаний не может быть раньше момента их начала",
                ShadowToast.getTextOfLatestToast());
        assertEquals(-1, result[0]);
    }

    private void pickDate(int view, int daysAhead) {
        // Clicking a date field opens a DatePickerDialog, which then becomes the latest dialog.
        dialog.findViewById(view).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year ends, so 30 Dec plus 3 days gives 2 Jan.
        day.add(Calendar.DAY_OF_YEAR, daysAhead);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button hands the date to the field, and idling runs anything it posted.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
