/*
 * Shows a dialog titled "Общие файлы" over the outer listener's activity, listing a file's or
 * folder's name, kind, size, last change and decoded address, one per line.
 */
package app.marks;

import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import app.adapter.FileItem;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;

/**
 * Shows what is known of a file or folder: name, kind, size, last change, address.
 */
class InfoClickListener implements View.OnClickListener {
    final ItemContextMenuListener outer;
    final FileItem item;

    InfoClickListener(ItemContextMenuListener outer, FileItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // A click with no item shows nothing.
        if (item == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append("Имя: ").append(item.name).append('\n');
        // A folder is shown as "папка"; a file shows its content type, or "файл" through
        // StringUtils.orDefault.
        text.append("Тип: ").append(item.folder ? "папка" : StringUtils.orDefault(item.contentType, "файл")).append('\n');
        if (!item.folder) {
            text.append("Размер: ").append(StringUtils.formatFileSize(item.size)).append('\n');
        }
        // The date is read as milliseconds for java.util.Date, and a zero or negative value leaves
        // the line out.
        if (item.date > 0) {
            text.append("Изменен: ").append(DateFormat.getDateTimeInstance().format(new Date(item.date))).append('\n');
        }
        text.append("Адрес: ").append(StringUtils.decode(item.url));
        DialogActivity.showDialog(outer.activity, new DialogInfo("Общие файлы", text.toString(), 0), null, false);
    }
}
