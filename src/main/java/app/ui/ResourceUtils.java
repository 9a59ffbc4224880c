package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.marks.AppSettings;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's drawables and sizes. Drawables come by resource id or by a spec string, which
 * getDrawable(String) resolves against the app's resources:
 *
 *   [$user_image;]@drawable;layer[;layer...]     or a bare drawable name
 *
 * The first layer is the base (often vmg_empty, a transparent square that sets the size), the
 * next ones are drawn over it. A layer is a drawable name with options:
 *   name_scale=F          the layer at F times its own size
 *   name*scale=F          the same, written as an option
 *   name*ALIGN=TL|offsetx=N|offsety=N   placed at a corner (TL, TR, BL, BR; centred otherwise),
 *                         moved by N dp
 * "$user_image" scales the whole image with the user's text scale. A spec that cannot be read or
 * names a drawable the app lacks gives null (and a log line).
 */
public class ResourceUtils {

    /** A width and height in pixels. */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Screen facts beyond the size. */
    public static class ScreenInfo {
        /** Height of the status bar in pixels. */
        public final int topInset;

        public ScreenInfo(int topInset) {
            this.topInset = topInset;
        }
    }

    private static final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    private static Context context() {
        return ApplicationCustom.getAppContext();
    }

    public static Resources getResources() {
        Context c = context();
        return c != null ? c.getResources() : Resources.getSystem();
    }

    private static DisplayMetrics metrics() {
        return getResources().getDisplayMetrics();
    }

    /** A drawable (or colour) resource. */
    public static Drawable getDrawable(Context context, int resId) {
        Context c = context != null ? context : context();
        if (c == null || resId == 0) {
            return null;
        }
        try {
            return ContextCompat.getDrawable(c, resId);
        } catch (Resources.NotFoundException e) {
            LogUtils.warn("RES", "no drawable " + resId);
            return null;
        }
    }

