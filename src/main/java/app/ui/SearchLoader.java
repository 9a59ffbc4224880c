package app.ui;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.db.DatabaseHelper;
import app.db.ElementRepository;

/**
 * Text search over the rows of an SQL query on the app's store, in the background: a row matches
 * when one of its text columns holds the search text (any case); matches are mapped to items and
 * posted to the handler in batches (what 15221, the last batch 15222; arg1 the request id, arg2 1
 * when earlier batches of the request were posted, obj the ArrayList of items).
 */
public class SearchLoader {
    public static final int BATCH = 15221;
    public static final int DONE = 15222;

    private static final AtomicInteger lastRequestId = new AtomicInteger(0);

    private final ElementRepository.Query sql;
    private final String tag;
    private final Handler handler;
    private final int batchSize;
    private final int limit;
    private final RowMapper mapper;
    private volatile int requestId;
    private String text;

    public SearchLoader(String text, ElementRepository.Query sql, String tag, Handler handler, int batchSize, int limit, RowMapper mapper) {
        this.sql = sql;
        this.tag = tag;
        this.handler = handler;
        this.batchSize = batchSize > 0 ? batchSize : 10;
        this.limit = limit;
        this.mapper = mapper;
        setQuery(text);
    }

    /** Starts a search for new text under a new request id; a running one stops. */
    public void setQuery(String text) {
        this.text = text == null ? "" : text;
        final int id = lastRequestId.incrementAndGet();
        requestId = id;
        final String needle = this.text.toLowerCase(Locale.ROOT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                search(id, needle);
            }
        }, "search-" + tag).start();
    }

    public int getRequestId() {
        return requestId;
    }

    /** Stops the running search; nothing more is posted for it. */
    public void cancel() {
        requestId = -1;
    }

    private void search(int id, String needle) {
        ArrayList<Object> batch = new ArrayList<Object>();
        int posted = 0;
        int found = 0;
        Cursor c = null;
        try {
            c = DatabaseHelper.query(sql);
            while (c != null && c.moveToNext() && requestId == id && (limit < 0 || found < limit)) {
                if (!matches(c, needle)) {
                    continue;
                }
                Object item = mapper.map(c);
                if (item == null) {
                    continue;
                }
                batch.add(item);
                found++;
                if (batch.size() >= batchSize) {
                    post(id, BATCH, posted > 0, batch);
                    posted++;
                    batch = new ArrayList<Object>();
                }
            }
        } catch (Exception e) {
            LogUtils.warn("SEARCH", tag + ": " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        post(id, DONE, posted > 0, batch);
    }

    private static boolean matches(Cursor c, String needle) {
        if (needle.length() == 0) {
            return true;
        }
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (c.getType(i) == Cursor.FIELD_TYPE_STRING) {
                String value = c.getString(i);
                if (value != null && value.toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void post(int id, int what, boolean more, ArrayList<Object> items) {
        if (requestId != id || handler == null) {
            return;
        }
        Message msg = Message.obtain(handler, what, id, more ? 1 : 0, items);
        handler.sendMessage(msg);
    }
}
