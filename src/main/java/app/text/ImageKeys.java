package app.text;

/** Keys of the images attached to a mark: "<prefix>_img_<n>", the prefix naming the element. */
public class ImageKeys {

    /** The key prefix of an element's images; base (when given) goes first. */
    public static String prefix(String base, int type, int id) {
        return (base == null ? "" : base + "_") + "el_" + type + "_" + id;
    }

    /** The key of the n-th image under the prefix. */
    public static String indexed(String prefix, int n) {
        return prefix + "_img_" + n;
    }
}
