/*
 * Shows DialogActivity dialogs over a bare BaseActivity and checks what reaches the
 * ConfirmCallback. The callback receives the DialogInfo and the code of the pressed button, and -1
 * when the caption's close button is used. A dialog opened from inside a callback reports to its
 * own callback with its own info. The shared callback writes the last answer into two fields,
 * which the tests then assert.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.talvovan.app_288000054410.utils.DialogInfo;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    private DialogInfo answeredInfo;
    /**
     * Starts at Integer.MIN_VALUE so that a callback that never ran cannot be mistaken for the -1
     * of a closed dialog.
     */
    private int answer = Integer.MIN_VALUE;

    private final DialogInfo.ConfirmCallback callback = new DialogInfo.ConfirmCallback() {
        @Override
        public void onResult(DialogInfo info, int button) {
            answeredInfo = info;
            answer = button;
        }
    };

    @Test
    public void theCallbackGetsThePressedButton() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The trailing numbers are button codes: 2 shows as "Да" and -1 as "Отмена", and each
        // button view has its code as id.
        DialogInfo info = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
        DialogActivity.showDialog(activity, info, callback, false);
        // Showing the dialog is posted to the main looper, so it appears only after idling.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView yes = (TextView) dialog.findViewById(2);
        assertEquals("Да", yes.getText().toString());
        // The buttons keep the order given: yes, then cancel.
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.globalDialogButtonsLayout);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Отмена", ((TextView) buttons.getChildAt(1)).getText().toString());
        yes.performClick();

        assertSame(info, answeredInfo);
        assertEquals(2, answer);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingTheDialogAnswersMinusOne() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Three button codes here, yet closing from the caption still answers -1.
        DialogActivity.showDialog(activity, new DialogInfo("Пометка", "Сохранить?", 2, -3, -1), callback, false);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.globalDialogCaptionBtnClose).performClick();

        assertEquals(-1, answer);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDialogShownFromAButtonsCallbackReportsItsOwnButtons() {
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final DialogInfo second = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
        DialogActivity.showDialog(activity, new DialogInfo("Пометка", "Сохранить?", 2, -1), new DialogInfo.ConfirmCallback() {
            @Override
            public void onResult(DialogInfo info, int button) {
                // The second dialog is shown while the first one's click is still being handled.
                DialogActivity.showDialog(activity, second, callback, false);
            }
        }, false);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // Idling lets the second dialog appear, so the latest dialog is the second one.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();

        // The answer carries the second dialog's own info, not the first's.
        assertSame(second, answeredInfo);
        assertEquals(2, answer);
    }
}
