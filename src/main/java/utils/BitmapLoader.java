package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.ui.ImageCache;
import app.ui.MessageActions;
import app.ui.Settings;

/**
 * A picture by URL for the UI thread: the cached bitmap at once, or null while it is fetched in
 * the background (ImageLoader, which caches it); when it arrives, message 86 carries the URL.
 * A URL starting with "/" is taken on the app's server.
 */
public class BitmapLoader {

    public static final int MSG_IMAGE_LOADED = 86;

    private static final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    public static Bitmap getBitmap(Context context, final String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        final String address = url.startsWith("/") ? Settings.urlFor(url) : url;
        Bitmap cached = ImageCache.getBitmap(context, address);
        if (cached != null || address.length() == 0 || !pending.add(address)) {
            return cached;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ImageLoader.loadDrawable(address) != null) {
                        MessageActions.send(MSG_IMAGE_LOADED, 0, 0, url);
                    }
                } finally {
                    pending.remove(address);
                }
            }
        }, "BitmapLoader").start();
        return null;
    }
}