    public static Drawable getDrawable(int resId) {
        return getDrawable(null, resId);
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context != null ? context : context(), resId);
    }

    /** Resolves a drawable spec (see the class comment). */
    public static Drawable getDrawable(String spec) {
        if (spec == null || spec.trim().length() == 0) {
            return null;
        }
        try {
            return resolve(spec.trim());
        } catch (IllegalArgumentException e) {
            LogUtils.warn("RES", "bad drawable spec \"" + spec + "\": " + e.getMessage());
            return null;
        }
    }

    private static class Layer {
        String name;
        float scale = 1f;
        int gravity = Gravity.CENTER;
        int offsetX;
        int offsetY;
    }

    private static Drawable resolve(String spec) {
        String[] parts = spec.split(";", -1);
        int i = 0;
        float imageScale = 1f;
        while (i < parts.length && parts[i].startsWith("$")) {
            if (parts[i].equals("$user_image")) {
                imageScale = AppSettings.getTextScale();
            } else {
                throw new IllegalArgumentException("unknown flag " + parts[i]);
            }
            i++;
        }
        if (i < parts.length && parts[i].equals("@drawable")) {
            i++;
        } else if (parts.length - i != 1 || parts[i].startsWith("@")) {
            throw new IllegalArgumentException("no @drawable");
        }
        if (i >= parts.length) {
            throw new IllegalArgumentException("no layers");
        }
        List<Layer> layers = new ArrayList<>();
        for (; i < parts.length; i++) {
            layers.add(parseLayer(parts[i]));
        }
        Context c = context();
        if (c == null) {
            return null;
        }
        Drawable[] drawables = new Drawable[layers.size()];
        for (int k = 0; k < layers.size(); k++) {
            int id = findId(c, layers.get(k).name);
            if (id == 0) {
                throw new IllegalArgumentException("no drawable named " + layers.get(k).name);
            }
            drawables[k] = ContextCompat.getDrawable(c, id).mutate();
        }
        LayerDrawable result = new LayerDrawable(drawables);
        for (int k = 0; k < layers.size(); k++) {
            Layer layer = layers.get(k);
            float scale = layer.scale * imageScale;
            int w = Math.max(1, Math.round(drawables[k].getIntrinsicWidth() * scale));
            int h = Math.max(1, Math.round(drawables[k].getIntrinsicHeight() * scale));
            result.setLayerSize(k, w, h);
            result.setLayerGravity(k, layer.gravity);
            if (layer.offsetX != 0 || layer.offsetY != 0) {
                int dx = ViewUtils.dpToPx(layer.offsetX, c);
                int dy = ViewUtils.dpToPx(layer.offsetY, c);
                result.setLayerInsetStart(k, dx);
                result.setLayerInsetTop(k, dy);
            }
        }
        return result;
    }

    private static Layer parseLayer(String text) {
        String[] options = text.split("[*|]");
        Layer layer = new Layer();
        String head = options[0];
        int at = head.indexOf("_scale=");
        if (at >= 0) {
            layer.scale = number(head.substring(at + 7));
            head = head.substring(0, at);
        }
        if (!head.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("bad name \"" + head + "\"");
        }
        layer.name = head;
        for (int k = 1; k < options.length; k++) {
            String[] kv = options[k].split("=", 2);
            if (kv.length != 2) {
                throw new IllegalArgumentException("bad option " + options[k]);
            }
            String key = kv[0].toLowerCase();
            if (key.equals("scale")) {
                layer.scale = number(kv[1]);
            } else if (key.equals("align")) {
                layer.gravity = gravity(kv[1]);
            } else if (key.equals("offsetx")) {
                layer.offsetX = (int) number(kv[1]);
            } else if (key.equals("offsety")) {
                layer.offsetY = (int) number(kv[1]);
            } else {
                throw new IllegalArgumentException("unknown option " + kv[0]);
            }
        }
        return layer;
    }

    private static float number(String text) {
        try {
            float value = Float.parseFloat(text);
            if (value < 0 || Float.isNaN(value) || Float.isInfinite(value)) {
                throw new IllegalArgumentException("bad number " + text);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number " + text);
        }
    }

    private static int gravity(String align) {
        switch (align.toUpperCase()) {
            case "TL": return Gravity.TOP | Gravity.START;
            case "TR": return Gravity.TOP | Gravity.END;
            case "BL": return Gravity.BOTTOM | Gravity.START;
            case "BR": return Gravity.BOTTOM | Gravity.END;
            case "C": return Gravity.CENTER;
            default: throw new IllegalArgumentException("bad ALIGN " + align);
        }
    }

    private static int findId(Context c, String name) {
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        if (id == 0) {
            id = c.getResources().getIdentifier(name, "mipmap", c.getPackageName());
        }
        return id;
    }

    /** Draws a drawable into a bitmap; with keep, the bitmap is kept under the name and reused. */
    public static Bitmap toBitmap(Drawable drawable, String name, boolean keep) {
        if (keep && name != null) {
            synchronized (bitmaps) {
                Bitmap kept = bitmaps.get(name);
                if (kept != null) {
                    return kept;
                }
            }
        }
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        if (keep && name != null) {
            synchronized (bitmaps) {
                bitmaps.put(name, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The size of a one-line list row, a square as high as the row (the list icon size): the lists
     * and tab bars size their icons as parts of it and centre a row's single text in its height.
     */
    public static Size getScreenSize() {
        return getIconSize();
    }

    /** The screen's width and height in pixels. */
    public static Size getDisplayMetrics() {
        DisplayMetrics m = metrics();
        return new Size(m.widthPixels, m.heightPixels);
    }

    public static ScreenInfo getScreenInfo() {
        Resources res = getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return new ScreenInfo(id > 0 ? res.getDimensionPixelSize(id) : 0);
    }

    private static int scaledDp(float dp) {
        return ViewUtils.dpToPx(dp * AppSettings.getTextScale(), null);
    }

    /** List icons: 48 dp at the user's text scale. */
    public static Size getIconSize() {
        int side = scaledDp(48);
        return new Size(side, side);
    }

    /** A part of the icon size: its width or its height times the fraction. */
    public static float scaledDimension(float fraction, boolean width) {
        Size icon = getIconSize();
        return (width ? icon.width : icon.height) * fraction;
    }

    /** Avatars in message rows: 40 dp at the user's text scale. */
    public static Size getAvatarSize() {
        int side = scaledDp(40);
        return new Size(side, side);
    }

    /** The loading spinner: 32 dp. */
    public static Size getPreloaderSize() {
        int side = ViewUtils.dpToPx(32, null);
        return new Size(side, side);
    }

    /** Attachment previews: 96 dp. */
    public static Size getPreviewSize() {
        int side = ViewUtils.dpToPx(96, null);
        return new Size(side, side);
    }

    public static int getDpi() {
        return metrics().densityDpi;
    }

    public static float getScaledDensity() {
        return metrics().scaledDensity;
    }
}
