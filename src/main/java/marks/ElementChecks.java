package marks;

import app.elements.ElementFactory;
import model.ElementCodec;

/** Checks on a stored element before its menu options are offered. */
public class ElementChecks {

    /** True when the element (type, id) is neither deleted nor hidden and can be opened. */
    public static boolean isEnabled(int type, int id) {
        if (id <= 0) {
            return false;
        }
        ElementCodec element = ElementFactory.create(id, type);
        return !element.isDeleted() && !element.isHidden() && element.isOpenable();
    }
}
