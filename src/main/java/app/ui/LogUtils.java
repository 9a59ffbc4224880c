/*
 * Each level method logs to logcat and then passes the same line to write, while logEvent writes
 * only to the file. Exceptions become text through stackTrace and are appended to the message.
 * write is synchronized, so an append, the size check and a trim run as one step, and lines from
 * several threads neither interleave nor race a trim.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * The app's log: each line goes to logcat and to the log file (files/app.log) that the tech info
 * screen sends to the server. The file is cut to its second half when it passes MAX_SIZE.
 */
public class LogUtils {

    private static final String FILE_NAME = "app.log";
    /**
     * Size limit in bytes (524288). write trims only after an append pushes the file past it, so
     * the file can exceed the limit by one line until then.
     */
    private static final long MAX_SIZE = 512 * 1024;

    public static File getLogFile() {
        Context context = ApplicationCustom.getAppContext();
        // This is null before the application context is set, which makes write do nothing and
        // readLog return an empty string.
        return context == null ? null : new File(context.getFilesDir(), FILE_NAME);
    }

    public static synchronized void write(String level, String tag, String message) {
        File file = getLogFile();
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode and closed after each line. A null message is written
        // as the text null by string concatenation.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.w("LogUtils", "log file not written", e);
        }
        // The length is checked after the writer is closed, so it includes the line just written.
        if (file.length() > MAX_SIZE) {
            trim(file);
        }
    }

    private static void trim(File file) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
            // The cut falls at the first newline at or after the middle, so the kept part starts
            // on a whole line. For example, 10 bytes with a newline at index 7 keep bytes 8 and 9.
            // If there is no newline after the middle, from reaches the end and the file is
            // emptied.
            int from = data.length / 2;
            while (from < data.length && data[from] != '\n') {
                from++;
            }
            java.nio.file.Files.write(file.toPath(), java.util.Arrays.copyOfRange(data, Math.min(from + 1, data.length), data.length));
        } catch (IOException e) {
            Log.w("LogUtils", "log file not trimmed", e);
        }
    }

    public static String readLog() {
        File file = getLogFile();
        if (file == null || !file.exists()) {
            return "";
        }
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        write("D", tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        write("I", tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        write("W", tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        write("E", tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        // A null throwable adds only the newline, because stackTrace returns an empty string for
        // it.
        error(tag, message + "\n" + stackTrace(e));
    }

    public static void logEvent(String tag, String event) {
        write("V", tag, event);
    }

    /** A separator line in the log file, to find a start or a test in it. */
    public static void logMarker(String marker) {
        info("MARKER", "========== " + marker + " ==========");
    }

    public static void logException(Throwable e) {
        error("EXCEPTION", String.valueOf(e), e);
    }

    public static void logException(String tag, String message, Throwable e) {
        error(tag, message, e);
    }

    public static String stackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Logs the code and error body of a failed request. */
    public static void logErrorResponse(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            String body = "";
            if (connection.getErrorStream() != null) {
                body = new String(readAll(connection.getErrorStream()), "UTF-8");
            }
            // The response code is read after the error stream, inside the same try, so an
            // IOException from either is logged as an exception instead of this warning.
            warn("HTTP", String.format("%s -> %d %s", connection.getURL(), connection.getResponseCode(), body));
        } catch (IOException e) {
            logException(e);
        }
    }

    /** Closes a connection; a null one is ignored. */
    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
