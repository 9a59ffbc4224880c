package ru.talvovan.app_288000054410.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text of a message bubble with a postfix drawn in its bottom right corner: the time (a
 * small text) and the status icon. The postfix goes on the end of the last line when it fits in
 * the available width, otherwise on a line of its own under the text; the height of the
 * overlapping "more" button is kept free below it.
 */
public class TextViewWithPostfix extends AppCompatTextView {

    private SpannableStringBuilder postfixText = null;
    private final TextPaint postfixPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private StaticLayout postfixLayout = null;
    private Drawable statusIcon = null;
    private Drawable sendingIcon = null;
    private boolean showSending = false;
    private int iconWidth = 0;
    private int iconHeight = 0;
    private boolean postfixVisible = false;
    private int maxAvailableWidth = 0;
    private int moreBtnSize = 0;
    private Object msgItem = null;

    // From the last measure: the postfix size and whether it took a line of its own.
    private int postfixWidth = 0;
    private int postfixHeight = 0;

    public TextViewWithPostfix(Context context) {
        super(context);
        init();
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        postfixPaint.setTextSize(getTextSize() * 0.75f);
        postfixPaint.setColor(Color.GRAY);
    }

    /** Drops the postfix, its icons and the bound message, as for a recycled row. */
    public void resetPostfix() {
        postfixText = null;
        postfixLayout = null;
        statusIcon = null;
        sendingIcon = null;
        showSending = false;
        postfixVisible = false;
        moreBtnSize = 0;
        msgItem = null;
        requestLayout();
    }

    /** The widest the text may grow to make room for the postfix on its last line; 0: no limit. */
    public void setMaxAvailableWidth(int width) {
        this.maxAvailableWidth = width;
    }

    /** The message this view shows. */
    public void setCorrespondingMsgItem(Object item) {
        this.msgItem = item;
    }

    /** Height kept free under the text for the "more" button. */
    public void setMoreBtnSize(int size) {
        this.moreBtnSize = Math.max(0, size);
    }

    public void setPostfixTextSize(int px) {
        postfixPaint.setTextSize(px);
    }

    public void setPostfixTextColor(String color) {
        postfixPaint.setColor(Color.parseColor(color));
    }

    public void setPostfixText(SpannableStringBuilder text) {
        this.postfixText = text;
        this.postfixVisible = text != null;
    }

    /** The sending icon replaces the status icon while showSending is set. */
    public void setStatusIcons(Drawable status, int width, int height, Drawable sending, boolean showSending) {
        this.statusIcon = status;
        this.iconWidth = Math.max(0, width);
        this.iconHeight = Math.max(0, height);
        this.sendingIcon = sending;
        this.showSending = showSending;
    }

    public void hidePostfix() {
        postfixVisible = false;
    }

    /** Builds the postfix from what was set and lays the view out again. */
    public void applyPostfix() {
        if (postfixVisible && postfixText != null) {
            int width = (int) Math.ceil(Layout.getDesiredWidth(postfixText, postfixPaint));
            postfixLayout = new StaticLayout(postfixText, postfixPaint, Math.max(1, width),
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        } else {
            postfixLayout = null;
        }
        requestLayout();
        invalidate();
    }

    private Drawable currentIcon() {
        if (showSending && sendingIcon != null) {
            return sendingIcon;
        }
        return statusIcon;
    }

    private boolean hasPostfix() {
        return postfixVisible && postfixLayout != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        postfixWidth = 0;
        postfixHeight = 0;
        if (hasPostfix()) {
            int gap = Math.round(postfixPaint.getTextSize() / 3);
            Drawable icon = currentIcon();
            postfixWidth = postfixLayout.getWidth() + (icon != null ? gap + iconWidth : 0);
            postfixHeight = Math.max(postfixLayout.getHeight(), icon != null ? iconHeight : 0);

            int padH = getCompoundPaddingLeft() + getCompoundPaddingRight();
            int limit = maxAvailableWidth > 0 ? maxAvailableWidth : Integer.MAX_VALUE;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                limit = Math.min(limit, MeasureSpec.getSize(widthMeasureSpec));
            }
            Layout layout = getLayout();
            int lastLineRight = 0;
            if (layout != null && layout.getLineCount() > 0 && getText().length() > 0) {
                int lastLine = layout.getLineCount() - 1;
                if (getMaxLines() > 0 && getMaxLines() <= lastLine) {
                    lastLine = getMaxLines() - 1;
                }
                lastLineRight = (int) Math.ceil(layout.getLineRight(lastLine));
            }
            int inline = padH + lastLineRight + gap + postfixWidth;
            if (inline <= limit) {
                // On the end of the last line.
                width = Math.max(width, inline);
            } else {
                // A line of its own under the text.
                width = Math.max(width, Math.min(limit, padH + postfixWidth));
                height += postfixHeight;
            }
        }
        height += moreBtnSize;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasPostfix()) {
            return;
        }
        int right = getWidth() - getCompoundPaddingRight();
        int bottom = getHeight() - getCompoundPaddingBottom() - moreBtnSize;
        int left = right - postfixWidth;
        int textTop = bottom - postfixLayout.getHeight();
        canvas.save();
        canvas.translate(left, textTop);
        postfixLayout.draw(canvas);
        canvas.restore();

        Drawable icon = currentIcon();
        if (icon != null) {
            int iconLeft = right - iconWidth;
            int iconTop = bottom - (postfixLayout.getHeight() + iconHeight) / 2;
            icon.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
            icon.draw(canvas);
        }
    }
}
