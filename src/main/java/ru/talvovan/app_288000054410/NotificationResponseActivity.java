package ru.talvovan.app_288000054410;

/**
 * The screen a notification opens. It keeps the name of the screen now in front (pages report it
 * when they start or resume), so that a link or notification for the section already shown is not
 * opened a second time.
 */
public class NotificationResponseActivity extends BaseActivity {

    private static String activeScreen = null;

    /** A page in front reports its name (and whether notifications may show over it). */
    public static synchronized void notifyScreenActive(String screenName, boolean allowed) {
        activeScreen = screenName;
    }

    /** Whether the screen with this name is the one in front. */
    public static synchronized boolean isSectionOpen(String screenName) {
        return screenName != null && screenName.equals(activeScreen);
    }
}
