/*
 * Renames a community on the server and hands the new name back to the screen that started this
 * one. onCreate reads the initial name and id from the intent, and onClick checks the trimmed
 * input before starting RenameTask. The task POSTs the id and name off the main thread, then
 * reports through onRenamed. onRenamed either shows the error or returns the name as the activity
 * result and finishes.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.ui.BundleUtils;
import app.ui.JsonUtils;
import app.ui.LogUtils;
import app.ui.Task;
import app.util.StringUtils;
import common.ServerUrls;
import util.ConnectionUtils;

/**
 * Changes a new community's unique name (its address on the portal): started by
 * CreateTalvovanCommunityActivity with community_initial_name and community_id; the server renames
 * it, and the screen returns the new name as new_community_name.
 */
public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The value -1 marks that no id was passed; onClick refuses to send while this is 0 or less.
     */
    private int communityId = -1;
    /**
     * Compared with the trimmed input, so an unchanged name closes the screen without a request.
     */
    private String initialName = "";
    private EditText nameEdit;
    private TextView errorText;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);
        Intent intent = getIntent();
        if (intent != null) {
            initialName = BundleUtils.getString(intent, "community_initial_name", "");
            communityId = BundleUtils.getInt(intent, "community_id", -1);
        }
        nameEdit = (EditText) findViewById(R.id.changeCommunityNameEdit);
        errorText = (TextView) findViewById(R.id.changeCommunityNameError);
        saveButton = (Button) findViewById(R.id.changeCommunityNameBtnSave);
        nameEdit.setText(initialName);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void updateTitle() {
        setActionBarTitle("Имя сообщества");
        refreshActionBar();
    }

    @Override
    public void onClick(View v) {
        // Trimming makes "  club " equal to "club", both for the empty check and for the
        // unchanged-name check.
        String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            showError("Введите имя");
        } else if (name.equals(initialName)) {
            // Finishing without setResult gives the caller RESULT_CANCELED, so it keeps the name
            // it already has.
            finish();
        } else if (communityId <= 0) {
            showError("Сообщество не задано");
        } else {
            // Disabled so a second tap cannot start a second request; onRenamed enables it again
            // whatever the outcome.
            saveButton.setEnabled(false);
            new RenameTask(this, communityId, name).execute();
        }
    }

    void showError(String text) {
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * A null newName means failure, and error then holds the server's text or the task's default
     * message.
     */
    void onRenamed(String newName, String error) {
        saveButton.setEnabled(true);
        if (newName == null) {
            showError(error);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("new_community_name", newName));
        finish();
    }

    @Override
    public String getDebugInfo() {
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialName=%s", communityId, initialName);
    }

    /** POSTs the new name; the server's answer is {"minitel": name} or {"error": text}. */
    static class RenameTask extends Task {
        private final ChangeTalvovanCommunityNameActivity activity;
        private final int id;
        private final String name;
        /**
         * Stays null unless the reply has a non-empty "minitel"; onRenamed reads that null as
         * failure.
         */
        private String newName;
        /**
         * Shown when the request throws or the reply carries neither "minitel" nor "error".
         */
        private String error = "Не удалось сменить имя";

        RenameTask(ChangeTalvovanCommunityNameActivity activity, int id, String name) {
            this.activity = activity;
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean isTaskValid() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(ServerUrls.getCommunityRenameUrl()).openConnection();
                ConnectionUtils.configure(connection);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // For example, id 7 and name "a b" give the body "id=7&name=a+b", because
                // URLEncoder turns the space into a plus sign.
                byte[] body = ("id=" + id + "&name=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                // Status codes below 400 read the normal body and higher ones read the error body;
                // both are parsed as JSON.
                JSONObject reply = new JSONObject(StringUtils.readStream(connection.getResponseCode() < 400
                        ? connection.getInputStream() : connection.getErrorStream()));
                String minitel = JsonUtils.getString(reply, "minitel", "");
                if (minitel.length() > 0) {
                    newName = minitel;
                } else {
                    error = JsonUtils.getString(reply, "error", error);
                }
            } catch (Exception e) {
                // Any exception, such as a network failure or a reply that is not JSON, leaves
                // newName null, so the default message is shown.
                LogUtils.error("CCNA", "rename failed id=" + id, e);
            } finally {
                LogUtils.disconnect(connection);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the callback when the activity is no longer alive, so views of a finished
            // screen are not touched.
            if (isTaskValid()) {
                activity.onRenamed(newName, error);
            }
        }
    }
}
