package app.adapter;

import model.ElementCodec;

/**
 * A row of the "add a service" lists (ApplicationListAdapter): a service the server offers (id,
 * type, name, the organization it belongs to, its picture hash), or the "more" row that loads the
 * next page. Not the services tab's item, which is ApplicationModel.ApplicationItem.
 */
public class ApplicationItem {

    public final boolean isMore;
    private final int id;
    private final int type;
    private final String name;
    private final String parentName;
    private final String imageHash;
    private ElementCodec element;

    public ApplicationItem(int id, int type, String name, String parentName, String imageHash) {
        this.isMore = false;
        this.id = id;
        this.type = type;
        this.name = name;
        this.parentName = parentName;
        this.imageHash = imageHash;
    }

    private ApplicationItem() {
        this.isMore = true;
        this.id = -1;
        this.type = -1;
        this.name = "";
        this.parentName = "";
        this.imageHash = "";
    }

    /** The row that asks for the next page. */
    public static ApplicationItem more() {
        return new ApplicationItem();
    }

    /** The stored element, when the service is already in the store; null otherwise. */
    public ElementCodec getElement() {
        return element;
    }

    public void setElement(ElementCodec element) {
        this.element = element;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getParentName() {
        return parentName;
    }

    public String getImageHash() {
        return imageHash;
    }
}
