package app.log;

/** Small number helpers. */
public class NumberUtils {

    /** The value, or def when it is null. */
    public static int orDefault(Integer value, int def) {
        return value == null ? def : value;
    }
}
