package ru.talvovan.app_288000054410.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them onto the next line when the width is used
 * up (attachments, mark parameters, week-day choices). A vertical offset separates the lines; the
 * lines can be limited (one-line mode, a maximum count), and children that do not fit are left
 * out. After each measure that changes its size it tells its OnMeasuredListener.
 */
public class FlowLayout extends ViewGroup {

    /** Called (posted to the UI thread) after the layout measured itself to a new size. */
    public interface OnMeasuredListener {
        void onMeasured(View view);
    }

    private int verticalOffset = 0;
    private boolean oneLineMode = false;
    private int maxLinesCount = 0;
    private int maxAvailableHeight = 0;
    private OnMeasuredListener measuredListener = null;
    private int notifiedWidth = -1;
    private int notifiedHeight = -1;

    // Child positions from the last measure, relative to the padding; placed[i] false leaves a
    // child out.
    private int[] lefts = new int[0];
    private int[] tops = new int[0];
    private boolean[] placed = new boolean[0];

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVerticalOffset(int offset) {
        this.verticalOffset = Math.max(0, offset);
        requestLayout();
    }

    public void setOneLineMode(boolean oneLine) {
        this.oneLineMode = oneLine;
        requestLayout();
    }

    /** 0 or less: no limit. */
    public void setMaxLinesCount(int count) {
        this.maxLinesCount = count;
        requestLayout();
    }

    public void setMeasuredListener(OnMeasuredListener listener) {
        this.measuredListener = listener;
    }

    /** The height of the lines shown (with padding) as last measured; 0 before the first measure. */
    public int getMaxAvailableHeight() {
        return maxAvailableHeight;
    }

    /** True puts every child on a line of its own. */
    protected boolean lineForEachChild() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : Math.max(0, widthSize - padH);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int count = getChildCount();
        if (placed.length < count) {
            lefts = new int[count];
            tops = new int[count];
            placed = new boolean[count];
        }

        int lines = 0;
        int x = 0;
        int lineTop = 0;
        int lineHeight = 0;
        int widest = 0;
        boolean full = false;
        for (int i = 0; i < count; i++) {
            placed[i] = false;
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || full) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, childHeightSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if (lines == 0) {
                lines = 1;
            } else if (x > 0 && (lineForEachChild() || x + w > available)) {
                if (oneLineMode || (maxLinesCount > 0 && lines >= maxLinesCount)) {
                    // No room for another line: this child and the rest are left out.
                    full = true;
                    continue;
                }
                lineTop += lineHeight + verticalOffset;
                x = 0;
                lineHeight = 0;
                lines++;
            }
            lefts[i] = x + lp.leftMargin;
            tops[i] = lineTop + lp.topMargin;
            placed[i] = true;
            x += w;
            widest = Math.max(widest, x);
            lineHeight = Math.max(lineHeight, h);
        }

        int contentHeight = lines == 0 ? 0 : lineTop + lineHeight;
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(widest + padH, widthSize);
        } else {
            width = widest + padH;
        }
        maxAvailableHeight = contentHeight + padV;
        int height = resolveSize(Math.max(maxAvailableHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        notifyMeasured(width, height);
    }

    private void notifyMeasured(int width, int height) {
        if (measuredListener == null || (width == notifiedWidth && height == notifiedHeight)) {
            return;
        }
        notifiedWidth = width;
        notifiedHeight = height;
        // Posted: the listener usually changes layout params, which must not happen mid-measure.
        post(new Runnable() {
            @Override
            public void run() {
                OnMeasuredListener listener = measuredListener;
                if (listener != null) {
                    listener.onMeasured(FlowLayout.this);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int count = Math.min(getChildCount(), placed.length);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!placed[i]) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            child.layout(left + lefts[i], top + tops[i],
                    left + lefts[i] + child.getMeasuredWidth(), top + tops[i] + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }
}
