package app.core;

/** Codes (Message.arg1) of the sync messages the channel list listens to. */
public class MessageFlags {

    /** The channels were synced with the server. */
    public static final int FORUM_SYNC = 336;
}
