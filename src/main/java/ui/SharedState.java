package ui;

import app.ui.PopupMenu;

/**
 * The UI state screens share: the app's popup menu. A screen that starts or comes back resets it,
 * so a menu opened on another screen does not stay over it.
 */
public class SharedState {

    public static void reset() {
        PopupMenu.dismiss(false);
    }
}
