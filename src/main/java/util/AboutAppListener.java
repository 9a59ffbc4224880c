package util;

import java.util.ArrayList;
import java.util.List;

import app.ui.LogUtils;

/**
 * App-wide events ("app->bg" and the like) for whoever listens: each listener registered gets
 * every event after it registers. Not the interface AboutAppPanel.AboutAppListener.
 */
public class AboutAppListener {

    public interface EventListener {
        void onEvent(String event);
    }

    private static final List<EventListener> listeners = new ArrayList<>();
    private static String lastEvent;

    public static synchronized void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public static String getLastEvent() {
        return lastEvent;
    }

    public static void notifyEvent(String event) {
        List<EventListener> copy;
        synchronized (AboutAppListener.class) {
            lastEvent = event;
            copy = new ArrayList<>(listeners);
        }
        LogUtils.debug("APPEVENT", event);
        for (EventListener listener : copy) {
            listener.onEvent(event);
        }
    }
}
