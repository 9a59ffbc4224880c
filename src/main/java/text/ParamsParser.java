package text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks the tags of an HTML fragment (such as the options of a select): nextTag moves to the next
 * opening tag, getAttribute and getText read it. (app.util.ParamsParser, the reader of element
 * params, is a different class.)
 */
public class ParamsParser {

    private static final Pattern TAG = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)([^>]*)>");
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)(\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");

    private final String html;
    private final Matcher tags;
    private String attributes = "";
    private String text = "";

    public ParamsParser(String html) {
        this.html = html == null ? "" : html;
        this.tags = TAG.matcher(this.html);
    }

    /** Moves to the next opening tag; false when there is none. */
    public boolean nextTag() {
        if (!tags.find()) {
            return false;
        }
        attributes = tags.group(2);
        int end = html.indexOf('<', tags.end());
        text = (end < 0 ? html.substring(tags.end()) : html.substring(tags.end(), end)).trim();
        return true;
    }

    /** The attribute's value ("" for a bare attribute), or def when the tag lacks it. */
    public String getAttribute(String name, String def) {
        Matcher m = ATTR.matcher(attributes);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                String v = m.group(3);
                if (v == null) {
                    return "";
                }
                if (v.startsWith("\"") || v.startsWith("'")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return def;
    }

    /** The text after the current tag up to the next tag. */
    public String getText() {
        return text;
    }

    /** What the first <tag ...>...</tag> in html holds, or def when it is not there. */
    public static String getTagContent(String html, String tag, String def) {
        if (html == null) {
            return def;
        }
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!m.find()) {
            return def;
        }
        int end = html.toLowerCase().indexOf("</" + tag.toLowerCase() + ">", m.end());
        return end < 0 ? def : html.substring(m.end(), end);
    }
}
