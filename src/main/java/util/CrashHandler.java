package util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import app.ui.LogUtils;

/**
 * Writes an uncaught exception to the log and to files/crash.txt (sent with the log from the
 * tech info screen), then hands it to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static File getCrashFile(Context context) {
        return new File(context.getFilesDir(), "crash.txt");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        LogUtils.error("CRASH", "uncaught in " + thread.getName(), e);
        try (FileWriter writer = new FileWriter(getCrashFile(context), true)) {
            writer.write(new Date() + " " + thread.getName() + "\n" + LogUtils.stackTrace(e) + "\n");
        } catch (IOException ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
