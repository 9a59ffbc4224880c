/*
 * Builds a flag-colour popup for a favourite message's mark. On click it closes any open popup,
 * looks the mark up by its key, and offers one item per colour slot. Choosing an item writes that
 * slot's colour code to the mark in the marks store. The popup is placed using the hosting
 * activity's screen size and menu offsets.
 */
package app.forums;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.adapter.Mark;
import app.marks.ElementMarksController;
import app.store.MarksStore;
import app.ui.PopupMenu;
import ru.talvovan.app_288000054410.BaseActivity;

/** "Set a flag" in a favourite message's menu: a menu of the flag colours; the choice goes to the mark. */
class FlagItemListener implements View.OnClickListener {
    final ItemMenuClickListener menuListener;
    final MarksStore.MarkState mark;
    final View anchor;

    FlagItemListener(ItemMenuClickListener listener, MarksStore.MarkState markState, View view) {
        menuListener = listener;
        mark = markState;
        anchor = view;
    }

    @Override
    public void onClick(View v) {
        PopupMenu.dismiss(false);
        // When the key finds no mark, the method returns before building the menu, so no popup
        // opens.
        final Mark found = ElementMarksController.findMark(mark.markKey);
        if (found == null) {
            return;
        }
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<PopupMenu.MenuItem2>();
        // Slots 0 to 5 give six colours through MarksStore.colorAt. code is final and declared per
        // pass, so each item's listener keeps its own colour.
        for (int k = 0; k < 6; k++) {
            final int code = MarksStore.colorAt(k);
            items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;" + ElementMarksController.getIcon(code, false),
                    ElementMarksController.getTitle(code), new View.OnClickListener() {
                        @Override
                        public void onClick(View item) {
                            PopupMenu.dismiss(false);
                            MarksStore.updateMark(found.element, found.id, null, code, null);
                        }
                    }));
        }
        // The popup is fitted between the activity's top and bottom menu offsets, within the full
        // screen size.
        BaseActivity act = menuListener.fragment.getMainActivity();
        Point size = act.getScreenSize();
        PopupMenu.show(items, act, anchor, size.x, size.y, act.getMenuTopOffset(), act.getMenuBottomOffset(), false);
    }
}
