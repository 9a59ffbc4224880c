/*
 * Process-wide application object: onCreate publishes the application context in a static field,
 * installs a crash handler, writes start-up log lines, registers this object for activity
 * lifecycle callbacks and then runs the start-up routines. The started and stopped callbacks keep
 * a static count of started activities. isAppVisible reads that count, and the callbacks use it to
 * detect moves to foreground and background while ignoring stops caused by configuration changes.
 * The two boolean fields carry state from a stop callback to a later start callback.
 */
package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.elements.ElementFactory;

import account.AccountFlags;
import app.db.DatabaseHelper;

import logging.Logger;

import util.AboutAppListener;
import util.CrashHandler;
import app.ui.ProfileStore;
import app.ui.LogUtils;
import util.StartupTasks;

import ru.talvovan.app_288000054410.utils.Alarmer;
import ru.talvovan.app_288000054410.utils.CameraUtils;

public class ApplicationCustom extends androidx.multidex.MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds the isChangingConfigurations value of the most recently stopped activity; it is only
     * overwritten by the next stop.
     */
    private boolean configChanging = false;

    /**
     * Set when the app goes to background and cleared when the foreground work runs, so that work
     * happens once per return from background.
     */
    private boolean pendingForegroundWork = false;

    public static Context appContext;
    public static Context getAppContext() {
        return appContext;
    }
    /**
     * Returns null until onCreate has assigned appContext.
     */
    public static Resources.Theme getAppTheme() {
        if (appContext != null) {
            return appContext.getTheme();
        }
        return null;
    }
    private static int startedActivityCount;
    public static boolean isAppVisible() {
        return startedActivityCount > 0;
    }
    /**
     * Falls back to the application context when given null; the result is still null if this runs
     * before onCreate.
     */
    public static Context contextOrAppContext(Context context) {
        if (context != null) {
            return context;
        } else {
            return getAppContext();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the start-up calls below, so anything they reach through getAppContext
        // gets a non-null value.
        appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        LogUtils.logMarker("app start");

        LogUtils.info("ACOnCr", "app started");
        LogUtils.info("ACOnCr", DatabaseHelper.getInfo());
        LogUtils.info("ACOnCr", ElementFactory.getInfo());


        registerActivityLifecycleCallbacks(this);

        CameraUtils.init();
        Logger.init();
        // The account flags are loaded, then updated, then marked with "app_start", in that order.
        AccountFlags.load(appContext);
        AccountFlags.update(appContext);
        AccountFlags.mark(appContext, "app_start");

        ProfileStore.load();

        StartupTasks.run(appContext);

        Alarmer.schedule();
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }
    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Example: rotating the only visible activity stops it with configChanging set to true, so
        // the count drops to 0 and comes back to 1 without a background or foreground event.
        if (startedActivityCount == 1 && !configChanging) {
            LogUtils.debug("APPCUST", String.format("app -> to foreground isActive=%s", Logger.isActive()));
            // The flag starts false, so the first foreground after process start skips
            // Logger.onForeground; only a return from background runs it.
            if (pendingForegroundWork) {
                pendingForegroundWork = false;
                // Any exception from Logger.onForeground is swallowed here, so it does not leave
                // the lifecycle callback.
                try {
                    Logger.onForeground();
                } catch (Exception e) {
                }
            }
        }
    }
    @Override
    public void onActivityResumed(Activity activity) {

    }
    @Override
    public void onActivityPaused(Activity activity) {

    }
    @Override
    public void onActivityStopped(Activity activity) {
        if (activity != null) {
            // A stop caused by a configuration change does not mean the app went to background
            boolean isChangingConfigurations = activity.isChangingConfigurations();
            configChanging = isChangingConfigurations;
            startedActivityCount--;
            // Example: moving from activity A to B starts B (count 2) before A stops (count 1), so
            // only leaving the last activity reaches 0.
            if (startedActivityCount == 0 && !isChangingConfigurations) {
                LogUtils.debug("APPCUST", String.format("app -> to background isActive=%s", Logger.isActive()));
                AboutAppListener.notifyEvent("app->bg");
                pendingForegroundWork = true;
            }
        }
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
