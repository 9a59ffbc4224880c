/*
 * Runs the action of a row chosen in the overflow popup built by FileMenuClickListener. The row
 * arrives as the clicked view's tag, and its id selects upload, new folder, the downloads screen,
 * a location switch through performAction, the date-and-size toggle or a sort mode. Any Row tag
 * then closes the popup.
 */
package app.marks;

import android.content.Intent;
import android.view.View;

import app.adapter.ItemMenuRows;

import app.ui.DownloadStore;
import helpers.NamePromptDialog;
import app.ui.PreferenceUtils;

import model.ElementCodec;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.WebDavDownloadedFilesActivity;

class FileMenuItemClickListener implements View.OnClickListener {
    final FileMenuClickListener menu;

    FileMenuItemClickListener(FileMenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        Object tag = v.getTag();
        if (tag == null)
            return;
        // Views without a Row tag are ignored and leave the popup open.
        if (tag instanceof ItemMenuRows.Row) {
            ItemMenuRows.Row row = (ItemMenuRows.Row) tag;
            ElementCodec elem = row.element;
            int rowId = row.id;
            switch (rowId) {
                case 0: {
                    DownloadStore.pickFileForUpload(menu.activity);
                    break;
                }
                case 1: {
                    // The prompt receives the current folder names in lower case from
                    // getFolderNamesLower; the chosen name goes to PromptCallback.
                    NamePromptDialog.show(menu.activity, menu.owner.getFolderNamesLower(), new PromptCallback(this), null);
                    break;
                }
                case 2: {
                    Intent intent = new Intent(menu.activity, WebDavDownloadedFilesActivity.class);
                    BaseActivity.startActivitySafely(menu.activity, intent, "wdpfc:showDownloadsClick");
                    break;
                }
                // Location rows 3 to 8 map to action ids 2 to 7, each passing the row's element; a
                // row without an element does nothing but still closes the popup.
                case 3: {
                    if (elem != null)
                        menu.owner.performAction(2, null, null, null, elem);
                    break;
                }
                case 4: {
                    if (elem != null)
                        menu.owner.performAction(3, null, null, null, elem);
                    break;
                }
                case 5: {
                    if (elem != null)
                        menu.owner.performAction(4, null, null, null, elem);
                    break;
                }
                case 6: {
                    if (elem != null)
                        menu.owner.performAction(5, null, null, null, elem);
                    break;
                }
                case 7: {
                    if (elem != null)
                        menu.owner.performAction(6, null, null, null, elem);
                    break;
                }
                case 8: {
                    if (elem != null)
                        menu.owner.performAction(7, null, null, null, elem);
                    break;
                }
                case 9: {
                    // The preference is read fresh and its negation is applied to the adapter and
                    // stored, so two taps restore the start value; without an adapter nothing
                    // changes.
                    boolean show = PreferenceUtils.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
                            "SHOW_DATE_AND_SIZE_TAG",
                            false, true);
                    if (menu.owner.adapter != null) {
                        menu.owner.adapter.setShowDateAndSize(!show);
                        PreferenceUtils.putBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
                                "SHOW_DATE_AND_SIZE_TAG",
                                !show, true);
                    }
                    break;
                }
                // Sort rows 10 to 15 pass modes 0 to 5 with redraw, which also jumps the list back
                // to its first row.
                case 10: {
                    menu.owner.sortItems(0, true);
                    break;
                }
                case 11: {
                    menu.owner.sortItems(1, true);
                    break;
                }
                case 12: {
                    menu.owner.sortItems(2, true);
                    break;
                }
                case 13: {
                    menu.owner.sortItems(3, true);
                    break;
                }
                case 14: {
                    menu.owner.sortItems(4, true);
                    break;
                }
                case 15: {
                    menu.owner.sortItems(5, true);
                    break;
                }
            }
            // Any Row tag, including an id with no matching case, ends here and closes the
            // overflow popup.
            menu.owner.menuPopup.dismiss();
        }
    }
}
