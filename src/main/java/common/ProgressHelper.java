package common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * A long operation's notice ("Отправка..."): shown while a request runs, taken away when it ends.
 * Tasks call it from their worker thread; the notice is shown on the main thread.
 */
public class ProgressHelper {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Toast current;

    public static void show(final String title) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cancel();
                if (title == null || title.length() == 0 || ApplicationCustom.getAppContext() == null) {
                    return;
                }
                current = Toast.makeText(ApplicationCustom.getAppContext(), title, Toast.LENGTH_LONG);
                current.show();
            }
        });
    }

    public static void hide() {
        main.post(new Runnable() {
            @Override
            public void run() {
                cancel();
            }
        });
    }

    private static void cancel() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }
}
