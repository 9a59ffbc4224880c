package ru.talvovan.app_288000054410.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A FlowLayout that gives every child a line of its own, so it has as many lines as children
 * (the file rows of a message). PAD_V is the gap between the lines.
 */
public class FixedLineNumberLayout extends FlowLayout {

    /** The measured listener under this layout's name. */
    public interface MeasuredListener extends OnMeasuredListener {
    }

    public FixedLineNumberLayout(Context context) {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPAD_V(int padding) {
        setVerticalOffset(padding);
    }

    @Override
    protected boolean lineForEachChild() {
        return true;
    }
}
