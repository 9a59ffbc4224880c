package ru.talvovan.app_288000054410.utils;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Turns a ViewPager2 of the layouts into the app's vertical pager: its pages follow each other
 * top to bottom and are swiped up and down.
 */
public class VerticalViewPager {

    public static void setup(ViewPager2 pager) {
        if (pager == null) {
            return;
        }
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
    }
}
