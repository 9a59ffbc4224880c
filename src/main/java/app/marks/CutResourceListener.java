package app.marks;

import app.adapter.FileItem;

/**
 * Puts the resource on the files view's clipboard for moving; the paste row appears.
 */
class CutResourceListener extends CopyResourceListener {

    CutResourceListener(ItemContextMenuListener outer, FileItem item) {
        super(outer, item, true);
    }
}
