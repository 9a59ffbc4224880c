package app.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Counts the background loads running per key (an account or a screen tag) and keeps the tasks
 * registered while they run, so a screen can tell whether its data is still loading.
 */
public class TaskTracker {

    private static final HashMap<String, Integer> running = new HashMap<>();
    private static final Set<Object> tasks = Collections.newSetFromMap(new IdentityHashMap<>());

    public static synchronized void acquire(String key) {
        Integer count = running.get(key);
        running.put(key, count == null ? 1 : count + 1);
    }

    public static synchronized void release(String key) {
        Integer count = running.get(key);
        if (count == null || count <= 1) {
            running.remove(key);
        } else {
            running.put(key, count - 1);
        }
    }

    public static synchronized void register(Object task) {
        tasks.add(task);
    }

    public static synchronized void unregister(Object task) {
        tasks.remove(task);
    }
}
