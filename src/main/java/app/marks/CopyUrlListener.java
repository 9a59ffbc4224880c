/*
 * Copies the clicked item's URL, labelled with its name, to the system clipboard through
 * StringUtils and confirms with a short toast; a null item does nothing.
 */
package app.marks;

import android.view.View;
import android.widget.Toast;

import app.adapter.FileItem;
import app.util.StringUtils;

/**
 * Copies the resource's URL to the system clipboard.
 */
class CopyUrlListener implements View.OnClickListener {
    final ItemContextMenuListener outer;
    final FileItem item;

    CopyUrlListener(ItemContextMenuListener outer, FileItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        StringUtils.copyToClipboard(outer.activity, item.url, item.name);
        Toast.makeText(outer.activity, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
    }
}
