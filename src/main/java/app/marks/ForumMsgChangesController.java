/*
 * Fetches the edit history of one message from "/api/forum/history" and lists its versions in a
 * plain text list. bindListView creates the adapter and sends the request, and handleMessage later
 * fills that adapter from the answer, so bindListView must run first. The request field links the
 * two steps: it holds the pending request until its answer arrives.
 */
package app.marks;

import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The edit history of one feed message: asks the server for its versions and lists them, the
 * current one first, then the earlier ones from the newest.
 */
public class ForumMsgChangesController {

    private final BaseActivity activity;
    /**
     * Together with msgNum, identifies the message on the server; a request is sent only when both
     * are positive.
     */
    private final int msgSer;
    private final int msgNum;
    private ArrayAdapter<String> adapter;
    /**
     * The pending history request; it is null before sending, when no request was sent, and after
     * its answer has been handled.
     */
    private ServerRequest request;

    public ForumMsgChangesController(BaseActivity activity, int elementId, int elementType, int msgSer, int msgNum, int extra) {
        this.activity = activity;
        this.msgSer = msgSer;
        this.msgNum = msgNum;
    }

    public String getTitle() {
        return "История изменений";
    }

    public void bindListView(ListView list) {
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // A zero or negative id sends no request, so the list stays empty.
        if (msgSer > 0 && msgNum > 0) {
            request = new ServerRequest("/api/forum/history", activity.getHandler(), null)
                    .param("ser", msgSer).param("num", msgNum).send();
        }
    }

    /**
     * Builds one row: the label and formatted time on the first line, then the subject on its own
     * line if it is non-empty, then the text.
     */
    private static String row(String label, JSONObject version) {
        String subject = version.optString("subject", "");
        return label + ", " + StringUtils.formatDate(version.optInt("time"), true) + "\n"
                + (subject.length() > 0 ? subject + "\n" : "") + version.optString("text", "");
    }

    public boolean handleMessage(Message message) {
        // Returns false for any message that does not answer the pending request, including a
        // repeat after the answer has been handled.
        if (message.what != ServerRequest.MESSAGE_RESPONSE || request == null || !request.equals(message.obj)) {
            return false;
        }
        ServerResponse response = (ServerResponse) message.obj;
        // Cleared before the result is checked, so a failed answer is not matched again.
        request = null;
        if (!response.isSuccess()) {
            Toast.makeText(activity, "История не получена: " + response.error, Toast.LENGTH_LONG).show();
            return true;
        }
        adapter.clear();
        adapter.add(row("Текущая версия", response.data.optJSONObject("current")));
        JSONArray history = response.data.optJSONArray("history");
        // Walks the history array backwards, so an array of length 3 gives the rows "Версия 3",
        // "Версия 2" and "Версия 1" under the current version; a missing array adds no rows.
        for (int i = history == null ? -1 : history.length() - 1; i >= 0; i--) {
            adapter.add(row("Версия " + (i + 1), history.optJSONObject(i)));
        }
        adapter.notifyDataSetChanged();
        return true;
    }
}
