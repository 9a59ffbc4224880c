/*
 * Drives two input dialogs on a bare BaseActivity and checks their validation, reading each error
 * from the latest toast. The WebDAV credentials dialog refuses an empty login, then an empty
 * password, and does not call back. NamePromptDialog refuses a taken or blank folder name and
 * hands a free name to its callback.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import helpers.NamePromptDialog;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks of the WebDAV login dialog and of the new-folder name prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavDialogsTest {

    @Test
    public void loginNeedsLoginAndPassword() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final ArrayList<String> answers = new ArrayList<String>();
        // Each callback call would add one line to answers, and none is expected.
        WebdavCredentialsDialog.show(activity, (result, login, password) -> answers.add(result + " " + login + " " + password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText login = (EditText) dialog.findViewById(R.id.webdavEnterCredentialsLoginText);
        ImageView ok = (ImageView) dialog.findViewById(R.id.webdavEnterCredentialsBtnOk);

        // With both fields empty, the login check comes first.
        ok.performClick();
        assertEquals("Логин не может быть пустым", ShadowToast.getTextOfLatestToast());
        login.setText("anna");
        ok.performClick();
        assertEquals("Пароль не может быть пустым", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void newFolderNeedsAFreeName() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final ArrayList<String> names = new ArrayList<String>();
        // "docs" is the only name already taken.
        AlertDialog dialog = NamePromptDialog.show(activity, new HashSet<String>(Arrays.asList("docs")), names::add, null);
        // Idling lets the dialog finish showing, so its view and buttons can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's custom view is the EditText itself.
        EditText input = (EditText) shadowOf(dialog).getView();

        // "Docs" differs from "docs" only in letter case and is still refused, so the comparison
        // ignores case.
        input.setText("Docs");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Папка с таким именем уже существует", ShadowToast.getTextOfLatestToast());
        // A single space counts as an empty name.
        input.setText(" ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
        input.setText("Отчеты");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the free name reached the callback, and only once.
        assertEquals(Arrays.asList("Отчеты"), names);
    }
}
