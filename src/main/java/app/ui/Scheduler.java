package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread at a due time given in seconds against the current time (also in
 * seconds); a due time already past runs it at once.
 */
public class Scheduler {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void postAt(Runnable task, int dueSec, int nowSec) {
        if (task == null) {
            return;
        }
        handler.removeCallbacks(task);
        handler.postDelayed(task, Math.max(0, dueSec - nowSec) * 1000L);
    }

    public static void cancel(Runnable task) {
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
