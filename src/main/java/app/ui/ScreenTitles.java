package app.ui;

import android.content.Context;

import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.R;

/**
 * Titles of screens: fixed ones from the string resources and the element pages' titles
 * (the element's name and what the page shows of it).
 */
public class ScreenTitles {

    private static String text(int resId) {
        Context context = ApplicationCustom.getAppContext();
        return context == null ? "" : context.getString(resId);
    }

    public static String forSettings() {
        return text(R.string.screen_title_settings);
    }

    public static String globalSearchTitle() {
        return text(R.string.screen_title_global_search);
    }

    /** "Name: page" for the dialog, feed and info pages of an element; null without an element. */
    public static String getTitle(ElementCodec element, String subphase) {
        if (element == null) {
            return null;
        }
        String name = element.getTitle() == null ? "" : element.getTitle();
        int page = 0;
        if ("dialog".equals(subphase)) {
            page = R.string.screen_title_dialog;
        } else if ("feed".equals(subphase)) {
            page = R.string.screen_title_feed;
        } else if ("info".equals(subphase)) {
            page = R.string.screen_title_info;
        }
        return page == 0 ? name : name + ": " + text(page);
    }
}
