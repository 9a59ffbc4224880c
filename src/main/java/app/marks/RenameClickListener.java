/*
 * The prompt is prefilled with the file name taken from the item's URL. The target address is
 * built from that URL's parent plus the entered name, so the rename task only moves the resource
 * within its own folder, under the owner's session and a new task tag.
 */
package app.marks;

import android.view.View;

import app.adapter.FileItem;
import app.ui.DownloadStore;
import app.ui.PathUtils;
import helpers.NamePromptDialog;

/**
 * Renames a file or folder: asks for the new name (NewNameValidator: not empty, not taken) and
 * moves the resource to it in the same folder.
 */
class RenameClickListener implements View.OnClickListener {
    final ItemContextMenuListener outer;
    final FileItem item;

    RenameClickListener(ItemContextMenuListener outer, FileItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        // from is final because the dialog callback reads it after the prompt closes, both for its
        // parent and as the source address.
        final PathUtils.UrlBuilderParts from = new PathUtils.UrlBuilderParts();
        from.parse(item.url);
        // The folder's names are fetched once, when the prompt opens, and handed to
        // NewNameValidator.
        NamePromptDialog.show(outer.activity, "Переименовать", from.getFileName(true), null, new NamePromptDialog.Callback() {
            @Override
            public void onNameEntered(String name) {
                PathUtils.UrlBuilderParts to = new PathUtils.UrlBuilderParts();
                to.parse(from.getParent());
                to.append(name);
                WebDavFilesView owner = outer.owner;
                new DownloadStore.RenameTask(from.build(), to.build(), owner.sessionId, owner.newTaskTag()).execute();
            }
        }, new NewNameValidator(this, outer.owner.getItemNames()));
    }
}
