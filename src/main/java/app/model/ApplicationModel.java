package app.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.core.ServerRequest;
import app.db.DatabaseHelper;
import app.elements.ElementFactory;
import app.ui.PreferenceUtils;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The services (applications) the user has added, as the services tab lists them: read from the
 * store (elements flagged FLAG_SERVICE_ADDED), with their names, start URLs and priorities from the
 * elements' params and the user's own order. The order is kept in the "services" preferences as
 * "type:id" keys and sent to the server (/api/services/order).
 */
public class ApplicationModel {

    static final String SECTION = "services";
    static final String KEY_ORDER = "order";

    /** One service of the list: the element (type appType, id elementId) and what the list shows of it. */
    public static class ApplicationItem {
        public int appType;
        public int elementId;
        public String name;
        public String startUrl;
        public String ownUrls;
        public int priority;
        public int order;
        public ElementCodec element;
        /** When set, a tap runs it instead of opening the start URL. */
        public BaseActivity.ItemAction action;

        public ApplicationItem(int appType, int elementId) {
            this.appType = appType;
            this.elementId = elementId;
        }

        public String getKey() {
            return ElementCodec.encode(appType, elementId);
        }

        /** The name the list sorts by ("" for none). */
        public String getSortName() {
            return name == null ? "" : name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ApplicationItem && ((ApplicationItem) o).appType == appType
                    && ((ApplicationItem) o).elementId == elementId;
        }

        @Override
        public int hashCode() {
            return appType * 31 + elementId;
        }

        @Override
        public String toString() {
            return String.format("ApplicationItem %d:%d %s order=%d priority=%d", appType, elementId, name, order, priority);
        }
    }

    /** The added services of the store, each with its place in the user's order (or past the end). */
    public static HashSet<Object> getApps() {
        List<String> order = getOrder();
        HashSet<Object> apps = new HashSet<Object>();
        Cursor c = DatabaseHelper.rawQuery("SELECT id, type FROM elements WHERE (flags & ?) <> 0 AND (flags & ?) = 0",
                String.valueOf(ElementCodec.FLAG_SERVICE_ADDED), String.valueOf(ElementCodec.FLAG_DELETED));
        try {
            while (c.moveToNext()) {
                ApplicationItem item = new ApplicationItem(c.getInt(1), c.getInt(0));
                int index = order.indexOf(item.getKey());
                item.order = index >= 0 ? index : order.size();
                apps.add(item);
            }
        } finally {
            c.close();
        }
        return apps;
    }

    /**
     * Gives each service of the list its element, name, start URL, own URLs and priority, and the
     * tap that opens it with its name and avatar (BaseActivity.openApplication).
     */
    public static void fillAppNames(List<Object> items) {
        for (Object o : items) {
            if (!(o instanceof ApplicationItem)) {
                continue;
            }
            ApplicationItem item = (ApplicationItem) o;
            ElementCodec element = ElementFactory.create(item.elementId, item.appType);
            item.element = element;
            if (TextUtils.isEmpty(item.name)) {
                item.name = element.getTitle();
            }
            item.startUrl = element.getString("EL_START_URL", "");
            item.ownUrls = element.getString("EL_OWN_URLS", "");
            item.priority = element.getInt("EL_PRIORITY", 0);
            item.action = new BaseActivity.ItemAction() {
                @Override
                public void run(BaseActivity activity) {
                    BaseActivity.openApplication(element, activity);
                }
            };
        }
    }

    /** Keeps the list's order of services as the user's order, here and on the server. */
    public static void saveOrder(ArrayList<Object> items) {
        ArrayList<String> keys = new ArrayList<String>();
        for (Object o : items) {
            if (o instanceof ApplicationItem) {
                keys.add(((ApplicationItem) o).getKey());
                ((ApplicationItem) o).order = keys.size() - 1;
            }
        }
        PreferenceUtils.putString(SECTION, KEY_ORDER, TextUtils.join(";", keys), false);
        new ServerRequest("/api/services/order", null, null).param("services", TextUtils.join(",", keys)).send();
    }

    /** Drops the service from the user's order (the list it is shown in removes it itself). */
    public static void removeApp(ApplicationItem item) {
        if (item == null) {
            return;
        }
        List<String> order = getOrder();
        if (order.remove(item.getKey())) {
            PreferenceUtils.putString(SECTION, KEY_ORDER, TextUtils.join(";", order), false);
        }
    }

    static List<String> getOrder() {
        String joined = PreferenceUtils.getString(SECTION, KEY_ORDER, "", false);
        return joined.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(joined.split(";")));
    }
}
