package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.util.Base64;

/**
 * The MD5 digest of some content (an attached image): load the stream, pick the form of the
 * result (mode 0 hex, 1 URL-safe Base64) and read it.
 */
public class ContentDigest {
    private byte[] digest = new byte[0];
    private int mode = 0;

    public void load(InputStream in) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            md.update(buffer, 0, n);
        }
        digest = md.digest();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getResult() {
        if (mode == 1) {
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
