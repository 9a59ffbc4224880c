package app.user;

/** Codes (Message.arg1) of the messages the app's handlers pass to the screens. */
public class MessageCodes {

    /** An element changed; screens showing it refresh. */
    public static final int ELEMENT_UPDATE = 331;
    /** A user's activity (status) changed. */
    public static final int ACTIVITY = 332;
    /** The code a note change is announced with (RefreshScheduler). */
    public static int refreshTarget = ELEMENT_UPDATE;
}
