package app.marks;

import android.view.View;

import app.adapter.FileItem;

/**
 * Puts the resource on the files view's clipboard for copying; the paste row appears.
 */
class CopyResourceListener implements View.OnClickListener {
    final ItemContextMenuListener outer;
    final FileItem item;

    CopyResourceListener(ItemContextMenuListener outer, FileItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        WebDavFilesView owner = outer.owner;
        owner.clipboard = new WebDavFilesView.ClipboardItem(item.url, item.name, item.folder, false);
        owner.updateClipboardRow(owner.clipboard);
    }
}
