/*
 * Builds and shows the overflow popup that opens from the files view's anchor icon. Each click
 * dismisses any earlier popup, asks WebDavFilesView.createMenuItem for rows by id, and lets
 * measureMenuRow add each row to a vertical container and report its width; the widest width sizes
 * the popup. Rows come in a fixed order: upload, new folder, downloads, the date-and-size toggle
 * and a sort row with six sub-rows, followed by location rows for a group folder. The popup and
 * its height, offset and width are stored in owner fields that updateMenuPosition reuses, and row
 * clicks go to FileMenuItemClickListener.
 */
package app.marks;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapter.ItemMenuRows;

import core.CurrentUser;

import java.util.ArrayList;

import app.ui.PreferenceUtils;
import app.ui.ResourceUtils;
import helpers.ThemeColors;

import model.ElementCodec;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * Keeps the owning view and activity together; FileMenuItemClickListener reads both through its
 * menu field.
 */
class FileMenuClickListener implements View.OnClickListener {
    final ru.talvovan.app_288000054410.BaseActivity activity;
    final WebDavFilesView owner;

    FileMenuClickListener(WebDavFilesView owner, ru.talvovan.app_288000054410.BaseActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The old popup is dismissed and cleared first, so repeated taps replace the menu in
        // owner.menuPopup instead of stacking a second one.
        BaseActivity.dismissPopup(owner.menuPopup);
        owner.menuPopup = null;

        // The ScrollView wraps the rows so a menu taller than the space below the anchor can
        // scroll inside the height-capped popup.
        ScrollView scroller = new ScrollView(owner.activity);
        scroller.setScrollbarFadingEnabled(false);
        scroller.setFillViewport(true);

        LinearLayout menuContainer = new LinearLayout(owner.activity);
        menuContainer.setOrientation(LinearLayout.VERTICAL);

        FileMenuRowHolder rowHolder = new FileMenuRowHolder(this);
        FileMenuItemClickListener itemClickListener = new FileMenuItemClickListener(this);

        // Width tracks the widest measured row; it stays 0 if no row is created, which the popup
        // later turns into WRAP_CONTENT.
        int width = 0;
        // ThemeColors.load runs before menuColor is read, and the same color is passed to every
        // measured row.
        ThemeColors.load(owner.activity);
        int themeColor = ThemeColors.menuColor;

        // Rows 0 and 1 form a pair: the first draws only a bottom divider and the second only a
        // top divider.
        ItemMenuRows.Row menuRow = owner.createMenuItem(0);
        if (menuRow != null) {
            menuRow.showTopDivider = false;
            menuRow.showBottomDivider = true;
            menuRow.firstInGroup = false;
            int rowWidth = owner.measureMenuRow(owner.activity, menuContainer, menuRow, itemClickListener, rowHolder, themeColor);
            // The first row sets width only when positive; later rows use a max comparison, so
            // rows of 300, 420 and 380 px give 420.
            if (rowWidth > 0)
                width = rowWidth;
        }

        menuRow = owner.createMenuItem(1);
        if (menuRow != null) {
            menuRow.showTopDivider = true;
            menuRow.showBottomDivider = false;
            menuRow.firstInGroup = false;
            int rowWidth = owner.measureMenuRow(owner.activity, menuContainer, menuRow, itemClickListener, rowHolder, themeColor);
            if (rowWidth > width)
                width = rowWidth;
        }

        menuRow = owner.createMenuItem(2);
        if (menuRow != null) {
            menuRow.showTopDivider = false;
            menuRow.showBottomDivider = false;
            menuRow.firstInGroup = false;
            int rowWidth = owner.measureMenuRow(owner.activity, menuContainer, menuRow, itemClickListener, rowHolder, themeColor);
            if (rowWidth > width)
                width = rowWidth;
        }

        menuRow = owner.createMenuItem(9);
        if (menuRow != null) {
            menuRow.showTopDivider = false;
            menuRow.showBottomDivider = true;
            menuRow.firstInGroup = false;
            // The check mark mirrors the stored SHOW_DATE_AND_SIZE_TAG preference, read with
            // default false; FileMenuItemClickListener case 9 flips the same key.
            boolean show = PreferenceUtils.getBoolean("WEBDAV_PUBLIC_FILES_SETTINGS_INI_SECTION",
                    "SHOW_DATE_AND_SIZE_TAG",
                    false, true);

            menuRow.checked = show;
            int rowWidth = owner.measureMenuRow(owner.activity, menuContainer, menuRow, itemClickListener, rowHolder, themeColor);
            if (rowWidth > width)
                width = rowWidth;
        }

        menuRow = owner.createMenuItem(16);
        if (menuRow != null) {
            menuRow.showTopDivider = true;
            menuRow.showBottomDivider = false;
            menuRow.firstInGroup = false;

            // Sort rows 10 to 15 become sub-items of row 16, and the one checked is row 10 plus
            // owner.sortMode, e.g. sortMode 3 checks row 13.
            ArrayList<ItemMenuRows.Row> submenu = new ArrayList<ItemMenuRows.Row>();
            ItemMenuRows.Row sortingItem = owner.createMenuItem(10);
            if (sortingItem != null) {
                sortingItem.showTopDivider = false;
                sortingItem.showBottomDivider = true;
                // Only the first sub-row is flagged firstInGroup; the last one has no bottom
                // divider and the ones between have both.
                sortingItem.firstInGroup = true;
                sortingItem.checked = (owner.sortMode == 0);
                submenu.add(sortingItem);
            }
            sortingItem = owner.createMenuItem(11);
            if (sortingItem != null) {
                sortingItem.showTopDivider = true;
                sortingItem.showBottomDivider = true;
                sortingItem.firstInGroup = false;
                sortingItem.checked = (owner.sortMode == 1);
                submenu.add(sortingItem);
            }

            sortingItem = owner.createMenuItem(12);
            if (sortingItem != null) {
                sortingItem.showTopDivider = true;
                sortingItem.showBottomDivider = true;
                sortingItem.firstInGroup = false;
                sortingItem.checked = (owner.sortMode == 2);
                submenu.add(sortingItem);
            }
            sortingItem = owner.createMenuItem(13);
            if (sortingItem != null) {
                sortingItem.showTopDivider = true;
                sortingItem.showBottomDivider = true;
                sortingItem.firstInGroup = false;
                sortingItem.checked = (owner.sortMode == 3);
                submenu.add(sortingItem);
            }
            sortingItem = owner.createMenuItem(14);
            if (sortingItem != null) {
                sortingItem.showTopDivider = true;
                sortingItem.showBottomDivider = true;
                sortingItem.firstInGroup = false;
                sortingItem.checked = (owner.sortMode == 4);
                submenu.add(sortingItem);
            }
            sortingItem = owner.createMenuItem(15);
            if (sortingItem != null) {
                sortingItem.showTopDivider = true;
                sortingItem.showBottomDivider = false;
                sortingItem.firstInGroup = false;
                sortingItem.checked = (owner.sortMode == 5);
                submenu.add(sortingItem);
            }
            // subItems is set before measureMenuRow, which hands the whole row to
            // ItemMenuRows.createRowView.
            menuRow.subItems = submenu;

            int rowWidth = owner.measureMenuRow(owner.activity, menuContainer, menuRow, itemClickListener, rowHolder, themeColor);
            if (rowWidth > width)
                width = rowWidth;
        }

        // Location rows appear only for a folder of type 2 with a positive id, the same test
        // createMenuItem uses for the caption of row 16.
        boolean fromGroup = (owner.folderType == 2 && owner.folderId > 0);
        if (fromGroup) {

            boolean hasMyFiles = false;

            ArrayList<ItemMenuRows.Row> menuItems = new ArrayList<ItemMenuRows.Row>();

            // For the current user's own folder the My files row (8) goes first; otherwise it is
            // appended last, and hasMyFiles keeps it from being listed twice.
            boolean isMyFiles = (owner.folderId == CurrentUser.getId());
            if (isMyFiles) {
                menuRow = owner.createMenuItem(8);
                if (menuRow != null) {
                    menuItems.add(menuRow);
                    hasMyFiles = true;
                }
            }

            menuRow = owner.createMenuItem(3);
            if (menuRow != null)
                menuItems.add(menuRow);

            menuRow = owner.createMenuItem(4);
            if (menuRow != null)
                menuItems.add(menuRow);

            ElementCodec departmentElement = null;
            menuRow = owner.createMenuItem(5);
            if (menuRow != null) {
                departmentElement = menuRow.element;
                menuItems.add(menuRow);
            }

            menuRow = owner.createMenuItem(6);
            if (menuRow != null) {
                // Row 6 is skipped when ElementCodec.equals finds it points at the same element as
                // row 5, so a shared department is listed once.
                if (departmentElement == null || !departmentElement.equals(menuRow.element))
                    menuItems.add(menuRow);
            }

            menuRow = owner.createMenuItem(7);
            if (menuRow != null)
                menuItems.add(menuRow);

            if (!hasMyFiles) {
                menuRow = owner.createMenuItem(8);
                if (menuRow != null)
                    menuItems.add(menuRow);
            }

            // Dividers are set once the list is final: every row but the first gets a top divider
            // and every row but the last a bottom one, so with three rows the middle has both.
            for (int i = 0; i < menuItems.size(); ++i) {
                menuRow = menuItems.get(i);
                menuRow.showTopDivider = (i > 0);
                menuRow.showBottomDivider = (i < menuItems.size() - 1);
                menuRow.firstInGroup = false;
                int rowWidth = owner.measureMenuRow(owner.activity, menuContainer, menuRow, itemClickListener, rowHolder, themeColor);
                if (rowWidth > width)
                    width = rowWidth;
            }
        }

        // The container is measured unconstrained to get its natural size; menuOffsetY keeps the
        // full height so updateMenuPosition can recompute the cap later.
        menuContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        owner.menuHeight = menuContainer.getMeasuredHeight();
        owner.menuOffsetY = owner.menuHeight;
        owner.menuWidth = menuContainer.getMeasuredWidth();

        // Scroller and container are both fixed to the widest row so the popup content matches the
        // popup width set below.
        LinearLayout.LayoutParams scrollerLayout = new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        scroller.setLayoutParams(scrollerLayout);
        ViewGroup.LayoutParams containerLayout = new LinearLayoutCompat.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        menuContainer.setLayoutParams(containerLayout);
        scroller.addView(menuContainer);

        Point screenSize = owner.activity.getScreenSize();
        int maxScreenWidth = screenSize.x;
        int maxScreenHeight = screenSize.y;

        Rect anchorRect = new Rect();
        owner.anchorView.getGlobalVisibleRect(anchorRect);
        // If the menu would pass the screen bottom, its height is cut to the space under the
        // anchor: anchor bottom 1500, menu 600, screen 1920 gives 2100 > 1920, so height 420 and
        // the ScrollView scrolls.
        int popupDownY = anchorRect.bottom + owner.menuHeight;
        int popupHeight = owner.menuHeight;
        if (popupDownY > maxScreenHeight)
            popupHeight = maxScreenHeight - anchorRect.bottom;

        owner.menuPopup = new PopupWindow(owner.activity);
        owner.menuPopup.setContentView(scroller);
        owner.menuPopup.setBackgroundDrawable(ResourceUtils.getDrawable(owner.activity, R.color.colorPrimary));

        owner.menuPopup.setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
        owner.menuPopup.setHeight(popupHeight);
        owner.menuPopup.setFocusable(true);
        // With clipping off the popup is placed exactly at the computed coordinates rather than
        // being pushed back inside the screen.
        owner.menuPopup.setClippingEnabled(false);
        owner.menuPopup.setOnDismissListener(new DismissListener(this));

        scroller.forceLayout();

        // The popup is right-aligned with the anchor: x is the anchor's right edge minus the
        // measured container width, e.g. 1080 - 500 = 580, and y is the anchor's bottom.
        owner.menuPopup.showAtLocation(owner.anchorView, Gravity.TOP | Gravity.LEFT, anchorRect.right - owner.menuWidth, anchorRect.bottom);
    }
}
