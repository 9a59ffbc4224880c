/*
 * Holds the popup's menu listener and the mark's state. A click closes the popup, finds the mark
 * by its key and opens the reminder dialog on the main activity.
 */
package app.forums;

import android.view.View;

import app.adapter.Mark;
import app.marks.ElementMarksController;
import app.store.MarksStore;
import app.ui.PopupMenu;

/** "Set a reminder" in a favourite message's menu: the reminder dialog for the mark. */
class ReminderItemListener implements View.OnClickListener {
    final ItemMenuClickListener menuListener;
    final MarksStore.MarkState mark;

    ReminderItemListener(ItemMenuClickListener listener, MarksStore.MarkState markState) {
        menuListener = listener;
        mark = markState;
    }

    @Override
    public void onClick(View v) {
        PopupMenu.dismiss(false);
        Mark found = ElementMarksController.findMark(mark.markKey);
        // When the mark is no longer found, nothing opens.
        if (found != null) {
            ElementMarksController.openReminder(menuListener.fragment.getMainActivity(), found, null);
        }
    }
}
