package helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collection;

import app.ui.ViewUtils;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * Asks for a name (a new folder's, a new name of a file or folder). OK checks the name with the
 * validator, or else refuses an empty name and one of the taken names (compared in lower case);
 * an accepted name goes to the callback and closes the dialog, a refused one keeps it open.
 */
public class NamePromptDialog {

    /** Accepts a name or refuses it (telling the user why). */
    public interface Validator {
        boolean validate(String name);
    }

    /** Gets the accepted name. */
    public interface Callback {
        void onNameEntered(String name);
    }

    /** Asks for a new folder's name. */
    public static AlertDialog show(BaseActivity activity, Collection<String> takenLower, Callback callback, Validator validator) {
        return show(activity, "Новая папка", "", takenLower, callback, validator);
    }

    public static AlertDialog show(final BaseActivity activity, String title, String text, final Collection<String> takenLower,
                                   final Callback callback, final Validator validator) {
        if (activity == null) {
            return null;
        }
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Название");
        input.setText(text);
        input.setSelection(input.getText().length());
        int padding = ViewUtils.dpToPx(16, activity);
        input.setPadding(padding, padding, padding, padding);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("ОК", null)
                .setNegativeButton("Отмена", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = input.getText().toString().trim();
                        boolean ok = validator != null ? validator.validate(name) : check(activity, name, takenLower);
                        if (!ok) {
                            return;
                        }
                        BaseActivity.hideKeyboard(activity, input);
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onNameEntered(name);
                        }
                    }
                });
                BaseActivity.showKeyboard(activity, input);
            }
        });
        dialog.show();
        return dialog;
    }

    /** The default check: not empty and not among the taken names. */
    static boolean check(BaseActivity activity, String name, Collection<String> takenLower) {
        String message = null;
        if (StringUtils.isEmpty(name)) {
            message = "Имя не может быть пустым";
        } else if (takenLower != null && takenLower.contains(name.toLowerCase())) {
            message = "Папка с таким именем уже существует";
        }
        if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
