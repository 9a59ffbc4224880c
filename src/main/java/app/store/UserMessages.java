package app.store;

/**
 * Messages of chats with users as the marks see them: whether one is kept as a favourite.
 */
public class UserMessages {

    public static final String SOURCE = "msgs_with_user";

    /**
     * True when the message ser:num is linked to a mark as a favourite and the command cmd (the
     * marks on messages, 123) is still on for it.
     */
    public static boolean isFavorite(int cmd, int ser, int num) {
        if (!MessageCommands.isEnabled(cmd, ser, num)) {
            return false;
        }
        return MarksStore.exists("SELECT 1 FROM favorites WHERE source = ? AND msg_ser = ? AND msg_num = ?",
                SOURCE, ser, num);
    }
}
