package ru.talvovan.app_288000054410.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * What the app's message / confirm dialog (DialogActivity) shows: a title, a message, its buttons
 * by id (2 yes, -3 no, -1 cancel, 0 OK; the callback gets the id of the one pressed, -1 when the
 * dialog is closed) and an optional "do not show again" box kept in a preference.
 */
public class DialogInfo {

    /** Gets the id of the button pressed, or -1 when the dialog is cancelled or closed. */
    public interface ConfirmCallback {
        void onResult(DialogInfo info, int button);
    }

    public static final int BUTTON_YES = 2;
    public static final int BUTTON_NO = -3;
    public static final int BUTTON_CANCEL = -1;
    public static final int BUTTON_OK = 0;

    public String title;
    public String message;

    // Kept in the order given, so the buttons appear as the caller lists them.
    private final LinkedHashMap<Integer, String> buttons = new LinkedHashMap<Integer, String>();
    private boolean showDontAskAgain = false;
    private String prefsSection = null;
    private String prefsKey = null;

    public DialogInfo(String title, String message, int... buttonIds) {
        this.title = title;
        this.message = message;
        if (buttonIds != null) {
            for (int id : buttonIds) {
                buttons.put(id, getDefaultText(id));
            }
        }
    }

    /** The label a button gets unless setButtonText changes it. */
    public static String getDefaultText(int id) {
        switch (id) {
            case BUTTON_YES:
                return "Да";
            case BUTTON_NO:
                return "Нет";
            case BUTTON_CANCEL:
                return "Отмена";
            default:
                return "ОК";
        }
    }

    /** Yes is green, no red, cancel grey, anything else (OK) blue. */
    public static int getButtonColor(Integer id) {
        int value = id == null ? BUTTON_OK : id.intValue();
        switch (value) {
            case BUTTON_YES:
                return Color.parseColor("#2E9E3E");
            case BUTTON_NO:
                return Color.parseColor("#C8433A");
            case BUTTON_CANCEL:
                return Color.parseColor("#8A8F99");
            default:
                return Color.parseColor("#2F6FD6");
        }
    }

    /** Relabels a button; a button the dialog does not have yet is added. */
    public void setButtonText(int id, String text) {
        buttons.put(id, text);
    }

    public HashMap<Integer, String> getButtons() {
        return buttons;
    }

    public void setShowDontAskAgain(boolean show) {
        this.showDontAskAgain = show;
    }

    /** The box is offered only when the preference it writes is named. */
    public boolean hasDoNotShowAgain() {
        return showDontAskAgain && prefsSection != null && prefsKey != null;
    }

    public void setPrefsSection(String section) {
        this.prefsSection = section;
    }

    public void setPrefsKey(String key) {
        this.prefsKey = key;
    }

    public String getPreferenceGroup() {
        return prefsSection;
    }

    public String getPreferenceKey() {
        return prefsKey;
    }
}
