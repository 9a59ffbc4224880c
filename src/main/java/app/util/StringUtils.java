package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's text helpers: defaults for null, number parsing, resource strings, dates, counts and
 * sizes, URLs, escaping of stored fields, page-history stacks, the message markup, and LineReader,
 * a cursor that reads a text piece by piece.
 */
public class StringUtils {

    // ---- null, empty, equality ----

    /** The value, or def when it is null. */
    public static String orDefault(String value, String def) {
        return value == null ? def : value;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text without surrounding white space; null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Text typed by the user as the server takes it: trimmed, never null. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /** A name usable as a file name: the characters a file system refuses become "_". */
    public static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        String s = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        return s.length() == 0 ? "_" : s;
    }

    // ---- numbers ----

    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(String s, long def) {
        if (s == null) {
            return def;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float parseFloat(String s, float def) {
        if (s == null) {
            return def;
        }
        try {
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The view's tag as a number (an Integer or its text), else def. */
    public static int getTagInt(View view, int def) {
        Object tag = view == null ? null : view.getTag();
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return tag == null ? def : parseInt(tag.toString(), def);
    }

    /** The selected position, or def when nothing is selected. */
    public static int spinnerSelectionOr(Spinner spinner, int def) {
        int position = spinner == null ? Spinner.INVALID_POSITION : spinner.getSelectedItemPosition();
        return position == Spinner.INVALID_POSITION ? def : position;
    }

    // ---- resources ----

    public static String getString(int resId) {
        return ApplicationCustom.getAppContext().getString(resId);
    }

    public static String getString(Context context, int resId) {
        return (context != null ? context : ApplicationCustom.getAppContext()).getString(resId);
    }

    /** The resource text with its styling kept. */
    public static CharSequence getText(Context context, int resId) {
        return (context != null ? context : ApplicationCustom.getAppContext()).getText(resId);
    }

    public static String getString(Fragment fragment, int resId) {
        return getString(fragment.getActivity(), resId);
    }

    /** What goes between the two parts of a title (the app name and its edition). */
    public static String getSeparator() {
        return " ";
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    // ---- dates, counts, sizes ----

    /** Day, month, year and time of a time in epoch seconds; "" for none. */
    public static String formatDate(int date) {
        return formatDate(date, true, true);
    }

    public static String formatDate(int date, boolean withTime) {
        return formatDate(date, withTime, true);
    }

    public static String formatDate(int date, boolean withTime, boolean withYear) {
        if (date <= 0) {
            return "";
        }
        String pattern = (withYear ? "dd.MM.yyyy" : "dd.MM") + (withTime ? " HH:mm" : "");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(date * 1000L));
    }

    /** The time of a message (epoch seconds): "HH:mm" on the day of base, else with its date. */
    public static String formatTime(int base, int date) {
        if (date <= 0) {
            return "";
        }
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(base * 1000L);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(date * 1000L);
        boolean sameDay = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(sameDay ? "HH:mm" : "dd.MM HH:mm", Locale.getDefault()).format(b.getTime());
    }

    /** Date and time of a time in milliseconds. */
    public static String formatDateTime(long timeMillis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(timeMillis));
    }

    /** A badge count: up to 99 as is, more as "99+". */
    public static String formatCount(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /** A count in at most three characters: 1234 is "1K" (with plus "1K+"), 2500000 is "2M". */
    public static String formatCountShort(int count, boolean plus) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        boolean millions = count >= 1000000;
        int shown = millions ? count / 1000000 : count / 1000;
        boolean rounded = count % (millions ? 1000000 : 1000) != 0;
        return shown + (millions ? "M" : "K") + (plus && rounded ? "+" : "");
    }

    public static String formatFileSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " Б";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f КБ", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f МБ", bytes / (1024f * 1024f));
    }

    // ---- URLs and bytes ----

    public static String encode(String s) {
        try {
            return URLEncoder.encode(orDefault(s, ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The address without white space around or inside it. */
    public static String normalizeUrl(String url) {
        return url == null ? "" : url.trim().replace(" ", "%20");
    }

    /** The address with "https://" in front when it names no scheme. */
    public static String ensureScheme(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        return url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? url : "https://" + url;
    }

    /** The address without its fragment and without a trailing "?" or "&". */
    public static String trimUrl(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        int hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(0, hash);
        }
        while (s.endsWith("?") || s.endsWith("&")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** The address with name=value (encoded) added to its query. */
    public static String addUrlParam(String url, String name, String value) {
        String base = orDefault(url, "");
        String sep = base.indexOf('?') >= 0 ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?";
        return base + sep + encode(name) + "=" + encode(value);
    }

    public static byte[] toBytes(String s) {
        return orDefault(s, "").getBytes(StandardCharsets.UTF_8);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Bytes as lower-case hexadecimal. */
    public static class Hex {
        public static String encode(byte[] data) {
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        }
    }

    // ---- stored fields ----

    /** Escapes "\", ";" and line breaks so the text fits in one ';'-separated field. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace(";", "\\;").replace("\n", "\\n");
    }

    /** Undoes escape. */
    public static String unescape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A note's text as it is stored and sent: its key, ";", the escaped text. */
    public static String encodeNote(String content, String key) {
        return orDefault(key, "") + ";" + escape(content);
    }

    /** The text of an edit field without its spans. */
    public static String plainText(Editable text) {
        return text == null ? "" : text.toString();
    }

    /** The text broken into lines of at most width characters (at spaces), joined by separator. */
    public static String wrapText(String text, String separator, int width) {
        if (text == null || text.length() <= width) {
            return orDefault(text, "");
        }
        StringBuilder out = new StringBuilder();
        String rest = text;
        while (rest.length() > width) {
            int cut = rest.lastIndexOf(' ', width);
            if (cut <= 0) {
                cut = width;
            }
            out.append(rest.substring(0, cut).trim()).append(separator);
            rest = rest.substring(cut).trim();
        }
        return out.append(rest).toString();
    }

    /** A stack of page names as text, bottom first, one per ';'-separated field. */
    public static String stackToString(Stack<String> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack != null) {
            for (String s : stack) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(escape(s));
            }
        }
        return sb.toString();
    }

    /** Undoes stackToString; an empty stack for null or empty text. */
    public static Stack<String> stringToStack(String text) {
        Stack<String> stack = new Stack<String>();
        if (text == null || text.length() == 0) {
            return stack;
        }
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ';') {
                stack.push(unescape(text.substring(start, i)));
                start = i + 1;
            } else if (text.charAt(i) == '\\') {
                i++;
            }
        }
        return stack;
    }

    /** A page history (tab numbers) as "1,3,2"; bottom first. */
    public static String serializeHistory(Stack<Integer> history) {
        StringBuilder sb = new StringBuilder();
        if (history != null) {
            for (Integer i : history) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(i);
            }
        }
        return sb.toString();
    }

    /** Undoes serializeHistory; parts that are not numbers are skipped. */
    public static Stack<Integer> parseHistory(String text) {
        Stack<Integer> history = new Stack<Integer>();
        if (text != null) {
            for (String part : text.split(",")) {
                int n = parseInt(part, Integer.MIN_VALUE);
                if (n != Integer.MIN_VALUE) {
                    history.push(n);
                }
            }
        }
        return history;
    }

    // ---- markup ----

    /** Makes the web addresses (and, when all, mails and phones) in the text clickable. */
    public static void applyLinks(Editable text, boolean all) {
        if (text != null) {
            Linkify.addLinks(text, all ? Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS : Linkify.WEB_URLS);
        }
    }

    /**
     * A note's text with its links clickable; the addresses of the links go into links. The text
     * is kept as it is (line breaks too): the editor saves what it shows and compares it with this.
     */
    public static CharSequence formatHtmlText(String html, float textSize, HashSet<String> links) {
        SpannableStringBuilder sb = new SpannableStringBuilder(orDefault(html, ""));
        Linkify.addLinks(sb, Linkify.WEB_URLS);
        if (links != null) {
            for (URLSpan span : sb.getSpans(0, sb.length(), URLSpan.class)) {
                links.add(span.getURL());
            }
        }
        return sb;
    }

    private static final Pattern TAG = Pattern.compile("\\[(/?)(b|i|u|s|url|img|user|quote)(=([^\\]]*))?\\]", Pattern.CASE_INSENSITIVE);

    /**
     * Message markup as styled text: [b], [i], [u], [s], [url=..]..[/url], [img]..[/img] (the
     * address goes into imageUrls and "[изображение]" into the text), [user=ID]..[/user] (the id
     * goes into userIds) and [quote]. A label goes in front in bold. Widths and the paint are for
     * the caller's layout; links are made clickable when linkify is set.
     */
    public static CharSequence parseMarkup(String text, float textSize, HashSet<String> userIds, int maxWidth,
            int maxQuoteWidth, ArrayList<String> imageUrls, String label, int maxLines, TextPaint paint, boolean linkify) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (label != null && label.length() > 0) {
            sb.append(label).append(' ');
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String src = orDefault(text, "");
        Matcher m = TAG.matcher(src);
        int pos = 0;
        Stack<Object[]> open = new Stack<Object[]>();
        while (m.find()) {
            sb.append(src, pos, m.start());
            pos = m.end();
            String name = m.group(2).toLowerCase(Locale.ROOT);
            if (m.group(1).length() == 0) {
                if (name.equals("img")) {
                    int end = src.toLowerCase(Locale.ROOT).indexOf("[/img]", pos);
                    String url = (end < 0 ? src.substring(pos) : src.substring(pos, end)).trim();
                    if (imageUrls != null) {
                        imageUrls.add(url);
                    }
                    sb.append("[изображение]");
                    pos = end < 0 ? src.length() : end + 6;
                    m.region(pos, src.length());
                    continue;
                }
                if (name.equals("user") && userIds != null && m.group(4) != null) {
                    userIds.add(m.group(4));
                }
                open.push(new Object[] {name, sb.length(), m.group(4)});
            } else {
                for (int i = open.size() - 1; i >= 0; i--) {
                    Object[] o = open.get(i);
                    if (o[0].equals(name)) {
                        open.remove(i);
                        Object span = spanFor(name, (String) o[2], sb.subSequence((Integer) o[1], sb.length()).toString());
                        if (span != null) {
                            sb.setSpan(span, (Integer) o[1], sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    }
                }
            }
        }
        sb.append(src, pos, src.length());
        if (linkify) {
            Linkify.addLinks(sb, Linkify.WEB_URLS);
        }
        return sb;
    }

    private static Object spanFor(String name, String value, String inner) {
        switch (name) {
            case "b": return new StyleSpan(Typeface.BOLD);
            case "i": return new StyleSpan(Typeface.ITALIC);
            case "u": return new UnderlineSpan();
            case "s": return new StrikethroughSpan();
            case "quote": return new StyleSpan(Typeface.ITALIC);
            case "url": return new URLSpan(value != null && value.length() > 0 ? value : inner.trim());
            default: return null;
        }
    }

    // ---- reading a text piece by piece ----

    /** A cursor over a text: each read takes the piece up to a separator and moves past it. */
    public static class LineReader {
        private final String text;
        private int pos;

        public LineReader(String text) {
            this.text = text == null ? "" : text;
        }

        /** The text up to the separator (or to the end); the cursor moves past the separator. */
        public String readUntil(String separator) {
            if (pos >= text.length()) {
                return "";
            }
            int end = text.indexOf(separator, pos);
            String piece;
            if (end < 0) {
                piece = text.substring(pos);
                pos = text.length();
            } else {
                piece = text.substring(pos, end);
                pos = end + separator.length();
            }
            return piece;
        }

        public String readUntil(char separator) {
            return readUntil(String.valueOf(separator));
        }

        /** The next line, without its line break. */
        public String readLine() {
            String line = readUntil("\n");
            return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }

        /** The next piece as a number, def when it is missing or not a number. */
        public int readInt(String separator, int def) {
            return parseInt(readUntil(separator), def);
        }

        public int readInt(char separator, int def) {
            return readInt(String.valueOf(separator), def);
        }

        /** Everything not read yet; the cursor moves to the end. */
        public String rest() {
            String r = pos < text.length() ? text.substring(pos) : "";
            pos = text.length();
            return r;
        }

        public boolean isEnd() {
            return pos >= text.length();
        }
    }
}
