package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtils;
import logging.Logger;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.WebDavPublicFilesActivity;

/**
 * Opens a link met in a message, a note or a mark, and shows the link's menu (open, copy, open in
 * the browser). A link into the WebDAV server opens its folder (WebDavPublicFilesActivity); others go
 * through InnerLinkRouter, which opens the app's own sections, elements and web pages inside the app
 * and other links in the browser.
 */
public class LinkOpener {

    /** The link of an image a screen holds for an element (ImageKeys): el_<type>_<id>_img_<n>. */
    private static final Pattern IMAGE_KEY = Pattern.compile("el_(-?\\d+)_(-?\\d+)_img_(\\d+)");

    /** Opens the link; view, x and y tell where it was tapped (for the log). */
    public static void open(String url, BaseActivity activity, View view, int x, int y, boolean fromPush) {
        if (url == null || url.length() == 0 || activity == null) {
            return;
        }
        LogUtils.debug("LINK", String.format("open %s at %d,%d", url, x, y));
        int session = ResourceStrings.isWebDavEnabled() ? ResourceStrings.findSession(url) : -1;
        if (session >= 0) {
            // A link into a WebDAV server the app has a setting for (a file list's "Копировать ссылку"): the files screen on it.
            BaseActivity.startActivitySafely(activity, new Intent(activity, WebDavPublicFilesActivity.class)
                    .putExtra("WEBDAV_PUBLIC_FILES_START_URL", url).putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", session), "link:webdav");
            return;
        }
        Matcher key = IMAGE_KEY.matcher(url);
        if (key.matches()) {
            // The n-th of the images the screen holds for the element opens in the app for images.
            Matcher image = Pattern.compile("<img_url_" + key.group(3) + ">(.*?)</img_url_").matcher(StringUtils.orDefault(
                    activity.getImageUrls(new Logger.ElementKey(Integer.parseInt(key.group(1)), Integer.parseInt(key.group(2)))), ""));
            if (image.find()) {
                BaseActivity.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(image.group(1)), "image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "link:image");
            }
            return;
        }
        InnerLinkRouter.processUrl(url, activity, true, null, false, fromPush);
    }

    /** The link's menu at the view. */
    public static void showMenu(final String url, final BaseActivity activity, View view, int x, int y) {
        if (url == null || url.length() == 0 || activity == null || view == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(activity, view);
        menu.getMenu().add(0, 1, 0, "Открыть");
        menu.getMenu().add(0, 2, 1, "Копировать ссылку");
        menu.getMenu().add(0, 3, 2, "Открыть в браузере");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        open(url, activity, null, -1, -1, false);
                        return true;
                    case 2:
                        StringUtils.copyToClipboard(activity, url, "link");
                        return true;
                    case 3:
                        BaseActivity.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "link:browser");
                        return true;
                    default:
                        return false;
                }
            }
        });
        menu.show();
    }
}
