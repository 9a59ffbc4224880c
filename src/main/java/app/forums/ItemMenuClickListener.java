/*
 * Opens a popup menu for a list item of PublicFilesListFragment whose view carries a
 * Logger.ElementTag. The tag is looked up in the "msgs_with_user" marks: an active mark adds mark,
 * flag and reminder entries, and the item's position in the fragment's list decides which move
 * entries appear. A delete entry is always added last. Every entry gets a listener built with this
 * object, so those listeners reach the fragment and activity through it.
 */
package app.forums;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import logging.Logger;
import app.marks.ElementMarksController;
import app.store.MarksStore;
import app.ui.PopupMenu;
import ru.talvovan.app_288000054410.BaseActivity;

class ItemMenuClickListener implements View.OnClickListener {
    final PublicFilesListFragment fragment;
    final BaseActivity activity;

    ItemMenuClickListener(PublicFilesListFragment owner, BaseActivity baseActivity) {
        fragment = owner;
        activity = baseActivity;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Views without an ElementTag as their tag get no menu.
        Object tagObj = view.getTag();
        if (tagObj != null && tagObj instanceof Logger.ElementTag) {
            Logger.ElementTag elementTag = (Logger.ElementTag) tagObj;
            MarksStore.MarkState mark = MarksStore.findMark(
                    new MarksStore.MarkQuery(
                            new Logger.ElementKey(elementTag.type, elementTag.id),
                            "msgs_with_user"));
            // An item counts as a favorite only when its mark was found, is active and has a key
            // with a positive first or second part; a key of (0, 0) is treated the same as no
            // mark.
            boolean isFavorite = mark != null && mark.found && mark.active
                    && mark.markKey != null && (mark.markKey.first > 0 || mark.markKey.second > 0);

            int itemIndex = fragment.indexOf(elementTag.type, elementTag.id);
            int itemsCount = fragment.items.size();

            // With 3 items, index 0 allows only moving down, index 2 only moving up, and index 1
            // both. A negative index allows neither, and a single-item list also allows neither.
            boolean canMoveUp = itemIndex > 0;
            boolean canMoveDown = itemIndex >= 0 && itemIndex < (itemsCount - 1);

            ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<PopupMenu.MenuItem2>();
            if (isFavorite) {
                PopupMenu.MenuItem2 menu_menu_item_marks = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                        "К пометке",
                        new MarkItemListener(this, mark));
                // The flag entry's icon follows the mark's current flag colour. The reminder entry
                // shows a coloured clock when the mark has a reminder and an empty clock
                // otherwise.
                int markListIconId = MarksStore.getFlagColor(mark.markKey);
                PopupMenu.MenuItem2 menu_menu_item_marks_flag = new PopupMenu.MenuItem2(
                        String.format("@drawable;vmg_empty;%s", ElementMarksController.getIcon(markListIconId, false)),
                        "Установить флажок",
                        new FlagItemListener(this, mark, view));
                PopupMenu.MenuItem2 menu_menu_item_marks_reminder = new PopupMenu.MenuItem2(
                        String.format("@drawable;vmg_empty;%s",
                                (MarksStore.hasReminder(mark.markKey)) ? "vmg_clock_color" : "vmg_clock_empty"),
                        "Установить напоминание",
                        new ReminderItemListener(this, mark));
                menuItems.add(menu_menu_item_marks);
                menuItems.add(menu_menu_item_marks_flag);
                menuItems.add(menu_menu_item_marks_reminder);
            }
            if (canMoveUp) {
                PopupMenu.MenuItem2 menu_menu_item_move_up = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty;vmg_more_btn_up",
                        "Подвинуть выше",
                        new MoveUpListener(this, elementTag));
                menuItems.add(menu_menu_item_move_up);
            }
            if (canMoveDown) {
                PopupMenu.MenuItem2 menu_menu_item_move_down = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty;vmg_more_btn_down",
                        "Подвинуть ниже",
                        new MoveDownListener(this, elementTag));
                menuItems.add(menu_menu_item_move_down);
            }
            // Delete is offered even when no mark was found. The mark passed on may then be null,
            // and FavoriteRemoveListener falls back to removing by element tag.
            PopupMenu.MenuItem2 menu_menu_item_delete = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_favorites_star_standard",
                    "Удалить из избранного",
                    new FavoriteRemoveClickListener(this, mark, elementTag));
            menuItems.add(menu_menu_item_delete);

            // The menu is placed using the activity's screen size and its top and bottom menu
            // offsets.
            BaseActivity act = fragment.getMainActivity();
            Point size = act.getScreenSize();
            PopupMenu.show(menuItems, act, view,
                    size.x, size.y,
                    act.getMenuTopOffset(), act.getMenuBottomOffset(), false);
        }
    }
}
