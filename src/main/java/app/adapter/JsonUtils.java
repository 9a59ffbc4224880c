package app.adapter;

/**
 * One row of the reminder and attention-flag history of a user (OtherUserReminderFragment): what
 * it is (0 a reminder, 1 a flag), when, the text, the flag level (-1 none) and whether it was
 * removed. Not app.ui.JsonUtils, the JSON helpers.
 */
public class JsonUtils {
    public final int order;
    public final String date;
    public final String text;
    public final int flag;
    public final boolean removed;

    public JsonUtils(int order, String date, String text, int flag, boolean removed) {
        this.order = order;
        this.date = date;
        this.text = text;
        this.flag = flag;
        this.removed = removed;
    }
}
