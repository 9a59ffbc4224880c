package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import model.ElementCodec;

/**
 * Rows of the app's popup menus (the public-files scope menu, the files overflow menu): an icon
 * and a text, optionally a caption style, a check mark, dividers and a group of sub-rows. A row
 * view carries its Row as the tag for the click listener.
 */
public class ItemMenuRows {

    /** One menu row; id tells the listener which action it is. */
    public static class Row {
        public String text;
        public int id;
        public boolean caption;
        public String icon;
        public ElementCodec element;
        public boolean showTopDivider;
        public boolean showBottomDivider;
        public boolean firstInGroup;
        public boolean checked;
        public ArrayList<Row> subItems;

        public Row(String text, int id, boolean caption, String icon) {
            this(text, id, caption, null, icon);
        }

        public Row(String text, int id, boolean caption, ArrayList<Row> subItems, String icon) {
            this.text = text;
            this.id = id;
            this.caption = caption;
            this.subItems = subItems;
            this.icon = icon;
        }
    }

    /** Told of each row view made, to keep it (for instance to update its check later). */
    public interface Holder {
        void onRowCreated(Row row, View view);
    }

    /** A plain row: icon and text; taps go to the listener with the row as the tag. */
    public static View createView(Context context, Row row, View.OnClickListener listener) {
        if (row == null) {
            return null;
        }
        int pad = ViewUtils.dpToPx(8, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad * 2, pad);
        Drawable icon = row.icon == null ? null : ResourceUtils.getDrawable(row.icon);
        if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            int size = ViewUtils.dpToPx(24, context);
            layout.addView(image, new LinearLayout.LayoutParams(size, size));
        }
        TextView text = new TextView(context);
        text.setText(row.checked ? "✓ " + row.text : row.text);
        text.setPadding(pad, 0, 0, 0);
        if (row.caption) {
            text.setTypeface(null, Typeface.BOLD);
        }
        layout.addView(text);
        layout.setTag(row);
        if (listener != null) {
            layout.setOnClickListener(listener);
        }
        return layout;
    }

    private static View divider(Context context, int color) {
        View line = new View(context);
        line.setBackgroundColor(color);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return line;
    }

    /**
     * A row with its dividers (in the theme colour) and, when it has sub-rows, the sub-rows under
     * it (indented; the first of a group gets a gap above). The holder is told of every row view.
     */
    public static View createRowView(Context context, Row row, View.OnClickListener listener, Holder holder,
                                     int themeColor, boolean topDivider, boolean bottomDivider, boolean firstInGroup) {
        View main = createView(context, row, row == null || row.subItems == null ? listener : null);
        if (main == null) {
            return null;
        }
        if (holder != null) {
            holder.onRowCreated(row, main);
        }
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        if (firstInGroup) {
            group.setPadding(0, ViewUtils.dpToPx(4, context), 0, 0);
        }
        if (topDivider) {
            group.addView(divider(context, themeColor));
        }
        group.addView(main);
        if (row.subItems != null) {
            for (Row sub : row.subItems) {
                View subView = createRowView(context, sub, listener, holder, themeColor,
                        sub.showTopDivider, sub.showBottomDivider, sub.firstInGroup);
                if (subView != null) {
                    subView.setPadding(ViewUtils.dpToPx(16, context), subView.getPaddingTop(), 0, 0);
                    group.addView(subView);
                }
            }
        }
        if (bottomDivider) {
            group.addView(divider(context, themeColor));
        }
        return group;
    }
}
