package util;

import java.net.HttpURLConnection;

import logging.Logger;

/**
 * Common setup of every connection to the app's server: timeouts, the client name and the
 * session's auth token (header X-Auth-Token) when signed in.
 */
public class ConnectionUtils {

    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 30000;
    public static final String TOKEN_HEADER = "X-Auth-Token";

    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "Talvovan-Android");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        String token = Logger.getToken();
        if (token != null && token.length() > 0) {
            connection.setRequestProperty(TOKEN_HEADER, token);
        }
    }
}
