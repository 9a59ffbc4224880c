package app.tabs;

import android.widget.LinearLayout;

/**
 * Makes the view of one custom tab (TabBar) from its title; null leaves the tab out.
 */
public interface TabViewFactory {
    LinearLayout createView(String title, boolean enabled);
}
