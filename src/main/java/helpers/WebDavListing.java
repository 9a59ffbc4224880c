/*
 * Turns a WebDAV PROPFIND multistatus XML stream into a list of Entry objects, in document order,
 * using a namespace-aware pull parser. parse opens an Entry at each DAV response start tag and
 * fills its fields from the text gathered between tags. At the response's end it keeps the entry
 * if it has an href and either a 2xx status or no status at all. Hrefs are made absolute on the
 * scheme and host that serverOf takes from the requested URL, and absolute rebuilds them through
 * PathUtils.UrlBuilderParts; dates go through parseDate. XML errors come out as IOException.
 */
package helpers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.PathUtils;
import app.util.StringUtils;

/**
 * A WebDAV folder listing: the entries of a PROPFIND multistatus answer (RFC 4918), the folder
 * itself first as the server sends it.
 */
public class WebDavListing {

    /**
     * Namespace processing is on, so a prefixed tag such as "d:href" is matched by this URI and
     * its local name, whatever prefix the server picks.
     */
    static final String DAV = "DAV:";

    /** One resource of the listing. Its URL is absolute and has no trailing slash. */
    public static class Entry {
        /** The last segment of the URL, decoded. */
        public String name;
        String url;
        /**
         * Set when a DAV collection element appears anywhere inside the entry's response, such as
         * inside its resourcetype.
         */
        boolean collection;
        String displayName;
        long contentLength;
        long lastModified;
        String contentType;

        public String getUrl() {
            return url;
        }

        public boolean isCollection() {
            return collection;
        }

        /** The server's display name, or the name when it gives none. */
        public String getDisplayName() {
            return StringUtils.isEmpty(displayName) ? name : displayName;
        }

        public long getContentLength() {
            return contentLength;
        }

        /** The last change, ms since 1970; 0 when unknown. */
        public long getLastModified() {
            return lastModified;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * Reads a multistatus answer. Relative hrefs ("/webdav/a%20b/") are made absolute on the
     * requested URL's server; a response without a 2xx propstat is left out.
     */
    public static ArrayList<Entry> parse(InputStream in, String requestUrl) throws IOException {
        ArrayList<Entry> entries = new ArrayList<Entry>();
        PathUtils.UrlBuilderParts request = new PathUtils.UrlBuilderParts();
        request.parse(requestUrl);
        String server = serverOf(requestUrl);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With this feature off, getNamespace gives an empty string, so no tag would equal DAV
            // and nothing would be read.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            Entry entry = null;
            // okStat becomes true once any status in the current response is 2xx; statSeen
            // separates a response with no status (kept) from one with only non-2xx statuses
            // (dropped).
            boolean okStat = false;
            boolean statSeen = false;
            StringBuilder text = new StringBuilder();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Clearing here stops a parent's leading text from running into a child's
                    // value; text can come in several TEXT events, so it is appended, not
                    // replaced.
                    text.setLength(0);
                    if (!DAV.equals(parser.getNamespace())) {
                        continue;
                    }
                    String tag = parser.getName();
                    if ("response".equals(tag)) {
                        entry = new Entry();
                        okStat = false;
                        statSeen = false;
                    } else if ("collection".equals(tag) && entry != null) {
                        entry.collection = true;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && DAV.equals(parser.getNamespace()) && entry != null) {
                    String tag = parser.getName();
                    String value = text.toString().trim();
                    if ("href".equals(tag)) {
                        entry.url = absolute(value, server);
                        PathUtils.UrlBuilderParts parts = new PathUtils.UrlBuilderParts();
                        parts.parse(entry.url);
                        entry.name = parts.getFileName(true);
                    } else if ("displayname".equals(tag)) {
                        entry.displayName = value;
                    } else if ("getcontentlength".equals(tag)) {
                        // 0 is passed as the fallback, matching the "unknown" value the other
                        // fields use.
                        entry.contentLength = StringUtils.parseLong(value, 0);
                    } else if ("getlastmodified".equals(tag)) {
                        entry.lastModified = parseDate(value);
                    } else if ("getcontenttype".equals(tag)) {
                        entry.contentType = value;
                    } else if ("status".equals(tag)) {
                        statSeen = true;
                        // "HTTP/1.1 200 OK" contains " 2" and sets the flag; "HTTP/1.1 404 Not
                        // Found" does not. The |= keeps it set when a later propstat fails.
                        okStat |= value.contains(" 2");
                    } else if ("response".equals(tag)) {
                        // Example: a response with a 200 propstat and a 404 propstat is kept; one
                        // with only a 404 is dropped; one with no href is always dropped.
                        if (entry.url != null && (okStat || !statSeen)) {
                            entries.add(entry);
                        }
                        entry = null;
                    }
                    text.setLength(0);
                }
            }
        } catch (XmlPullParserException e) {
            // Wrapped so that callers handle one exception type for both network and format
            // failures.
            throw new IOException("bad listing: " + e.getMessage(), e);
        }
        return entries;
    }

    static String serverOf(String url) {
        int scheme = url == null ? -1 : url.indexOf("://");
        if (scheme < 0) {
            return "";
        }
        int path = url.indexOf('/', scheme + 3);
        return path < 0 ? url : url.substring(0, path);
    }

    static String absolute(String href, String server) {
        String url = href.startsWith("http://") || href.startsWith("https://") ? href : server + (href.startsWith("/") ? "" : "/") + href;
        PathUtils.UrlBuilderParts parts = new PathUtils.UrlBuilderParts();
        parts.parse(url);
        return parts.build();
    }

    /** An RFC 1123 date ("Tue, 15 Dec 2026 10:00:00 GMT") in ms, 0 when unreadable. */
    public static long parseDate(String value) {
        // A new format on each call, since SimpleDateFormat keeps parse state; Locale.US lets
        // English day and month names parse on any device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }
}
