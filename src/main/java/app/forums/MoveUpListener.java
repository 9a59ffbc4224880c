package app.forums;

import android.view.View;

import app.ui.PopupMenu;
import logging.Logger;

/** "Move up" in a favourite message's menu: the message goes one place up in the list. */
class MoveUpListener implements View.OnClickListener {
    final ItemMenuClickListener menuListener;
    final Logger.ElementTag elementTag;

    MoveUpListener(ItemMenuClickListener listener, Logger.ElementTag tag) {
        menuListener = listener;
        elementTag = tag;
    }

    @Override
    public void onClick(View v) {
        PopupMenu.dismiss(false);
        menuListener.fragment.moveItem(elementTag.type, elementTag.id, -1);
    }
}
