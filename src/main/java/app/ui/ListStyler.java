package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/**
 * The look the app's lists share: no cache tint or selector flash, a thin light divider (or
 * none), and a scrollbar that stays visible.
 */
public class ListStyler {

    public static void apply(ListView list, Context context, boolean withDivider) {
        if (list == null) {
            return;
        }
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setScrollbarFadingEnabled(false);
        if (withDivider) {
            list.setDivider(new ColorDrawable(0xFFE0E0E0));
            list.setDividerHeight(Math.max(1, ViewUtils.dpToPx(0.5f, context)));
        } else {
            list.setDivider(null);
            list.setDividerHeight(0);
        }
    }
}
