/*
 * Fills spinner rows from mark_filter_item_layout. The closed view and the drop-down rows each
 * have their own icon and blink state, and both go through one bind. measure inflates every row of
 * a list through a throwaway adapter, so a caller can size the spinner before it is shown.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.ResourceUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * Spinner adapter of FilterItems (the flag colour and reminder state pickers and filters): a row
 * shows the item's icon and text; an active item's icon blinks.
 */
public class FilterAdapter extends ArrayAdapter<FilterItem> {
    /**
     * The context used to inflate rows: the one given, or the activity when that is null.
     */
    private final Context context;

    public FilterAdapter(BaseActivity activity, ArrayList<FilterItem> items, BaseActivity context) {
        super(context != null ? context : activity, 0, items);
        this.context = context != null ? context : activity;
    }

    /** The size of the widest and of the tallest row of the items (closed or drop-down form). */
    public static Point measure(ArrayList<FilterItem> items, BaseActivity activity, boolean dropDown, BaseActivity context) {
        // Null items or a null activity give (0,0), and so does an empty list.
        Point size = new Point(0, 0);
        if (items == null || activity == null) {
            return size;
        }
        FilterAdapter adapter = new FilterAdapter(activity, items, context);
        for (int i = 0; i < items.size(); i++) {
            // Rows are inflated with no parent and measured without constraints, so each reports
            // its natural size; the width and height are maxima taken separately and may come from
            // different rows.
            View row = dropDown ? adapter.getDropDownView(i, null, null) : adapter.getView(i, null, null);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            size.x = Math.max(size.x, row.getMeasuredWidth());
            size.y = Math.max(size.y, row.getMeasuredHeight());
        }
        return size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FilterItem item = getItem(position);
        return bind(convertView, parent, item.icon, item.active, item.text);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        FilterItem item = getItem(position);
        // A drop-down row falls back to the closed icon when it has none of its own, but its
        // blinking follows dropActive alone.
        return bind(convertView, parent, item.dropIcon != null ? item.dropIcon : item.icon, item.dropActive, item.text);
    }

    private View bind(View convertView, ViewGroup parent, String icon, boolean active, String text) {
        View row = convertView;
        if (row == null) {
            row = BaseActivity.getInflater(context).inflate(R.layout.mark_filter_item_layout, parent, false);
        }
        ImageView image = row.findViewById(R.id.markFilterImg);
        ImageView animated = row.findViewById(R.id.markFilterAnimatedImg);
        TextView label = row.findViewById(R.id.markFilterText);
        image.setImageDrawable(ResourceUtils.getDrawable(icon));
        // Animations are cleared first because a recycled row may still run the blink of the item
        // it showed before.
        animated.clearAnimation();
        if (active) {
            // The alpha fades from 1 to 0.2 in 600 ms and back, repeating forever, so one full
            // blink takes 1200 ms.
            Animation blink = new AlphaAnimation(1f, 0.2f);
            blink.setDuration(600);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            image.startAnimation(blink);
        } else {
            image.clearAnimation();
        }
        // The separate animated image is always hidden; the blink runs on the main icon.
        animated.setVisibility(View.GONE);
        label.setText(text);
        return row;
    }
}
