package app.ui;

/**
 * URL templates of the channel and group actions, built on the server setting. __MINITEL__ takes
 * the element's minitel id, __JOIN_VALUE__ and __SUBSCRIBE_VALUE__ take "1" or "0".
 */
public class UrlTemplates {

    /** The join / leave actions the server offers the user for one element. */
    public static String changePositionUrl() {
        return Settings.urlFor("/api/entry/actions?minitel=__MINITEL__");
    }

    /** Joins or leaves a group, subscribes to or unsubscribes from a channel. */
    public static String entryActionUrl() {
        return Settings.urlFor("/api/entry?minitel=__MINITEL__&join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__");
    }
}
