package model;

/**
 * One element of the app's world: a user, a contact group, an organization, a community, a channel
 * or a service, known by its type and id.
 */
public class ElementCodec {

    protected int type;
    protected int id;
    protected String title;

    public ElementCodec(int type, int id, String title) {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The element key, "type:id". */
    public static String encode(int type, int id) {
        return type + ":" + id;
    }
}
