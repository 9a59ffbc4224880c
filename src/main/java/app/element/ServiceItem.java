package app.element;

import model.ElementCodec;

/**
 * A service (application) the user can open: an element whose type is its application type, with
 * a start URL, a description and a priority for ordering.
 */
public class ServiceItem extends ElementCodec {

    public ServiceItem(int type, int id, String title) {
        super(type, id, title);
    }

    /** The web address the service opens at. */
    public String getStartUrl() {
        return getString("EL_START_URL", "");
    }

    /** Higher first when services are ordered. */
    public int getPriority() {
        return getInt("EL_PRIORITY", 0);
    }
}
