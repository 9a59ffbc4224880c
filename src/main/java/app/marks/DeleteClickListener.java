/*
 * Handles the delete entry of an item's context menu by showing a confirmation dialog named after
 * the item; DeleteConfirmListener receives the answer and reads this listener's fields.
 */
package app.marks;

import android.view.View;

import app.adapter.FileItem;

import app.ui.PathUtils;

import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;

import app.util.StringUtils;

class DeleteClickListener implements View.OnClickListener {
    final ItemContextMenuListener outer;
    final FileItem item;

    DeleteClickListener(ItemContextMenuListener outer, FileItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item == null)
            return;
        PathUtils.UrlBuilderParts fileParts = new PathUtils.UrlBuilderParts();
        fileParts.parse(item.url);
        // Only the last URL segment, passed through StringUtils.decode, names the item in the
        // prompt, and the folder flag picks the folder or file wording.
        String baseName = StringUtils.decode(fileParts.getLastSegment());

        String message = String.format("%s \"%s\"?",
                item.folder ? "Удалить папку" : "Удалить файл",
                baseName);
        DialogInfo confirmation = new DialogInfo("Общие файлы", message, 2, -1);

        DialogInfo.ConfirmCallback confirmListener = new DeleteConfirmListener(this);
        DialogActivity.showDialog(outer.owner.activity, confirmation, confirmListener, false);
    }
}
