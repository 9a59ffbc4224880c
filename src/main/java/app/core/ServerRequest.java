package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.LogUtils;
import app.ui.Settings;
import util.ConnectionUtils;

/**
 * One request to the app's server: a form POST to a path on the server setting, answered with a
 * JSON object. send() runs it in the background and hands its ServerResponse to the handler as
 * message 15 (and to the listener); the screens keep the request to know their response by it
 * (request.equals(response)). A request may carry work to run after a success, before the message
 * goes out (the store is brought up to date there).
 */
public class ServerRequest {

    public static final int MESSAGE_RESPONSE = 15;

    /** Told of the response on the main thread, after the handler. */
    public interface Listener {
        void onResponse(ServerResponse response);
    }

    /** Work run on the worker thread after a successful response. */
    public interface AfterSuccess {
        void run(ServerResponse response) throws Exception;
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Handler handler;
    private final Listener listener;
    private AfterSuccess afterSuccess;

    public ServerRequest(String path, Handler handler, Listener listener) {
        this.path = path;
        this.handler = handler;
        this.listener = listener;
    }

    public ServerRequest param(String name, Object value) {
        params.put(name, String.valueOf(value));
        return this;
    }

    public ServerRequest afterSuccess(AfterSuccess work) {
        this.afterSuccess = work;
        return this;
    }

    public Handler getHandler() {
        return handler;
    }

    /** Runs the request in the background; returns this request to keep. */
    public ServerRequest send() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ServerResponse response = execute();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(response);
                    }
                });
            }
        });
        return this;
    }

    private void deliver(ServerResponse response) {
        if (handler != null) {
            Message message = handler.obtainMessage(MESSAGE_RESPONSE, response);
            handler.sendMessage(message);
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /** Runs the request on the calling thread (not the main one). */
    public ServerResponse execute() {
        String url = Settings.urlFor(path);
        if (url.length() == 0) {
            return new ServerResponse(this, ServerResponse.STATUS_NETWORK_ERROR, 0, "no server address", null);
        }
        HttpURLConnection connection = null;
        ServerResponse response;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            ConnectionUtils.configure(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(Settings.encode(entry.getKey())).append('=').append(Settings.encode(entry.getValue()));
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            JSONObject data = text.length() > 0 ? new JSONObject(text) : new JSONObject();
            String error = data.optString("error", "");
            if (code != 200) {
                response = new ServerResponse(this, ServerResponse.STATUS_HTTP_ERROR, code,
                        error.length() > 0 ? error : "HTTP " + code, data);
            } else if (error.length() > 0) {
                response = new ServerResponse(this, ServerResponse.STATUS_SERVER_ERROR, code, error, data);
            } else {
                response = new ServerResponse(this, ServerResponse.STATUS_OK, code, "", data);
            }
        } catch (Exception e) {
            LogUtils.warn("SREQ", String.format("%s failed: %s", path, e));
            response = new ServerResponse(this, ServerResponse.STATUS_NETWORK_ERROR, 0, String.valueOf(e.getMessage()), null);
        } finally {
            LogUtils.disconnect(connection);
        }
        if (response.isSuccess() && afterSuccess != null) {
            try {
                afterSuccess.run(response);
            } catch (Exception e) {
                LogUtils.error("SREQ", path + ": local update failed", e);
            }
        }
        LogUtils.debug("SREQ", String.format("%s %s -> status=%d %s", path, params, response.status, response.error));
        return response;
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** A request equals itself and the response made for it. */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ServerResponse && ((ServerResponse) o).getRequest() == this);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
