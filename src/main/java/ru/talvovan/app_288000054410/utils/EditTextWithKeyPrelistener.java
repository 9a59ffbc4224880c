package ru.talvovan.app_288000054410.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * An EditText that hands keys to a listener before the input method sees them (so back can
 * leave an edit mode) and highlights the matches of a search: the start positions come from a
 * list the owner refills in place, each match as long as the search string.
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText {

    /** Returns true when it consumed the key. */
    public interface OnKeyPreListener {
        boolean onKeyPre(EditText editText, int keyCode, KeyEvent event);
    }

    private OnKeyPreListener keyPreListener = null;
    private ArrayList<Integer> searchPositions = null;
    private String searchStr = null;
    private boolean showSelection = false;
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path highlightPath = new Path();

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
        init();
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0x66FFD54F);
    }

    public void setOnKeyPreListener(OnKeyPreListener listener) {
        this.keyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        OnKeyPreListener listener = keyPreListener;
        if (listener != null && listener.onKeyPre(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /** The owner's list of match starts; it is read under its own lock. */
    public void setSearchPositions(ArrayList<Integer> positions) {
        this.searchPositions = positions;
        invalidate();
    }

    public void setSearchStr(String str) {
        this.searchStr = str;
        invalidate();
    }

    public void setShowSelection(boolean show) {
        this.showSelection = show;
        invalidate();
    }

    /** Collapses the text selection to its end, leaving only the cursor. */
    public void resetSelection() {
        int end = getSelectionEnd();
        if (end >= 0 && end <= length()) {
            setSelection(end);
        }
    }

    /**
     * The y, in the parent's coordinates, of the line holding the text position; -1 while the
     * text is not laid out or the position is outside it.
     */
    public int getOffsetScrollY(int position) {
        Layout layout = getLayout();
        if (layout == null || position < 0 || position > length()) {
            return -1;
        }
        int line = layout.getLineForOffset(position);
        return getTop() + getExtendedPaddingTop() + layout.getLineTop(line);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        ArrayList<Integer> positions = searchPositions;
        if (showSelection && layout != null && positions != null && searchStr != null && searchStr.length() > 0) {
            int textLength = length();
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            synchronized (positions) {
                for (Integer start : positions) {
                    if (start == null || start < 0 || start >= textLength) {
                        continue;
                    }
                    int end = Math.min(textLength, start + searchStr.length());
                    highlightPath.reset();
                    layout.getSelectionPath(start, end, highlightPath);
                    canvas.drawPath(highlightPath, highlightPaint);
                }
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}
