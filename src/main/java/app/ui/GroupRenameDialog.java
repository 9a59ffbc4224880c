package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.elements.ContactsRequests;
import app.elements.ElementFactory;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The dialog that renames a contact group: the name is checked (not empty, not another group's)
 * and sent to the server (ContactsRequests.renameGroup); a refusal is shown as a toast.
 */
public class GroupRenameDialog {

    private static AlertDialog dialog;

    /**
     * Why the name can't be given to the group, or null when it can: an empty name, or the name
     * of another of the user's groups (letter case aside).
     */
    public static String checkName(ElementCodec group, String name) {
        String title = name == null ? "" : name.trim();
        if (title.length() == 0) {
            return "Необходимо ввести название группы";
        }
        ArrayList<ElementCodec> groups = ElementFactory.getSource(ElementCodec.TYPE_GROUP).toList();
        for (ElementCodec other : groups) {
            if (other.getId() != group.getId() && !other.isDeleted() && title.equalsIgnoreCase(other.getTitle())) {
                return "Это название уже занято";
            }
        }
        return null;
    }

    /** Shows the dialog for the group; listener (may be null) gets the server's response. */
    public static void show(final BaseActivity activity, final ElementCodec group, final ServerRequest.Listener listener) {
        if (group == null || !BaseActivity.isAlive(activity)) {
            return;
        }
        BaseActivity.dismissDialog(dialog);
        final EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setText(group.getTitle());
        edit.setSelection(edit.getText().length());
        ViewUtils.applyFont(edit, activity);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Переименовать группу")
                .setView(edit)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface shown) {
                // The OK button checks the name first and keeps the dialog open on an error.
                ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = edit.getText().toString().trim();
                        if (name.equals(group.getTitle())) {
                            shown.dismiss();
                            return;
                        }
                        String error = checkName(group, name);
                        if (error != null) {
                            edit.setError(error);
                            return;
                        }
                        ContactsRequests.renameGroup(group, name, activity.getHandler(), new ServerRequest.Listener() {
                            @Override
                            public void onResponse(ServerResponse response) {
                                if (!response.isSuccess() && BaseActivity.isAlive(activity)) {
                                    Toast.makeText(activity, "Группа не переименована", Toast.LENGTH_SHORT).show();
                                }
                                if (listener != null) {
                                    listener.onResponse(response);
                                }
                            }
                        });
                        shown.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }
}
