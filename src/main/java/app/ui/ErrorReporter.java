package app.ui;

import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ServerRequest;
import app.core.ServerResponse;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * Sends an error report with the app's log to the server. onStart runs before the request (the
 * caller shows its progress), onDone after the answer; unless silent, the user is told how it went
 * ("what" names the thing sent, in the genitive: "отчета").
 */
public class ErrorReporter {

    public static ServerRequest sendReport(final AppCompatActivity activity, String message, final String what, final boolean silent,
                                           Runnable onStart, final Runnable onDone) {
        if (onStart != null) {
            onStart.run();
        }
        if (!silent && BaseActivity.isAlive(activity)) {
            Toast.makeText(activity, "Отправка " + what + "...", Toast.LENGTH_SHORT).show();
        }
        return new ServerRequest("/api/report", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                if (onDone != null) {
                    onDone.run();
                }
                if (!response.isSuccess()) {
                    LogUtils.warn("REPORT", "report not sent: " + response.error);
                }
                if (!silent && BaseActivity.isAlive(activity)) {
                    Toast.makeText(activity, response.isSuccess() ? "Отправка " + what + " выполнена" : "Ошибка отправки " + what,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).param("message", message).param("what", what)
                .param("device", Build.MANUFACTURER + " " + Build.MODEL + ", API " + Build.VERSION.SDK_INT)
                .param("log", LogUtils.readLog()).send();
    }

    /**
     * Sends a picture of the screen as it is now (PNG, Base64 in "screenshot") with the message;
     * the user is told how it went.
     */
    public static ServerRequest sendScreenshot(final AppCompatActivity activity, String message) {
        android.view.View root = activity.getWindow().getDecorView().getRootView();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();
        final String what = "снимка экрана";
        Toast.makeText(activity, "Отправка " + what + "...", Toast.LENGTH_SHORT).show();
        return new ServerRequest("/api/report", null, new ServerRequest.Listener() {
            @Override
            public void onResponse(ServerResponse response) {
                if (!response.isSuccess()) {
                    LogUtils.warn("REPORT", "screenshot not sent: " + response.error);
                }
                if (BaseActivity.isAlive(activity)) {
                    Toast.makeText(activity, response.isSuccess() ? "Отправка " + what + " выполнена" : "Ошибка отправки " + what,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).param("message", message).param("what", what)
                .param("screenshot", android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP)).send();
    }
}
