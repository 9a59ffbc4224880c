package app.marks;

import android.view.View;

import app.adapter.FileItem;

/**
 * Puts the resource on the files view's clipboard for moving; the paste row appears.
 */
class CutResourceListener implements View.OnClickListener {
    final ItemContextMenuListener outer;
    final FileItem item;

    CutResourceListener(ItemContextMenuListener outer, FileItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        WebDavFilesView owner = outer.owner;
        owner.clipboard = new WebDavFilesView.ClipboardItem(item.url, item.name, item.folder, true);
        owner.updateClipboardRow(owner.clipboard);
    }
}
