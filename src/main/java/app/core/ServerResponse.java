package app.core;

import android.os.Handler;

import org.json.JSONObject;

/**
 * The answer to a ServerRequest, sent to the request's handler as message 15. status 0 is a
 * success; otherwise error tells why (the server's "error" text, the HTTP code or the network
 * failure). Equal to the request it answers.
 */
public class ServerResponse {

    public static final int STATUS_OK = 0;
    public static final int STATUS_SERVER_ERROR = 1;
    public static final int STATUS_HTTP_ERROR = 2;
    public static final int STATUS_NETWORK_ERROR = 3;

    private final ServerRequest request;
    public final int status;
    public final int httpCode;
    public final String error;
    public final JSONObject data;

    public ServerResponse(ServerRequest request, int status, int httpCode, String error, JSONObject data) {
        this.request = request;
        this.status = status;
        this.httpCode = httpCode;
        this.error = error;
        this.data = data;
    }

    public ServerRequest getRequest() {
        return request;
    }

    public Handler getHandler() {
        return request.getHandler();
    }

    public boolean isSuccess() {
        return status == STATUS_OK;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o == request;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(request);
    }
}
