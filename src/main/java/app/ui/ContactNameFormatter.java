package app.ui;

import model.ElementCodec;

/**
 * The names the lists show for users and other elements: the element's title, or a word for its
 * kind with its id when the title is empty; for an application, its service and element names.
 */
public class ContactNameFormatter {

    /** The formatted text. */
    public String text;

    public ContactNameFormatter(String text) {
        this.text = text;
    }

    /** A user's or element's name as the lists show it; "" for none. */
    public static String format(ElementCodec element) {
        if (element == null) {
            return "";
        }
        String title = element.getTitle() == null ? "" : element.getTitle().trim();
        if (title.length() > 0) {
            return title;
        }
        return String.format("%s %d", kindName(element.getType()), element.getId());
    }

    /** The name of a non-user element (organization, service, community, contact group). */
    public static String formatElementName(ElementCodec element) {
        return format(element);
    }

    /**
     * The name of an application: its service and the element it belongs to ("Service (Element)"),
     * whichever of the two has a name, else def.
     */
    public static ContactNameFormatter formatName(ElementCodec service, ElementCodec element, String def) {
        String serviceName = service == null ? "" : app.util.StringUtils.orDefault(service.getTitle(), "").trim();
        String elementName = element == null ? "" : app.util.StringUtils.orDefault(element.getTitle(), "").trim();
        if (serviceName.length() > 0 && elementName.length() > 0 && !serviceName.equals(elementName)) {
            return new ContactNameFormatter(String.format("%s (%s)", serviceName, elementName));
        }
        if (serviceName.length() > 0) {
            return new ContactNameFormatter(serviceName);
        }
        return new ContactNameFormatter(elementName.length() > 0 ? elementName : def);
    }

    private static String kindName(int type) {
        switch (type) {
            case ElementCodec.TYPE_USER:
                return "Пользователь";
            case ElementCodec.TYPE_ORGANIZATION:
                return "Организация";
            case ElementCodec.TYPE_SERVICE:
                return "Сервис";
            case ElementCodec.TYPE_FORUM:
                return "Сообщество";
            case ElementCodec.TYPE_GROUP:
                return "Группа контактов";
            default:
                return "Элемент";
        }
    }
}
