package app.forums;

import app.model.Contact;
import app.util.StringUtils;

/**
 * The info page of a user: besides the element's rows, the status (online, last seen), whether
 * the user is in the contacts and the public note.
 */
public class UserInfoLinks extends ElementInfoLinks {

    /** The page's key, as the inner links name it ("2:id=info"). */
    public static String buildUserInfoLink(int userId) {
        return buildInfoLink(2, userId);
    }

    @Override
    protected void fill() {
        super.fill();
        if (!(element instanceof Contact)) {
            return;
        }
        Contact user = (Contact) element;
        addRow("Статус", user.isOnline() ? "в сети"
                : user.getLastSeen() > 0 ? "был(а) " + StringUtils.formatDate(user.getLastSeen(), true) : "не в сети");
        addRow("Контакты", user.isContact() ? "в ваших контактах" : "не в ваших контактах");
        if (user.hasPublicNote()) {
            addRow("Публичная заметка", user.publicNote.text);
        }
    }
}
