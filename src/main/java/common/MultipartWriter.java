package common;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a multipart/form-data body: writeStart opens it with the first boundary, each part after
 * the first is preceded by a separator (sep = true), writeEnd closes it.
 */
public class MultipartWriter {

    private static final String CRLF = "\r\n";

    public static void writeStart(DataOutputStream out, String boundary) throws IOException {
        out.write(("--" + boundary + CRLF).getBytes("UTF-8"));
    }

    private static void writeSeparator(DataOutputStream out, String boundary, boolean sep) throws IOException {
        if (sep) {
            out.write((CRLF + "--" + boundary + CRLF).getBytes("UTF-8"));
        }
    }

    public static void writeField(DataOutputStream out, String boundary, String key, String value, boolean sep) throws IOException {
        writeSeparator(out, boundary, sep);
        out.write(("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF).getBytes("UTF-8"));
        out.write(value.getBytes("UTF-8"));
    }

    /** A file part; contentDisposition is the whole "Content-Disposition: ..." header line. */
    public static void writeFilePart(DataOutputStream out, String boundary, String contentDisposition, String mime,
                                     InputStream data, boolean sep) throws IOException {
        writeSeparator(out, boundary, sep);
        out.write((contentDisposition + CRLF + "Content-Type: " + mime + CRLF + CRLF).getBytes("UTF-8"));
        byte[] buffer = new byte[8192];
        int n;
        while ((n = data.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        data.close();
    }

    public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
        out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        out.flush();
    }
}
