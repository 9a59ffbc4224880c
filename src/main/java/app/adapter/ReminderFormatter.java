package app.adapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.ContactNameFormatter;
import model.ElementCodec;

/** Texts of marks and their reminders: a reminder's moment and a mark's heading. */
public class ReminderFormatter {

    /** A moment in epoch seconds as dd.MM.yyyy, with HH:mm when withTime; "" for 0 or less. */
    public static String formatDate(int epochSeconds, boolean withTime) {
        if (epochSeconds <= 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy", Locale.ROOT);
        return format.format(new Date(epochSeconds * 1000L));
    }

    /** The heading of a mark on an element: the element's name, and the message when there is one. */
    public static String formatMarkTitle(ElementCodec element, int messageId) {
        if (element == null) {
            return "";
        }
        String name = ContactNameFormatter.formatElementName(element);
        if (name == null || name.length() == 0) {
            name = element.getTitle() == null ? "" : element.getTitle();
        }
        if (messageId > 0) {
            return String.format(Locale.ROOT, "%s, сообщение %d", name, messageId);
        }
        return name;
    }
}
