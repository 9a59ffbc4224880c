package app.text;

/** Normalizes note text before it is stored: one kind of line break, no trailing spaces. */
public class TextTransformer {

    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String s = text.replace("\r\n", "\n").replace('\r', '\n');
        return s.replaceAll("[ \\t]+\\n", "\n").replaceAll("\\s+$", "");
    }
}
