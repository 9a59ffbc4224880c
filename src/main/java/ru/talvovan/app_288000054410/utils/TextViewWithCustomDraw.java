package ru.talvovan.app_288000054410.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that draws its text twice: first as a dark outline, then filled in its own colour,
 * so it stays readable over the picture behind it (the "about" screen).
 */
public class TextViewWithCustomDraw extends AppCompatTextView {

    private static final int OUTLINE_COLOR = 0xCC000000;
    private boolean drawingOutline = false;

    public TextViewWithCustomDraw(Context context) {
        super(context);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void invalidate() {
        // Changing the colour for the outline pass must not schedule another draw.
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        int fillColor = getCurrentTextColor();
        drawingOutline = true;
        try {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, getTextSize() / 8f));
            setTextColor(OUTLINE_COLOR);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);
            setTextColor(fillColor);
        } finally {
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }
}
