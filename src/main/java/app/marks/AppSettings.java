package app.marks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The user's font settings: text sizes (sp) of the screens' parts, the overall text scale, the
 * typeface and the text colours. Sizes are kept in the "font_settings" preferences, which the font
 * adjustment screen writes; a size never set there has its default below.
 */
public class AppSettings {

    public static final String PREFS = "font_settings";

    public static final String KEY_TEXT_SIZE = "text_size";
    public static final String KEY_TEXT_SCALE = "text_scale";
    public static final String KEY_FONT_NAME = "font_name";
    public static final String KEY_PRIMARY_SIZE = "contacts_user_size";
    public static final String KEY_SECONDARY_SIZE = "contacts_org_size";
    public static final String KEY_MESSAGE_SIZE = "messages_text_size";
    public static final String KEY_SMALL_SIZE = "messages_small_size";
    public static final String KEY_AUTHOR_SIZE = "messages_author_size";
    public static final String KEY_ELEMENT_SIZE = "marks_element_size";
    public static final String KEY_DATE_SIZE = "marks_date_size";

    public static final float DEFAULT_TEXT_SIZE = 16f;

    /** A text look: size in sp, colour and bold, applied by ViewUtils.applyTextStyle. */
    public static class TextStyle {
        public final float size;
        public final int color;
        public final boolean bold;

        public TextStyle(float size, int color, boolean bold) {
            this.size = size;
            this.color = color;
            this.bold = bold;
        }
    }

    private static SharedPreferences prefs() {
        Context context = ApplicationCustom.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A stored size, or the default when it was never set or is not positive. */
    private static float size(String key, float def) {
        SharedPreferences p = prefs();
        float value = p == null ? def : p.getFloat(key, def);
        return value > 0 ? value : def;
    }

    /** Stores one of the sizes above (the font adjustment screen's save). */
    public static void setSize(String key, float value) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putFloat(key, value).apply();
        }
    }

    /** The base text size, which most labels use. */
    public static float getTextSize() {
        return size(KEY_TEXT_SIZE, DEFAULT_TEXT_SIZE);
    }

    /** The user's text scale relative to the default base size (1 = default). */
    public static float getTextScale() {
        SharedPreferences p = prefs();
        float stored = p == null ? 0 : p.getFloat(KEY_TEXT_SCALE, 0);
        return stored > 0 ? stored : getTextSize() / DEFAULT_TEXT_SIZE;
    }

    /** The chosen font family; the system default when none is set. */
    public static Typeface getTypeface() {
        SharedPreferences p = prefs();
        String name = p == null ? null : p.getString(KEY_FONT_NAME, null);
        return name == null || name.length() == 0 ? Typeface.DEFAULT : Typeface.create(name, Typeface.NORMAL);
    }

    /** Contact and list item names. */
    public static float getPrimaryTextSize() {
        return size(KEY_PRIMARY_SIZE, getTextSize());
    }

    /** Second lines of list items (company, parent, description). */
    public static float getSecondaryTextSize() {
        return size(KEY_SECONDARY_SIZE, getTextSize() * 0.85f);
    }

    public static float getMessageFontSize() {
        return size(KEY_MESSAGE_SIZE, getTextSize());
    }

    /** Times, file sizes and other small print. */
    public static float getSmallFontSize() {
        return size(KEY_SMALL_SIZE, getTextSize() * 0.75f);
    }

    public static float getAuthorFontSize() {
        return size(KEY_AUTHOR_SIZE, getTextSize() * 0.85f);
    }

    public static float getElementTextSize() {
        return size(KEY_ELEMENT_SIZE, getTextSize() * 0.85f);
    }

    public static float getDateTextSize() {
        return size(KEY_DATE_SIZE, getTextSize() * 0.75f);
    }

    /** Counters in badges and strips. */
    public static float getCounterTextSize() {
        return getTextSize() * 0.85f;
    }

    public static float getCaptionFontSize() {
        return getTextSize() * 1.1f;
    }

    public static float getTitleTextSize() {
        return getTextSize() * 1.15f;
    }

    public static float getSubtitleTextSize() {
        return getTextSize() * 0.8f;
    }

    public static int getTextColor() {
        return Color.BLACK;
    }

    public static int getActionBarTitleColor() {
        return Color.WHITE;
    }

    public static int getActionBarSubtitleColor() {
        return Color.argb(0xCC, 0xFF, 0xFF, 0xFF);
    }

    public static TextStyle getTextStyle() {
        return new TextStyle(getPrimaryTextSize(), getTextColor(), false);
    }

    public static TextStyle getTitleTextStyle() {
        return new TextStyle(getTitleTextSize(), getActionBarTitleColor(), true);
    }

    public static TextStyle getSubtitleTextStyle() {
        return new TextStyle(getSubtitleTextSize(), getActionBarSubtitleColor(), false);
    }

    /** Width of the screen in pixels. */
    public static float getScreenWidth() {
        Context context = ApplicationCustom.getAppContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().widthPixels;
    }
}
