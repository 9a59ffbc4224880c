/*
 * Checks a proposed new name for the rename prompt: an empty name or one already in the given list
 * is refused with a short toast, and anything else passes.
 */
package app.marks;

import android.widget.Toast;

import helpers.NamePromptDialog;

import java.util.ArrayList;

import ru.talvovan.app_288000054410.BaseActivity;

import app.util.StringUtils;

class NewNameValidator implements NamePromptDialog.Validator {
    final ArrayList names;
    final RenameClickListener outer;

    NewNameValidator(RenameClickListener outer, ArrayList names) {
        this.outer = outer;
        this.names = names;
    }

    @Override
    public boolean validate(String name) {
        BaseActivity activity = null;
        String message = null;
        if (StringUtils.isEmpty(name)) {
            activity = outer.outer.owner.activity;
            message = "Имя не может быть пустым";
        } else if (names.contains(name)) {
            activity = outer.outer.owner.activity;
            message = "Данное имя уже занято";
        } else
            return true;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

        return false;
    }
}
