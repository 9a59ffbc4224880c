package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's pictures by key (URL or local name): a memory cache in front of files under
 * cacheDir/images, one file per key named by the key's MD5.
 */
public class ImageCache {

    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * The local URL of an image attached on the device: section, element (type, id), message,
     * its number and the content digest; for example "local://MARKS/2/15/7/0/ab12.jpeg".
     */
    public static String buildLocalUrl(String section, int type, int id, int messageId, int n, String mime, String digest) {
        String ext = mime != null && mime.indexOf('/') >= 0 ? mime.substring(mime.indexOf('/') + 1) : "bin";
        return "local://" + section + "/" + type + "/" + id + "/" + messageId + "/" + n + "/" + digest + "." + ext;
    }

    /** The picture under the key from memory, else from its file; null when it is not cached. */
    public static Bitmap getBitmap(Object owner, String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        Bitmap b = memory.get(key);
        if (b == null) {
            File f = fileFor(key);
            if (f.exists()) {
                b = BitmapFactory.decodeFile(f.getPath());
                if (b != null) {
                    memory.put(key, b);
                }
            }
        }
        return b;
    }

    /** Keeps the picture under the key, in memory and in its file. */
    public static void putBitmap(String key, Bitmap bitmap) {
        memory.put(key, bitmap);
        try (OutputStream out = new FileOutputStream(fileFor(key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtils.warn("IMGCACHE", "cannot write " + key + ": " + e);
        }
    }

    /** The bitmap cut to the circle inside it. */
    public static Bitmap roundBitmap(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, paint);
        return out;
    }

    static File fileFor(String key) {
        File dir = new File(ApplicationCustom.getAppContext().getCacheDir(), "images");
        dir.mkdirs();
        return new File(dir, md5(key));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return String.valueOf(s.hashCode());
        }
    }
}
