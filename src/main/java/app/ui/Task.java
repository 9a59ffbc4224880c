package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background task, in the manner of AsyncTask<Void, Void, Void>: execute() runs
 * onPreExecute on the calling thread, doInBackground on a worker thread, then onPostExecute on the
 * main thread. Subclasses tie isTaskValid() to the screen they report to.
 */
public abstract class Task {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Void doInBackground(Void... params);

    protected void onPostExecute(Void result) {
    }

    /** True while the owner the task reports to is still there; the base has no owner. */
    public boolean isTaskValid() {
        return true;
    }

    public Task execute(final Void... params) {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Void result = null;
                try {
                    result = doInBackground(params);
                } catch (Exception e) {
                    LogUtils.error("TASK", Task.this + " failed", e);
                }
                final Void done = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(done);
                    }
                });
            }
        });
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
