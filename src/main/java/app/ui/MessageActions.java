package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's message bus: a message sent here reaches the handler of every registered screen
 * (BaseActivity registers its own while it lives), which reads it in handleMessage. Also runs
 * delayed work on the UI thread.
 */
public class MessageActions {

    private static final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void register(Handler handler) {
        if (handler != null) {
            handlers.addIfAbsent(handler);
        }
    }

    public static void unregister(Handler handler) {
        handlers.remove(handler);
    }

    /** Sends message `what` with its arguments to every registered handler. */
    public static void send(int what, int arg1, int arg2, Object obj) {
        for (Handler handler : handlers) {
            handler.sendMessage(Message.obtain(handler, what, arg1, arg2, obj));
        }
    }

    public static void send(int what) {
        send(what, 0, 0, null);
    }

    /** The registered handlers (an answer goes to each screen as its own, e.g. a note save's). */
    public static java.util.List<Handler> getHandlers() {
        return handlers;
    }

    /** Runs the work on the UI thread after the delay (ms). */
    public static void postRunnable(int delayMs, Runnable runnable) {
        if (runnable != null) {
            uiHandler.postDelayed(runnable, Math.max(0, delayMs));
        }
    }

    /** Drops the work if it has not run yet. */
    public static void removeRunnable(int delayMs, Runnable runnable) {
        if (runnable != null) {
            uiHandler.removeCallbacks(runnable);
        }
    }
}
