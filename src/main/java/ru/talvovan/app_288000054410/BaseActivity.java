package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.LogUtils;

/**
 * Base of the app's screens: safe activity starts, the inflater, the screen size and running work
 * on the UI thread.
 */
public class BaseActivity extends AppCompatActivity {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /** Starts an activity; a failure is logged with the caller's tag instead of thrown. */
    public static boolean startActivitySafely(Activity activity, Intent intent, String tag) {
        try {
            LogUtils.debug("START", tag + " -> " + intent.getComponent());
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils.error("START", "start failed: " + tag, e);
            return false;
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void runOnUi(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }
}
