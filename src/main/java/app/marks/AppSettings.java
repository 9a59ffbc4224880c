/*
 * Reads and writes the user's text sizes and line spacings in private shared preferences, and
 * falls back to defaults derived from the base size. It also supplies fixed colours, a typeface
 * and TextStyle bundles for views. An instance drives the font adjustment screen: bindViews
 * creates one Value per adjustable key for the chosen type, and start shows them. Button clicks
 * and typed text change a Value and restyle its sample views, and save writes every Value back
 * through setSize. Static reads go through prefs(), which returns null without an application
 * context; the preference-backed getters then yield their defaults and setSize stores nothing.
 */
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
 * An instance is also that screen's controller (FontAdjustmentActivity): for contacts (type 0),
 * messages (1) or marks (2) it shows the sizes and line spacing, steps them with its buttons or
 * takes them typed, previews them on sample text and keeps them on save.
 */
public class AppSettings {

    /**
     * Preference file name; every size and spacing key below lives in this one private file.
     */
    public static final String PREFS = "font_settings";

    /**
     * Keys are the names values are stored under, so renaming one leaves values saved under the
     * old name unread.
     */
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

    /**
     * Base size in sp when none is stored, and also the divisor for getTextScale's fallback.
     */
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

    /**
     * Returns null while the application context is unavailable; each caller then falls back to
     * defaults or skips the write.
     */
    private static SharedPreferences prefs() {
        Context context = ApplicationCustom.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A stored size, or the default when it was never set or is not positive. */
    private static float size(String key, float def) {
        SharedPreferences p = prefs();
        // A stored 0 or negative value counts as unset, so a stored -2 with default 16 returns 16.
        float value = p == null ? def : p.getFloat(key, def);
        return value > 0 ? value : def;
    }

    /** Stores one of the sizes above (the font adjustment screen's save). */
    public static void setSize(String key, float value) {
        SharedPreferences p = prefs();
        if (p != null) {
            // apply() writes to disk asynchronously, but the in-memory preferences hold the new
            // value at once, so a getter called right after returns it.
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
        // 0 means no stored scale; the scale is then derived from the base size, e.g. a stored
        // base of 20 sp gives 20 / 16 = 1.25.
        float stored = p == null ? 0 : p.getFloat(KEY_TEXT_SCALE, 0);
        return stored > 0 ? stored : getTextSize() / DEFAULT_TEXT_SIZE;
    }

    /** The chosen font family; the system default when none is set. */
    public static Typeface getTypeface() {
        SharedPreferences p = prefs();
        String name = p == null ? null : p.getString(KEY_FONT_NAME, null);
        // An empty stored name counts the same as no name.
        return name == null || name.length() == 0 ? Typeface.DEFAULT : Typeface.create(name, Typeface.NORMAL);
    }

    /** Contact and list item names. */
    public static float getPrimaryTextSize() {
        return size(KEY_PRIMARY_SIZE, getTextSize());
    }

    /** Second lines of list items (company, parent, description). */
    public static float getSecondaryTextSize() {
        // Defaults follow the base size, e.g. with a base of 20 this default is 17 sp; once a
        // value is stored under the key, it no longer follows the base.
        return size(KEY_SECONDARY_SIZE, getTextSize() * 0.85f);
    }

    public static float getMessageFontSize() {
        return size(KEY_MESSAGE_SIZE, getTextSize());
    }

    /** Times, file sizes and other small print. */
    public static float getSmallFontSize() {
        // Three quarters of the base: 16 sp gives 12 sp.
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
        // Derived sizes from here on have no key of their own and change only through the base
        // size.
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
        // Colours are fixed and not read from preferences.
        return Color.BLACK;
    }

    public static int getActionBarTitleColor() {
        return Color.WHITE;
    }

    public static int getActionBarSubtitleColor() {
        // White at alpha 0xCC (about 80 % opaque), so the subtitle reads dimmer than the title.
        return Color.argb(0xCC, 0xFF, 0xFF, 0xFF);
    }

    public static TextStyle getTextStyle() {
        // The body style uses the contacts' primary size rather than the plain base size.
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
        // Without an app context, the system resources' display metrics are used instead.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().widthPixels;
    }

    public static final String KEY_GROUP_SIZE = "contacts_group_size";
    public static final String KEY_MESSAGE_SPACING = "messages_line_spacing";
    public static final String KEY_MARKS_SPACING = "marks_line_spacing";

    /**
     * Bounds and steps for the adjustment screen: sizes run 8–40 sp in 1 sp steps, spacing
     * multipliers 0.8–2.5 in 0.1 steps.
     */
    public static final float MIN_SIZE = 8f;
    public static final float MAX_SIZE = 40f;
    public static final float SIZE_STEP = 1f;
    public static final float MIN_SPACING = 0.8f;
    public static final float MAX_SPACING = 2.5f;
    public static final float SPACING_STEP = 0.1f;

    /** Contact group names in the contact list. */
    public static float getGroupTextSize() {
        return size(KEY_GROUP_SIZE, getTextSize());
    }

    /** Line spacing (a multiplier) of message texts. */
    public static float getMessageLineSpacing() {
        // Spacing goes through size(), so a stored 0 or negative value gives the plain multiplier
        // 1.
        return size(KEY_MESSAGE_SPACING, 1f);
    }

    /** Line spacing (a multiplier) of marks' texts. */
    public static float getMarksLineSpacing() {
        return size(KEY_MARKS_SPACING, 1f);
    }

    /** A value brought into its bounds and rounded to its step (sizes to 1 sp, spacing to 0.1). */
    public static float clamp(float value, boolean spacing) {
        float min = spacing ? MIN_SPACING : MIN_SIZE;
        float max = spacing ? MAX_SPACING : MAX_SIZE;
        float step = spacing ? SPACING_STEP : SIZE_STEP;
        // Rounding comes before clamping: 16.4 becomes 16; a spacing of 1.26 is 12.6 steps,
        // rounded to 13, i.e. 1.3; then 45 clamps to 40 and a spacing of 0.5 to 0.8. Float steps
        // can leave tiny errors, which hasChanges tolerates.
        float rounded = Math.round(value / step) * step;
        return Math.max(min, Math.min(max, rounded));
    }

    /** A typed value; null when it is not a number. */
    public static Float parseValue(String text, boolean spacing) {
        try {
            // A comma counts as the decimal point, so "1,5" reads as 1.5. Null or unparsable text
            // throws a runtime exception, caught below. A parsed number is clamped, so typing 99
            // yields 40.
            return clamp(Float.parseFloat(text.trim().replace(',', '.')), spacing);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // --- The font adjustment screen's controller.

    public interface FinishListener {
        void onFinish();
    }

    /** One adjustable value: its key, the shown value, its field, buttons and the sample it changes. */
    class Value implements android.view.View.OnClickListener {
        /**
         * Preference key that save writes this value under.
         */
        final String key;
        final boolean spacing;
        /**
         * value is what the screen shows; stored is what is kept. save sets stored from value, and
         * hasChanges compares the two.
         */
        float value;
        float stored;
        android.widget.EditText field;
        /**
         * Kept only so onClick can tell an increment from a decrement.
         */
        android.view.View inc;
        android.widget.TextView[] samples;
        /**
         * True only while show() writes the field, so the text watcher ignores that programmatic
         * change instead of parsing it again.
         */
        private boolean showing;

        Value(String key, boolean spacing, float stored) {
            this.key = key;
            this.spacing = spacing;
            this.stored = stored;
            // Both start equal, so a fresh Value reports no change.
            this.value = stored;
        }

        void bind(android.widget.EditText field, android.view.View dec, android.view.View inc, android.widget.TextView... samples) {
            this.field = field;
            this.inc = inc;
            this.samples = samples;
            // Any view may be null. dec is not kept, because onClick treats every click that is
            // not on inc as a decrement.
            if (dec != null) {
                dec.setOnClickListener(this);
            }
            if (inc != null) {
                inc.setOnClickListener(this);
            }
            if (field != null) {
                field.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(android.text.Editable s) {
                        if (!showing) {
                            // Text that does not parse leaves value unchanged, so a half-typed
                            // entry does not reset the sample. The field keeps the typed text even
                            // when the value was clamped (typing 99 shows 99 but previews 40).
                            Float typed = parseValue(s.toString(), spacing);
                            if (typed != null) {
                                value = typed;
                                preview();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onClick(android.view.View view) {
            float step = spacing ? SPACING_STEP : SIZE_STEP;
            // E.g. a size at 40 plus one step clamps back to 40; a spacing of 1.0 minus one step
            // gives 0.9.
            value = clamp(value + (view == inc ? step : -step), spacing);
            show();
        }

        void show() {
            if (field != null) {
                showing = true;
                // Spacing shows one decimal with a dot in any locale (1.3); sizes show a whole
                // number (16).
                field.setText(spacing ? String.format(java.util.Locale.US, "%.1f", value) : String.valueOf(Math.round(value)));
                showing = false;
            }
            preview();
        }

        void preview() {
            for (android.widget.TextView sample : samples) {
                if (sample == null) {
                    continue;
                }
                if (spacing) {
                    // Spacing samples get the multiplier with no extra spacing; size samples are
                    // set in sp to match how sizes are stored.
                    sample.setLineSpacing(0f, value);
                } else {
                    sample.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, value);
                }
            }
        }
    }

    private android.app.Activity activity;
    /**
     * 1 is messages and 2 is marks; any other value, 0 included, behaves as contacts.
     */
    private int type;
    private FinishListener finishListener;
    /**
     * Rebuilt by each bindViews; start, hasChanges and save walk it in insertion order.
     */
    private final java.util.ArrayList<Value> values = new java.util.ArrayList<>();

    public AppSettings(android.app.Activity activity, int type, FinishListener finishListener) {
        this.activity = activity;
        this.type = type;
        this.finishListener = finishListener;
    }

    public String getTitle() {
        switch (type) {
            case 1:
                return "Шрифт: сообщения";
            case 2:
                return "Шрифт: пометки";
            default:
                return "Шрифт: контакты";
        }
    }

    public void bindViews(android.widget.LinearLayout contactsMainLayout, android.widget.TextView contactUserName,
                          android.widget.TextView contactOrgName, android.widget.TextView contactGroupName,
                          android.widget.ImageView contactPic,
                          android.widget.Button contactUserSizeDec, android.widget.Button contactUserSizeInc,
                          android.widget.Button contactOrgSizeDec, android.widget.Button contactOrgSizeInc,
                          android.widget.Button contactGroupSizeDec, android.widget.Button contactGroupSizeInc,
                          android.widget.LinearLayout messagesMainLayout, android.widget.LinearLayout messagesLayout,
                          android.widget.TextView messagesText, android.widget.TextView messagesDate,
                          android.widget.Button messagesTextSizeDec, android.widget.Button messagesTextSizeInc,
                          android.widget.Button messagesDateSizeDec, android.widget.Button messagesDateSizeInc,
                          android.widget.Button lineSpacingDec, android.widget.Button lineSpacingInc,
                          android.widget.LinearLayout marksMainLayout, android.widget.TextView marksText,
                          android.widget.Button saveButton, android.view.View cancelButton,
                          android.widget.EditText contactUserSizeValue, android.widget.EditText contactOrgSizeValue,
                          android.widget.EditText contactGroupSizeValue, android.widget.EditText messagesTextSizeValue,
                          android.widget.EditText messagesDateSizeValue, android.widget.EditText messagesLineSpacingValue,
                          android.widget.EditText marksTextSizeValue, android.widget.EditText marksLineSpacingValue) {
        // Cleared first so a repeated bind does not keep earlier Values and write them on save.
        values.clear();
        if (type == 1) {
            // Message size and message spacing share the messagesText sample, so both previews
            // show on the same view.
            add(KEY_MESSAGE_SIZE, false, getMessageFontSize()).bind(messagesTextSizeValue, messagesTextSizeDec, messagesTextSizeInc, messagesText);
            add(KEY_SMALL_SIZE, false, getSmallFontSize()).bind(messagesDateSizeValue, messagesDateSizeDec, messagesDateSizeInc, messagesDate);
            add(KEY_MESSAGE_SPACING, true, getMessageLineSpacing()).bind(messagesLineSpacingValue, lineSpacingDec, lineSpacingInc, messagesText);
        } else if (type == 2) {
            // The marks size is driven by the message size buttons, with the marks text as its
            // only sample.
            add(KEY_ELEMENT_SIZE, false, getElementTextSize()).bind(marksTextSizeValue, messagesTextSizeDec, messagesTextSizeInc, marksText);
            add(KEY_MARKS_SPACING, true, getMarksLineSpacing()).bind(marksLineSpacingValue, lineSpacingDec, lineSpacingInc, marksText);
        } else {
            add(KEY_PRIMARY_SIZE, false, getPrimaryTextSize()).bind(contactUserSizeValue, contactUserSizeDec, contactUserSizeInc, contactUserName);
            add(KEY_SECONDARY_SIZE, false, getSecondaryTextSize()).bind(contactOrgSizeValue, contactOrgSizeDec, contactOrgSizeInc, contactOrgName);
            add(KEY_GROUP_SIZE, false, getGroupTextSize()).bind(contactGroupSizeValue, contactGroupSizeDec, contactGroupSizeInc, contactGroupName);
        }
        // Save writes and then calls the finish listener; cancel only calls it, so the stored
        // values stay as they were.
        if (saveButton != null) {
            saveButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    save();
                    finish();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    finish();
                }
            });
        }
    }

    private Value add(String key, boolean spacing, float stored) {
        // Stored values are clamped here, so a stored 50 starts at 40. Because stored holds the
        // clamped value too, it counts as unchanged until edited.
        Value value = new Value(key, spacing, clamp(stored, spacing));
        values.add(value);
        return value;
    }

    /** Shows the kept values (on every start of the screen). */
    public void start() {
        for (Value value : values) {
            // show() also runs preview, so the samples take the kept values.
            value.show();
        }
    }

    /** Whether a shown value differs from the kept one. */
    public boolean hasChanges() {
        for (Value value : values) {
            // The tolerance absorbs float error from repeated steps, e.g. 1.0 + 0.1 − 0.1 need not
            // come back to exactly 1.0.
            if (Math.abs(value.value - value.stored) > 0.001f) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the shown values; the screens read them back from here. */
    public void save() {
        for (Value value : values) {
            setSize(value.key, value.value);
            // Updating stored after writing makes hasChanges false until the next edit.
            value.stored = value.value;
        }
    }

    private void finish() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    /** With unsaved changes back asks whether to keep them (true: the screen stays for the answer). */
    public boolean handleBackPressed() {
        // With no changes it returns false, so the caller handles Back itself.
        if (!hasChanges()) {
            return false;
        }
        // Both answers end with finish; the positive one saves first. The method returns true
        // before the user answers.
        new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(getTitle())
                .setMessage("Сохранить изменения?")
                .setPositiveButton("Сохранить", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        save();
                        finish();
                    }
                })
                .setNegativeButton("Не сохранять", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
        return true;
    }
}
