package text;

/**
 * Path strings as shown to the user.
 */
public class PathStrings {

    /** Joins repeated slashes of the path into one and drops a trailing slash ("a//b/" gives "a/b"). */
    public static String normalize(String path) {
        if (path == null) {
            return "";
        }
        int scheme = path.indexOf("://");
        String head = scheme < 0 ? "" : path.substring(0, scheme + 3);
        String rest = scheme < 0 ? path : path.substring(scheme + 3);
        rest = rest.replaceAll("/{2,}", "/");
        while (rest.length() > 1 && rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return head + rest;
    }
}
