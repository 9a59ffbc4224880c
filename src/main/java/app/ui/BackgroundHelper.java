package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets a view's background, keeping the padding the view had (a nine-patch background would
 * otherwise replace it with its own). A null drawable clears the background.
 */
public class BackgroundHelper {

    public static void setBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackground(drawable);
        view.setPadding(left, top, right, bottom);
    }
}
