/*
 * Static helpers for screen metrics, bitmap downscaling and screen-size classes. Sizes come from
 * the window manager's default display: getDisplaySize gives the usable area, getRealDisplaySize
 * the full display, and getDisplayPadding compares the two. The bitmap helpers decode a whole
 * stream, shrink it so its longer side fits a limit while keeping the aspect ratio, and then
 * either return the bitmap or re-encode it into an in-memory stream. Most methods that catch
 * exceptions log them and return a fallback value.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.talvovan.app_288000054410.ApplicationCustom;

public class DisplayUtils {

    /**
     * Usable size of the default display, leaving out system decorations; context must not be
     * null.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Returns (0, 0) when the activity is null or the query throws.
     */
    public static Point getWindowDisplaySize(Activity activity) {

        Point size = new Point(0, 0);
        try {
            if (activity != null)
                activity.getWindowManager().getDefaultDisplay().getSize(size);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return size;
    }

    /**
     * Builds text for logs from the full display size. It falls back to the fixed message when
     * there is no application context or the query fails.
     */
    public static String describeDisplaySize() {
        String info = "display size not available";
        Context context = ApplicationCustom.getAppContext();
        if (context != null) {
            try {
                Point size = getRealDisplaySize(context);
                info = String.format("display size x=%d y=%d", size.x, size.y);
            }
            catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        return info;
    }

    /**
     * Full size of the default display, with system bars included.
     */
    public static Point getRealDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Index 0 holds the width gap when the usable width is smaller than the real width, and index
     * 1 is then 0. Otherwise index 1 holds the height gap. Index 2 is always the usable width.
     * Example: real 1080x2340 with usable 1080x2214 gives {0, 126, 1080}; real 2340x1080 with
     * usable 2214x1080 gives {126, 0, 2214}.
     */
    public static int[] getDisplayPadding(Context context) {

        int[] padding;

        Point windowSize = getDisplaySize(context);
        Point displaySize = getRealDisplaySize(context);

        padding = new int[3];

        padding[2] = windowSize.x;
        if (windowSize.x < displaySize.x) {
            padding[0] = displaySize.x - windowSize.x;
            padding[1] = 0;
        }
        else {
            padding[0] = 0;
            padding[1] = displaySize.y - windowSize.y;
        }

        return padding;
    }

    /**
     * Decodes the full image first, then scales it so the longer side is at most maxSize, keeping
     * the ratio with integer division. Example: 4000x3000 with maxSize 1000 gives 1000x750, and a
     * square image gets maxSize on both sides. If maxSize is 0 or less, or the image is already
     * small enough, the size is kept. An undecodable stream makes decodeStream return null, the
     * next call throws, and the method returns null.
     */
    public static Bitmap decodeScaled(InputStream source, int maxSize, Bitmap.CompressFormat compressFormat) {
        Bitmap target = null;
        if (source != null) {
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(source);
                target = BitmapFactory.decodeStream(bufferedInputStream);

                int w = target.getWidth();
                int h = target.getHeight();
                int sz = Math.max(w, h);

                if ((sz > maxSize) && (maxSize > 0)) {
                    if (w > h) {
                        w = maxSize;
                        h = maxSize * h / sz;
                    } else {
                        h = maxSize;
                        w = maxSize * w / sz;
                    }
                }

                target = Bitmap.createScaledBitmap(target, w, h, true);

            }
            catch (Exception ex) {
                LogUtils.logException(ex);
                target = null;
            }
        }
        return target;
    }


    /**
     * Same scaling, then re-encoded at quality 100 in the given format. On any failure null is
     * returned, as the source stream has been read.
     */
    public static InputStream scaleToStream(InputStream source, int maxSize, Bitmap.CompressFormat compressFormat) {
        // Starts as the source, so a null source is returned as null without any work.
        InputStream inputStream = source;
        if (source != null) {
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(source);
                Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int sz = Math.max(w, h);

                if ((sz > maxSize) && (maxSize > 0)) {
                    if (w > h) {
                        w = maxSize;
                        h = maxSize * h / sz;
                    } else {
                        h = maxSize;
                        w = maxSize * w / sz;
                    }
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 100 is the highest setting for lossy formats; the whole encoded image is
                // held in memory before it is wrapped in a stream.
                bitmap.compress(compressFormat, 100, byteArrayOutputStream);
                inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }
            catch (Exception ex) {
                LogUtils.logException(ex);
                inputStream = null;
            }
        }
        return inputStream;
    }

    /**
     * Returns null for a null bitmap or when compression throws; this failure is not logged.
     */
    public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        InputStream inputStream = null;
        if (bitmap != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(compressFormat, 100, byteArrayOutputStream);
                inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }
            catch (Exception e) {
                inputStream =  null;
            }
        }
        return inputStream;
    }

    /**
     * Only the size bits of screenLayout are used; any value outside the four named sizes keeps
     * "undefined screen".
     */
    public static String getScreenLayoutName() {
        String name = "undefined screen";
        try {
            Context context = ApplicationCustom.getAppContext();
            if (context != null) {
                int screenLayout = context.getResources().getConfiguration().screenLayout;
                int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch (screenSize) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        name = "small screen";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        name = "normal screen";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        name = "large screen";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        name = "extra large screen";
                        break;
                }
            }
        }
        catch (Exception e) {
            LogUtils.logException(e);
        }
        return name;
    }

    /** @return -1 - small screen; 0 - normal screen; 1 - large screen; 2 - extra large screen */
    public static int getScreenSizeClass() {
        // -1 is also the result when there is no application context, when an exception occurs, or
        // when the measured size is below every threshold.
        int screenSizeClass = -1;

        try {
            Context context = ApplicationCustom.getAppContext();
            if (context != null) {
                int screenLayout = context.getResources().getConfiguration().screenLayout;
                int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch (screenSize) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        screenSizeClass = -1;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        screenSizeClass = 0;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        screenSizeClass = 1;
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        screenSizeClass = 2;
                        break;
                    // The configuration gives no size bucket, so the class is worked out from the
                    // full display size after ViewUtils.pxToDp. Example: 1280 by 800 passes the
                    // first test and gives 2; 592 by 360 fails the first two tests, meets 470 and
                    // 320, and gives 0.
                    default:
                        Point point = DisplayUtils.getRealDisplaySize(context);

                        float screenWidth = ViewUtils.pxToDp(point.x, context);
                        float screenHeight = ViewUtils.pxToDp(point.y, context);

                        float screenMax = Math.max(screenWidth, screenHeight);
                        float screenMin = Math.min(screenWidth, screenHeight);

                        // Both the longer and the shorter side must reach a threshold, and
                        // comparing max and min makes orientation irrelevant.
                        if ((screenMax >= 960) && (screenMin >= 720))
                            screenSizeClass = 2;
                        else if ((screenMax >= 640) && (screenMin >= 480))
                            screenSizeClass = 1;
                        else if ((screenMax >= 470) && (screenMin >= 320))
                            screenSizeClass = 0;
                        break;
                }
            }
        }
        catch (Exception e) {
            LogUtils.logException(e);
        }
        return screenSizeClass;
    }
}
