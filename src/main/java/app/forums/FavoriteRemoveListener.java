/*
 * Carries out the favorite removal once the confirmation dialog reports a result of 2; any other
 * result does nothing. When the owning click listener holds a mark whose key has a positive first
 * or second part, that mark is removed from the "msgs_with_user" marks under a parent element
 * built from the fragment's element id with type 2. Otherwise, given an element tag, command 123
 * is posted and the favorite is removed by the tag's type and id.
 */
package app.forums;

import model.ElementCodec;
import app.elements.ElementFactory;
import app.store.MarksStore;
import app.store.MessageCommands;
import app.ui.LogUtils;
import ru.talvovan.app_288000054410.utils.DialogInfo;

class FavoriteRemoveListener implements DialogInfo.ConfirmCallback {
    final FavoriteRemoveClickListener owner;

    FavoriteRemoveListener(FavoriteRemoveClickListener clickListener) {
        owner = clickListener;
    }

    @Override
    public void onResult(DialogInfo dialog, int which) {
        if (which == 2) {
            FavoriteRemoveClickListener listener = owner;
            if (listener.mark != null &&
                    listener.mark.markKey != null &&
                    (listener.mark.markKey.first > 0 || listener.mark.markKey.second > 0)) {
                // Failures while building the element or removing the mark are logged and not
                // rethrown, so the dialog callback returns normally and the mark stays as it was.
                try {
                    ElementCodec parentElement = ElementFactory.create(
                            listener.menuListener.fragment.elementId, 2);
                    MarksStore.removeMark(parentElement,
                            owner.mark.markKey.first, owner.mark.markKey.second,
                            owner.elementTag.type, owner.elementTag.id,
                            "msgs_with_user");
                } catch (Exception e) {
                    LogUtils.logException(e);
                    LogUtils.warn("OUMF", "MarksSubscriber.uiRemoveMark pinnedMessagesAdapter");
                }
            } else if (listener.elementTag != null) {
                MessageCommands.post(123, listener.elementTag.type, listener.elementTag.id, 0);
                MarksStore.removeFavorite(owner.elementTag.type, owner.elementTag.id, "msgs_with_user");
            }
        }
    }
}
