package app.marks;

import android.view.View;

import app.adapter.FileItem;

/**
 * Puts the resource on the files view's clipboard for copying (or, as CutResourceListener, for
 * moving); the paste row appears.
 */
class CopyResourceListener implements View.OnClickListener {
    final ItemContextMenuListener outer;
    final FileItem item;
    private final boolean cut;

    CopyResourceListener(ItemContextMenuListener outer, FileItem item) {
        this(outer, item, false);
    }

    CopyResourceListener(ItemContextMenuListener outer, FileItem item, boolean cut) {
        this.outer = outer;
        this.item = item;
        this.cut = cut;
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        WebDavFilesView owner = outer.owner;
        owner.clipboard = new WebDavFilesView.ClipboardItem(item.url, item.name, item.folder, cut);
        owner.updateClipboardRow(owner.clipboard);
    }
}
