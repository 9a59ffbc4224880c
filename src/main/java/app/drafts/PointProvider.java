package app.drafts;

import android.graphics.Point;

/**
 * Gives a size (x wide, y high) read when it is needed, such as the current window size.
 */
public interface PointProvider {
    Point getPoint();
}
