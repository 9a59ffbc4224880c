/*
 * A click does nothing when the clipboard item or the open folder is null, then refuses a folder
 * whose path fails owner.isNotSubPath against the open folder. A name not yet in the folder is
 * pasted at once; a taken one opens the choice dialog, whose replace and rename answers reach the
 * same owner.startCopyOrMove call. All three calls pass the inverse of item.isCut as the last
 * argument.
 */
package app.marks;

import android.view.View;
import android.widget.Toast;

import app.ui.CopyMoveDialog;
import helpers.NamePromptDialog;

/**
 * Pastes the copied or cut resource into the open folder. A folder cannot go into itself; a name
 * already in the folder asks first (CopyMoveDialog): replace it, give a new name, or cancel.
 */
class PasteClickListener implements View.OnClickListener {
    final WebDavFilesView owner;
    final WebDavFilesView.ClipboardItem item;

    PasteClickListener(WebDavFilesView owner, WebDavFilesView.ClipboardItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item == null || owner.currentPath == null) {
            return;
        }
        if (item.isFolder && !owner.isNotSubPath(item.path, owner.currentPath)) {
            Toast.makeText(owner.activity, "Нельзя вставить папку в саму себя", Toast.LENGTH_LONG).show();
            return;
        }
        // The check runs against the open folder's current names. Unlike the two dialog branches,
        // this call passes null as the target name.
        if (!owner.getItemNames().contains(item.name)) {
            owner.startCopyOrMove(item.path, owner.currentPath, null, !item.isCut);
            return;
        }
        CopyMoveDialog.show(owner.activity, "Общие файлы",
                String.format("В папке уже есть \"%s\". Заменить или вставить под другим именем?", item.name),
                new CopyMoveDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int choice) {
                        // Choice 0 keeps the clipboard name, so the paste targets the existing
                        // entry. Choice 1 asks for another name, and any other choice does
                        // nothing.
                        if (choice == 0) {
                            owner.startCopyOrMove(item.path, owner.currentPath, item.name, !item.isCut);
                        } else if (choice == 1) {
                            // NameCheck is passed as the prompt's validator. A name it rejects
                            // shows a toast and returns false.
                            NamePromptDialog.show(owner.activity, "Новое имя", item.name, null, new NamePromptDialog.Callback() {
                                @Override
                                public void onNameEntered(String name) {
                                    owner.startCopyOrMove(item.path, owner.currentPath, name, !item.isCut);
                                }
                            }, new NameCheck(owner));
                        }
                    }
                });
    }

    /** A new name for the pasted resource: not empty, not taken in the folder. */
    static class NameCheck implements NamePromptDialog.Validator {
        final WebDavFilesView owner;

        NameCheck(WebDavFilesView owner) {
            this.owner = owner;
        }

        @Override
        public boolean validate(String name) {
            // The empty check comes first, so an empty name always gets the empty-name message.
            // For example, a name already in the folder's listing gets the taken message, and
            // validate returns false.
            String message = name.length() == 0 ? "Имя не может быть пустым"
                    : owner.getItemNames().contains(name) ? "Данное имя уже занято" : null;
            if (message != null) {
                Toast.makeText(owner.activity, message, Toast.LENGTH_SHORT).show();
            }
            return message == null;
        }
    }
}
