package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The app's own icon popup menu: a list of rows (icon spec, title, action) shown next to an anchor
 * view, kept between the top and bottom offsets of the screen. Tapping a row closes the menu and
 * runs the row's action with the row view; a row that opens a submenu keeps the menu open, and a
 * row of a submenu closes both.
 */
public class PopupMenu {

    /** One row of the menu. */
    public static class MenuItem2 {
        public String icon;
        public String title;
        public boolean checked;
        public boolean timer;
        public boolean submenu;
        public boolean disabled;
        public boolean bold;
        public boolean keepOpen;
        /** Draws a divider line above this row (not above the first one). */
        public boolean dividerBefore = false;
        /** Sits right under the previous row: no divider even when dividerBefore is set. */
        public boolean joinWithPrevious = false;
        public View.OnClickListener listener;

        public MenuItem2(String icon, String title, View.OnClickListener listener) {
            this(icon, title, false, false, false, false, false, false, listener);
        }

        public MenuItem2(String icon, String title, boolean checked, boolean timer, boolean submenu,
                         boolean disabled, boolean bold, boolean keepOpen, View.OnClickListener listener) {
            this.icon = icon;
            this.title = title;
            this.checked = checked;
            this.timer = timer;
            this.submenu = submenu;
            this.disabled = disabled;
            this.bold = bold;
            this.keepOpen = keepOpen;
            this.listener = listener;
        }
    }

    private static PopupWindow openMenu = null;
    private static PopupWindow openSubmenu = null;

    /** Closes the submenu, and the menu too unless onlySubmenu. */
    public static void dismiss(boolean onlySubmenu) {
        if (openSubmenu != null) {
            PopupWindow window = openSubmenu;
            openSubmenu = null;
            window.dismiss();
        }
        if (!onlySubmenu && openMenu != null) {
            PopupWindow window = openMenu;
            openMenu = null;
            window.dismiss();
        }
    }

    /**
     * Shows the rows under the anchor (above it when there is no room below). screenWidth and
     * screenHeight bound the menu; topOffset and bottomOffset are the screen edges it must leave
     * free. asSubmenu shows it over an open menu. Returns null when nothing can be shown.
     */
    public static PopupWindow show(ArrayList<MenuItem2> items, BaseActivity activity, View anchor,
                                   int screenWidth, int screenHeight, int topOffset, int bottomOffset,
                                   final boolean asSubmenu) {
        if (items == null || activity == null || anchor == null || !BaseActivity.isAlive(activity)) {
            LogUtils.warn("POPUP", "no items, activity or anchor");
            return null;
        }
        dismiss(asSubmenu);

        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int dividerHeight = Math.max(1, ViewUtils.dpToPx(1, activity));

        for (int i = 0; i < items.size(); i++) {
            final MenuItem2 item = items.get(i);
            if (item == null) {
                continue;
            }
            if (item.dividerBefore && !item.joinWithPrevious && list.getChildCount() > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(0xFF5A6270);
                list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
            }
            list.addView(createRow(inflater, list, item));
        }

        ScrollView content = new ScrollView(activity);
        content.addView(list);
        BackgroundHelper.setBackground(content, ResourceUtils.getDrawable(activity, R.drawable.context_menu_bg));

        int maxWidth = Math.max(1, screenWidth);
        int top = Math.max(0, topOffset);
        int bottom = screenHeight - Math.max(0, bottomOffset);
        content.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = Math.min(content.getMeasuredWidth(), maxWidth);
        // Taller than the free part of the screen: the rows scroll.
        int height = Math.min(content.getMeasuredHeight(), Math.max(0, bottom - top));

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Right edges lined up with the anchor's, kept on screen.
        int x = location[0] + anchor.getWidth() - width;
        x = Math.max(0, Math.min(x, screenWidth - width));
        int y = location[1] + anchor.getHeight();
        if (y + height > bottom) {
            y = location[1] - height;
        }
        if (y < top) {
            y = top;
        }

        PopupWindow window = new PopupWindow(content, width, height, true);
        window.setOutsideTouchable(true);
        // A background lets a touch outside close the menu; the rows carry the visible frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (asSubmenu) {
                    openSubmenu = null;
                } else {
                    openMenu = null;
                }
            }
        });
        window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
        if (asSubmenu) {
            openSubmenu = window;
        } else {
            openMenu = window;
        }
        return window;
    }

    private static View createRow(LayoutInflater inflater, ViewGroup parent, final MenuItem2 item) {
        View row = inflater.inflate(R.layout.context_menu_item_layout, parent, false);
        ImageView iconView = (ImageView) row.findViewById(R.id.contextMenuItemLayoutIcon);
        TextView titleView = (TextView) row.findViewById(R.id.contextMenuItemLayoutText);
        TextView markView = (TextView) row.findViewById(R.id.contextMenuItemLayoutMark);

        Drawable icon = item.icon == null ? null : ResourceUtils.getDrawable(item.icon);
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);

        titleView.setText(item.title);
        if (item.bold) {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        }

        String mark = item.submenu ? "\u203A" : item.checked ? "\u2713" : item.timer ? "\u23F1" : "";
        markView.setText(mark);
        markView.setVisibility(mark.length() == 0 ? View.GONE : View.VISIBLE);

        row.setEnabled(!item.disabled);
        row.setAlpha(item.disabled ? 0.5f : 1f);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.disabled) {
                    return;
                }
                // A submenu opener stays open: its rows are anchored to this row.
                if (!item.submenu && !item.keepOpen) {
                    dismiss(false);
                }
                if (item.listener != null) {
                    item.listener.onClick(v);
                }
            }
        });
        return row;
    }
}
