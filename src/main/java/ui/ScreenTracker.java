package ui;

import app.ui.LogUtils;

/** Logs which screen was paused and when (the trail the logs and error reports show). */
public class ScreenTracker {

    public static void trackScreenPaused(String screen) {
        LogUtils.debug("SCREEN", "paused " + (screen == null ? "" : screen) + " at " + System.currentTimeMillis());
    }
}
