/*
 * Opens the per-item popup menu for a list row whose tag is a FileItem. It offers copy URL, copy,
 * cut, rename, delete and info entries, each bound to a listener built from this instance and the
 * item, and shows them with PopupMenu anchored at the clicked view, bounded by the screen size and
 * the activity's menu offsets.
 */
package app.marks;

import android.graphics.Point;
import android.view.View;

import app.adapter.FileItem;

import app.ui.PopupMenu;

import java.util.ArrayList;

import ru.talvovan.app_288000054410.R;

import app.util.StringUtils;

class ItemContextMenuListener implements View.OnClickListener {
    final ru.talvovan.app_288000054410.BaseActivity activity;
    final WebDavFilesView owner;

    ItemContextMenuListener(WebDavFilesView owner, ru.talvovan.app_288000054410.BaseActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        Object tag = v.getTag();
        if (tag == null)
            return;
        FileItem item = null;
        // Tags of any other type open nothing.
        if (tag instanceof FileItem) {
            item = (FileItem) tag;
            ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<PopupMenu.MenuItem2>();

            menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_copy_html",
                    StringUtils.getString(R.string.action_webdav_item_copy_url),
                    new CopyUrlListener(this, item)));

            menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_copy",
                    StringUtils.getString(R.string.action_webdav_item_copy_resource),
                    new CopyResourceListener(this, item)));

            menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_move_from",
                    StringUtils.getString(R.string.action_webdav_item_cut_resource),
                    new CutResourceListener(this, item)));

            menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty",
                    StringUtils.getString(R.string.action_webdav_item_rename),
                    new RenameClickListener(this, item)));

            // The root entry of a listing gets no delete entry; the title uses the same folder or
            // file wording as DeleteClickListener's prompt.
            if (!item.rootItem) {
                String title = item.folder ? "Удалить папку" : "Удалить файл";
                menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
                        title,
                        new DeleteClickListener(this, item)));
            }

            menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                    StringUtils.getString(R.string.action_webdav_item_resource_info),
                    new InfoClickListener(this, item)));

            Point screenSize = activity.getScreenSize();
            int maxScreenWidth = screenSize.x;
            int maxScreenHeight = screenSize.y;
            // Screen size and the activity's top and bottom menu offsets bound where PopupMenu may
            // place the list; the last argument is passed as false.
            PopupMenu.show(menuItems,
                    activity, v,
                    maxScreenWidth,
                    maxScreenHeight,
                    activity.getMenuTopOffset(),
                    activity.getMenuBottomOffset(),
                    false);
        }
    }
}
