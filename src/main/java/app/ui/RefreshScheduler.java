package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Coalesces refresh requests: schedule(what, delay) sends message `what` over MessageActions
 * once the delay has passed; a new request for the same message before then moves it later.
 */
public class RefreshScheduler {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final SparseArray<Runnable> pending = new SparseArray<>();

    public static void schedule(final int what, int delayMs) {
        Runnable old = pending.get(what);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        Runnable send = new Runnable() {
            @Override
            public void run() {
                pending.remove(what);
                MessageActions.send(what);
            }
        };
        pending.put(what, send);
        handler.postDelayed(send, Math.max(0, delayMs));
    }
}
