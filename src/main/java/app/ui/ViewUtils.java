package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import app.marks.AppSettings;
import helpers.ThemeColors;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * View helpers the screens share: unit conversions, the user's font (typeface, sizes, colours from
 * AppSettings) applied to text views, view sizes, menu tinting and text measuring.
 */
public class ViewUtils {

    /** The unit the editors size their labels in (sp); labels take 1.5 of it. */
    public static float textUnit = 10f;

    /** Size of the editors' header labels (sp). */
    public static float defaultTextSize = textUnit * 1.5f;

    private static Resources resources(Context context) {
        if (context != null) {
            return context.getResources();
        }
        Context app = ApplicationCustom.getAppContext();
        return app != null ? app.getResources() : Resources.getSystem();
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources(context).getDisplayMetrics()));
    }

    public static float pxToDp(int px, Context context) {
        return px / resources(context).getDisplayMetrics().density;
    }

    public static float spToPx(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources(context).getDisplayMetrics());
    }

    public static int spToPx(int sp) {
        return Math.round(spToPx((float) sp, null));
    }

    public static float pxToSp(float px, Context context) {
        return px / resources(context).getDisplayMetrics().scaledDensity;
    }

    /**
     * Gives a text view the user's font (AppSettings.getTypeface), keeping its bold or italic
     * style. Views that are not text views are left alone; a null context is allowed.
     */
    public static void applyFont(View view, Context context) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        Typeface current = textView.getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        textView.setTypeface(Typeface.create(AppSettings.getTypeface(), style));
    }

    public static void applyFont(View view) {
        applyFont(view, null);
    }

    /** Font, size and colour of a text look from AppSettings. */
    public static void applyTextStyle(TextView view, AppSettings.TextStyle style) {
        if (view == null || style == null) {
            return;
        }
        view.setTypeface(Typeface.create(AppSettings.getTypeface(), style.bold ? Typeface.BOLD : Typeface.NORMAL));
        setTextSize(view, style.size);
        view.setTextColor(style.color);
    }

    /** Back to the user's font in its plain style (a given typeface replaces it). */
    public static void resetTextStyle(TextView view, Typeface typeface) {
        if (view != null) {
            view.setTypeface(typeface != null ? typeface : AppSettings.getTypeface(), Typeface.NORMAL);
        }
    }

    public static void setTypeface(TextView view, Typeface typeface) {
        if (view != null) {
            view.setTypeface(typeface);
        }
    }

    public static void setBoldText(TextView view) {
        if (view != null) {
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        }
    }

    /** Text size in sp. */
    public static void setTextSize(TextView view, float sp) {
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    /** The user's font and a size in sp. */
    public static void setTextSize(TextView view, Context context, float sp) {
        applyFont(view, context);
        setTextSize(view, sp);
    }

    public static void setTextSizePx(TextView view, float px) {
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    /** A size in pixels (as spToPx gives), set only when enabled and positive. */
    public static void applyBaseTextSize(TextView view, float px, boolean enabled) {
        if (enabled && px > 0) {
            setTextSizePx(view, px);
        }
    }

    /** The user's base text size. */
    public static void applyTextSize(View view, Context context) {
        if (view instanceof TextView) {
            setTextSize((TextView) view, AppSettings.getTextSize());
        }
    }

    public static void applyTextSize(View view) {
        applyTextSize(view, null);
    }

    /** The base text size times a scale. */
    public static void setTextScale(TextView view, float scale) {
        setTextSize(view, AppSettings.getTextSize() * scale);
    }

    /** The user's font and the base text size times a scale. */
    public static void applyTextScale(TextView view, Context context, float scale) {
        applyFont(view, context);
        setTextScale(view, scale);
    }

    /**
     * The user's font and base text size, made smaller on screens narrower than 360 dp in
     * proportion to the width (pixels).
     */
    public static void adjustTextSize(TextView view, Context context, float screenWidthPx) {
        float widthDp = pxToDp(Math.round(screenWidthPx), context);
        float scale = widthDp > 0 && widthDp < 360f ? widthDp / 360f : 1f;
        applyTextScale(view, context, scale);
    }

    /** The scale a text size stands for against the default base size. */
    public static float getTextScale(int textSize) {
        return textSize / AppSettings.DEFAULT_TEXT_SIZE;
    }

    /** The size of small print for a base size. */
    public static int getSmallTextSize(int textSize) {
        return Math.max(1, Math.round(textSize * 0.85f));
    }

    public static void applyTextColor(TextView view, int color) {
        if (view != null) {
            view.setTextColor(color);
        }
    }

    public static void applyTextColor(TextView view) {
        applyTextColor(view, AppSettings.getTextColor());
    }

    /** Counters: the user's font in bold at the counter size. */
    public static void applyCounterStyle(TextView view, Context context) {
        applyFont(view, context);
        setBoldText(view);
        setTextSize(view, AppSettings.getCounterTextSize());
    }

    public static void applyCounterStyle(TextView view) {
        applyCounterStyle(view, null);
    }

    /** Text buttons: the user's font at the base size, bold when asked. */
    public static void applyButtonStyle(TextView view, Context context, boolean bold) {
        applyFont(view, context);
        applyTextSize(view, context);
        if (bold) {
            setBoldText(view);
        }
    }

    public static void setLineSpacing(TextView view, float extraPx) {
        if (view != null) {
            view.setLineSpacing(extraPx, 1f);
        }
    }

    /** Sets a view's layout width and height in pixels. */
    public static void setViewSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /** Tints the menu's icons with the theme's menu colour. */
    public static void tintMenu(Menu menu, Context context) {
        if (menu == null) {
            return;
        }
        ThemeColors.load(context);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, ThemeColors.menuColor);
                item.setIcon(icon);
            }
        }
    }

    /** A short grow-and-back pulse that draws the eye to a changed value. */
    public static void pulse(View view) {
        if (view == null) {
            return;
        }
        ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.2f, 1f).setDuration(300).start();
        ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.2f, 1f).setDuration(300).start();
    }

    /** The platform's touch ripple as the view's foreground. */
    public static void setRippleEffect(View view) {
        if (view == null) {
            return;
        }
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setForeground(view.getContext().getDrawable(value.resourceId));
        }
        view.setClickable(true);
    }

    /** Re-measures a text view after its text changed. */
    public static void refreshLayout(TextView view) {
        if (view != null) {
            view.requestLayout();
            view.invalidate();
        }
    }

    /** The number of lines the text takes at the given width. */
    public static int countLines(CharSequence text, TextPaint paint, int width) {
        if (text == null || paint == null || width <= 0) {
            return 0;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
        return layout.getLineCount();
    }

    /** The width in pixels of the text on one line. */
    public static int measureLineWidth(CharSequence text, TextPaint paint) {
        if (text == null || paint == null) {
            return 0;
        }
        return (int) Math.ceil(Layout.getDesiredWidth(text, paint));
    }
}
