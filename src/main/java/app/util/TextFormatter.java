package app.util;

import android.text.Html;

/** Turns stored message text (HTML or BBCode-like markup) into plain text for one-line previews. */
public class TextFormatter {

    public static String toPlainText(String text) {
        if (text == null) {
            return "";
        }
        String s = text.replaceAll("\\[/?[a-zA-Z*]+(=[^\\]]*)?\\]", "");
        s = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString();
        return s.replaceAll("\\s+", " ").trim();
    }
}
