package ru.talvovan.app_288000054410;

import android.content.Intent;

import org.json.JSONObject;

import app.marks.WebRequest;
import app.ui.JsonUtils;
import app.ui.LogUtils;

/**
 * The web page that creates a new channel (started from ManageForumsActivity). When the page
 * reports the channel made ({"action": "created", "id": ..., "type": ...}), the new channel's page
 * opens and this screen closes; the page's other requests (auth) go as on any web page.
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

    @Override
    public WebRequest.ResponseListener createAuthUrlHandler() {
        final WebRequest.ResponseListener pageRequests = super.createAuthUrlHandler();
        return new WebRequest.ResponseListener() {
            @Override
            public boolean handleAction(String data) {
                try {
                    JSONObject reply = new JSONObject(data);
                    if ("created".equals(JsonUtils.getString(reply, "action", ""))) {
                        int id = JsonUtils.getInt(reply, "id", -1);
                        int type = JsonUtils.getInt(reply, "type", 4);
                        LogUtils.info("WACA", "channel created " + type + ":" + id);
                        Intent intent = BaseActivity.createCommunityIntent(WebAddTalvovanOrgCommunityActivity.this, id, type, false, "");
                        if (intent != null) {
                            BaseActivity.startActivitySafely(WebAddTalvovanOrgCommunityActivity.this, intent, "waca:created>" + id);
                        }
                        setResult(RESULT_OK, new Intent().putExtra("community_id", id));
                        finish();
                        return true;
                    }
                } catch (Exception e) {
                    // not a reply of this page: the page's other requests are handled below
                }
                return pageRequests.handleAction(data);
            }
        };
    }

    @Override
    public String getDebugInfo() {
        return String.format("WebAddTalvovanOrgCommunityActivity>%s", super.getDebugInfo());
    }
}
