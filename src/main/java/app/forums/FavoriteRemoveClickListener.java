/*
 * Asks the user to confirm removing an item from favorites. A click opens a dialog titled
 * "Correspondence" over the fragment's main activity. The menu listener, mark and element tag kept
 * here are read back by FavoriteRemoveListener when the dialog answers.
 */
package app.forums;

import android.view.View;

import logging.Logger;
import app.store.MarksStore;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;

class FavoriteRemoveClickListener implements View.OnClickListener {
    final ItemMenuClickListener menuListener;
    final MarksStore.MarkState mark;
    final Logger.ElementTag elementTag;

    FavoriteRemoveClickListener(ItemMenuClickListener listener, MarksStore.MarkState markState, Logger.ElementTag tag) {
        menuListener = listener;
        mark = markState;
        elementTag = tag;
    }

    @Override
    public void onClick(View v) {
        DialogInfo dlg = new DialogInfo(
                "Переписка",
                "Убрать из избранного?",
                2, -1);
        DialogActivity.showDialog(menuListener.fragment.getMainActivity(), dlg,
                new FavoriteRemoveListener(this),
                false);
    }
}
