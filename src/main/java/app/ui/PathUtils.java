package app.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.util.StringUtils;

/**
 * WebDAV URLs taken apart into scheme and host, and path segments, so folder URLs can be compared,
 * extended by a name and cut back to their last segment.
 */
public class PathUtils {

    /**
     * One URL: "scheme://host:port" and its path segments as they stand in the URL (encoded).
     * A trailing slash is dropped, so a folder URL and the same URL with "/" are one.
     */
    public static class UrlBuilderParts {
        private String base = "";
        private final ArrayList<String> segments = new ArrayList<String>();

        /** Takes the URL apart; null or "" gives an empty URL. */
        public void parse(String url) {
            base = "";
            segments.clear();
            if (url == null) {
                return;
            }
            String rest = url.trim();
            int scheme = rest.indexOf("://");
            if (scheme >= 0) {
                int pathStart = rest.indexOf('/', scheme + 3);
                base = pathStart < 0 ? rest : rest.substring(0, pathStart);
                rest = pathStart < 0 ? "" : rest.substring(pathStart);
            }
            for (String segment : rest.split("/")) {
                if (segment.length() > 0) {
                    segments.add(segment);
                }
            }
        }

        /** Starts from a base URL, which may carry path segments of its own. */
        public void setBase(String url) {
            parse(url);
        }

        /** Adds one name as the last segment, encoded for the URL ("a b" gives "a%20b"). */
        public void append(String name) {
            if (name == null || name.length() == 0) {
                return;
            }
            segments.add(encodeSegment(name));
        }

        public String build() {
            StringBuilder url = new StringBuilder(base);
            for (String segment : segments) {
                url.append('/').append(segment);
            }
            return url.length() == 0 ? "/" : url.toString();
        }

        /** The last segment as in the URL (encoded), "" for the root. */
        public String getLastSegment() {
            return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        }

        /** The last segment, decoded when asked. */
        public String getFileName(boolean decoded) {
            String last = getLastSegment();
            return decoded ? StringUtils.decode(last) : last;
        }

        /**
         * The key two spellings of one URL share: host in lower case, decoded path. Used to keep
         * per-folder state.
         */
        public String getKey() {
            StringBuilder key = new StringBuilder(base.toLowerCase());
            for (String segment : segments) {
                key.append('/').append(StringUtils.decode(segment));
            }
            return key.toString();
        }

        /**
         * Whether this URL lies inside the other one (same server, the other's path a prefix of
         * this one); inclusive also counts the same URL.
         */
        public boolean isWithin(UrlBuilderParts other, boolean inclusive) {
            if (other == null || !base.equalsIgnoreCase(other.base) || segments.size() < other.segments.size()) {
                return false;
            }
            for (int i = 0; i < other.segments.size(); i++) {
                if (!StringUtils.decode(segments.get(i)).equals(StringUtils.decode(other.segments.get(i)))) {
                    return false;
                }
            }
            return inclusive || segments.size() > other.segments.size();
        }

        /** The URL of the folder holding this one; the root's parent is the root. */
        public String getParent() {
            StringBuilder url = new StringBuilder(base);
            for (int i = 0; i < segments.size() - 1; i++) {
                url.append('/').append(segments.get(i));
            }
            return url.length() == 0 ? "/" : url.toString();
        }
    }

    /** Whether both URLs name the same resource, whatever their encoding or trailing slash. */
    public static boolean isSameUrl(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        UrlBuilderParts a = new UrlBuilderParts();
        a.parse(first);
        UrlBuilderParts b = new UrlBuilderParts();
        b.parse(second);
        return a.getKey().equals(b.getKey());
    }

    /** One path segment encoded for a URL, spaces as %20. */
    public static String encodeSegment(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
