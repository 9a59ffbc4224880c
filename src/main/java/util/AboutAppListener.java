package util;

import app.ui.LogUtils;

/**
 * App-wide events ("app->bg" and the like), written to the log. Not the interface
 * AboutAppPanel.AboutAppListener.
 */
public class AboutAppListener {

    public static void notifyEvent(String event) {
        LogUtils.debug("APPEVENT", event);
    }
}
