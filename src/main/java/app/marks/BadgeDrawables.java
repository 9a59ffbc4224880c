package app.marks;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The backgrounds of the count badges: a pill (a rectangle with ends rounded to half its
 * height), filled with one colour, with or without a border.
 */
public class BadgeDrawables {

    /** A pill in color with a border of width px in borderColor (none for width 0). */
    public static class RoundedDrawable extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int borderWidth;
        private final RectF rect = new RectF();

        public RoundedDrawable(int color, int borderColor, int width) {
            borderWidth = Math.max(0, width);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(color);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The border is drawn inside the bounds.
            float inset = borderWidth / 2f;
            rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            float radius = Math.min(rect.width(), rect.height()) / 2f;
            canvas.drawRoundRect(rect, radius, radius, fill);
            if (borderWidth > 0) {
                canvas.drawRoundRect(rect, radius, radius, border);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            fill.setAlpha(alpha);
            border.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            border.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** A pill in one colour, without a border. */
    public static class SolidDrawable extends RoundedDrawable {
        public SolidDrawable(int color) {
            super(color, color, 0);
        }
    }
}
