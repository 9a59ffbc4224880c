package app.marks;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapter.ItemMenuRows;
import app.ui.ViewUtils;

/**
 * Styles each row of the files menu as it is made: the app's font and size, white text on the
 * menu's primary colour.
 */
class FileMenuRowHolder implements ItemMenuRows.Holder {
    final FileMenuClickListener menu;

    FileMenuRowHolder(FileMenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onRowCreated(ItemMenuRows.Row row, View view) {
        style(view);
    }

    void style(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            ViewUtils.applyFont(text, menu.activity);
            ViewUtils.setTextSize(text, AppSettings.getTextSize());
            text.setTextColor(Color.WHITE);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                style(group.getChildAt(i));
            }
        }
    }
}
