package app.text;

import java.util.HashMap;

/**
 * Labels put on chat messages (for example "изменено"), kept by message key (group, id) while the
 * app runs.
 */
public class ChatLabels {

    private static final HashMap<String, String> labels = new HashMap<String, String>();

    /** The label of the message, or def when it has none. */
    public static synchronized String getLabel(String def, int groupId, int messageId) {
        String label = labels.get(groupId + ":" + messageId);
        return label == null ? def : label;
    }
}
