/*
 * Holds the popup's menu listener and the mark's state. A click first closes the popup, then looks
 * the mark up again by its key, because the menu may outlive the mark.
 */
package app.forums;

import android.view.View;

import app.adapter.Mark;
import app.marks.ElementMarksController;
import app.store.MarksStore;
import app.ui.PopupMenu;

/** "To the mark" in a favourite message's menu: opens the mark on its element's marks tab. */
class MarkItemListener implements View.OnClickListener {
    final ItemMenuClickListener menuListener;
    final MarksStore.MarkState mark;

    MarkItemListener(ItemMenuClickListener listener, MarksStore.MarkState markState) {
        menuListener = listener;
        mark = markState;
    }

    @Override
    public void onClick(View v) {
        PopupMenu.dismiss(false);
        Mark found = ElementMarksController.findMark(mark.markKey);
        // A missing mark, or one without an element, leaves the click doing nothing more, since
        // openMark needs that element's id and type.
        if (found != null && found.element != null) {
            ElementMarksController.openMark(menuListener.fragment.getMainActivity(), found, found.element.getId(),
                    found.element.getType(), "favorites_popup:mark", null);
        }
    }
}
