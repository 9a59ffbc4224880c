package app.marks;

import android.widget.PopupWindow;

/**
 * Forgets the files menu once it closes.
 */
class DismissListener implements PopupWindow.OnDismissListener {
    final FileMenuClickListener menu;

    DismissListener(FileMenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onDismiss() {
        menu.owner.menuPopup = null;
    }
}
