package ru.talvovan.app_288000054410;

/**
 * Keeps the name of the page now in front (pages report it when they start or resume), so that a
 * link or notification for the section already shown is not opened a second time.
 */
public class NotificationResponseActivity {

    private static String activeScreen = null;

    /**
     * A page in front reports its name and whether notifications may show over it; one that does
     * not allow them does not count as the open section, so a link to it opens it again.
     */
    public static synchronized void notifyScreenActive(String screenName, boolean allowed) {
        activeScreen = allowed ? screenName : null;
    }

    /** Whether the screen with this name is the one in front. */
    public static synchronized boolean isSectionOpen(String screenName) {
        return screenName != null && screenName.equals(activeScreen);
    }
}
