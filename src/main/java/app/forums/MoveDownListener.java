package app.forums;

import android.view.View;

import app.ui.PopupMenu;
import logging.Logger;

/** "Move down" in a favourite message's menu: the message goes one place down in the list. */
class MoveDownListener implements View.OnClickListener {
    final ItemMenuClickListener menuListener;
    final Logger.ElementTag elementTag;

    MoveDownListener(ItemMenuClickListener listener, Logger.ElementTag tag) {
        menuListener = listener;
        elementTag = tag;
    }

    @Override
    public void onClick(View v) {
        PopupMenu.dismiss(false);
        menuListener.fragment.moveItem(elementTag.type, elementTag.id, 1);
    }
}
