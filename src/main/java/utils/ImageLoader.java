package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.ImageCache;
import app.ui.LogUtils;
import ru.talvovan.app_288000054410.ApplicationCustom;

/** Loads a picture by URL (off the UI thread): from the image cache, else downloads and caches it. */
public class ImageLoader {

    /** The picture, or null when it cannot be had (no network, not an image). */
    public static Drawable loadDrawable(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap bitmap = ImageCache.getBitmap(null, url);
        if (bitmap == null) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                try (InputStream in = c.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                LogUtils.warn("IMGLOAD", "cannot load " + url + ": " + e);
                return null;
            }
            if (bitmap == null) {
                return null;
            }
            ImageCache.putBitmap(url, bitmap);
        }
        return new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
    }
}
