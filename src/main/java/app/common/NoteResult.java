package app.common;

import android.os.Handler;

/**
 * The server's answer to a note save, sent (message 15) to the screen whose handler asked for it:
 * code 0 when the note was saved, otherwise the error.
 */
public class NoteResult {
    public final int code;
    private final Handler source;
    private final String errorText;

    public NoteResult(Handler source, int code, String errorText) {
        this.source = source;
        this.code = code;
        this.errorText = errorText;
    }

    public Handler getSource() {
        return source;
    }

    public String getErrorText() {
        return errorText == null || errorText.length() == 0 ? "код " + code : errorText;
    }
}
