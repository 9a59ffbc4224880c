/*
 * Runs as a background task that turns a server reply into an element. onPreExecute resets the
 * error, talvovanId and element fields. doInBackground builds a URL from the stored base URL
 * (passed through Logger.prepareUrl) plus the postfix, sends a GET and parses the JSON reply. It
 * then decodes talvovan_id into a two-part key and creates the element. onPostExecute reads the
 * same fields on the UI side and either passes them to the listener or acts on them itself.
 */
package app.ui;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import model.ElementCodec;
import app.elements.ElementFactory;
import core.CurrentUser;
import logging.Logger;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import util.ConnectionUtils;

/**
 * Fetches a talvovan_id from the base URL plus postfix, decodes it and looks up the element. The
 * result goes to the listener, or without one opens the element or shows a toast.
 */
public class TalvovanIdLoader extends Task {

    private BaseActivity activity;
    private ResultListener listener;
    private String postfix;
    /**
     * An empty string means no failure; each failing path in doInBackground stores a non-empty
     * message and returns early.
     */
    private String error = "";
    private String talvovanId = "";
    /**
     * Stays null unless every check in doInBackground passes.
     */
    private ElementCodec element;

    public TalvovanIdLoader(BaseActivity activity, String postfix) {
        this.activity = activity;
        this.postfix = postfix;
        this.listener = null;
    }

    public TalvovanIdLoader(BaseActivity activity, String postfix, ResultListener listener) {
        this.activity = activity;
        this.postfix = postfix;
        this.listener = listener;
    }

    @Override
    public boolean isTaskValid() {
        // onPostExecute checks this before each toast or openElement call, so an activity that
        // BaseActivity.isAlive rejects is never touched.
        return BaseActivity.isAlive(activity);
    }

    @Override
    protected void onPreExecute() {
        // Clears the result fields so onPostExecute sees only this run's outcome.
        error = "";
        talvovanId = "";
        element = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String base_url = Settings.getBaseUrl();
        // With an empty base URL the task fails before any network call is made.
        if (base_url.length() == 0) {
            error = "no base url in DB";
            return null;
        }

        URL url;

        base_url = Logger.prepareUrl(base_url);

        // The postfix is appended as-is, so it must already carry any separator it needs.
        String urlString = base_url + postfix;

        try {
            url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            ConnectionUtils.configure(connection);

            connection.setRequestMethod("GET");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);

            int responseCode = connection.getResponseCode();

            // Only 200 counts as success; any other code, including other 2xx codes, ends the task
            // with an error.
            if (responseCode != 200) {
                error = "Неправильный код ответа = " + String.valueOf(responseCode);
                LogUtils.warn("BIRT", String.format("responseCode error=%s url=%s for %s", error, urlString, postfix));
                LogUtils.logErrorResponse(connection);
                return null;
            }

            // parseTalvovanIdResponse fills talvovanId as a side effect, so clear it first; a response
            // without the field then leaves it empty.
            talvovanId = "";
            String response = StringUtils.readStream(connection.getInputStream());

            // Returns an empty string on success, after it has stored talvovan_id.
            error = parseTalvovanIdResponse(response);
            if (error.length() > 0) {
                LogUtils.warn("BIRT", String.format("error_from_server=%s url=%s for %s", error, urlString, postfix));
                return null;
            }

            String error_text;

            // A reply with no error but no talvovan_id is still a failure; the raw response goes into
            // the error.
            if (talvovanId.length() == 0) {
                error = error_text = "no talvovan_id in response " + response;
                LogUtils.warn("BIRT", String.format("error url=%s for %s error_text=%s ", urlString, postfix, error_text));
                return null;
            }

            // talvovan_id is decoded into a two-part key; both parts must be non-negative
            Logger.ElementKey elementKey = ElementCodec.decodeTalvovanId(talvovanId);

            // A key with first 5 and second -1, for example, is rejected here.
            if (elementKey.first < 0 || elementKey.second < 0) {
                error = "wrong minitel " + talvovanId;
                LogUtils.warn("BIRT", String.format("error=%s url=%s for %s", error, urlString, postfix));
                return null;
            }

            // The key parts go to ElementFactory.create in reverse order: second first, then
            // first.
            element = ElementFactory.create(elementKey.second, elementKey.first);

        } catch (Exception e) {
            LogUtils.logException(e);
            error = "Ошибка отправки";
            LogUtils.logException("BIRT", String.format("exception url=%s for %s", urlString, postfix), e);
            error += CurrentUser.formatErrorSuffix(" - не удалось сделать запрос на сервер");
        }

        return null;
    }

    /**
     * Returns the server's error text, "unknown error" when status is false, a format message when
     * the text is not valid JSON, and otherwise an empty string.
     */
    public String parseTalvovanIdResponse(String text) {
        String status;
        String error;
        try {
            JSONObject json = new JSONObject(text);
            status = JsonUtils.getString(json, "status", "");
            error = JsonUtils.getString(json, "error", "");

            if (error.length() > 0) {
                return error;
            }

            if (status.length() > 0) {
                // The comparison ignores case, so "False" also counts as failure.
                if (status.toLowerCase().equals("false")) {
                    // Reaching this line means error was empty, so the result here is "unknown
                    // error".
                    return error.length() > 0 ? error : "unknown error";
                }
            }

            JsonUtils.getString(json, "result", "");
            JsonUtils.getString(json, "name", "");
            // Only talvovan_id is kept; the other fields are read and discarded.
            talvovanId = JsonUtils.getString(json, "talvovan_id", "");
            JsonUtils.getString(json, "talvovan_uniqname", "");

            return "";
        } catch (Exception e) {
            LogUtils.logException(e);
            LogUtils.logException("BIRT", "error parseResponse()=" + text, e);
            return "Неправильный формат ответа";
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // With a listener, the whole outcome goes to it and the toasts are skipped; its boolean
        // return value is not used.
        if (listener != null) {
            listener.onResult(error, element);
        } else {
            if (error.length() > 0) {
                LogUtils.warn("BIRT", String.format("error %s postfix=%s", error, postfix));
                if (!isTaskValid()) {
                    return;
                }
                Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
                return;
            }

            // On success the element is opened by its id and type.
            if (isTaskValid() && element != null) {
                BaseActivity.openElement(activity, element.getId(), element.getType());
                return;
            }

            if (!isTaskValid()) {
                LogUtils.warn("BIRT", "!!! no activity postfix=" + postfix);
                return;
            }

            // Reached when there was no error but creation produced no element.
            LogUtils.warn("BIRT", "!!! no element postfix=" + postfix);

            if (!isTaskValid()) {
                return;
            }

            Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * error is empty on success; element may be null even when error is empty.
     */
    public interface ResultListener {
        public boolean onResult(String error, ElementCodec element);
    }
}
