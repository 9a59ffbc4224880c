package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An icon badge the blink animation (AnimatorManager id 333) redraws: the container it shows or
 * hides, its text and its icon. The tag says what the badge counts.
 */
public class IconBadge {
    public String tag;
    public View container;
    public TextView textView;
    public ImageView imageView;
}
