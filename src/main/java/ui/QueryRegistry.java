package ui;

import java.util.HashMap;

import model.ElementCodec;

/**
 * The elements the open screens watch: a screen attaches a query (an element and what it shows of
 * it) while it is started and detaches it when stopped, so the app knows which elements to keep up
 * to date; listeners waiting for an element's data are kept the same way.
 */
public class QueryRegistry {
    private static final HashMap<String, Integer> attached = new HashMap<String, Integer>();

    /** What a screen shows of an element (key: the kind of data, e.g. 3 its marks). */
    public static class Query {
        public final ElementCodec codec;
        public final int key;
        public final long since;
        public final int limit;

        public Query(ElementCodec codec, int key, long since, int limit) {
            this.codec = codec;
            this.key = key;
            this.since = since;
            this.limit = limit;
        }
    }

    /** A listener waiting for an element's data of a kind. */
    public static class PendingListener {
        private final ElementCodec codec;
        public final int key;
        public final Object extra;

        public PendingListener(ElementCodec codec, int key, Object extra) {
            this.codec = codec;
            this.key = key;
            this.extra = extra;
        }

        public ElementCodec getCodec() {
            return codec;
        }
    }

    private static String name(ElementCodec codec, int key, Object extra) {
        return ElementCodec.serialize(codec) + "#" + key + (extra == null ? "" : "#" + extra);
    }

    private static synchronized void add(String name, int delta) {
        Integer n = attached.get(name);
        int count = (n == null ? 0 : n) + delta;
        if (count > 0) {
            attached.put(name, count);
        } else {
            attached.remove(name);
        }
    }

    public static void attachQuery(ElementCodec codec, int key) {
        add(name(codec, key, null), 1);
    }

    /** Detaches a query; count -1 detaches one attachment, a positive count that many. */
    public static void detachQuery(ElementCodec codec, int key, int count) {
        add(name(codec, key, null), count < 0 ? -1 : -count);
    }

    public static void attachListener(ElementCodec codec, int key, Object extra) {
        add(name(codec, key, extra), 1);
    }

    public static void detachListener(ElementCodec codec, int key, Object extra) {
        add(name(codec, key, extra), -1);
    }
}
