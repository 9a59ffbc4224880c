/*
 * Checks the contact-group rules and dialogs against a signed-in session. Each test gets a server
 * started in signIn and stopped in stopServer, plus a UsersCatalogActivity that hosts the dialogs.
 * The dialog tests find views by id, press OK and read the error, from the dialog's error caption
 * for the add dialog and from the latest toast for the move dialog. They then check that the
 * dialog stayed open and no callback ran. The move rules and the rename check are called directly
 * as static helpers, with no dialog shown.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.elements.ElementFactory;
import model.ElementCodec;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.UsersCatalogActivity;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;

/**
 * The rules the contact jobs rest on: where a contact group may move, and the checks of the
 * add / move / rename dialogs (no group chosen, empty name, name taken, already in the group).
 * Anna's groups: 1 "Прочие контакты" (the app's own name for group 1: Борис 1002, Вера 1003), 2 "Друзья", 3 "Семья".
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDialogRulesTest {

    /**
     * Started before each test and stopped after it, so every test works against its own server.
     */
    private StandInServer server;
    private UsersCatalogActivity activity;

    @Before
    public void signIn() throws Exception {
        // The server starts first, and the activity is then built while the session is already
        // running.
        server = StandInSession.start(true);
        activity = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Stopping in an @After method frees the server even when an assertion in the test failed.
        StandInSession.stop(server);
    }

    @Test
    public void theFirstGroupStaysAndTheLastCanGoNeitherLowerNorToTheEnd() {
        // With 4 groups, index 0 cannot move lower, and index 3, the last, cannot move to the end.
        assertFalse(ListMoveRules.canMoveLower(0, 4));
        assertFalse(ListMoveRules.canMoveToEnd(3, 4));
    }

    /** OK after the pending selection events ran (a selection hides the error). */
    private static String okAndError(Dialog dialog) {
        // Without this step the queued selection event would run after the click and hide the
        // error just set, so the caption read below would not match.
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        // Converted to a String so that assertEquals can compare it with the expected message.
        return ((TextView) dialog.findViewById(R.id.addToContactsDialogErrorCaption)).getText().toString();
    }

    @Test
    public void addDialogChecksTheChoiceAndTheName() {
        // A one-element array lets the lambda count callback calls. It must stay 0, because every
        // OK press in this test fails a check.
        final int[] results = {0};
        // Opens the add dialog for user element 1002. The listener only counts calls.
        AddToContactsDialog.showAddToContactsDialog(activity, 1002, ElementFactory.create(1002, ElementCodec.TYPE_USER),
                null, (code, group, name) -> results[0]++, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
        ((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbFromList)).setChecked(true);
        // Position 0 means no group is chosen, which gives the choose-a-group error.
        spinner.setSelection(0);
        assertEquals("Необходимо выбрать группу", okAndError(dialog));
        // Position 2 is group 1, which the user already belongs to, so OK reports that the user is
        // already in the group.
        spinner.setSelection(2);
        assertEquals("Прочие контакты", spinner.getSelectedItem());
        assertEquals("Пользователь уже в группе", okAndError(dialog));

        ((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbOther)).setChecked(true);
        EditText name = dialog.findViewById(R.id.addToContactsDialogGroupNameEdit);
        // An empty name under the other-name option gives the enter-a-name error.
        name.setText("");
        assertEquals("Необходимо ввести название группы", okAndError(dialog));
        // A name equal to an existing group's name is refused as taken.
        name.setText("Семья");
        assertEquals("Это название уже занято", okAndError(dialog));
        // After four failed OK presses the dialog is still open and the listener never ran.
        assertTrue(dialog.isShowing());
        assertEquals(0, results[0]);
    }

    @Test
    public void moveDialogChecksTheChoiceAndTheName() {
        // Moves user 1003 out of group 1. The listener ignores what it receives.
        MoveContactsDialog.showMoveDialog(activity, 1003, ElementFactory.create(1003, ElementCodec.TYPE_USER),
                ElementFactory.create(1, ElementCodec.TYPE_GROUP), (action, group, name) -> { });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogRbOther)).setChecked(true);
        EditText name = dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        // Choosing a new group named like an existing one. This dialog reports its errors as
        // toasts, not in a caption.
        name.setText("Друзья");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        assertEquals("Это название уже занято", ShadowToast.getTextOfLatestToast());
        // Then an empty name, so the empty-name check is reached as well.
        name.setText("");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        assertEquals("Необходимо ввести название группы", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void moveDialogClosesOnDelete() {
        MoveContactsDialog.showMoveDialog(activity, 1003, ElementFactory.create(1003, ElementCodec.TYPE_USER),
                ElementFactory.create(1, ElementCodec.TYPE_GROUP), (action, group, name) -> { });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogActionDeleteRb)).setChecked(true);
        // With the delete action chosen, OK needs no name and the dialog closes.
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameNeedsANameNoOtherGroupHas() {
        // Group 3 is the group being renamed.
        ElementCodec family = ElementFactory.create(3, ElementCodec.TYPE_GROUP);
        // A name of only spaces gets the empty-name error.
        assertEquals("Необходимо ввести название группы", GroupRenameDialog.checkName(family, "  "));
        // The lower-case "друзья" still matches group 2's name, so the taken-name check ignores
        // letter case.
        assertEquals("Это название уже занято", GroupRenameDialog.checkName(family, "друзья"));
    }
}
