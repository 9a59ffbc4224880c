package app.ui;

import android.net.Uri;

import java.util.List;

/**
 * Reads the app's inner links. A link on the app's server (UrlChecker.isInternal) is one of:
 * <ul>
 * <li>{@code /global/<section>}: a section of the app (contacts, dialogs, feeds, apps, marks, home,
 * settings, search);</li>
 * <li>{@code /minitel/<type>/<id>/<section>[?ser=..&num=..]}: a section (dialog, feed, info, app) of
 * one element; ser/num name a feed message;</li>
 * <li>{@code /minitel/<unique name>/<section>}: the same for an element known by its unique name,
 * which the server resolves (TalvovanIdLoader);</li>
 * <li>any other path: a page of the server shown as a web app.</li>
 * </ul>
 * A link elsewhere is none of these (it opens in the browser).
 */
public class UrlParser {

    public static class ParsedUrl {
        public String globalSection = null;
        public String minitelSection = null;
        public String uniqueName = null;
        public boolean isTalvovanUniqueName = false;
        public int elementId = -1;
        public int elementType = -1;
        public int serId = -1;
        public int numId = -1;
        boolean webApp = false;

        public boolean isGlobal() {
            return globalSection != null;
        }

        public boolean isMinitel() {
            return minitelSection != null;
        }

        public boolean isWebApp() {
            return webApp;
        }
    }

    /** The parsed link, or null when the text is no URL. */
    public static ParsedUrl parse(String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        if (uri == null || (uri.getScheme() == null && !url.startsWith("/"))) {
            return null;
        }
        ParsedUrl parsed = new ParsedUrl();
        if (!UrlChecker.isInternal(url.trim())) {
            return parsed;
        }
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("global")) {
            parsed.globalSection = path.get(1);
        } else if (path.size() == 4 && path.get(0).equals("minitel")) {
            parsed.elementType = parseInt(path.get(1));
            parsed.elementId = parseInt(path.get(2));
            parsed.minitelSection = path.get(3);
        } else if (path.size() == 3 && path.get(0).equals("minitel")) {
            parsed.isTalvovanUniqueName = true;
            parsed.uniqueName = path.get(1);
            parsed.minitelSection = path.get(2);
        } else {
            parsed.webApp = true;
            return parsed;
        }
        if (parsed.isMinitel()) {
            parsed.serId = parseInt(uri.getQueryParameter("ser"));
            parsed.numId = parseInt(uri.getQueryParameter("num"));
        }
        return parsed;
    }

    private static int parseInt(String text) {
        try {
            return text == null ? -1 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
